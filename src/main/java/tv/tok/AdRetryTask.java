/*
 * Posted from AdLoadCallback.onStarted. It asks the overlay to show the ad area, passing along the
 * callback's showBannerAction.
 */
package tv.tok;

class AdRetryTask implements Runnable {
    final AdLoadCallback callback;

    AdRetryTask(AdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AdLoadCallback adLoadCallback = this.callback;
        adLoadCallback.overlay.showAdArea(adLoadCallback.showBannerAction);
    }
}
