/*
 * Runs one conference connection to a Janus server over a websocket, turning its signaling
 * messages into WebRTC peer work and listener callbacks. start takes a wake lock, sets up audio
 * routing and proximity handling, creates the media session once and opens the socket. The
 * socket's callbacks feed handleMessage, which sets the Connected state on login and queues local
 * and remote peers. A 10 ms timer takes that queue one peer at a time and either hands local peers
 * to the media session or subscribes to remote feeds. The media session's callbacks publish
 * descriptions, trickle candidates and pass streams and renderers to the EventListener, and
 * disconnect tears everything down once.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.TextureView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.EglBase10;
import org.webrtc.EglBase14;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

import tv.tok.AppConfig;
import tv.tok.conference.janus.sensor.ProximitySensor;
import tv.tok.session.SessionManager;
import tv.tok.util.StringUtils;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Each TOKWebRTC unit is an Android-friendly wrapper around
 * a connection to a single Janus server.
 */
public class TOKWebRTC implements JanusSocket.JanusListener, JanusMediaSession.MediaSessionListener {

    private static final String TAG = AppConfig.logTag + ".TOKWebRTC";

    /**
     * Bound to the main looper. Renderer creation, renderer release and the closing of departed
     * non-mix peers are posted here, so streamRenderers is only touched from the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Initializing holds until start sets Connecting. A login reply sets Connected, disconnect
     * goes through Disconnecting to Disconnected, and a failed login or logout sets the matching
     * error state. Every change goes through setState, so the listener hears each one.
     */
    public enum TOKWebRTCState {
        TOKWebRTCStateInitializing,
        TOKWebRTCStateConnecting,
        TOKWebRTCStateReconnecting,
        TOKWebRTCStateConnected,
        TOKWebRTCStateDisconnecting,
        TOKWebRTCStateDisconnected,
        TOKWebRTCStateErrorConnecting,
        TOKWebRTCStateErrorDisconnecting
    }

    /**
     * Static, so all instances share it. Each start replaces it with a newly created EGL context,
     * and disconnect releases it and sets it back to null.
     */
    static EglBase eglBase = null;

    /**
     * Returns null before start, after disconnect, or when neither EGL14 nor EGL10 could be
     * created.
     */
    public static EglBase getEglBase(){
        return eglBase;
    }

    /**
     * onViewRemoved from stream removal is posted to the main thread. onStateChanged arrives on
     * the thread that calls setState, which is the executor thread when a socket error or close
     * triggers disconnect. Several callers use the listener without a null check, so it must be
     * set before media starts flowing.
     */
    public interface EventListener {
        void onPublishReady(TOKWebRTC webrtc);
        void onPublishGone(TOKWebRTC webrtc);
        void onSubscriberAdded(TOKWebRTC webrtc, MediaStream stream, TOKJanusPeer peer);
        void onPublisherStream(TOKWebRTC webrtc, MediaStream stream, TOKJanusPeer peer);
        void onSubscriberStreamRemoved(TOKWebRTC webrtc, MediaStream stream, TOKJanusPeer peer);
        void onStreamRemoved(TOKWebRTC webrtc, MediaStream stream, TOKJanusPeer peer);
        void onViewAdded(TOKWebRTC webrtc, TextureView view, TOKJanusPeer peer);
        void onViewRemoved(TOKWebRTC webrtc, TextureView view, TOKJanusPeer peer);
        void onVideoStarted(TOKWebRTC webrtc, String feedId);
        void onStateChanged(TOKWebRTC webrtc, TOKWebRTCState state);
    }

    /**
     * Set by disconnect and cleared by start, so repeated disconnect calls tear down only once,
     * for example an error followed by a close.
     */
    private boolean released;

    EventListener listener;
    Context context = null;
    String sessionId;
    /**
     * Maps each remote video stream to the renderer that draws it. RemoteStreamTask fills it and
     * onStreamRemoved empties it, both on the main thread, so the renderer can be found and
     * released when its stream goes away.
     */
    HashMap<MediaStream, RemoteVideoRenderer> streamRenderers = new HashMap<>();

    /**
     * Built by setIceServers and passed to the media session when start first creates it. Later
     * calls do not change a session that already exists.
     */
    private ArrayList<PeerConnection.IceServer> iceServers;

    /**
     * Posted to the main thread by onStreamAdded for video peers, because it creates a view-backed
     * renderer.
     */
    private static class RemoteStreamTask implements Runnable {
        final TOKWebRTC webRtc;
        final MediaStream stream;
        final TOKJanusPeer peer;

        RemoteStreamTask(TOKWebRTC webRtc, TOKJanusPeer peer, MediaStream stream) {
            super();
            this.webRtc = webRtc;
            this.peer = peer;
            this.stream = stream;
        }

