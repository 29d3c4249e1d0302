// Stand-in for WebRTC's EGL 1.0 wrapper; see EglBase.
package org.webrtc;

public class EglBase10 extends EglBase {

  public EglBase10(EglBase.Context sharedContext, int[] configAttributes) {
    // sharedContext is ignored.
    super(configAttributes);
  }
}
