// Stand-in for WebRTC's media track: an id and an enabled flag; no media flows.
package org.webrtc;

public class MediaStreamTrack {

  final String id;
  boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  /**
   * This returns nothing, while WebRTC's setEnabled returns a boolean.
   */
  public void setEnabled(boolean enable) {
    enabled = enable;
  }

  public boolean enabled() {
    return enabled;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + id + (enabled ? "" : ", disabled") + "]";
  }
}
