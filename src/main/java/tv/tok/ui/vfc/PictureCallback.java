/*
 * Reacts to a chat picture finishing its load by deciding whether it is a bot picture, logging a
 * bot image view if so, and then installing a PictureClickListener. The listener carries the same
 * log parameters, so a later tap can be logged under the same id, image and bot. A failed load
 * does nothing, and no click handling is installed.
 */
package tv.tok.ui.vfc;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.tok.ads.AdLogger;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.user.User;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class PictureCallback implements ChatPictureView.Listener {
    final VFCChatCell_Picture picture;
    final String remoteUrl;
    final String linkUrl;
    final Uri uri;

    PictureCallback(VFCChatCell_Picture picture, String remoteUrl, String linkUrl, Uri uri) {
        this.picture = picture;
        this.remoteUrl = remoteUrl;
        this.linkUrl = linkUrl;
        this.uri = uri;
    }

    @Override
    public void onLoaded() {
        User user = picture.message.getUser();
        // All four conditions must hold; a null user or a missing image or link URL makes it a
        // plain picture with no view log and null logParams.
        final boolean isBot = user != null && user.isBot() && remoteUrl != null && linkUrl != null;
        final Map logParams;
        if (isBot) {
            Map map = new HashMap();
            map.put("id", linkUrl);
            map.put("img", remoteUrl);
            map.put("bot", user.getJidWithoutResource());
            logParams = map;
            AdLogger.log(picture.activity, LogAdvertisingEvent.BOT_IMAGE_VIEW, logParams);
        } else {
            logParams = null;
        }

        picture.pictureView.setOnClickListener(new PictureClickListener(this, isBot, logParams));
    }

    @Override
    public void onFailed() {
    }
}
