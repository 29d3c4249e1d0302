/*
 * Drawable that fills its bounds with a bitmap stretched to fit and clips it to a rounded
 * rectangle with a separate radius for each corner. A BitmapShader paints the bitmap, and a local
 * matrix, rebuilt on every bounds change, maps it onto the bounds. The corner path is built from
 * the bounds and the radii together, so both setCornerRadii and onBoundsChange rebuild it. Only
 * the path is drawn, which leaves the corners transparent.
 */
package tv.tok.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn scaled to its bounds with rounded corners, each corner with its own radius.
 */
public class RoundedDrawables extends Drawable {
    private final Bitmap bitmap;
    /**
     * Anti-aliasing smooths the curved edges, and bitmap filtering smooths the bitmap when the
     * matrix scales it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    /**
     * Four x,y pairs, clockwise from the top-left corner, which is the layout that
     * Path.addRoundRect expects; each corner uses the same value for x and y.
     */
    private final float[] radii = new float[8];
    private final Path path = new Path();

    private RoundedDrawables(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats the edge pixels, though the matrix already stretches the bitmap over the
        // whole bounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public static RoundedDrawables fromBitmap(Bitmap bitmap) {
        return new RoundedDrawables(bitmap);
    }

    /**
     * A drawable already rounded gets the new radii; a bitmap drawable is replaced by a rounded
     * one. Any other drawable, or all radii 0, leaves the drawable as it is.
     */
    public static Drawable wrap(Drawable drawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        if (drawable instanceof RoundedDrawables) {
            ((RoundedDrawables) drawable).setCornerRadii(topLeft, topRight, bottomRight, bottomLeft);
            return drawable;
        }
        // Rounding is applied only when at least one radius is positive, so all radii at 0 return
        // the original BitmapDrawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                && (topLeft > 0 || topRight > 0 || bottomRight > 0 || bottomLeft > 0)) {
            RoundedDrawables rounded = fromBitmap(((BitmapDrawable) drawable).getBitmap());
            rounded.setCornerRadii(topLeft, topRight, bottomRight, bottomLeft);
            return rounded;
        }
        return drawable;
    }

    public RoundedDrawables setCornerRadius(float radius) {
        setCornerRadii(radius, radius, radius, radius);
        return this;
    }

    public void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        // Before bounds are set, getBounds is empty and so is the path; onBoundsChange rebuilds it
        // with the real size.
        updatePath(getBounds());
        invalidateSelf();
    }

    private void updatePath(Rect bounds) {
        path.reset();
        path.addRoundRect(new RectF(bounds), radii, Path.Direction.CW);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so the aspect ratio is not kept: a 100x50 bitmap in
        // 200x200 bounds is scaled 2x across and 4x down.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(bounds), Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        updatePath(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the rounded path are never drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
