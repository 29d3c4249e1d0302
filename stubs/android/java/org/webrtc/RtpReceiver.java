// Stand-in for WebRTC's RTP receiver type; the stand-in engine reports streams, not receivers.
package org.webrtc;

/**
 * Empty here, unlike WebRTC's, which has track() and dispose().
 */
public class RtpReceiver {
}
