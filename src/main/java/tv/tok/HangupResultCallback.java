/*
 * Completion handler for the hang-up request. Both outcomes hide the progress shown by
 * EndCallClickListener, and a failure also shows a long generic error toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;

class HangupResultCallback implements ConferenceManager.EndConferenceCallback {
    final EndCallClickListener listener;

    HangupResultCallback(EndCallClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess() {
        listener.overlay.hideProgress();
    }

    @Override
    public void onFailure(Exception exception) {
        listener.overlay.hideProgress();
        Toast.makeText(listener.overlay.activity, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
    }
}
