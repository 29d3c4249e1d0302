// Stand-in for WebRTC's camera capturer: reports the camera opening and closing to its events
// handler; the camera is not opened and no frames are captured.
package org.webrtc;

public abstract class CameraCapturer implements CameraVideoCapturer {

  private final String cameraName;
  private final CameraEventsHandler eventsHandler;
  private boolean capturing;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
  }

  public synchronized void startCapture(int width, int height, int framerate) {
    if (!capturing) {
      capturing = true;
      // The event fires synchronously on the caller's thread rather than on WebRTC's camera
      // thread, and no first frame follows.
      eventsHandler.onCameraOpening(cameraName);
    }
  }

  public synchronized void stopCapture() {
    if (capturing) {
      capturing = false;
      eventsHandler.onCameraClosed();
    }
  }

  public void dispose() {
    stopCapture();
  }
}
