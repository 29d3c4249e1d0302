// Stand-in for WebRTC's peer connection, without the native media engine: offers and answers are
// SDP text made from the added streams and the constraints; setting descriptions moves the
// signaling state, reports remote streams named in the remote SDP, gathers one host candidate per
// media section and then reports ICE connected. No sockets are opened and no media flows.
package org.webrtc;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote candidates cannot be added here, because the class has no addIceCandidate, which WebRTC's
 * PeerConnection offers.
 */
public class PeerConnection {

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, FAILED
  }

  public enum IceGatheringState {
    NEW, GATHERING, COMPLETE
  }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
  }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  /**
   * These short fixed codec lists carry no rtcp-fb lines. WebRTC offers whatever its engine
   * supports, with more codecs and feedback lines.
   */
  private static final String[] AUDIO_CODECS = {"a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1",
      "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000"};
  private static final String[] VIDEO_CODECS = {"a=rtpmap:96 VP8/90000", "a=rtpmap:100 H264/90000",
      "a=fmtp:100 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"};
  private static final Pattern MSID = Pattern.compile("^a=(?:ssrc:\\d+ )?msid:(\\S+) (\\S+)$");
  private static final Random random = new SecureRandom();

  private final Observer observer;
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private final long sessionId = random.nextLong() & Long.MAX_VALUE;
  private final String fingerprint;
  private int sessionVersion;
  private String iceUfrag;
  private String icePwd;
  private String gatheredUfrag;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;

  PeerConnection(Observer observer) {
    this.observer = observer;
    // The fingerprint is made of random bytes, not the SHA-256 hash of a DTLS certificate as in
    // WebRTC. No certificate exists, so nothing can verify it.
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      hex.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
    }
    fingerprint = hex.toString();
    newIceCredentials();
  }

  public synchronized SignalingState signalingState() {
    return signalingState;
  }

  public synchronized IceGatheringState iceGatheringState() {
    return iceGatheringState;
  }

  public synchronized SessionDescription getLocalDescription() {
    return localDescription;
  }

  /**
   * This returns nothing, unlike WebRTC's boolean addStream, and onRenegotiationNeeded fires
   * synchronously on the caller's thread.
   */
  public synchronized void addStream(MediaStream stream) {
    localStreams.add(stream);
    observer.onRenegotiationNeeded();
  }

  public synchronized void removeStream(MediaStream stream) {
    if (localStreams.remove(stream)) {
      observer.onRenegotiationNeeded();
    }
  }

  /**
   * Every SdpObserver and Observer callback in this class runs synchronously on the calling thread
   * while this object's lock is held. WebRTC calls them later on its signaling thread. Code that
   * expects the call to return before its callback will see the callback first.
   */
  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState == SignalingState.CLOSED) {
      sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
      return;
    }
    if (constraints.isTrue("IceRestart")) {
      newIceCredentials();
    }
    List<String> mids = new ArrayList<>();
    StringBuilder media = new StringBuilder();
    for (String kind : new String[] {"audio", "video"}) {
      boolean send = hasLocalTrack(kind);
      boolean receive = constraints.isTrue(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
      if (send || receive) {
        String[] codecs = kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS;
        appendMedia(media, kind, kind, Arrays.asList(codecs), direction(send, receive), "actpass");
        mids.add(kind);
      }
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, session(mids, media)));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
      return;
    }
    List<String> mids = new ArrayList<>();
    StringBuilder media = new StringBuilder();
    // Codecs are matched by name alone; clock rate, channels and fmtp parameters such as the H.264
    // profile are not compared, while WebRTC compares them.
    List<List<String>> offered = sections(remoteDescription.description);
    for (List<String> section : offered.subList(1, offered.size())) {
      String[] mLine = section.get(0).split(" ");
      String kind = mLine[0].substring(2);
      String mid = attribute(section, "mid", kind);
      List<String> codecLines = new ArrayList<>();
      for (int i = 3; i < mLine.length; i++) {
        String rtpmap = line(section, "a=rtpmap:" + mLine[i] + " ");
        if (rtpmap != null && isSupported(kind, rtpmap)) {
          codecLines.add(rtpmap);
          String fmtp = line(section, "a=fmtp:" + mLine[i] + " ");
          if (fmtp != null) {
            codecLines.add(fmtp);
          }
        }
      }
      if (codecLines.isEmpty()) {
        media.append(mLine[0]).append(" 0 ").append(TextUtils.join(" ", Arrays.copyOfRange(mLine, 2, mLine.length)))
            .append("\r\na=mid:").append(mid).append("\r\n");
        continue;
      }
      String remote = direction(section);
      boolean send = (remote.equals("sendrecv") || remote.equals("recvonly")) && hasLocalTrack(kind);
      boolean receive = remote.equals("sendrecv") || remote.equals("sendonly");
      appendMedia(media, kind, mid, codecLines, direction(send, receive), "active");
      mids.add(mid);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, session(mids, media)));
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = nextState(sdp, true);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: Called in wrong state: " + signalingState);
      return;
    }
    localDescription = sdp;
    setSignalingState(next);
    sdpObserver.onSetSuccess();
    gatherCandidates();
    connectIfNegotiated();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = nextState(sdp, false);
    if (next == null) {
      sdpObserver.onSetFailure("Failed to set remote " + (sdp == null ? "" : sdp.type) + " sdp: Called in wrong state: "
          + signalingState + " or SessionDescription is invalid");
      return;
    }
    remoteDescription = sdp;
    setSignalingState(next);
    updateRemoteStreams();
    sdpObserver.onSetSuccess();
    connectIfNegotiated();
  }

  public synchronized void dispose() {
    if (signalingState != SignalingState.CLOSED) {
      localStreams.clear();
      remoteStreams.clear();
      setSignalingState(SignalingState.CLOSED);
    }
  }

  private SignalingState nextState(SessionDescription sdp, boolean local) {
    // Only the "v=0" prefix is checked; WebRTC parses the whole SDP and rejects malformed
    // descriptions.
    if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
      return null;
    }
    SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState haveOtherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == haveOffer)) {
      return haveOffer;
    }
    if (sdp.type == SessionDescription.Type.ANSWER && signalingState == haveOtherOffer) {
      return SignalingState.STABLE;
    }
    return null;
  }

  private void setSignalingState(SignalingState state) {
    signalingState = state;
    observer.onSignalingChange(state);
  }

  // Streams are named by the msid lines of the sending media sections; sections without one go to
  // the "default" stream.
  private void updateRemoteStreams() {
    Map<String, MediaStream> streams = new LinkedHashMap<>();
    List<List<String>> sections = sections(remoteDescription.description);
    for (List<String> section : sections.subList(1, sections.size())) {
      String direction = direction(section);
      if (section.get(0).split(" ")[1].equals("0") || !(direction.equals("sendrecv") || direction.equals("sendonly"))) {
        continue;
      }
      String kind = section.get(0).substring(2, section.get(0).indexOf(' '));
      String label = "default";
      String trackId = "default" + kind.charAt(0) + "0";
      for (String line : section) {
        Matcher matcher = MSID.matcher(line);
        if (matcher.matches()) {
          label = matcher.group(1);
          trackId = matcher.group(2);
          break;
        }
      }
      MediaStream stream = remoteStreams.containsKey(label) ? remoteStreams.get(label) : streams.get(label);
      if (stream == null) {
        stream = new MediaStream(label);
      }
      if (!remoteStreams.containsKey(label)) {
        if (kind.equals("audio")) {
          stream.addTrack(new AudioTrack(trackId));
        } else if (kind.equals("video")) {
          stream.addTrack(new VideoTrack(trackId));
        }
      }
      streams.put(label, stream);
    }
    for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
      if (!streams.containsKey(stream.label)) {
        remoteStreams.remove(stream.label);
        observer.onRemoveStream(stream);
      }
    }
    for (MediaStream stream : streams.values()) {
      if (remoteStreams.put(stream.label, stream) == null) {
        observer.onAddStream(stream);
      }
    }
  }

  // Gathers once per set of local ICE credentials: one host candidate per accepted media section.
  private void gatherCandidates() {
    List<List<String>> sections = sections(localDescription.description);
    String ufrag = attribute(sections.get(sections.size() - 1), "ice-ufrag", null);
    if (ufrag == null || ufrag.equals(gatheredUfrag)) {
      return;
    }
    gatheredUfrag = ufrag;
    iceGatheringState = IceGatheringState.GATHERING;
    observer.onIceGatheringChange(iceGatheringState);
    String address = hostAddress();
    int port = 49152 + random.nextInt(16384);
    for (int index = 1; index < sections.size(); index++) {
      List<String> section = sections.get(index);
      if (!section.get(0).split(" ")[1].equals("0")) {
        observer.onIceCandidate(new IceCandidate(attribute(section, "mid", null), index - 1,
            "candidate:1 1 udp 2122260223 " + address + " " + port + " typ host generation 0"));
      }
    }
    iceGatheringState = IceGatheringState.COMPLETE;
    observer.onIceGatheringChange(iceGatheringState);
  }

  private void connectIfNegotiated() {
    if (signalingState == SignalingState.STABLE && localDescription != null && remoteDescription != null
        && iceGatheringState == IceGatheringState.COMPLETE && iceConnectionState != IceConnectionState.CONNECTED) {
      // The state passes through CHECKING to CONNECTED at once, with no connectivity checks.
      // WebRTC reports CONNECTED only after a check against the remote candidates succeeds.
      iceConnectionState = IceConnectionState.CHECKING;
      observer.onIceConnectionChange(iceConnectionState);
      iceConnectionState = IceConnectionState.CONNECTED;
      observer.onIceConnectionChange(iceConnectionState);
      observer.onIceConnectionReceivingChange(true);
    }
  }

  private void newIceCredentials() {
    iceUfrag = token(4);
    icePwd = token(24);
  }

  private boolean hasLocalTrack(String kind) {
    for (MediaStream stream : localStreams) {
      if (!tracks(stream, kind).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static List<? extends MediaStreamTrack> tracks(MediaStream stream, String kind) {
    return kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
  }

  private static boolean isSupported(String kind, String rtpmap) {
    String codec = rtpmap.substring(rtpmap.indexOf(' ') + 1).split("/")[0];
    for (String line : kind.equals("audio") ? AUDIO_CODECS : VIDEO_CODECS) {
      if (line.startsWith("a=rtpmap:") && line.substring(line.indexOf(' ') + 1).split("/")[0].equalsIgnoreCase(codec)) {
        return true;
      }
    }
    return false;
  }

  private void appendMedia(StringBuilder sdp, String kind, String mid, List<String> codecLines, String direction, String setup) {
    StringBuilder payloads = new StringBuilder();
    for (String line : codecLines) {
      if (line.startsWith("a=rtpmap:")) {
        payloads.append(' ').append(line.substring(9, line.indexOf(' ')));
      }
    }
    sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloads)
        .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag)
        .append("\r\na=ice-pwd:").append(icePwd).append("\r\na=fingerprint:sha-256 ").append(fingerprint)
        .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\na=").append(direction)
        .append("\r\na=rtcp-mux\r\n");
    for (String line : codecLines) {
      sdp.append(line).append("\r\n");
    }
    if (direction.startsWith("send")) {
      for (MediaStream stream : localStreams) {
        for (MediaStreamTrack track : tracks(stream, kind)) {
          sdp.append("a=ssrc:").append(track.id.hashCode() & Integer.MAX_VALUE).append(" msid:")
              .append(stream.label).append(' ').append(track.id).append("\r\n");
        }
      }
    }
  }

  private String session(List<String> mids, CharSequence media) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    if (!mids.isEmpty()) {
      sdp.append("a=group:BUNDLE ").append(TextUtils.join(" ", mids)).append("\r\n");
    }
    sdp.append("a=msid-semantic: WMS");
    for (MediaStream stream : localStreams) {
      sdp.append(' ').append(stream.label);
    }
    return sdp.append("\r\n").append(media).toString();
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static String direction(List<String> section) {
    for (String line : section) {
      if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
        return line.substring(2);
      }
    }
    return "sendrecv";
  }

  // The session part comes first, then one list of lines per m= section.
  private static List<List<String>> sections(String sdp) {
    List<List<String>> sections = new ArrayList<>();
    List<String> current = new ArrayList<>();
    sections.add(current);
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        current = new ArrayList<>();
        sections.add(current);
      }
      current.add(line);
    }
    return sections;
  }

  private static String line(List<String> section, String prefix) {
    for (String line : section) {
      if (line.startsWith(prefix)) {
        return line;
      }
    }
    return null;
  }

  private static String attribute(List<String> section, String name, String fallback) {
    String line = line(section, "a=" + name + ":");
    return line != null ? line.substring(name.length() + 3) : fallback;
  }

  private static String token(int length) {
    String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < length; i++) {
      token.append(alphabet.charAt(random.nextInt(alphabet.length())));
    }
    return token.toString();
  }

  private static String hostAddress() {
    try {
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
          if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
            return address.getHostAddress();
          }
        }
      }
    } catch (SocketException ignored) {
    }
    return "127.0.0.1";
  }
}
