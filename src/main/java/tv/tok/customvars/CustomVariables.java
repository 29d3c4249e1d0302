/*
 * Keeps one process-wide map of named string variables, stored as a JSON array of {"name","value"}
 * objects under the "vars" user preference. load merges the stored array into the map. set changes
 * one entry, rewrites the whole preference and forwards the change to the chat client when an
 * instance exists. snapshot hands callers a copy of the map.
 */
package tv.tok.customvars;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.AppConfig;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

public class CustomVariables {
  private static final String logTag = AppConfig.logTag + ".CustomVariablesManager";

  /**
   * Merges the stored list into the map without clearing it first, and skips entries whose name or
   * value is empty. For example, [{"name":"a","value":"1"},{"name":"","value":"2"}] adds only a=1.
   * A malformed array is logged, and any entries read before the error stay in the map.
   */
  public static void load(Context context) {
    String varsStr = AppConfig.getUserPreferences(context).getString("vars", null);

    if (StringUtils.isEmpty(varsStr))
      return;

    try {
      JSONArray varsArr = new JSONArray(varsStr);

      for (int i = 0; i < varsArr.length(); i++) {
        JSONObject varObj = varsArr.getJSONObject(i);

        String varName = varObj.optString("name");
        String varValue = varObj.optString("value");

        if (StringUtils.isEmpty(varName) || StringUtils.isEmpty(varValue))
          continue;

        variables.put(varName, varValue);
      }
    } catch (JSONException e) {
      Log.e(logTag, "error while decoding custom variables list: " + varsStr, e);
    }
  }

  /**
   * Rebuilds the whole preference from the map on every change. apply() updates the in-memory
   * preferences at once and writes them to disk in the background. Its only caller, set, already
   * holds the map's lock.
   */
  private static void save(Context context) {
    JSONArray varsArr = new JSONArray();

    for (Map.Entry<String, String> entry : variables.entrySet()) {
      String name = entry.getKey();
      String value = entry.getValue();

      if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value))
        continue;

      JSONObject varObj = new JSONObject();

      try {
        varObj.put("name", name);
        varObj.put("value", value);
      } catch (JSONException e) {
        Log.e(logTag, "totally unexpected error while generating custom variables JSON string", e);
        continue;
      }

      varsArr.put(varObj);
    }

    SharedPreferences.Editor editor = AppConfig.getUserPreferences(context).edit();
    editor.putString("vars", varsArr.toString());
    editor.apply();
  }

  /**
   * A null value removes the name. A value equal to the one already held returns before any save
   * or client call, so repeating the same set costs nothing.
   */
  public static void set(Context context, String name, String value) {
    synchronized (variables) {
      if (StringUtils.areEqual(value, variables.get(name)))
        return;

      if (value != null)
        variables.put(name, value);
      else
        variables.remove(name);

      save(context);

      TokTvClient client = TokTvClient.getInstance();

      if (client != null)
        client.setCustomVariable(name, value);
    }
  }

  /**
   * Besides holding the variables, this map is the monitor that set and snapshot synchronize on.
   */
  private static final Map<String, String> variables = new HashMap<>();

  /**
   * Copies the entries while holding the lock, so callers can iterate over or modify the result
   * without touching the shared map.
   */
  public static Map<String, String> snapshot() {
    synchronized (variables) {
      Map<String, String> ret = new HashMap<>();
      ret.putAll(variables);
      return ret;
    }
  }
}
