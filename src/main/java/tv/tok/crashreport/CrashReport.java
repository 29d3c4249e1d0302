/*
 * Holds one crash record (device, OS, app and SDK identifiers, the stack trace text, a timestamp
 * and an optional user) and converts it to and from a flat JSON object. Reports are filled through
 * setters. toJson writes them for storage or upload. fromJson rebuilds a report from that text by
 * overwriting the fields of an existing instance.
 */
package tv.tok.crashreport;

import org.json.JSONException;
import org.json.JSONObject;

class CrashReport {
    private long timestamp;
    private String user;
    private String deviceBrand;
    private String deviceModel;
    private String osName;
    private String osVersion;
    private String appId;
    private String appVersion;
    private String sdkVersion;
    private String stackTrace;

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * This is the only getter. CrashReporter compares its value with the running SDK's string to
     * decide whether a saved report is still sent.
     */
    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * This text is for debugging only and is not used for storage; user is printed without quotes.
     */
    @Override
    public String toString() {
        return "Report{" +
                "deviceBrand='" + deviceBrand + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", osName='" + osName + '\'' +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", stackTrace='" + stackTrace + '\'' +
                ", timestamp=" + timestamp +
                ", user=" + user +
                '}';
    }

    /**
     * Every field except user is always put. user is added only when it is set, so the key is
     * absent for anonymous crashes. Any failure is rethrown unchecked, so callers need no
     * JSONException handling.
     */
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("timestamp", timestamp);
            obj.put("deviceBrand", deviceBrand);
            obj.put("deviceModel", deviceModel);
            obj.put("osName", osName);
            obj.put("osVersion", osVersion);
            obj.put("appId", appId);
            obj.put("appVersion", appVersion);
            obj.put("sdkVersion", sdkVersion);
            obj.put("stackTrace", stackTrace);
            if(user != null) obj.put("user", user);
            return obj.toString();
        } catch(Throwable err) {
            throw new RuntimeException("unexpected exception", err);
        }
    }

    /**
     * Mutates and returns this instance rather than building a new one. timestamp and the eight
     * string keys are required: getLong and getString throw JSONException when one is missing.
     * user falls back to null when absent.
     */
    public CrashReport fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        this.timestamp = obj.getLong("timestamp");
        this.deviceBrand = obj.getString("deviceBrand");
        this.deviceModel = obj.getString("deviceModel");
        this.osName = obj.getString("osName");
        this.osVersion = obj.getString("osVersion");
        this.appId = obj.getString("appId");
        this.appVersion = obj.getString("appVersion");
        this.sdkVersion = obj.getString("sdkVersion");
        this.stackTrace = obj.getString("stackTrace");
        this.user = obj.optString("user", null);
        return this;
    }
}
