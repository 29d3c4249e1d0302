/*
 * Rings for an incoming conference invite. start() registers the invite with the client, puts
 * audio into ringtone mode, loops the ringtone and vibration on the main thread, listens for
 * broadcasts on eventAction and opens RingtoneActivity. Each broadcast carries an "event" extra.
 * Accept, reject and reject-with-message each stop the ringing once and forward the choice to the
 * listener. While the ringing screen is stopped, an ongoing call notification with accept and
 * reject buttons takes its place, and it is cancelled when the screen starts again. setUser must
 * be called before start(), because start() and both notifications read the user.
 */
package tv.tok.conference;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.UIHelper;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.util.ResourceCompat;
import tv.tok.util.VibrationHelper;
import tv.tok.xmpp.TokTvClient;

public class ConferenceInvite
{
    /**
     * Tied to the main looper, so ringtoneLoop always plays and reschedules on the main thread,
     * whichever thread calls start().
     */
    private static final Handler mainHandler = new Handler (Looper.getMainLooper ());
    /**
     * The action is suffixed with the package name. The notification's accept and reject buttons
     * broadcast to it, and eventReceiver handles only intents with this action.
     */
    public static final String eventAction = "toktv_ringtone_event:" + AppConfig.packageName;

    public interface InviteListener
    {
        void onAccept ();
        void onReject ();
        void onRejectMessage ();
    }

    private Context context;
    private Ringtone ringtone;
    private InviteListener listener;
    private User user;

    /**
     * Guards start() against running twice and turns every event handler into a no-op after
     * stop(), so a late or repeated broadcast cannot reach the listener a second time.
     */
    private boolean active = false;
    /**
     * Set and cleared by the ringing screen's started and stopped events; stop() sends
     * ACTION_DISMISS only while this is true.
     */
    private boolean activityVisible = false;
    /**
     * Stops notification 4199 from being posted twice, and lets cancelNotification skip the cancel
     * when nothing was posted.
     */
    private boolean notificationShown = false;

    /**
     * The audio mode in effect before start(), written by enterCallAudioMode and put back by
     * restoreAudioMode.
     */
    private int savedAudioMode;

    ConferenceInvite (Context context)
    {
        this.context = context;
        // The ringtone is loaded from the raw resource through an android.resource URI. From
        // Lollipop on it is tagged as a notification ringtone, so the system treats it as ringing
        // audio.
        this.ringtone = RingtoneManager.getRingtone (this.context, Uri.parse ("android.resource://" + AppConfig.packageName + "/" + R.raw.tok_invite));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.ringtone.setAudioAttributes (new AudioAttributes.Builder ().setUsage (AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build ());
    }

    void setListener (InviteListener listener)
    {
        this.listener = listener;
    }

    void setUser (User user)
    {
        this.user = user;
    }

    /**
     * The receiver is registered before RingtoneActivity is launched, so the screen's first
     * started event is not missed. user must already be set, or the inviter lookup fails.
     */
    void start ()
    {
        if (!active)
        {
            active = true;
            TokTvClient.getInstance ().addConferenceInvite (this);
            enterCallAudioMode ();
            mainHandler.post (ringtoneLoop);
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver (eventReceiver, new IntentFilter (eventAction), Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver (eventReceiver, new IntentFilter (eventAction));
            Intent intent = new Intent (context, RingtoneActivity.class);
            intent.putExtra("inviter", user.getJidWithoutResource());
            IntentLauncher.startActivityWithOrientation(context, intent);
        }
    }

    /**
     * Callers reach this only while active is true, so it runs once per start() and the receiver
     * is unregistered once.
     */
    private void stop ()
    {
        active = false;
        mainHandler.removeCallbacks (ringtoneLoop);
        ringtone.stop ();
        restoreAudioMode ();
        context.unregisterReceiver (eventReceiver);
        cancelNotification ();
        if (activityVisible)
            context.sendBroadcast (new Intent (RingtoneActivity.ACTION_DISMISS));
        TokTvClient.getInstance ().removeConferenceInvite (this);
    }

    /**
     * Acts only if the invite is still ringing. If the icon lookup fails, iconRes stays 0. The tap
     * target is the UI helper's intent, or the app's launch intent when that is null.
     */
    void notifyMissedInvite ()
    {
        if (active)
        {
            stop ();

            int iconRes = 0;
            try { iconRes = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).applicationInfo.icon; }
            catch (Exception ignored) {}
            String title = context.getString (R.string.toktv_app_name);
            String text = context.getString (R.string.toktv_notification_missed_conference_invite, this.user.getDisplayNameLong ());

            Intent intent = UIHelper.getInstance ().getPendingIntent ();
            if (intent == null)
                intent = context.getPackageManager ().getLaunchIntentForPackage (AppConfig.packageName);
            SystemNotification.show (context, SystemNotification.Type.MISSED_INVITE, iconRes, title, text, (Uri) null, null, intent);
        }
    }

    private void enterCallAudioMode ()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService (Context.AUDIO_SERVICE);
        savedAudioMode = audioManager.getMode ();
        audioManager.setMode (AudioManager.MODE_RINGTONE);
    }

