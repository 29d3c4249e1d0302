/*
 * Builds the PermissionDialog for WRITE_EXTERNAL_STORAGE, filled with the app's permissions title
 * and its storage-missing text.
 */
package tv.tok.permission;

import android.app.Activity;

import tv.tok.R;

/**
 * Storage permission dialog, shown after the storage permission was denied.
 */
class StorageRationaleDialog extends PermissionDialog
{
  StorageRationaleDialog(Activity activity, PermissionCallback callback)
  {
    super(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, callback);
    // Both strings come from the activity's resources, so they follow its locale.
    populate(null, activity.getString(R.string.toktv_dialog_permissions_title), activity.getString(R.string.toktv_permission_storage_missing));
  }
}
