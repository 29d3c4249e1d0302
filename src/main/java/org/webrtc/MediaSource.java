/*
 * Wraps a native media source handle: state() and dispose() pass the stored pointer to native
 * code, and dispose skips a zero handle.
 */
package org.webrtc;

public class MediaSource {
  public enum State {
    INITIALIZING, LIVE, ENDED, MUTED
  }

  final long nativeSource;

  public MediaSource(long nativeSource) {
    this.nativeSource = nativeSource;
  }

  private static native State nativeState(long pointer);

  public State state() {
    return nativeState(nativeSource);
  }

  public void dispose() {
    if (nativeSource != 0) {
      free(nativeSource);
    }
  }

  private static native void free(long nativeSource);
}