        @Override
        public void run() {
            // A renderer is created and stored even when the stream has no video track, so
            // onStreamRemoved can still find and release it.
            RemoteVideoRenderer remoteRenderer = JanusVideoRenderer.getInstance(webRtc.context, stream);
            // The callback keeps this task, so on the first frame it can tell the listener which
            // peer the view belongs to.
            remoteRenderer.setRendererListener(new VideoStartedCallback(this));
            VideoRenderer.Callbacks remoteSink = remoteRenderer;
            VideoTrack videoTrack = null;
            // Only the first video track is rendered; any other tracks in the stream are left as
            // they are.
            if (!stream.videoTracks.isEmpty())
                videoTrack = (VideoTrack) stream.videoTracks.getFirst();
            if (videoTrack != null) {
                videoTrack.setEnabled(true);
                videoTrack.addRenderer(new VideoRenderer(remoteSink));
            }
            webRtc.streamRenderers.put(stream, remoteRenderer);
            webRtc.listener.onViewRemoved(webRtc, remoteRenderer, peer);
        }
    }

    /**
     * Runs when a remote renderer draws its first frame. The view is announced to the listener at
     * that point, not when the renderer is created.
     */
    private static class VideoStartedCallback implements RemoteVideoRenderer.RendererListener {
        final RemoteStreamTask r;

        VideoStartedCallback(RemoteStreamTask r) {
            this.r = r;
        }

        @Override
        public void onFirstFrame(RemoteVideoRenderer rvc) {
            TOKWebRTC webrtc = r.webRtc;
            webrtc.listener.onViewAdded(r.webRtc, rvc, r.peer);
            // Only peers that are not incoming trigger a broadcast on the first frame. The message
            // carries the peer's feed id as source and this session id as by, and sendMessage
            // drops it unless the state is Connected.
            if (!r.peer.isIncoming()) {
                // Send broadcast message from webrtc
                HashMap<String, Object> m = new HashMap<>();
                m.put("action", "videostarted");
                m.put("source", r.peer.getFeedId());
                m.put("by", r.webRtc.sessionId);
                r.webRtc.sendMessage(m);
            }
        }

        @Override
        public void onFrameResolutionChanged2(RemoteVideoRenderer rvc, int i, int i1, int i2) {
        }
    }


    /**
     * Read only when start builds the socket, so a change takes effect on the next start.
     */
    public void setServerUrl(String url) {
        serverUrl = url;
    }
    /**
     * Passed to the socket built by start, together with the server URL.
     */
    public void setAuthToken(String token) {
        authToken = token;
    }
    public void setListener(EventListener el) {
        listener = el;
    }
    /**
     * Must be set before start, which gets the power service from it and passes it to the media
     * session, the audio manager and the sensor.
     */
    public void setContext(Context ctx) {
        context = ctx;
    }
    /**
     * start uses this as the feed id of both local peers, and it is sent as by in videostarted
     * broadcasts.
     */
    public void setSessionId(String id) {
        sessionId = id;
    }
    public void setIceServers(List<String> stringIceServers) {
        iceServers = parseIceServers(stringIceServers);
    }

    /**
     * Each entry has the form address,username,password, and missing parts default to empty
     * strings. For example "A,B" gives address A, username B and an empty password. An entry made
     * only of commas splits into a zero-length array and is skipped.
     */
    private ArrayList<PeerConnection.IceServer> parseIceServers(List<String> stringIceServers) {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (String stringIceServer : stringIceServers) {
            String stuns[] = stringIceServer.split(",");
            String serverAddress = "";
            String serverUsername = "";
            String servetPassword = "";
            if (stuns.length > 0) {
                serverAddress = stuns[0];
            } if (stuns.length > 1) {
                serverUsername = stuns[1];
            } if (stuns.length > 2) {
                servetPassword = stuns[2];
            }
            if (stuns.length > 0) {
                iceServers.add(new PeerConnection.IceServer(serverAddress, serverUsername, servetPassword));
            }
        }
        return iceServers;
    }

    /**
     * Call before start. The mode becomes the audio peer's medium when the media session is first
     * created, and it is also the medium named when the audio peer is published.
     */
    public void useMixAudio() {
        audioMode = "mix";
    }

    public void useAudioOnly() {
        audioMode = "audio";
    }

    // SOCKETS & RTC CONNECTIONS //////////////////////////////////////////////////////////////////////////////////
    // Peers that we receive from the signaling server are first enqueued before actually processed.
    private final List<TOKJanusPeer> peers = new ArrayList<>();
    /**
     * Controls the local video peer. It sets the media session's videoEnabled and decides whether
     * the video peer can be queued, checked, published, trickled or removed.
     */
    public boolean subscribeEnabled = true;
    /**
     * When false, announced remote peers of video type are not queued.
     */
    public boolean publishEnabled = true;
    /**
     * Drives checkEnqueuedPeers. scheduleTimer replaces it, and it is null when no drain is
     * running.
     */
    private Timer timer;
    private String audioMode = "audio";
    private String videoMode = "video";
    /**
     * Decides which wake lock start takes and whether the proximity sensor runs. enableProximity
     * and disableProximity change it at runtime.
     */
    private boolean proximityEnabled = true;
    /**
     * Held from start until disconnect. enableProximity and disableProximity release it and
     * acquire a new lock of the other kind.
     */
    private PowerManager.WakeLock wakeLock;

