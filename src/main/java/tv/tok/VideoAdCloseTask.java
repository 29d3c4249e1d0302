/*
 * Button action while a video ad is up. It runs the close action and logs VIDEO_CLOSE to the ad
 * logger. It also tracks AdVideoUserClose under the request id and records a social-button tap
 * with value 3.
 */
package tv.tok;

import android.widget.FrameLayout;

import tv.tok.ads.AdLogger;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;

class VideoAdCloseTask implements Runnable {
    final VideoAdTask task;

    VideoAdCloseTask(VideoAdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.closeAction.run();
        AdLogger.log(task.overlay.activity, LogAdvertisingEvent.VIDEO_CLOSE, task.request.getId());
        TokTvAnalyticsHelper.trackEvent(((FrameLayout) this.task.overlay).getContext(), "Advertising", "AdVideoUserClose", task.request.getId(), false);
        TokTvAnalyticsHelper.trackEvent(task.overlay.activity, "User", "Social Button", "Tap", Long.valueOf(3));
    }
}
