/*
 * Runs after the ad area hides for a removed video ad. It hides the button, and if an interstitial
 * exists it detaches it, releases it and nulls the field, so a second run skips that block. It
 * then frees the popup slot.
 */
package tv.tok;

class AdRemoveCleanup implements Runnable {
    final AdRemoveTask task;

    AdRemoveCleanup(AdRemoveTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.overlay.setButtonVisible(false);
        if (task.overlay.interstitialView != null) {
            task.overlay.adArea.removeView(task.overlay.interstitialView);
            task.overlay.interstitialView.release();
            task.overlay.interstitialView = null;
        }
        task.overlay.popupPending = false;
        // The queue is advanced only while the overlay is attached.
        if (task.overlay.attached) {
            task.overlay.processAdQueue();
        }
    }
}
