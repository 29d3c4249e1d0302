/*
 * Turns a rebuilt hit into form-encoded parameters and posts them to the given endpoint in one
 * blocking HTTP request, throwing on any failure so the caller can retry. Screen views and events
 * share the base and custom-dimension parameters and differ only in the hit type and their own
 * fields. Each call builds a fresh parameter map, so nothing is shared between sends.
 */
package tv.tok.analytics;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

class HitSender {

  /**
   * Checks each hit subclass in turn; a Hit of any other type matches neither branch, and nothing
   * is sent.
   */
  public static void send(Hit hit, String endpointUrl) throws Exception {
    if (hit instanceof ScreenViewHit) {
      sendScreenView((ScreenViewHit) hit, endpointUrl);
    }
    if (hit instanceof EventHit) {
      sendEvent((EventHit) hit, endpointUrl);
    }
  }
  
  private static void sendScreenView(ScreenViewHit screenView, String endpointUrl) throws Exception {

    Map<String, String> params = new HashMap<>();

    addBaseParams(params, screenView);

    params.put("t", "screenview");
    // The screen name goes under the key cd, while custom dimensions use cd followed by their
    // index, so index 1 becomes cd1.
    params.put("cd", screenView.getScreenName());

    addCustomDimensions(screenView, params);

    post(endpointUrl, params);

  }

  private static void sendEvent(EventHit event, String endpointUrl) throws Exception {

    Map<String, String> params = new HashMap<>();

    addBaseParams(params, event);

    params.put("t", "event");
    // Each event field is sent only when set, so a null label or value adds no key.
    if (event.getCategory() != null) {
      params.put("ec", event.getCategory());
    }
    if (event.getAction() != null) {
      params.put("ea", event.getAction());
    }
    if (event.getLabel() != null) {
      params.put("el", event.getLabel());
    }
    if (event.getValue() != null) {
      params.put("ev", String.valueOf(event.getValue()));
    }

    addCustomDimensions(event, params);

    post(endpointUrl, params);
  }

  private static void addBaseParams(Map<String, String> params, Hit hit) {

    params.put("v", "1");
    params.put("tid", hit.getTrackingId());
    params.put("cid", hit.getClientId());
    params.put("av", hit.getAppVersion());
    params.put("an", hit.getAppName());
    params.put("aid", hit.getAppId());
    // The language comes from the device locale at send time, not when the hit was created, so a
    // retry after a locale change reports the new language.
    params.put("ul", Locale.getDefault().getLanguage());
    
  }
  
  private static void addCustomDimensions(Hit hit, Map<String, String> params) {
    Map<Integer, String> customDimensions = hit.getCustomDimensions();
    if (customDimensions != null && !customDimensions.isEmpty()) {
      for (int index : customDimensions.keySet()) {
        params.put("cd"+String.valueOf(index), customDimensions.get(index));
      }
    }
  }

  private static void post(String url, Map<String, String> params) throws InterruptedException, IOException {

    BufferedWriter writer = null;
    String requestBody = null;

    // With no parameters, the body stays null and the POST goes out with no body and no
    // Content-Type.
    if (params != null && params.size() > 0) {
      StringBuilder builder = new StringBuilder();
      Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
      while (iter.hasNext()) {
        if (builder.length() > 0) {
          builder.append('&');
        }

        Map.Entry<String, String> entry = iter.next();

        if (entry.getValue() == null) {
          Log.i("GASender", "request param "+entry.getKey()+" "+entry.getValue());
        }

        // Keys and values are URL-encoded as UTF-8 and joined as key=value pairs separated by '&';
        // their order follows HashMap iteration.
        builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        builder.append('=');
        builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

      }

      requestBody = builder.toString();
    }

    String userAgentString = System.getProperty("http.agent");

    HttpURLConnection.setFollowRedirects(true);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

    connection.setConnectTimeout(20000);
    connection.setReadTimeout(30000);
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("User-Agent", userAgentString);
    connection.setRequestProperty("Cache-Control", "max-age=0");

    if (requestBody != null) {
      connection.setRequestProperty(
          "Content-Type",
          "application/x-www-form-urlencoded");

      try {
        writer = new BufferedWriter(
            new OutputStreamWriter(connection.getOutputStream()));

        writer.write(requestBody);
        writer.flush();
      }
      
      finally {
        if (writer != null) {
          try {
            writer.close();
          }
          catch (Throwable ignore) {
          }
        }
      }
    }

    // Reading the response code completes the request. Any status other than 200, including other
    // 2xx codes, becomes an IOException, which the receiver treats as a failed attempt.
    int responseCode = connection.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new IOException("response code " + responseCode);
    }
  }

}
