/*
 * Runs on the UI thread once the background download ends and shows its result. If a bitmap was
 * decoded, it puts the photo in the image view, dismisses the loader and reveals the share bar. It
 * then either copies the photo to the gallery or asks the user whether to enable saving, at most
 * once while the global preference flag stays set. Otherwise it dismisses the loader and shows an
 * error toast. All state it reads or changes belongs to the activity reached through the
 * downloader.
 */
package tv.tok.ui.groupphoto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.onboarding.ActionLogger;
import tv.tok.permission.PermissionHelper;

class ImageDisplayTask implements Runnable {
    final ImageDownloader downloader;

    ImageDisplayTask(ImageDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public void run() {
        // If the activity is closing, its views and dialogs must not be touched, so the result is
        // dropped.
        if (downloader.activity.isFinishing())
            return;
        // A null bitmap is the failure signal: onCreate clears the field, and ImageDownloader sets
        // it only when decoding succeeds.
        if (null != downloader.activity.bitmap) {
            downloader.activity.imageView.setImageBitmap(downloader.activity.bitmap);
            if (null != downloader.activity.progressDialog2 && downloader.activity.progressDialog2.isShowing()) {
                // Any Throwable from dismiss is swallowed so the photo and share bar are still
                // shown.
                try {
                    downloader.activity.progressDialog2.dismiss();
                } catch (Throwable ignore) { }
            }
            downloader.activity.shareBar.setVisibility(View.VISIBLE);
            // Saving is automatic only when the user enabled it earlier and storage permission is
            // held; otherwise the one-time prompt path is taken.
            if(downloader.activity.canSaveToGallery && PermissionHelper.hasPermission(downloader.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                downloader.activity.saveToGallery();
            } else {
                SharedPreferences prefs = AppConfig.getGlobalPreferences(downloader.activity);
                // The flag is written before the dialog appears, so the prompt is not shown again
                // even if the user cancels it; OK leads to requestStoragePermission.
                if(!prefs.getBoolean("groupPhotoAutoSaveRequested", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("groupPhotoAutoSaveRequested", true);
                    editor.apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(downloader.activity);
                    builder.setMessage(R.string.toktv_profile_action_save_groupphotos);
                    builder.setPositiveButton(R.string.toktv_ok, new PositiveClickListener(this));
                    builder.setNegativeButton(R.string.toktv_cancel, new NegativeClickListener(this));
                    builder.setCancelable(true);
                    builder.show();
                }
            }
            // Completion is logged for each successful display, whether or not the photo was
            // saved.
            ActionLogger.logAction(downloader.activity, ActionLogger.Type.GROUP_PHOTO_COMPLETED);
        } else {
            if (null != downloader.activity.progressDialog2 && downloader.activity.progressDialog2.isShowing()) {
                try {
                    downloader.activity.progressDialog2.dismiss();
                } catch (Throwable ignore) { }
            }
            Toast.makeText(downloader.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
        }
    }
}
