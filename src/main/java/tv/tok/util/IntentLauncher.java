/*
 * Starts activities from a context, an activity or a fragment after adding an "orientation" int
 * extra that holds the caller's current screen orientation as an ActivityInfo constant.
 * getScreenOrientation prefers the activity's own fixed requested orientation. Otherwise it
 * derives the orientation from the configuration and the display rotation.
 */
package tv.tok.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

public class IntentLauncher {

  /**
   * Activities go through the Activity overload, which puts the same extra again. Other contexts
   * need FLAG_ACTIVITY_NEW_TASK to start an activity outside an existing task.
   */
  public static void startActivityWithOrientation(Context context, Intent intent) {
    intent.putExtra("orientation", getScreenOrientation(context));
    if (context instanceof Activity) {
      startActivityWithOrientation((Activity)context, intent);
    }
    else {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  public static void startActivityWithOrientation(Activity activity, Intent intent) {
    intent.putExtra("orientation", getScreenOrientation(activity));
    activity.startActivity(intent);
  }

  public static void startActivityForResultWithOrientation(Activity activity, Intent intent, int requestCode) {
    intent.putExtra("orientation", getScreenOrientation(activity));
    activity.startActivityForResult(intent, requestCode);
  }

  public static void startFragmentWithOrientation(Fragment fragment, Intent intent) {
    intent.putExtra("orientation", getScreenOrientation(fragment.getActivity()));
    fragment.startActivity(intent);
  }

  public static void startFragmentForResultWithOrientation(Fragment fragment, Intent intent, int requestCode) {
    intent.putExtra("orientation", getScreenOrientation(fragment.getActivity()));
    fragment.startActivityForResult(intent, requestCode);
  }

  @SuppressWarnings("WrongConstant")
  private static int getScreenOrientation(Context context) {
    // try from activity context properties
    int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    if (context instanceof Activity) {
      activityOrientation = ((Activity)context).getRequestedOrientation();
      // Only the four fixed orientations are returned directly. Unspecified, sensor-based and any
      // other values fall through to the rotation-based logic.
      switch (activityOrientation) {
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          return activityOrientation;
        default:
          break;
      }
    }
    // current properties-based orientation
    boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // display rotation
    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    // Values 0 to 3 are Surface.ROTATION_0 to ROTATION_270. For example, a phone turned sideways
    // at rotation 1 reports landscape and yields LANDSCAPE, while the same phone at rotation 3
    // yields REVERSE_LANDSCAPE.
    switch (rotation) {
      case 0:
        // natural position
        return isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      case 1:
        // rotated 90 degrees
        return isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      case 2:
        // rotated 180 degrees
        return isLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      default:
        // rotated 270 degrees
        return isLandscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
  }

}
