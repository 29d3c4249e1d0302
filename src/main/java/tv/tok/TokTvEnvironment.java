/*
 * Resolves, once per process, which backend the SDK talks to and bundles that choice's settings:
 * app id, XMPP host and port, Jeeves host, optional Janus overrides, Axwave key, Google Analytics
 * id and the debug logging switch. getInstance delegates to resolveEnvironment, which asks three
 * sources in order: an environment file on external storage, the "environment" key of the
 * "toktv_environment" preferences, and the toktv_environment string resource. Each reader returns
 * null to hand control to the next one. Each source names one of four ids mapped to the
 * create…Environment factories, and the preferences can also describe a "custom" environment key
 * by key.
 */
package tv.tok;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

public class TokTvEnvironment {

    /**
     * Holds the first resolved environment; null until getInstance runs and never reset
     * afterwards.
     */
    private static TokTvEnvironment instance;

    /**
     * The resolved name differs from the id that selected it: "rel" builds "pro", "rel-china"
     * builds "pro-china", "dev" builds "pre", "dev-china" builds "pre-china", and a custom setup
     * builds "custom-" plus its XMPP host.
     */
    private String environmentId;
    private String appId;
    /**
     * Release environments derive this from a resource flag and the debuggable bit, but it is
     * forced to true when they are chosen by the file or the preferences; pre and custom
     * environments always set it.
     */
    private boolean debugLogEnabled;
    private String xmppHost;
    private int xmppPort;
    /**
     * Always the Jeeves prefix resource, a dot and the XMPP host, unless a custom environment
     * stores its own "jeeves" value.
     */
    private String jeevesHost;
    /**
     * Null in every fixed environment; only a custom environment can fill these, and the port only
     * with a positive int.
     */
    private String janusForcedHost;
    private Integer janusForcedPort;
    private String axwaveApiKey;
    private String gaAccountId;

    /**
     * Private so that instances come only from the factories below, which assign every field.
     */
    private TokTvEnvironment() {
    }

    /**
     * Resolved once and cached for the process; later changes to the file or the preferences take
     * effect only after a restart.
     */
    public static TokTvEnvironment getInstance(Context context) {
        // Once an instance exists the context of later calls is ignored, so a different context
        // cannot change the result.
        if (instance == null) {
            instance = resolveEnvironment(context);
        }
        return instance;
    }

    /**
     * Resolves the environment: forced file first, then stored preference, then the configured resource value.
     */
    private static TokTvEnvironment resolveEnvironment(Context context) {
        TokTvEnvironment env;
        // The assignment inside each condition keeps the first non-null result, and the nesting
        // reads a later source only when every earlier one gave null.
        if ((env = readForcedEnvironmentFile(context)) == null) {
            if ((env = readPreferredEnvironment(context)) == null) {
                // The resource has no fallback behind it, so any id other than the four handled
                // here ends resolution with a RuntimeException thrown out of getInstance.
                String environmentId = context.getString(R.string.toktv_environment);
                if ("rel".equals(environmentId)) {
                    env = createProEnvironment(context);
                }
                else if ("rel-china".equals(environmentId)) {
                    env = createProChinaEnvironment(context);
                }
                else if ("dev".equals(environmentId)) {
                    env = createPreEnvironment(context);
                }
                else if ("dev-china".equals(environmentId)) {
                    env = createPreChinaEnvironment(context);
                }
                else {
                    throw new RuntimeException("Invalid Acme environment, please review the \"toktv_environment\" value in your string XML files. Valid values are \"rel\" and \"dev\", while found value is \"" + environmentId + "\".");
                }
            }
        }
        return env;
    }

