/*
 * Runs each download on its own thread. The body is streamed into a part file beside the target,
 * the part file is renamed onto the target, and any part file left over is deleted. The outcome
 * (cancelled, failed or done) is then posted to the main thread.
 */
package tv.tok.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.tok.AppConfig;
import tv.tok.util.IoUtils;
import tv.tok.util.Md5Utils;

/**
 * Downloads a URL to a file on a background thread. Listener calls arrive on the main thread:
 * onDownloaded, onDownloadFailed (which defaults to onError) or onDownloadCancelled, then
 * onFinished.
 */
public class FileDownloader {
  private static final String logTag = AppConfig.logTag + ".FileDownloader";
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface DownloadListener {
    void onDownloaded(String url, File file);

    default void onError(Exception e) {
    }

    default void onDownloadFailed(Exception e) {
      onError(e);
    }

    default void onDownloadCancelled() {
    }

    default void onFinished() {
    }
  }

  /**
   * The file is named after the MD5 of the url, in the app's files dir, so it outlives cache
   * trimming.
   */
  public static void download(Context context, String url, DownloadListener listener) {
    // The same url always maps to the same file, so a later download of it replaces the earlier
    // one.
    download(context, url, new File(new File(context.getFilesDir(), "toktv-downloads"), Md5Utils.md5(url)), listener);
  }

  /**
   * An existing target is replaced only once the whole body has been written.
   */
  public static void download(final Context context, final String url, final File target, final DownloadListener listener) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        Exception error = null;
        boolean cancelled = false;
        File dir = target.getParentFile();
        if (!dir.exists())
          dir.mkdirs();
        // The thread id in the suffix keeps two concurrent downloads to the same target from
        // writing one part file.
        File tempFile = new File(dir, target.getName() + ".part" + Thread.currentThread().getId());
        InputStream is = null;
        OutputStream os = null;
        try {
          HttpClient.Request request = new HttpClient.Request();
          request.useCache = false;
          is = HttpClient.get(context, url, request).getStream();
          os = new FileOutputStream(tempFile);
          byte[] buf = new byte[4096];
          int read;
          while ((read = is.read(buf)) != -1)
            os.write(buf, 0, read);
          // Closing before the rename makes sure every byte is written; the null stops the finally
          // block from closing the stream again.
          os.close();
          os = null;
          // The old target is deleted first so renameTo finds the name free; a failed rename
          // becomes the error.
          if (target.exists())
            target.delete();
          if (!tempFile.renameTo(target))
            error = new IOException("unable to move download to " + target);
        } catch (InterruptedException e) {
          // An interruption counts as a cancel, not a failure, so onDownloadFailed is not called.
          cancelled = true;
        } catch (Exception e) {
          error = e;
        } finally {
          IoUtils.closeQuietly(os);
          IoUtils.closeQuietly(is);
          // After a successful rename the part file no longer exists, so this only removes partial
          // or unmoved data.
          if (tempFile.exists())
            tempFile.delete();
        }

        if (error != null)
          Log.w(logTag, "unable to download " + url, error);

        // Effectively final copies for the posted Runnable.
        final Exception failure = error;
        final boolean wasCancelled = cancelled;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Exactly one of the three outcome callbacks runs, and onFinished always follows it.
            if (wasCancelled)
              listener.onDownloadCancelled();
            else if (failure != null)
              listener.onDownloadFailed(failure);
            else
              listener.onDownloaded(url, target);
            listener.onFinished();
          }
        });
      }
    }, "toktv-filedownloader").start();
  }
}
