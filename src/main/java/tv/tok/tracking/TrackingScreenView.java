/*
 * A screen-view analytics record: the ClientRecord fields plus type "screenview" and the screen
 * name, passed to TrackingDispatcher.track.
 */
package tv.tok.tracking;

import org.json.JSONObject;

import tv.tok.analytics2.ClientRecord;

public class TrackingScreenView extends ClientRecord {

  private final String screenName;

  public TrackingScreenView(String screenName) {
    this.screenName = screenName;
  }

  @Override
  public JSONObject toJSON() {
    try {
      JSONObject json = super.toJSON();
      json.put("type", "screenview");
      json.put("screenName", screenName);
      return json;
    } catch (Throwable t) {
      throw new RuntimeException("unexpected exception", t);
    }
  }
}
