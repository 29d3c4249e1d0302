/*
 * Handles a tap on a loaded chat picture. Without a link URL it opens the local image in a viewer.
 * With a link it logs a bot click when flagged, offers the link to LinkProcessor, and falls back
 * to the cell's in-app web page only when LinkProcessor returns false.
 */
package tv.tok.ui.vfc;

import android.view.View;

import java.util.Map;

import tv.tok.ads.AdLogger;
import tv.tok.links.LinkProcessor;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class PictureClickListener implements View.OnClickListener {
    final PictureCallback callback;
    final boolean isBot;
    final Map logParams;

    PictureClickListener(PictureCallback callback, boolean isBot, Map logParams) {
        this.callback = callback;
        this.isBot = isBot;
        this.logParams = logParams;
    }

    @Override
    public void onClick(View v) {
        if (callback.linkUrl == null) {
            callback.picture.openImage(callback.uri);
        } else {
            if (isBot)
                AdLogger.log(callback.picture.activity, LogAdvertisingEvent.BOT_IMAGE_CLICK, logParams);
            if (!LinkProcessor.getInstance().handle(callback.picture.activity, callback.linkUrl)) {
                callback.picture.openLink(callback.linkUrl);
            }
        }
    }
}
