/*
 * Explains the RECORD_AUDIO permission for general microphone use. The image, title and message
 * each come from the Microphone attributes of the TokTv_Permission_View_Microphone style when
 * defined, otherwise from the mic drawable and strings. The three values are then passed to
 * `populate`.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class MicrophonePermissionDialog extends PermissionDialog
{
  MicrophonePermissionDialog(Activity activity, PermissionCallback callback)
  {
    // `IncomingCallMicrophonePermissionDialog` checks the same permission, so either dialog
    // reports the same grant state.
    super(activity, android.Manifest.permission.RECORD_AUDIO, callback);
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewImage_Microphone)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewImage_Microphone)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_mic);
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewTitle_Microphone)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewTitle_Microphone)
        : activity.getString(R.string.toktv_dialog_permission_mic_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewMessage_Microphone)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Microphone, R.attr.toktvPermissionViewMessage_Microphone)
        : activity.getString(R.string.toktv_dialog_permission_mic_message);

    populate(drawable, title, message);
  }
}
