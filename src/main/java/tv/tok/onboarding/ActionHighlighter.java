/*
 * Abstract view that plays an animation on an inflated highlight layout again and again while
 * started; subclasses supply the layout and animation resource ids. start posts the first play.
 * Each time the animation ends, the view is hidden and, if still running, the next play is posted
 * 500 ms later. stop clears the animation, removes queued plays and hides the view. The running
 * flag is shared under a lock by start, stop and the animation-end callback.
 */
package tv.tok.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public abstract class ActionHighlighter extends RelativeLayout {

    /**
     * Guards running, which start and stop write and the animation-end callback reads.
     */
    private final Object lock = new Object();
    private boolean running = false;

    private Handler handler;
    private Runnable showRunnable;
    private View highlightView;
    private Animation highlightAnimation;

    @SuppressLint("NewApi")
    public ActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor ends in init. It calls the subclass's resource getters before the
        // subclass constructor body runs, so those getters must not depend on subclass fields.
        init(context);
    }

    public ActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ActionHighlighter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionHighlighter(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        running = false;
        // A main-looper handler, so plays and hiding run on the UI thread whichever thread calls
        // start or stop.
        handler = new Handler(Looper.getMainLooper());
        showRunnable = new Runnable() {
            @Override
            public void run() {
                highlightView.startAnimation(highlightAnimation);
            }
        };

        // inflate the highlight layout
        highlightView = LayoutInflater.from(context)
                .inflate(getActionHighlighterLayout(), this, true);
        // Because inflate attaches to this view, it returns this highlighter itself, not the
        // inflated child, so visibility and animation apply to the whole view.
        highlightView.setVisibility(INVISIBLE);

        highlightAnimation = AnimationUtils.loadAnimation(context, getActionHighlighterAnimation());
        highlightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is visible only while an animation plays.
                highlightView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                highlightView.setVisibility(INVISIBLE);

                synchronized (lock) {
                    if (running) {
                        // Example: with a 1000 ms animation, each cycle is 1000 ms visible and
                        // then 500 ms hidden.
                        handler.postDelayed(showRunnable, 500);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    protected abstract int getActionHighlighterLayout();

    protected abstract int getActionHighlighterAnimation();

    public void start() {
        synchronized (lock) {
            if (!running) {
                running = true;
                // Reset so a restarted animation begins again from its start.
                highlightAnimation.reset();
                // The running guard keeps repeated start calls from queuing extra plays.
                handler.post(showRunnable);
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (running) {
                running = false;
                // running is already false, so any end callback from here on queues no further
                // play.
                highlightView.clearAnimation();
                handler.removeCallbacks(showRunnable);
                // Hiding is posted so it happens on the main thread, after work already queued
                // there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        highlightView.setVisibility(INVISIBLE);
                    }
                });
            }
        }
    }
}
