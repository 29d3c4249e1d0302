/*
 * Reacts to the picture view finishing its load for one binding of a cell, and holds that
 * binding's remote, link and local addresses. On load it logs a view event for a bot's picture
 * that has both a remote and a link URL. It then installs an ImageClickListener with the same bot
 * flag and log parameters.
 */
package tv.tok.ui.chat;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.tok.ads.AdLogger;
import tv.tok.user.User;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class PictureViewListener implements ChatPictureView.Listener {


    final ChatCell_Picture cell;
    final String remoteUrl;
    final String linkUrl;
    final Uri localUri;


    PictureViewListener(ChatCell_Picture cell, String remoteUrl, String linkUrl, Uri localUri) {
        this.cell = cell;
        this.remoteUrl = remoteUrl;
        this.linkUrl = linkUrl;
        this.localUri = localUri;
    }

    @Override
    public void onLoaded() {
        boolean isBot = false;
        Map logParams = null;
        User user = cell.message.getUser();
        if (user != null && user.isBot() && remoteUrl != null && linkUrl != null) {
            isBot = true;
        }
        if (isBot) {
            logParams = new HashMap();
            logParams.put("id", linkUrl);
            logParams.put("img", remoteUrl);
            logParams.put("bot", user.getJidWithoutResource());
            AdLogger.log(cell.activity, LogAdvertisingEvent.BOT_IMAGE_VIEW, logParams);
        }

        // The click handler is set only once the picture has loaded. It reuses logParams, so a
        // click is logged with the same id, image and bot values as the view.
        cell.pictureView.setOnClickListener(new ImageClickListener(this, isBot, logParams));
    }

    @Override
    public void onFailed() {

    }
}
