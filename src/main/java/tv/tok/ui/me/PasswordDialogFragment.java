/*
 * Shows an alert dialog with one password field and passes a non-empty entry to a registered
 * PasswordListener when OK is pressed. The title comes from the session credentials: it offers to
 * set a password when there are none or the stored password was generated, and to change it
 * otherwise. The field reference is captured in onCreateDialog and read later in the OK callback.
 */
package tv.tok.ui.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tv.tok.R;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.util.StringUtils;

public class PasswordDialogFragment extends DialogFragment {

    public static PasswordDialogFragment newInstance() {
        return new PasswordDialogFragment();
    }


    /**
     * Held only by this instance; while null, OK closes the dialog without reading the field.
     */
    private PasswordListener listener;
    private EditText passwordField;


    public void setListener(PasswordListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.TokTv_Dialog));

        Credentials credentials = SessionManager.getCredentials();
        // A missing session is treated like a generated password, so the user sees the "set"
        // title.
        if (credentials == null || credentials.isPasswordGenerated()) {
            builder.setTitle(R.string.toktv_profile_action_password_set);
        } else {
            builder.setTitle(R.string.toktv_profile_action_password_change);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    String password = passwordField.getText().toString();
                    // Empty input is dropped silently, yet the dialog still closes, since the
                    // positive button dismisses it.
                    if (StringUtils.isNotEmpty(password)) {
                        listener.onPasswordEntered(password);
                    }
                }
            }
        });
        // A null listener makes Cancel only dismiss the dialog, reporting nothing.
        builder.setNegativeButton(android.R.string.cancel, null);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.toktv_dialog_password_check, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, autofill is switched off for the inflated layout and all its
            // children.
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Kept in a field because the OK callback reads it after this method has returned.
        passwordField = (EditText) view.findViewById(R.id.password_field);

        builder.setView(view);

        return builder.create();
    }


    public interface PasswordListener {

        void onPasswordEntered(String password);

    }

}
