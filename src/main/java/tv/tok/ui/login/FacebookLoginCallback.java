/*
 * Receives the Facebook SDK login outcome for FacebookLoginActivity. A success counts only while
 * the activity is at step 1 and both required permissions were granted; the token then goes back
 * through a TokenPostRunnable on the main handler. Errors and cancellation hide the loader and
 * finish the activity.
 */
package tv.tok.ui.login;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.Set;

import tv.tok.R;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final FacebookLoginActivity activity;

    FacebookLoginCallback(FacebookLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Results arriving at any other step are ignored, so a late or repeated callback cannot
        // restart registration.
        if (activity.signUpStep == 1) {
            // check that the required permissions have been granted
            Set<String> deniedPermissions = loginResult.getRecentlyDeniedPermissions();
            if (deniedPermissions != null
                    && deniedPermissions.size() > 0
                    && (deniedPermissions.contains("public_profile")
                    || deniedPermissions.contains("email"))) {
                // user denied some required permissions...
                // stop process silently
                activity.hideLoader();
                activity.finish();
                return;
            }

            // facebook step one completed
            // retrieve token
            FacebookLoginActivity.getMainHandler().post(new TokenPostRunnable(this, loginResult));
        }
    }

    @Override
    public void onError(FacebookException e) {
        Log.w(FacebookLoginActivity.TAG, "facebook login error", e);

        activity.hideLoader();

        activity.finish();

        // The toast is requested after finish; showToast swallows any failure to display it.
        activity.showToast(R.string.toktv_toast_general_error);
    }

    @Override
    public void onCancel() {
        activity.hideLoader();

        activity.finish();
    }
}
