/*
 * Acts on the camera permission result for a group photo. On grant, it marks the onboarding
 * group-photo step done, shows progress, tracks a Social Photo event and requests the photo, and
 * PhotoConferenceCallback later hides the progress. On denial it shows a missing-camera-permission
 * toast.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.conference.ConferenceManager;
import tv.tok.onboarding.OnboardingState;
import tv.tok.permission.PermissionHelper;

class PhotoPermissionCallback implements PermissionHelper.PermissionCallback {
    final TokTvOverlay overlay;

    PhotoPermissionCallback(TokTvOverlay activity) {
        this.overlay = activity;
    }

    @Override
    public void onGranted() {
        OnboardingState.getInstance().markGroupPhotoActionDone();
        overlay.showProgress();
        TokTvAnalyticsHelper.trackEvent(overlay.activity, "Social", "Photo", null, null);
        ConferenceManager.requestGroupPhoto(overlay.activity, new PhotoConferenceCallback(this));
    }

    @Override
    public void onDenied() {
        Toast.makeText(overlay.activity, R.string.toktv_permission_camera_missing, 1).show();
    }
}
