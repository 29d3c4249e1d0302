/*
 * Android service that receives push payloads through a binder and acts on two types. An "invite"
 * starts the ringtone service when talk is supported and the optional recipient matches the
 * logged-in user. A "message" posts a system notification, but only while UIHelper reports no
 * current activity. Each start command raises a counter, and the first one puts the service in the
 * foreground. Each dispatch lowers the counter and stops the service when it reaches zero, so
 * every delivery is expected to follow a start. Below API 19 the binder refuses the push without
 * dispatching, so the counter is not lowered.
 */
package tv.tok;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.sysnotification.SystemNotification;
import tv.tok.session.SessionManager;
import tv.tok.ui.conference.RingtoneService;
import tv.tok.user.User;
import tv.tok.util.StringUtils;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "Guava"})
public class TokTvPushManagerService extends Service {

    private static final String logTag = AppConfig.logTag + ".TokTvPush";

    // Raised by each start command. Each dispatch lowers it, and the
    // service stops itself when it returns to zero.
    private int activeStarts = 0;
    // Created in onCreate and handed out unchanged by onBind.
    private Binder binder;
    // Assigned only on Android O and above, which is also the only branch that reads it when
    // building the notification.
    private String channelId;

    // Returns true when the type is recognised and the body is valid JSON, even if the handler
    // then drops the push. Returns false for a null type or body, bad JSON or an unknown type. The
    // finally block lowers the counter on every path: two starts followed by two deliveries take
    // it 2 to 1 to 0, and the second delivery stops the service.
    @SuppressWarnings("unchecked")
    private boolean dispatchPush(final String type, final String body, final int icon, final String name, final String notificationClassName) {
        try {
            if (type == null) return false;
            if (body == null) return false;

            final JSONObject bodyJson;

            try {
                bodyJson = new JSONObject(body);
            } catch (final JSONException e) {
                return false;
            }

            if ("invite".equals(type)) {
                handleInvite(bodyJson);
                return true;
            } else if ("message".equals(type)) {
                Class<? extends Activity> notificationClass;
                try {
                    // A class name that cannot be resolved, including null, is logged and treated
                    // as absent, so showMessageNotification falls back to the launch intent.
                    notificationClass = (Class<? extends Activity>) Class.forName(notificationClassName);
                } catch (final Exception ce) {
                    Log.w(logTag, "Invalid notification class: " + notificationClassName);
                    notificationClass = null;
                }
                showMessageNotification(bodyJson, icon, name, notificationClass);
                return true;
            } else {
                return false;
            }
        } finally {
            activeStarts--;
            if (activeStarts == 0) {
                stopSelf();
            }
        }
    }

    // Needs an "aps" object, otherwise the push is logged and ignored. When "to" ends up null no
    // recipient check runs and the invite proceeds.
    private void handleInvite(final JSONObject bodyJson) {
        final JSONObject apsJson;
        String to;

        try {
            apsJson = bodyJson.getJSONObject("aps");

            to = apsJson.optString("to");

            if (to != null) {
                to = StringUtils.emptyToNull(StringUtils.normalize(to));
            }
        } catch (final Exception e) {
            Log.w(logTag, "invalid invite push notification message structure", e);
            return;
        }

        if (to != null) {
            if (!SessionManager.isLoggedIn()) {
                Log.w(logTag, "invalid push notification message, 'to' field in notification but no logged user");
                return;
            }

            final User user = SessionManager.getCurrentUser();

            // The recipient must equal the username, the escaped username or the JID without
            // resource. No match, or no current user, drops the push.
            if (user == null || !(to.equals(user.getUsername()) || to.equals(user.getEscapedUsername())
                    || to.equals(user.getJidWithoutResource()))) {
                Log.w(logTag, "invalid push notification message, 'to' field not matching with last logged user");
                return;
            }
        }

        // Without talk support, a valid invite is accepted but has no effect.
        if (AppConfig.talkSupported) {
            startService(new Intent(this, RingtoneService.class));
        }
    }

