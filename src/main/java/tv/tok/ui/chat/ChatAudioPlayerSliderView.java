/*
 * Draws an audio cell's playback track as a faint full-width bar, an opaque bar up to the played
 * share and, while playing, a knob at its end; each setter stores its value and invalidates so
 * that onDraw repaints.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Playback track of an audio cell: a thin line with a knob at the played share (0..1). The knob
 * is drawn only while playing.
 */
public class ChatAudioPlayerSliderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position;
    private boolean playing;

    public ChatAudioPlayerSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    public void setSliderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setSliderPosition(float position) {
        // Out-of-range input is clamped, so 1.3 draws as 1 and -0.2 draws as 0.
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The knob radius is a quarter of the height, and the track is inset by it on both sides:
        // at 40 x 200 px the radius is 10, the bar runs from x 10 to x 190, and position 0.5 ends
        // the played part and centres the knob at x 100.
        float h = getHeight(), radius = h / 4f;
        float width = getWidth() - 2 * radius;
        // One paint draws both bars, so alpha is lowered for the background and restored before
        // the played part.
        paint.setAlpha(96);
        canvas.drawRect(radius, h / 2f - 1f, radius + width, h / 2f + 1f, paint);
        paint.setAlpha(255);
        canvas.drawRect(radius, h / 2f - 1f, radius + width * position, h / 2f + 1f, paint);
        if (playing) {
            canvas.drawCircle(radius + width * position, h / 2f, radius, paint);
        }
    }
}
