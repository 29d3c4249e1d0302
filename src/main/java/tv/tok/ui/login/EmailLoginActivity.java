/*
 * Lets a user sign in or register with an email address. The register button sends the lowercased
 * email to TokTvClient. On success, the returned JID and password either go straight to
 * SessionManager login, or wait in pendingUser and pendingToken while PrivacyPolicyLoginActivity
 * runs under request code 106. A registration conflict instead reveals the password field for a
 * normal login. The login button checks both fields and passes the credentials to SessionManager
 * with a LoginResultCallback, which saves the username for the prefill in onCreate and closes the
 * activity with RESULT_OK, while one LoaderDialog covers each network step.
 */
package tv.tok.ui.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.LoaderDialog;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.TokTvEnvironment;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.DialogUtils;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.ViewAnimation;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;

public class EmailLoginActivity extends BaseActivity {

    private static final String TAG = AppConfig.logTag + ".EmailLoginActivity";

    private View forgotPasswordButton;
    private View registerButton;
    private View loginButton;
    private EditText emailField;
    /**
     * Package-private so RetryClickListener can clear and refocus it after the wrong-credentials
     * alert.
     */
    EditText passwordField;

    /**
     * Created lazily by showProgress and then reused, so repeated calls across registration, the
     * privacy step and login keep a single dialog on screen; dismissProgressDialog only hides it.
     */
    private ProgressDialog progressDialog3;

    /**
     * Registration result held while the privacy policy screen runs; onActivityResult reads both
     * and refuses to log in if either is null.
     */
    private User pendingUser;
    private String pendingToken;

    /**
     * Moves the screen from the register step to the password step, used when registration reports
     * a conflict: the register button fades out while the password field, forgot-password and
     * login buttons fade in.
     */
    private void animateToPasswordStep() {
        FadeOut.create(registerButton).start();

        FadeIn.create(passwordField, null, new ViewAnimation.EndListener() {
            @Override
            public void onEnd(ViewAnimation animation, boolean forced) {
                passwordField.requestFocus();

                // auto display keyboard
                InputMethodManager imm
                        = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            }
        }).start();

        FadeIn.create(forgotPasswordButton).start();
        FadeIn.create(loginButton).start();
    }

    /**
     * The email is lowercased with the device locale before validation, as in attemptLogin, so an
     * address typed in mixed case becomes the same string. No password is checked because the
     * backend result supplies one.
     */
    private void onRegisterClicked() {
        String usernameText
                = emailField.getText().toString().toLowerCase(Locale.getDefault());

        // check if username is valid
        if (!StringUtils.isValidEmail(usernameText)) {
            showToast(R.string.toktv_login_toast_invalid_email);
            // username not valid
            return;
        }

        registerWithEmail(usernameText);
    }