    // WEBSOCKET HIGH LEVEL: sends and receives many signaling messages
    private JanusSocket signaling;
    /**
     * A single thread, also handed to the media session. The socket's error and close handlers run
     * disconnect on it.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private String serverUrl = "wss://webrtc.conference.example:9031";
    private String authToken = "";

    // JANUS PEERS: signaling wrapper over PeerConnection instances
    private JanusMediaSession peerManager;

    /**
     * When true, a login reply queues the local audio peer automatically.
     */
    private boolean autoPublish = true;
    /**
     * Many callbacks act only while this is Connected, so media events before login, or after
     * disconnect has started, are not sent to the server.
     */
    private TOKWebRTCState state = TOKWebRTCState.TOKWebRTCStateInitializing;
    private AppRTCAudioManager audioManager = null;
    private ProximitySensor proximitySensor = null;

    /**
     * Initializes the AppRTCAudioManager and proximity sensor.
     *
     * @return void
     */
    public void start(){
        // Do not use OpenSL ES for audio.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);

        // Reset the released flag.
        this.released = false;

        // Create a shared EGL context, preferring EGL14 and falling back to EGL10.
        EglBase eglBase = null;
        final int[] configAttributes = EglBase.CONFIG_PLAIN;
        RuntimeException e = null;
        // EGL14 is tried first. If it is unsupported or its constructor throws, EGL10 is tried,
        // and only the last failure is kept for the log.
        try {
            if (EglBase14.isEGL14Supported()) {
                eglBase = new EglBase14(null, configAttributes);
            }
        } catch (final RuntimeException e2) {
            e = e2;
        }
        if (eglBase == null) {
            try {
                eglBase = new EglBase10(null, configAttributes);
            } catch (final RuntimeException e3) {
                e = e3;
            }
        }
        // A null context is still stored, so getEglBase returns null and video rendering fails,
        // but audio setup carries on.
        if (eglBase == null) {
            AppConfig.logDebug(TAG, "Will fail to render a VideoTrack!", e);
        }
        TOKWebRTC.eglBase = eglBase;

        // Force IPv4 on the emulator.
        if ("google_sdk".equals(Build.PRODUCT)) {
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }

        // Fails if setContext was not called, because the context is read here.
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

        // With proximity enabled on Lollipop or later, the screen turns off while the proximity
        // sensor reports something near. Otherwise a partial lock keeps only the CPU awake.
        if (this.proximityEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This flag is available from Lollipop onwards.
            this.wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
        } else {
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
        }

        // Acquired without a timeout, so it is held until disconnect or a proximity toggle
        // releases it.
        this.wakeLock.acquire();

        // Device changes call a hook that does nothing. Proximity changes switch between earpiece
        // and speaker in onProximityChanged.
        this.audioManager = AppRTCAudioManager.create(this.context, new Runnable() {
            @Override
            public void run() {
                onAudioDeviceChanged();
            }
        });

        this.proximitySensor = ProximitySensor.create(this.context, new Runnable() {
            @Override
            public void run() {
                onProximityChanged();
            }
        });

        // The audio manager always starts. The sensor runs only when proximity is enabled and a
        // sensor was created.
        audioManager.start();

        if (this.proximityEnabled && proximitySensor != null) {
            proximitySensor.start();
        }


        AppConfig.logDebug(TAG, "JANUS: Websocket BEFORE CONNECT");

        // The parsed URI is thrown away. A syntax error is only printed, and start still connects
        // with the same string.
        try {
            new URI(this.serverUrl);
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        // Set before the socket exists, so the listener sees Connecting before any login result.
        this.setState(TOKWebRTCState.TOKWebRTCStateConnecting);

        // The media session is created only on the first start and reused afterwards. The modes,
        // subscribeEnabled, the session id and the ICE servers are therefore read only at that
        // point.
        if (this.peerManager == null) {
            this.peerManager = new JanusMediaSession(this.context, executor, this, this.iceServers);
            this.peerManager.videoEnabled = this.subscribeEnabled;
            this.peerManager.getAudioPeer().setMedium(this.audioMode);
            this.peerManager.getAudioPeer().setFeedId(this.sessionId);
            this.peerManager.getVideoPeer().setMedium(this.videoMode);
            this.peerManager.getVideoPeer().setFeedId(this.sessionId);
        }

        // Every start makes a new socket with the current URL and token. Its callbacks come back
        // to this object as the JanusListener.
        this.signaling = new JanusSocket(this, this.serverUrl, this.authToken);
        this.signaling.connect();
    }

    /**
     * Stops all of the peer connections.
     *
     * @return void
     */
    public void disconnect() {
        // Stops teardown from running twice, for example when a socket error and a close both
        // schedule disconnect.
        if (this.released) {
            return;
        }
        this.released = true;

        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        this.setState(TOKWebRTCState.TOKWebRTCStateDisconnecting);

        if (this.peerManager != null) {
            this.peerManager.close();
        }
        // Stops the queue drain so no peer is subscribed during teardown.
        this.cancelTimer();

        // The listener is cleared first, so socket events raised by the logout and disconnect do
        // not reach handleMessage or schedule another disconnect.
        signaling.setListener(null);
        // The socket closes only after the server answers the logout. The state is reported as
        // Disconnected without waiting for that answer.
        signaling.logout(new JanusSocket.ResponseCallback() {
            @Override
            public void onResponse(JanusMessage m) {
                signaling.disconnect();
            }
        });
        this.setState(TOKWebRTCState.TOKWebRTCStateDisconnected);

        // Releases the shared static EGL context.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (this.proximitySensor != null) {
            this.proximitySensor.stop();
            this.proximitySensor = null;
        }
        if (this.audioManager != null) {
            this.audioManager.close();
            this.audioManager = null;
        }

        this.setState(TOKWebRTCState.TOKWebRTCStateDisconnected);
    }

