package tv.tok.ui.addfriends;

import android.content.DialogInterface;

import tv.tok.xmpp.TokTvClient;

/**
 * Handles the Yes button of the friend-request dialog: shows progress, then looks up the given
 * value. UsernameLookupCallback and FriendRequestCallback dismiss the progress later.
 */
class EmailInviteListener
implements DialogInterface.OnClickListener {

    final AddFriendsActivity activity;
    final String email;

    EmailInviteListener(AddFriendsActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showProgressSafely();
        TokTvClient.getInstance().lookupUsername(email, new UsernameLookupCallback(this));
    }

}
