/*
 * Stacks a participant's video under a full-size progress ring in one frame. Two calls govern the
 * ring's pulse: setSelfActive records whether it should pulse at all, while stop and release pause
 * and resume it. release does nothing while self is inactive.
 */
package tv.tok.ui.conference;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.util.ResourceCompat;
import tv.tok.view.CircularProgressBar;

/**
 * One participant's tile in the video conference: the video (or any placeholder view) under a
 * ring showing the used share (0..100) of the own publish window. While the own video waits to be
 * confirmed (self active), the ring pulses. stop() pauses the pulse while the tile moves, and
 * release() resumes it.
 */
public class VideoView extends FrameLayout {
    private final CircularProgressBar progressBar;
    private View videoView;
    private boolean selfActive;
    private ObjectAnimator pulse;

    public VideoView(Context context) {
        super(context);
        progressBar = new CircularProgressBar(context, null);
        progressBar.setProgressColor(ResourceCompat.getColorCompat(context, R.color.toktv_theme_color));
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The view is moved out of any earlier parent; null only removes the current one.
     */
    public void setVideoView(View view) {
        // Only the previous video is removed; the ring stays on top because each new video is
        // inserted at index 0.
        if (videoView != null) removeView(videoView);
        videoView = view;
        if (view != null) {
            // A view can have only one parent, so it is detached from its old one first.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setProgress(float progress) {
        progressBar.setProgress(progress);
    }

    public void setSelfActive(boolean active) {
        selfActive = active;
        if (active) release();
        else stop();
    }

    public void stop() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Alpha is reset because cancel leaves the ring at whatever fade it had reached.
        progressBar.setAlpha(1f);
    }

    public void release() {
        // No pulse starts unless self is active, and no second animator starts while one runs.
        if (!selfActive || pulse != null) return;
        pulse = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0.3f);
        pulse.setDuration(600);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        // Reverse repeat fades the ring to 0.3 over 600 ms and back over 600 ms.
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
