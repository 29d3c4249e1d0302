/*
 * Fills the client block of each analytics record and hands the record, as JSON text, to
 * TrackingReceiver. A broadcast carries it at once, or a one-shot alarm carries it for a retry.
 * One static instance works out the client id, visit count, app id and screen size once, in its
 * constructor. track adds the current user, language and server time on every call.
 * TrackingReceiver calls scheduleSend back after a failed post, so retries only happen while the
 * instance is set.
 */
package tv.tok.tracking;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.analytics2.ClientRecord;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.util.Md5Utils;
import tv.tok.util.ServerClock;

/**
 * Second analytics stream beside analytics.Tracker. Records get the client fields and cross a
 * broadcast as JSON to TrackingReceiver, which posts them. initialize must run before getInstance,
 * which otherwise returns null.
 */
public class TrackingDispatcher {

  /**
   * The instance keeps the Context it was built with for as long as it lives. Every initialize
   * call replaces it with a new one.
   */
  @SuppressLint("StaticFieldLeak")
  private static TrackingDispatcher instance;

  private final Context context;
  private final String clientId;
  private final String appId;
  private final int visitCounter;
  private final String screenResolution;

  /**
   * Each call builds a new instance, so each call reads and writes the preferences again and adds
   * one to the visit counter.
   */
  public synchronized static void initialize(Context context) {
    instance = new TrackingDispatcher(context);
  }

  public synchronized static TrackingDispatcher getInstance() {
    return instance;
  }

  /**
   * Each initialize counts as one visit. The client id is created once and kept in preferences.
   */
  private TrackingDispatcher(Context context) {
    SharedPreferences preferences = AppConfig.getUserPreferences(context);
    String clientId = preferences.getString("tracking.clientId", null);
    // On first run there is no stored id, so the MD5 of a random UUID is used. It is written back
    // below, so later runs reuse the same id.
    if (clientId == null) {
      clientId = Md5Utils.md5(UUID.randomUUID().toString());
    }
    // The stored count defaults to 0, so the first visit reports 1. For example, a stored 4
    // becomes 5, which is saved and reported.
    int visitCounter = preferences.getInt("tracking.visitCounter", 0) + 1;
    preferences.edit()
        .putString("tracking.clientId", clientId)
        .putInt("tracking.visitCounter", visitCounter)
        .apply();

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    this.context = context;
    this.clientId = clientId;
    this.appId = TokTvEnvironment.getInstance(context).getAppId();
    this.visitCounter = visitCounter;
    // Width by height in pixels, for example "1080x1920". It is read once here and is not
    // refreshed later.
    this.screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
  }

  /**
   * The user is the one logged in when the record is tracked; none leaves userId out.
   */
  public void track(ClientRecord record) {
    try {
      User user = SessionManager.getCurrentUser();
      JSONObject client = new JSONObject();
      client.put("clientId", clientId);
      client.put("userId", user != null ? user.getJidWithoutResource() : null);
      client.put("appId", appId);
      client.put("appPackage", context.getPackageName());
      client.put("appVersion", AppConfig.appVersion);
      client.put("visitCounter", visitCounter);
      // A language set in AppConfig wins over the device locale's language code.
      client.put("userLanguage", AppConfig.language != null ? AppConfig.language : Locale.getDefault().getLanguage());
      client.put("screenResolution", screenResolution);
      // The time comes from ServerClock, not from System.currentTimeMillis.
      client.put("timestamp", ServerClock.currentTimeMillis());
      // If building the block or fromJSON throws, the record is dropped with a warning and nothing
      // is sent.
      record.fromJSON(client);
    } catch (Exception e) {
      Log.w(AppConfig.logTag + ".TrackingDispatcher", "unable to track record", e);
      return;
    }
    // This is attempt 1 with no delay, so the broadcast goes out immediately.
    scheduleSend(record.toJSON().toString(), 1, 0);
  }

  /**
   * A retry goes through AlarmManager, as analytics.Tracker does.
   */
  void scheduleSend(String recordJson, int attemptNumber, long retryDelay) {
    Intent intent = new Intent(TrackingReceiver.ACTION_TRACKING_REQUEST);
    intent.putExtra("tracking_record", recordJson);
    // The attempt number travels with the record, so the receiver can stop once the configured
    // maximum is reached.
    intent.putExtra("tracking_attempt_number", attemptNumber);

    if (retryDelay > 0) {
      // The request code is the JSON's hash. PendingIntent matching ignores extras, so the hash is
      // what keeps pending retries of different records from matching each other.
      PendingIntent alarmIntent = PendingIntent.getBroadcast(context, recordJson.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // RTC counts in wall-clock time and does not wake the device. The alarm fires at now plus
      // retryDelay milliseconds.
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + retryDelay, alarmIntent);
    }
    else {
      context.sendBroadcast(intent);
    }
  }
}
