/*
 * Draws a square progress ring: a filled oval background, an optional border stroke, and an arc
 * from the top whose sweep grows as progress moves from min toward max. Colours, thicknesses and
 * the range are read once, in the constructor, from the TokTvCircularProgressBar styleable
 * attributes. Setters later change the progress, the range and the two stroke colours, and each
 * one triggers a redraw. onMeasure forces a square size and recomputes the three bounding
 * rectangles used by onDraw, so drawing depends on a measure pass having run first.
 */
package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;

/**
 * Circular progress indicator drawing a filled background, an optional border
 * and a progress arc starting from the top.
 */
public class CircularProgressBar extends View {

    private RectF backgroundBounds;
    private RectF borderBounds;
    private RectF progressBounds;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint progressPaint;
    
    /**
     * Stroke widths are in pixels; these defaults apply when the matching attributes are absent.
     */
    private float borderThickness = 1;
    private float progressThickness = 4;
    /**
     * Canvas angles start at three o'clock and run clockwise, so -90 puts the start of the arc at
     * twelve o'clock.
     */
    private int startAngle = -90;
    private float progress = 0;
    private int min = 0;
    private int max = 100;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TokTvCircularProgressBar, 0, 0);
        // Defaults are a transparent background and border and an opaque blue progress colour,
        // written as ARGB.
        int backgroundColor = 0x00000000;
        int borderColor = 0x00000000;
        int progressColor = 0xFF0000FF;
        try {
            backgroundColor = attributes.getInt(R.styleable.TokTvCircularProgressBar_toktvBackgroundColor, backgroundColor);
            borderColor = attributes.getInt(R.styleable.TokTvCircularProgressBar_toktvBorderColor, borderColor);
            progressColor = attributes.getInt(R.styleable.TokTvCircularProgressBar_toktvProgressColor, progressColor);
            progressThickness = attributes.getDimension(R.styleable.TokTvCircularProgressBar_toktvProgressThickness, progressThickness);
            borderThickness = attributes.getDimension(R.styleable.TokTvCircularProgressBar_toktvBorderThickness, borderThickness);
            min = attributes.getInt(R.styleable.TokTvCircularProgressBar_toktvMin, min);
            max = attributes.getInt(R.styleable.TokTvCircularProgressBar_toktvMax, max);
        } finally {
            // The finally block makes recycle run even if reading an attribute throws.
            attributes.recycle();
        }
        backgroundBounds = new RectF();
        borderBounds = new RectF();
        progressBounds = new RectF();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressThickness);
        // Square caps extend each end of the arc by half the stroke width beyond the swept angle.
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Progress is stored as given; onDraw draws no arc while progress is at or below min.
        this.progress = progress;
        invalidate();
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    public int getBorderColor() {
        return borderPaint != null ? borderPaint.getColor() : 0;
    }

    public int getProgressColor() {
        return progressPaint != null ? progressPaint.getColor() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background first
        canvas.drawOval(backgroundBounds, backgroundPaint);

        // Then paint the border
        if (borderThickness > 0) {
            canvas.drawOval(borderBounds, borderPaint);
        }

        // Then draw the progress portion
        if (progress > min) {
            // The sweep is (progress - min) * 360 / (max - min), so progress 25 with min 0 and
            // max 100 gives 90 degrees clockwise.
            float angle = (progress - min) * 360.0F / (max - min);
            // Passing useCenter as false draws only the stroke along the arc, not a filled wedge.
            canvas.drawArc(progressBounds, startAngle, angle, false, progressPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the size from the spec for AT_MOST and EXACTLY, so the smaller of
        // the offered width and height sets both sides.
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int min = Math.min(width, height);
        setMeasuredDimension(min, min);
        backgroundBounds.set(0, 0, min, min);
        // A stroke is centred on its path, so insetting each rectangle by half the thickness keeps
        // the stroke inside the view; a 100px view with a 4px progress stroke uses the rectangle
        // from 2 to 98.
        borderBounds.set(0 + borderThickness / 2, 0 + borderThickness / 2, min - borderThickness / 2, min - borderThickness / 2);
        progressBounds.set(0 + progressThickness / 2, 0 + progressThickness / 2, min - progressThickness / 2, min - progressThickness / 2);
    }

}
