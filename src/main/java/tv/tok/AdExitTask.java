/*
 * Dismisses a displayed banner. It drops the overlay's button click action, then asks the overlay
 * to hide the ad area, with an AdExitCleanup carrying this task's view and bitmap run afterwards.
 */
package tv.tok;

import android.graphics.Bitmap;
import android.view.View;

class AdExitTask implements Runnable {
    final TokTvOverlay overlay;
    final View view;
    final Bitmap bitmap;

    AdExitTask(TokTvOverlay activity, View view, Bitmap bitmap) {
        this.overlay = activity;
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        overlay.buttonClickAction = null;
        overlay.hideAdArea(new AdExitCleanup(this));
    }
}
