/*
 * Two bitmap helpers: one crops a bitmap into an anti-aliased circle of a given diameter. The
 * other decodes an image from a content URI, using power-of-two downsampling chosen from a
 * bounds-only first pass.
 */
package tv.tok.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;

public class BitmapUtils {

  public static Bitmap toCircle(Bitmap b, float size) {
    if (b == null) {
      return null;
    }
    int w = b.getWidth();
    int h = b.getHeight();
    // Cover scaling: for a 200x100 bitmap and size 50, fillScale is max(0.25, 0.5) = 0.5. That
    // gives a 100x50 image drawn at x offset -25, so the centre is kept and the sides are cropped.
    float fillScale = Math.max(size / w, size / h);
    float drawWidth = w * fillScale;
    float drawHeight = h * fillScale;
    float drawXOffset = (size - drawWidth) / 2;
    float drawYOffset = (size - drawHeight) / 2;

    Bitmap result = Bitmap.createBitmap(Math.round(size), Math.round(size), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    c.drawARGB(0, 0, 0, 0);
    Paint p = new Paint();
    p.setAntiAlias(true);
    p.setColor(0xFF424242);
    // The opaque circle is the mask. SRC_IN then paints bitmap pixels only where the circle
    // exists, leaving the corners transparent.
    c.drawCircle(size / 2, size / 2, size / 2, p);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    c.drawBitmap(b, null, new RectF(drawXOffset, drawYOffset, drawXOffset + drawWidth, drawYOffset + drawHeight), p);
    return result;
  }

  public static Bitmap loadSampledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws Exception {
    InputStream uriStream = null;
    try {
      uriStream = context.getContentResolver().openInputStream(uri);
      if (uriStream == null) {
        throw new Exception("Not found (stream is null)");
      }

      // initialize inputs
      BitmapFactory.Options opts = new BitmapFactory.Options();

      // decode to get bounds
      opts.inJustDecodeBounds = true;

      // perform bounds pass
      BitmapFactory.decodeStream(uriStream, null, opts);
      // The bounds pass consumes the stream, so it is closed and the URI reopened for the real
      // decode. Setting the field to null keeps the finally block from closing it twice.
      uriStream.close();
      uriStream = null;
      if (opts.outWidth == -1 || opts.outHeight == -1) {
        throw new Exception("Unable to decode bitmap");
      }

      // calculate optimal sample size
      int inSampleSize = 1;
      int width = opts.outWidth;
      int height = opts.outHeight;
      // Halves while both dimensions stay at least twice their limit. For 4000x3000 with limits of
      // 1000x1000 it stops at inSampleSize 2 because 1500 < 2000, so the result can exceed the
      // limits.
      while (width >= (maxWidth * 2) && height >= (maxHeight * 2)) {
        inSampleSize *= 2;
        width /= 2;
        height /= 2;
      }
      opts.inSampleSize = inSampleSize;

      // unset bounds flag
      opts.inJustDecodeBounds = false;

      uriStream = context.getContentResolver().openInputStream(uri);

      // perform final pass
      Bitmap b = BitmapFactory.decodeStream(uriStream, null, opts);
      if (b == null) {
        throw new Exception("Unable to decode bitmap");
      }
      return b;
    }
    catch (Throwable e) {
      throw new Exception("Unable to load bitmap from URI: " + uri, e);
    }
    finally {
      IoUtils.closeQuietly(uriStream);
    }
  }

}
