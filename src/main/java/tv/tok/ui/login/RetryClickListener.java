/*
 * Positive button of the wrong-credentials alert: it closes the dialog, clears and refocuses the
 * password field of the activity held by the LoginResultCallback, and asks for the soft keyboard
 * so the user can retype at once. The email field is left unchanged.
 */
package tv.tok.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class RetryClickListener implements DialogInterface.OnClickListener {
    final LoginResultCallback callback;

    RetryClickListener(LoginResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        callback.activity.passwordField.setText("");
        callback.activity.passwordField.requestFocus();

        // auto display keyboard
        InputMethodManager imm
                = (InputMethodManager) callback.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(callback.activity.passwordField, InputMethodManager.SHOW_IMPLICIT);
    }
}
