/*
 * Passes each step of a host activity's lifecycle to the SDK. Back presses and activity results go
 * to the host only when the SDK does not consume them. The SDK's pause and destroy calls come
 * before the framework's, while its create, resume and configuration calls come after.
 */
package tv.tok.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import tv.tok.TokTv;

/** Example host activity: passes its lifecycle to the SDK, which adds its overlay on top. */
public class ExampleActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // The SDK's wrapped context becomes the base of the activity's context, so the SDK's
        // wrapping applies to all of the activity's resources.
        super.attachBaseContext(TokTv.onAttachBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the SDK's create call, so the SDK's overlay is added
        // after it, as the last child.
        setContentView(new FrameLayout(this));
        TokTv.onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TokTv.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK is told before super.onPause(), while the activity is still in its resumed
        // state.
        TokTv.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy(), so it can remove its overlay and panel entry
        // while the activity still exists.
        TokTv.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The SDK returns true when it handled the press, for example by closing its panel, and
        // then the host does not finish.
        if (!TokTv.onActivityBackPressed(this))
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!TokTv.onActivityResult(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TokTv.onActivityConfigurationChanged(this, newConfig);
    }
}
