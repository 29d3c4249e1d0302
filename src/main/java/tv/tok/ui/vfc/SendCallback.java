/*
 * Finishes a cancelled outgoing picture: when the message deletion ends, the loader dialog is
 * dismissed, and on error a long general-error toast is also shown.
 */
package tv.tok.ui.vfc;

import android.widget.Toast;

import tv.tok.R;
import tv.tok.chat.ChatManager;

class SendCallback implements ChatManager.Callback<Void> {
    final SendRunnable sendRunnable;

    SendCallback(SendRunnable sendRunnable) {
        this.sendRunnable = sendRunnable;
    }

    @Override
    public void onSuccess(Void aVoid) {
        sendRunnable.dialog.dismiss();
    }

    @Override
    public void onError(Exception e) {
        sendRunnable.dialog.dismiss();
        Toast.makeText(sendRunnable.picture.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
