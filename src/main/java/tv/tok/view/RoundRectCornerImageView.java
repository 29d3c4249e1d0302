/*
 * ImageView that clips all of its drawing to a rounded rectangle covering the whole view, using
 * cornerRadius2 (18 canvas units, not scaled for density) for every corner.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundRectCornerImageView extends ImageView {

    private Path clipPath;
    private RectF bounds;

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    public RoundRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPath();
    }

    public RoundRectCornerImageView(Context context) {
        super(context);
        initPath();
    }

    private void initPath() {
        clipPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds and path are rebuilt on each draw so a size change applies, and the clip is set
        // before super.onDraw so the image itself is cut.
        bounds = new RectF(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius2, cornerRadius2, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    private float cornerRadius2 = 18.0f;

}
