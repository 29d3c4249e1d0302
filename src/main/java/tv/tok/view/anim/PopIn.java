/*
 * Pops a view in using the pop-in animation resource; as a ShowAnimation, the view is made visible
 * when the animation starts.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

import tv.tok.R;

public class PopIn extends ShowAnimation {

    /**
     * Only a positive duration and a non-null interpolator override the resource's own values;
     * null listeners are skipped.
     */
    public static ViewAnimation create(View view,long duration,Interpolator interpolator,StartListener startListener,EndListener endListener) {
        ViewAnimation animation=new PopIn(view);
        if(duration>0) animation.setDuration(duration);
        if(interpolator!=null) animation.setInterpolator(interpolator);
        if(startListener!=null) animation.addStartListener(startListener);
        if(endListener!=null) animation.addEndListener(endListener);
        return animation;
    }

    public static ViewAnimation create(View view,StartListener startListener,EndListener endListener) {
        return create(view,0,null,startListener,endListener);
    }

    /**
     * A plain pop-in with the resource's timing and no listeners.
     */
    public static ViewAnimation create(View view) {
        return create(view,0,null,null,null);
    }

    private PopIn(View view) {
        super(view,R.anim.toktv_view_pop_in);
    }
}
