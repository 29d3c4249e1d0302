/*
 * Slides a view out toward the edge named by a SlideDirection, using that direction's
 * out-resource; as a HideAnimation, it hides the view when it ends without being cancelled.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

public class SlideOut extends HideAnimation {

    /**
     * A positive duration and a non-null interpolator override the resource values; null listeners
     * are ignored.
     */
    public static ViewAnimation create(View view,SlideDirection direction,long duration,Interpolator interpolator,StartListener startListener,EndListener endListener) {
        ViewAnimation animation=new SlideOut(view,direction);
        if(duration>0) animation.setDuration(duration);
        if(interpolator!=null) animation.setInterpolator(interpolator);
        if(startListener!=null) animation.addStartListener(startListener);
        if(endListener!=null) animation.addEndListener(endListener);
        return animation;
    }

    /**
     * Uses the resource's own timing and curve.
     */
    public static ViewAnimation create(View view,SlideDirection direction,StartListener startListener, EndListener endListener) {
        return create(view,direction,0,null,startListener, endListener);
    }

    private SlideOut(View view,SlideDirection direction) {
        super(view,direction.getOutAnimResId());
    }
}
