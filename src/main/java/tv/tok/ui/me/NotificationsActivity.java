/*
 * Shows one switch per notification setting fetched through TokTvClient and saves changes when the
 * user leaves. onResume starts the fetch through updateOrientation until one succeeds; success
 * builds the rows and sets loaded, while failure closes the screen with a toast. A back press goes
 * to dismissProgressDialog, which compares each switch with its loaded value. If any differs, it
 * sends the full id-to-state map and finishes only after the save succeeds.
 */
package tv.tok.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import tv.tok.R;
import tv.tok.util.StringUtils;
import tv.tok.BaseActivity;
import tv.tok.view.anim.FadeIn;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.notifications.NotificationSettings;

public class NotificationsActivity extends BaseActivity {

    /**
     * True only after a successful fetch. Until then a back press finishes without comparing or
     * saving.
     */
    private boolean loaded;
    /**
     * Parallel arrays in which switches[i] shows preferences[i]; populateRows assigns both
     * together.
     */
    private NotificationSettings.NotificationSetting[] preferences;
    private Switch[] switches;

    public NotificationsActivity() {
        super(R.layout.toktv_activity_notifications);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (isRecreating()) return;
        loaded = false;
        setHomeUpEnabled(true);
        setTitleRes(R.string.toktv_notifications_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isRecreating()) return;
        // The fetch starts on each resume until one has succeeded and set loaded.
        if (!loaded) updateOrientation();
    }

    /**
     * Each row gets the setting's description in display form, trimmed, and a switch starting at
     * isActive(). The divider is hidden on the last row only, and the container fades in only when
     * there is at least one row.
     */
    private void populateRows(NotificationSettings.NotificationSetting[] preferences) {
        LinearLayout root = (LinearLayout) findViewById(R.id.toktv_notifications_container);
        this.preferences = preferences;
        switches = new Switch[preferences.length];
        for (int i = 0; i < preferences.length; i++) {
            NotificationSettings.NotificationSetting p = preferences[i];
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.toktv_activity_notifications_row, new FrameLayout(this));

            TextView label = (TextView) row.findViewById(R.id.toktv_notification_label);
            label.setText(StringUtils.toDisplayText(p.getDescription()).trim());
            Switch swt = (Switch) row.findViewById(R.id.toktv_notification_switch);
            swt.setChecked(p.isActive());

            root.addView(row);
            row.findViewById(R.id.toktv_notification_divider).setVisibility(i < preferences.length - 1 ? View.VISIBLE : View.GONE);
            switches[i] = swt;
        }

        if (preferences.length > 0) {
            FadeIn.create(root).start();
        }
    }

    /**
     * Shows progress while fetching. Success populates the rows before setting loaded; an error
     * finishes the activity and shows a general error toast.
     */
    private void updateOrientation() {
        showProgressSafely();
        TokTvClient.getInstance().getNotificationSettings(new TokTvClient.Callback<NotificationSettings, Exception>() {
            @Override
            public void onSuccess(NotificationSettings result) {
                dismissProgressSafely();
                populateRows(result.getEntries());
                loaded = true;
            }

            @Override
            public void onError(Exception error) {
                dismissProgressSafely();
                finish();
                Toast.makeText(NotificationsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * onSaved runs only on success. On error the progress is dismissed, a toast is shown and the
     * screen stays open, so a later back press retries.
     */
    private void savePreferences(final Map<String, Boolean> preferences, final Runnable onSaved) {
        showProgressSafely();
        TokTvClient.getInstance().setNotificationSettings(preferences, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                dismissProgressSafely();
                if (onSaved != null) onSaved.run();
            }

            @Override
            public void onError(Exception error) {
                dismissProgressSafely();
                Toast.makeText(NotificationsActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void dismissProgressDialog() {
        boolean anyPreferenceChanged = false;
        if (loaded) {
            // The loop stops at the first switch that differs from its loaded value. When loaded
            // is false the arrays are not touched.
            for (int i = 0; i < preferences.length; i++) {
                if (preferences[i].isActive() != switches[i].isChecked()) {
                    anyPreferenceChanged = true;
                    break;
                }
            }
        }
        if (anyPreferenceChanged) {
            // Every setting is sent with its current switch state, not just the changed ones.
            final Map<String, Boolean> newPreferences = new HashMap<String, Boolean>();
            for (int i = 0; i < preferences.length; i++) {
                newPreferences.put(preferences[i].getId(), switches[i].isChecked());
            }
            savePreferences(newPreferences, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the change check and save instead of finishing directly.
        dismissProgressDialog();
    }

}
