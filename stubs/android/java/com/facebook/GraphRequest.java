// Stand-in for a Facebook Graph "me" request: answers from the stand-in's own account, named by the
// system properties toktv.facebook.account (id), toktv.facebook.name and toktv.facebook.email, and
// only for the token the stand-in login issued to that account. Callbacks run on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  private final AccessToken accessToken;
  private final GraphJSONObjectCallback callback;
  private Bundle parameters = new Bundle();

  private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    return new GraphRequest(accessToken, callback);
  }

  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  public void executeAsync() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        String id = System.getProperty("toktv.facebook.account");
        if (id == null || id.isEmpty() || accessToken == null || !accessToken.getToken().equals("fb-stand-in-" + id)) {
          callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Invalid OAuth access token.")));
          return;
        }
        try {
          callback.onCompleted(me(id), new GraphResponse(null));
        } catch (JSONException e) {
          callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
        }
      }
    });
  }

  // The id always comes back; other requested fields only when the account has a value for them.
  private JSONObject me(String id) throws JSONException {
    String name = System.getProperty("toktv.facebook.name");
    String email = System.getProperty("toktv.facebook.email");
    JSONObject me = new JSONObject().put("id", id);
    for (String field : parameters.getString("fields", "id,name").split(",")) {
      field = field.trim();
      if (name != null && field.equals("name")) {
        me.put(field, name.trim());
      } else if (name != null && field.equals("first_name")) {
        // first_name and last_name are cut from toktv.facebook.name at its first run of
        // whitespace. "Alpha Beta Gamma" gives "Alpha" and "Beta Gamma", and a one-word name gives
        // an empty last_name. The Graph API instead returns the profile's own name parts.
        me.put(field, name.trim().split("\\s+", 2)[0]);
      } else if (name != null && field.equals("last_name")) {
        String[] parts = name.trim().split("\\s+", 2);
        me.put(field, parts.length > 1 ? parts[1] : "");
      } else if (email != null && field.equals("email")) {
        me.put(field, email);
      }
    }
    return me;
  }
}