    private static TokTvEnvironment readForcedEnvironmentFile(Context context) {
        // Read from external storage as "toktv.<package name>.env". The trimmed contents use the
        // same ids as the resource.
        final File file = new File(Environment.getExternalStorageDirectory(), "toktv." + context.getPackageName() + ".env");
        // A missing or unreadable file skips straight to the preferences without logging anything.
        if (file.exists() && file.canRead()) {
            String value;
            try {
                // The whole file is decoded as UTF-8 and trimmed, so a trailing newline still
                // matches, e.g. contents "dev\n" select the pre environment.
                value = new String(IoUtils.readFileBytes(file), "UTF-8").trim();
            }
            catch (Exception e) {
                e.printStackTrace();
                // A read failure returns null, so the next source is tried.
                return null;
            }
            if ("rel".equals(value)) {
                TokTvEnvironment env = createProEnvironment(context);
                // Release environments chosen here always log in debug mode, whatever the resource
                // flags say.
                env.debugLogEnabled = true; // explicitly override environment config
                return env;
            }
            if ("rel-china".equals(value)) {
                TokTvEnvironment env = createProChinaEnvironment(context);
                env.debugLogEnabled = true; // explicitly override environment config
                return env;
            }
            else if ("dev".equals(value)) {
                return createPreEnvironment(context);
            }
            else if ("dev-china".equals(value)) {
                return createPreChinaEnvironment(context);
            }
            else {
                // An unknown value is only logged; resolution continues with the preferences.
                Log.e(AppConfig.logTag, "invalid force acme environment: " + value);
            }
        }
        return null;
    }

