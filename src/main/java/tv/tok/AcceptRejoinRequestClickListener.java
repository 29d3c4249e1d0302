/*
 * Handles the accept button of the dialog that asks whether to rejoin a call. The click closes the
 * dialog and asks for microphone permission through
 * PermissionHelper.requestMicrophoneWithSettings. A RequestPermissionListener then reads this
 * object's activity and response fields to accept or reject the invite.
 */
package tv.tok;

import android.app.Activity;
import android.content.DialogInterface;

import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;

class AcceptRejoinRequestClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final ConferenceManager.InviteHandler.InviteResponse response;

    AcceptRejoinRequestClickListener(UIHelper.CallRejoinPresenter presenter, Activity activity, ConferenceManager.InviteHandler.InviteResponse response) {
        this.activity = activity;
        this.response = response;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        PermissionHelper.requestMicrophoneWithSettings(activity, new RequestPermissionListener(this));
    }
}
