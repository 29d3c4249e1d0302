/*
 * Moves a view by a fixed offset from wherever it sits when start() is called, driving a
 * ValueAnimator from 0 to 1 and setting the view's X and Y on each evaluation. Animator start and
 * end callbacks are relayed to the ViewAnimation listeners, and the evaluation fraction goes to
 * update listeners.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import tv.tok.R;

public class MoveAnimation extends ViewAnimation {

    private float xDelta;
    private float yDelta;
    private ValueAnimator animator;
    private boolean cancelled;

    public MoveAnimation(View view,float xDelta,float yDelta) {
        super(view);
        this.xDelta=xDelta;
        this.yDelta=yDelta;
    }

    @Override
    public void start() {
        cancelled=false;

        // The origin is read at start time, so starting again moves the view a further offset from
        // its new position.
        final float startX=view.getX();
        final float startY=view.getY();

        animator=ValueAnimator.ofObject(new FloatEvaluator() {
            @Override
            public Float evaluate(float fraction,Number startValue,Number endValue) {
                float output=super.evaluate(fraction,startValue,endValue);
                // The position is the origin plus the delta times the progress: startX 50, xDelta
                // 100 and a progress of 0.5 give X 100.
                view.setX(startX+xDelta*output);
                view.setY(startY+yDelta*output);
                dispatchUpdate(fraction);
                return output;
            }
        },0f,1f);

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

        // Without a positive duration, the default comes from an integer resource; without an
        // interpolator, the curve is linear.
        if(duration>0)
            animator.setDuration(duration);
        else
            animator.setDuration(view.getResources().getInteger(R.integer.toktv_view_move_def_duration));

        if(interpolator!=null)
            animator.setInterpolator(interpolator);
        else
            animator.setInterpolator(new LinearInterpolator());

        animator.start();
    }

    @Override
    public void cancel() {
        if(animator!=null) { cancelled=true; animator.cancel(); }
    }
}
