/*
 * Shows the READ_CONTACTS permission explanation through the shared `PermissionDialog` layout. The
 * image, title and message each come from the Contacts attributes of the
 * TokTv_Permission_View_Contacts style if present. Otherwise each falls back to the contacts
 * drawable and strings. The three resolved values are then handed to `populate`.
 */
package tv.tok.permission;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import tv.tok.R;
import tv.tok.util.ResourceCompat;

class ContactsPermissionDialog extends PermissionDialog
{
  ContactsPermissionDialog(Activity activity, PermissionCallback callback)
  {
    super(activity, android.Manifest.permission.READ_CONTACTS, callback);
    // The values are resolved independently, so a partly themed style mixes custom and default
    // content.
    Drawable drawable = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewImage_Contacts)
        ? ResourceCompat.getDrawableAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewImage_Contacts)
        : ResourceCompat.getDrawableCompat(activity, R.drawable.toktv_permission_request_contacts);
    String title = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewTitle_Contacts)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewTitle_Contacts)
        : activity.getString(R.string.toktv_dialog_permission_contacts_title);
    String message = ResourceCompat.hasAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewMessage_Contacts)
        ? ResourceCompat.getStringAttr(activity, R.style.TokTv_Permission_View_Contacts, R.attr.toktvPermissionViewMessage_Contacts)
        : activity.getString(R.string.toktv_dialog_permission_contacts_message);

    populate(drawable, title, message);
  }
}
