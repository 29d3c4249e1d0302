/*
 * Signs the user in through Facebook and then the app's own backend, tracked by signUpStep from 1
 * to 4. onCreate registers FacebookLoginCallback and starts the Facebook login. The callback posts
 * a TokenPostRunnable that hands the access token back here, and PrivacyPolicyLoginActivity may
 * run first under request code 106. The token and any privacy text are then registered with
 * TokTvClient, and the returned JID and password go to SessionManager login. Every outcome ends
 * with finish, setting RESULT_OK only after a successful login, and back presses are ignored
 * meanwhile.
 */
package tv.tok.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collections;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IntentLauncher;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.facebook.FacebookRegistrationResult;

public class FacebookLoginActivity extends BaseActivity {

    final static String TAG = AppConfig.logTag + ".FacebookLoginActivity";

    /**
     * FacebookLoginCallback aborts only when public_profile or email is denied, so user_friends
     * may be refused.
     */
    private final static String[] PERMISSIONS = {"public_profile", "email", "user_friends"};

    private View loaderView;

    private CallbackManager callbackManager;
    private LoginManager loginManager;

    // login steps
    // 0 = not started
    // 1 = facebook login requested
    // 2 = facebook token received
    // 3 = backend registration requested
    // 4 = login with registration credentials requested
    int signUpStep;
    /**
     * Token saved at step 2 and reused by registerWithFacebook after the privacy screen returns;
     * privacyText stays null when no policy screen is shown.
     */
    private String facebookToken;
    private String privacyText;

    public FacebookLoginActivity() {
        super(R.layout.toktv_activity_login_facebook);
    }

    /**
     * Step 1: logs out any current Facebook session, then requests the read permissions. The
     * outcome comes back through onActivityResult to the CallbackManager and on to
     * FacebookLoginCallback; a failing logout is ignored.
     */
    private void showProgressDialog() {
        AppConfig.logDebug(TAG, "Performing doFacebookSignUpStep1");
        signUpStep = 1;

        try {
            // logout first
            if (AccessToken.getCurrentAccessToken() != null)
                LoginManager.getInstance().logOut();
        } catch (Exception ignored) {
            // ignored
        }

        // init facebook login
        ArrayList<String> permissions = new ArrayList<>();
        Collections.addAll(permissions, PERMISSIONS);
        loginManager.logInWithReadPermissions(this, permissions);
    }

    /**
     * Step 2, reached from TokenPostRunnable on the main handler. With the privacy policy flag on,
     * registration waits for the policy result in onActivityResult; otherwise it runs at once with
     * privacyText still null.
     */
    final void onFacebookTokenReceived(String accessToken) {
        AppConfig.logDebug(TAG, "Performing doFacebookSignUpStep2");

        // show progress
        showLoader();

        signUpStep = 2;

        facebookToken = accessToken;
        if (getResources().getBoolean(R.bool.toktv_privacy_policy)) {
            // show privacy policy for facebook authentication
            Intent i = new Intent(this, PrivacyPolicyLoginActivity.class);
            IntentLauncher.startActivityForResultWithOrientation(
                    this, i, 106);
        } else {
            registerWithFacebook();
        }
    }

