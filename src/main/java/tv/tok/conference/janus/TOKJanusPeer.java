/*
 * Wraps one WebRTC peer connection for a Janus feed and medium, and acts as the observer for both
 * connection events and SDP create and set results. It is built either empty, from a type and
 * incoming flag, or from a JanusMessage that supplies feed, medium and offer jsep; the caller then
 * sets the executor, listener and PeerConnection. setRemoteDescription rewrites the SDP codecs
 * before applying it, and it, createAnswer and close post their work to the executor, while offers
 * and the NoExecutor setters run on the caller's thread. Most connection and SDP callbacks are
 * logged and forwarded to the PeerListener with this peer attached.
 */
package tv.tok.conference.janus;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import tv.tok.AppConfig;

public class TOKJanusPeer implements PeerConnection.Observer, SdpObserver {
    private static final String TAG = AppConfig.logTag + ".TOKJanusPeer";
    
    /**
     * Media kind of the peer; the message constructor picks video only for medium "video" and
     * audio otherwise.
     */
    enum TOKPeerType
    {
        audio,
        video
    }
    
    /**
     * Publisher is the default until setRole is called.
     */
    enum TOKPeerRole
    {
        publisher,
        subscriber
    }
    
    public TOKPeerType type;
    private String feedId;
    private String medium;
    
    /**
     * Only the first constructor sets this, so peers built from a JanusMessage report false.
     */
    private boolean incoming = false;
    /**
     * getOfferDescription turns the sdp field of this jsep into an OFFER description.
     */
    private JSONObject offerJsep = null;
    /**
     * Filled only for publish messages or through setPublishJsep; getPublishSdp reads its sdp
     * field.
     */
    private JSONObject publishJsep = null;
    private PeerListener listener;
    /**
     * Must be set before close, createAnswer or setRemoteDescription, which post their work to it.
     */
    private ScheduledExecutorService executor = null;
    private TOKPeerRole role = TOKPeerRole.publisher;
    /**
     * Zero until setHandleId is called.
     */
    private int handleId = 0;
    private MediaStream localStream = null;
    /**
     * Null before setPeerConnection and again once close has run on the executor; addStream,
     * removeStream, getSignalingState, getLocalDescription, close and
     * setRemoteDescriptionNoExecutor need it set.
     */
    private PeerConnection peerConnection = null;
    /**
     * Leaves feed, medium and offer null, so they must be supplied through setters.
     */
    TOKJanusPeer(TOKPeerType type, boolean incoming){
        this.type = type;
        this.incoming = incoming;
    }
    
    /**
     * Medium must be non-null because it is compared directly; for example "video" gives a video
     * peer, while "audio" or "mix" gives an audio peer.
     */
    TOKJanusPeer(JanusMessage message){
        feedId = message.getFeed();
        medium = message.getMedium();
        type = TOKPeerType.audio;
        if (medium.equals("video")){
            type = TOKPeerType.video;
        }
        // A payload without jsep throws here and leaves both jsep fields null; for kind publish
        // the same jsep object goes into both fields.
        try
        {
            offerJsep = message.getPayload().getJSONObject("jsep");
            if (message.getKind().equals("publish")){
                publishJsep = message.getPayload().getJSONObject("jsep");
            }
        } catch (JSONException e){
        }
    }
    
    void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    void setListener(PeerListener listener){
        this.listener = listener;
    }

    /**
     * Peers match when their keys match, that is, the same feed id and medium; a null argument
     * never matches.
     */
    boolean isSamePeer(TOKJanusPeer peer){
        return peer != null && peer.getKey().equals(getKey());
    }

    boolean isPublisher(){
        return role == TOKPeerRole.publisher;
    }
    
    boolean isSubscriber(){
        return role == TOKPeerRole.subscriber;
    }

    public void setRole(TOKPeerRole role){
        this.role = role;
    }

    int getHandleId(){
        return handleId;
    }

    void setHandleId(int id){
        handleId = id;
    }

