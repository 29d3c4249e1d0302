// Stand-in for WebRTC's data channel type; the stand-in engine opens no data channels.
package org.webrtc;

public class DataChannel {
}