    /**
     * Step 3: sends the Facebook token and privacy text to the backend. Any failure, including an
     * exception while reading a successful result, hides the loader, records value 0, shows a
     * general error and finishes.
     */
    private void registerWithFacebook() {
        AppConfig.logDebug(TAG, "Performing doFacebookSignUpStep3");
        signUpStep = 3;

        showLoader();

        TokTvClient.getInstance().registerWithFacebook(
                facebookToken, privacyText,
                new TokTvClient.Callback<FacebookRegistrationResult, Exception>() {
                    @Override
                    public void onSuccess(FacebookRegistrationResult facebookRegistrationResult) {
                        try {
                            User user
                                    = UserManager.getUserFromJid(
                                    FacebookLoginActivity.this,
                                    facebookRegistrationResult.getJid());
                            String password = facebookRegistrationResult.getPassword();

                            TokTvAnalyticsHelper.trackEvent(AppConfig.appContext,
                                    "User", "Authentication", "Facebook", 1L);

                            // now perform login with the specified user and password
                            completeFacebookLogin(user, password, privacyText);

                        } catch (Exception e) {
                            Log.e(TAG, "unable to handle success facebook registration response", e);
                            onError(
                                    new Exception("unable to handle success facebook registration response", e));

                            finish();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        hideLoader();

                        TokTvAnalyticsHelper.trackEvent(AppConfig.appContext,
                                "User", "Authentication", "Facebook", 0L);
                        Log.e(TAG, "unable to register with facebook", e);
                        showToast(R.string.toktv_toast_general_error);

                        finish();
                    }
                });
    }

    /**
     * Step 4: logs in as a registration with the credentials the backend just issued. Both failure
     * callbacks hide the loader, show a general error and finish without setting RESULT_OK, so the
     * caller sees a cancelled result.
     */
    private void completeFacebookLogin(final User user, String password, final String privacy) {
        AppConfig.logDebug(TAG, "Performing doFacebookSignUpStep4");
        signUpStep = 4;

        // show progress
        showLoader();

        SessionManager.login(
                this, new Credentials(user.getUsername(), password, null, true, false),
                new SessionManager.LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        logRegistrationAndFinish(privacy);
                    }

                    @Override
                    public void onWrongCredentials() {
                        Log.e(
                                TAG, "login error: server said wrong credentials, " +
                                        "but this is odd since the server itself returned " +
                                        "this credentials after a facebook registration process..."
                        );

                        hideLoader();

                        showToast(R.string.toktv_toast_general_error);
                        finish();
                    }

                    @Override
                    public void onLoginFailure(Exception ex) {
                        hideLoader();

                        showToast(R.string.toktv_toast_general_error);
                        finish();
                    }
                }
        );
    }

    /**
     * Logs the registration only when privacy text was collected, without waiting for the reply,
     * then closes with RESULT_OK.
     */
    private void logRegistrationAndFinish(String policy) {
        AppConfig.logDebug(TAG, "Performing onRegistrationCompleted");

        if (policy != null) {
            // notify the backend that the registration has been performed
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

        // hide progress
        hideLoader();

        // close this activity
        setResult(RESULT_OK);
        finish();
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

    final void hideLoader() {
        // INVISIBLE keeps the loader's space in the layout while hidden.
        loaderView.setVisibility(View.INVISIBLE);
    }

    void showToast(int resId) {
        try {
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            // ignored
        }
    }

    // gives the login callbacks access to the shared main thread handler
    static Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup and the automatic start of step 1 happen only when isRecreating() returns false.
        if (!isRecreating()) {
            // set views
            loaderView = findViewById(R.id.toktv_loader);

            // reset vars
            facebookToken = null;
            privacyText = null;
            signUpStep = 0;

            // callback for handling facebook login
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, new FacebookLoginCallback(this));

            showProgressDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached here and detached in onStop, keeping the two calls paired for each started
        // period.
        TokTvClient.getInstance().attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TokTvClient.getInstance().detach(this);
    }

    /**
     * Back is swallowed so the flow cannot be left midway; the activity closes only through the
     * finish calls of each step.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // hide progress
        hideLoader();

        // Facebook login results are consumed by the CallbackManager first, which forwards them to
        // FacebookLoginCallback.
        if (callbackManager != null
                && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            // this is a facebook result
            return;
        }

        // Only a privacy result arriving while still at step 2 continues, and a declined policy
        // ends the flow with no result set. Registration is posted to the main handler so it runs
        // after onActivityResult returns.
        if (requestCode == 106
                && signUpStep == 2) {
            // check if we have been confirmed
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }

            // login
            privacyText
                    = data.getStringExtra("privacy");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerWithFacebook();
                }
            });
        }
    }
}
