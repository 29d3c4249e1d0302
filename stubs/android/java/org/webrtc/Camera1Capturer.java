// Stand-in for WebRTC's Camera1 capturer; see CameraCapturer.
package org.webrtc;

public class Camera1Capturer extends CameraCapturer {

  public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
    // captureToTexture is ignored.
    super(cameraName, eventsHandler);
  }
}
