/*
 * Holds process-wide settings as public static fields next to small helpers for directories, file
 * URIs, locales, shared preferences and debug logging. The fields have no setters and most start
 * unset, so whatever assigns them must do so before the helpers that read them run: logTag and
 * codename feed the directory helpers, and appContext feeds every debug log call. Debug output is
 * gated on the environment object's debug flag, which is looked up again on each call.
 */
package tv.tok;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class AppConfig {

    /**
     * True on KitKat (API 19) and above, and used elsewhere to refuse work on older devices.
     */
    public static boolean isApi19OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Finds the running-process entry whose pid equals ours and compares its name with the package
     * name, so a process declared with any other name returns false. It also returns false when
     * the ActivityManager is unavailable or no entry matches.
     */
    public static boolean isMainProcess(final Context context) {
        final int myPid = android.os.Process.myPid();
        String processName;

        final ActivityManager am;
        if ((am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)) != null) {
            for (final ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
                if (pi.pid == myPid) {
                    processName = pi.processName;
                    return processName.equals(context.getPackageName());
                }
            }
        }

        return false;
    }

    /**
     * Read by both logDebug overloads, so it must be assigned before the first debug log,
     * including the one inside getTempDir and getPicturesDir.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static String appVersion;
    public static int sdkRevision;
    public static String deviceId;
    public static String geolocationUrl;
    public static String packageName;
    public static String chatLogTag;
    public static String language;
    public static String userAgent;
    public static boolean locationOptOut;
    public static String sdkVersion;
    public static String deviceToken;
    public static String ntpServer;
    public static int ntpPort;
    public static String codename;
    public static String userSearchUrl;

    public static long appVersionCode;

    /**
     * Feature switches start off, except ntpEnabled, which starts on.
     */
    public static boolean facebookEnabled = false;
    public static boolean notificationsEnabled = false;
    public static boolean vibrationEnabled = false;
    public static boolean talkSupported = false;
    public static boolean videoSupported = false;
    public static boolean ntpEnabled = true;

    public static String logTag;

    static {
        // Defaults for time sync: a public pool host and the standard NTP port 123. The fields are
        // not final, so later code can replace them.
        ntpServer = "0.pool.ntp.org";
        ntpPort = 123;
    }

    /**
     * Resolves a hidden folder under the app-specific external files directory. It is created only
     * when missing and autoCreate is set. The mkdir result is only logged, so the File is returned
     * even if creation failed.
     */
    public static File getTempDir(final Context context, final boolean autoCreate) {
        final File tmpDir = new File(context.getExternalFilesDir(null), ".toktv-temp");

        if (!tmpDir.exists() && autoCreate) {
            final boolean created = tmpDir.mkdir();
            logDebug(logTag, tmpDir.getAbsolutePath() + " created: " + created);
        }

        return tmpDir;
    }

    /**
     * Unlike getTempDir this uses the shared external storage root; with codename "demo" the path
     * is <external root>/Pictures/demo.
     */
    @SuppressWarnings("deprecation")
    public static File getPicturesDir(final boolean autoCreate) {
        // mkdir creates only the last path level, so "Pictures" and any parent folders inside
        // codename must already exist.
        final File picturesDir = new File(Environment.getExternalStorageDirectory(), "Pictures/" + AppConfig.codename);

        if (!picturesDir.exists() && autoCreate) {
            final boolean created = picturesDir.mkdir();
            logDebug(logTag, picturesDir.getAbsolutePath() + " created: " + created);
        }

        return picturesDir;
    }

    /**
     * The authority is the package name plus ".toktv_fileprovider"; FileProvider rejects the file
     * unless a provider with that exact authority is declared and covers the file's path.
     */
    public static Uri getFileUri(final Context context, final File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".toktv_fileprovider", file);
    }

    /**
     * Maps "id" to "in" because Java's Locale has long used the legacy code "in" for Indonesian;
     * any other tag is used unchanged as the language.
     */
    public static Locale toLocale(final String localeTag) {
        if ("id".equals(localeTag)) {
            return new Locale("in");
        } else {
            return new Locale(localeTag);
        }
    }

    /**
     * One preference file shared by every environment.
     */
    public static SharedPreferences getGlobalPreferences(final Context context) {
        return context.getSharedPreferences("toktv", Context.MODE_PRIVATE);
    }

    /**
     * A separate preference file for each environment id, so data saved under one environment is
     * not seen after switching to another.
     */
    public static SharedPreferences getUserPreferences(final Context context) {
        return context.getSharedPreferences("toktv_" + TokTvEnvironment.getInstance(context).getEnvironmentId(), Context.MODE_PRIVATE);
    }

    /**
     * Logs only when the environment reports debug logging enabled; the three-argument overload
     * below adds the throwable's stack trace under the same check.
     */
    public static void logDebug(final String tag, final String msg) {
        if (TokTvEnvironment.getInstance(appContext).isDebugLogEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void logDebug(final String tag, final String msg, final Throwable tr) {
        if (TokTvEnvironment.getInstance(appContext).isDebugLogEnabled()) {
            Log.d(tag, msg, tr);
        }
    }

}
