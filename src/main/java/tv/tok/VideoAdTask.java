/*
 * Runs when a video ad is shown. It installs a VideoAdCloseTask, built from this task's close
 * action and request, as the overlay's button click action, and keeps the screen on.
 */
package tv.tok;

import tv.tok.ads.AdRequest;
import tv.tok.util.UiUtils;

class VideoAdTask implements Runnable {
    final TokTvOverlay overlay;
    final Runnable closeAction;
    final AdRequest request;

    VideoAdTask(TokTvOverlay activity, Runnable closeAction, AdRequest request) {
        this.overlay = activity;
        this.closeAction = closeAction;
        this.request = request;
    }

    @Override
    public void run() {
        overlay.buttonClickAction = new VideoAdCloseTask(this);
        UiUtils.keepScreenOn(overlay.activity);
    }
}
