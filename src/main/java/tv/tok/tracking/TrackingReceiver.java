/*
 * Handles the broadcasts that TrackingDispatcher sends. It reads the record and its attempt number
 * from the extras, then posts the record on a new thread while holding a partial wake lock. If the
 * post fails and attempts remain, it passes the record back to TrackingDispatcher.scheduleSend
 * with the next attempt number and the configured delay. That retry arrives here again through an
 * alarm.
 */
package tv.tok.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

/**
 * Posts each tracked record as JSON to R.string.toktv_tracking_endpointUrl. Failures are retried
 * with the analytics retry settings.
 */
public class TrackingReceiver extends BroadcastReceiver {

  public static final String ACTION_TRACKING_REQUEST = AppConfig.packageName + ".ACTION_TOKTV_TRACKING_REQUEST";

  @Override
  public void onReceive(final Context context, Intent intent) {
    final String recordJson = intent.getStringExtra("tracking_record");
    // A broadcast with no record, or an empty one, does nothing.
    if (StringUtils.isEmpty(recordJson)) {
      return;
    }

    Resources resources = context.getResources();
    final String endpointUrl = resources.getString(R.string.toktv_tracking_endpointUrl);
    final int maxRetries = resources.getInteger(R.integer.toktv_ga_maxRetryOnFailureAttempts);
    // The value is used as milliseconds, because scheduleSend adds it to System.currentTimeMillis.
    final long retryDelay = resources.getInteger(R.integer.toktv_ga_retryOnFailureDelay);
    // A missing extra counts as the first attempt.
    final int attemptNumber = intent.getIntExtra("tracking_attempt_number", 1);

    // Network I/O can't run on the main thread that calls onReceive.
    new Thread() {
      @Override
      public void run() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "toktv:tracking");
        // The lock is held for the whole post, which can take up to 20 s to connect plus 30 s per
        // read. It is released in finally whether the post succeeds or fails.
        wakeLock.acquire();
        try {
          post(endpointUrl, recordJson);
        }
        catch (Throwable e) {
          Log.w(AppConfig.logTag + ".TrackingReceiver", "error", e);
          // For example, with maxRetries 3, attempts 1 and 2 schedule a retry and attempt 3 stops.
          // No retry is scheduled if the dispatcher was never initialized in this process.
          if (attemptNumber < maxRetries && TrackingDispatcher.getInstance() != null) {
            TrackingDispatcher.getInstance().scheduleSend(recordJson, attemptNumber + 1, retryDelay);
          }
        }
        finally {
          wakeLock.release();
        }
      }
    }
    .start();
  }

  /**
   * Any status other than 200 throws.
   */
  private static void post(String url, String json) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(30000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
    connection.setRequestProperty("Content-Type", "application/json");

    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
      writer.write(json);
      writer.flush();
    }
    finally {
      IoUtils.closeQuietly(writer);
    }

    // getResponseCode waits for the server's status. The response body is never read.
    int responseCode = connection.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new IOException("response code " + responseCode);
    }
  }
}
