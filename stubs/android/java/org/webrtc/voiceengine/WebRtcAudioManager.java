// Stand-in for WebRTC's audio device settings; the stand-in engine plays and records no audio.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

  private static boolean blacklistDeviceForOpenSLESUsage;

  public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    blacklistDeviceForOpenSLESUsage = enable;
  }
}
