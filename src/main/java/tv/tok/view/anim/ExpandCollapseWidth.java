/*
 * Animates a view's layout width from one pixel value to another by rewriting its layout params on
 * each frame of a ValueAnimator. A custom FloatEvaluator does the work: each time the animator
 * asks for a value, it computes the width, applies it to the view and forwards the fraction to
 * update listeners. Start and end listeners are bridged from the animator's own callbacks.
 * cancel() marks the run as cancelled before stopping it.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import tv.tok.R;

public class ExpandCollapseWidth extends ViewAnimation {

    /**
     * Duration and interpolator are stored only when given as a positive value and a non-null
     * object; otherwise start() falls back to the resource duration and an accelerate-decelerate
     * curve.
     */
    public static ViewAnimation create(View view,int startWidth,int endWidth,long duration,Interpolator interpolator,StartListener startListener,EndListener endListener) {
        ViewAnimation animation=new ExpandCollapseWidth(view,startWidth,endWidth);
        if(duration>0) animation.setDuration(duration);
        if(interpolator!=null) animation.setInterpolator(interpolator);
        if(startListener!=null) animation.addStartListener(startListener);
        if(endListener!=null) animation.addEndListener(endListener);
        return animation;
    }

    public static ViewAnimation create(View view,int startWidth,int endWidth,StartListener startListener,EndListener endListener) {
        return create(view,startWidth,endWidth,0,null,startListener,endListener);
    }

    private int startWidth;
    private int endWidth;
    private ValueAnimator animator;
    private boolean cancelled;

    private ExpandCollapseWidth(View view,int startWidth,int endWidth) {
        super(view);
        this.startWidth=startWidth;
        this.endWidth=endWidth;
    }

    @Override
    public void start() {
        cancelled=false;

        final ViewGroup.LayoutParams layoutParams=view.getLayoutParams();

        // The evaluator receives the interpolated fraction, so widths 100 to 300 at a fraction of
        // 0.25 give 150. That width is written into the params and reapplied so the view is laid
        // out again.
        animator=ValueAnimator.ofObject(new FloatEvaluator() {
            @Override
            public Float evaluate(float fraction,Number startValue,Number endValue) {
                float output=super.evaluate(fraction,startValue,endValue);
                layoutParams.width =Math.round(output);
                view.setLayoutParams(layoutParams);
                dispatchUpdate(fraction);
                return output;
            }
        },startWidth,endWidth);

        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                dispatchStart();
            }

            public void onAnimationEnd(Animator animation) {
                dispatchEnd(cancelled);
            }

            public void onAnimationCancel(Animator animation) { }
            public void onAnimationRepeat(Animator animation) { }

        });

        if(duration >0)
            animator.setDuration(duration);
        else
            animator.setDuration(view.getResources().getInteger(R.integer.toktv_view_expand_collapse_duration));

        if(interpolator !=null)
            animator.setInterpolator(interpolator);
        else
            animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.start();
   }

    @Override
    public void cancel() {
        // The flag is set before cancelling so the end callback that the animator fires reports
        // cancelled=true. Before start() there is no animator and nothing happens.
        if(animator!=null) { cancelled=true; animator.cancel(); }
    }
}
