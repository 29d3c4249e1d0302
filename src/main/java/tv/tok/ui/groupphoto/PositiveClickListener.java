/*
 * OK handler for the save-photo prompt: it closes the dialog, then starts the storage permission
 * request, whose grant enables auto-save and saves the photo.
 */
package tv.tok.ui.groupphoto;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final ImageDisplayTask task;

    PositiveClickListener(ImageDisplayTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        task.downloader.activity.requestStoragePermission();
    }
}
