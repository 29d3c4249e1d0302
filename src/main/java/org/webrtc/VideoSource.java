/*
 * A MediaSource whose adaptOutputFormat passes the requested width, height and frame rate, with
 * the inherited handle, to native code.
 */
package org.webrtc;

public class VideoSource extends MediaSource {

  public VideoSource(long nativeSource) {
    super(nativeSource);
  }

  public void adaptOutputFormat(int width, int height, int fps) {
    nativeAdaptOutputFormat(nativeSource, width, height, fps);
  }

  private static native void nativeAdaptOutputFormat(
      long source, int width, int height, int fps);
}
