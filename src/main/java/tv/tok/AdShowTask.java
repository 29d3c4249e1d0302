/*
 * Posted after the interstitial is added to the ad area. It refreshes the bounds, makes the ad
 * area visible, and sets its x to the overlay's width so it begins at the right edge. Its y comes
 * from adAreaBounds.posY, and then a layout is requested.
 */
package tv.tok;

import android.view.View;
import android.widget.FrameLayout;

class AdShowTask implements Runnable {
    final AdLoadCallback callback;

    AdShowTask(AdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.overlay.updateBounds();
        callback.overlay.adArea.setVisibility(View.VISIBLE);
        callback.overlay.adArea.setX((float) ((FrameLayout) callback.overlay).getWidth());
        callback.overlay.adArea.setY((float) callback.overlay.adAreaBounds.posY);
        ((FrameLayout) callback.overlay).requestLayout();
    }
}
