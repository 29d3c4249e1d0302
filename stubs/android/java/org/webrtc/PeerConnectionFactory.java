// Stand-in for WebRTC's peer connection factory: creates the stand-in streams, tracks, sources and
// peer connections; no native engine is loaded and no media flows.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

  public static class Options {
  }

  private static Context applicationContext;
  private static String fieldTrials = "";

  private EglBase.Context localEglContext;
  private EglBase.Context remoteEglContext;

  /**
   * Only keeps the application context and ignores the three flags, where WebRTC's does its native
   * setup.
   */
  public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
      boolean initializeVideo, boolean videoHwAcceleration) {
    applicationContext = context.getApplicationContext();
    return applicationContext != null;
  }

  public static void initializeFieldTrials(String fieldTrialsInitString) {
    fieldTrials = fieldTrialsInitString;
  }

  public PeerConnectionFactory(Options options) {
    if (applicationContext == null) {
      throw new IllegalStateException("PeerConnectionFactory.initializeAndroidGlobals was not called");
    }
  }

  public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    this.localEglContext = localEglContext;
    this.remoteEglContext = remoteEglContext;
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
      MediaConstraints constraints, PeerConnection.Observer observer) {
    // The ICE servers and constraints are ignored here, unlike WebRTC's.
    return new PeerConnection(observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(CameraCapturer capturer) {
    return new VideoSource(0);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public void dispose() {
    localEglContext = null;
    remoteEglContext = null;
  }
}