    /**
     * Called when the audio device changes; currently does nothing.
     *
     * @return void
     */
    private void onAudioDeviceChanged(){
    }

    /**
     * Enables or disables the audio.
     *
     * @return void
     */
    public void setMuted(boolean muted) {
        // Muting disables the first local audio track instead of removing it, so unmuting brings
        // back sound on the same track.
        setAudioEnabled(!muted);
    }

    /**
     * Starts the proximity sensor and switches to a proximity wake lock.
     *
     * @return void
     */
    public void enableProximity() {
        // Acts only on a change and does nothing if proximity is already enabled. On Lollipop and
        // later the held wake lock is swapped for a proximity lock; on older releases the existing
        // lock is kept.
        if (!this.proximityEnabled) {
            this.proximityEnabled = true;
            if (this.proximitySensor != null) {
                this.proximitySensor.start();
            }
            if (this.wakeLock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.wakeLock.release();
                PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
                this.wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
                this.wakeLock.acquire();
            }
        }
    }

    /**
     * Routes audio to speaker and disabled the proximity sensor.
     *
     * @return void
     */
    public void disableProximity() {
        // Unlike enableProximity, the remaining steps run even when proximity was already
        // disabled.
        if (this.proximityEnabled) {
            this.proximityEnabled = false;
        }
        // With the sensor stopped, audio on the earpiece is moved to the speaker. Any other
        // selected device is kept.
        if (this.proximitySensor != null) {
            this.proximitySensor.stop();
            AppRTCAudioManager.AudioDevice audioDevice = this.audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.EARPIECE.equals(audioDevice)) {
                this.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        }
        // A partial lock replaces the proximity lock, so the screen no longer turns off when
        // something is near.
        if (this.wakeLock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.wakeLock.release();
            PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
            this.wakeLock.acquire();
        }
    }

    /**
     * Called when proximity changes depending on whether the proximity sensor is exposed.
     *
     * @return void
     */
    private void onProximityChanged(){
        // Nothing to do unless both the audio manager and the proximity sensor exist.
        if (this.audioManager == null || this.proximitySensor == null) {
            return;
        }

        // Near switches speaker to earpiece, and far switches earpiece back to speaker. Any other
        // device is left alone. For example, a call on speaker moves to the earpiece when the
        // phone is held to the ear, and back when it is moved away.
        if (this.proximitySensor.isNear()) {
            AppRTCAudioManager.AudioDevice audioDevice = this.audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.SPEAKER_PHONE.equals(audioDevice)) {
                this.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        } else {
            AppRTCAudioManager.AudioDevice audioDevice = this.audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.EARPIECE.equals(audioDevice)) {
                this.audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        }
    }


    // PUBLISHING HELPERS /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns whether the audio publisher peer exists.
     *
     * @return boolean
     */
    public boolean hasPublisher() {
        // Checks the media session, not the local queue, so an audio peer still waiting in the
        // queue does not count.
        return this.peerManager.getPeer(this.peerManager.getAudioPeer().getKey()) != null;
    }

    /**
     * Returns whether a video peer exists.
     *
     * @return boolean
     */
    public boolean hasVideoPeer() {
        // Always false when subscribeEnabled is off.
        if (this.subscribeEnabled) {
			return this.peerManager.getPeer(this.peerManager.getVideoPeer().getKey()) != null;
        }
        return false;
    }

    /**
     * Hands a peer to the peer manager.
     *
     * @return void
     */
    private void handlePeer(TOKJanusPeer peer) {
        this.peerManager.addPeer(peer);
    }


    // AUDIO CONTROLS ////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Enables or disables audio.
     *
     * @return void
     */
    private void setAudioEnabled(boolean enabled) {
        // Only the first track of the local audio stream is toggled.
        if (this.peerManager.hasLocalAudio()) {
            // retrieve first audio track
            AudioTrack track = (AudioTrack) this.peerManager.getAudioStream().audioTracks.getFirst();
            if (track != null) {
                track.setEnabled(enabled);
            }
        }
    }

