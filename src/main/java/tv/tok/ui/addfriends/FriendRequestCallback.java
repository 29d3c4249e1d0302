package tv.tok.ui.addfriends;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.search.UserSearch;
import tv.tok.xmpp.TokTvClient;

/**
 * Last step of a friend request. On success, it removes the requested entry from the activity's
 * matches and refreshes the list.
 */
class FriendRequestCallback
implements TokTvClient.Callback<Void,Exception>{

    final UsernameLookupCallback lookupCallback;

    FriendRequestCallback(UsernameLookupCallback lookupCallback) {
        this.lookupCallback = lookupCallback;
    }

    @Override
    public void onSuccess(Void value) {
        lookupCallback.inviteListener.activity.dismissProgressSafely();
        Context context = lookupCallback.inviteListener.activity;

        Toast.makeText(
                context,
                R.string.toktv_addfriends_inviteuser_requestsent,
                Toast.LENGTH_LONG).show();

        List<UserSearch.SearchResult> matchedContacts = new ArrayList<>();
        if (lookupCallback.inviteListener.activity.matchedContacts != null) {
            for (UserSearch.SearchResult contact : lookupCallback.inviteListener.activity.matchedContacts) {
                // An entry is removed when its id equals the value given to EmailInviteListener.
                if (!lookupCallback.inviteListener.email.equals(contact.getId())) {
                    matchedContacts.add(contact);
                }
            }
        }
        // Always assigns an array, which is empty rather than null when nothing remains.
        lookupCallback.inviteListener.activity.matchedContacts = matchedContacts.toArray(new UserSearch.SearchResult[matchedContacts.size()]);
        lookupCallback.inviteListener.activity.contactsAdapter.updateResults(
                lookupCallback.inviteListener.activity.matchedContacts,
                lookupCallback.inviteListener.activity.contactsCursor,
                lookupCallback.inviteListener.activity.searchQuery);
    }

    @Override
    public void onError(Exception e) {
        lookupCallback.inviteListener.activity.dismissProgressSafely();
        // Uses the application context, unlike the success path, which uses the activity.
        Toast.makeText(AppConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }

}
