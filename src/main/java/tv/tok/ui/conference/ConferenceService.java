/*
 * Runs as a foreground service that shows an ongoing in-call notification. On Android O and later,
 * onCreate prepares a high-importance notification channel. The first onStartCommand builds the
 * notification with the app icon, texts and an optional tap intent, then calls startForeground.
 * Later start requests on the same instance only return START_NOT_STICKY.
 */
package tv.tok.ui.conference;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import tv.tok.R;
import tv.tok.UIHelper;

public class ConferenceService extends Service {

    private String channelId;

    /**
     * Prevents the notification from being built and posted again when the same instance is
     * started repeatedly.
     */
    private boolean started;

    @Override
    public void onCreate() {
        super.onCreate();

        started = false;

        // Notification channels exist only from Android O; earlier versions use the builder
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "toktv.call";
            CharSequence title = "Acme Conference";
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(getColor(R.color.toktv_theme_color));
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // Lets the notification show in full on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!started) {

            NotificationCompat.Builder builder;
            // channelId is set only on O and later, which is the same branch that uses it here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(this, channelId);
            } else {
                builder = new NotificationCompat.Builder(this);
            }
            // Priority governs ordering before O; on O and later, the channel's importance
            // applies.
            builder.setPriority(Notification.PRIORITY_MAX);

            int smallIconDrawable = R.drawable.toktv_ic_notification;
            builder.setSmallIcon(smallIconDrawable);


            // large icon is usually set as application icon
            try {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                // An icon id of 0 means the application declares no icon, so decoding is skipped.
                if (packageInfo.applicationInfo.icon != 0) {
                    Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), packageInfo.applicationInfo.icon);
                    if (largeIconBitmap != null) {
                        builder.setLargeIcon(largeIconBitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            builder.setTicker(getString(R.string.toktv_notification_incall_ticker));
            builder.setContentTitle(getString(R.string.toktv_notification_incall_title));
            builder.setContentText(getString(R.string.toktv_notification_incall_text));

            // Without an intent, the notification has no tap action.
            Intent mainIntent = UIHelper.getInstance().getPendingIntent();
            if (mainIntent != null) {
                // FLAG_CANCEL_CURRENT discards any existing matching PendingIntent, so the new
                // intent's extras take effect.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            Notification notification = builder.build();
            // startForeground requires a non-zero notification id.
            startForeground(1, notification);

            started = true;
        }

        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

}
