/*
 * Uploads crash reports one at a time on a background thread and schedules delayed retries for
 * failed ones. enqueue appends to a shared static list and starts a wake-lock-held drain thread
 * only when the list goes from empty to one entry. That thread takes reports from the front until
 * the list is empty. A failed upload with attempts left becomes an AlarmManager broadcast, which
 * CrashReportReceiver turns back into an enqueue with the next attempt number.
 */
package tv.tok.crashreport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.util.WakeLockTask;

public class CrashReportQueue {
    private static final List<QueuedReport> pendingReports = new ArrayList<>();
    /**
     * Seeded from uptime and incremented for each retry, so each PendingIntent gets a distinct
     * request code and does not replace a retry that is still waiting.
     */
    private static final AtomicInteger retryRequestCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    public static void enqueue(final Context context, CrashReport report, int attempt) {
        synchronized(pendingReports) {
            QueuedReport queued = new QueuedReport();
            queued.report = report;
            queued.attempt = attempt;
            pendingReports.add(queued);

            // A size of 1 means the list was empty, so no drain thread is taking from it. A larger
            // size means a running thread will still reach this report.
            if(pendingReports.size() == 1) {
                new Thread(new WakeLockTask(context, "TOK.tv-CrashReporter") {
                    @Override
                    protected void doWork() {
                        drainQueue(context);
                    }
                }).start();
            }
        }
    }

    public static void enqueue(final Context context, CrashReport report) {
        enqueue(context, report, 1);
    }

    private static void drainQueue(Context context) {
        QueuedReport queued;
        Resources res = context.getResources();
        final int maxRetryAttempts = res.getInteger(R.integer.toktv_cr_maxRetryOnFailureAttempts);
        final long retryDelay = res.getInteger(R.integer.toktv_cr_retryOnFailureDelay);
        while(true) {
            // Only the removal is locked. The upload runs outside the lock, so enqueue callers are
            // not blocked for the length of a network call.
            synchronized(pendingReports) {
                if(pendingReports.size() <= 0)
                    return;
                queued = pendingReports.remove(0);
            }
            try {
                ReportUploader.upload(context, queued.report);
            } catch(Exception err) {
                Log.e(AppConfig.logTag + ".CrashReporter", "unable to send crash report", err);
                // With a limit of 3, attempts 1 and 2 schedule attempts 2 and 3, and a failed
                // attempt 3 is only logged.
                if(queued.attempt < maxRetryAttempts)
                    scheduleRetry(context, queued.report, queued.attempt + 1, retryDelay);
            }
        }
    }

    private static void scheduleRetry(Context context, CrashReport report, int attempt, long delayMillis) {
        Intent intent = new Intent(CrashReportReceiver.ACTION_CRASHREPORT_REQUEST);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cr_contents", report.toJson());
        intent.putExtra("cr_attempt", attempt);

        PendingIntent contents = PendingIntent.getBroadcast(context, retryRequestCode.getAndIncrement(), intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long alarmTime = SystemClock.elapsedRealtime() + delayMillis;

        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, alarmTime, contents);
    }

    private static class QueuedReport {
        public CrashReport report;
        public int attempt;
    }
}
