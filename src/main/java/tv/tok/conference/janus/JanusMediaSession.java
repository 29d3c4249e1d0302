/*
 * Runs the WebRTC side of a Janus conference on Android. It builds one PeerConnectionFactory, one
 * local microphone stream and one camera stream (front camera preferred), and opens a
 * PeerConnection for each TOKJanusPeer passed to addPeer. A peer with no offer is published with
 * its matching local stream and an audio-only or video-only offer; a peer that carries an offer is
 * subscribed by applying that offer as its remote description. Almost all work on the factory, the
 * streams and the peer map runs as tasks on the shared executor, so later tasks rely on the
 * constructor's factory task having run first. Peer events come back through the PeerListener
 * callbacks and are passed on to the MediaSessionListener, and removing the last peer after close
 * disposes the factory.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Capturer;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import tv.tok.AppConfig;

/**
 * Registers itself as the listener of every added peer, so all connection events for all peers
 * arrive through the callbacks ending in 2 below.
 */
public class JanusMediaSession
                            implements
                            TOKJanusPeer.PeerListener
{
    // -------- Constants
    private static final String logTag = AppConfig.logTag + ".TOKMediaSession";

    /**
     * Receives every outward signaling and media event; onIceCandidate also gets a null candidate
     * when gathering completes, and onRemoteDescription is called only for subscribers that reach
     * STABLE.
     */
    public interface MediaSessionListener {
        void onLocalDescription(final SessionDescription sdp, TOKJanusPeer peer);
        void onRemoteDescription(final SessionDescription sdp, TOKJanusPeer peer);
        void onIceCandidate(final IceCandidate candidate, TOKJanusPeer peer);
        void onStreamAdded(MediaStream stream, TOKJanusPeer peer);
        void onStreamRemoved(MediaStream stream, TOKJanusPeer peer);
        void onIceGatheringChanged(final PeerConnection.IceGatheringState newState, TOKJanusPeer peer);
        void onIceConnectionChanged(final PeerConnection.IceConnectionState newState, TOKJanusPeer peer);
        void onSignalingStateChanged(final PeerConnection.SignalingState newState, TOKJanusPeer peer);
    }

    /**
     * Checked on the calling thread when startLocalVideo or stopLocalVideo is called; when false,
     * neither queues a task, so the camera is never opened or released.
     */
    public boolean          videoEnabled = true;

    /**
     * Created by the constructor's executor task and disposed by removePeer's task; it stays null
     * if initializeAndroidGlobals returns false.
     */
    private PeerConnectionFactory factory = null;

    /**
     * Set only by close, so removePeer can tell a normal removal from the final one that releases
     * the factory.
     */
    private boolean         closing = false;

    // Executors
    private ScheduledExecutorService executor = null;

    // Context
    private Context context;
    /**
     * Most callbacks call this without a null check, so a null listener is tolerated only by the
     * local stream start tasks.
     */
    private MediaSessionListener listener;

    // ---------- Options
    private PeerConnectionFactory.Options options;

    // ---------- Peer properties
    private ArrayList<PeerConnection.IceServer> iceServers;

    // ---------- Peers
    private HashMap<String, TOKJanusPeer> peers = new HashMap<>();

    // ---------- Camera & Streams
    private CameraEnumerator        cameraEnumerator;
    /**
     * The constructor overwrites this from the SDK level, and it selects both the enumerator and
     * the capturer class, so the two always match.
     */
    private boolean                 useCamera2 = true;
    /**
     * Read only when a Camera1Capturer is built.
     */
    private boolean                 captureToTexture = true;

    /**
     * The local video objects are created lazily by the startLocalVideo task and set to null by
     * the stopLocalVideo task; addPeer and publishPeer use a null videoStream to mean no local
     * video exists.
     */
    private CameraCapturer          videoCapturer;
    private VideoSource             videoSource;
    private VideoTrack              videoTrack;
    private MediaStream             videoStream;

    /**
     * Audio counterpart of the video fields, managed by startLocalAudio and stopLocalAudio;
     * audioSource is the only one of the three that is disposed.
     */
    private AudioSource             audioSource;
    private AudioTrack              audioTrack;
    private MediaStream             audioStream;

    // ---------- Peer points

    private TOKJanusPeer audioPeer;
    /**
     * Together with audioPeer, these placeholder peers exist from construction so local streams
     * can be reported through onStreamAdded before any real peer is added.
     */
    private TOKJanusPeer videoPeer;


    // --------------------------------------------------------------------------------------------
    public JanusMediaSession(Context context, ScheduledExecutorService executor, MediaSessionListener listener,
                             ArrayList<PeerConnection.IceServer> iceServers)
    {
        // Create "connection points" IDs regardless of audio & video availability
        audioPeer = new TOKJanusPeer(TOKJanusPeer.TOKPeerType.audio, true);
        videoPeer = new TOKJanusPeer(TOKJanusPeer.TOKPeerType.video, true);

        this.context = context;
        this.listener = listener;
        this.iceServers = iceServers;
        this.executor = executor;

        // From Camera 2 API for Lollipop and up
        useCamera2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // Camera2Enumerator needs a Context; Camera1Enumerator does not.
        if (useCamera2) {
            cameraEnumerator = new Camera2Enumerator(this.context);
        } else {
            cameraEnumerator = new Camera1Enumerator();
        }

        // Create PeerConnectionFactory
        executor.execute(new Runnable() {
            public void run() {
                AppConfig.logDebug(logTag, "creating peer connection factory.");
                PeerConnectionFactory.initializeFieldTrials("WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/");
                // When this returns false, no factory is created and factory remains null.
                if (PeerConnectionFactory.initializeAndroidGlobals(JanusMediaSession.this.context,
                                                                   true,
                                                                   true,
                                                                   true)) {

                    factory = new PeerConnectionFactory(JanusMediaSession.this.options);
                    factory.setVideoHwAccelerationOptions(TOKWebRTC.getEglBase().getEglBaseContext(),
                                                          TOKWebRTC.getEglBase().getEglBaseContext());
                }
            }
        });
    }


    // --------------------------------------------------------------------------------------------

    private void closeAllPeers(){
        // Looping over a copy keeps the loop valid if the peers map changes while a peer is being
        // closed.
        ArrayList<TOKJanusPeer> peerlist = new ArrayList<>(peers.values());
        for (TOKJanusPeer peer: peerlist) {
            closePeer(peer);
        }
    }

    // --------------------------------------------------------------------------------------------
    private void stopLocalAudio(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig.logDebug(logTag, "stopLocalAudio: Closing audio source.");
                // The stream and track references are only dropped, and the source is disposed; a
                // null audioStream lets a later startLocalAudio rebuild all three.
                audioStream = null;
                audioTrack = null;

                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    private void stopLocalVideo(){
        // The flag is read now, not when the task runs, so changing videoEnabled after this call
        // does not cancel a queued stop.
        if(videoEnabled) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppConfig.logDebug(logTag, "stopLocalVideo: Closing video source.");
                    videoStream = null;
                    videoTrack = null;

                    if (videoCapturer != null) {
                        // Capture stops first, then the capturer is disposed, and only after that
                        // the source it fed; all fields are set to null so startLocalVideo starts
                        // from scratch.
                        videoCapturer.stopCapture();
                        videoCapturer.dispose();
                        videoCapturer = null;
                    }

                    if (videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    private void publishPeer(final TOKJanusPeer peer){

        executor.execute(new Runnable() {
            @Override
            public void run() {
                            // Create the peer connection
                PeerConnection pc = factory.createPeerConnection(iceServers,
                                                                 SessionDescriptionFactory.createDataChannelConstraints(),
                                                                 peer);
                            // Associate the connection to the handle
                peer.setPeerConnection(pc);

                            // Set role
                peer.setRole(TOKJanusPeer.TOKPeerRole.publisher);

                            // Add it to queue
                peers.put(peer.getKey(), peer);

                            // Add streams & changing sdp
                MediaConstraints offerConstraints = SessionDescriptionFactory.createOfferConstraints();

                // An audio peer gets only audioStream and a video peer only videoStream; if that
                // stream is still null, the offer carries no local track. A peer that is neither
                // keeps the receive-both offer constraints.
                if (peer.isAudio()) {
                    if (audioStream != null) {
                        peer.addStream(audioStream);
                        peer.setLocalStream(audioStream);
                    }
                    offerConstraints = SessionDescriptionFactory.createAudioOnlyConstraints();
                } else if (peer.isVideo()) {

                    if (videoStream != null) {
                        peer.addStream(videoStream);
                        peer.setLocalStream(videoStream);
                    }
                    // The offer sets off onCreateSuccess2, then onSetSuccess2 in HAVE_LOCAL_OFFER,
                    // which hands the SDP to listener.onLocalDescription.
                    offerConstraints = SessionDescriptionFactory.createVideoOnlyConstraints();
                    AppConfig.logDebug(logTag, "offerConstraintsOnlyVideo: " + offerConstraints);
                }

                            //Sending offer
                peer.createOffer(offerConstraints);
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    private void subscribePeer(final TOKJanusPeer peer){

        executor.execute(new Runnable()
        {
            // Connection setup matches publishPeer but attaches no local stream; applying the
            // stored offer moves the peer to HAVE_REMOTE_OFFER, where onSetSuccess2 creates the
            // answer.
            @Override
            public void run()
            {
                // Create the peer connection
                PeerConnection pc = factory.createPeerConnection(iceServers,
                                                                 SessionDescriptionFactory.createDataChannelConstraints(),
                                                                 peer);
                // Associate the connection to the handle
                peer.setPeerConnection(pc);

                // Set role
                peer.setRole(TOKJanusPeer.TOKPeerRole.subscriber);

                // Add it to queue
                peers.put(peer.getKey(), peer);

                // Remote description sending
                peer.setRemoteDescriptionNoExecutor(peer.getOfferDescription());
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    private void startLocalAudio(){
        executor.execute(new Runnable()
        {
            @Override
            public void run() {
                // The check runs again inside the task, so two start calls queued back to back
                // build only one stream.
                if(audioStream == null) {
                    MediaConstraints audioConstraints = SessionDescriptionFactory.createEmptyConstraints();
                    audioStream = factory.createLocalMediaStream("TOKAudio");
                    audioSource = factory.createAudioSource(audioConstraints);
                    audioTrack = factory.createAudioTrack("TOKTVa0", audioSource);
                    audioTrack.setEnabled(true);
                    audioStream.addTrack(audioTrack);

                    // Local audio is reported against the audioPeer placeholder, not the peer
                    // being published.
                    if (audioStream != null && listener != null)
                        listener.onStreamAdded(audioStream, audioPeer);
                }

            }
        });
    }

    // -------------------------------------------------------------------------------------------
    private void startLocalVideo(){
        if(videoEnabled) {
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    // The stream object is reused if it already exists, so a later start adds its
                    // track to the same stream.
                    if (videoStream == null)
                        videoStream = factory.createLocalMediaStream("TOKVideo");

                    if (videoStream != null) {
                        MediaConstraints videoConstraints = SessionDescriptionFactory.createVideoCaptureConstraints();
                        // Video device: the first front-facing camera, else the first one listed
                        String selectedDevice = null;
                        {
                            // Picks the first front-facing device in list order. For devices ["0"
                            // back, "1" front] the result is "1"; with no front camera it is "0";
                            // with an empty list it stays null, and no track is added.
                            String[] deviceNames = cameraEnumerator.getDeviceNames();
                            for (String deviceName : deviceNames) {
                                if (cameraEnumerator.isFrontFacing(deviceName)) {
                                    selectedDevice = deviceName;
                                    break;
                                }
                            }

                            if (selectedDevice == null && deviceNames.length > 0)
                                selectedDevice = deviceNames[0];
                        }
                        // ------------------------------------------------------
                        if (selectedDevice != null) {
                            // Create video capturer
                            if (useCamera2) {

                                // Camera2Capturer needs the Context; Camera1Capturer takes the
                                // captureToTexture flag instead.
                                videoCapturer = new Camera2Capturer(context, selectedDevice,
                                        new CameraVideoCapturer.CameraEventsHandler() {
                                                    @Override
                                                    public void onCameraError(String s) {
                                                    }

                                                    @Override
                                                    public void onCameraDisconnected() {
                                                    }

                                                    @Override
                                                    public void onCameraFreezed(String s) {
                                                    }

                                                    @Override
                                                    public void onCameraOpening(String s) {
                                                    }

                                                    @Override
                                                    public void onFirstFrameAvailable() {
                                                    }

                                                    @Override
                                                    public void onCameraClosed() {
                                                    }

                                });
                            } else {
                                videoCapturer = new Camera1Capturer(selectedDevice,
                                                                    new CameraVideoCapturer.CameraEventsHandler() {
                                                                        @Override
                                                                        public void onCameraError(String s) {
                                                                        }

                                                                        @Override
                                                                        public void onCameraDisconnected() {
                                                                        }

                                                                        @Override
                                                                        public void onCameraFreezed(String s) {
                                                                        }

                                                                        @Override
                                                                        public void onCameraOpening(String s) {
                                                                        }

                                                                        @Override
                                                                        public void onFirstFrameAvailable() {
                                                                        }

                                                                        @Override
                                                                        public void onCameraClosed() {
                                                                        }
                                                                    },
                                                                    captureToTexture);
                            }

                            // The track is added to the stream before capture starts, so frames go
                            // to a track that is already attached.
                            videoSource = factory.createVideoSource(videoCapturer);

                            videoTrack = factory.createVideoTrack("TOKTVv0", videoSource);
                            videoTrack.setEnabled(true);
                            videoStream.addTrack(videoTrack);

                            videoCapturer.startCapture(640, 480, 15);

                            // Local video is reported against the videoPeer placeholder, as audio
                            // is against audioPeer.
                            if (listener != null)
                                listener.onStreamAdded(videoStream, videoPeer);
                        }
                    }
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------
    public TOKJanusPeer getAudioPeer() {
        return audioPeer;
    }

    // -------------------------------------------------------------------------------------------
    public TOKJanusPeer getVideoPeer() {
        return videoPeer;
    }

    // -------------------------------------------------------------------------------------------
    public boolean hasLocalAudio(){
        // audioStream is written on the executor thread, so this can still return false just after
        // startLocalAudio has been queued.
        return (this.audioStream != null);
    }

    // -------------------------------------------------------------------------------------------
    public MediaStream getAudioStream(){
        return this.audioStream;
    }

    // -------------------------------------------------------------------------------------------
    public int countMatchingPeers(String match) {
        // Counts peers whose isMedium accepts the given string; for example, two audio peers and
        // one video peer matched against the audio kind give 2, and an empty map gives 0.
        int matches = 0;
        for(TOKJanusPeer peer: peers.values()) {
            if(peer.isMedium(match))
                ++matches;
        }
        return matches;
    }

    // -------------------------------------------------------------------------------------------
    public TOKJanusPeer getPeer(String key) {
        // Returns null for a key that was never added or has been removed.
        return peers.get(key);
    }

    // --------------------------------------------------------------------------------------------
    public void clearPeers(){
        // Only empties the map: no connection is closed and the factory is not disposed, even when
        // closing is set.
        peers.clear();
    }

    // --------------------------------------------------------------------------------------------
    public void closePeer(TOKJanusPeer peer)
    {
        AppConfig.logDebug(logTag, "Closing connection with peer: " + peer.toString());
        MediaStream stream;
        // The peer's current stream is reported as removed before the connection closes; the peer
        // stays in the map until removePeer is called.
        if( (stream = peer.getLocalStream()) != null ) {
            listener.onStreamRemoved(stream, peer);
        }

        peer.close();

        // Only incoming peers stop local capture, just as addPeer starts capture only for incoming
        // peers.
        if(peer.isIncoming()) {
            // Stop audio source
            if (peer.isAudio())
                stopLocalAudio();
            // Stop video source
            if (peer.isVideo())
                stopLocalVideo();
        }
    }

    // --------------------------------------------------------------------------------------------
    public void close()
    {
        // Peers are closed but not removed here; the factory goes away only when removePeer later
        // finds the map empty with this flag set.
        closing = true;

        AppConfig.logDebug(logTag, "Closing ALL peerConnections");
        closeAllPeers();
    }

    // --------------------------------------------------------------------------------------------
    public void removePeer(TOKJanusPeer peer){

        if (peer != null)
            peers.remove(peer.getKey());

        // Runs on every call after close, even when peer is null, so removePeer(null) with an
        // empty map also disposes the factory. Queuing the disposal makes it run after earlier
        // tasks that still use the factory.
        if(peers.size() == 0 && closing) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Close factory
                    AppConfig.logDebug(logTag, "Closing peer connection factory.");
                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                    }
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    public void addPeer(TOKJanusPeer peer)
    {
        if(peer != null) {

            // The executor and listener are set before any task is queued, because the peer's
            // events must reach this class.
            peer.setExecutor(executor);
            peer.setListener(this);

            // A peer that carries an offer is a subscriber; any other peer is published.
            if(peer.hasOffer())
            {
                subscribePeer(peer);
            }
            else
            {
                AppConfig.logDebug(logTag, "publishOrSubscribePeer.");

                // Capture tasks are queued before the publish task, so the stream exists when
                // publishPeer attaches it, as long as tasks run in submission order.
                if(peer.isIncoming()) {
                    if (peer.isVideo() && videoStream == null) {
                        AppConfig.logDebug(logTag, "publishOrSubscribePeer setupLocalVideo");
                        startLocalVideo();
                    }
                    if (peer.isAudio() && audioStream == null){
                        AppConfig.logDebug(logTag, "publishOrSubscribePeer setupLocalAudio");
                        startLocalAudio();
                    }
                }
                publishPeer(peer);
            }
        }
    }

    /**
     * Ignored for peers that have no connection. An audio peer drops videoStream and a video peer
     * drops audioStream, the local stream reference is cleared, and a new offer with IceRestart
     * goes through the usual onCreateSuccess2 and onSetSuccess2 path.
     */
    public void restartIce(final TOKJanusPeer peer){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig.logDebug(logTag, "Restart ICE with peer: " + peer);
                if(peer.hasPeerConnection()) {
                    MediaConstraints offerConstraints = SessionDescriptionFactory.createAudioVideoConstraints(true);
                    if (peer.isAudio()) {
                        peer.removeStream(videoStream);
                        peer.setLocalStream(null);
                        offerConstraints = SessionDescriptionFactory.createAudioOnlyConstraints(true);
                    } else if (peer.isVideo()) {
                        peer.removeStream(audioStream);
                        peer.setLocalStream(null);
                        offerConstraints = SessionDescriptionFactory.createVideoOnlyConstraints(true);
                    }

                    peer.createOffer(offerConstraints);
                }
            }
        });
    }

    /**
     * Called for both offers and answers; with every option argument at 0, applySdpOptions returns
     * the same SDP text, and setting it locally leads to onSetSuccess2.
     */
    @Override
    public void onCreateSuccess2(final TOKJanusPeer peer, final SessionDescription sdp)
    {
        AppConfig.logDebug(logTag, "Peer connection did create " + sdp.type);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SessionDescription descriptor = SessionDescriptionFactory.applySdpOptions(sdp,0,0,0,0);

                peer.setLocalDescriptionNoExecutor(descriptor);
            }
        });
    }

    /**
     * The state after the set decides the next step: HAVE_LOCAL_OFFER hands the publisher's offer
     * to the listener, HAVE_REMOTE_OFFER creates the subscriber's answer, and STABLE for a
     * subscriber passes on its local answer. A publisher reaching STABLE does nothing here.
     */
    @Override
    public void onSetSuccess2(TOKJanusPeer peer)
    {
        if (peer.getSignalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)
        {
            SessionDescription localDescription = peer.getLocalDescription();
            listener.onLocalDescription(localDescription, peer);
        }
        else if (peer.getSignalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER)
        {
            peer.createAnswer(SessionDescriptionFactory.createOfferConstraints());
        }
        else if (peer.getSignalingState() == PeerConnection.SignalingState.STABLE)
        {
            if(peer.isSubscriber()) {
                SessionDescription remoteDescription = peer.getLocalDescription();
                listener.onRemoteDescription(remoteDescription, peer);
            }
        }
    }

    /**
     * Failures are only logged: the listener is not told and nothing is retried.
     */
    @Override
    public void onCreateFailure2(TOKJanusPeer peer, final String error)
    {
        AppConfig.logDebug(logTag, "onCreateSDPFailure: " + error);
    }

    @Override
    public void onSetFailure2(TOKJanusPeer peer, final String error)
    {
        AppConfig.logDebug(logTag, "onSetSDPFailure: " + error);
    }

    @Override
    public void onSignalingChange2(TOKJanusPeer peer, PeerConnection.SignalingState signalingState)
    {
        AppConfig.logDebug(logTag, "Peer connection: Signaling state changed: " + signalingState);
        listener.onSignalingStateChanged(signalingState, peer);
    }

    @Override
    public void onIceConnectionChange2(TOKJanusPeer peer, PeerConnection.IceConnectionState iceConnectionState)
    {
        AppConfig.logDebug(logTag, "Peer connection ICE status is: " + iceConnectionState);

        // The handle id works as a failure counter. Starting at 0, two FAILED events make it 2,
        // and a CONNECTED event sets it back to 0.
        if(iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            peer.setHandleId(peer.getHandleId() + 1);
        }
        else
        if(iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
            peer.setHandleId(0);
        }

        listener.onIceConnectionChanged(iceConnectionState, peer);
    }

    @Override
    public void onIceConnectionReceivingChange2(TOKJanusPeer peer, boolean b) {
        AppConfig.logDebug(logTag, "onIceConnectionReceivingChange: " + b);
    }

    @Override
    public void onIceGatheringChange2(TOKJanusPeer peer, PeerConnection.IceGatheringState newState)
    {
        listener.onIceGatheringChanged(newState, peer);
        // The null candidate that follows COMPLETE tells the listener that no more candidates will
        // come for this peer.
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            listener.onIceCandidate(null, peer);
        }
    }

    @Override
    public void onIceCandidate2(TOKJanusPeer peer, IceCandidate candidate) {
        listener.onIceCandidate(candidate, peer);
    }

    @Override
    public void onAddStream2(TOKJanusPeer peer, MediaStream stream)
    {
        AppConfig.logDebug(logTag, "Peer connection added stream: " + stream);
        // A remote stream is stored in the peer's local-stream slot, so closePeer reports it as
        // removed when the peer closes.
        peer.setLocalStream(stream);
        listener.onStreamAdded(stream, peer);
    }

    @Override
    public void onRemoveStream2(TOKJanusPeer peer, MediaStream stream)
    {
        AppConfig.logDebug(logTag, "Peer connection removed stream: " + stream);
        peer.setLocalStream(null);
        listener.onStreamRemoved(stream, peer);
    }

    @Override
    public void onDataChannel2(TOKJanusPeer peer, DataChannel dc) {
        AppConfig.logDebug(logTag, "Peer connection did open data channel: " + dc);
    }

    @Override
    public void onRenegotiationNeeded2(TOKJanusPeer peer) {
        AppConfig.logDebug(logTag, "Peer connection renegotiation stream : " + peer);
    }
}