    // SIGNALING HANDLING
    /**
     * Cancels the timer that processes the enqueued peers, if any.
     *
     * @return void
     */
    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Restarts the timer that processes the enqueued peers one at a time.
     *
     * @return void
     */
    private void scheduleTimer() {
        // Any running timer is cancelled first, so only one drain timer exists. The task runs
        // every 10 ms after a 10 ms delay and takes at most one peer per tick, so three queued
        // peers are dispatched over about 30 ms. The timer thread is not a daemon and lives until
        // cancelTimer runs.
        this.cancelTimer();
        this.timer = new Timer("peers", false);
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkEnqueuedPeers();
            }
        }, 10, 10);
    }

    /**
     * Enqueues an outgoing connection attempt.
     *
     * @return void
     */
    private void enqueueLocalPeer() {
        // Skipped once the audio peer is in the media session, so a later login does not queue it
        // again.
        if (!this.hasPublisher()) {
            // The timer is stopped while the queue changes and restarted afterwards, so the peer
            // is picked up on the next 10 ms tick.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            synchronized (this.peers) {
                // Add the audio peer to the queue.
                this.peers.add(this.peerManager.getAudioPeer());
            }
            this.scheduleTimer();
        }
    }

    /**
     * Sets the state and informs the event listener.
     *
     * @return void
     */
    private void setState(TOKWebRTCState state) {
        // The field is updated before the listener runs, so a listener that calls back in sees the
        // new state.
        this.state = state;
        if (this.listener != null) {
            this.listener.onStateChanged(this, this.state);
        }
    }

    // MEDIA PEERS HELPER METHODS

    /**
     * Enqueues a connection attempt for the local video peer.
     *
     * @return void
     */
    public void enqueueVideoPeer() {
        // only if video is enabled
        if (this.subscribeEnabled) {
            // Queued only when the media session has no video peer yet. The timer later hands it
            // to the media session, which leads to the publish in onLocalDescription.
            if (!this.hasVideoPeer()) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }
                synchronized (this.peers) {
                    // Add the video peer to the queue.
                    this.peers.add(this.peerManager.getVideoPeer());
                }
                this.scheduleTimer();
            }
        }
    }

    /**
     * Closes the local video peer.
     *
     * @return void
     */
    public void removeVideoPeer() {
        // only if video is enabled
        if (this.subscribeEnabled) {
            if (this.hasVideoPeer()) {
                // After closing, the stored offer and publish jsep are cleared, so a later
                // enqueueVideoPeer does not start from the old descriptions.
                this.peerManager.closePeer(this.peerManager.getVideoPeer());

                // reset SDP after closing peer
                this.peerManager.getVideoPeer().setPublishJsep((JSONObject) null);
                this.peerManager.getVideoPeer().setOffer((JSONObject) null);
            }
        }
    }

    /**
     * Stops the feed of a peer and removes it from the peer manager.
     *
     * @return void
     */
    private void removePeer(TOKJanusPeer peer) {
        if (peer == null) {
            return;
        }

        // Local peers are stopped with a null feed id and only their medium. Remote peers are
        // stopped by feed id and medium.
        String feedId = peer.getFeedId();
        String locator = peer.getMedium();
        if (peer.isSamePeer(this.peerManager.getAudioPeer())) {
            feedId = null;
            if (this.listener != null) {
                this.listener.onPublishGone(this);
            }
        } else if (peer.isSamePeer(this.peerManager.getVideoPeer())) {
            feedId = null;
        } else if (peer.isMix()) {
            if (this.listener != null) {
                this.listener.onSubscriberStreamRemoved(this, (MediaStream) null, peer);
            }
        }
        // The stop reply is ignored, and the peer leaves the media session straight away.
        this.signaling.stop(feedId, locator, new JanusSocket.ResponseCallback() {
            @Override
            public void onResponse(JanusMessage message) {
            }
        });
        this.peerManager.removePeer(peer);
    }

    /**
     * Broadcasts a message through the open socket while connected.
     *
     * @return void
     */
    private void sendMessage(final HashMap<String, Object> message) {
        // Messages are dropped, not queued, when the state is not Connected.
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            this.signaling.broadcast(message);
        }
    }

    /**
     * Takes the next enqueued peer and either hands it to the peer manager or subscribes to it.
     *
     * @return void
     */
    private void checkEnqueuedPeers() {
        // Runs on the timer thread. Holding the queue lock keeps handleMessage and the enqueue
        // methods from adding peers while the head is taken.
        synchronized(this.peers){
            final int count = this.peers.size();
            if (count > 0) {
                // Oldest first. A peer with no feed id or no medium is dropped and never retried.
                final TOKJanusPeer peer = this.peers.get(0);
                this.peers.remove(0);

                if (peer != null) {
                    if (peer.hasFeedId() && peer.hasMedium()) {
                        // if the peer is one of the local audio or video peers
                        if (peer.isSamePeer(this.peerManager.getAudioPeer()) || peer.isSamePeer(this.peerManager.getVideoPeer())) {
                            this.handlePeer(peer);

                            if (peer.isSamePeer(this.peerManager.getAudioPeer())) {
                                AppConfig.logDebug(TAG, "checkEnqueuedPeers: AFTER PUBLISHING AUDIO");
                            }
                        } else {
                            // if the peer is a remote peer
                            boolean allow = true;
                            // Allow at most 8 video peers.
                            if (peer.isMedium(this.videoMode)) {
                                // Counts peers in the media session whose medium matches the video
                                // mode. If 8 are already present, a ninth video peer is dropped
                                // from the queue, not kept for later.
                                if (this.peerManager.countMatchingPeers(this.videoMode) >= 8) {
                                    allow = false;
                                }
                            }
                            // if the peer is allowed
                            if (allow) {
                                // if the peer is not a stream mixer
                                if (!peer.isMix()) {
                                    // Subscribe to the peer connection.
                                    this.signaling.subscribe(peer.getFeedId(), peer.getMedium(), new JanusSocket.ResponseCallback() {
                                        @Override
                                        public void onResponse(JanusMessage m) {
                                        // Only a subscribe reply carries the jsep offer. The peer
                                        // goes to the media session once its offer is set, and a
                                        // payload without jsep leaves the peer unhandled.
                                        if (m.getKind().equals("subscribe")) {
                                            // attempt to assign payload offer to existing peer
                                            try {
                                                peer.setOffer(m.getPayload().getJSONObject("jsep"));
                                                TOKWebRTC.this.handlePeer(peer);
                                            } catch(JSONException e) {}
                                            }
                                        }
                                    });
                                } else if (TOKWebRTC.this.listener != null) {
                                    // Mix peers are not subscribed here. The listener is told
                                    // about them with a null stream.
                                    TOKWebRTC.this.listener.onSubscriberAdded(TOKWebRTC.this, null, peer);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the user for a given JID.
     *
     * @return User
     */
    private User findUser(String jid) {
        // Tries the value as a full JID first and, if that is rejected, as a local part alone. Any
        // failure in the second lookup gives null.
        if (StringUtils.isBlank(jid)) {
            return null;
        }

        try {
            return UserManager.getUserFromJid(AppConfig.appContext, jid);
        } catch (InvalidJidException e) {
            // jid might just be user id
            try {
                return UserManager.getUserFromLocalPart(AppConfig.appContext, jid);
            } catch (Exception e2) {}
        }

        return null;
    }

    /**
     * Handles a message.
     *
     * @return void
     */
    private void handleMessage(JanusMessage message) {
        String kind = message.getKind();
        String request = message.getRequest();

        // A login reply marks the connection ready. Peers announced before this were queued
        // without a timer, so the timer restarts here and drains them along with the local audio
        // peer.
        if (kind.equals("login")) {
            this.setState(TOKWebRTCState.TOKWebRTCStateConnected);

            if (this.autoPublish) {
                this.enqueueLocalPeer();
            }
            this.cancelTimer();
            this.scheduleTimer();
            return;
        }

        if (kind.equals("logout")) {
            return;
        }

        // Errors for other requests are ignored. Login and logout errors stop the drain and clear
        // the media session's peers.
        if (kind.equals("error")) {
            if (request.equals("login")) {
                this.setState(TOKWebRTCState.TOKWebRTCStateErrorConnecting);
                this.cancelTimer();

                this.peerManager.clearPeers();
            }
            if (request.equals("logout")) {
                this.setState(TOKWebRTCState.TOKWebRTCStateErrorDisconnecting);
                this.cancelTimer();

                this.peerManager.clearPeers();
            }
            return;
        }

        // A new peer is queued while the timer is cancelled. The timer restarts only when
        // Connected, so announcements before login wait for the login branch.
        if (kind.equals("new")) {
            TOKJanusPeer peer = new TOKJanusPeer(message);

            // video peers are only queued when publishEnabled is set
            if (this.publishEnabled || (peer.type != TOKJanusPeer.TOKPeerType.video)) {
                this.cancelTimer();

                synchronized (this.peers) {
                    this.peers.add(peer);
                }
                if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
                    this.scheduleTimer();
                }
            }
            return;
        }

        if (kind.equals("webrtc")) {
            return;
        }

        // A subscribe reply applies only to a peer already in the media session, matched by key,
        // and its jsep becomes that peer's offer. With no such peer, or no jsep, nothing happens.
        if (kind.equals("subscribe")) {
            TOKJanusPeer peer = new TOKJanusPeer(message);
            TOKJanusPeer existingPeer = this.peerManager.getPeer(peer.getKey());
            if (existingPeer != null) {
                // attempt to assign payload offer to existing peer
                try {
                    existingPeer.setOffer(message.getPayload().getJSONObject("jsep"));
                    this.handlePeer(existingPeer);
                } catch(JSONException e) {
                    // fall through
                }
            }
            return;
        }

        // Mix peers are removed at once. Other peers are closed on the main thread, and they are
        // stopped and removed when onSignalingStateChanged sees CLOSED.
        if (kind.equals("gone")) {
            final TOKJanusPeer peer = new TOKJanusPeer(message);

            if (peer.isMix()) {
                this.removePeer(peer);
            } else {
                final TOKJanusPeer existingPeer = this.peerManager.getPeer(peer.getKey());
                if (existingPeer != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TOKWebRTC.this.peerManager.closePeer(existingPeer);
                        }
                    });
                }
            }

            return;
        }
    }

    // PEER CONNECTION LISTENING ////////////////////////////////////////////////////////////////////

    /**
     * Disconnects after a socket error.
     *
     * @return void
     */
    @Override
    public void onError(){
        AppConfig.logDebug(TAG, "JANUS: WEBSOCKET ERROR");
        // disconnect runs on the executor, not the socket's callback thread. The released flag
        // keeps an error followed by a close from tearing down twice.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                TOKWebRTC.this.disconnect();
            }
        });
    }

    /**
     * Opens a session once the websocket is connected.
     *
     * @return void
     */
    @Override
    public void onConnected(){
        AppConfig.logDebug(TAG, "JANUS: WEBSOCKET CONNECTED");
        // The reply to the session request goes through handleMessage like any other message, so a
        // login reply sets the state to Connected.
        this.signaling.openSession(new JanusSocket.ResponseCallback() {
            @Override
            public void onResponse(JanusMessage m){
                TOKWebRTC.this.handleMessage(m);
            }
        });
    }

    /**
     * Disconnects the socket.
     *
     * @return void
     */
    @Override
    public void onClosed(){
        AppConfig.logDebug(TAG, "JANUS: WEBSOCKET COMPLETED");
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                TOKWebRTC.this.disconnect();
            }
        });
    }

    /**
     * It run logins and handled the messages.
     *
     * @return void
     */
    @Override
    public void onFastAuth(JSONObject message) {
        // The request is forced to login, so handleMessage treats an error in this reply as a
        // failed login.
        JanusMessage janusMessage = JanusMessage.fromResponse(message);
        janusMessage.setRequest("login");
        this.handleMessage(janusMessage);
    }

    @Override
    public void onEvent(JSONObject message) {
        // Status messages and feed events are parsed by different factories, but all of them reach
        // handleMessage.
        this.handleMessage(JanusMessage.fromStatus(message));
    }

    @Override
    public void onFeed(JSONObject message) {
        this.handleMessage(JanusMessage.fromEvent(message));
    }

    @Override
    public void onBroadcast(JSONObject message) {
        AppConfig.logDebug(TAG, "Broadcast received: " + message);
        // Only videostarted broadcasts are handled, and blank fields become null. The listener
        // hears about it only when the user resolved from the message equals the current session
        // user.
        if ("videostarted".equals(StringUtils.trimToNull(StringUtils.nullToEmpty(message.optString("action"))))) {
            User by = this.findUser(StringUtils.trimToNull(StringUtils.nullToEmpty(message.optString("source"))));
            String feedId = StringUtils.trimToNull(StringUtils.nullToEmpty(message.optString("by")));
            if (this.listener != null && by != null && by.equals(SessionManager.getCurrentUser())) {
                this.listener.onVideoStarted(this, feedId);
            }
        }
    }

    /**
     * Closing and destroyed events need no action here; teardown follows onClosed or onError.
     */
    @Override
    public void onClosing() {}

    @Override
    public void onDestroyed() {}

    /**
     * Publishes the local description of the audio or video peer.
     */
    @Override
    public void onLocalDescription(final SessionDescription sessionDescription, final TOKJanusPeer peer) {
        // Descriptions made before login, or after disconnect has started, are dropped. The type
        // string is answer for an ANSWER and offer for any other type.
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            final HashMap<String, Object> json = new HashMap<>();
            json.put("sdp", sessionDescription.description);
            if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                json.put("type", "answer");
            } else {
                json.put("type", "offer");
            }

            // Publish the local audio peer.
            if (peer.isSamePeer(this.peerManager.getAudioPeer())) {
                // The local audio peer's description is published under the audio mode. On a
                // publish reply, the sent description becomes the peer's offer, the reply's jsep
                // is stored, and the publish SDP is applied as the remote answer. A reply without
                // jsep stops silently.
                this.signaling.publish(this.audioMode, json, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage message) {
                        if (message != null && message.getKind().equals("publish")) {
                            try {
                                TOKWebRTC.this.peerManager.getAudioPeer().setOffer(new JSONObject(json));
                                TOKWebRTC.this.peerManager.getAudioPeer().setPublishJsep(message.getPayload().getJSONObject("jsep"));

                                SessionDescription firstRemoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, TOKWebRTC.this.peerManager.getAudioPeer().getPublishSdp());
                                peer.setRemoteDescription(firstRemoteSdp);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }

            // Publish the local video peer.
            if (this.subscribeEnabled && peer.isSamePeer(this.peerManager.getVideoPeer())) {
                // The video peer goes through the same flow under the video mode, and only when
                // subscribeEnabled is set.
                this.signaling.publish(this.videoMode, json, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage message) {
                        if (message != null && message.getKind().equals("publish")) {
                            try {
                                TOKWebRTC.this.peerManager.getVideoPeer().setOffer(new JSONObject(json));
                                TOKWebRTC.this.peerManager.getVideoPeer().setPublishJsep(message.getPayload().getJSONObject("jsep"));

                                SessionDescription firstRemoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, TOKWebRTC.this.peerManager.getVideoPeer().getPublishSdp());
                                peer.setRemoteDescription(firstRemoteSdp);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the session description of a subscribed feed to the server.
     *
     * @return void
     */
    @Override
    public void onRemoteDescription(SessionDescription sessionDescription, TOKJanusPeer peer) {
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            // Only peers with a feed id trigger a start request, and its reply is ignored.
            String feedId = peer.getFeedId();
            String locator = peer.getMedium();
            if (feedId != null) {
                HashMap<String, Object> json = new HashMap<>();
                json.put("sdp", sessionDescription.description);
                if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                    json.put("type", "answer");
                } else {
                    json.put("type", "offer");
                }
                this.signaling.start(feedId, locator, json, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage message) {}
                });
            }
        }
    }

    /**
     * Trickles a local ICE candidate to the Janus server.
     *
     * @return void
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate, TOKJanusPeer peer) {
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            String feedId = peer.getFeedId();
            String locator = peer.getMedium();
            // Local publishers trickle with a null feed id and their own medium, matching how
            // removePeer stops them. Remote peers use their feed id and medium.
            if (peer.isSamePeer(this.peerManager.getAudioPeer())) {
                feedId = null;
                locator = this.peerManager.getAudioPeer().getMedium();
            }
            if (this.subscribeEnabled) {
                if (peer.isSamePeer(this.peerManager.getVideoPeer())) {
                    feedId = null;
                    locator = this.peerManager.getVideoPeer().getMedium();
                }
            }
            // When no medium is known, the candidate's sdpMid is used as the locator. If neither
            // is available, the candidate is not sent.
            if (locator == null) {
                // try to use ICE candidate to set id
                locator = iceCandidate.sdpMid;
            }

            HashMap<String, Object> candidate = new HashMap<>();
            if (iceCandidate == null) {
                candidate.put("completed", "true");
            } else {
                candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidate.put("sdpMid", locator);
                candidate.put("candidate", iceCandidate.sdp);
            }
            if (locator == null) {
                return;
            }
            this.signaling.trickle(feedId, locator, candidate, new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(JanusMessage message) {}
            });
        }
    }

    /**
     * Gathering state is not used; candidates are sent one at a time from onIceCandidate.
     */
    @Override
    public void onIceGatheringChanged(final PeerConnection.IceGatheringState iceGatheringState, final TOKJanusPeer TOKJanusPeer) {}

    /**
     * Passes a new stream to the listener; video streams also get a renderer.
     *
     * @return void
     */
    @Override
    public void onStreamAdded(MediaStream stream, TOKJanusPeer peer) {
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            // Video peers go to onPublisherStream and get a renderer built on the main thread.
            // Other streams go to onSubscriberAdded. Streams that arrive when not Connected are
            // not announced.
            if (peer.isVideo()) {
                this.listener.onPublisherStream(this, stream, peer);
                mainHandler.post(new RemoteStreamTask(this, peer, stream));
            } else {
                this.listener.onSubscriberAdded(this, stream, peer);
            }
        }
    }

    /**
     * Passes a removed stream to the listener; video streams also release their renderer.
     *
     * @return void
     */
    @Override
    public void onStreamRemoved(final MediaStream stream, final TOKJanusPeer peer) {
        // Unlike onStreamAdded, this runs in any state, so a stream removed during teardown is
        // still reported.
        if (peer.isVideo()) {
            this.listener.onStreamRemoved(this, stream, peer);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A stream added while not Connected has no renderer, so the lookup can return
                    // null, and then only the listener is told.
                    RemoteVideoRenderer renderer = streamRenderers.get(stream);
                    listener.onViewRemoved(TOKWebRTC.this, renderer, peer);
                    if (renderer != null) {
                        // The surface size is updated before the renderer is released. The map
                        // entry is then removed, so the released renderer is not found again.
                        renderer.updateSurfaceSize();
                        ((JanusVideoRenderer) renderer).release();
                        streamRenderers.remove(stream);
                    }
                }
            });
        } else {
            this.listener.onSubscriberStreamRemoved(this, stream, peer);
        }
    }

    /**
     * Reports a connected audio publisher and restarts or closes failed peers.
     *
     * @return void
     */
    @Override
    public void onIceConnectionChanged(final PeerConnection.IceConnectionState iceConnectionState, final TOKJanusPeer whichPeer) {
        if (this.state == TOKWebRTCState.TOKWebRTCStateConnected) {
            switch(iceConnectionState) {
                case CONNECTED: {
                    // Only the local audio peer reaching CONNECTED means publishing is ready.
                    if (whichPeer.isSamePeer(this.peerManager.getAudioPeer())) {
                        this.listener.onPublishReady(this);
                    }
                } break;
                case FAILED: {
                    // A failed publisher with handle id 3 or less gets an ICE restart. Any failed
                    // peer with a handle id above 3 is closed, and a non-publisher with a low
                    // handle id is left alone. For example, handle 2 on a publisher restarts, and
                    // handle 5 closes.
                    boolean canRetry = whichPeer.getHandleId() <= 3;
                    boolean isVideo = whichPeer.isPublisher() && canRetry;

                    if (isVideo) {
                        this.peerManager.restartIce(whichPeer);
                    } else if (!canRetry) {
                        this.peerManager.closePeer(whichPeer);
                    }
                } break;
            }
        }
    }

    /**
     * Removes a peer once its signaling is closed.
     *
     * @return void
     */
    @Override
    public void onSignalingStateChanged(PeerConnection.SignalingState signalingState, TOKJanusPeer TOKJanusPeer) {
        // Peers whose signaling reaches CLOSED are stopped on the server and dropped from the
        // media session through removePeer.
        if (signalingState == PeerConnection.SignalingState.CLOSED) {
            this.removePeer(TOKJanusPeer);
        }
    }

}
