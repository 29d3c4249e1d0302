/*
 * Adds a screen name to the shared hit fields and round-trips it through JSON under the key
 * screenName.
 */
package tv.tok.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenViewHit extends Hit {
  
  private String screenName;
  
  public ScreenViewHit(String screenName) {
    this.screenName = screenName;
  }

  /**
   * The receiver builds this no-argument form and then fills it from JSON.
   */
  public ScreenViewHit() {
  }

  public String getScreenName() {
    return screenName;
  }

  @Override
  public JSONObject toJson() {
    try {
      JSONObject jsonEvent = super.toJson();
      
      jsonEvent.put("screenName", screenName);
      
      return jsonEvent;
    }
    catch (Throwable e) {
      throw new RuntimeException("unexpected exception", e);
    }
  }

  @Override
  public Hit fromJson(JSONObject json) throws JSONException {
    super.fromJson(json);

    screenName = json.getString("screenName");
    
    return this;
  }
  
}
