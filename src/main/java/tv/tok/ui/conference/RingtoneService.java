/*
 * Plays the bundled invite sound with a vibration every 3 s on the main looper. It stops itself
 * when any ConferenceInvite event is broadcast, or when 30 s pass without a new start command.
 * Repeated start commands only restart the timeout, and onDestroy undoes exactly what the first
 * start set up.
 */
package tv.tok.ui.conference;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.conference.ConferenceInvite;
import tv.tok.util.VibrationHelper;

/**
 * Rings for an invite that came as a push, until the invite itself takes over (any ConferenceInvite
 * event, such as the call screen starting) or 30 s pass.
 */
public class RingtoneService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;
    /**
     * True from the first start until onDestroy; it keeps a second start from creating another
     * ringtone or registering the receiver twice.
     */
    private boolean ringing;

    private final Runnable ringtoneLoop = new Runnable() {
        @Override
        public void run() {
            ringtone.play();
            VibrationHelper.vibrate(RingtoneService.this);
            // The runnable reposts itself, so it repeats until onDestroy removes it.
            handler.postDelayed(this, 3000);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any event ends the ringing, whatever its extra.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ringing) {
            ringing = true;
            ringtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + AppConfig.packageName + "/" + R.raw.tok_invite));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(eventReceiver, new IntentFilter(ConferenceInvite.eventAction), Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(eventReceiver, new IntentFilter(ConferenceInvite.eventAction));
            handler.post(ringtoneLoop);
        }
        // Removing the pending timeout first makes each start command push the deadline out: a
        // second start after 20 s stops the ringing at 50 s, not 30 s.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 30000);
        // Because the service is not sticky, the ringing is not resumed if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard covers a service destroyed without a start command, which never created the
        // ringtone or registered the receiver.
        if (ringing) {
            ringing = false;
            handler.removeCallbacks(ringtoneLoop);
            handler.removeCallbacks(timeout);
            ringtone.stop();
            unregisterReceiver(eventReceiver);
        }
    }
}
