/*
 * Vibration through the Vibrator system service, skipped on devices that have none.
 */
package tv.tok.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper
{

    /**
     * One vibration of 1000 ms, with no delay and no repetition. Does nothing without a vibrator.
     */
    public static void vibrate(Context context)
    {
        vibrate(context, new long[]{ 0, 1000 });
    }

    /**
     * The pattern alternates off and on times in milliseconds, starting with a delay; a repeat
     * index of -1 plays it once, so {0, 250} vibrates once for 250 ms.
     */
    static void vibrate(Context context, long[] pattern)
    {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator())
        {
            vibrator.vibrate(pattern, -1);
        }
    }
}
