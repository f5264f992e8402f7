/*
 * Dialog shown during a fingerprint check whose title and message can be changed while it is open.
 */
package cn.org.bjca.signet.component.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Shown while the fingerprint sensor listens, on devices below Android 9.
 */
public class FingerprintDialog extends AlertDialog {

    public FingerprintDialog(Context context) {
        super(context);
        setTitle("验证指纹");
        setMessage("请按压指纹感应器");
        // Cancel only dismisses the dialog and tells no callback.
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    /**
     * Turns the existing message text red. The message view exists only after the dialog is shown,
     * so before that the lookup returns null and nothing changes.
     */
    public void showFailure() {
        TextView message = findViewById(android.R.id.message);
        if (message != null) {
            message.setTextColor(Color.RED);
        }
    }
}
