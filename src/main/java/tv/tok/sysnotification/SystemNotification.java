/*
 * Builds and posts one notification per call. The String overload resolves the sound name to a
 * resource URI and calls the Uri overload, which, from API 26, creates the channel for the type
 * and then sets the builder. The tag and the type's ordinal form the notification id, so each type
 * shows at most one notification.
 */
package tv.tok.sysnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

/**
 * Posts a status bar notification. Each type has one notification id, so a newer one replaces the
 * previous one of the same type, and from API 26 one channel.
 */
public class SystemNotification {

    public enum Type {
        MESSAGE, MISSED_INVITE
    }

    /**
     * sound is a raw resource name of the app, with or without extension; "default" or an unknown
     * name gives the default notification sound, null gives none.
     */
    public static void show(Context context, Type type, int icon, String title, String text, String sound,
            long[] vibrate, Intent intent) {
        Uri soundUri = null;
        if (sound != null) {
            // The extension is cut at the first dot, so "ding.mp3" looks up "ding". indexOf must
            // be above 0, so a name starting with a dot is used whole.
            String name = sound.indexOf('.') > 0 ? sound.substring(0, sound.indexOf('.')) : sound;
            int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            // getIdentifier returns 0 when no raw resource has that name, which selects the
            // default sound.
            soundUri = resId != 0
                    ? Uri.parse("android.resource://" + context.getPackageName() + "/" + resId)
                    : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        show(context, type, icon, title, text, soundUri, vibrate, intent);
    }

    /**
     * A null sound or vibrate leaves that signal out; a null intent makes the notification not
     * clickable.
     */
    public static void show(Context context, Type type, int icon, String title, String text, Uri sound,
            long[] vibrate, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel ids are "toktv.message" and "toktv.missed_invite". The channel is named with
            // the title of the notification that creates it.
            String channelId = "toktv." + type.name().toLowerCase(Locale.US);
            // Creating a channel whose id already exists keeps the user's settings for it.
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(vibrate != null);
            // With no vibrate array the pattern is null and vibration is off for a new channel.
            channel.setVibrationPattern(vibrate);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);
        // Tapping the notification also removes it.
        builder.setAutoCancel(true);
        if (sound != null) {
            // Below API 26 these builder settings decide sound and vibration; from 26 the channel
            // does.
            builder.setSound(sound);
        }
        if (vibrate != null) {
            builder.setVibrate(vibrate);
        }
        if (intent != null) {
            // The type's ordinal is the request code, so each type keeps one PendingIntent, whose
            // extras FLAG_UPDATE_CURRENT replaces.
            builder.setContentIntent(PendingIntent.getActivity(context, type.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The same tag and id for a type replace its previous notification.
        notificationManager.notify("toktv.sysnotification", type.ordinal(), builder.build());
    }
}
