/*
 * Change-password screen with two fields, which checks the input on the device and then asks
 * SessionManager to update the credentials. Save can be started from the toolbar confirm entry or
 * from the editor action of the confirm field, and both go to save(). The screen closes itself at
 * once if no credentials are stored. The results of the update are posted through mainHandler,
 * which then either closes with RESULT_OK or shows an error toast.
 */
package tv.tok.ui.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;

/**
 * Sets a new password, entered twice. The stored credentials change only once the server has
 * accepted it; the screen then closes with RESULT_OK.
 */
public class ChangePasswordActivity extends BaseActivity {
    /**
     * These fields are set in onCreate and read by save; they stay null if onCreate returned
     * early.
     */
    private EditText passwordEdit;
    private EditText confirmEdit;

    public ChangePasswordActivity() {
        super(R.layout.toktv_activity_change_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) return;
        Credentials credentials = SessionManager.getCredentials();
        if (credentials == null) {
            finish();
            return;
        }
        setHomeUpEnabled(true);
        // The title is picked from whether the current password was generated.
        setTitleRes(credentials.isPasswordGenerated() ? R.string.toktv_profile_action_password_set : R.string.toktv_profile_action_password_change);
        setMenuItems(new MenuEntry(R.drawable.toktv_action_confirm, R.string.toktv_action_save, true, new BackPressListener() {
            @Override
            public void onBackPressed2() {
                save();
            }
        }));
        passwordEdit = (EditText) findViewById(R.id.toktv_password);
        confirmEdit = (EditText) findViewById(R.id.toktv_password_confirm);
        // Any editor action on the confirm field, including the keyboard's done key, triggers
        // save.
        confirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                save();
                return true;
            }
        });
        KeyboardUtils.showKeyboard(passwordEdit);
        TokTvAnalyticsHelper.trackScreenView(this, "Change Password");
    }

    /**
     * The checks run in a fixed order: first a non-empty password, then the match with the confirm
     * field, then stored credentials. Each failed check stops the save, with a toast for the first
     * two and silently for the third.
     */
    private void save() {
        final String password = passwordEdit.getText().toString();
        if (!StringUtils.isValidPassword(password)) {
            Toast.makeText(this, R.string.toktv_login_toast_missing_password, Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, R.string.toktv_password_update_mismatch, Toast.LENGTH_LONG).show();
            return;
        }
        // Credentials are read again when saving; if the session has none by then, the method
        // returns without a message.
        Credentials credentials = SessionManager.getCredentials();
        if (credentials == null) return;
        KeyboardUtils.hideKeyboard(confirmEdit);
        showProgressSafely();
        // The isPasswordChangeable flag is passed through from the current credentials unchanged.
        SessionManager.updateCredentials(this, password, false, credentials.isPasswordChangeable(), new SessionManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                dismissProgressSafely();
                // The result is set and the activity finished through mainHandler, after the
                // progress indicator is dismissed.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                dismissProgressSafely();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen stays open on failure, so the user can try again with the
                        // input still in place.
                        Toast.makeText(ChangePasswordActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
