/*
 * Result handler for starting an audio conference from AudioPermissionCallback. Both outcomes
 * first hide the progress indicator. Success then refreshes the call status, and failure shows a
 * long generic error toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class AudioConferenceCallback implements ConferenceManager.StartConferenceCallback {
    final AudioPermissionCallback callback;

    AudioConferenceCallback(AudioPermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.overlay.hideProgress();
        callback.overlay.updateCallStatus();
    }

    @Override
    public void onFailure(Exception exception) {
        callback.overlay.hideProgress();
        Toast.makeText(callback.overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
