/*
 * Handles the server's group-photo reply for requestGroupPhoto. On success it copies the photo id,
 * server URL and per-platform share texts into extras, opens GroupPhotoActivity, then posts
 * success to the listener. On error it logs and reports failure.
 */
package tv.tok.conference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tv.tok.model.MatchInfo;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.groupphoto.GroupPhoto;
import tv.tok.xmpp.groupphoto.GroupPhotoResult;
import tv.tok.xmpp.groupphoto.ShareTexts;

final class GroupPhotoFetchCallback implements TokTvClient.Callback<GroupPhotoResult, Exception> {

    final MatchInfo matchInfo;
    final Context context;
    final ConferenceManager.GroupPhotoListener listener;

    GroupPhotoFetchCallback(MatchInfo matchInfo, Context context, ConferenceManager.GroupPhotoListener listener) {
        this.matchInfo = matchInfo;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onSuccess(GroupPhotoResult result) {

        // Every extra stays null when the result has no group photo, and the share texts stay null
        // when it has no ShareTexts; the screen is opened either way.
        String id = null;
        String serverURL = null;
        String defaultText = null;
        String facebookText = null;
        String twitterText = null;
        String instagramText = null;
        String wechatText = null;
        GroupPhoto groupPhoto = result.getGroupPhoto();
        if (groupPhoto != null) {
            id = groupPhoto.getId();
            serverURL = groupPhoto.getServerUrl();
            ShareTexts shareTexts = groupPhoto.getShareTexts();
            if (shareTexts != null) {
                defaultText = shareTexts.getDefaultText();
                facebookText = shareTexts.getText(ShareTexts.Platform.FACEBOOK);
                twitterText = shareTexts.getText(ShareTexts.Platform.TWITTER);
                instagramText = shareTexts.getText(ShareTexts.Platform.INSTAGRAM);
                wechatText = shareTexts.getText(ShareTexts.Platform.WECHAT);
            }
        }

        // The title is empty unless both team names exist; for example, homeName "A" and awayName
        // "B" give "A - B", with spaces, unlike the "A-B" match name sent to the server.
        String title = "";
        if (matchInfo != null && matchInfo.homeName != null && matchInfo.awayName != null) {
            title = matchInfo.homeName + " - " + matchInfo.awayName;
        }

        Intent intent = new Intent(context, GroupPhotoActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("serverURL", serverURL);
        intent.putExtra("title", title);
        intent.putExtra("shareText_default", defaultText);
        intent.putExtra("shareText_facebook", facebookText);
        intent.putExtra("shareText_twitter", twitterText);
        intent.putExtra("shareText_instagram", instagramText);
        intent.putExtra("shareText_wechat", wechatText);
        // An Activity context goes through IntentLauncher with orientation; any other context
        // needs FLAG_ACTIVITY_NEW_TASK and a plain startActivity.
        if (context instanceof Activity) {
            IntentLauncher.startActivityWithOrientation(context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        if (listener != null) {
            ConferenceManager.mainHandler.post(new GroupPhotoCallbackTask(this));
        }
    }

    @Override
    public void onError(Exception e) {

        Log.e(ConferenceManager.TAG, "unable to request group photo", e);

        if (listener != null) {
            // Failure reaches the listener directly on the callback's own thread, not through a
            // post.
            listener.onFailure(e);
        }
    }
}
