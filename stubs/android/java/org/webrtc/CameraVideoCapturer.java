// Stand-in for WebRTC's camera capturer interface and its camera events.
package org.webrtc;

public interface CameraVideoCapturer {

  interface CameraEventsHandler {
    void onCameraError(String errorDescription);

    void onCameraDisconnected();

    void onCameraFreezed(String errorDescription);

    void onCameraOpening(String cameraName);

    void onFirstFrameAvailable();

    void onCameraClosed();
  }
}
