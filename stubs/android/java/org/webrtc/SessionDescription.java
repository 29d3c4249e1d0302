// Stand-in for WebRTC's session description: an SDP text and its type.
package org.webrtc;

public class SessionDescription {

  public enum Type {
    /**
     * No PRANSWER here, unlike WebRTC.
     */
    OFFER, ANSWER
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
