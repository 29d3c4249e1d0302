/*
 * Runs after the ad area finishes hiding. It detaches the ad view, recycles its bitmap through
 * ImageLoader and hides the button. Then it clears popupPending and asks the overlay to process
 * the ad queue.
 */
package tv.tok;

import tv.tok.net.ImageLoader;

class AdExitCleanup implements Runnable {
    final AdExitTask task;

    AdExitCleanup(AdExitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.overlay.adArea.removeView(task.view);
        ImageLoader.recycle(task.bitmap);
        task.overlay.setButtonVisible(false);
        task.overlay.popupPending = false;
        task.overlay.processAdQueue();
    }
}
