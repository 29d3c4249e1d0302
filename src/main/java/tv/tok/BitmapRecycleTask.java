/*
 * Holds a banner view and its bitmap, and asks the overlay to hide the ad area. Both are handed to
 * BitmapRecycleCleanup for the work after hiding.
 */
package tv.tok;

import android.graphics.Bitmap;
import android.view.View;

class BitmapRecycleTask implements Runnable {
    final TokTvOverlay overlay;
    final View view;
    final Bitmap bitmap;

    BitmapRecycleTask(TokTvOverlay activity, View view, Bitmap bitmap) {
        this.overlay = activity;
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        overlay.hideAdArea(new BitmapRecycleCleanup(this));
    }
}
