/*
 * Receives a serialized hit from a broadcast, rebuilds it according to its type extra, and posts
 * it on a background thread while holding a partial wake lock. A failed post is rescheduled
 * through the tracker with the attempt number raised by one until the configured maximum is
 * reached. Malformed or unknown input is dropped after its stack trace is printed.
 */
package tv.tok.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.util.StringUtils;

public class HitReceiver extends BroadcastReceiver {

  public static final String ACTION_GA_REQUEST = AppConfig.packageName + ".ACTION_TOKTV_GA_REQUEST";

  @Override
  public void onReceive(Context context, Intent intent) {
    final String type = intent.getStringExtra("ga_type");

    String jsonTrackable = intent.getStringExtra("ga_trackable");

    if (StringUtils.isEmpty(jsonTrackable)) {
      return;
    }

    final Hit hit;

    try {
      JSONObject json = new JSONObject(jsonTrackable);

      if ("screen_view".equals(type)) {
        hit = new ScreenViewHit().fromJson(json);
      }
      else if ("event".equals(type)) {
        hit = new EventHit().fromJson(json);
      }
      else {
        // Unknown or missing types are treated like bad JSON: the exception is caught below and
        // the hit is dropped.
        throw new Exception("invalid type " + type);
      }

    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    Resources resources = context.getResources();
    final String endpointUrl = resources.getString(R.string.toktv_ga_endpointUrl);
    final int maxRetries = resources.getInteger(R.integer.toktv_ga_maxRetryOnFailureAttempts);
    final long retryDelay = resources.getInteger(R.integer.toktv_ga_retryOnFailureDelay);
    
    // First sends carry attempt 1. A retry needs attemptNumber below maxRetries, so a maxRetries
    // of 3 allows attempts 1, 2 and 3; after that, a failure is only logged.
    final int attemptNumber = intent.getIntExtra("ga_attempt_number", 1);

    new Thread() {
      @Override
      public void run() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ga");
        // The wake lock keeps the CPU running for the network call, and the finally block releases
        // it on both success and failure.
        wakeLock.acquire();
        try {
          HitSender.send(hit, endpointUrl);
        }
        catch (Throwable e) {
          Log.w(AppConfig.logTag+".GAReceiver", "error", e);
          if (attemptNumber < maxRetries) {
            Tracker.getInstance().scheduleSend(hit, attemptNumber+1, retryDelay);
          }
        }
        finally {
          wakeLock.release();
        }
      }
    }
    .start();
  }
}
