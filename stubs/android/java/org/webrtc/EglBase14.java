// Stand-in for WebRTC's EGL 1.4 wrapper; see EglBase.
package org.webrtc;

import android.os.Build;

public class EglBase14 extends EglBase {

  public EglBase14(EglBase.Context sharedContext, int[] configAttributes) {
    // sharedContext is ignored.
    super(configAttributes);
  }

  public static boolean isEGL14Supported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }
}
