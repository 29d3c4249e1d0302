/*
 * Completes the answer to a rejoin prompt once the microphone permission result arrives. If
 * permission is granted, the invite held by the AcceptRejoinRequestClickListener is accepted. If
 * it is denied, the invite is rejected and a long toast about the missing audio permission is
 * shown on that listener's activity.
 */
package tv.tok;

import android.widget.Toast;

import tv.tok.permission.PermissionHelper;

class RequestPermissionListener implements PermissionHelper.PermissionCallback {
    final AcceptRejoinRequestClickListener clickListener;

    RequestPermissionListener(AcceptRejoinRequestClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onGranted() {
        clickListener.response.accept();
    }

    @Override
    public void onDenied() {
        clickListener.response.reject();
        Toast.makeText(clickListener.activity, R.string.toktv_permission_recordaudio_missing, Toast.LENGTH_LONG).show();
    }
}
