/*
 * Plays a view animation loaded from an animation resource, applies any duration and interpolator
 * set on it, and relays the Animation callbacks to the ViewAnimation listeners.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

class ResourceAnimation extends ViewAnimation {

    private int animResId;
    private Animation animation;
    /**
     * Package-visible so ShowAnimation can skip its visibility change after a cancellation; every
     * start() resets it.
     */
    boolean cancelled;

    ResourceAnimation(View view,int animResId) {
        super(view);
        this.animResId=animResId;
    }

    @Override
    public void start() {
        cancelled=false;

        // The animation is loaded anew on each start, so each run begins from the resource's own
        // duration and interpolator before the overrides below.
        animation=AnimationUtils.loadAnimation(view.getContext(),animResId);

        if(duration>0) animation.setDuration(duration);
        if(interpolator!=null) animation.setInterpolator(interpolator);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                dispatchStart();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dispatchEnd(cancelled);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        view.startAnimation(animation);
    }

    @Override
    public void cancel() {
        if(animation!=null) { cancelled=true; animation.cancel(); }
    }
}
