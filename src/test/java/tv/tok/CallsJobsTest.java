package tv.tok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.AudioTrack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import tv.tok.conference.ConferenceManager;
import tv.tok.conference.janus.JanusMediaSession;
import tv.tok.conference.janus.TOKWebRTC;
import tv.tok.customvars.CustomVariables;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.model.MatchInfo;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.ui.conference.RingtoneService;
import tv.tok.ui.groupphoto.GroupPhotoActivity;
import tv.tok.ui.groupphoto.SummaryActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.ShootPhotoActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.RecentListBar;
import tv.tok.view.UserRecentItemView;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.extroster.RosterItem;
import tv.tok.xmpp.login.ClientInfo;
import tv.tok.xmpp.play.SoundExtension;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;
import tv.tok.xmpp.tokens.ClaimIQ;
import tv.tok.xmpp.tokens.EventExtension;
import tv.tok.xmpp.tokens.InviteIQ;
import tv.tok.xmpp.tokens.ReturnIQ;
import tv.tok.xmpp.tokens.RoomData;

/** Call and group photo jobs (J29-J33, J35-J38) through the SDK against the backend stand-in; the others are plain Smack users. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsJobsTest {

    private static Backend backend;
    private static int users;
    private Context context;
    private String me;
    private final List<Peer> peers = new ArrayList<>();
    private ActivityController<ExampleActivity> host;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0, 0, 0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        ExampleHostStart.startApplication(backend);
        context = RuntimeEnvironment.getApplication();
        // the incoming call ringtone: Robolectric's player needs to be told the sound exists
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + AppConfig.packageName + "/" + R.raw.tok_invite),
                new ShadowMediaPlayer.MediaInfo());
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "caller" + (++users) + "@example.com");
        await(() -> TokTv.isUserRegistered()
                && TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED ? true : null);
        me = SessionManager.getCurrentUser().getJidWithoutResource();
    }

    @After
    public void tearDown() {
        ConferenceManager.endConference(context, ConferenceManager.EndConferenceReason.HANGUP, null);
        ConferenceManager.cancelAll();
        for (Peer p : peers)
            p.leave();
        if (host != null)
            host.pause().stop().destroy();
        SessionManager.logout(context);
    }

    @Test
    public void callReachesFriendWhoAnswersAndConnectsAudio_J29() throws Exception {
        Peer ann = peer("ann");
        Events events = new Events();
        ConferenceManager.addListener(events, false);
        RoomData invite = call(ann);
        assertEquals(me, invite.getTokens()[0].getFrom());
        ann.answer(invite);
        assertEquals(ann.user, await(events.added::poll));
        await(() -> ConferenceManager.getConnectedUsers().length > 0 ? true : null);
        assertArrayEquals(new User[] {ann.user}, ConferenceManager.getConnectedUsers());
        ConferenceManager.removeListener(events);
    }

    @Test
    public void friendsAddedToRunningCallFromFriendsListAndPanelWait_J30() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer ann = peer("ann"), bob = peer("bob"), cyd = peer("cyd");
        befriend(bob);
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        RoomData first = call(ann);
        // the friends list's Add relaunches the host with the call action, as the system does
        MainActivity friends = start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("section", "friends"));
        View add = await(() -> {
            View decor = friends.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            View button = decor.findViewById(R.id.toktv_action_addtocall);
            return button != null && button.getVisibility() == View.VISIBLE ? button : null;
        });
        add.performClick();
        host.pause().stop().destroy();
        host = Robolectric.buildActivity(ExampleActivity.class, shadowOf(friends).getNextStartedActivity()).setup();
        assertEquals(first.getChannel(), bob.event().getChannel());
        // the call action of a friend in the panel's recents
        befriend(cyd);
        ViewGroup recents = host.get().findViewById(R.id.toktv_recentlistbar_section_recents);
        UserRecentItemView entry = await(() -> entry(recents, cyd.user));
        entry.findViewById(R.id.toktv_recentlistbar_item_view).performClick();
        entry.findViewById(R.id.toktv_recentlistbar_item_call).performClick();
        assertEquals(first.getChannel(), cyd.event().getChannel());
        ViewGroup call = host.get().findViewById(R.id.toktv_recentlistbar_section_call);
        for (Peer p : new Peer[] {bob, cyd})
            assertEquals(RecentListBar.UserStatus.WAITING, await(() -> entry(call, p.user)).getStatus());
        host.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waitingInviteCancelledInThePanelIsRetracted_J30() throws Exception {
        Peer ann = peer("ann");
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        call(ann);
        TokTv.showSocialPanel();
        ViewGroup section = host.get().findViewById(R.id.toktv_recentlistbar_section_call);
        await(() -> section.getChildCount() > 1 ? true : null);
        section.getChildAt(1).findViewById(R.id.toktv_recentlistbar_item_view).performClick();
        confirm(R.string.toktv_callbar_cancelinvite);
        assertEquals(1, ann.event().getRetracts().length);
        await(() -> section.getChildCount() == 1 ? true : null);
    }

    @Test
    public void incomingCallAcceptedOnRingtoneScreenJoinsCall_J31() throws Exception {
        Peer ann = peer("ann");
        ann.call(SessionManager.getCurrentUser());
        answer(ann, R.id.toktv_accept);
        assertEquals(me, ann.event().getClaims()[0].getFrom());
        await(() -> backend.received("janus").contains(node(me) + " publish audio") ? true : null);
        assertTrue(ConferenceManager.isInConference());
        assertFalse(ConferenceManager.isOwner());
    }

    @Test
    public void incomingCallsRejectedAndRejectedWithMessage_J31() throws Exception {
        Peer ann = peer("ann");
        ann.call(SessionManager.getCurrentUser());
        answer(ann, R.id.toktv_reject);
        assertEquals(me, ann.event().getReturns()[0].getFrom());
        ann.call(SessionManager.getCurrentUser());
        answer(ann, R.id.toktv_reject_message);
        assertEquals(me, ann.event().getReturns()[0].getFrom());
        Intent chat = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(ConferenceManager.isInConference());
    }

    @Test
    public void incomingCallRejectedThenAcceptedFromItsNotification_J31() throws Exception {
        Peer ann = peer("ann");
        ann.call(SessionManager.getCurrentUser());
        fromNotification(ann, R.string.toktv_reject);
        assertEquals(me, ann.event().getReturns()[0].getFrom());
        ann.call(SessionManager.getCurrentUser());
        fromNotification(ann, R.string.toktv_accept);
        assertEquals(me, ann.event().getClaims()[0].getFrom());
        await(() -> backend.received("janus").contains(node(me) + " publish audio") ? true : null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void invitePushRingsAndTheCallIsOfferedOnceConnected_J31() throws Exception {
        Peer ann = peer("ann");
        offline();
        ann.call(SessionManager.getCurrentUser());
        assertTrue(TokTv.onPushReceived(context, Map.of("type", "invite", "message",
                new JSONObject().put("aps", new JSONObject().put("to", me)).toString())));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent manager = new Intent(context, TokTvPushManagerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(manager,
                new ComponentName(context, TokTvPushManagerService.class),
                Robolectric.buildService(TokTvPushManagerService.class, manager).create().startCommand(0, 1).get().onBind(manager));
        Robolectric.buildIntentService(TokTvPushIntentService.class, start).create().handleIntent();
        await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(RingtoneService.class.getName()) ? true : null;
        });
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        confirm(R.string.toktv_dialog_call_request_title);
        assertEquals(me, ann.event().getClaims()[0].getFrom());
    }

    @Test
    public void callWaitingForAnAnswerAcrossAReconnectIsStillOffered_J31() throws Exception {
        Peer ann = peer("ann");
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        ann.call(SessionManager.getCurrentUser());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? true : null);
        // the connection drops; after the new login the rooms fetched hold the same call
        int fetched = backend.received("toktv:protocol:room#tokens").size();
        backend.dropConnections(me);
        await(() -> backend.received("toktv:protocol:room#tokens").size() > fetched ? true : null);
        confirm(R.string.toktv_dialog_call_request_title);
        assertEquals(me, ann.event().getClaims()[0].getFrom());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupCallInviteWhileOfflineIsPromptedAndJoinedOnceReconnected_J32() throws Exception {
        Peer ann = peer("ann"), bob = peer("bob");
        ann.call(bob.user);
        bob.answer(bob.event());
        offline();
        ann.call(SessionManager.getCurrentUser());
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        confirm(R.string.toktv_dialog_call_request_rejoin_title);
        await(() -> backend.received("janus").contains(node(me) + " publish audio") ? true : null);
        assertTrue(ConferenceManager.isInConference());
    }

    @Test
    public void micMutedAndUnmutedThenHangUpLeavesRoomAndMedia_J33() throws Exception {
        Peer ann = peer("ann");
        call(ann);
        ConferenceManager.setMicMuted(true);
        await(() -> localAudio().enabled() ? null : true);
        ConferenceManager.setMicMuted(false);
        await(() -> localAudio().enabled() ? true : null);
        Result ended = new Result();
        ConferenceManager.endConference(context, ConferenceManager.EndConferenceReason.HANGUP, ended);
        assertEquals("ok", ended.get());
        assertEquals(me, ann.event().getReturns()[0].getFrom());
        await(() -> backend.received("janus").contains(node(me) + " logout null") ? true : null);
        assertFalse(ConferenceManager.isInConference());
    }

    @Test
    public void soundPlayedInCallReachesTheOthers_J35() throws Exception {
        Peer ann = peer("ann");
        call(ann);
        PacketCollector sounds = ann.xmpp.createPacketCollector(s -> s.getExtension("sound", "toktv:protocol:room#play") != null);
        String url = "http://127.0.0.1:" + backend.httpPort + "/sounds/horn.wav";
        Result played = new Result();
        ConferenceManager.changeRoomState(url, played);
        assertEquals("ok", played.get());
        Stanza got = await(sounds::pollResult);
        assertEquals(url, ((SoundExtension) got.getExtension("sound", "toktv:protocol:room#play")).getUrl());
    }

    @Test
    public void hostListenerSeesCallStartAndEndWhenFriendDeclines_J36() throws Exception {
        Peer ann = peer("ann");
        List<String> seen = new CopyOnWriteArrayList<>();
        TokTvCallListener listener = new TokTvCallListener() {
            @Override public void onCallStarted() { seen.add("started"); }
            @Override public void onCallEnded() { seen.add("ended"); }
        };
        TokTv.addCallListener(listener);
        RoomData invite = call(ann);
        await(() -> seen.contains("started") ? true : null);
        assertTrue(TokTv.isInCall());
        ann.send(new ReturnIQ(invite.getNode(), invite.getChannel(), invite.getServer()));
        await(() -> seen.contains("ended") ? true : null);
        assertFalse(TokTv.isInCall());
        TokTv.removeCallListener(listener);
    }

    @Test
    public void groupPhotoWithMatchDataIsUploadedAndShown_J37_J38() throws Exception {
        MatchInfo match = new MatchInfo();
        match.homeName = "Lions";
        match.awayName = "Tigers";
        match.showScores = true;
        match.homeScore = 2;
        TokTv.setSocialSelfieDataProvider(() -> match);
        Result requested = new Result();
        ConferenceManager.requestGroupPhoto(context, requested);
        assertEquals("ok", requested.get());
        Intent photo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Lions - Tigers", photo.getStringExtra("title"));
        assertEquals("Tigers 0 - Lions 2", photo.getStringExtra("shareText_default"));
        GroupPhotoActivity shooting = start(GroupPhotoActivity.class, photo);
        File shot = File.createTempFile("shot", ".jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap blue = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            blue.eraseColor(0xFF0000FF);
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent camera = shadowOf(shooting).getNextStartedActivity();
        assertEquals(ShootPhotoActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(shooting).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", shot.getPath()));
        Intent summary = await(() -> shadowOf(shooting).getNextStartedActivity());
        assertEquals("Tigers 0 - Lions 2", summary.getStringExtra("shareText_default"));
        // the uploaded photo is the shot inside the background's frame
        BufferedImage composed = ImageIO.read(new URL(summary.getStringExtra("image_url")));
        assertTrue((composed.getRGB(32, 24) & 0xFF) > 200 && (composed.getRGB(1, 1) & 0xFF) < 150);
        SummaryActivity shown = start(SummaryActivity.class, summary);
        ImageView image = shown.findViewById(R.id.toktv_groupphoto);
        await(() -> image.getDrawable());
        TokTv.setSocialSelfieDataProvider(null);
    }

    /* helpers */

    private static String node(String jid) {
        return jid.substring(0, jid.lastIndexOf('@'));
    }

    /** Starts a call with the peer as the only invitee; returns the invitation the peer got once the SDK publishes audio. */
    private RoomData call(Peer peer) {
        Result started = new Result();
        ConferenceManager.startConference(context, new User[] {peer.user}, started);
        assertEquals("ok", started.get());
        await(() -> backend.received("janus").contains(node(me) + " publish audio") ? true : null);
        return peer.event();
    }

    /** The peer asks this user for friendship and this user accepts, as the prompt's accept does. */
    private void befriend(Peer peer) throws Exception {
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(me);
        peer.xmpp.sendStanza(ask);
        await(() -> peer.user.getFriendStatus() == User.FriendStatus.FROM ? true : null);
        TokTvClient.getInstance().acceptUser(peer.user, null);
        await(() -> peer.user.getFriendStatus() == User.FriendStatus.BOTH ? true : null);
    }

    /** The panel's entry of the user in a section of its recent list, or null. */
    private static UserRecentItemView entry(ViewGroup section, User user) {
        for (int i = 0; i < section.getChildCount(); i++)
            if (section.getChildAt(i) instanceof UserRecentItemView && user.equals(((UserRecentItemView) section.getChildAt(i)).getUser()))
                return (UserRecentItemView) section.getChildAt(i);
        return null;
    }

    /** Answers on the incoming call screen the SDK opened for the peer's call; the screen then closes. */
    private void answer(Peer caller, int button) {
        ActivityController<RingtoneActivity> screen = ringing(caller);
        screen.get().findViewById(button).performClick();
        screen.pause().stop().destroy();
    }

    /** Leaves the incoming call screen open behind another app and answers with the call notification's action. */
    private void fromNotification(Peer caller, int action) throws Exception {
        ActivityController<RingtoneActivity> screen = ringing(caller).pause().stop();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (Notification.Action a : await(() -> shadowOf(notifications).getNotification(4199)).actions)
            if (context.getString(action).contentEquals(a.title))
                a.actionIntent.send();
        await(() -> shadowOf(notifications).getNotification(4199) == null ? true : null);
        screen.destroy();
    }

    private ActivityController<RingtoneActivity> ringing(Peer caller) {
        Intent ring = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(RingtoneActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(caller.jid, ring.getStringExtra("inviter"));
        ActivityController<RingtoneActivity> screen = Robolectric.buildActivity(RingtoneActivity.class, ring);
        screen.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return screen.setup();
    }

    /** Answers yes in the dialog with this title that the SDK shows on the host's screen; the microphone is allowed. */
    private void confirm(int title) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals(context.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** No screen of the host is open: the client closes its connection once idle. */
    private static void offline() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.NOT_CONNECTED ? true : null);
    }

    /** Robolectric does not keep a requested orientation across recreate(): ask for the one the SDK's screens settle on. */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    /** The SDK's local audio track in the running call. */
    private static AudioTrack localAudio() throws Exception {
        Object rtc = field(field(ConferenceManager.class, null, "mumbleClient"), "rtc");
        return ((JanusMediaSession) field(rtc, "peerManager")).getAudioStream().audioTracks.getFirst();
    }

    private static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Any of the conference manager's callbacks. */
    private static class Result implements ConferenceManager.StartConferenceCallback, ConferenceManager.InviteCallback,
            ConferenceManager.RemoveUserCallback, ConferenceManager.EndConferenceCallback, ConferenceManager.GroupPhotoListener,
            ConferenceManager.RoomCallback {
        final AtomicReference<Object> value = new AtomicReference<>();

        @Override public void onSuccess() { value.set("ok"); }
        @Override public void onFailure(Exception e) { value.set(e); }

        Object get() {
            return await(value::get);
        }
    }

    /** Records what the conference reports. */
    private static class Events extends ConferenceManager.ConferenceListenerAdapter {
        final BlockingQueue<User> added = new LinkedBlockingQueue<>();

        @Override public void onAdded(User user) { added.add(user); }
    }

    /** Another user: registered through the stand-in, online over plain Smack with the call capabilities. */
    private Peer peer(String name) throws Exception {
        Peer p = new Peer((RegistrationEmailResult) request(cb -> TokTvClient.getInstance().registerWithEmail(
                name + users + "@example.com", name, "Peer", cb)));
        peers.add(p);
        UserManager.updateFromRoster(context, (RosterItem) request(cb -> TokTvClient.getInstance().fetchRosterItem(p.jid, false, cb)));
        p.user = UserManager.getUserFromJid(context, p.jid);
        await(() -> p.user.hasCapability(User.Capability.TALK_WEBRTC) ? true : null);
        return p;
    }

    private class Peer {
        final String jid;
        final XMPPTCPConnection xmpp;
        final BlockingQueue<RoomData> events = new LinkedBlockingQueue<>();
        User user;
        TOKWebRTC media;

        Peer(RegistrationEmailResult reg) throws Exception {
            jid = reg.getJid();
            xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(Backend.DOMAIN)
                    .setHost(Backend.DOMAIN).setPort(backend.xmppPort).setResource("peer").build());
            xmpp.addAsyncStanzaListener(s -> events.add(((EventExtension) s.getExtension("event", "toktv:protocol:room#tokens")).getRoom()),
                    s -> s.getExtension("event", "toktv:protocol:room#tokens") != null);
            xmpp.setPacketReplyTimeout(30000);
            xmpp.connect();
            xmpp.login(node(jid), reg.getPassword());
            xmpp.sendStanza(new Presence(Presence.Type.available));
            xmpp.createPacketCollectorAndSend(new ClientInfo(List.of(ExtRosterCapability.TALK, ExtRosterCapability.TALK_WEBRTC),
                    CustomVariables.snapshot())).nextResultOrThrow();
        }

        RoomData event() {
            return await(events::poll);
        }

        void send(IQ iq) throws Exception {
            xmpp.createPacketCollectorAndSend(iq).nextResultOrThrow();
        }

        /** Calls the user as the SDK does. */
        void call(User user) throws Exception {
            send(new InviteIQ(jid, new User[] {user}, null, null));
        }

        /** Claims the room and joins its media with the SDK's own media client. */
        void answer(RoomData room) throws Exception {
            send(new ClaimIQ(null, room.getNode(), room.getChannel(), room.getServer()));
            media = new TOKWebRTC();
            media.setContext(context);
            media.setSessionId(node(jid));
            media.setServerUrl("wss://" + Backend.DOMAIN + ":" + backend.janusPort);
            media.setAuthToken(room.getJanus().getToken());
            media.setIceServers(Collections.<String>emptyList());
            media.setListener((TOKWebRTC.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {TOKWebRTC.EventListener.class}, (o, m, a) -> null));
            media.start();
        }

        void leave() {
            if (media != null)
                media.disconnect();
            xmpp.disconnect();
        }
    }

    /** Runs a client request and returns its result ("ok" for none) or its error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object request(Consumer<TokTvClient.Callback> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new TokTvClient.Callback() {
            @Override public void onSuccess(Object value) { result.set(value == null ? "ok" : value); }
            @Override public void onError(Object error) { result.set(error); }
        });
        return await(result::get);
    }

    /** Runs the main looper, its clock following real time, until what gives non-null; up to 30 s (the machine may be busy). */
    private static <T> T await(Callable<T> what) {
        long last = System.currentTimeMillis(), end = last + 30000;
        while (true) {
            try {
                T t = what.call();
                if (t != null)
                    return t;
                assertTrue("no result in time", last < end);
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
