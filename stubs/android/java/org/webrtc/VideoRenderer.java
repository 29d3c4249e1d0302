// Stand-in for WebRTC's (older API) video renderer: a frame sink wrapper; no frames flow.
package org.webrtc;

public class VideoRenderer {

  public interface Callbacks {
    void renderFrame(I420Frame frame);
  }

  public static class I420Frame {
    public int width;
    public int height;
    public int rotationDegree;

    public int rotatedWidth() {
      return rotationDegree % 180 == 0 ? width : height;
    }

    public int rotatedHeight() {
      return rotationDegree % 180 == 0 ? height : width;
    }
  }

  final Callbacks callbacks;

  /**
   * Only keeps the callbacks; WebRTC's also wraps them in a native renderer.
   */
  public VideoRenderer(Callbacks callbacks) {
    this.callbacks = callbacks;
  }
}
