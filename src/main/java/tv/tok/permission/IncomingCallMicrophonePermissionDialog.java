/*
 * Asks for RECORD_AUDIO in the context of an incoming voice call. It reads the Microphone
 * attribute names, the same ones `MicrophonePermissionDialog` uses, but from the IncomingCall
 * variant style. That lets the two screens be themed apart. Defaults are the microphone drawable
 * and the incoming voice call strings.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class IncomingCallMicrophonePermissionDialog extends PermissionDialog
{
  IncomingCallMicrophonePermissionDialog(Activity activity, PermissionCallback callback)
  {
    super(activity, android.Manifest.permission.RECORD_AUDIO, callback);
    // Only the style differs from the plain microphone dialog. The attribute and drawable fallback
    // are shared.
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewImage_Microphone)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewImage_Microphone)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_mic);
    // The fallback text is specific to incoming calls, unlike the image fallback.
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewTitle_Microphone)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewTitle_Microphone)
        : activity.getString(R.string.toktv_dialog_permission_incomingvoicecall_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewMessage_Microphone)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Microphone_IncomingCall, R.attr.toktvPermissionViewMessage_Microphone)
        : activity.getString(R.string.toktv_dialog_permission_incomingvoicecall_message);

    populate(drawable, title, message);
  }
}
