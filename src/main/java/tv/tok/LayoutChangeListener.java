/*
 * Reacts to the overlay's layout changes. If the configuration's landscape state differs from the
 * stored flag while the overlay is attached, it rebuilds the panel and resizes any interstitial
 * the same way AdLoadCallback does. It then posts LayoutRefreshTask. Whenever an edge moved or the
 * orientation changed, it replaces screenBounds and posts LayoutSyncTask to recompute and apply
 * the bounds.
 */
package tv.tok;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final Resources resources;
    final TokTvOverlay overlay;

    LayoutChangeListener(TokTvOverlay activity, Resources resources) {
        this.overlay = activity;
        this.resources = resources;
    }

    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Configuration config = this.resources.getConfiguration();
        // A detached overlay never counts as changed, so the stored landscape flag keeps its value
        // until a layout happens while attached.
        boolean orientationChanged = overlay.landscape != (config.orientation == 2) && overlay.attached;
        if (orientationChanged) {
            this.overlay.landscape = config.orientation == 2;
            overlay.panel.setVisibility(View.INVISIBLE);
            overlay.panel.removeAllViews();
            overlay.initPanel();
            if (overlay.interstitialView != null) {
                RelativeLayout.LayoutParams params;
                if (overlay.landscape || overlay.largeScreen) {
                    params = new RelativeLayout.LayoutParams(Math.round(resources.getDimension(R.dimen.toktv_ad_width)), -2);
                } else {
                    params = new RelativeLayout.LayoutParams(-1, -2);
                }
                params.addRule(13);
                ((FrameLayout) overlay.interstitialView).setLayoutParams(params);
            }
            ((FrameLayout) this.overlay).post(new LayoutRefreshTask(this));
        }
        if (top != oldTop || left != oldLeft || right != oldRight || bottom != oldBottom || orientationChanged) {
            // The bounds start at 0,0 and take the view's width and height. For example, left 0,
            // right 1080, top 0, bottom 1920 gives Bounds(0, 0, 1080, 1920).
            this.overlay.screenBounds = this.overlay.new Bounds(0.0f, 0.0f, (float) (right - left), (float) (bottom - top));
            ((FrameLayout) this.overlay).post(new LayoutSyncTask(this));
        }
    }
}
