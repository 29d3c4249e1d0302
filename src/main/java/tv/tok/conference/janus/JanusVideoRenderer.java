/*
 * Builds one remote video view per stream through getInstance, the only way to create one since
 * the constructor is private. The view is initialised on the EGL context from TOKWebRTC, passing
 * itself as the second init argument.
 */
package tv.tok.conference.janus;

import android.content.Context;

import org.webrtc.MediaStream;

/**
 * Remote video view for one stream, drawing in the shared EGL context of TOKWebRTC.
 */
public class JanusVideoRenderer extends RemoteVideoRenderer {

    private JanusVideoRenderer(Context context, String title) {
        super(context, title, null);
    }

    /**
     * Must run on the main thread. The view is titled after the stream and holds its first video
     * track, if any.
     */
    static RemoteVideoRenderer getInstance(Context context, MediaStream stream) {
        JanusVideoRenderer renderer = new JanusVideoRenderer(context, stream.toString());
        renderer.init(TOKWebRTC.getEglBase().getEglBaseContext(), renderer);
        // A stream without video tracks still gets a view, just with no track attached.
        if (!stream.videoTracks.isEmpty()) {
            renderer.setVideoTrack(stream.videoTracks.getFirst());
        }
        return renderer;
    }
}
