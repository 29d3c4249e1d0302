/*
 * Process-wide entry point that stamps hits with the app's identity and a persistent client id,
 * then hands them to the receiver as a broadcast. getInstance returns null until initialize has
 * run. A send stamps the hit and broadcasts it at once as attempt 1. For retries, the receiver
 * calls scheduleSend again with a delay, and these go through an alarm instead.
 */
package tv.tok.analytics;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import tv.tok.AppConfig;
import tv.tok.TokTvEnvironment;

public class Tracker {

  @SuppressLint("StaticFieldLeak")
  public static Tracker instance;
  
  private Context context;
  
  private String trackingId;
  private String clientId;
  private String appId;
  private String appName;
  private String appVersion;
  
  public synchronized static void initialize(Context context) {
    instance = new Tracker(context);
  }
  
  public synchronized static Tracker getInstance() {
    return instance;
  }
  
  private Tracker(Context context) {
    SharedPreferences preferences = AppConfig.getUserPreferences(context);
    // The client id is generated once as the MD5 hex of a random UUID and stored in preferences,
    // so later instances and later launches reuse the same value.
    String clientId = preferences.getString("gaClientId", null);
    if (clientId == null) {
      clientId = md5(UUID.randomUUID().toString());
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("gaClientId", clientId);
      editor.apply();
    }

    this.context = context;
    
    this.trackingId = TokTvEnvironment.getInstance(context).getGaAccountId();
    
    this.clientId = clientId;
    this.appId = AppConfig.packageName;
    this.appName = AppConfig.codename;
    // The version sent combines the app and SDK versions, separated by a slash.
    this.appVersion = AppConfig.appVersion+"/"+AppConfig.sdkVersion;
  }

  private void populateHit(Hit hit) {
    hit.setTimestamp(System.currentTimeMillis());
    hit.setTrackingId(trackingId);
    hit.setClientId(clientId);
    hit.setAppId(appId);
    hit.setAppName(appName);
    hit.setAppVersion(appVersion);
  }

  private String md5(String str) {
    try {
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      digest.update(str.getBytes());
      byte[] messageDigest = digest.digest();

      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF stops negative bytes from sign-extending, and the padding keeps two
        // digits per byte: 0x0A becomes 0a, and -1 becomes ff.
        String h = Integer.toHexString(0xFF & aMessageDigest);
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }
      return hexString.toString();
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    
    return null;
  }

  public void send(ScreenViewHit screenView) {
    populateHit(screenView);
    scheduleSend(screenView, 1, 0);
  }

  public void send(EventHit eventHit) {
    populateHit(eventHit);
    scheduleSend(eventHit, 1, 0);
  }

  void scheduleSend(Hit hit, int attemptNumber, long retryDelay) {
    Intent intent = new Intent(HitReceiver.ACTION_GA_REQUEST);

    if (hit instanceof ScreenViewHit) {
      intent.putExtra("ga_type", "screen_view");
    }
    else if (hit instanceof EventHit) {
      intent.putExtra("ga_type", "event");
    }
    intent.putExtra("ga_trackable", hit.toJson().toString());
    intent.putExtra("ga_attempt_number", attemptNumber);
    
    if (retryDelay > 0) {
      // A random request code keeps each retry as its own PendingIntent; with a shared code,
      // intents that differ only in extras would be matched and reused. RTC alarms do not wake a
      // sleeping device, so a retry may wait until the device wakes.
      PendingIntent alarmIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(
          AlarmManager.RTC,
          System.currentTimeMillis() + retryDelay,
          alarmIntent);
    }
    else {
      context.sendBroadcast(intent);
    }
  }
}