    private void restoreAudioMode ()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService (Context.AUDIO_SERVICE);
        // The saved mode is restored only while the mode is still MODE_RINGTONE. If something else
        // changed the mode during ringing, that change is kept.
        if (audioManager.getMode () == AudioManager.MODE_RINGTONE)
            audioManager.setMode (savedAudioMode);
    }

    private void showIncomingNotification ()
    {
        if (!notificationShown)
        {
            notificationShown = true;

            String text = context.getString (R.string.toktv_notification_incoming_conference_invite, this.user.getDisplayNameLong ());

            // Tapping the notification body reopens the ringing screen. NEW_TASK is added because
            // the activity is started from outside an activity.
            Intent callIntent = new Intent (context, RingtoneActivity.class);
            callIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent acceptIntent = new Intent (eventAction);
            acceptIntent.putExtra ("event", "accept");

            Intent rejectIntent = new Intent (eventAction);
            rejectIntent.putExtra ("event", "reject");

            NotificationCompat.Builder builder = buildNotification (text);
            builder.setPriority (NotificationCompat.PRIORITY_MAX);
            builder.setCategory (NotificationCompat.CATEGORY_CALL);
            builder.setVisibility (android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC);
            // Ongoing and not auto-cancelling, so the notification stays until cancelNotification
            // or stop() removes it.
            builder.setAutoCancel (false);
            builder.setOngoing (true);
            builder.setOnlyAlertOnce (false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setVibrate (new long[0]);
            // The light blinks in the theme colour, 250 ms on and 500 ms off.
            builder.setLights (ResourceCompat.getColorCompat (context, R.color.toktv_theme_color), 250, 500);
            builder.setContentIntent (PendingIntent.getActivity (context, 0, callIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            // Request codes 0 and 1 keep the two broadcasts separate. Both intents share one
            // action and differ only in extras, so with one request code FLAG_UPDATE_CURRENT would
            // make reject overwrite accept.
            builder.addAction (0, context.getString (R.string.toktv_accept), PendingIntent.getBroadcast (context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction (0, context.getString (R.string.toktv_reject), PendingIntent.getBroadcast (context, 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager nm = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
            // The fixed id 4199 is shared with cancelNotification, so a post and its cancel always
            // refer to the same notification.
            nm.notify (4199, builder.build ());
        }
    }

    private void cancelNotification ()
    {
        if (notificationShown)
        {
            notificationShown = false;
            NotificationManager nm = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
            nm.cancel (4199);
        }
    }

    /**
     * The small icon is fixed. The large icon is decoded from the app icon, and if the lookup or
     * decoding fails the notification is still built, without the large icon.
     */
    private NotificationCompat.Builder buildNotification (String text)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder (context)
            .setSmallIcon (R.drawable.toktv_ic_notification);

        try
        {
            int iconRes = context.getPackageManager ().getPackageInfo (context.getPackageName (), 0).applicationInfo.icon;
            if (iconRes != 0)
            {
                Bitmap bm = BitmapFactory.decodeResource (context.getResources (), iconRes);
                if (bm != null)
                    builder.setLargeIcon (bm);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        builder.setContentTitle (context.getString (R.string.toktv_app_name));
        builder.setTicker (text);
        builder.setContentText (text);
        return builder;
    }

    private void onAccept ()
    {
        if (active)
        {
            // Ringing stops before the listener runs. active is already false by then, so events
            // arriving during the callback are ignored.
            stop ();
            if (listener != null)
                listener.onAccept ();
        }
    }

    private void onReject ()
    {
        if (active)
        {
            stop ();
            if (listener != null)
                listener.onReject ();
        }
    }

    private void onRejectMessage ()
    {
        if (active)
        {
            stop ();
            if (listener != null)
                listener.onRejectMessage ();
        }
    }

    private void onActivityStarted ()
    {
        if (active)
        {
            activityVisible = true;
            cancelNotification ();
        }
    }

    /**
     * The screen went to the background while still ringing, so the notification with accept and
     * reject buttons replaces it.
     */
    private void onActivityStopped ()
    {
        if (active)
        {
            activityVisible = false;
            showIncomingNotification ();
        }
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Intents with another action, or with an unknown or missing event, fall through and
            // change nothing.
            if (eventAction.equals (intent.getAction ()))
            {
                String event = intent.getStringExtra ("event");
                if ("accept".equals (event))
                    onAccept ();
                else if ("reject".equals (event))
                    onReject ();
                else if ("reject_message".equals (event))
                    onRejectMessage ();
                else if ("ringtone_activity_started".equals (event))
                    onActivityStarted ();
                else if ("ringtone_activity_stopped".equals (event))
                    onActivityStopped ();
            }
        }
    };

    // replays the ringtone every 3 seconds until stopped
    private final Runnable ringtoneLoop = new Runnable ()
    {
        @Override
        public void run ()
        {
            // start() posts the first run without delay. Each run then plays the ringtone,
            // vibrates and reposts itself, until stop() removes the pending callback.
            ringtone.play ();
            VibrationHelper.vibrate (context);
            mainHandler.postDelayed (this, 3000);
        }
    };
}
