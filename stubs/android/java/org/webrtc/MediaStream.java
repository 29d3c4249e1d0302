// Stand-in for WebRTC's media stream: a label and its tracks; no media flows.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {

  public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
  public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
  final String label;

  MediaStream(String label) {
    this.label = label;
  }

  /**
   * This returns nothing, while WebRTC's addTrack returns a boolean.
   */
  public void addTrack(AudioTrack track) {
    audioTracks.add(track);
  }

  public void addTrack(VideoTrack track) {
    videoTracks.add(track);
  }

  @Override
  public String toString() {
    return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
