// Stand-in for WebRTC's audio source: no native source behind it, no audio is captured.
package org.webrtc;

public class AudioSource extends MediaSource {

  AudioSource() {
    super(0);
  }
}
