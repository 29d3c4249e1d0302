/*
 * Draws the current image as a circle. It turns whatever drawable is set into a Bitmap, wraps that
 * bitmap in a clamped BitmapShader, and in onDraw paints a circle with that shader. Every image
 * setter and every size change goes through updateShader, which rebuilds the shader, the radius
 * and a centre-crop matrix from the bitmap and the current view size. The setters reject any scale
 * type other than CENTER_CROP and any attempt to enable adjustViewBounds. A colour filter goes
 * onto the circle's paint.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An {@link android.support.v7.widget.AppCompatImageView} that draws its image cropped to a circle.
 * Only {@link android.widget.ImageView.ScaleType#CENTER_CROP} is supported,
 * and {@link android.widget.ImageView#setAdjustViewBounds(boolean)} cannot be enabled.
 */
public class CircularImageView extends AppCompatImageView {

    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private static final ScaleType FIXED_SCALE_TYPE = ScaleType.CENTER_CROP;

    private final RectF bounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint paint = new Paint();

    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;
    private float radius;
    private ColorFilter colorFilter;

    /**
     * The superclass constructor can call the overridden image setters before init runs.
     * updateShader then only sets layoutPending, and init replays the update once viewReady is
     * true.
     */
    private boolean viewReady;
    private boolean layoutPending;

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setScaleType(FIXED_SCALE_TYPE);
        viewReady = true;
        if (layoutPending) {
            updateShader();
            layoutPending = false;
        }
    }

    /**
     * A BitmapDrawable's own bitmap is reused. A ColorDrawable has no intrinsic size, so it is
     * drawn into a 2x2 bitmap. Other drawables are drawn at their intrinsic size. A non-positive
     * intrinsic width or height makes createBitmap throw; the exception is caught and null is
     * returned, so nothing is drawn.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(2, 2, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateShader() {
        if (!viewReady) {
            layoutPending = true;
            return;
        }
        // Before the first layout both sides are zero; onSizeChanged calls this method again once
        // the view has a size.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }
        // onDraw returns early without a bitmap, so invalidating here clears the circle.
        if (bitmap == null) {
            invalidate();
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setAntiAlias(true);
        paint.setShader(shader);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        bounds.set(0, 0, getWidth(), getHeight());

        // Half the shorter side, so a 200x100 view gets radius 50 and the circle fits both
        // dimensions.
        radius = Math.min(bounds.height() / 2, bounds.width() / 2);

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        shaderMatrix.set(null);

        // Compares aspect ratios by cross-multiplying. A bitmap wider than the view, relative to
        // its height, is scaled to the view height and shifted by half its overflow; otherwise it
        // is scaled to the width and shifted vertically. For example, a 400x200 bitmap in a
        // 100x100 view gives 400*100 > 100*200, so scale = 0.5 and dx = (100 - 200) * 0.5 = -50.
        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = bounds.height() / (float) bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = bounds.width() / (float) bitmapWidth;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating toward zero, so a dx of -50 becomes
        // (int) -49.5 = -49.
        shaderMatrix.postTranslate((int) (dx + 0.5f) + bounds.left, (int) (dy + 0.5f) + bounds.top);

        shader.setLocalMatrix(shaderMatrix);
    }

    @Override
    public ScaleType getScaleType() {
        return FIXED_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != FIXED_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }

        // The circle is centred on the view with the radius from updateShader; the shader matrix
        // places the cropped bitmap under it.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A null URI leaves no bitmap, so onDraw draws nothing.
        bitmap = (uri != null ? toBitmap(getDrawable()) : null);
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Setting the same filter object again skips the repaint.
        if (cf == colorFilter) {
            return;
        }
        colorFilter = cf;
        paint.setColorFilter(colorFilter);
        invalidate();
    }
}
