/*
 * Receives the result of the delete started by ResendAction. Success dismisses the action's loader
 * dialog; failure dismisses it as well and shows a long general-error toast on the cell's
 * activity.
 */
package tv.tok.ui.chat;

import android.app.ProgressDialog;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.chat.ChatManager;

class ResendCallback implements ChatManager.Callback<Void> {

    final ResendAction action;

    ResendCallback(final ResendAction action) {
        this.action = action;
    }

    @Override
    public void onSuccess(Void result) {
        ((ProgressDialog)action.dialog).dismiss();
    }

    @Override
    public void onError(Exception exception) {
        ((ProgressDialog)action.dialog).dismiss();
        Toast.makeText(action.cell.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }

}
