/*
 * Shows a modal dialog that asks for short text and passes the answer to a KeyCallback.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks the user for a PIN, or any other short text, in a plain dialog.
 */
public class KeyHelper {

    public interface KeyCallback {
        void onCancel();

        void onInput(String value);
    }

    /**
     * Uses masked password-style text input for the PIN.
     */
    public static void inputPin(Context context, KeyCallback callback) {
        input(context, "请输入PIN码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, callback);
    }

    /**
     * Returns as soon as the dialog is shown, and the answer arrives later through the callback.
     * It must run on the UI thread with a context that can show a dialog. An empty field is passed
     * on as "".
     */
    public static void input(Context context, String title, int inputType, KeyCallback callback) {
        EditText field = new EditText(context);
        field.setInputType(inputType);
        // Because the dialog cannot be cancelled, only the two buttons close it, so exactly one
        // callback method runs each time it is shown.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(field)
                .setCancelable(false)
                .setNegativeButton("取消", (dialog, which) -> callback.onCancel())
                .setPositiveButton("确定", (dialog, which) -> callback.onInput(field.getText().toString()))
                .show();
    }
}