    // Runs only while no activity is registered with UIHelper. aps.sound and aps.alert.body are
    // read with getString, so a missing key throws and the push is dropped. "to" is read with
    // optString and is optional. The checks run in this order: sound, then recipient, then body.
    private void showMessageNotification(final JSONObject bodyJson, final int icon, final String name, final Class<? extends Activity> notificationClass) {
        if (UIHelper.getInstance().getActivity() != null) {
            return;
        }

        final JSONObject apsJson;
        String sound;
        String to;
        String body;
        final JSONObject alertJson;

        try {
            apsJson = bodyJson.getJSONObject("aps");

            sound = apsJson.getString("sound");

            if (sound != null) {
                sound = StringUtils.emptyToNull(StringUtils.normalize(sound));
            }

            to = apsJson.optString("to");

            if (to != null) {
                to = StringUtils.emptyToNull(StringUtils.normalize(to));
            }

            alertJson = apsJson.getJSONObject("alert");
            body = alertJson.getString("body");

            if (body != null) {
                body = StringUtils.emptyToNull(StringUtils.normalize(body));
            }
        } catch (final Exception e) {
            Log.w(logTag, "invalid message push notification message structure", e);
            return;
        }

        // A sound that is null after normalizing also rejects the push.
        if (sound == null) {
            Log.w(logTag, "invalid message push notification message structure, sound is empty, null or missing");
            return;
        }

        if (to != null) {
            if (!SessionManager.isLoggedIn()) {
                Log.w(logTag, "invalid push notification message, 'to' field in notification but no logged user");
                return;
            }

            final User user = SessionManager.getCurrentUser();

            if (user == null || !(to.equals(user.getUsername()) || to.equals(user.getEscapedUsername())
                    || to.equals(user.getJidWithoutResource()))) {
                Log.w(logTag, "invalid push notification message, 'to' field not matching with last logged user");
                return;
            }
        }

        if (body == null) {
            Log.w(logTag, "invalid message push notification message structure, body is empty, null or missing");
            return;
        }

        Intent intent;

        // The resolved class becomes the tap target; otherwise the launch intent is tried below.
        if (notificationClass != null) {
            intent = new Intent(this, notificationClass);
        } else {
            intent = null;
        }

        int iconResId = icon;
        String notificationTitle = name;

        // fall back to the application's launch intent, icon and label where not supplied
        if (iconResId == 0 || StringUtils.isEmpty(notificationTitle) || intent == null) {
            try {
                final PackageManager pm = getPackageManager();

                if (intent == null) {
                    // Can still be null when the package has no launch activity; it is passed on
                    // as it is.
                    intent = pm.getLaunchIntentForPackage(getPackageName());
                }

                // Looked up only when icon, title or intent is missing. A lookup failure leaves
                // those values as they were and still shows the notification.
                final ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
                if (iconResId == 0) {
                    iconResId = ai.icon;
                }
                if (StringUtils.isEmpty(notificationTitle)) {
                    notificationTitle = ai.loadLabel(pm).toString();
                }
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        SystemNotification.show(this, SystemNotification.Type.MESSAGE, iconResId,
                notificationTitle, body, sound, new long[]{0L, 250L}, intent);
    }

    // On Android O and above, creates the channel before any start command can build the
    // foreground notification that needs it. The channel hides its notifications on the lock
    // screen.
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "toktv.pushmanager";
            final String channelName = "TOK.tv Push Manager";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLightColor(R.color.toktv_theme_color);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The stub forwards each delivery only on API 19 and above.
        binder = new PushManagerService.PushManagerStub() {
            @Override
            public boolean deliverPush(final String type, final String body, final int icon, final String name, final String notificationClassName) {
                return AppConfig.isApi19OrLater() && TokTvPushManagerService.this.dispatchPush(type, body, icon, name, notificationClassName);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start after the counter reached zero builds the foreground notification.
        // Later starts only raise the counter.
        if (activeStarts++ == 0) {

            final NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, channelId);
            } else {
                //noinspection deprecation
                builder = new NotificationCompat.Builder(this);
            }
            // Uses the library's notification icon as the small icon; the app's launcher icon, if
            // it decodes, becomes the large icon. Any failure there is printed and skipped.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSmallIcon(R.drawable.toktv_ic_notification);

            try {
                final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                if (pInfo.applicationInfo.icon != 0) {
                    final Bitmap bm = BitmapFactory.decodeResource(getResources(), pInfo.applicationInfo.icon);

                    if (bm != null) {
                        builder.setLargeIcon(bm);
                    }
                }
            } catch (final Exception pe) {
                pe.printStackTrace();
            }

            builder.setContentTitle(getString(R.string.toktv_notification_incall_title));

            final Intent pendingIntent;

            // Adds a tap action only when UIHelper supplies an intent. FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent made with request code 0.
            if ((pendingIntent = UIHelper.getInstance().getPendingIntent()) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            // Foreground id 1; later starts reuse the same foreground state, because this block
            // runs only when the counter was zero.
            startForeground(1, builder.build());
        }

        // The system does not recreate the service after killing it, so a new instance starts with
        // the counter at zero.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

}