    /**
     * Stops at the first invalid field with a short toast, then hides the keyboard and logs in
     * with the registration flag false, so success closes the activity without logging a
     * registration.
     */
    private void attemptLogin() {
        final String usernameText
                = emailField.getText().toString().toLowerCase(Locale.getDefault());
        final String passwordText = passwordField.getText().toString();

        // check if username is valid
        if (!StringUtils.isValidEmail(usernameText)) {
            // username not valid
            Toast.makeText(this,
                    R.string.toktv_login_toast_invalid_email,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // check if password is valid
        if (!StringUtils.isValidPassword(passwordText)) {
            // password not valid
            Toast.makeText(this,
                    R.string.toktv_login_toast_missing_password,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // hide keyboard
        InputMethodManager imm
                = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

        // perform login
        completeLogin(
                UserManager.getUserFromNickname(EmailLoginActivity.this, usernameText),
                passwordText,
                false, null);
    }

    /**
     * Sends a reset for the email field text as typed, not lowercased; an empty field is silently
     * ignored. Both outcomes hide the loader and show an alert with the same title, and the
     * analytics event is tracked whatever the outcome.
     */
    private void requestPasswordReset() {
        String usernameText = emailField.getText().toString();

        // check if username is valid
        if (StringUtils.isEmpty(usernameText))
            return;

        // show progress
        showProgress();

        // request a password reset
        TokTvClient.getInstance().requestPasswordReset(
                UserManager.getUserFromNickname(EmailLoginActivity.this, usernameText),
                new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dismissProgressDialog();

                        DialogUtils.createAlertDialog(EmailLoginActivity.this,
                                R.string.toktv_login_alert_password_reset_title,
                                R.string.toktv_login_alert_password_reset_success).show();
                    }

                    @Override
                    public void onError(Exception e) {
                        dismissProgressDialog();

                        DialogUtils.createAlertDialog(EmailLoginActivity.this,
                                R.string.toktv_login_alert_password_reset_title,
                                R.string.toktv_login_alert_password_reset_failure).show();
                    }
                });

        TokTvAnalyticsHelper.trackEvent(this, "User", "Recover Password", null, null);
    }

    /**
     * Does nothing while the activity is finishing; otherwise it builds the dialog once and shows
     * it only if hidden, so calling it again mid-flow has no effect. Any exception from creating
     * or showing it is swallowed and the flow continues without a dialog.
     */
    private void showProgress() {
        if (isFinishing())
            return;

        try {
            if (progressDialog3 == null)
                progressDialog3 = new LoaderDialog(this);
            if (!progressDialog3.isShowing())
                progressDialog3.show();
        } catch (Throwable ignored) {
            // ignored
        }
    }

    /**
     * Called from LoginResultCallback too; a dialog that was never created or is already hidden is
     * left alone.
     */
    final void dismissProgressDialog() {
        try {
            if (progressDialog3 != null && progressDialog3.isShowing())
                progressDialog3.dismiss();
        } catch (Throwable ignored) {
            // ignored
        }
    }

    void showToast(int resId) {
        try {
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            // ignored
        }
    }

    /**
     * The two null arguments leave the password to the backend, whose result supplies the JID and
     * password used for login. The loader stays up through a successful registration and the
     * privacy step, and is hidden only by onError, onActivityResult or the login callbacks.
     */
    private void registerWithEmail(String usernameText) {
        showProgress();

        TokTvClient.getInstance().registerWithEmail(
                usernameText,
                null,
                null,
                new TokTvClient.Callback<RegistrationEmailResult, RegistrationEmailException>() {
                    @Override
                    public void onSuccess(RegistrationEmailResult registrationEmailResult) {
                        // hide keyboard
                        InputMethodManager imm
                                = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);

                        // Any exception while reading the result is sent to onError, so progress
                        // is dismissed and a general error toast is shown.
                        try {
                            User user
                                    = UserManager.getUserFromJid(
                                    EmailLoginActivity.this,
                                    registrationEmailResult.getJid());
                            String password = registrationEmailResult.getPassword();

                            TokTvAnalyticsHelper.trackEvent(EmailLoginActivity.this,
                                    "User", "Registration", "Email", 1L);

                            // show privacy policy
                            if (getResources().getBoolean(R.bool.toktv_privacy_policy)) {
                                pendingUser = user;
                                pendingToken = password;
                                Intent privacyIntent
                                        = new Intent(EmailLoginActivity.this,
                                        PrivacyPolicyLoginActivity.class);
                                // Request code 106 is matched in onActivityResult; the loader from
                                // registerWithEmail remains visible while the privacy screen runs.
                                IntentLauncher.startActivityForResultWithOrientation(
                                        EmailLoginActivity.this, privacyIntent,
                                        106);
                            } else {
                                // No policy screen: log in at once as a registration with null
                                // privacy text, so logEmailRegistration skips the backend log and
                                // just closes.
                                completeLogin(user, password, true, null);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "unable to handle success email registration response", e);
                            onError(
                                    new RegistrationEmailException(
                                            "unable to handle success email registration response",
                                            e));
                        }
                    }

                    @Override
                    public void onError(RegistrationEmailException e) {
                        dismissProgressDialog();

                        // A conflict means the email already has an account, so instead of failing
                        // the screen moves to the password step for a normal login; a null
                        // exception takes the error branch.
                        if (e != null && e.isConflict()) {
                            // this is not really an error, we'll proceed like this is an existing username/email
                            // and we just inform the user...
                            showToast(R.string.toktv_login_alert_registration_msg_conflict);
                            animateToPasswordStep();

                        } else {
                            Log.e(TAG, "unable to register with email", e);
                            TokTvAnalyticsHelper.trackEvent(EmailLoginActivity.this,
                                    "User", "Registration", "Email", 0L);
                            showToast(R.string.toktv_toast_general_error);
                        }
                    }
                });
    }

    /**
     * Shared by plain login and both registration paths; the registration flag goes into the
     * Credentials and into LoginResultCallback, which uses it with the privacy text to decide
     * whether to log a registration before closing.
     */
    private void completeLogin(final User user,
                               final String password,
                               final boolean registration,
                               final String privacy) {
        // show progress dialog
        showProgress();

        final LoginResultCallback loginCallback = new LoginResultCallback(this, user, registration, privacy);
        SessionManager.login(
                this,
                new Credentials(user.getUsername(), password, null, registration, true),
                loginCallback);
    }

    /**
     * Called by LoginResultCallback after a registration login succeeds. The backend log call is
     * fire-and-forget: a failure is only logged, and the activity closes right after the call is
     * made, not in its callback.
     */
    final void logEmailRegistration(String policy) {
        if (policy != null) {
            // notify the backend that email login/registration has been performed
            TokTvClient.getInstance().logRegistration(policy,
                    new TokTvClient.Callback<Void, Exception>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // do nothing
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "unable to log email registration", e);
                        }
                    });
        }

        showProgressDialog();
    }

    /**
     * Ends the flow: hides the loader, returns RESULT_OK to the launching activity and finishes;
     * reached after both plain login and registration.
     */
    final void showProgressDialog() {
        // dismiss progress dialog
        dismissProgressDialog();

        // close this activity
        setResult(RESULT_OK);
        finish();
    }

    public EmailLoginActivity() {
        // set layout id
        super(R.layout.toktv_activity_login_email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view lookup, prefill and listener setup happens only when isRecreating() returns
        // false.
        if (!isRecreating()) {
            setHomeUpEnabled(true);
            setTitleRes(R.string.toktv_login_title_email);

            // get views
            forgotPasswordButton = findViewById(R.id.toktv_forgot_password);
            registerButton = findViewById(R.id.toktv_action_register);
            loginButton = findViewById(R.id.toktv_action_login);
            emailField = (EditText) findViewById(R.id.toktv_email);
            passwordField = (EditText) findViewById(R.id.toktv_password);

            //
            // auto-fill the last used username/email
            //
            String lastLoginUsername
                    =
                    AppConfig.getGlobalPreferences(this).getString(
                            "lastLoginUsername."
                                    + TokTvEnvironment.getInstance(this).getEnvironmentId(),
                            null);
            // The key is scoped by environment id and matches the one LoginResultCallback writes
            // after a successful login, so each environment remembers its own last username.
            if (!StringUtils.isEmpty(lastLoginUsername))
                emailField.setText(lastLoginUsername);

            // register button click listener
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterClicked();
                }
            });

            // login button click listener
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });

            // forgot password click listener
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPasswordReset();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined policy or a missing pending registration only hides the loader and leaves the
        // user on this screen. Acceptance logs in with the pending credentials and the returned
        // "privacy" extra, which logEmailRegistration later sends to the backend.
        if (requestCode == 106) {
            // check if we have been confirmed
            if (resultCode != RESULT_OK || pendingUser == null || pendingToken == null) {
                dismissProgressDialog();
                return;
            }

            // login
            final String policy
                    = data.getStringExtra("privacy");
            completeLogin(pendingUser, pendingToken, true, policy);
        }
    }
}
