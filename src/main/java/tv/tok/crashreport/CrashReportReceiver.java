/*
 * Turns a retry broadcast back into a queued upload: the report JSON is parsed and passed to
 * CrashReportQueue with its stored attempt number, which defaults to 1.
 */
package tv.tok.crashreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;

public class CrashReportReceiver extends BroadcastReceiver {
    public static final String ACTION_CRASHREPORT_REQUEST = AppConfig.packageName + ".ACTION_TOKTV_CRASHREPORT_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        String reportContents = intent.getStringExtra("cr_contents");
        // An empty or unparsable payload is dropped without any retry.
        if(StringUtils.isNullOrEmpty(reportContents)) return;
        CrashReport report = new CrashReport();
        try {
            report.fromJson(reportContents);
        } catch(Throwable err) {
            err.printStackTrace();
            return;
        }
        CrashReportQueue.enqueue(context, report, intent.getIntExtra("cr_attempt", 1));
    }
}