    private static TokTvEnvironment readPreferredEnvironment(Context context) {
        // The "environment" key selects one of the four ids or "custom". An unknown value returns
        // null, and the resource value is used instead.
        SharedPreferences prefs = context.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE);
        // A missing key returns null here, so the resource value decides.
        String envId = prefs.getString("environment", null);
        if (envId == null) {
            return null;
        }
        TokTvEnvironment env;
        if ("rel".equals(envId)) {
            env = createProEnvironment(context);
            // Same forced debug logging as for a release id read from the file.
            env.debugLogEnabled = true; // explicitly override environment config
        }
        else if ("rel-china".equals(envId)) {
            env = createProChinaEnvironment(context);
            env.debugLogEnabled = true; // explicitly override environment config
        }
        else if ("dev".equals(envId)) {
            env = createPreEnvironment(context);
        }
        else if ("dev-china".equals(envId)) {
            env = createPreChinaEnvironment(context);
        }
        else if ("custom".equals(envId)) { // special case, internal use only
            // For "custom", every key is optional except xmppHost. Blank strings count as missing.
            String appId = StringUtils.nullIfEmpty(StringUtils.trim(prefs.getString("appId", null)));
            if (appId == null) {
                // An unset or blank app id falls back to the same resource the fixed environments
                // use.
                appId = context.getString(R.string.toktv_app_id);
            }
            String xmppHost = StringUtils.nullIfEmpty(StringUtils.trim(prefs.getString("xmppHost", null)));
            if (xmppHost == null) {
                Log.w(AppConfig.logTag, "Invalid internal custom xmppHost value (empty or null). Skipping custom environment configuration.");
                // Without a host the whole custom setup is dropped and resolution falls back to
                // the resource value, not to another preference.
                return null;
            }
            // Ports read as non-positive or not stored as an int fall back to the pre port
            // resource.
            int defaultXmppPort = context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre); // let's assume dev port as default
            // Assigned before the try so that the catch path, where getInt threw before assigning,
            // leaves the default in place.
            int xmppPort = defaultXmppPort;
            try {
                xmppPort = prefs.getInt("xmppPort", defaultXmppPort);
                if (xmppPort < 1) {
                    Log.w(AppConfig.logTag, "Invalid internal custom xmppPort value (not positive). Skipping value, assuming default value " + defaultXmppPort + ".");
                    xmppPort = defaultXmppPort;
                }
            }
            catch (Throwable t) {
                Log.w(AppConfig.logTag, "Invalid internal custom xmppPort value (not integer). Skipping value, assuming default value " + defaultXmppPort + ".", t);
            }
            String jeevesHost = StringUtils.nullIfEmpty(StringUtils.trim(prefs.getString("jeeves", null)));
            if (jeevesHost == null) {
                // The default is derived from the XMPP host, e.g. host "chat.example.org" gives
                // "<prefix>.chat.example.org".
                jeevesHost = context.getString(R.string.toktv_jeeves_server_prefix) + "." + xmppHost;
            }
            String janusForcedHost = StringUtils.nullIfEmpty(StringUtils.trim(prefs.getString("janusForcedHost", null)));
            Integer janusForcedPort = null;
            // Only a stored key is considered. A value of the wrong type makes getInt throw before
            // assignment, so the port stays null.
            if (prefs.contains("janusForcedPort")) {
                try {
                    // The -1 default applies only if the key vanishes between contains and getInt,
                    // and the < 1 check rejects it anyway.
                    janusForcedPort = prefs.getInt("janusForcedPort", -1);
                    if (janusForcedPort < 1) {
                        Log.w(AppConfig.logTag, "Invalid internal custom janusForcedPort value (not positive). Skipping value.");
                        janusForcedPort = null;
                    }
                }
                catch (Throwable t) {
                    Log.w(AppConfig.logTag, "Invalid internal custom janusForcedPort value (not integer). Skipping value.", t);
                }
            }
            // Like the Google Analytics id below, a missing Axwave key falls back to the pre
            // resource, so a custom environment pairs with pre credentials.
            String axwaveApiKey = StringUtils.nullIfEmpty(StringUtils.trim(prefs.getString("axwaveApiKey", null)));
            if (axwaveApiKey == null) {
                axwaveApiKey = context.getString(R.string.toktv_axwave_key_pre);
            }
            env = new TokTvEnvironment();
            env.environmentId = "custom-" + xmppHost; // env id includes the xmpp host, so each distinct host gets its own env id
            env.appId = appId;
            // Custom environments always log in debug mode, since this is set directly rather than
            // derived from resource flags.
            env.debugLogEnabled = true;
            env.xmppHost = xmppHost;
            env.xmppPort = xmppPort;
            env.jeevesHost = jeevesHost;
            env.janusForcedHost = janusForcedHost;
            env.janusForcedPort = janusForcedPort;
            env.axwaveApiKey = axwaveApiKey;
            env.gaAccountId = context.getString(R.string.toktv_ga_id_pre); // pre Google Analytics account for custom env
        }
        else {
            // Any other stored value, including an empty string, is logged and ignored, so
            // resolution continues with the resource.
            Log.e(AppConfig.logTag, "invalid force acme environment: " + envId);
            env = null;
        }
        return env;
    }

    /**
     * Release settings all come from the _pro resources; the Janus fields stay null so no override
     * applies.
     */
    private static TokTvEnvironment createProEnvironment(Context context) {
        TokTvEnvironment env = new TokTvEnvironment();
        env.environmentId = "pro";
        env.appId = context.getString(R.string.toktv_app_id);
        // Release logs are on only when the resource flag forces them or the app is debuggable.
        env.debugLogEnabled = context.getResources().getBoolean(R.bool.toktv_force_debug_log) || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        env.xmppHost = context.getString(R.string.toktv_xmpp_server_host_pro);
        env.xmppPort = context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pro);
        // Derived from env.xmppHost, so this line has to stay below the assignment of the host.
        env.jeevesHost = context.getString(R.string.toktv_jeeves_server_prefix) + "." + env.xmppHost;
        env.janusForcedHost = null;
        env.janusForcedPort = null;
        env.axwaveApiKey = context.getString(R.string.toktv_axwave_key_pro);
        env.gaAccountId = context.getString(R.string.toktv_ga_id_pro);
        return env;
    }

    private static TokTvEnvironment createProChinaEnvironment(Context context) {
        TokTvEnvironment env = new TokTvEnvironment();
        env.environmentId = "pro-china";
        env.appId = context.getString(R.string.toktv_app_id);
        env.debugLogEnabled = context.getResources().getBoolean(R.bool.toktv_force_debug_log) || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        env.xmppHost = context.getString(R.string.toktv_xmpp_server_host_pro_china);
        env.xmppPort = context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pro_china);
        env.jeevesHost = context.getString(R.string.toktv_jeeves_server_prefix) + "." + env.xmppHost;
        env.janusForcedHost = null;
        env.janusForcedPort = null;
        // The china variants share the release keys and differ only in XMPP host and port.
        env.axwaveApiKey = context.getString(R.string.toktv_axwave_key_pro);
        env.gaAccountId = context.getString(R.string.toktv_ga_id_pro);
        return env;
    }

    /**
     * Pre environments turn debug logging on unconditionally, whatever the build flags, and read
     * the _pre resources.
     */
    private static TokTvEnvironment createPreEnvironment(Context context) {
        TokTvEnvironment env = new TokTvEnvironment();
        env.environmentId = "pre";
        env.appId = context.getString(R.string.toktv_app_id);
        env.debugLogEnabled = true;
        env.xmppHost = context.getString(R.string.toktv_xmpp_server_host_pre);
        env.xmppPort = context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre);
        env.jeevesHost = context.getString(R.string.toktv_jeeves_server_prefix) + "." + env.xmppHost;
        env.janusForcedHost = null;
        env.janusForcedPort = null;
        env.axwaveApiKey = context.getString(R.string.toktv_axwave_key_pre);
        env.gaAccountId = context.getString(R.string.toktv_ga_id_pre);
        return env;
    }

    /**
     * Differs from createPreEnvironment only in the id and in the china XMPP host and port
     * resources.
     */
    private static TokTvEnvironment createPreChinaEnvironment(Context context) {
        TokTvEnvironment env = new TokTvEnvironment();
        env.environmentId = "pre-china";
        env.appId = context.getString(R.string.toktv_app_id);
        env.debugLogEnabled = true;
        env.xmppHost = context.getString(R.string.toktv_xmpp_server_host_pre_china);
        env.xmppPort = context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre_china);
        env.jeevesHost = context.getString(R.string.toktv_jeeves_server_prefix) + "." + env.xmppHost;
        env.janusForcedHost = null;
        env.janusForcedPort = null;
        env.axwaveApiKey = context.getString(R.string.toktv_axwave_key_pre);
        env.gaAccountId = context.getString(R.string.toktv_ga_id_pre);
        return env;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getAppId() {
        return appId;
    }

    public String getXmppHost() {
        return xmppHost;
    }

    public boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public String getJeevesHost() {
        return jeevesHost;
    }

    public String getJanusForcedHost() {
        return janusForcedHost;
    }

    /**
     * null means no override; only the "custom" environment can set one.
     */
    public boolean hasJanusForcedHost() {
        return janusForcedHost != null;
    }

    public Integer getJanusForcedPort() {
        return janusForcedPort;
    }

    /**
     * True only for a custom environment whose stored janusForcedPort was a positive int.
     */
    public boolean hasJanusForcedPort() {
        return janusForcedPort != null;
    }

    public String getGaAccountId() {
        return gaAccountId;
    }

    @Override
    public String toString() {
        // Lists every field, so the whole resolved configuration shows in one string.
        return "TokTvEnvironment{" +
                "id='" + environmentId + '\'' +
                ", appId='" + appId + '\'' +
                ", xmppHost='" + xmppHost + '\'' +
                ", debugLogEnabled=" + debugLogEnabled +
                ", xmppPort=" + xmppPort +
                ", jeeves='" + jeevesHost + '\'' +
                ", janusForcedHost='" + janusForcedHost + '\'' +
                ", janusForcedPort=" + janusForcedPort +
                ", axwaveApiKey='" + axwaveApiKey + '\'' +
                ", gaAccountId='" + gaAccountId + '\'' +
                '}';
    }
}
