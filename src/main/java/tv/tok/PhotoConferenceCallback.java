/*
 * Result handler for a group photo request made by PhotoPermissionCallback. It always hides the
 * progress indicator, and on failure it also shows a long generic error toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class PhotoConferenceCallback implements ConferenceManager.GroupPhotoListener {
    final PhotoPermissionCallback callback;

    PhotoConferenceCallback(PhotoPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.overlay.hideProgress();
    }

    @Override
    public void onFailure(Exception exception) {
        callback.overlay.hideProgress();
        Toast.makeText(callback.overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
