/*
 * Handles the SessionManager login result for EmailLoginActivity, carrying the user, registration
 * flag and privacy text fixed when completeLogin starts. Success stores the username for the next
 * prefill and closes the activity, logging the registration first when the flag is set. Wrong
 * credentials show a non-cancelable alert whose button resets the password field through
 * RetryClickListener, and other failures show a general error toast, leaving the activity open for
 * another try.
 */
package tv.tok.ui.login;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTvEnvironment;
import tv.tok.session.SessionManager;
import tv.tok.user.User;

class LoginResultCallback implements SessionManager.LoginCallback {

    final EmailLoginActivity activity;
    final User user;
    final boolean registration;
    final String privacy;

    LoginResultCallback(EmailLoginActivity activity,
                        User user,
                        boolean registration,
                        String privacy) {
        this.activity = activity;
        this.user = user;
        this.registration = registration;
        this.privacy = privacy;
    }

    @Override
    public void onLoginSuccess() {
        SharedPreferences.Editor edit
                = AppConfig.getGlobalPreferences(activity).edit();
        // Written under the environment-scoped key that EmailLoginActivity.onCreate reads, and
        // saved with apply so the write does not block this callback.
        edit.putString(
                "lastLoginUsername."
                        + TokTvEnvironment.getInstance(activity).getEnvironmentId(),
                user.getUsername());
        edit.apply();

        if (registration)
            // log registration
            activity.logEmailRegistration(privacy);
        else
            // close activity with positive result
            activity.showProgressDialog();
    }

    @Override
    public void onWrongCredentials() {
        // dismiss progress dialog
        activity.dismissProgressDialog();

        // show a login failure dialog
        AlertDialog.Builder builder
                = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_login_alert_login_failure_title);
        builder.setMessage(R.string.toktv_login_alert_login_failure_msg);
        builder.setPositiveButton(R.string.toktv_close,
                new RetryClickListener(this));
        // Not cancelable, so the positive button is the only way to close it.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onLoginFailure(Exception ex) {
        // dismiss progress dialog
        activity.dismissProgressDialog();

        activity.showToast(R.string.toktv_toast_general_error);
    }
}
