// Stand-in for WebRTC's EGL renderer: keeps the surface, mirror, aspect and frame-rate settings and
// accounts for frames handed to it; it draws nothing, as no GL context exists and no frames flow.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.util.Log;

public class EglRenderer {

  private static final String TAG = "EglRenderer";

  private final String name;
  private final Object lock = new Object();
  private EglBase.Context eglContext;
  private SurfaceTexture surface;
  private boolean mirror;
  private float layoutAspectRatio;
  private long minRenderPeriodNs;
  private long nextFrameTimeNs;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      // configAttributes and the drawer are ignored, and no render thread is started.
      eglContext = sharedContext;
    }
  }

  public void release() {
    synchronized (lock) {
      eglContext = null;
      surface = null;
    }
  }

  public void createEglSurface(SurfaceTexture surfaceTexture) {
    synchronized (lock) {
      surface = surfaceTexture;
    }
  }

  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      surface = null;
    }
    // The callback runs at once on the caller's thread, whereas WebRTC's renderer runs it after
    // releasing the surface on its render thread.
    completionCallback.run();
  }

  public void setMirror(boolean mirror) {
    synchronized (lock) {
      this.mirror = mirror;
    }
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {
    synchronized (lock) {
      this.layoutAspectRatio = layoutAspectRatio;
    }
  }

  public void setFpsReduction(float fps) {
    synchronized (lock) {
      minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1000000000L / fps);
    }
  }

  public void renderFrame(VideoRenderer.I420Frame frame) {
    synchronized (lock) {
      long now = System.nanoTime();
      if (eglContext == null || surface == null || now < nextFrameTimeNs) {
        return;
      }
      nextFrameTimeNs = minRenderPeriodNs == Long.MAX_VALUE ? Long.MAX_VALUE : now + minRenderPeriodNs;
      Log.d(TAG, name + "frame " + frame.rotatedWidth() + "x" + frame.rotatedHeight()
          + (mirror ? " mirrored" : "") + " in aspect " + layoutAspectRatio);
    }
  }
}