    public MediaStream getLocalStream() {
        return localStream;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    boolean hasFeedId(){
        return feedId != null;
    }
    
    void setFeedId(String feedId){
        this.feedId = feedId;
    }
    
    public String getFeedId(){
        return feedId;
    }

    boolean hasMedium(){
        return medium != null;
    }

    boolean isMix(){
        return hasMedium() && medium.equals("mix");
    }

    /**
     * Returns false if either this medium or the argument is null.
     */
    boolean isMedium(String value){
        return hasMedium() && value != null && medium.equals(value);
    }
    
    public void setMedium(String medium)
    {
        this.medium = medium;
    }

    public String getMedium()
    {
        return medium;
    }

    boolean hasOffer(){
        return offerJsep != null;
    }
    
    void setOffer(JSONObject jsep){
        offerJsep = jsep;
    }

    /**
     * Returns an empty string when no publish jsep is stored, and throws if the stored jsep has no
     * sdp.
     */
    String getPublishSdp() throws JSONException {
        if (publishJsep != null)
            return publishJsep.getString("sdp");
        return "";
    }

    void setPublishJsep(JSONObject jsep){
        publishJsep = jsep;
    }

    boolean isVideo(){
        return type == TOKPeerType.video;
    }
    
    boolean isAudio(){
        return type == TOKPeerType.audio;
    }
    
    public boolean isIncoming(){
        return incoming;
    }

    /**
     * Feed id and medium joined by a dash, for example feed 42 and medium video give "42-video"; a
     * null part appears as the text null.
     */
    public String getKey(){
        return feedId+"-"+medium;
    }

    /**
     * Always typed OFFER, whatever the jsep's own type says; returns null when no offer is stored
     * or it has no sdp.
     */
    SessionDescription getOfferDescription(){
        SessionDescription offer = null;
        if (offerJsep!= null){
            try
            {
                offer = new SessionDescription(SessionDescription.Type.OFFER, offerJsep.get("sdp").toString());
            } catch (JSONException ignored)
            {
            }
        }
        return offer;
    }
    
    void setPeerConnection(PeerConnection connection){
        peerConnection = connection;
    }
    
    boolean hasPeerConnection(){
        return peerConnection != null;
    }
    
    /**
     * A null stream is ignored, but the peer connection must already be set.
     */
    void addStream(MediaStream stream){
        if (stream != null)
        {
            AppConfig.logDebug(TAG, "addStream: " + stream);
            peerConnection.addStream(stream);
        }
    }

    PeerConnection.SignalingState getSignalingState(){
        return peerConnection.signalingState();
    }
    
    SessionDescription getLocalDescription(){
        return peerConnection.getLocalDescription();
    }
    
    void removeStream(MediaStream stream){
        if (stream != null)
        {
            AppConfig.logDebug(TAG, "removeStream: " + stream);
            peerConnection.removeStream(stream);
        }
    }

    /**
     * Logging runs on the caller's thread, while dispose and the clearing of the connection and
     * local stream run later on the executor; null-checking methods become no-ops only after that
     * task has run.
     */
    void close(){
        AppConfig.logDebug(TAG, "CLOSE with IceGatheringState: "+peerConnection.iceGatheringState());
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                peerConnection.dispose();
                peerConnection = null;
                localStream = null;
            }
        });
    }
    
    /**
     * Runs on the caller's thread, unlike createAnswer; the result arrives through onCreateSuccess
     * or onCreateFailure on this object.
     */
    void createOffer(final MediaConstraints constraints){
        if (peerConnection != null){
            AppConfig.logDebug(TAG, "createOffer: " + constraints);
            peerConnection.createOffer(TOKJanusPeer.this, constraints);
        }
    }

    /**
     * The posted task does not check the connection, so it must run before close has cleared it.
     */
    void createAnswer(final MediaConstraints constraints){
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AppConfig.logDebug(TAG, "createAnswer: " + constraints);
                peerConnection.createAnswer(TOKJanusPeer.this, constraints);
            }
        });
        
    }

    /**
     * Rewrites the remote SDP before applying it: opus gets bitrate value 32 and is preferred,
     * then the video codec gets 192 and is preferred. The boolean flags flip between calls: for
     * opus setCodecBitrate gets false and preferCodec true, for the video codec the reverse.
     */
    public void setRemoteDescription(SessionDescription sessionDescription){
        // Set enforced codecs
        final String codecName = "opus";
        final boolean isAudio = true;
        String sdp = sessionDescription.description;
        AppConfig.logDebug(TAG, "setRemoteDescription: "+sdp);
        sdp = SessionDescriptionFactory.setCodecBitrate(codecName, !isAudio, sdp, 32);
        sdp = SessionDescriptionFactory.preferCodec(sdp, codecName, isAudio);

        String vcodecName = "VP8";
        final boolean isVideo = false;
        
        // H264 replaces VP8 only when the platform reports hardware H264 encoding.
        if (MediaCodecVideoEncoder.isH264HwSupported()){
            vcodecName = "H264";
        }
        
        sdp = SessionDescriptionFactory.setCodecBitrate(vcodecName, !isVideo, sdp, 192);
        sdp = SessionDescriptionFactory.preferCodec(sdp, vcodecName, isVideo);
        AppConfig.logDebug(TAG, "setRemoteDescription after change: "+sdp);
        // The original description type is kept; only its text changes.
        final SessionDescription remoteDescription = new SessionDescription(sessionDescription.type, sdp);
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked when the task runs, so a task that runs after close has cleared the
                // connection does nothing.
                if (peerConnection != null){
                    peerConnection.setRemoteDescription(TOKJanusPeer.this, remoteDescription);
                }
            }
        });
    }
    
    /**
     * Applies the description unchanged on the caller's thread, without the codec rewriting or
     * null check of setRemoteDescription.
     */
    void setRemoteDescriptionNoExecutor(SessionDescription sessionDescription){
        AppConfig.logDebug(TAG, "setRemoteDescriptionNoExecutor: "+sessionDescription);
        peerConnection.setRemoteDescription(this, sessionDescription);
    }

    /**
     * Runs on the caller's thread and does nothing when the connection is unset or already cleared
     * by close.
     */
    void setLocalDescriptionNoExecutor(SessionDescription sessionDescription){
        if (peerConnection != null)
        {
            AppConfig.logDebug(TAG, "setLocalDescriptionNoExecutor: "+sessionDescription);
            peerConnection.setLocalDescription(this, sessionDescription);
        }
    }

    // ******************************************************************************** //
    // PeerConnection Interface
    // ******************************************************************************** //
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        // Forwarded callbacks use listener without a null check, so setListener must be called
        // before the connection can raise events.
        AppConfig.logDebug(TAG, "SignalingState: " + newState);
        listener.onSignalingChange2(this, newState);
    }
    
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        AppConfig.logDebug(TAG, "IceConnectionState: " + newState);
        listener.onIceConnectionChange2(this, newState);
    }
    
    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        AppConfig.logDebug(TAG, "onIceConnectionReceivingChange: " + receiving);
        listener.onIceConnectionReceivingChange2(this, receiving);
    }
    
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        AppConfig.logDebug(TAG, "IceGatheringState: " + newState);
        listener.onIceGatheringChange2(this, newState);
    }
    
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        AppConfig.logDebug(TAG, "onIceCandidate: " + candidate);
        listener.onIceCandidate2(this, candidate);
    }
    
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        // Only logged; removed candidates are not passed to the listener.
        AppConfig.logDebug(TAG, "onIceCandidatesRemoved: " + candidates);
    }
    
    @Override
    public void onAddStream(MediaStream stream) {
        AppConfig.logDebug(TAG, "onAddStream: " + stream);
        listener.onAddStream2(this, stream);
    }
    
    @Override
    public void onRemoveStream(MediaStream stream) {
        AppConfig.logDebug(TAG, "onRemoveStream: " + stream);
        listener.onRemoveStream2(this, stream);
    }
    
    @Override
    public void onDataChannel(final DataChannel dc) {
        AppConfig.logDebug(TAG, "onDataChannel: " + dc);
        listener.onDataChannel2(this, dc);
    }
    
    @Override
    public void onRenegotiationNeeded() {
        AppConfig.logDebug(TAG, "onRenegotiationNeeded");
        listener.onRenegotiationNeeded2(this);
    }
    
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Only logged; track additions are not passed to the listener.
        AppConfig.logDebug(TAG, "onAddTrack"+ rtpReceiver+" "+mediaStreams);
    }
    
    //***************************************************************************************************************************
    // SdpObserver
    //***************************************************************************************************************************
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        AppConfig.logDebug(TAG, "SdpObserver onCreateSuccess" + sessionDescription);
        listener.onCreateSuccess2(this, sessionDescription);
    }
    
    @Override
    public void onSetSuccess() {
        // Nothing says whether a local or remote description was set, since this object observes
        // both, so the listener must tell them apart from the peer's own state.
        AppConfig.logDebug(TAG, "SdpObserver onSetSuccess");
        listener.onSetSuccess2(this);
    }
    
    @Override
    public void onCreateFailure(String error) {
        AppConfig.logDebug(TAG, "SdpObserver onCreateFailure: " + error);
        listener.onCreateFailure2(this, error);
    }
    
    @Override
    public void onSetFailure(String error) {
        AppConfig.logDebug(TAG, "SdpObserver onSetFailure: " + error);
        listener.onSetFailure2(this, error);
    }

    /**
     * Mirrors both observer interfaces with the peer as the first argument, so one listener can
     * serve many peers; candidate removal and track addition have no counterpart here.
     */
    interface PeerListener {
        // ******************************************************************************** //
        // PeerConnection Interface
        // ******************************************************************************** //
        void onSignalingChange2(TOKJanusPeer self, PeerConnection.SignalingState newState);
        void onIceConnectionChange2(TOKJanusPeer self, PeerConnection.IceConnectionState newState);
        void onIceConnectionReceivingChange2(TOKJanusPeer self, boolean receiving);
        void onIceGatheringChange2(TOKJanusPeer self, PeerConnection.IceGatheringState newState);
        void onIceCandidate2(TOKJanusPeer self, final IceCandidate candidate);

        void onAddStream2(TOKJanusPeer self, MediaStream stream);
        void onRemoveStream2(TOKJanusPeer self, MediaStream stream);
        void onDataChannel2(TOKJanusPeer self, final DataChannel dc);
        void onRenegotiationNeeded2(TOKJanusPeer self);

        //***************************************************************************************************************************
        // SdpObserver
        //***************************************************************************************************************************
        void onCreateSuccess2(TOKJanusPeer self, SessionDescription sessionDescription);
        void onSetSuccess2(TOKJanusPeer self);
        void onCreateFailure2(TOKJanusPeer self, String error);
        void onSetFailure2(TOKJanusPeer self, String error);
    }
}
