/*
 * Coordinates a single audio/video conference for the whole app through static state guarded by
 * one lock object. Outgoing calls go from startConference to a server invite and then
 * joinConferenceSession. Incoming rooms are parked in pendingRequest until a ConferenceInvite
 * screen or a registered InviteHandler either accepts them (claimConference or joinConference) or
 * rejects them (sendLeaveRoom). Events from the Janus controller and from room messages update
 * ConferenceState and are fanned out to ConferenceListeners as main-thread posts. endConference
 * hands teardown to EndConferenceTask, which resets the shared fields, and a new conference can
 * only begin once inConference is false again.
 */
package tv.tok.conference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvAnalyticsHelper;
import tv.tok.TokTvEnvironment;
import tv.tok.TokTvSocialSelfieDataProvider;
import tv.tok.UIHelper;
import tv.tok.model.MatchInfo;
import tv.tok.onboarding.ActionLogger;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.sound.RingbackPlayer;
import tv.tok.sound.SoundPlayer;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.CallToActionActivity;
import tv.tok.ui.conference.ConferenceService;
import tv.tok.ui.conference.VideoConferenceActivity;
import tv.tok.user.User;
import tv.tok.util.IntentLauncher;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.tokens.RoomData;
import tv.tok.xmpp.tokens.TokensResult;

/**
 * All members are static, so the class holds one process-wide conference and is used without
 * instances.
 */
public class ConferenceManager {


    static final String TAG = AppConfig.logTag + ".ConferenceManager";
    /**
     * Listener notifications, handler prompts and most early callback failures are posted here so
     * they run on the main thread; the no-answer timers and the call-to-action delay are also
     * scheduled on it.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    static final JanusController mumbleClient = new JanusController();
    /**
     * Monitor guarding the mutable static state here and in EndConferenceTask; Java monitors are
     * reentrant, so the synchronized helpers called from inside another synchronized method do not
     * block.
     */
    static final Object lock = new Object();

    /**
     * Newest listener first: addListener inserts at index 0, so notifications are posted in
     * reverse order of registration.
     */
    private static final List<ConferenceListener> listeners = new ArrayList<>();
    /**
     * Also newest first; queueCall and queueGroupCall prompt only the handler at index 0, the most
     * recently added one.
     */
    private static final List<InviteHandler> inviteHandlers = new ArrayList<>();
    /**
     * Remote videos currently shown, kept so addListener can replay onVideoStarted to a listener
     * that registers late; cleared on every teardown and on failed starts or claims.
     */
    static final List<PublishedVideo> publishedVideos = new ArrayList<>();

    /**
     * One no-answer timer per invited user, keyed by User, so lookups and replacement depend on
     * User's equals and hashCode.
     */
    private static final Map<User, Runnable> pendingTimeouts = new HashMap<>();
    @SuppressLint("StaticFieldLeak")
    private static RingbackPlayer ringer = null;

    /**
     * Set to true when a start, claim or join begins, before the server confirms, so a second
     * attempt is refused while the first is in flight; error callbacks and EndConferenceTask set
     * it back to false.
     */
    static boolean inConference = false;
    /**
     * Non-null while inConference is true; owner is true for a conference this device started or
     * joined from a group invite, and false for one claimed from a single caller.
     */
    static ConferenceState state = null;
    /**
     * The one incoming room awaiting an answer; another incoming room that arrives while this is
     * set, or during a conference, is left at once.
     */
    static PendingRequest pendingRequest = null;
    @SuppressLint("StaticFieldLeak")
    private static ConferenceInvite pendingCheck = null;
    static boolean talking = false;
    /**
     * Becomes true only when the controller reports onReady after startTalking; isTalkReady needs
     * both this and talking.
     */
    private static boolean talkStarted = false;
    /**
     * Ensures the 5000 ms call-to-action post is scheduled once per conference; it is reset on
     * teardown.
     */
    static boolean autoStartScheduled = false;


    static {
        // Registered once when the class loads; every callback checks inConference under the lock,
        // so events arriving after teardown are dropped.
        mumbleClient.addListener(new JanusController.JanusListener() {

            @Override
            public void onUserAdded(final User user) {

                synchronized (lock) {
                    if (inConference) {
                        // Joiners are reported as added here only to non-owners; an owner learns
                        // of its invitees through notifyStarted, inviteUsers and onUserAnswered
                        // instead.
                        if (!state.owner) {
                            notifyAdded(user);
                        }
                        state.connectedUsers.add(user);

                        // The first connected user of a conference schedules a check 5000 ms (5 s)
                        // later; if the conference is still on and no VideoConferenceActivity is
                        // active by then, the call-to-action screen is offered.
                        if (AppConfig.videoSupported && !autoStartScheduled) {
                            autoStartScheduled = true;
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (inConference && VideoConferenceActivity.getActiveCount() == 0) {
                                        showCallToAction(AppConfig.appContext);
                                    }
                                }
                            }, 5000L);
                        }

                        notifyAudioConnected(user);
                    }
                }
            }

            @Override
            public void onUserRemoved(final User user) {

                synchronized (lock) {
                    if (inConference) {
                        // Removal and onAudioDisconnected happen for every user, but onRemoved
                        // only for non-owners, mirroring onUserAdded.
                        state.connectedUsers.remove(user);
                        notifyAudioDisconnected(user);
                        if (!state.owner) {
                            notifyRemoved(user);
                        }
                    }
                }
            }

