/*
 * Window helpers for activities; there is currently one, which keeps the screen awake.
 */
package tv.tok.util;

import android.app.Activity;
import android.view.WindowManager;

public class UiUtils
{

    /**
     * Keeps the screen on while the activity's window is visible.
     */
    public static void keepScreenOn(Activity activity)
    {
        // Nothing here clears the flag, so it lasts for the rest of the window's life.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
