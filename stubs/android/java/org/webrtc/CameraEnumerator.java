// Stand-in for WebRTC's camera enumerator interface.
package org.webrtc;

public interface CameraEnumerator {

  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);
}
