/*
 * Hooks into WebImageView so each bitmap it transforms is cropped to a circle whose diameter is
 * the bitmap's shorter side, and each bitmap it releases is recycled.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import tv.tok.util.BitmapUtils;

public class CircularWebImageView extends WebImageView {

    public CircularWebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CircularWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularWebImageView(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transformBitmap(Bitmap bitmap) {
        return BitmapUtils.toCircle(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Override
    protected void onBitmapReleased(Bitmap bitmap) {
        bitmap.recycle();
    }
}
