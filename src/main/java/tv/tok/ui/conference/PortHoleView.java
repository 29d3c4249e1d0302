/*
 * Draws a mask of one color with a transparent circle cut from its center, so content behind the
 * view shows only through the round hole. The mask is rebuilt on each size change in
 * onSizeChanged, and onDraw only copies it onto the canvas.
 */
package tv.tok.ui.conference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PortHoleView extends View {

    /**
     * These defaults, transparent and zero, stay in place when the view is built from code,
     * because that constructor reads no attributes.
     */
    private int color = Color.TRANSPARENT;
    private float borderWidth;
    private Bitmap maskBitmap;

    public PortHoleView(Context context) {
        super(context);
    }

    public PortHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public PortHoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PortHoleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // index 0: border size, index 1: mask color
        int[] attributesIds = {16842965, 16843173};
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, attributesIds);

        // Missing attributes fall back to transparent and zero.
        color = attributes.getColor(1, Color.TRANSPARENT);
        borderWidth = attributes.getDimension(0, 0);

        // Returns the TypedArray to the system for reuse; it must not be read after this call.
        attributes.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int odlw, int oldh) {
        super.onSizeChanged(w, h, odlw, oldh);

        if (w > 0 && h > 0) {
            // Example: w=200, h=100 and borderWidth=5 give a radius of 100/2 - 10 = 40.
            float radius = Math.min(w, h) / 2.0f - borderWidth * 2;
            Paint eraser = new Paint();
            // CLEAR sets pixels to fully transparent, which needs the alpha channel of the
            // ARGB_8888 config.
            eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraser.setAntiAlias(true);
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            canvas.drawColor(color);
            canvas.drawCircle(w / 2.0f, h / 2.0f, radius, eraser);
        } else {
            // A zero-size view gets no bitmap, and onDraw then draws nothing.
            maskBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskBitmap != null) {
            // A null paint draws the bitmap as it is, so the cleared circle stays transparent over
            // whatever lies beneath.
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        }
    }
}
