/*
 * Texture view renderer for a remote video track that relays WebRTC renderer events to a
 * RendererListener, passing itself so one listener can tell several renderers apart. The track and
 * the VideoRenderer are stored by their setters and used together only in updateSurfaceSize.
 */
package tv.tok.conference.janus;

import android.content.Context;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class RemoteVideoRenderer extends TextureViewRenderer implements RendererCommon.RendererEvents {
    private RendererListener listener = null;
    private VideoRenderer renderer = null;
    private VideoTrack track = null;

    public RemoteVideoRenderer(Context context, String title, RendererListener listener) {
        super(context, title);
        this.listener = listener;
    }

    public void setRendererListener(RendererListener listener) {
        this.listener = listener;
    }

    public void setVideoRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    public void setVideoTrack(VideoTrack track) {
        this.track = track;
    }

    /**
     * Detaches the stored renderer from the stored track, and does nothing unless both setters
     * were given non-null values.
     */
    public void updateSurfaceSize() {
        if (track != null && renderer != null) {
            track.removeRenderer(renderer);
        }
    }

    //***************************************************************************************************************************
    // RendererEvents
    //***************************************************************************************************************************
    @Override
    public void onFirstFrameRendered() {
        // The listener may be null, since both the constructor and the setter accept it, so events
        // are then dropped.
        if (listener != null) {
            listener.onFirstFrame(this);
        }
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (listener != null) {
            listener.onFrameResolutionChanged2(this, videoWidth, videoHeight, rotation);
        }
    }

    /**
     * Each callback gets the renderer itself as the first argument.
     */
    public interface RendererListener {
        void onFirstFrame(RemoteVideoRenderer self);

        void onFrameResolutionChanged2(RemoteVideoRenderer self, int videoWidth, int videoHeight, int rotation);
    }
}