            @Override
            public void onAudioChanged(boolean forced) {

                synchronized (lock) {
                    if (inConference) {
                        Context context = AppConfig.appContext;
                        // A forced audio change ends the conference with DISCONNECTED, which sends
                        // no leave message; otherwise HANGUP sends it. The error toast appears
                        // only in the forced case.
                        endConference(context, forced ? EndConferenceReason.DISCONNECTED : EndConferenceReason.HANGUP, null);
                        if (forced) {
                            Toast.makeText(AppConfig.appContext, R.string.toktv_mumble_connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void onVideoAdded(final User user, final TextureView videoView) {

                AppConfig.logDebug(TAG, "onVideoPublished: " + user);

                synchronized (lock) {

                    if (!inConference) {
                        return;
                    }

                    // The pair is stored before notifying, so a listener that registers later gets
                    // it replayed by addListener.
                    PublishedVideo signal = new PublishedVideo();
                    signal.user = user;
                    signal.view = videoView;
                    publishedVideos.add(signal);
                    notifyVideoStarted(user, videoView);
                }

                // The video screen is opened outside the lock, with publishVideo false because
                // here this device is receiving a remote video.
                Intent intent;
                Activity activity = UIHelper.getInstance().getActivity();
                if (activity != null) {
                    intent = new Intent(activity, VideoConferenceActivity.class);
                } else {
                    intent = new Intent(videoView.getContext(), VideoConferenceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.putExtra("publishVideo", false);
                intent.putExtra("timestamp", SystemClock.elapsedRealtime());

                Context startContext = activity != null ? activity : videoView.getContext();
                IntentLauncher.startActivityWithOrientation(startContext, intent);
            }

            @Override
            public void onVideoRemoved(User user, TextureView videoView) {

                AppConfig.logDebug(TAG, "onVideoUnpublished: " + user);

                synchronized (lock) {

                    if (!inConference) {
                        return;
                    }

                    // A record matches when the user is equal (or both are null) and the view is
                    // the very same TextureView instance; for example, user A with view V1 does
                    // not remove the record for A with V2. Only the first match is removed.
                    PublishedVideo found = null;
                    for (PublishedVideo signal : publishedVideos) {
                        if (user == null) {
                            if (signal.user != null) {
                                continue;
                            }
                            if (signal.view != videoView) {
                                continue;
                            }
                        } else if (!user.equals(signal.user)) {
                            continue;
                        } else if (signal.view != videoView) {
                            continue;
                        }

                        found = signal;
                        break;
                    }
                    // Listeners hear onVideoStopped only when a matching record existed.
                    if (found != null) {
                        publishedVideos.remove(found);
                        notifyVideoStopped(user, videoView);
                    }
                }
            }

            @Override
            public void onReady() {

                synchronized (lock) {

                    if (!inConference) {
                        return;
                    }

                    // Marks the talk started by startTalking as ready; isTalkReady reports true
                    // from here until stopTalking or teardown.
                    talkStarted = true;
                    notifyPublishedVideoReceived();
                }
            }
        });
    }


    /**
     * Duplicate registrations are ignored. With displayState true and a conference running,
     * notifyStarted and one onVideoStarted per stored video are replayed, and these posts go to
     * every registered listener, not only the new one.
     */
    public static void addListener(ConferenceListener listener, boolean displayState) {

        synchronized (lock) {

            if (!listeners.contains(listener)) {
                listeners.add(0, listener);
                if (displayState && inConference) {
                    notifyStarted(state.owner, state.invitedUsers.toArray(new User[state.invitedUsers.size()]));
                    for (PublishedVideo signal : publishedVideos) {
                        notifyVideoStarted(signal.user, signal.view);
                    }
                }
            }
        }
    }

    /**
     * Runnables already posted for this listener still run, since each post captured the listener
     * itself.
     */
    public static void removeListener(ConferenceListener listener) {

        synchronized (lock) {

            listeners.remove(listener);
        }
    }

    /**
     * Tells the incoming-call screen the invite was missed and drops it; callers hold the lock and
     * clear pendingRequest themselves.
     */
    private static void cancelPendingCheck() {

        if (pendingCheck != null) {
            pendingCheck.notifyMissedInvite();
            pendingCheck = null;
        }
    }

    /**
     * Only a handler that lands in an empty list is shown a call queued before any handler
     * existed; later handlers wait for the next queueCall or queueGroupCall.
     */
    public static void addInviteHandler(Context context, InviteHandler handler) {

        synchronized (lock) {

            if (!inviteHandlers.contains(handler)) {

                inviteHandlers.add(0, handler);
                if (inviteHandlers.size() == 1) {

                    promptPendingCall(context, handler);
                }
            }
        }
    }

    public static void removeInviteHandler(InviteHandler handler) {
        synchronized (lock) {

            inviteHandlers.remove(handler);
        }
    }

    /**
     * Handles an incoming one-to-one call. Repeats of the active or pending room are ignored, and
     * a busy device leaves the new room. Otherwise a PendingJoin is stored and a ConferenceInvite
     * screen asks the user.
     */
    public static void startCall(final Context context, final User user, String roomid, String port, final String token, final String channel, String janusToken, boolean mixAudio, String[] iceServers) {

        synchronized (lock) {
            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                return;
            }
            if (pendingRequest != null && pendingRequest.roomId.equals(roomid) && pendingRequest.channel.equals(channel)) {

                // The room already waiting for an answer (rooms are fetched anew after each login).
                return;
            }
            // Busy: the offered room is left at once and pendingRequest is cleared as well.
            if (inConference || pendingRequest != null) {

                sendLeaveRoom(roomid, token, channel);
                pendingRequest = null;

            } else {

                // The call's data is copied into the PendingJoin so the answer callbacks can claim
                // or leave the room later.
                PendingJoin join = new PendingJoin();
                join.caller = user;
                join.roomId = roomid;
                join.port = port;
                join.channel = channel;
                join.token = token;
                join.janusToken = janusToken;
                join.mixAudio = mixAudio;
                join.iceServers = iceServers;

                pendingRequest = join;
                pendingCheck = new ConferenceInvite(context);
                pendingCheck.setUser(user);
                pendingCheck.setListener(new ConferenceInvite.InviteListener() {

                    @Override
                    public void onAccept() {
                        PendingJoin pending = join;
                        // Answers act only while pendingRequest is still this same PendingJoin; if
                        // endCallByRoom, cancelAll or a newer request replaced it, a late tap is
                        // ignored.
                        if (pendingRequest != pending) {
                            return;
                        }

                        // Claiming sets inConference before the server replies; the media session
                        // itself starts in claimConference's success callback.
                        claimConference(context, pending.caller, pending.roomId, pending.port, pending.token, pending.channel, pending.janusToken, pending.mixAudio, pending.iceServers);

                        // After accepting, the app is brought forward: the pending UI intent if
                        // there is one, else the launch intent looked up with AppConfig.packageName
                        // as package name.
                        Intent intent = UIHelper.getInstance().getPendingIntent();
                        if (intent != null) {

                            Activity activity = UIHelper.getInstance().getActivity();
                            if (activity != null) {
                                activity.startActivity(intent);
                            } else {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }

                        } else {

                            intent = context.getPackageManager().getLaunchIntentForPackage(AppConfig.packageName);
                            if (intent != null) {
                                context.startActivity(intent);
                            }
                        }

                        // Cleared only after the app is brought forward; claimConference leaves
                        // these fields alone.
                        pendingRequest = null;
                        pendingCheck = null;
                    }

                    @Override
                    public void onReject() {
                        PendingJoin pending = join;
                        if (pendingRequest != pending) {
                            return;
                        }

                        sendLeaveRoom(pending.roomId, pending.token, pending.channel);

                        pendingRequest = null;
                        pendingCheck = null;
                    }

                    @Override
                    public void onRejectMessage() {
                        PendingJoin pending = join;
                        if (pendingRequest != pending) {
                            return;
                        }

                        sendLeaveRoom(pending.roomId, pending.token, pending.channel);
                        // Rejecting with a message also leaves the room, then opens a chat with
                        // the caller.
                        ChatActivity.start(context, user);

                        pendingRequest = null;
                        pendingCheck = null;
                    }
                });

                pendingCheck.start();
            }
        }
    }

    /**
     * Uses the same repeat and busy checks as startCall, but the question goes to the newest
     * InviteHandler instead of a ConferenceInvite screen.
     */
    public static void queueCall(Context context, User user, String roomid, String port, String token, String channel, String janusToken, boolean mixAudio, String[] iceServers) {
        synchronized (lock) {
            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                return;
            }
            if (pendingRequest != null && pendingRequest.roomId.equals(roomid) && pendingRequest.channel.equals(channel)) {

                // The room already waiting for an answer (rooms are fetched anew after each login).
                return;
            }
            if (inConference || pendingRequest != null) {

                sendLeaveRoom(roomid, token, channel);
                pendingRequest = null;

            } else {

                PendingInvite invite = new PendingInvite();
                invite.invitee = user;
                invite.roomId = roomid;
                invite.port = port;
                invite.channel = channel;
                invite.token = token;
                invite.janusToken = janusToken;
                invite.mixAudio = mixAudio;
                invite.iceServers = iceServers;

                pendingRequest = invite;

                // With no handler yet, the PendingInvite waits; addInviteHandler prompts it when
                // the first handler is registered.
                if (inviteHandlers.size() > 0) {

                    InviteHandler handler = inviteHandlers.get(0);
                    promptPendingCall(context, handler);
                }
            }
        }
    }

    /**
     * Group variant of queueCall: accepting leads to joinConference, which makes this device an
     * owner of the room with the given invitees.
     */
    public static void queueGroupCall(Context context, User[] users, String roomid, String port, String token, String channel, String janusToken, boolean mixAudio, String[] iceServers) {

        synchronized (lock) {
            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                joinConference(context, users, roomid, port, token, channel, janusToken, mixAudio, iceServers);
                return;
            }
            if (pendingRequest != null && pendingRequest.roomId.equals(roomid) && pendingRequest.channel.equals(channel)) {

                // The room already waiting for an answer (rooms are fetched anew after each login).
                return;
            }
            if (inConference || pendingRequest != null) {

                sendLeaveRoom(roomid, token, channel);
                pendingRequest = null;

            } else {

                PendingGroupInvite group = new PendingGroupInvite();
                group.invitees = users;
                group.roomId = roomid;
                group.port = port;
                group.token = token;
                group.channel = channel;
                group.janusToken = janusToken;
                group.mixAudio = mixAudio;
                group.iceServers = iceServers;

                pendingRequest = group;

                if (inviteHandlers.size() > 0) {

                    InviteHandler handler = inviteHandlers.get(0);
                    promptPendingCall(context, handler);
                }
            }
        }
    }

    /**
     * The room was withdrawn. An active conference ends with RETRACTED, which sends no leave
     * message, and a matching pending request is marked missed and dropped. Rooms that match
     * neither are ignored.
     */
    public static void endCallByRoom(Context context, String roomid, String channel) {

        synchronized (lock) {

            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                endConference(context, EndConferenceReason.RETRACTED, null);

            } else if (pendingRequest != null && pendingRequest.roomId.equals(roomid) && pendingRequest.channel.equals(channel)) {

                cancelPendingCheck();
                pendingRequest = null;
            }
        }
    }

