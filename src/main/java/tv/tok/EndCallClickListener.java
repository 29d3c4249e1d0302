/*
 * Hang-up button handler. It shows progress and ends the conference with reason HANGUP, and
 * HangupResultCallback hides the progress when the request completes.
 */
package tv.tok;

import android.view.View;

import tv.tok.conference.ConferenceManager;

class EndCallClickListener implements View.OnClickListener {
    final TokTvOverlay overlay;

    EndCallClickListener(TokTvOverlay activity) {
        this.overlay = activity;
    }

    @Override
    public void onClick(View v) {
        overlay.showProgress();
        ConferenceManager.endConference(overlay.activity, ConferenceManager.EndConferenceReason.HANGUP, new HangupResultCallback(this));
    }
}
