/*
 * Starts a banner impression. It installs AdClickTrackTask as the button click action and plays
 * the banner's sound when its URL normalizes to something non-empty. It schedules hideAction for
 * after the banner's display time, keeps the screen on, and logs the display to analytics and to
 * the ad logger under the request id.
 */
package tv.tok;

import android.widget.FrameLayout;

import tv.tok.ads.AdLogger;
import tv.tok.ads.AdRequest;
import tv.tok.ads.Expirable.BannerAd;
import tv.tok.sound.SoundPlayer;
import tv.tok.util.StringUtils;
import tv.tok.util.UiUtils;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class AdImpressionTask implements Runnable {
    final TokTvOverlay overlay;
    final Runnable hideAction;
    final BannerAd banner;
    final AdRequest request;

    AdImpressionTask(TokTvOverlay activity, Runnable hideAction, BannerAd banner, AdRequest request) {
        this.overlay = activity;
        this.hideAction = hideAction;
        this.banner = banner;
        this.request = request;
    }

    @Override
    public void run() {
        overlay.buttonClickAction = new AdClickTrackTask(this);
        String normalized;
        if (!StringUtils.isEmpty(normalized = StringUtils.normalizeUrl(banner.getSoundUrl()))) {
            SoundPlayer.playRemote(overlay.activity, 1, normalized);
        }
        ((FrameLayout) this.overlay).postDelayed(hideAction, banner.getVisualizeFor() * 1000L);
        // The hide action posted just above is delayed by getVisualizeFor() seconds converted to
        // milliseconds. For example, 8 becomes 8000 ms, and the 1000L factor keeps the product in
        // long arithmetic.
        UiUtils.keepScreenOn(overlay.activity);
        TokTvAnalyticsHelper.trackEvent(overlay.activity, "Advertising", "Display", request.getId(), false);
        AdLogger.log(overlay.activity, LogAdvertisingEvent.BANNER_IMPRESSION, request.getId());
    }
}