    /**
     * An invitee of the active room answered: their 90 s timer is cancelled, the shared ringback
     * stops on the first answer, and listeners get onAdded.
     */
    public static void onUserAnswered(User user, String roomid, String channel) {
        synchronized (lock) {

            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                cancelNoAnswerTimeout(user);
                stopRinging();
                notifyAdded(user);
            }
        }
    }

    /**
     * A decline removes the user locally without a retract; when the last invitee declines, the
     * conference ends with NO_USERS_LEFT, which does send the leave message.
     */
    public static void onUserDeclined(Context context, User user, String roomid, String channel) {
        synchronized (lock) {

            if (inConference && state != null && state.roomId.equals(roomid) && state.channel.equals(channel)) {

                state.invitedUsers.remove(user);
                notifyRemoved(user);

                if (state.invitedUsers.size() == 0) {
                    endConference(context, EndConferenceReason.NO_USERS_LEFT, null);
                }
            }
        }
    }

    /**
     * Drops any pending incoming request and marks its screen as missed; an active conference
     * keeps running.
     */
    public static void cancelAll() {

        synchronized (lock) {

            if (pendingRequest != null) {
                cancelPendingCheck();
                pendingRequest = null;
            }
            if (pendingCheck != null) {
                pendingCheck.notifyMissedInvite();
                pendingCheck = null;
            }
        }
    }

    /**
     * Replaces any earlier timer for the same user. After 90000 ms (90 s), unless cancelled, a
     * failure sound plays and the user is retracted with NO_ANSWER, which ends the conference if
     * they were the last invitee.
     */
    private static void scheduleNoAnswerTimeout(final Context context, final User user) {

        synchronized (lock) {

            cancelNoAnswerTimeout(user);

            Runnable timeout = new Runnable() {

                @Override
                public void run() {
                    synchronized (lock) {

                        SoundPlayer.playRaw(context, 1, R.raw.toktv_failure);
                        removeUser(context, user, EndConferenceReason.NO_ANSWER, null);
                    }
                }
            };
            pendingTimeouts.put(user, timeout);
            mainHandler.postDelayed(timeout, 90000L);
        }
    }

    /**
     * Does nothing for a user without a timer.
     */
    private static void cancelNoAnswerTimeout(User user) {

        synchronized (lock) {

            Runnable timeout = pendingTimeouts.remove(user);
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
        }
    }

    /**
     * Called from every endConference so no timer fires against a later conference.
     */
    private static void cancelAllTimeouts() {

        synchronized (lock) {

            for (Runnable timeout : pendingTimeouts.values()) {
                mainHandler.removeCallbacks(timeout);
            }

            pendingTimeouts.clear();
        }
    }

    /**
     * A second call while ringing is ignored, so the ringback keeps the username from the first
     * call.
     */
    private static void startRinging(Context context, User user) {

        if (ringer == null) {
            ringer = new RingbackPlayer(context, user.getUsername(), 4);
            ringer.start();
        }
    }

    private static void stopRinging() {

        if (ringer != null) {
            ringer.stop();
            ringer = null;
        }
    }


    public static boolean isInConference() {

        synchronized (lock) {

            return inConference;
        }
    }

    /**
     * False whenever no conference is active.
     */
    public static boolean isOwner() {

        synchronized (lock) {

            return inConference && state.owner;
        }
    }

    /**
     * Returns a snapshot array, empty when no conference is active, so callers can iterate without
     * holding the lock.
     */
    public static User[] getInvitedUsers() {

        synchronized (lock) {

            if (inConference) {
                return state.invitedUsers.toArray(new User[state.invitedUsers.size()]);
            }
        }
        return new User[0];
    }

    /**
     * Snapshot of users present on the media connection; empty outside a conference.
     */
    public static User[] getConnectedUsers() {

        synchronized (lock) {

            if (inConference) {
                return state.connectedUsers.toArray(new User[state.connectedUsers.size()]);
            }
        }
        return new User[0];
    }

    /**
     * False outside a conference; otherwise the controller's own mute flag.
     */
    public static boolean isMicMuted() {

        synchronized (lock) {

            return inConference && mumbleClient.isAudioMuted();
        }
    }

    /**
     * Ignored outside a conference.
     */
    public static void setMicMuted(boolean muted) {

        synchronized (lock) {

            if (inConference) {
                mumbleClient.setAudioMuted(muted);
            }
        }
    }

    /**
     * Opens the video screen with publishVideo true. With no connected users it returns silently;
     * without local video support, or when no connected user has TALK_S2V, it shows a toast
     * instead.
     */
    public static void startVideoConference(final Context context, boolean notifyOthers) {

        if (inConference && state.connectedUsers.size() > 0) {

            if (!AppConfig.videoSupported) {
                Toast.makeText(context, R.string.toktv_talk_s2v_unsupported_byme, Toast.LENGTH_LONG).show();
                return;
            }

            int canS2v = 0;
            // Counts connected users with TALK_S2V; one is enough to proceed.
            for (User user : state.connectedUsers) {
                if (user.hasCapability(User.Capability.TALK_S2V)) canS2v++;
            }

            if (canS2v == 0) {
                Toast.makeText(context, R.string.toktv_talk_s2v_unsupported_byothers, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent;
            // Prefers the given Activity, then the foreground one; only with neither is the plain
            // context used, with FLAG_ACTIVITY_NEW_TASK.
            Activity activity = (context instanceof Activity) ? (Activity) context : UIHelper.getInstance().getActivity();
            if (activity != null) {
                intent = new Intent(activity, VideoConferenceActivity.class);
            } else {
                intent = new Intent(context, VideoConferenceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("publishVideo", true);
            // shakeOrTap carries notifyOthers; the shake detector passes true.
            intent.putExtra("shakeOrTap", notifyOthers);
            intent.putExtra("timestamp", SystemClock.elapsedRealtime());

            Context startContext = activity != null ? activity : context;
            IntentLauncher.startActivityWithOrientation(startContext, intent);
        }
    }

    public static boolean isTalking() {

        synchronized (lock) {

            return inConference && talking;
        }
    }

    /**
     * Starting resets talkStarted, so isTalkReady stays false until the controller's onReady
     * arrives after this resume.
     */
    public static void startTalking() {

        synchronized (lock) {

            if (inConference && !talking) {
                talking = true;
                talkStarted = false;
                mumbleClient.resume();
            }
        }
    }

    /**
     * Pauses the controller and clears both talk flags; does nothing when not talking.
     */
    public static void stopTalking() {

        synchronized (lock) {

            if (inConference && talking) {
                talking = false;
                talkStarted = false;
                mumbleClient.pause();
            }
        }
    }

    public static boolean isTalkReady() {

        synchronized (lock) {

            return inConference && talking && talkStarted;
        }
    }

    /**
     * Forwards to the controller's refreshVideo, only during a conference.
     */
    public static void pauseAudio() {

        synchronized (lock) {

            if (inConference) {
                mumbleClient.refreshVideo();
            }
        }
    }

    /**
     * Forwards to the controller's stopPublishing, only during a conference.
     */
    public static void resumeAudio() {

        synchronized (lock) {

            if (inConference) {
                mumbleClient.stopPublishing();
            }
        }
    }


    /**
     * Connects media and registers the room; callers must have set state first, because the fields
     * below are written into it and sendJoinRoom receives it. Order: Janus controller, shake
     * detector, ConferenceService, room fields, join message, pop sound when not publishing, then
     * onStarted.
     */
    private static void joinConferenceSession(Context context, String serv, String port, String token, String channel, String janusToken, boolean mixAudio, String[] iceServers, boolean publish) {

        synchronized (lock) {

            TokTvEnvironment env = TokTvEnvironment.getInstance(context);

            // A forced host from TokTvEnvironment replaces the server, and the chosen host is what
            // is stored as state.roomId below.
            String host = serv;
            if (env.hasJanusForcedHost()) {
                host = env.getJanusForcedHost();
            }

            // A forced port above 0 wins; otherwise the parsed string is used. Example: port
            // "8188" with no forced port gives 8188, while a null or unparsable port with no
            // forced port gives -1.
            int p = -1;
            if (port != null) {
                try {
                    p = Integer.parseInt(port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int portInt = -1;
            if (env.hasJanusForcedPort()) {
                portInt = env.getJanusForcedPort();
            }

            if (portInt <= 0) {
                portInt = p;
            }

            mumbleClient.start2(context, host, portInt, janusToken, mixAudio, iceServers);

            ShakeDetector.start(context, new ShakeDetector.ShakeListener() {

                @Override
                public void onShake(int amplitude) {

                    // Only amplitude 2 starts video; other values are ignored.
                    if (amplitude == 2) {
                        startVideoConference(context, true);
                    }
                }
            });
            // ConferenceService is started here and stopped by EndConferenceTask.
            context.startService(new Intent(context, ConferenceService.class));

            state.roomId = host;
            state.port = port;
            state.token = token;
            state.channel = channel;
            state.janusToken = janusToken;
            state.mixAudio = mixAudio;
            state.iceServers = iceServers;

            // sendJoinRoom
            TokTvClient.getInstance().sendJoinRoom(state);
            // The pop plays only on the claim path, which passes publish false.
            if (!publish) {
                SoundPlayer.playRaw(context, 1, R.raw.toktv_pop);
            }
            // onStarted receives a snapshot of invitedUsers taken now.
            notifyStarted(state.owner, state.invitedUsers.toArray(new User[state.invitedUsers.size()]));
        }
    }

    /**
     * Refuses when a conference exists, when users is null or empty, when any user lacks
     * TALK_WEBRTC or when no session is logged in; these failures are posted to the main thread.
     * Otherwise state is created as owner before the server is asked for a room.
     */
    public static void startConference(final Context context, final User[] users, final StartConferenceCallback callback) {
        synchronized (lock) {

            if (!inConference && users != null && users.length > 0) {

                for (final User user : users) {

                    // The first user without TALK_WEBRTC stops the whole start with a toast naming
                    // them, and no request is sent.
                    if (!user.hasCapability(User.Capability.TALK_WEBRTC)) {

                        Toast.makeText(context, context.getString(R.string.toktv_talk_technology_unsupported, user.getDisplayNameLong()), Toast.LENGTH_LONG).show();

                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(new Exception("user " + user.getJidWithoutResource() + " does not support webrtc conferences"));
                                }
                            });
                        }
                        return;
                    }
                }

                Credentials credentials = SessionManager.getCredentials();
                User currentUser = SessionManager.getCurrentUser();
                if (credentials == null || currentUser == null) {

                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new Exception("user not registered"));
                            }
                        });
                    }
                    return;
                }

                // Set before the asynchronous invite so overlapping starts fail with "already in a
                // conference"; onError below resets it.
                inConference = true;
                state = new ConferenceState();
                state.owner = true;

                MatchInfo matchInfo = null;
                TokTvSocialSelfieDataProvider dataProvider = TokTv.getSocialSelfieDataProvider();
                if (dataProvider != null) {
                    try {
                        matchInfo = dataProvider.getMatchInfo();
                    } catch (Throwable t) {
                        Log.e(TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", t);
                    }
                }

                // Match context is optional: a missing provider, a throwing provider or missing
                // names give null values. Example: homeName "A" and awayName "B" give matchName
                // "A-B".
                String optId = matchInfo != null ? matchInfo.optaId : null;
                String matchName = null;
                if (matchInfo != null && matchInfo.homeName != null && matchInfo.awayName != null) {
                    matchName = matchInfo.homeName + "-" + matchInfo.awayName;
                }

                TokTvClient.getInstance().inviteToConference(users, optId, matchName, new TokTvClient.Callback<TokensResult, Exception>() {

                    @Override
                    public void onSuccess(TokensResult tokens) {
                        // Only the first room is used. Its server, port and channel must be
                        // non-empty after trimming, and the Janus entry must carry a token and at
                        // least one ICE server; node may stay null.
                        RoomData[] rooms = tokens.getRooms();

                        if (rooms == null || rooms.length == 0) {

                            // Routed through onError so the half-started state is reset.
                            onError(new Exception("no room returned by server"));
                            return;
                        }

                        String server = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getServer()));
                        String port = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getPort()));
                        String node = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getNode()));
                        String channel = StringUtils.emptyToNull(StringUtils.trim(rooms[0].getChannel()));

                        RoomData.JanusEntry janus = rooms[0].getJanus();
                        if (StringUtils.isEmpty(server)) {

                            onError(new Exception("invalid room data returned by server (server is missing)"));
                            return;
                        }
                        if (StringUtils.isEmpty(port)) {

                            onError(new Exception("invalid room data returned by server (port is missing)"));
                            return;
                        }
                        if (StringUtils.isEmpty(channel)) {

                            onError(new Exception("invalid room data returned by server (channel is missing)"));
                            return;
                        }
                        if (janus == null) {

                            onError(new Exception("invalid room data returned by server (janus node is missing)"));
                            return;
                        }

                        String token = StringUtils.emptyToNull(StringUtils.trim(janus.getToken()));
                        // Audio is mixed only when the trimmed mode is exactly "mix"; null or any
                        // other value gives false.
                        String mode =  StringUtils.emptyToNull(StringUtils.trim(janus.getMode()));
                        String[] iceServers = janus.getIceServers();
                        if (token == null) {

                            onError(new Exception("invalid room data returned by server (janus token is missing)"));
                            return;
                        }
                        if (iceServers == null || iceServers.length == 0) {

                            onError(new Exception("invalid room data returned by server (janus ice server list is missing/empty)"));
                            return;
                        }

                        // Invitees are recorded and each gets a 90 s no-answer timer before media
                        // starts.
                        Collections.addAll(state.invitedUsers, users);
                        for (final User user : users) {

                            scheduleNoAnswerTimeout(context, user);
                        }

                        // The room's node is passed in the token slot and the Janus token in the
                        // janusToken slot; publish true skips the pop sound.
                        joinConferenceSession(context, server, port, node, channel, token, "mix".equals(mode), iceServers, true);

                        // The ringback uses the first invitee's username.
                        startRinging(context, users[0]);

                        ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_STARTED);

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                        // Undoes the early inConference and state set so a new start is possible;
                        // the failure callback runs directly inside this callback rather than
                        // being posted.
                        Log.e(TAG, "unable to start conference", e);

                        synchronized (lock) {
                            inConference = false;
                            state = null;
                            talking = false;
                            autoStartScheduled = false;
                            publishedVideos.clear();
                        }

                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });

            } else {

                if (callback != null) {
                    if (inConference) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new Exception("already in a conference"));
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new Exception("no users invited"));
                            }
                        });
                    }
                }
                return;
            }
        }

        // Reached only after a request was sent, since every early exit returns inside the lock.
        TokTvAnalyticsHelper.trackEvent(context, "Social", "Talk", "Invite", (long) users.length);
    }

    /**
     * Adds users to the running conference through a new server invite. It fails, posted to the
     * main thread, when there is no conference, when any user is already invited (nothing is sent
     * for the others) or when no session is logged in.
     */
    public static void inviteUsers(final Context context, final User[] users, final InviteCallback callback) {
        synchronized (lock) {

            if (!inConference) {

                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("not in a conference"));
                        }
                    });
                }
                return;
            }

            for (final User user : users) {

                if (state.invitedUsers.contains(user)) {

                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new Exception("user " + user.getJidWithoutResource() + " already in the conference"));
                            }
                        });
                    }
                    return;
                }
            }

            if (!SessionManager.isLoggedIn()) {

                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("user not registered"));
                        }
                    });
                }
                return;
            }

            MatchInfo matchInfo = null;
            TokTvSocialSelfieDataProvider dataProvider = TokTv.getSocialSelfieDataProvider();
            if (dataProvider != null) {
                try {
                    matchInfo = dataProvider.getMatchInfo();
                } catch (Throwable t) {
                    Log.e(TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", t);
                }
            }

            // Same optional match context as startConference, giving for example "A-B".
            String optId = matchInfo != null ? matchInfo.optaId : null;
            String matchName = null;
            if (matchInfo != null && matchInfo.homeName != null && matchInfo.awayName != null) {
                matchName = matchInfo.homeName + "-" + matchInfo.awayName;
            }

            TokTvClient.getInstance().inviteToConference(users, optId, matchName, new TokTvClient.Callback<TokensResult, Exception>() {

                @Override
                public void onSuccess(TokensResult tokens) {
                    synchronized (lock) {
                        // The conference may have ended while the invite was in flight; then the
                        // users are not added.
                        if (!inConference) {
                            if (callback != null) {
                                callback.onFailure(new Exception("not in a conference"));
                            }
                            return;
                        }
                        // Each user is recorded, given a 90 s no-answer timer and reported through
                        // onAdded.
                        for (User user : users) {
                            state.invitedUsers.add(user);

                            scheduleNoAnswerTimeout(context, user);
                            notifyAdded(user);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {

                    Log.e(TAG, "unable to invite user to conference", e);

                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }

        // Tracked with a value of 1 whatever the number of users.
        TokTvAnalyticsHelper.trackEvent(context, "Social", "Talk", "Invite", 1L);
    }

    /**
     * Retracts the invite with HANGUP as the reason used if this leaves the conference without
     * invitees.
     */
    public static void kickUser(final Context context, @NonNull final User user, final RemoveUserCallback callback) {

        removeUser(context, user, EndConferenceReason.HANGUP, callback);
    }

    /**
     * Only invited users can be removed. The server retract comes first; local removal, onRemoved
     * and, for the last invitee, endConference with the given reason follow only on success.
     */
    private static void removeUser(final Context context, @NonNull final User user, final EndConferenceReason reason, final RemoveUserCallback callback) {
        synchronized (lock) {

            if (!inConference) {

                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("not in a conference"));
                        }
                    });
                }
                return;
            }
            if (!state.invitedUsers.contains(user)) {

                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("uninvited user not in current conference"));
                        }
                    });
                }
                return;
            }

            // The retract uses the room fields recorded in state by joinConferenceSession.
            TokTvClient.getInstance().retractInvite(user, state.token, state.channel, state.roomId, new TokTvClient.Callback<Void, Exception>() {

                @Override
                public void onSuccess(Void aVoid) {
                    synchronized (lock) {
                        // Checked again because the conference may have ended before the retract
                        // was answered.
                        if (!inConference) {
                            if (callback != null) {
                                callback.onFailure(new Exception("not in a conference"));
                            }
                            return;
                        }
                        state.invitedUsers.remove(user);
                        notifyRemoved(user);

                        if (state.invitedUsers.size() == 0) {

                            endConference(context, reason, null);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(Exception e) {

                    Log.e(TAG, "unable to retract conference invite", e);

                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }
    }

    /**
     * Ending cancels every no-answer timer and the ringback, then runs EndConferenceTask on the
     * calling thread. DISCONNECTED and RETRACTED skip the leave message; the others send it first.
     * Example: NO_USERS_LEFT sends the leave, logs no reason-specific action, then logs
     * CONFERENCE_ENDED.
     */
    public static void endConference(Context context, EndConferenceReason reason, EndConferenceCallback callback) {

        synchronized (lock) {

            if (!inConference) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("not in a conference"));
                        }
                    });
                }
                return;
            }

            cancelAllTimeouts();
            stopRinging();

            EndConferenceTask task = new EndConferenceTask(context, callback);
            if (EndConferenceReason.DISCONNECTED.equals(reason) || EndConferenceReason.RETRACTED.equals(reason)) {

                task.run();

            } else {

                // sendLeaveRoom
                TokTvClient.getInstance().sendLeaveRoom(state.token, state.channel, state.roomId, null);
                // task.run clears state, so the leave above has to read its token, channel and
                // roomId first.
                task.run();
                if (EndConferenceReason.HANGUP.equals(reason)) {
                    ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_HANGUP);
                } else if (EndConferenceReason.NO_ANSWER.equals(reason)) {
                    ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_NO_ANSWER);
                }
            }

            ActionLogger.logAction(context, ActionLogger.Type.CONFERENCE_ENDED);
        }
    }

    /**
     * Works with or without a conference: the channel is null when there is no state.
     * GroupPhotoFetchCallback handles the reply and opens the photo screen.
     */
    public static void requestGroupPhoto(final Context context, final GroupPhotoListener callback) {

        MatchInfo matchInfo = null;
        TokTvSocialSelfieDataProvider dataProvider = TokTv.getSocialSelfieDataProvider();
        if (dataProvider != null) {
            try {
                matchInfo = dataProvider.getMatchInfo();
            } catch (Throwable t) {
                Log.e(TAG, "unhandled error in TokTvSocialSelfieDataProvider.getMatchInfo() implementation", t);
            }
        }

        TokTvClient.getInstance().requestGroupPhoto(state != null ? state.channel : null, matchInfo, new GroupPhotoFetchCallback(matchInfo, context, callback));
    }

    /**
     * The request is sent with no server callback and onSuccess is posted right away, so success
     * does not wait for the server.
     */
    public static void changeRoomState(String roomState, final RoomCallback callback) {

        synchronized (lock) {

            if (!inConference) {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(new Exception("not in a conference"));
                        }
                    });
                }
                return;
            }

            // changeRoomState
            TokTvClient.getInstance().changeRoomState(state.roomId, state.channel, roomState, null);
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        }
    }

    /**
     * Accepts a single caller's room as non-owner, and returns silently when a conference is
     * active or no session exists. inConference and state are set before claimRoom. On success the
     * media session starts with publish false; on failure the same fields are reset as in
     * startConference's onError. pendingRequest is left for callers to clear.
     */
    private static void claimConference(final Context context, final User owner, final String roomid, final String port, final String token, final String channel, final String janusToken, final boolean mixAudio, final String[] iceServers) {

        synchronized (lock) {

            if (inConference) {
                return;
            }

            Credentials credentials = SessionManager.getCredentials();
            User currentUser = SessionManager.getCurrentUser();
            if (credentials == null || currentUser == null) {
                return;
            }

            inConference = true;
            state = new ConferenceState();
            state.owner = false;

            TokTvClient.getInstance().claimRoom(owner, token, channel, roomid, new TokTvClient.Callback<Void, Exception>() {

                @Override
                public void onSuccess(Void aVoid) {
                    synchronized (lock) {

                        joinConferenceSession(context, roomid, port, token, channel, janusToken, mixAudio, iceServers, false);
                    }
                }

                @Override
                public void onError(Exception e) {

                    synchronized (lock) {
                        inConference = false;
                        state = null;
                        talking = false;
                        autoStartScheduled = false;
                        publishedVideos.clear();
                    }
                }
            });
        }

        TokTvAnalyticsHelper.trackEvent(context, "Social", "Talk", "Claim", null);
    }

    private static void sendLeaveRoom(String roomid, String token, String channel) {
        TokTvClient.getInstance().sendLeaveRoom(token, channel, roomid, null);
    }

    /**
     * Joins a group room as owner, with the given users as invitees. Duplicates are skipped and
     * each added user is reported through onAdded. The media session then starts at once, with no
     * server claim and no no-answer timers.
     */
    private static void joinConference(Context context, User[] otheres, String roomid, String port, String token, String channel, String janusToken, boolean mixAudio, String[] iceServers) {

        synchronized (lock) {

            if (inConference) {
                return;
            }

            Credentials credentials = SessionManager.getCredentials();
            User currentUser = SessionManager.getCurrentUser();
            if (credentials == null || currentUser == null) {
                return;
            }

            inConference = true;
            state = new ConferenceState();
            state.owner = true;
            // A null or empty array leaves the conference with no invitees.
            if (otheres != null && otheres.length > 0) {

                for (User user : otheres) {
                    if (!state.invitedUsers.contains(user)) {
                        state.invitedUsers.add(user);
                        notifyAdded(user);
                    }
                }
            }

            joinConferenceSession(context, roomid, port, token, channel, janusToken, mixAudio, iceServers, true);
        }
    }

    /**
     * Routes the pending request to a handler: a PendingInvite asks about a single user, a
     * PendingGroupInvite asks without one. A PendingJoin has its own invite screen and is not
     * prompted here.
     */
    private static void promptPendingCall(final Context context, final InviteHandler handler) {

        synchronized (lock) {

            if (pendingRequest == null) {
                return;
            }

            if (pendingRequest instanceof PendingInvite) {
                final PendingInvite invite = (PendingInvite) pendingRequest;

                promptInvite(handler, invite.invitee, new InviteHandler.InviteResponse() {

                    @Override
                    public void accept() {

                        synchronized (lock) {
                            // Accepting clears pendingRequest right after the claim is started.
                            claimConference(context, invite.invitee, invite.roomId, invite.port, invite.token, invite.channel, invite.janusToken, invite.mixAudio, invite.iceServers);
                            pendingRequest = null;
                        }
                    }

                    @Override
                    public void reject() {

                        synchronized (lock) {
                            sendLeaveRoom(invite.roomId, invite.token, invite.channel);
                            pendingRequest = null;
                        }
                    }
                });

            } else if (pendingRequest instanceof PendingGroupInvite) {
                final PendingGroupInvite group = (PendingGroupInvite) pendingRequest;

                promptAction(handler, new InviteHandler.InviteResponse() {

                    @Override
                    public void accept() {

                        synchronized (lock) {
                            // Accepting a group invite makes this device an owner, unlike the
                            // single-invite path.
                            joinConference(context, group.invitees, group.roomId, group.port, group.token, group.channel, group.janusToken, group.mixAudio, group.iceServers);
                            pendingRequest = null;
                        }
                    }

                    @Override
                    public void reject() {

                        synchronized (lock) {
                            sendLeaveRoom(group.roomId, group.token, group.channel);
                            pendingRequest = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Nothing is shown once the user chose not to see it again; otherwise the foreground Activity
     * is preferred over the given context.
     */
    private static void showCallToAction(Context context) {

        if (!CallToActionActivity.isDontShowAgain(context)) {
            Activity activity = UIHelper.getInstance().getActivity();
            if (activity != null) {
                IntentLauncher.startActivityWithOrientation(activity, new Intent(activity, CallToActionActivity.class));
            } else {
                IntentLauncher.startActivityWithOrientation(context, new Intent(context, CallToActionActivity.class));
            }
        }
    }

    /**
     * Handlers always run on the main thread: directly when already on it, while still holding the
     * lock taken by promptPendingCall, otherwise through a post.
     */
    private static void promptInvite(final InviteHandler handler, final User user, final InviteHandler.InviteResponse response) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            handler.promptForUser(user, response);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.promptForUser(user, response);
                }
            });
        }
    }

    /**
     * Same main-thread rule as promptInvite, for the group prompt.
     */
    private static void promptAction(final InviteHandler handler, final InviteHandler.InviteResponse response) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            handler.prompt(response);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.prompt(response);
                }
            });
        }
    }


    /**
     * Each notify method posts one Runnable per registered listener, so listeners run later on the
     * main thread, newest first, with the values captured at call time.
     */
    private static void notifyStarted(final boolean owner, final User[] invited) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStarted(owner, invited);
                    }
                });
            }
        }
    }

    /**
     * Package-private so EndConferenceTask can call it after teardown.
     */
    static void notifyEnded() {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnded();
                    }
                });
            }
        }
    }

    private static void notifyAdded(final User user) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdded(user);
                    }
                });
            }
        }
    }

    private static void notifyRemoved(final User user) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRemoved(user);
                    }
                });
            }
        }
    }

    private static void notifyAudioConnected(final User user) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAudioConnected(user);
                    }
                });
            }
        }
    }

    private static void notifyAudioDisconnected(final User user) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAudioDisconnected(user);
                    }
                });
            }
        }
    }

    private static void notifyVideoStarted(final User user, final View view) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoStarted(user, view);
                    }
                });
            }
        }
    }

    private static void notifyVideoStopped(final User user, final View view) {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoStopped(user, view);
                    }
                });
            }
        }
    }

    private static void notifyPublishedVideoReceived() {
        synchronized (lock) {
            for (final ConferenceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPublishedVideoReceived();
                    }
                });
            }
        }
    }


    /**
     * All callbacks arrive on the main thread through mainHandler.
     */
    public interface ConferenceListener {
        void onStarted(boolean isOwner, User[] users);
        void onEnded();
        void onAdded(User user);
        void onRemoved(User user);
        void onAudioConnected(User user);
        void onAudioDisconnected(User user);
        void onVideoStarted(User user, View view);
        void onVideoStopped(User user, View view);
        void onPublishedVideoReceived();
    }

    /**
     * Empty implementations so a listener can override only the events it needs.
     */
    public static class ConferenceListenerAdapter implements ConferenceListener {

        @Override
        public void onStarted(boolean isOwner, User[] users) {
        }

        @Override
        public void onEnded() {
        }

        @Override
        public void onAdded(User user) {
        }

        @Override
        public void onRemoved(User user) {
        }

        @Override
        public void onAudioConnected(User user) {
        }

        @Override
        public void onAudioDisconnected(User user) {
        }

        @Override
        public void onVideoStarted(User user, View videoView) {
        }

        @Override
        public void onVideoStopped(User user, View videoView) {
        }

        @Override
        public void onPublishedVideoReceived() {
        }
    }

    /**
     * promptForUser is used for a one-to-one invite and prompt for a group invite; both are called
     * on the main thread, and pendingRequest stays set until accept or reject is called.
     */
    public interface InviteHandler {
        interface InviteResponse {
            void accept();
            void reject();
        }
        void promptForUser(User other, InviteResponse response);
        void prompt(InviteResponse response);
    }


    public interface StartConferenceCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    public interface InviteCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    public interface RemoveUserCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * DISCONNECTED and RETRACTED end without a leave message; HANGUP and NO_ANSWER are also logged
     * as their own actions.
     */
    public enum EndConferenceReason {
        HANGUP,
        NO_ANSWER,
        DISCONNECTED,
        RETRACTED,
        NO_USERS_LEFT
    }

    public interface EndConferenceCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    public interface RoomCallback {
        void onSuccess();

        void onFailure(Exception e);
    }

    public interface GroupPhotoListener {
        void onSuccess();

        void onFailure(Exception e);
    }


    /**
     * Room data for an incoming call awaiting an answer. The subclass picks the answer path:
     * PendingJoin goes through ConferenceInvite and claimConference, PendingInvite through a
     * handler and claimConference, and PendingGroupInvite through a handler and joinConference.
     */
    abstract static class PendingRequest {
        String roomId;
        String port;
        String channel;
        String token;
        String janusToken;
        boolean mixAudio;
        String[] iceServers;

        /**
         * The private constructor limits subclasses to the nested classes here.
         */
        private PendingRequest() {
        }
    }

    private static class PendingJoin extends PendingRequest {
        User caller;

        private PendingJoin() {
            super();
        }
    }

    private static class PendingInvite extends PendingRequest {
        User invitee;

        private PendingInvite() {
            super();
        }
    }

    private static class PendingGroupInvite extends PendingRequest {
        User[] invitees;

        private PendingGroupInvite() {
            super();
        }
    }

    /**
     * invitedUsers tracks whom the owner asked and shrinks on a decline or retract; connectedUsers
     * tracks who is present on the Janus connection.
     */
    static class ConferenceState {
        boolean owner;
        String roomId;
        String port;
        String channel;
        String token;
        String janusToken;
        boolean mixAudio;
        String[] iceServers;
        final List<User> invitedUsers;
        final List<User> connectedUsers;
        private ConferenceState() {
            invitedUsers  = new ArrayList<>();
            connectedUsers = new ArrayList<>();
        }
    }

    /**
     * user may be null; onVideoRemoved matches such records by view alone.
     */
    private static class PublishedVideo {
        User user;
        TextureView view;
    }
}
