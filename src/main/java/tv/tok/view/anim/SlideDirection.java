/*
 * Pairs each slide edge with its slide-in and slide-out animation resources, which SlideIn and
 * SlideOut read through the package-private getters.
 */
package tv.tok.view.anim;

import tv.tok.R;

public enum SlideDirection {
    BOTTOM(R.anim.toktv_view_slide_in_bottom,R.anim.toktv_view_slide_out_bottom),
    TOP(R.anim.toktv_view_slide_in_top,R.anim.toktv_view_slide_out_top),;


    private int mInAnimResId;
    private int mOutAnimResId;
    SlideDirection(int inAnimResId,int outAnimResId) {
        mInAnimResId=inAnimResId;
        mOutAnimResId=outAnimResId;
    }

    int getInAnimResId() { return mInAnimResId; }

    int getOutAnimResId() { return mOutAnimResId; }
}
