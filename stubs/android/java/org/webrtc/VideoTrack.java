// Stand-in for WebRTC's video track: keeps its renderers; no frames flow to them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {

  private final List<VideoRenderer> renderers = new ArrayList<>();

  VideoTrack(String id) {
    super(id);
  }

  public void addRenderer(VideoRenderer renderer) {
    // Only listed here; WebRTC's also attaches it natively so frames reach it.
    renderers.add(renderer);
  }

  public void removeRenderer(VideoRenderer renderer) {
    renderers.remove(renderer);
  }
}
