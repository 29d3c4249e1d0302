/*
 * Loads each image on its own thread: fetch, read into memory, then decode subsampled to about
 * maxWidth by maxHeight. The result is posted to the main thread, where the ImageRequest flag
 * decides between the callback and recycling. A failed fetch or decode reaches onError(url).
 */
package tv.tok.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;

import tv.tok.AppConfig;
import tv.tok.util.IoUtils;

/**
 * Fetches images through HttpClient, so they are kept in its disk cache, and decodes them
 * subsampled to about the requested size. Callbacks run on the main thread.
 */
public class ImageLoader {
  private static final String logTag = AppConfig.logTag + ".ImageLoader";
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface Callback {
    void onLoaded(Bitmap bitmap);

    void onFailed();
  }

  /**
   * The default onImageLoaded hands the result to onLoaded.
   */
  public interface ImageLoadCallback {
    default void onImageLoaded(String url, Bitmap bitmap) {
      onLoaded(url, bitmap);
    }

    default void onLoaded(String url, Bitmap bitmap) {
    }

    void onError(String url);
  }

  public static class ImageRequest {
    /**
     * Written by cancel and read by the main-thread delivery, hence volatile.
     */
    private volatile boolean cancelled = false;
    private Thread thread;

    /**
     * No callback is made after this; a bitmap decoded meanwhile is recycled.
     */
    public void cancel() {
      cancelled = true;
      // thread is assigned in load before the request is returned, so it is set by the time a
      // caller can cancel.
      thread.interrupt();
    }
  }

  public static ImageRequest load(final Context context, final String url, final int maxWidth, final int maxHeight,
                                  final ImageLoadCallback callback) {
    final ImageRequest request = new ImageRequest();
    request.thread = new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = null;
        try {
          // Any exception leaves bitmap null, which ends in onError unless the request was
          // cancelled.
          bitmap = decode(HttpClient.get(context, url).getStream(), maxWidth, maxHeight);
        } catch (Exception e) {
          Log.w(logTag, "unable to load image " + url, e);
        }
        final Bitmap result = bitmap;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // The flag is checked when delivery runs, so a cancel that lands before then stops the
            // callback even if decoding already finished.
            if (request.cancelled) {
              recycle(result);
            } else if (result != null) {
              callback.onImageLoaded(url, result);
            } else {
              callback.onError(url);
            }
          }
        });
      }
    }, "toktv-imageloader");
    request.thread.start();
    return request;
  }

  /**
   * null and already recycled bitmaps are ignored.
   */
  public static void recycle(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled())
      bitmap.recycle();
  }

  /**
   * Halves the image while both dimensions stay at least twice the limits, as
   * BitmapUtils.loadSampledBitmap does. Returns null when the data is no image.
   */
  private static Bitmap decode(InputStream stream, int maxWidth, int maxHeight) throws Exception {
    byte[] data;
    try {
      // The whole body is kept in memory because BitmapFactory reads it twice, once for bounds and
      // once for pixels.
      data = IoUtils.readBytes(stream);
    } finally {
      IoUtils.closeQuietly(stream);
    }
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    // Data with no readable size is treated as no image and gives null.
    if (opts.outWidth <= 0 || opts.outHeight <= 0)
      return null;
    int inSampleSize = 1;
    int width = opts.outWidth;
    int height = opts.outHeight;
    // For example, 4000x3000 with limits 1000x700 goes to 2000x1500 (2) and then 1000x750 (4).
    // 1000 is less than 2000, so the sample size is 4 and the result is about 1000x750.
    while (width >= maxWidth * 2 && height >= maxHeight * 2) {
      width /= 2;
      height /= 2;
      inSampleSize *= 2;
    }
    opts.inJustDecodeBounds = false;
    opts.inSampleSize = inSampleSize;
    // Can still return null when the pixels fail to decode.
    return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
  }
}
