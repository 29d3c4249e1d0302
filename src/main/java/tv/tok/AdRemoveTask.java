/*
 * Removes the current video ad. It drops the button click action and hides the ad area, with
 * AdRemoveCleanup run afterwards.
 */
package tv.tok;

class AdRemoveTask implements Runnable {
    final TokTvOverlay overlay;

    AdRemoveTask(TokTvOverlay activity) {
        this.overlay = activity;
    }

    @Override
    public void run() {
        overlay.buttonClickAction = null;
        overlay.hideAdArea(new AdRemoveCleanup(this));
    }
}
