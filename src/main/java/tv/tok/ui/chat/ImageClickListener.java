/*
 * Handles a tap on a loaded picture. With no link it opens the local image in a viewer; otherwise
 * it logs a bot click when needed and lets LinkProcessor handle the link, falling back to the
 * in-app web view.
 */
package tv.tok.ui.chat;

import android.view.View;

import java.util.Map;

import tv.tok.ads.AdLogger;
import tv.tok.links.LinkProcessor;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class ImageClickListener implements View.OnClickListener {

    final PictureViewListener listener;
    final boolean isBot;
    final Map logParams;

    ImageClickListener(PictureViewListener listener, boolean isBot, Map logParams) {
        this.listener = listener;
        this.isBot = isBot;
        this.logParams = logParams;
    }

    @Override
    public void onClick(View v) {
        if (listener.linkUrl == null) {
            listener.cell.openInGallery(listener.localUri);
        } else {
            if (isBot) {
                AdLogger.log(listener.cell.activity, LogAdvertisingEvent.BOT_IMAGE_CLICK, logParams);
            }
            // If handle returns false, no processor took the link, so the cell opens it in
            // WebActivity.
            if (!LinkProcessor.getInstance().handle(listener.cell.activity, listener.linkUrl)) {
                listener.cell.openLink(listener.linkUrl);
            }
        }
    }
}
