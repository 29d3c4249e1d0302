/*
 * Explains the ACCESS_FINE_LOCATION permission before it is requested. The image, title and
 * message each come from the Location attributes of the TokTv_Permission_View_Location style when
 * defined, or else from the location drawable and strings. `populate` then lays them out and wires
 * the allow, settings and deny buttons.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class LocationPermissionDialog extends PermissionDialog
{
  LocationPermissionDialog(Activity activity, PermissionCallback callback)
  {
    // This permission string is what `dismiss` checks to choose `onGranted` or `onDenied`.
    super(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, callback);
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewImage_Location)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewImage_Location)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_location);
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewTitle_Location)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewTitle_Location)
        : activity.getString(R.string.toktv_dialog_permission_location_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewMessage_Location)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Location, R.attr.toktvPermissionViewMessage_Location)
        : activity.getString(R.string.toktv_dialog_permission_location_message);

    populate(drawable, title, message);
  }
}
