/*
 * Acts on the audio permission result for a call with the given users. On grant, it starts a
 * conference when none is active, or invites the users when one is active and isOwner is true.
 * Every other case does nothing and shows no progress, including a null or empty user array. On
 * denial it shows a missing-permission toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.User;

class AudioPermissionCallback implements PermissionHelper.PermissionCallback {
    final User[] users;
    final TokTvOverlay overlay;

    AudioPermissionCallback(TokTvOverlay activity, User[] users) {
        this.overlay = activity;
        this.users = users;
    }

    @Override
    public void onGranted() {
        if (users != null && users.length > 0) {
            if (!ConferenceManager.isInConference()) {
                overlay.showProgress();
                ConferenceManager.startConference(overlay.activity, users, new AudioConferenceCallback(this));
            } else if (ConferenceManager.isOwner()) {
                overlay.showProgress();
                ConferenceManager.inviteUsers(overlay.activity, users, new AudioConferenceRetryCallback(this));
            }
        }
    }

    @Override
    public void onDenied() {
        Toast.makeText(overlay.activity, R.string.toktv_permission_recordaudio_missing, 1).show();
    }
}
