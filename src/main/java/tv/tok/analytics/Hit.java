/*
 * Holds the fields every hit shares: tracking id, client id, app identifiers, version, timestamp
 * and numbered custom dimensions. It serializes them to and from a JSON object that subclasses
 * extend with their own keys. The tracker fills these fields through the package-private setters,
 * and toJson produces the payload placed in a broadcast. On the receiving side, fromJson rebuilds
 * the hit before the sender reads the getters.
 */
package tv.tok.analytics;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Hit {

  private String appId;
  private String clientId;
  private String appName;
  private String appName2;
  private String appVersion;
  private long timestamp;

  @SuppressLint("UseSparseArrays")
  private final Map<Integer, String> customDimensions = new HashMap<>();

  String getTrackingId() {
    return appId;
  }

  void setTrackingId(String trackingId) {
    this.appId = trackingId;
  }

  String getClientId() {
    return clientId;
  }

  void setClientId(String clientId) {
    this.clientId = clientId;
  }

  void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * getAppId and setAppId use the field appName, and getAppName and setAppName use appName2;
   * toJson and fromJson keep the same pairing under the keys appId and appName.
   */
  String getAppId() {
    return appName;
  }

  void setAppId(String appId) {
    this.appName = appId;
  }

  String getAppName() {
    return appName2;
  }

  void setAppName(String appName) {
    this.appName2 = appName;
  }

  String getAppVersion() {
    return appVersion;
  }

  void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  Map<Integer, String> getCustomDimensions() {
    return customDimensions;
  }

  /**
   * Setting the same index again replaces the earlier value.
   */
  public void setCustomDimension(int index, String dimension) {
    customDimensions.put(index, dimension);
  }

  public JSONObject toJson() {
    try {
      JSONObject json = new JSONObject();

      json.put("trackingId", appId);
      json.put("clientId", clientId);
      json.put("appId", appName);
      json.put("appName", appName2);
      json.put("appVersion", appVersion);
      json.put("timestamp", timestamp);

      // Dimensions are written as an array of index/value objects so the integer keys survive;
      // array order follows HashMap iteration and carries no meaning.
      JSONArray jsonCustomDimensions = new JSONArray();
      int index = 0;

      for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
        int dimensionIndex = entry.getKey();
        String dimensionValue = entry.getValue();

        JSONObject dimension = new JSONObject();

        dimension.put("index", dimensionIndex);
        dimension.put("value", dimensionValue);

        jsonCustomDimensions.put(index++, dimension);
      }

      json.put("customDimensions", jsonCustomDimensions);
      return json;
    }
    catch (Throwable e) {
      throw new RuntimeException("unexpected exception", e);
    }
  }

  public Hit fromJson(JSONObject json) throws JSONException {
    this.appId = json.getString("trackingId");
    this.clientId = json.getString("clientId");
    this.appName = json.getString("appId");
    this.appName2 = json.getString("appName");
    this.appVersion = json.getString("appVersion");
    this.timestamp = json.getLong("timestamp");

    JSONArray jsonDimensions = json.getJSONArray("customDimensions");

    for (int i = 0; i < jsonDimensions.length(); ++i) {
      JSONObject jsonDimension = jsonDimensions.getJSONObject(i);
      int dimensionIndex = jsonDimension.getInt("index");
      String dimensionValue = jsonDimension.getString("value");
      // Entries are added to the existing map, so calling fromJson on a hit that already has
      // dimensions merges them, with the JSON value winning on equal indices.
      customDimensions.put(dimensionIndex, dimensionValue);
    }

    return this;
  }
}
