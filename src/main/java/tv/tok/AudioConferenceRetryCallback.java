/*
 * Result handler for the invite branch of AudioPermissionCallback, used when a conference is
 * already running. Like the start handler, it hides progress and then either refreshes the call
 * status or shows a long generic error toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class AudioConferenceRetryCallback implements ConferenceManager.InviteCallback {
    final AudioPermissionCallback callback;

    AudioConferenceRetryCallback(AudioPermissionCallback callback) {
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
