/*
 * Positions the button from its placeholder. If panel, ad-area and button bounds all exist, it
 * posts LayoutCheckFollowUp to finish on a later pass of the queue. If any of them is null, it
 * stops after positioning.
 */
package tv.tok;

import android.widget.FrameLayout;

class LayoutCheckTask implements Runnable {
    final TokTvOverlay overlay;

    LayoutCheckTask(TokTvOverlay activity) {
        this.overlay = activity;
    }

    @Override
    public void run() {
        overlay.positionButton(overlay.buttonPlaceholder);
        if (overlay.panelBounds != null && overlay.adAreaBounds != null && overlay.buttonBounds != null) {
            ((FrameLayout) this.overlay).post(new LayoutCheckFollowUp(this));
        }
    }
}
