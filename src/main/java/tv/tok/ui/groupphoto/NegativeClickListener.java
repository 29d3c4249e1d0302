/*
 * Cancel handler for the save-photo prompt; it only closes the dialog, leaving auto-save off.
 */
package tv.tok.ui.groupphoto;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    NegativeClickListener(ImageDisplayTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
