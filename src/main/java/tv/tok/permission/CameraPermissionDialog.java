/*
 * Shows the CAMERA permission explanation. It resolves an illustration, a title and a message,
 * then passes them to `populate`, which builds the layout and buttons. Each value is read from its
 * theme attribute in the TokTv_Permission_View_Camera style when that style defines it. Otherwise
 * it falls back to the bundled drawable or string resource.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class CameraPermissionDialog extends PermissionDialog
{
  CameraPermissionDialog(Activity activity, PermissionCallback callback)
  {
    super(activity, android.Manifest.permission.CAMERA, callback);
    // Each value has its own `hasAttr` check. A style may therefore override only the title and
    // keep the default image and message.
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewImage_Camera)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewImage_Camera)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_cam);
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewTitle_Camera)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewTitle_Camera)
        : activity.getString(R.string.toktv_dialog_permission_cam_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewMessage_Camera)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Camera, R.attr.toktvPermissionViewMessage_Camera)
        : activity.getString(R.string.toktv_dialog_permission_cam_message);

    populate(drawable, title, message);
  }
}
