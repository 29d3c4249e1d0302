/*
 * Asks for CAMERA in the context of an incoming social selfie. It reads the Camera attribute names
 * from the IncomingSocialSelfie variant style, falling back to the camera drawable and
 * selfie-specific strings. The resolved values go to `populate`. Because the permission string
 * matches `CameraPermissionDialog`, the grant or deny outcome is the same permission, shown with
 * different wording.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class IncomingSelfiePermissionDialog extends PermissionDialog
{
  IncomingSelfiePermissionDialog(Activity activity, PermissionCallback callback)
  {
    super(activity, android.Manifest.permission.CAMERA, callback);
    // Resolution per value: theme attribute if the style has it, else the bundled resource.
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewImage_Camera)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewImage_Camera)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_cam);
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewTitle_Camera)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewTitle_Camera)
        : activity.getString(R.string.toktv_dialog_permission_incomingsocialselfie_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewMessage_Camera)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Camera_IncomingSocialSelfie, R.attr.toktvPermissionViewMessage_Camera)
        : activity.getString(R.string.toktv_dialog_permission_incomingsocialselfie_message);

    populate(drawable, title, message);
  }
}
