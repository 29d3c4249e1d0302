// Stand-in for WebRTC's GL drawer; the stand-in renderer draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
