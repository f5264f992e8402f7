/*
 * Modal confirmation dialog that cannot be dismissed with Back. Each of its two buttons forwards
 * the click to a View.OnClickListener.
 */
package cn.org.bjca.signet.component.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Asks the user to confirm an operation, with a cancel and a confirm button.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context, String title, String message, String cancelText, String confirmText,
                         View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(false);
        // Each listener receives the Button view clicked, looked up through getButton. Neither
        // listener may be null, and AlertDialog dismisses itself after either click.
        setButton(BUTTON_NEGATIVE, cancelText, (dialog, which) -> cancelListener.onClick(getButton(which)));
        setButton(BUTTON_POSITIVE, confirmText, (dialog, which) -> confirmListener.onClick(getButton(which)));
    }
}
