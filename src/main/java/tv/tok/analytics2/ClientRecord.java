package tv.tok.analytics2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for analytics records. toJSON and fromJSON use the same key names, and every field except
 * userId must be present for a record to read back.
 */
public abstract class ClientRecord {

    private String clientId;
    private String userId;
    private String appId;
    private String appPackage;
    private String appVersion;
    private int visitCounter;
    private String userLanguage;
    private String screenResolution;
    private long timestamp;

    String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    String getAppPackage() {
        return appPackage;
    }

    void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    int getVisitCounter() {
        return visitCounter;
    }

    void setVisitCounter(int visitCounter) {
        this.visitCounter = visitCounter;
    }

    String getUserLanguage() {
        return userLanguage;
    }

    void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    String getScreenResolution() {
        return screenResolution;
    }

    void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * Any failure is rethrown unchecked, so callers need not handle JSONException. The userId key
     * is omitted when it is null, and fromJSON reads a missing userId back as null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("clientId", clientId);
            if (userId != null) {
                json.put("userId", userId);
            }
            json.put("appId", appId);
            json.put("appPackage", appPackage);
            json.put("appVersion", appVersion);
            json.put("visitCounter", visitCounter);
            json.put("userLanguage", userLanguage);
            json.put("screenResolution", screenResolution);
            json.put("timestamp", timestamp);
            return json;
        } catch (Throwable t) {
            throw new RuntimeException("unexpected exception", t);
        }
    }

    /**
     * Fills this instance and returns it for chaining. Every key except userId is required; a
     * missing or mistyped key throws partway through, leaving earlier fields already overwritten.
     */
    public ClientRecord fromJSON(JSONObject json) throws JSONException {
        this.clientId = json.getString("clientId");
        this.userId = json.optString("userId", null);
        this.appId = json.getString("appId");
        this.appPackage = json.getString("appPackage");
        this.appVersion = json.getString("appVersion");
        this.visitCounter = json.getInt("visitCounter");
        this.screenResolution = json.getString("screenResolution");
        this.userLanguage = json.getString("userLanguage");
        this.timestamp = json.getLong("timestamp");
        return this;
    }

}
