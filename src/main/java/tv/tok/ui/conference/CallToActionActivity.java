/*
 * Shows a call-to-action screen that closes itself after a duration read from resources. It also
 * closes when the user taps the background, cancel or confirm. Confirm additionally stores a
 * don't-show-again flag in user preferences, which isDontShowAgain reads back. onStart schedules
 * the timed close on a main-thread handler, and onStop cancels it and closes the screen if it is
 * still open.
 */
package tv.tok.ui.conference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;

public class CallToActionActivity extends BaseActivity {

    /**
     * Static and bound to the main looper, so the delayed close runs on the UI thread. The pending
     * runnable is removed in onStop.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private long durationMs;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            updateOrientation();
        }
    };

    public CallToActionActivity() {
        super(R.layout.toktv_activity_videoconference_calltoaction);
    }

    /**
     * Finishes the activity with a fade-out exit animation and no enter animation.
     */
    private void updateOrientation() {
        finish();
        overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }

    /**
     * apply writes asynchronously. isDontShowAgain reads the same key, with false as its default.
     */
    private void dismissProgressDialog() {
        SharedPreferences userPreferences = AppConfig.getUserPreferences(this);
        SharedPreferences.Editor preferencesEditor = userPreferences.edit();
        preferencesEditor.putBoolean("videoconference.calltoactionDontShowAgain", true);
        preferencesEditor.apply();
    }

    public static boolean isDontShowAgain(Context context) {
        SharedPreferences userPreferences = AppConfig.getUserPreferences(context);
        return userPreferences.getBoolean("videoconference.calltoactionDontShowAgain", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early without wiring the views when isRecreating is true; onStart and onStop
        // make the same check.
        if (isRecreating()) {
            return;
        }

        findViewById(R.id.toktv_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateOrientation();
            }
        });
        findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOrientation();
            }
        });
        findViewById(R.id.toktv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissProgressDialog();
                updateOrientation();
            }
        });

        // Read once here and reused each time onStart schedules the close.
        durationMs = getResources().getInteger(R.integer.toktv_videoconference_calltoaction_duration_ms);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating()) {
            return;
        }

        handler.postDelayed(dismissRunnable, durationMs);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isRecreating()) {
            return;
        }

        // Removing the callback keeps a second finish from arriving after the screen is already
        // gone.
        handler.removeCallbacks(dismissRunnable);
        // Leaving the screen without finishing it, for example by moving to the background, still
        // closes it.
        if (!isFinishing()) {
            updateOrientation();
        }
    }

    /**
     * Back is ignored, so only the buttons, a background tap or the timeout close the screen.
     */
    @Override
    public void onBackPressed() {
        // no-op
    }
}
