/*
 * Handles the accept button of the dialog that asks whether to take a call from another user. The
 * click closes the dialog and asks for microphone permission through
 * PermissionHelper.requestMicrophoneWithSettings. A RejoinPermissionListener then reads this
 * object's activity and response fields to accept or reject the invite.
 */
package tv.tok;

import android.app.Activity;
import android.content.DialogInterface;

import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;

class AcceptRejoinClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final ConferenceManager.InviteHandler.InviteResponse response;

    AcceptRejoinClickListener(UIHelper.CallRejoinPresenter presenter, Activity activity, ConferenceManager.InviteHandler.InviteResponse response) {
        this.activity = activity;
        this.response = response;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        PermissionHelper.requestMicrophoneWithSettings(activity, new RejoinPermissionListener(this));
    }
}
