/*
 * About screen, which shows the app name with the configured version and the privacy policy text
 * read from a raw UTF-8 resource. The text is read line by line when the activity is created, and
 * a read error is logged while the text gathered so far is still shown.
 */
package tv.tok.ui.me;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.util.IoUtils;

/**
 * The app name and version, and the privacy policy. The policy resource starts with the three
 * consent labels of the privacy screen, which are left out here.
 */
public class AboutActivity extends BaseActivity {

    public AboutActivity() {
        super(R.layout.toktv_activity_about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, none of the setup below runs.
        if (isRecreating()) return;
        setHomeUpEnabled(true);
        setTitleRes(R.string.toktv_app_name);
        ((TextView) findViewById(R.id.toktv_version)).setText(getString(R.string.toktv_app_name) + " " + (AppConfig.appVersion != null ? AppConfig.appVersion : ""));

        StringBuilder builder = new StringBuilder();
        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.toktv_privacy), "UTF-8"));
            String line;
            for (int i = 0; (line = buf.readLine()) != null; i++) {
                if (i >= 3) builder.append(line).append("\r\n");
            }
        } catch (Exception e) {
            Log.e(AppConfig.logTag, "error loading privacy policy", e);
        } finally {
            // Runs whether reading succeeded or not; buf is still null if opening the resource
            // threw.
            IoUtils.closeQuietly(buf);
        }
        ((TextView) findViewById(R.id.toktv_text)).setText(builder.toString().trim());
        TokTvAnalyticsHelper.trackScreenView(this, "About");
    }
}
