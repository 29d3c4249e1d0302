// Stand-in for WebRTC's audio track; no audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

  AudioTrack(String id) {
    super(id);
  }
}
