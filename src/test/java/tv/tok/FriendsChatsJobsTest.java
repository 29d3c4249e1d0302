/*
 * Runs the SDK's friends and chat features end to end under Robolectric against one Backend
 * started for the whole class; the other users, and the signed-in user's second device, are driven
 * over plain Smack XMPP connections. Each test gets a fresh account in setUp, logs it in through
 * SessionManager, then acts through the SDK's managers, its client or its activities and checks
 * the outcome on both ends. Asynchronous results land in AtomicReferences or packet collectors and
 * are read through await, which keeps running the main looper until a value appears. Connections
 * opened by connect are kept in a list so tearDown can close them before logging out.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.telephony.TelephonyManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import tv.tok.avatar.RecentManager;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.search.UserSearch;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundPlayer;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chat.ChatAudioRecorderView;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.BorderedPictureView;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.attachment.Attachment;
import tv.tok.xmpp.chatmarkers.DisplayedMarker;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;
import tv.tok.xmpp.search.HashSearchResult;
import tv.tok.xmpp.vcard.VCardUpdateExtension;

/** Friends and chats jobs (J13-J25) through the SDK's client against the backend stand-in; the other user is plain Smack. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendsChatsJobsTest {

    /**
     * Shared by every test in the class; the connection-bar test stops it and puts a newly started
     * one here, so helpers read its ports at call time rather than caching them.
     */
    private static Backend backend;
    private static int users;
    private Context context;
    /**
     * The email address used to register and log in; the XMPP JID the server assigned comes from
     * meReg through me().
     */
    private String me;
    private RegistrationEmailResult meReg;
    /**
     * Filled by connect before it connects, so a connection whose connect or login throws is still
     * disconnected in tearDown.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    /**
     * Smack's reply timeout is in milliseconds, so blocking Smack calls such as saveVCard wait up
     * to 10 seconds for the server's answer.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0, 0, 0);
        SmackConfiguration.setDefaultPacketReplyTimeout(10000);
    }

    @AfterClass
    public static void stopBackend() {
        // Stops whichever Backend the field holds at the end, including one restarted by the
        // connection-bar test.
        backend.stop();
    }

    /**
     * The host application is started against the Backend before registering, because registration
     * runs through TokTvClient.getInstance().
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ExampleHostStart.startApplication(backend);
        users++;
        me = "me" + users + "@example.com";
        meReg = register(me);
    }

    /**
     * Other users' connections go first, then the SDK session, so every test begins the next setUp
     * logged out.
     */
    @After
    public void tearDown() throws Exception {
        for (XMPPTCPConnection c : others)
            c.disconnect();
        SessionManager.logout(context);
    }

    /**
     * The chat is created by an incoming message, opened from the first row of the chats section,
     * and a reply typed on the conversation screen must reach the other user with the same stanza
     * id the SDK stored as its pid.
     */
    @Test
    public void chatOpensFromChatListAndReplyArrivesAtOtherUser_J17_J18() throws Exception {
        login();
        XMPPTCPConnection other = other("ann");
        // The collector is created before anything is sent so no stanza addressed to the other
        // user is missed.
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        other.sendStanza(chatMessage(me(), "hello me"));
        Chat chat = await(() -> ChatManager.getPrivateChat(context, user(other), false));
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("section", "chats"));
        RecyclerView list = await(() -> find(main.getWindow().getDecorView(), RecyclerView.class));
        // The list is measured and laid out by hand on each poll at 480 by 800, because its rows
        // only exist after a layout pass; the callable returns null until the first child is
        // there.
        View row = await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildAt(0);
        });
        row.performClick();
        // Clicking the row only records the intent under Robolectric, so the chat screen is
        // started from that recorded intent; its chatId extra must match the chat the message
        // created, and -1 marks a missing extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(chat.getId(), opened.getIntExtra("chatId", -1));
        ChatActivity screen = start(ChatActivity.class, opened);
        ((EditText) screen.findViewById(R.id.toktv_chat_message_edit)).setText("hello ann");
        screen.findViewById(R.id.toktv_chat_send).performClick();
        // the screen has also sent the displayed marker of "hello me"
        org.jivesoftware.smack.packet.Message got = await(() -> {
            // Stanzas without a body are skipped; pollResult returns null when nothing is queued,
            // so await keeps polling.
            org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) inbox.pollResult();
            return m != null && m.getBody() != null ? m : null;
        });
        assertEquals("hello ann", got.getBody());
        // ok keeps returning null until the stored outgoing message has status OK, so its pid is
        // compared only after the send went through.
        Message sent = await(() -> ok(ChatManager.getLastMessage(context, chat.getId())));
        assertEquals(got.getStanzaId(), sent.getPid());
    }

    /**
     * Only the conversation's status view is checked: it must be hidden while the client reports
     * CONNECTED and show the offline text once the server is gone.
     */
    @Test
    public void connectionBarOfTheConversationShowsOfflineWhileTheServerIsStopped_J17() throws Exception {
        login();
        Chat chat = ChatManager.getPrivateChat(context, user(other("amy")), true);
        ChatActivity screen = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("chatId", chat.getId()));
        TextView status = screen.findViewById(R.id.toktv_status);
        await(() -> TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED && !status.isShown() ? true : null);
        backend.stop();
        try {
            await(() -> status.isShown() && status.getText().toString().equals(screen.getString(R.string.toktv_connectionstatus_offline)) ? true : null);
        } finally {
            // A new Backend is started even when the wait fails, so later tests and stopBackend
            // still have a running server; its ports can differ from the stopped one's.
            backend = Backend.start(0, 0, 0);
        }
    }

    /**
     * Covers an incoming text while the host screen is paused: it is stored as IN and unread, a
     * system notification titled with the host name appears, marking it displayed sends a chat
     * marker carrying its pid and clears the unread count, and a marker coming back for an
     * outgoing message turns its delivery into OUT_DISPLAYED.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the host screen's panel decodes the sound icons
    public void incomingTextIsStoredUnreadAndDisplayedMarkerGoesBack_J22_J23() throws Exception {
        login();
        Robolectric.buildActivity(ExampleActivity.class).setup().pause(); // the user leaves the host's screen
        XMPPTCPConnection other = other("bob");
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        other.sendStanza(chatMessage(me(), "hi there"));
        // The chat can appear before its message is stored, so the wait needs both before going
        // on.
        Chat chat = await(() -> {
            Chat c = ChatManager.getPrivateChat(context, user(other), false);
            return c != null && ChatManager.getLastMessage(context, c.getId()) != null ? c : null;
        });
        Message in = ChatManager.getLastMessage(context, chat.getId());
        assertEquals("hi there", ((Message.Content.Text) in.getContent()).getText());
        // no screen in front: the system notification carries the host app's name
        NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the first notification posted through the shadowed NotificationManager;
        // findFirst is empty while none is posted, so null keeps the wait going.
        Notification shown = await(() -> shadowOf(notes).getAllNotifications().stream().findFirst().orElse(null));
        assertEquals("Example host", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Message.Direction.IN, in.getDirection());
        assertEquals(1, ChatManager.getChatById(context, chat.getId()).getUnreadCount());
        ChatManager.markMessageDisplayed(context, chat, in);
        org.jivesoftware.smack.packet.Message marker = await(() -> (org.jivesoftware.smack.packet.Message) inbox.pollResult());
        // The stanza XML is passed as the assertion message so a failure shows what actually
        // arrived.
        assertTrue(marker.toXML().toString(), marker.toXML().toString().contains("<displayed xmlns='urn:xmpp:chat-markers:0' id='" + in.getPid() + "'"));
        assertEquals(0, ChatManager.getChatById(context, chat.getId()).getUnreadCount());
        ChatManager.sendTextMessage(context, chat, "seen?");
        Message out = await(() -> ok(ChatManager.getLastMessage(context, chat.getId())));
        // A chat message with no body, only the displayed marker for the pid of the message just
        // sent.
        org.jivesoftware.smack.packet.Message seen = chatMessage(me(), null);
        seen.addExtension(new DisplayedMarker(out.getPid()));
        other.sendStanza(seen);
        await(() -> ChatManager.getMessageById(context, out.getId()).getDelivery() == Message.Delivery.OUT_DISPLAYED ? true : null);
    }

    /**
     * After befriend, the friend must be listed and online; removeFriend must report success,
     * empty the friends list here and leave the other user's roster with no entry for this user or
     * one whose subscription type is none.
     */
    @Test
    public void friendsListShowsFriendOnlineAndRemoveEndsFriendship_J13() throws Exception {
        login();
        XMPPTCPConnection other = other("cid");
        User friend = befriend(other);
        await(() -> friends().contains(friend) && friend.isFriendOnline() ? true : null);
        AtomicReference<Object> removed = new AtomicReference<>();
        TokTvClient.getInstance().removeFriend(friend, callback(removed));
        // callback turns a null success value into "ok", so an error object stored instead fails
        // this comparison and shows the error.
        assertEquals("ok", await(removed::get));
        await(() -> friends().isEmpty() ? true : null);
        await(() -> Roster.getInstanceFor(other).getEntry(me()) == null
                || Roster.getInstanceFor(other).getEntry(me()).getType() == RosterPacket.ItemType.none ? true : null);
    }

    /**
     * Checks a friend's vCard photo end to end: stored to the friend's picture path and shown in
     * the friends list, then shown as a bubble on the visible host screen when the friend comes
     * back online, and inside the social panel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void friendsPictureShowsInFriendsListPanelAndOnlineBubble_J13_J04() throws Exception {
        login();
        XMPPTCPConnection other = other("lea");
        User friend = befriend(other);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 black image encoded as JPEG in memory; its byte count is later compared with
        // the file the SDK saved.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        VCard vcard = new VCard();
        vcard.setAvatar(jpeg.toByteArray(), "image/jpeg");
        VCardManager.getInstanceFor(other).saveVCard(vcard);
        // The photo's hash goes out in an available presence, which is what makes this side fetch
        // the vCard.
        other.sendStanza(photo(vcard));
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("section", "friends"));
        await(() -> picture(main.getWindow().getDecorView()));
        // The downloaded picture must be byte for byte the same size as the JPEG that was
        // uploaded.
        assertEquals(jpeg.size(), new File(friend.getPicturePath()).length());
        XMPPTCPConnection cy = other("cy");
        befriend(cy);
        // a host screen covered by another one: only the shown one greets the friend coming online
        ActivityController<ExampleActivity> covered = Robolectric.buildActivity(ExampleActivity.class).setup();
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        covered.pause().stop();
        other.sendStanza(new Presence(Presence.Type.unavailable));
        cy.sendStanza(new Presence(Presence.Type.unavailable));
        // Both friends go offline; the wait ends once no friend is listed online, and is repeated
        // after a second in case a list still being read puts one back.
        await(() -> friends().stream().anyMatch(User::isFriendOnline) ? null : true);
        Thread.sleep(1000); // the lists reading the users settle
        await(() -> friends().stream().anyMatch(User::isFriendOnline) ? null : true);
        // a friend without a picture gets no bubble, and takes none from the next friend
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        cy.sendStanza(new Presence(Presence.Type.available));
        await(() -> friends().stream().anyMatch(User::isFriendOnline) ? true : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Sending the photo presence again brings the first friend online with a picture, which is
        // the one that must produce the bubble on the shown host screen.
        other.sendStanza(photo(vcard));
        await(() -> find(host.get().getWindow().getDecorView(), BorderedPictureView.class));
        TokTv.showSocialPanel();
        await(() -> picture(host.get().findViewById(R.id.toktv_panel)));
        // The host screen is paused, stopped and destroyed, and the covered one destroyed, so
        // neither activity outlives the test.
        host.pause().stop().destroy();
        covered.destroy();
    }

    /**
     * A user registered after login must be found by a search for the first five characters of the
     * address, and the hit's id must resolve through lookupUsername to that address; a search for
     * the searcher's own local part must come back empty.
     */
    @Test
    public void peopleSearchFindsUserAndHashLooksUpItsName_J14() throws Exception {
        login();
        // the search service's address comes with the login's configuration
        await(() -> AppConfig.userSearchUrl);
        String ann = "ann" + users + "@example.com";
        register(ann);
        AtomicReference<UserSearch.SearchResult[]> hits = new AtomicReference<>();
        UserSearch search = new UserSearch();
        search.setListener((query, results) -> hits.set(results));
        // The listener fills hits on the main looper, so await reads it after each idle; search
        // must report true for the query to count as started.
        assertTrue(search.search(ann.substring(0, 5)));
        assertEquals(1, await(hits::get).length);
        AtomicReference<Object> found = new AtomicReference<>();
        TokTvClient.getInstance().lookupUsername(hits.get()[0].getId(), callback(found));
        assertEquals(ann, ((HashSearchResult) await(found::get)).getEmail());
        // the searcher, who has no friends, is left out of the results
        hits.set(null);
        assertTrue(search.search(me.substring(0, me.indexOf("@"))));
        assertEquals(0, await(hits::get).length);
    }

    /**
     * Opening the add-friends screen must log, under toktv:protocol:log#friends, the owner's email
     * and phone and each contact's email and phone, with phone numbers in international form.
     */
    @Test
    public void openingAddFriendsLogsOwnAndContactsEmailsAndPhones_J14() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // a British SIM: national numbers lose their trunk zero after +44
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        // the device's address book and its owner's profile
        ShadowContentResolver book = shadowOf(context.getContentResolver());
        // One contact row with an id and a name and no thumbnail; the email and phone rows are
        // served from the data URIs below.
        book.setCursor(Contacts.CONTENT_URI, rows(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI},
                new Object[] {1L, "Ann Lee", null}));
        // The owner's profile data: 020 7946 0000 with country gb loses its spaces and leading
        // zero and gains +44, giving +442079460000.
        book.setCursor(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY),
                data("owner@example.com", "020 7946 0000"));
        // A contact number already in international form only loses spaces, brackets and dashes:
        // +1 (555) 010-0200 becomes +15550100200.
        book.setCursor(ContactsContract.Data.CONTENT_URI, data("ann.lee@example.com", "+1 (555) 010-0200"));
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("section", "friends"));
        // The floating button records the add-friends intent, which is then started by hand.
        main.findViewById(R.id.toktv_fab).performClick();
        start(AddFriendsActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits for the first stanza of that kind the Backend received; double quotes become
        // single ones so the checks match whichever quote the XML used.
        String logged = await(() -> backend.received("toktv:protocol:log#friends").isEmpty() ? null
                : backend.received("toktv:protocol:log#friends").get(0)).replace('"', '\'');
        for (String part : new String[] {"<me email='owner@example.com'", "<me phone='+442079460000'",
                "<friend email='ann.lee@example.com'", "<friend phone='+15550100200'"})
            assertTrue(logged, logged.contains(part));
    }

    /**
     * A friend request sent through the client must arrive at the other user as a subscribe
     * presence while this side lists that user with friend status TO.
     */
    @Test
    public void friendRequestReachesOtherUserAndIsPendingHere_J15() throws Exception {
        login();
        XMPPTCPConnection other = other("dan");
        // dan answers by hand, so the request stays pending
        Roster.getInstanceFor(other).setSubscriptionMode(Roster.SubscriptionMode.manual);
        PacketCollector requests = other.createPacketCollector(new StanzaTypeFilter(Presence.class));
        User dan = user(other);
        AtomicReference<Object> sent = new AtomicReference<>();
        TokTvClient.getInstance().sendFriendRequest(dan, callback(sent));
        assertEquals("ok", await(sent::get));
        // Presences of other types, such as the user's own available presence, are skipped until
        // the subscribe one arrives.
        await(() -> {
            Presence p = (Presence) requests.pollResult();
            return p != null && p.getType() == Presence.Type.subscribe ? p : null;
        });
        await(() -> dan.getFriendStatus() == User.FriendStatus.TO ? true : null);
    }

    /**
     * befriend already waits for BOTH on this side; the other user's roster must also show a
     * two-way subscription.
     */
    @Test
    public void incomingFriendRequestAcceptedMakesFriends_J15() throws Exception {
        login();
        XMPPTCPConnection other = other("eve");
        befriend(other);
        assertEquals(RosterPacket.ItemType.both, Roster.getInstanceFor(other).getEntry(me()).getType());
    }

    /**
     * The invite call must succeed and the Backend must have received a search#user stanza that
     * mentions the invited address.
     */
    @Test
    public void emailInviteReachesTheServer_J16() {
        login();
        AtomicReference<Object> invited = new AtomicReference<>();
        TokTvClient.getInstance().sendEmailInvite("friend@example.com", callback(invited));
        assertEquals("ok", await(invited::get));
        assertTrue(backend.received("toktv:protocol:search#user").toString().contains("friend@example.com"));
    }

    /**
     * A local JPEG sent as a picture message must be uploaded to the Backend's HTTP files area,
     * and the URL the other user receives must serve a JPEG.
     */
    @Test
    public void pictureIsUploadedAndSentAsItsUrl_J19() throws Exception {
        login();
        XMPPTCPConnection other = other("fay");
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        File jpeg = new File(context.getCacheDir(), "shot.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ChatManager.sendPictureMessage(context, ChatManager.getPrivateChat(context, user(other), true),
                Uri.fromFile(jpeg).toString(), 40, 30, 0, null);
        byte[] got = download(uploaded(inbox));
        // A JPEG file always begins with the bytes FF D8, so the first two bytes show the upload
        // kept the image format.
        assertEquals((byte) 0xFF, got[0]);
        assertEquals((byte) 0xD8, got[1]);
    }

    /**
     * Holding the mic button records a voice message; after sending, its uploaded bytes must match
     * the recording, and a freshly opened conversation must show a play button that starts
     * playback of the local file.
     */
    @Test
    public void heldMicVoiceMessageIsSentShownAndPlaysOnTap_J20() throws Exception {
        login();
        XMPPTCPConnection other = other("gus");
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent open = new Intent(context, ChatActivity.class).putExtra("chatId", ChatManager.getPrivateChat(context, user(other), true).getId());
        ChatActivity screen = start(ChatActivity.class, open);
        View mic = screen.findViewById(R.id.toktv_chat_mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The mic is held for three seconds of main-looper time between the down and up events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric's MediaRecorder writes nothing: the recording gets its bytes here
        File voice = ((ChatAudioRecorderView) screen.findViewById(R.id.toktv_chat_audio_recorder)).getRecordingFile();
        Files.write(voice.toPath(), "recorded voice".getBytes("UTF-8"));
        // Registers the recording with the media player shadow as 3000 ms long with no preparation
        // delay, so playing it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        await(() -> screen.findViewById(R.id.toktv_chat_send).isEnabled() ? true : null);
        screen.findViewById(R.id.toktv_chat_send).performClick();
        assertEquals("recorded voice", new String(download(uploaded(inbox)), "UTF-8"));
        // A new ChatActivity is started on every poll until the message's play button is drawn and
        // visible.
        View play = await(() -> shown(start(ChatActivity.class, open), R.id.toktv_chat_attachment_audio_play));
        play.performClick();
        assertTrue(SoundPlayer.isPlaying(4, voice.getAbsolutePath()));
    }

    /**
     * Tapping the first sound in the attachment panel's strip and sending must deliver a message
     * with a sound element pointing under /sounds/, and a reopened conversation must show the
     * sound cell.
     */
    @Test
    public void soundFromTheStripIsSentAndShown_J21() throws Exception {
        login();
        XMPPTCPConnection other = other("hal");
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(context, ChatActivity.class).putExtra("chatId", ChatManager.getPrivateChat(context, user(other), true).getId());
        ChatActivity screen = start(ChatActivity.class, open);
        screen.findViewById(R.id.toktv_chat_attachment).performClick();
        // The strip only exists after the attachment button was clicked; it is laid out at 480 by
        // 100 on each poll so its first cell can be tapped.
        RecyclerView strip = await(() -> (RecyclerView) screen.findViewById(R.id.toktv_view_chat_attachmentpanel_sounds));
        await(() -> {
            strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            strip.layout(0, 0, 480, 100);
            return strip.getChildAt(0);
        }).performClick();
        screen.findViewById(R.id.toktv_chat_send).performClick();
        String xml = await(() -> (org.jivesoftware.smack.packet.Message) inbox.pollResult()).toXML().toString();
        assertTrue(xml, xml.contains("<sound ") && xml.contains("/sounds/"));
        await(() -> shown(start(ChatActivity.class, open), R.id.toktv_chat_cell_sound_sv));
    }

    /** A device's media scanner answers each scan with the file's URI; Robolectric's only records the path. */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        /**
         * Calls the listener once per path, at once and on the caller's thread, with a file URI
         * made from that path.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener done) {
            for (String path : paths)
                done.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    /**
     * A voice message and a picture arriving as attachments must both be shown once downloaded:
     * the voice with a play button and no download button, the picture saved locally with the same
     * length as the file the server serves.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = DeviceMediaScanner.class)
    public void receivedVoiceMessageAndPictureShowInTheConversationAfterDownload_J22() throws Exception {
        login();
        XMPPTCPConnection other = other("ida");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the Pictures folder under Robolectric's external storage so a received picture
        // has a place to be saved.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs(); // as on a device
        // The attachments live on the Backend's HTTP server on the loopback address.
        String base = "http://127.0.0.1:" + backend.httpPort;
        org.jivesoftware.smack.packet.Message voice = chatMessage(me(), base + "/sounds/horn.wav");
        voice.addExtension(new Attachment(new Attachment.AudioAttachment(base + "/sounds/horn.wav", "audio/wav", 500)));
        other.sendStanza(voice);
        org.jivesoftware.smack.packet.Message picture = chatMessage(me(), base + "/pictures/view.png");
        picture.addExtension(new Attachment(new Attachment.ImageAttachment(base + "/pictures/view.png", null, 40, 30, null)));
        other.sendStanza(picture);
        Chat chat = await(() -> ChatManager.getPrivateChat(context, user(other), false));
        // The picture is sent after the voice, so the last message having type PICTURE means both
        // have been stored.
        Message in = await(() -> ChatManager.getLastMessage(context, chat.getId()).getType() == Message.Type.PICTURE
                ? ChatManager.getLastMessage(context, chat.getId()) : null);
        ChatActivity screen = start(ChatActivity.class, new Intent(context, ChatActivity.class).putExtra("chatId", chat.getId()));
        await(() -> shown(screen, R.id.toktv_chat_attachment_audio_play));
        // shown returns null for a missing or not visible view, so this waits until no download
        // button is visible.
        await(() -> shown(screen, R.id.toktv_chat_attachment_download) == null ? true : null);
        String local = await(() -> ((Message.Content.Picture) ChatManager.getMessageById(context, in.getId()).getContent()).getLocalUrl());
        // The stored local URL is a URI; its path is the file compared against the bytes
        // downloaded straight from the server.
        assertEquals(download(base + "/pictures/view.png").length, new File(Uri.parse(local).getPath()).length());
    }

    /**
     * Deleting a sent message must succeed, remove it from local storage, and send the user's
     * other connected device a message that carries the deleted message's pid.
     */
    @Test
    public void deletedMessageLeavesChatAndReachesOwnOtherDevice_J24() throws Exception {
        login();
        XMPPTCPConnection other = other("jay");
        // A second login for the same account with resource phone, acting as the user's other
        // device.
        XMPPTCPConnection myPhone = connect(meReg, "phone");
        PacketCollector phoneInbox = myPhone.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        Chat chat = ChatManager.getPrivateChat(context, user(other), true);
        ChatManager.sendTextMessage(context, chat, "oops");
        Message sent = await(() -> ok(ChatManager.getLastMessage(context, chat.getId())));
        AtomicReference<Object> deleted = new AtomicReference<>();
        ChatManager.deleteMessage(context, chat, sent, true, new ChatManager.Callback<Void>() {
            @Override public void onSuccess(Void result) { deleted.set("ok"); }
            @Override public void onError(Exception error) { deleted.set(error); }
        });
        assertEquals("ok", await(deleted::get));
        assertEquals(null, ChatManager.getMessageById(context, sent.getId()));
        // Takes the first message stanza the phone connection receives.
        String xml = await(() -> (org.jivesoftware.smack.packet.Message) phoneInbox.pollResult()).toXML().toString();
        assertTrue(xml, xml.contains(sent.getPid()));
    }

    /**
     * A message sent from another device before this one logs in must show up after login as an
     * outgoing message in the chat with its recipient.
     */
    @Test
    public void historyFromAnotherDeviceIsRestoredAfterLogin_J25() throws Exception {
        XMPPTCPConnection other = other("kim");
        PacketCollector inbox = other.createPacketCollector(new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        XMPPTCPConnection myPhone = connect(meReg, "phone");
        // Sent to the other user's full JID, with resource; waiting on the other inbox makes sure
        // the server handled it before the phone disconnects.
        myPhone.sendStanza(chatMessage(other.getUser(), "sent from my phone"));
        await(inbox::pollResult);
        myPhone.disconnect();
        login();
        Chat chat = await(() -> ChatManager.getPrivateChat(context, user(other), false));
        Message restored = await(() -> ChatManager.getLastMessage(context, chat.getId()));
        assertEquals("sent from my phone", ((Message.Content.Text) restored.getContent()).getText());
        assertEquals(Message.Direction.OUT, restored.getDirection());
    }

    /**
     * After TokTv.logout the device must have no friends, no copy of the chat and no recent entry
     * for the friend; logging in again must bring the friend back online and the chat with its
     * last message from the server.
     */
    @Test
    public void loggedOutUsersFriendsAndChatsStayWithTheServerNotTheDevice_J06() throws Exception {
        login();
        XMPPTCPConnection other = other("pal");
        User friend = befriend(other);
        other.sendStanza(chatMessage(me(), "secret for pia only"));
        Chat chat = await(() -> ChatManager.getPrivateChat(context, friend, false));
        TokTv.logout();
        await(() -> friends().isEmpty() && ChatManager.getChatById(context, chat.getId()) == null
                && !RecentManager.containsUser(friend) ? true : null);
        // her next login brings the history back from the server, and lists the friend who stayed online as online
        login();
        // The same User object is checked again after login, so its online flag must be set anew
        // by the new session.
        await(() -> friends().contains(friend) && friend.isFriendOnline() ? true : null);
        Chat restored = await(() -> ChatManager.getPrivateChat(context, friend, false));
        assertEquals("secret for pia only", ((Message.Content.Text) await(() -> ChatManager.getLastMessage(context, restored.getId())).getContent()).getText());
    }

    /* helpers */

    /** The view with that id among the conversation's cells once they are drawn; null while there is none. */
    private static View shown(ChatActivity screen, int id) {
        // Measures, lays out and draws the whole window at 480 by 800 into a bitmap, so the
        // message list binds and draws its cells before the search, which is limited to the
        // message list.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        View v = screen.findViewById(R.id.toktv_chat_messages).findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE ? v : null;
    }

    /** A shown avatar picture under the view, laid out as on a phone; null while there is none. */
    private static View picture(View view) {
        // Only the top view, the one without a View parent, is measured and laid out at 480 by
        // 800; children are then searched depth first.
        if (view.getParent() == null || !(view.getParent() instanceof View)) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        if (view.getId() == R.id.toktv_picture && view.getVisibility() == View.VISIBLE)
            return view;
        // Depth-first search in child order, returning the first visible view whose id is
        // toktv_picture.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = picture(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Robolectric does not keep a requested orientation across recreate(): ask for the one the screens settle on. */
    private static <A extends android.app.Activity> A start(Class<A> type, Intent intent) {
        // The orientation is requested on the activity before setup creates it.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * instance of the type, or null.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Contact data rows: an e-mail and a phone. */
    private static RoboCursor data(String email, String phone) {
        // Two data rows, one with the email and one with the phone, each tagged with its data
        // kind's content type in MIMETYPE.
        return rows(new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                new Object[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email},
                new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone});
    }

    private static RoboCursor rows(String[] columns, Object[]... rows) {
        // Each row is an Object array in the same order as the columns.
        RoboCursor cursor = new RoboCursor() {
            @Override public void registerContentObserver(ContentObserver observer) { } // the address book does not change here
            @Override public void unregisterContentObserver(ContentObserver observer) { }
        };
        cursor.setColumnNames(java.util.Arrays.asList(columns));
        cursor.setResults(rows);
        return cursor;
    }

    /** Available, with the hash of the vCard's photo. */
    private static Presence photo(VCard vcard) {
        // A presence without a recipient, which XMPP servers send on to the sender's subscribers.
        Presence p = new Presence(Presence.Type.available);
        p.addExtension(new VCardUpdateExtension(vcard.getAvatarHash()));
        return p;
    }

    /** The message once its send went through. */
    private static Message ok(Message m) {
        // Null passes through as null, so await keeps waiting until the message exists and its
        // status is OK.
        return m != null && m.getStatus() == Message.Status.OK ? m : null;
    }

    private String me() {
        // The JID the server handed out at registration, used as the address of messages and
        // presences sent to this user.
        return meReg.getJid();
    }

    private User user(XMPPTCPConnection c) throws Exception {
        // getUser returns the full JID with its resource; the part before the slash is the bare
        // JID the SDK looks users up by.
        return UserManager.getUserFromJid(context, c.getUser().split("/")[0]);
    }

    private static org.jivesoftware.smack.packet.Message chatMessage(String to, String body) {
        // A message of type chat; a null body is allowed and is used for marker-only messages.
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(to,
                org.jivesoftware.smack.packet.Message.Type.chat);
        m.setBody(body);
        return m;
    }

    /** The attachment URL on the stand-in's HTTP in the next message the other user gets. */
    private static String uploaded(PacketCollector inbox) {
        // Takes the next message the other user receives and pulls out the first files URL on the
        // loopback address; the assertion shows the XML when none is found.
        String xml = await(() -> (org.jivesoftware.smack.packet.Message) inbox.pollResult()).toXML().toString();
        Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/files/[0-9a-f-]+").matcher(xml);
        assertTrue(xml, url.find());
        return url.group();
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole response body into memory; the stream is closed even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The other user asks for friendship and this one accepts, as the prompt's accept does. */
    private User befriend(XMPPTCPConnection other) throws Exception {
        // The other user sends subscribe to this user's bare JID; once this side sees FROM it
        // accepts with no callback and waits until the status turns BOTH.
        User user = user(other);
        other.sendStanza(presence(Presence.Type.subscribe, me()));
        await(() -> user.getFriendStatus() == User.FriendStatus.FROM ? true : null);
        TokTvClient.getInstance().acceptUser(user, null);
        await(() -> user.getFriendStatus() == User.FriendStatus.BOTH ? true : null);
        return user;
    }

    private List<User> friends() {
        // Users selected as FRIENDS_BOTH or FRIENDS_TO, so a request this user sent that is still
        // pending also counts as a friend here.
        return java.util.Arrays.asList(UserManager.queryUsers(context, null, new UserManager.UserSelection[] {
                UserManager.UserSelection.FRIENDS_BOTH, UserManager.UserSelection.FRIENDS_TO}, null, 0));
    }

    private static Presence presence(Presence.Type type, String to) {
        Presence p = new Presence(type);
        // Addressed to the bare JID, everything before the first slash.
        p.setTo(to.split("/")[0]);
        return p;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static TokTvClient.Callback callback(AtomicReference<Object> result) {
        return new TokTvClient.Callback() {
            // A null success value becomes "ok" so the awaiting test still gets a non-null result;
            // an error is stored as it is, which makes an assertion on "ok" fail with it.
            @Override public void onSuccess(Object value) { result.set(value == null ? "ok" : value); }
            @Override public void onError(Object error) { result.set(error); }
        };
    }

    /** Another user, registered through the stand-in and online over a plain Smack connection. */
    private XMPPTCPConnection other(String name) throws Exception {
        // Registers through the SDK client under name, counter and domain, then logs in over Smack
        // with resource test.
        return connect(register(name + users + "@example.com"), "test");
    }

    private XMPPTCPConnection connect(RegistrationEmailResult reg, String resource) throws Exception {
        // Service name and host are both the Backend's domain and the port is read from the
        // current Backend, so a restarted server is reached on its own port.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(Backend.DOMAIN).setHost(Backend.DOMAIN).setPort(backend.xmppPort).setResource(resource)
                .build());
        others.add(c);
        c.connect();
        // The XMPP username is the local part of the registered JID, not the email address.
        c.login(reg.getJid().split("@")[0], reg.getPassword());
        return c;
    }

    private RegistrationEmailResult register(String email) {
        AtomicReference<Object> result = new AtomicReference<>();
        TokTvClient.getInstance().registerWithEmail(email, "First", "Last", new TokTvClient.Callback<RegistrationEmailResult, tv.tok.xmpp.registrationemail.RegistrationEmailException>() {
            @Override public void onSuccess(RegistrationEmailResult value) { result.set(value); }
            @Override public void onError(tv.tok.xmpp.registrationemail.RegistrationEmailException error) { result.set(error); }
        });
        Object reg = await(result::get);
        // A failed registration becomes an AssertionError that names the address and carries the
        // exception's cause rather than the exception itself.
        if (reg instanceof Exception)
            throw new AssertionError("registration of " + email, ((Exception) reg).getCause());
        return (RegistrationEmailResult) reg;
    }

    private void login() {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // Each outcome is turned into a string, so the assertion below shows whether the
        // credentials were refused or the login failed and why.
        SessionManager.login(context, new Credentials(me, meReg.getPassword(), null, false, true), new SessionManager.LoginCallback() {
            @Override public void onLoginSuccess() { outcome.set("success"); }
            @Override public void onWrongCredentials() { outcome.set("wrong credentials"); }
            @Override public void onLoginFailure(Exception exception) { outcome.set("failure " + exception); }
        });
        assertEquals("success", await(outcome::get));
    }

    /** Runs the main looper until what returns non-null, up to 20 s (the machine may be busy). */
    private static <T> T await(Callable<T> what) {
        // The deadline is 20 seconds of wall-clock time; each round first runs everything queued
        // on the main looper, then calls what.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T t = what.call();
                if (t != null)
                    return t;
                // The deadline is only checked after a null result, so a value found in the last
                // round is still returned.
                assertTrue("no result in time", System.currentTimeMillis() < end);
                // A short pause gives the SDK's and Smack's own threads time to make progress
                // between polls.
                Thread.sleep(20);
            } catch (RuntimeException | AssertionError e) {
                // Runtime exceptions and assertion failures from what end the wait at once,
                // without being retried; checked exceptions are wrapped in an AssertionError.
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
