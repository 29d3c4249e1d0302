/*
 * Captures uncaught exceptions that involve this SDK's packages and writes each one as a JSON file
 * in the app's external files directory. On the next init it uploads files written by the same SDK
 * build. The installed handler saves the report synchronously on the crashing thread. It then
 * forwards the exception to every handler it displaced, so the app's normal crash handling still
 * follows.
 */
package tv.tok.crashreport;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.session.SessionManager;
import tv.tok.user.User;
import tv.tok.util.IoUtils;
import tv.tok.util.ServerClock;

public class CrashReporter {
    private static final List<UncaughtExceptionHandler> previousHandlers = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Guards the one-time setup. The enabled flag it sets is also read on later calls.
     */
    private static boolean initialized = false;
    private static boolean crashReportingEnabled = false;
    // crashes involving classes from these packages get reported
    private static final String[] ignoredPackagePrefixes = { "tv.tok.", "org.webrtc." };

    private static final UncaughtExceptionHandler crashHandler = new UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable err) {
            if(isOwnCrash(err))
                saveReport(err);

            for(UncaughtExceptionHandler defaultHandler : previousHandlers)
                defaultHandler.uncaughtException(thread, err);
        }
    };

    /**
     * The first call reads the enable flag, registers the retry receiver and drains saved report
     * files. Every call then re-installs crashHandler if something else has since become the
     * default, and keeps that displaced handler in the chain.
     */
    public static void init(Context context) {
        if(!initialized) {
            appContext = context;
            initialized = true;
            crashReportingEnabled = appContext.getResources().getBoolean(R.bool.toktv_cr_enabled);
            if(crashReportingEnabled) {
                BroadcastReceiver crashReportReceiver = new CrashReportReceiver();
                IntentFilter intentFilter = new IntentFilter(CrashReportReceiver.ACTION_CRASHREPORT_REQUEST);
                // On API 33 and above a runtime receiver must state whether it is exported. Not
                // exported limits it to broadcasts from this app.
                if(Build.VERSION.SDK_INT >= 33)
                    appContext.registerReceiver(crashReportReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else
                    appContext.registerReceiver(crashReportReceiver, intentFilter);

                File[] reportFiles = getReportDir().listFiles();
                if(reportFiles != null && reportFiles.length > 0) {
                    String currSdk = getSdkInfo();
                    for(File reportFile : reportFiles) {
                        String reportContents;
                        CrashReport report = new CrashReport();
                        try {
                            reportContents = IoUtils.readFileText(reportFile);
                            report.fromJson(reportContents);
                        } catch (Throwable err) {
                            Log.e(AppConfig.logTag + ".CrashReporter", "unexpected error while loading report", err);
                            continue;
                        } finally {
                            // Each file is deleted whether or not it parsed, so a corrupt or
                            // already-enqueued report is never read twice.
                            reportFile.delete();
                        }
                        // Reports written by a different SDK version or revision are discarded,
                        // not sent.
                        if(currSdk.equals(report.getSdkVersion()))
                            CrashReportQueue.enqueue(appContext, report);
                    }
                }
            }
        }

        if(crashReportingEnabled) {
            UncaughtExceptionHandler currentDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if(currentDefaultHandler != crashHandler) {
                if(currentDefaultHandler != null && !previousHandlers.contains(currentDefaultHandler))
                    previousHandlers.add(currentDefaultHandler);
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
        }
    }

    /**
     * Checks the exception's class name, then each stack frame, then its cause chain recursively.
     * For example, a NullPointerException with any frame in a tv.tok. class counts as its own
     * crash.
     */
    private static boolean isOwnCrash(Throwable err) {
        if(startsWithIgnoredPrefix(err.getClass().getName())) return true;

        StackTraceElement[] stackTrace = err.getStackTrace();
        if(stackTrace != null && stackTrace.length > 0) {
            for(StackTraceElement elem : stackTrace) {
                if(startsWithIgnoredPrefix(elem.getClassName()))
                    return true;
            }
        }

        Throwable cause = err.getCause();
        return (cause != null && isOwnCrash(cause));
    }

    private static boolean startsWithIgnoredPrefix(String str) {
        for(String prefix : ignoredPackagePrefixes) {
            if(str.startsWith(prefix))
                return true;
        }
        return false;
    }

    private static void saveReport(Throwable err) {
        final long now = ServerClock.currentTimeMillis();
        int suffixNum = 0;
        File outFile;
        // find the first unused file name for this timestamp
        while(true) {
            suffixNum++;
            // Names are the timestamp plus a counter starting at 1, e.g. 1000-1, then 1000-2 if
            // two crashes share that millisecond.
            outFile = new File(getReportDir(), now + "-" + suffixNum);
            if(!outFile.exists()) break;
        }

        CrashReport report = new CrashReport();
        report.setAppId(AppConfig.packageName);
        report.setAppVersion(getAppInfo());
        report.setDeviceBrand(android.os.Build.BRAND);
        report.setDeviceModel(android.os.Build.MODEL);
        report.setOsName("Android");
        report.setOsVersion(Build.VERSION.RELEASE);
        report.setSdkVersion(getSdkInfo());
        report.setStackTrace(Log.getStackTraceString(err));
        report.setTimestamp(now);

        // The username is added only when a session is logged in and the user is non-null.
        // Otherwise the report stays anonymous.
        if(SessionManager.isLoggedIn()) {
            User currUser = SessionManager.getCurrentUser();
            if(currUser != null) report.setUser(currUser.getUsername());
        }

        // Failures are only logged, so the handler still goes on to call the previous handlers.
        try {
            String reportContents = report.toJson();
            IoUtils.writeText(reportContents, outFile);
        } catch(Throwable err2) {
            Log.e(AppConfig.logTag + ".CrashReporter", "unexpected error while saving report", err2);
        }
    }

    private static File getReportDir() {
        // The directory is created on demand, so both saveReport and init can write into it or
        // list it.
        File reportDir = new File(appContext.getExternalFilesDir(null), ".toktv-crashreporter");
        if(!reportDir.exists()) reportDir.mkdir();
        return reportDir;
    }

    private static String getAppInfo() {
        return AppConfig.appVersion + " (" + AppConfig.appVersionCode + ')';
    }

    /**
     * Formatted as version (revision), e.g. 3.2 (118). This exact string is stored in reports and
     * compared in init.
     */
    private static String getSdkInfo() {
        return AppConfig.sdkVersion + " (" + AppConfig.sdkRevision + ')';
    }
}
