/*
 * Shows a sound's icon in a circular image that fills the bubble, and keeps the SoundInfo it was
 * built from for callers. The pulse is an endless scale animation between 1 and 0.9; release
 * starts it, and stop or detaching cancels it.
 */
package tv.tok.ui.conference;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import tv.tok.sound.SoundManager;
import tv.tok.view.CircularImageView;

/**
 * A sound bubble in the video conference, showing the sound's icon. It pulses gently to invite a
 * tap; stop() pauses the pulse while the bubble moves or leaves, and release() resumes it.
 */
@SuppressLint("ViewConstructor")
public class SoundView extends FrameLayout {
    private final SoundManager.SoundInfo soundInfo;
    private final CircularImageView icon;
    private ObjectAnimator pulse;

    public SoundView(Context context, SoundManager.SoundInfo soundInfo) {
        super(context);
        this.soundInfo = soundInfo;
        icon = new CircularImageView(context);
        // Without a file, the icon is left empty.
        if (soundInfo.file != null) icon.setImageBitmap(BitmapFactory.decodeFile(soundInfo.file.getAbsolutePath()));
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public SoundManager.SoundInfo getSoundInfo() {
        return soundInfo;
    }

    public void stop() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Scale is reset because a cancelled animator leaves the icon at whatever size it had
        // reached.
        icon.setScaleX(1f);
        icon.setScaleY(1f);
    }

    public void release() {
        // Calling release again while pulsing keeps the running animator rather than stacking a
        // second one.
        if (pulse != null) return;
        pulse = ObjectAnimator.ofPropertyValuesHolder(icon, PropertyValuesHolder.ofFloat("scaleX", 1f, 0.9f), PropertyValuesHolder.ofFloat("scaleY", 1f, 0.9f));
        pulse.setDuration(700);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        // Reverse repeat shrinks over 700 ms and grows back over 700 ms, so one full pulse takes
        // 1.4 s.
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
