// Stand-in for WebRTC's renderer helpers: renderer events, drawer type and the layout measure.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {

  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  /**
   * Empty here; WebRTC's declares the draw and release methods.
   */
  public interface GlDrawer {
  }

  /**
   * No SCALE_ASPECT_BALANCED here, unlike WebRTC.
   */
  public enum ScalingType {
    SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
  }

  public static class VideoLayoutMeasure {
    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;

    public void setScalingType(ScalingType scalingType) {
      this.scalingType = scalingType;
    }

    // No frame yet gives 0x0; otherwise the frame is fitted into (or fills) the allowed size.
    public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
      int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
      int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
      if (frameWidth == 0 || frameHeight == 0) {
        return new Point(0, 0);
      }
      if (scalingType == ScalingType.SCALE_ASPECT_FILL) {
        return new Point(maxWidth, maxHeight);
      }
      float scale = Math.min(maxWidth / (float) frameWidth, maxHeight / (float) frameHeight);
      return new Point(Math.round(frameWidth * scale), Math.round(frameHeight * scale));
    }
  }
}
