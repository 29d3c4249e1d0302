/*
 * Carries one analytics event (category, action, and an optional label and numeric value) on top
 * of the shared hit fields. It round-trips the event through JSON so it can travel inside a
 * broadcast extra and be rebuilt by the receiver.
 */
package tv.tok.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class EventHit extends Hit {

  private String category;
  private String action;
  private String label;
  private Long value;

  public EventHit(String category, String action, String label, Long value) {
    this.category = category;
    this.action = action;
    this.label = label;
    this.value = value;
  }

  public EventHit(String category, String action, String label) {
    this(category, action, label, null);
  }

  public EventHit(String category, String action) {
    this(category, action, null, null);
  }

  /**
   * The receiver uses this constructor and fills the fields afterwards through fromJson.
   */
  public EventHit() {
  }

  public String getCategory() {
    return category;
  }

  public String getAction() {
    return action;
  }

  public String getLabel() {
    return label;
  }

  public Long getValue() {
    return value;
  }

  @Override
  public JSONObject toJson() {
    try {
      JSONObject jsonEvent = super.toJson();

      jsonEvent.put("category", category);
      jsonEvent.put("action", action);
      // Label and value are left out when null, and fromJson reads their absence back as null.
      if (label != null) {
        jsonEvent.put("label", label);
      }
      if (value != null) {
        jsonEvent.put("value", value);
      }

      return jsonEvent;
    }
    catch (Throwable e) {
      throw new RuntimeException("unexpected exception", e);
    }

  }

  @Override
  public Hit fromJson(JSONObject json) throws JSONException {
    super.fromJson(json);
    
    category = json.getString("category");
    action = json.getString("action");
    label = json.optString("label", null);
    // isNull is true for a missing key as well as for a JSON null, so an event serialized without
    // a value gets null rather than an exception.
    value = json.isNull("value") ? null : json.getLong("value");

    return this;
  }

}
