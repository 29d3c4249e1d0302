/*
 * Gives a short vibration for an incoming message unless the ringer is set to silent.
 */
package tv.tok.util;

import android.content.Context;
import android.media.AudioManager;

public class NotificationUtils
{

    /**
     * In-app signal for an incoming message: a short 250 ms vibration, the same pattern as the
     * system notification, skipped when the ringer is silent.
     */
    public static void signalIncoming(Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate and normal ringer modes both go on to vibrate, and so does a missing
        // AudioManager.
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
        {
            return;
        }

        VibrationHelper.vibrate(context, new long[]{ 0, 250 });
    }
}
