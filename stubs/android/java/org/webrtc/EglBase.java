// Stand-in for WebRTC's EGL wrapper: holds the shared context object the renderers and the
// factory pass around; no EGL display or GL context is created, since no frames are drawn.
package org.webrtc;

import android.opengl.EGL14;

public abstract class EglBase {

  public static class Context {
    final int[] configAttributes;

    Context(int[] configAttributes) {
      this.configAttributes = configAttributes;
    }
  }

  public static final int[] CONFIG_PLAIN = {
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL14.EGL_NONE
  };

  private Context context;

  EglBase(int[] configAttributes) {
    context = new Context(configAttributes);
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {
    context = null;
  }
}
