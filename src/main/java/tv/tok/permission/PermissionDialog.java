/*
 * Base dialog, on a translucent theme, that explains one runtime permission and reports the
 * outcome. A subclass passes the permission and callback to the constructor, then calls `populate`
 * with its resolved content. `populate` inflates the layout, rebuilds it when the orientation
 * changes, and wires the buttons. If a rationale should be shown, Allow triggers the system
 * request through `PermissionHelper`; otherwise an app settings button replaces it. Every exit
 * goes through `dismiss`, which picks `onGranted` or `onDenied` by checking the permission at that
 * moment.
 */
package tv.tok.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.util.StringUtils;

abstract class PermissionDialog extends Dialog
{
  interface PermissionCallback
  {
    public void onGranted();
    public void onDenied();
  }

  Activity activity;
  /**
   * The orientation the current layout was built for; the layout listener compares against it.
   */
  int orientation;
  private String permission;
  private PermissionCallback callback;

  PermissionDialog(Activity activity, String permission, PermissionCallback callback)
  {
    super(activity, R.style.TokTv_AppTheme_Translucent);
    this.activity = activity;
    this.permission = permission;
    this.callback = callback;
  }

  protected void populate(final Drawable drawable, final String title, final String message)
  {
    // Recorded before inflating, so each rebuild resets the baseline and the next rebuild waits
    // for another change.
    orientation = activity.getResources().getConfiguration().orientation;

    setContentView(R.layout.toktv_dialog_permission);
    // rebuild the content when the orientation has changed
    findViewById(R.id.toktv_root).addOnLayoutChangeListener(new View.OnLayoutChangeListener()
    {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
        if (orientation != activity.getResources().getConfiguration().orientation)
        {
          // Posting moves the rebuild out of the running layout pass. The rebuild replaces the
          // content view, which drops this listener along with the old views.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
              populate(drawable, title, message);
            }
          });
        }
      }
    });
    // Null or empty content leaves the layout's own defaults in place.
    if (drawable != null)
    {
      ((ImageView)findViewById(R.id.toktv_permission_illustration)).setImageDrawable(drawable);
    }

    if (!StringUtils.isEmpty(title))
    {
      ((TextView)findViewById(R.id.toktv_permission_title)).setText(title);
    }

    if (!StringUtils.isEmpty(message))
    {
      ((TextView)findViewById(R.id.toktv_permission_message)).setText(message);
    }

    findViewById(R.id.toktv_permission_deny).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Deny only closes the dialog; `dismiss` still reports granted if the permission was
        // obtained some other way.
        dismiss();
      }
    });

    // This returns false both before the first request and after a permanent denial. In either
    // case the user is offered app settings instead of the system prompt.
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
    {
      findViewById(R.id.toktv_permission_allow).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          requestPermission();
        }
      });
      findViewById(R.id.toktv_permission_appsettings).setVisibility(View.GONE);
    }
    else
    {
      findViewById(R.id.toktv_permission_allow).setVisibility(View.GONE);
      findViewById(R.id.toktv_permission_appsettings).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          openAppSettings();
          // `dismiss` runs right after settings launch, so the callback sees the permission state
          // from before the user changes anything there.
          dismiss();
        }
      });
    }
  }

  @Override
  public void dismiss()
  {
    super.dismiss();

    if (callback != null)
    {
      if (PermissionHelper.hasPermission(activity, permission))
      {
        callback.onGranted();
      }
      else
      {
        callback.onDenied();
      }
    }
  }

  /**
   * A grant closes the dialog and leads to `onGranted`; a denial keeps it open so the user can
   * retry or press Deny.
   */
  private void requestPermission()
  {
    PermissionHelper.ensurePermission(activity, permission, new PermissionHelper.PermissionCallback()
    {
      @Override
      public void onGranted()
      {
        dismiss();
      }

      @Override
      public void onDenied() {}
    });
  }

  private void openAppSettings()
  {
    // Opens this app's details page in system settings as a new task kept out of recents. Any
    // failure to start it is swallowed, so the click still dismisses.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    try
    {
      activity.startActivity(intent);
    }
    catch (Throwable ignore) {}
  }
}
