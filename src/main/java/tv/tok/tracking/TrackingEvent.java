/*
 * An analytics event record: the ClientRecord fields plus type "event", a category, an action, and
 * an optional label and numeric value. It is passed to TrackingDispatcher.track like any other
 * record.
 */
package tv.tok.tracking;

import org.json.JSONObject;

import tv.tok.analytics2.ClientRecord;

public class TrackingEvent extends ClientRecord {

  private final String category;
  private final String action;
  private final String label;
  private final Long value;

  public TrackingEvent(String category, String action, String label, Long value) {
    this.category = category;
    this.action = action;
    this.label = label;
    this.value = value;
  }

  public TrackingEvent(String category, String action, String label) {
    this(category, action, label, null);
  }

  public TrackingEvent(String category, String action) {
    this(category, action, null, null);
  }

  /**
   * Null label and value are left out.
   */
  @Override
  public JSONObject toJSON() {
    try {
      JSONObject json = super.toJSON();
      json.put("type", "event");
      json.put("category", category);
      json.put("action", action);
      json.put("label", label);
      json.put("value", value);
      return json;
    } catch (Throwable t) {
      // JSON errors are rethrown unchecked. TrackingDispatcher.track calls toJSON outside its try
      // block, so such an error reaches the caller of track.
      throw new RuntimeException("unexpected exception", t);
    }
  }
}
