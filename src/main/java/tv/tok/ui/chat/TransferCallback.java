/*
 * Ends the cancel-and-delete sequence started from the cell. Success and failure both dismiss the
 * loader dialog, and a failure also shows a long general error toast.
 */
package tv.tok.ui.chat;

import android.widget.Toast;

import tv.tok.R;
import tv.tok.chat.ChatManager;

class TransferCallback implements ChatManager.Callback<Void> {

    final StartTransferRunnable runnable;

    TransferCallback(StartTransferRunnable runnable) {
        this.runnable = runnable;
    }
    @Override
    public void onSuccess(Void result) {
        runnable.dialog.dismiss();
    }

    @Override
    public void onError(Exception e) {
        runnable.dialog.dismiss();
        Toast.makeText(runnable.cell.activity, R.string.toktv_toast_general_error,
                Toast.LENGTH_LONG).show();
    }
}
