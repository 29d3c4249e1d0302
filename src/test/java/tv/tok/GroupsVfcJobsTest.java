/*
 * Drives the SDK end to end under Robolectric against an in-process Backend. It covers group chats
 * made from the UI and through ChatManager, invitations and bookmark sync, history restored at
 * login, and fan channels. Each test logs a fresh user in through the SDK, then uses extra users
 * on plain Smack connections to invite, join rooms, send stanzas and check what arrives. Nearly
 * every wait goes through until, which polls a callable, idles the main looper between tries and
 * fails after ten seconds; await wraps it for callback results held in an AtomicReference.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.example.ExampleHostStart;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chatmanagement.NewGroupChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.main.chats.ChatsTab;
import tv.tok.ui.vfc.VFCActivity;
import tv.tok.ui.vfc.VFCFakeActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.bookmarks.BookmarkStorage;
import tv.tok.xmpp.bookmarks.BookmarksPrivateDataSet;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.h0.VfcPersistIq;
import tv.tok.xmpp.login.ClientInfo;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;

/** Group chats (J26-J28) and fan channels (J39, J40) through the SDK against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupsVfcJobsTest {

    /**
     * Shared by every test: started once before the class and stopped after it, so accounts
     * registered in one test stay on it; each test registers its own distinct addresses.
     */
    private static Backend backend;
    private Context context;
    /**
     * Every Smack connection made through connect, including those made by other and friend. JUnit
     * builds a new instance for each test, so this list starts empty every time and tearDown
     * disconnects exactly that test's connections.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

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
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, once the application context is taken, so every test starts with
        // the SDK started against the shared backend.
        ExampleHostStart.startApplication(backend);
    }

    @After
    public void tearDown() {
        // Smack users are disconnected before the SDK logs out; a connection that failed to
        // connect is in the list too, because connect adds it before connecting.
        for (XMPPTCPConnection c : others)
            c.disconnect();
        // Logging out after every test keeps the next test's logIn from running on a previous
        // session.
        SessionManager.logout(context);
    }

    @Test
    public void chatsTabFabMakesAGroupOfTwoFriends_J26() throws Exception {
        logIn("ann26@example.com");
        // A CopyOnWriteArrayList, because the invitation listeners append from Smack's threads
        // while the test thread reads its size and contents.
        List<String> invited = new CopyOnWriteArrayList<>();
        XMPPTCPConnection bob = friend("bob26@example.com", invited);
        // Two friends, so the new-group screen is expected to list exactly two rows.
        friend("cid26@example.com", invited);
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class).putExtra("section", "chats"));
        View fab = main.findViewById(R.id.toktv_fab);
        // The FAB is clicked only once it is visible and has a listener bound.
        until(() -> fab.getVisibility() == View.VISIBLE && fab.hasOnClickListeners() ? "bound" : null);
        fab.performClick();
        // Robolectric records the Intent the FAB starts instead of launching it, so open builds
        // the group screen from that Intent.
        NewGroupChatActivity screen = open(NewGroupChatActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView friends = screen.findViewById(R.id.toktv_list);
        // Rows exist only after a measure and layout pass, which laidOut forces on each poll; both
        // friends are then selected by clicking the first two rows.
        until(() -> laidOut(friends).getChildCount() == 2 ? "listed" : null);
        friends.getChildAt(0).performClick();
        friends.getChildAt(1).performClick();
        // The menu item with id 1000 is clicked first with no subject and again with a whitespace
        // subject; comparing the latest dialog before and after the second click shows that a
        // blank name opens nothing.
        shadowOf(screen).clickMenuItem(1000);
        EditText subject = screen.findViewById(R.id.toktv_subject);
        subject.setText("  ");
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(screen).clickMenuItem(1000);
        assertEquals("a blank name starts no creation (and no progress)", shown, ShadowDialog.getLatestDialog());
        subject.setText("Match night");
        // With a real subject the same item creates the group, and the test waits for it to start
        // ChatActivity with the new chat's id in the chatId extra; -1 is the fallback when that
        // extra is missing.
        shadowOf(screen).clickMenuItem(1000);

        Intent opened = until(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        Chat chat = ChatManager.getChatById(context, opened.getIntExtra("chatId", -1));
        assertEquals("Match night", chat.getGroupSubject());
        // Three members: the logged-in user plus the two selected friends.
        assertEquals(3, ChatManager.getGroupMembers(context, chat.getId()).size());
        until(() -> invited.size() == 2 ? "both" : null);
        // Each listener records the room address, a space and the invitation reason, and both
        // invitations must carry the subject as their reason.
        assertEquals(Collections.nCopies(2, chat.getGroupId() + " Match night"), invited);
        // bob joins the room over plain Smack, and the room's subject is polled until it is set.
        assertEquals("Match night", until(join(bob, chat.getGroupId(), "bob")::getSubject));
        RecyclerView chats = null;
        // The chats list is the root view of the ChatsFragment among the main activity's
        // fragments; if no such fragment exists, list stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChatsTab.ChatsFragment)
                chats = (RecyclerView) f.getView();
        // Copied into an effectively final variable so the lambda can capture it.
        RecyclerView list = chats;
        until(() -> text(laidOut(list)).contains("Match night") ? "listed" : null);
    }

    @Test
    public void groupIsRenamedGainsAMemberAndIsLeft_J27() throws Exception {
        logIn("ann27@example.com");
        XMPPTCPConnection bob = other("bob27@example.com");
        AtomicReference<String> invited = new AtomicReference<>();
        // Keeps only bob's latest invitation, as room address plus reason.
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener((conn, room, inviter, reason, password, message) ->
                invited.set(room.getRoom() + " " + reason));
        // chatCall blocks until the callback fires; its result is cast to Chat, so an error result
        // fails here with a ClassCastException.
        Chat chat = (Chat) chatCall(cb -> ChatManager.createGroupChat(context, SessionManager.getCurrentUser(), "Old", cb));

        User bobUser = UserManager.getUserFromJid(context, bob.getUser());
        // addGroupMember succeeds with a null value, which chatCall turns into "ok".
        assertEquals("ok", chatCall(cb -> ChatManager.addGroupMember(context, chat, bobUser, cb)));
        // The invitation's reason is the group's subject at that moment, Old.
        assertEquals(chat.getGroupId() + " Old", until(invited::get));
        assertNotNull(ChatManager.getGroupMember(context, chat.getId(), bobUser));
        // bob joins so that the subject change and ann's leaving can be seen from inside the room.
        MultiUserChat room = join(bob, chat.getGroupId(), "bob");

        assertEquals("ok", chatCall(cb -> ChatManager.changeGroupSubject(context, chat, "New", cb)));
        until(() -> "New".equals(room.getSubject()) ? "renamed" : null);
        // The local chat record is read again by group id to check that the new subject was stored
        // locally as well.
        assertEquals("New", ChatManager.getGroupChat(context, chat.getGroupId(), false).getGroupSubject());

        assertEquals("ok", chatCall(cb -> ChatManager.leaveGroup(context, chat, SessionManager.getCurrentUser(), cb)));
        assertTrue(ChatManager.getGroupChat(context, chat.getGroupId(), false).isLeft());
        // Once ann has left, bob is the only occupant.
        until(() -> room.getOccupantsCount() == 1 ? "alone" : null);
    }

    @Test
    public void invitationJoinsAndLoginSyncsBookmarkedGroups_J28() throws Exception {
        RegistrationEmailResult ann = logIn("ann28@example.com");
        XMPPTCPConnection bob = other("bob28@example.com");
        // bob creates and configures the room himself, then invites ann by her JID with the
        // subject as reason.
        MultiUserChat derby = create(bob, "derby@conference." + Backend.DOMAIN, "Derby");
        derby.invite(ann.getJid(), "Derby");
        // subjected returns the local chat only once its subject matches, so this waits until the
        // SDK has taken the invitation and stored the subject.
        Chat chat = until(() -> subjected(derby.getRoom(), "Derby"));
        // Two members locally and two occupants in the room together confirm that ann really
        // joined.
        until(() -> ChatManager.getGroupMembers(context, chat.getId()).size() == 2 ? "synced" : null);
        until(() -> derby.getOccupantsCount() == 2 ? "joined" : null);

        // another device of ann's keeps only the final in her bookmarks
        MultiUserChat cup = create(bob, "cup@conference." + Backend.DOMAIN, "Cup");
        // Membership lets ann enter Cup later without an invitation.
        cup.grantMembership(ann.getJid());
        XMPPTCPConnection annElsewhere = connect(ann.getJid(), ann.getPassword());
        BookmarkStorage bookmarks = new BookmarkStorage();
        bookmarks.addBookmark(cup.getRoom(), "Cup", new java.util.Date(), true, "ann", null);
        // nextResultOrThrow waits for the server's reply to the private-data set, so the bookmarks
        // are stored before ann's connection is dropped.
        annElsewhere.createPacketCollectorAndSend(new BookmarksPrivateDataSet(bookmarks)).nextResultOrThrow();

        // ann's connection drops; the client's retry logs in again and syncs her bookmarks
        backend.dropConnections(ann.getJid());
        // The reconnect is first awaited through ExampleHostStart.await; the until calls below
        // then fetch the synced chat and check it.
        ExampleHostStart.await(() -> subjected(cup.getRoom(), "Cup") != null, 30);
        Chat synced = until(() -> subjected(cup.getRoom(), "Cup"));
        until(() -> ChatManager.getGroupMembers(context, synced.getId()).size() == 2 ? "synced" : null);
        until(() -> cup.getOccupantsCount() == 2 ? "joined" : null);
        // Derby is absent from the stored bookmarks, and the test expects the SDK to mark that
        // group as left after the sync.
        until(() -> ChatManager.getGroupChat(context, derby.getRoom(), false).isLeft() ? "left" : null);
    }

    @Test
    public void groupsHistoryIsRestoredFromTheServerAtTheNextLogin_J25_J06() throws Exception {
        RegistrationEmailResult ann = logIn("ann25@example.com");
        XMPPTCPConnection bob = other("bob25@example.com");
        MultiUserChat cup = create(bob, "final@conference." + Backend.DOMAIN, "Final");
        cup.invite(ann.getJid(), "Final");
        Chat chat = until(() -> subjected(cup.getRoom(), "Final"));
        until(() -> cup.getOccupantsCount() == 2 ? "joined" : null);
        // bob's message goes to the room; waiting for a last message shows the SDK stored it.
        cup.sendMessage("Kick-off at nine");
        until(() -> ChatManager.getLastMessage(context, chat.getId()));
        // Logging out wipes local group data, which is confirmed once the group lookup returns
        // null.
        TokTv.logout();
        until(() -> ChatManager.getGroupChat(context, cup.getRoom(), false) == null ? "wiped" : null);
        // The two-argument logIn skips registration and reuses the password of the existing
        // account.
        logIn("ann25@example.com", ann.getPassword());
        Chat restored = until(() -> subjected(cup.getRoom(), "Final"));
        Message last = until(() -> ChatManager.getLastMessage(context, restored.getId()));
        // The restored last message must be the text sent before logout, so the history came back
        // from the server.
        assertEquals("Kick-off at nine", ((Message.Content.Text) last.getContent()).getText());
    }

    @Test
    public void locatedFanChannelAfterTheTeaserOpensPersistedWithWelcome_J39() throws Exception {
        // A located channel is opened on the backend with a welcome text; the returned id is used
        // to find its chat later.
        String vfc = backend.openLocatedChannel("fans39", "Fans", "Home fans", "Welcome, fans!");
        logIn("ann39@example.com");
        // Before location is granted, the SDK holds a teaser chat under the id
        // vfc.location.permission that already carries the channel's name.
        Chat teaser = until(() -> ChatManager.getVfcChat(context, "vfc.location.permission", false));
        assertEquals("Fans", teaser.getVfcName());
        // A plain host activity supplies the context for VFCActivity.start, and Robolectric
        // records the Intent it starts rather than running it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VFCActivity.start(host, teaser.getVfcId());
        // Without location permission, start leads to VFCFakeActivity rather than to the channel
        // screen.
        VFCFakeActivity gate = open(VFCFakeActivity.class, shadowOf(host).getNextStartedActivity());
        gate.findViewById(R.id.toktv_action_location).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The grant is set on the shadow application before the result is delivered by hand,
        // because Robolectric shows no permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(gate.isFinishing());
        // the device's GPS has a fix, which the SDK reports
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4781);
        fix.setLongitude(9.1240);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated on every poll, so a location listener registered at any point
        // during the wait still receives it; the loop ends once the located channel's chat exists.
        Chat chat = until(() -> {
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return ChatManager.getVfcChat(context, vfc, false);
        });
        // The teaser is gone once the real channel's chat exists, and that channel is not yet
        // persisted.
        assertNull(ChatManager.getVfcChat(context, "vfc.location.permission", false));
        assertFalse(chat.isVfcPersisted());

        // With the channel known, start now leads to VFCActivity itself.
        VFCActivity.start(host, vfc);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(VFCActivity.class.getName(), opened.getComponent().getClassName());
        VFCActivity screen = open(VFCActivity.class, opened);
        assertEquals("Fans", ((TextView) screen.findViewById(R.id.toktv_actionbar_title)).getText().toString());
        // The text of what the backend received under the persist key must mention the channel id,
        // which shows that opening the screen persisted the channel.
        until(() -> backend.received("toktv:protocol:vfc#persist").toString().contains(vfc) ? "persisted" : null);
        assertTrue(chat.isVfcPersisted());
        Message welcome = ChatManager.getLastMessage(context, chat.getId());
        // The last message in the chat is expected to be of type STATUS, as the test expects of
        // the welcome text.
        assertEquals(Message.Type.STATUS, welcome.getType());
    }

    @Test
    public void fanChannelCarriesMessagesBothWays_J40() throws Exception {
        String vfc = backend.openChannel("fans40", "Fans", "", "");
        RegistrationEmailResult ann = logIn("ann40@example.com");
        XMPPTCPConnection bob = other("bob40@example.com");
        // bob sends VfcPersistIq for the channel himself and waits for its result before he starts
        // listening.
        bob.createPacketCollectorAndSend(new VfcPersistIq(vfc)).nextResultOrThrow();
        // Collects only groupchat messages from the channel whose resource is ann's nickname,
        // taken as her JID's part before '@'; for example a JID x@d gives vfc/x.
        PacketCollector heard = bob.createPacketCollector(new AndFilter(MessageTypeFilter.GROUPCHAT,
                FromMatchesFilter.create(vfc + "/" + ann.getJid().substring(0, ann.getJid().indexOf('@')))));
        until(() -> ChatManager.getVfcChat(context, vfc, false));
        VFCActivity screen = open(VFCActivity.class, new Intent(context, VFCActivity.class).putExtra("vfcId", vfc));
        // Each chat button in the layout must have a drawable set.
        for (int button : new int[] {R.id.toktv_chat_emoji, R.id.toktv_chat_cancel, R.id.toktv_chat_attachment, R.id.toktv_chat_send})
            assertNotNull(((ImageView) screen.findViewById(button)).getDrawable());
        until(() -> backend.received("toktv:protocol:vfc#persist").toString().contains(ann.getJid()) ? "persisted" : null);

        ((EditText) screen.findViewById(R.id.toktv_chat_message_edit)).setText("Go team");
        // The test waits until send is enabled before clicking it.
        until(() -> screen.findViewById(R.id.toktv_chat_send).isEnabled() ? "connected" : null);
        screen.findViewById(R.id.toktv_chat_send).performClick();
        assertEquals("Go team", until(() -> {
            // pollResult returns null while nothing has arrived, which keeps until polling.
            Stanza m = heard.pollResult();
            return m == null ? null : ((org.jivesoftware.smack.packet.Message) m).getBody();
        }));

        // bob sends a groupchat message to the channel's bare address.
        org.jivesoftware.smack.packet.Message reply = new org.jivesoftware.smack.packet.Message(vfc,
                org.jivesoftware.smack.packet.Message.Type.groupchat);
        reply.setBody("Hello from bob");
        bob.sendStanza(reply);
        ListView list = screen.findViewById(R.id.toktv_vfc_messages);
        // The screen's list adapter is scanned on each poll, each row a Cursor turned into a
        // Message, until a text message with bob's body appears.
        Message got = until(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Message m = ChatManager.messageFromCursor((Cursor) list.getAdapter().getItem(i));
                if (m.getContent() instanceof Message.Content.Text
                        && "Hello from bob".equals(((Message.Content.Text) m.getContent()).getText()))
                    return m;
            }
            return null;
        });
        // bob's full JID cut at '/' must equal the sender's bare JID.
        assertEquals(bob.getUser().substring(0, bob.getUser().indexOf('/')), got.getUser().getJidWithoutResource());
        assertEquals(Message.Direction.IN, got.getDirection());
    }

    /**
     * Returns the local group chat only when it exists and has the given subject, otherwise null,
     * so it can feed until directly.
     */
    private Chat subjected(String groupId, String subject) {
        Chat chat = ChatManager.getGroupChat(context, groupId, false);
        return chat != null && subject.equals(chat.getGroupSubject()) ? chat : null;
    }

    /** The system keeps the requested orientation across the SDK's recreate; Robolectric does not. */
    private static <A extends Activity> A open(Class<A> type, Intent intent) {
        // The orientation is set on the created but not yet set-up activity, so it is in place
        // before setup runs the lifecycle.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    /**
     * Registers a new account for the address, then logs in with the password that registration
     * returned.
     */
    private RegistrationEmailResult logIn(String email) {
        RegistrationEmailResult reg = register(email);
        logIn(email, reg.getPassword());
        return reg;
    }

    private void logIn(String email, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Each callback stores a distinct value, so a failed assertion shows which outcome
        // happened.
        SessionManager.login(context, new Credentials(email, password, null, false, true), new SessionManager.LoginCallback() {
            @Override public void onLoginSuccess() { result.set("success"); }
            @Override public void onWrongCredentials() { result.set("wrong credentials"); }
            @Override public void onLoginFailure(Exception exception) { result.set("failure " + exception); }
        });
        await(result);
        assertEquals("success", result.get());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static RegistrationEmailResult register(String email) {
        AtomicReference<Object> result = new AtomicReference<>();
        TokTvClient.getInstance().registerWithEmail(email, null, null, new TokTvClient.Callback() {
            @Override public void onSuccess(Object value) { result.set(value); }
            @Override public void onError(Object error) { result.set(error); }
        });
        await(result);
        assertTrue(String.valueOf(result.get()), result.get() instanceof RegistrationEmailResult);
        return (RegistrationEmailResult) result.get();
    }

    /** A second user: registered through the stand-in, connected with plain Smack. */
    private XMPPTCPConnection other(String email) throws Exception {
        // The JID and password returned by registration log in a plain Smack client.
        RegistrationEmailResult reg = register(email);
        return connect(reg.getJid(), reg.getPassword());
    }

    /** A second user whose client can chat, befriended (it asks, the SDK accepts); its group invitations go to invited. */
    private XMPPTCPConnection friend(String email, List<String> invited) throws Exception {
        XMPPTCPConnection c = other(email);
        // Declares the chat capability for this client, which the friend check below requires the
        // SDK user to have.
        c.createPacketCollectorAndSend(new ClientInfo(Collections.singletonList(ExtRosterCapability.CHAT), null)).nextResultOrThrow();
        MultiUserChatManager.getInstanceFor(c).addInvitationListener((conn, room, inviter, reason, password, message) ->
                invited.add(room.getRoom() + " " + reason));
        // The bare JID is the full user with its resource cut off at '/'.
        User user = UserManager.getUserFromJid(context, c.getUser().substring(0, c.getUser().indexOf('/')));
        // The friend asks for a subscription; the SDK shows status FROM once the request arrives,
        // and accepting it makes the status BOTH.
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(SessionManager.getCurrentUser().getJidWithoutResource());
        c.sendStanza(ask);
        until(() -> user.getFriendStatus() == User.FriendStatus.FROM ? "asked" : null);
        TokTvClient.getInstance().acceptUser(user, null);
        until(() -> user.getFriendStatus() == User.FriendStatus.BOTH && user.hasCapability(User.Capability.CHAT) ? "friend" : null);
        return c;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 480 by 800 size makes the RecyclerView lay out and bind rows even though the
        // activity is never drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The texts shown in view and below it. */
    private static String text(View view) {
        // Depth-first: a TextView contributes its text and a newline, then every child of a
        // ViewGroup follows in order; other views add nothing.
        StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            b.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    private XMPPTCPConnection connect(String jid, String password) throws Exception {
        // Security mode required makes the connection demand TLS from the backend on localhost.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(Backend.DOMAIN).setHost("127.0.0.1").setPort(backend.xmppPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // Replies may take up to 15 seconds before Smack gives up.
        c.setPacketReplyTimeout(15000);
        // Added before connecting, so tearDown disconnects it even if connect or login throws.
        others.add(c);
        c.connect();
        // Logs in with the JID's local part as user name and the resource other.
        c.login(jid.substring(0, jid.indexOf('@')), password, "other");
        return c;
    }

    private static MultiUserChat join(XMPPTCPConnection c, String room, String nick) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(room);
        muc.join(nick);
        return muc;
    }

    private static MultiUserChat create(XMPPTCPConnection c, String room, String subject) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(room);
        // The nickname is always bob, whichever connection is passed; submitting an empty form
        // accepts the room's default configuration.
        muc.create("bob");
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        muc.changeSubject(subject);
        return muc;
    }

    /** Runs a ChatManager request and returns its result ("ok" for none) or its error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object chatCall(Consumer<ChatManager.Callback> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new ChatManager.Callback() {
            // A null success value becomes "ok" so that await, which waits for non-null, still
            // returns.
            @Override public void onSuccess(Object value) { result.set(value == null ? "ok" : value); }
            @Override public void onError(Exception error) { result.set(error); }
        });
        await(result);
        return result.get();
    }

    /** Polls (running the main looper) until the value is there. */
    private static <T> T until(Callable<T> value) throws Exception {
        // A null value means not yet, so a callable must return non-null only when it is done.
        long end = System.currentTimeMillis() + 10000;
        T v;
        while ((v = value.call()) == null) {
            // The deadline is checked before each retry, so a value that never arrives fails with
            // not in time.
            assertTrue("not in time", System.currentTimeMillis() < end);
            // Idling the main looper runs posted callbacks; the 20 ms sleep gives background
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return v;
    }

    private static void await(AtomicReference<Object> result) {
        try {
            // Waits for any non-null result, whether success or error.
            until(result::get);
        } catch (Exception e) {
            // Checked exceptions from until are rethrown as an AssertionError, so callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }
}
