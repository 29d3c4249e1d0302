package tv.tok.ui.addfriends;

import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.search.HashSearchResult;

/**
 * Second step of a friend request. Every outcome either dismisses the progress itself or passes to
 * FriendRequestCallback, which dismisses it.
 */
class UsernameLookupCallback
implements TokTvClient.Callback<HashSearchResult,Exception>{

    final EmailInviteListener inviteListener;

    UsernameLookupCallback(EmailInviteListener listener) {
        this.inviteListener = listener;
    }

    @Override
    public void onSuccess(HashSearchResult result) {
        // An empty email is treated as a failure, so the progress is dismissed and an error is
        // shown.
        if (StringUtils.isEmpty(result.getEmail())) {
            onError(new Exception("empty/null username"));
            return;
        }
        // The returned email serves as the nickname that identifies the user.
        User user = UserManager.getUserFromNickname(inviteListener.activity, result.getEmail());
        UserManager.loadUser(inviteListener.activity, user);
        TokTvClient xmpp = TokTvClient.getInstance();
        xmpp.sendFriendRequest(user, new FriendRequestCallback(this));
    }

    @Override
    public void onError(Exception e) {
        inviteListener.activity.dismissProgressSafely();
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }

}
