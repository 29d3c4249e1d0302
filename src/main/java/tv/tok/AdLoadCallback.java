/*
 * Follows a video ad's lifecycle and drives the overlay's ad flow. onReady either drops an expired
 * ad or mounts the interstitial view in the ad area and posts AdShowTask to place it. onStarted
 * records that playback began and posts AdRetryTask to reveal the ad area. onEnded and onDestroyed
 * share one guarded path that runs at most once: after a start it posts finishAction, otherwise it
 * clears popupPending and advances the queue directly.
 */
package tv.tok;

import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import tv.tok.ads.Expirable.VideoAd;
import tv.tok.view.VideoAdView;

class AdLoadCallback implements VideoAdView.VideoAdListener {
    // set once the ad has ended or been destroyed, so the end handling runs only once
    private boolean finished;
    /**
     * Set only by onStarted. It decides whether the end path posts finishAction or goes straight
     * back to the ad queue.
     */
    private boolean loadRequested;
    final VideoAd ad;
    final Runnable finishAction;
    final Runnable showBannerAction;
    final TokTvOverlay overlay;

    AdLoadCallback(TokTvOverlay activity, VideoAd ad, Runnable showBannerAction, Runnable finishAction) {
        this.overlay = activity;
        this.ad = ad;
        this.showBannerAction = showBannerAction;
        this.finishAction = finishAction;
        this.loadRequested = false;
        this.finished = false;
    }

    @Override
    public void onReady() {
        // An ad that expired while loading is released without being shown, and the popup slot is
        // freed so the queue can move on.
        if (this.ad.isExpired()) {
            overlay.interstitialView.release();
            overlay.popupPending = false;
            overlay.processAdQueue();
            return;
        }
        overlay.highlighter.stop();
        overlay.setButtonVisible(true);
        RelativeLayout.LayoutParams params;
        Resources resources = overlay.activity.getResources();
        // Landscape or large screens get the fixed toktv_ad_width dimension, rounded to whole
        // pixels. Otherwise the width is MATCH_PARENT, and the height is WRAP_CONTENT in both
        // cases.
        if (this.overlay.landscape || this.overlay.largeScreen) {
            params = new RelativeLayout.LayoutParams(Math.round(resources.getDimension(R.dimen.toktv_ad_width)), -2);
        } else {
            params = new RelativeLayout.LayoutParams(-1, -2);
        }
        params.addRule(13);
        overlay.adArea.addView(overlay.interstitialView, params);
        ((FrameLayout) this.overlay).post(new AdShowTask(this));
    }

    @Override
    public void onStarted() {
        this.loadRequested = true;
        ((FrameLayout) this.overlay).post(new AdRetryTask(this));
    }

    @Override
    public void onEnded() {
        if (!this.finished) {
            this.finished = true;
            if (this.loadRequested) {
                ((FrameLayout) this.overlay).post(this.finishAction);
                return;
            }
            overlay.popupPending = false;
            overlay.processAdQueue();
        }
    }

    @Override
    public void onDestroyed() {
        if (!this.finished) {
            this.finished = true;
            if (this.loadRequested) {
                ((FrameLayout) this.overlay).post(this.finishAction);
                return;
            }
            overlay.popupPending = false;
            overlay.processAdQueue();
        }
    }
}
