package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.example.ExampleHostStart.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import org.json.JSONObject;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.tok.ads.AdRequest;
import tv.tok.ads.AdsManager;
import tv.tok.ads.Expirable;
import tv.tok.analytics.EventHit;
import tv.tok.analytics.Hit;
import tv.tok.analytics.HitReceiver;
import tv.tok.example.ExampleHostStart;
import tv.tok.links.LinkProcessor;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.tracking.TrackingReceiver;
import tv.tok.user.UserManager;
import tv.tok.util.ServerClock;

/** Jobs J46, J48, J49, J53, J55, J57, J60 and J63 in a started host application, with the backend stand-in's HTTP side. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SystemJobsTest {

    private static Backend backend;
    private Application app;
    private String http;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0, 0, 0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startApplication() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a host app has a version name; the test manifest has none
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ExampleHostStart.startApplication(backend);
        http = "http://127.0.0.1:" + backend.httpPort;
    }

    @Test
    public void bannerAdIsFetchedAndHandedToTheOverlayListener_J46() throws Exception {
        AtomicReference<AdRequest> loaded = new AtomicReference<>();
        AdsManager.AdListener listener = loaded::set;
        AdsManager.getInstance().setListener(listener);
        try {
            AdsManager.getInstance().requestAd(http + "/ads", "banner");
            assertTrue(await(() -> loaded.get() != null, 10));
        } finally {
            AdsManager.getInstance().removeListener(listener);
        }
        Expirable.BannerAd ad = (Expirable.BannerAd) loaded.get().getAd();
        assertEquals(http + "/pictures/ad-banner.png", ad.getImageUrl());
        assertEquals(5, ad.getVisualizeFor());
        assertFalse(ad.isExpired());
    }

    @Test
    public void trackedEventReachesHostReceiverAndBothAnalyticsStreams_J48_J49() throws Exception {
        List<String> host = new ArrayList<>();
        TokTv.setAnalyticsEventsReceiver(new TokTvAnalyticsEventsReceiver() {
            @Override
            public void trackEvent(Context context, String category, String action, String label, Long value) {
                host.add(category + "/" + action + "/" + label + "/" + value);
            }
        });
        TokTvAnalyticsHelper.trackEvent(app, "Chat", "Send", "text");
        TokTvAnalyticsHelper.trackEvent(app, "Chat", "Internal", "text", false);
        TokTv.setAnalyticsEventsReceiver(null);
        assertEquals(List.of("Chat/Send/text/null"), host);
        Intent hit = broadcast(HitReceiver.ACTION_GA_REQUEST, "Send");
        assertEquals("event", hit.getStringExtra("ga_type"));
        Intent record = broadcast(TrackingReceiver.ACTION_TRACKING_REQUEST, "Send");
        // the endpoints are resources only: send what the receivers would send, to the stand-in
        Hit event = new EventHit().fromJson(new JSONObject(hit.getStringExtra("ga_trackable")));
        Method sendHit = Class.forName("tv.tok.analytics.HitSender").getMethod("send", Hit.class, String.class);
        sendHit.setAccessible(true);
        sendHit.invoke(null, event, http + "/collect");
        String sent = backend.received("/collect").get(0);
        assertTrue(sent, sent.contains("t=event") && sent.contains("ec=Chat") && sent.contains("ea=Send"));
        assertEquals("en", new JSONObject(record.getStringExtra("tracking_record")).getString("userLanguage"));
        Method post = TrackingReceiver.class.getDeclaredMethod("post", String.class, String.class);
        post.setAccessible(true);
        post.invoke(null, http + "/track", record.getStringExtra("tracking_record"));
        assertTrue(backend.received("/track").get(0).contains("Send"));
    }

    @Test
    public void messagePushToTheUserShowsNotificationAndForeignPushIsLeft_J53() throws Exception {
        Map<String, String> foreign = new HashMap<>();
        foreign.put("type", "promo");
        foreign.put("message", "{}");
        assertFalse(TokTv.onPushReceived(app, foreign));
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "pushed@example.com");
        assertTrue(await(TokTv::isUserRegistered, 30));
        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        push.put("message", "{\"aps\":{\"sound\":\"default\",\"to\":\"" + SessionManager.getCurrentUser().getUsername()
                + "\",\"alert\":{\"body\":\"Ann: hello\"}}}");
        assertTrue(TokTv.onPushReceived(app, push, R.drawable.toktv_ic_notification, "Example", null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TokTvPushIntentService.class.getName(), start.getComponent().getClassName());
        Intent manager = new Intent(app, TokTvPushManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(manager,
                new ComponentName(app, TokTvPushManagerService.class),
                Robolectric.buildService(TokTvPushManagerService.class, manager).create().startCommand(0, 1).get().onBind(manager));
        Robolectric.buildIntentService(TokTvPushIntentService.class, start).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications())
                if ("Ann: hello".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && "Example".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                    return true;
            return false;
        }, 10));
    }

    @Test
    public void hostUrlHandlerTakesMatchingLinksOnly_J55() {
        AtomicReference<String> team = new AtomicReference<>();
        TokTv.addURLHandler(new TokTvURLHandler(Pattern.compile("myapp://team/(\\w+)")) {
            @Override
            public boolean handle(Context context, Matcher matcher) {
                team.set(matcher.group(1));
                return true;
            }
        });
        assertTrue(LinkProcessor.getInstance().handle(app, "myapp://team/red"));
        assertEquals("red", team.get());
        assertFalse(LinkProcessor.getInstance().handle(app, "http://example.com/team/blue"));
    }

    @Test
    public void providersServeTheSdkTablesAndSharedFiles_J57() throws Exception {
        UserManager.getUserFromNickname(app, "zed@example.com");
        try (Cursor users = app.getContentResolver().query(
                Uri.parse("content://tv.tok.toktv_provider/users/users?count=true"), null, null, null, null)) {
            assertTrue(users.moveToFirst());
            assertTrue(users.getInt(0) >= 1);
        }
        for (String table : new String[] {"chats/chats", "chats/messages", "recents/recents"})
            try (Cursor c = app.getContentResolver().query(Uri.parse("content://tv.tok.toktv_provider/" + table), null, null, null, null)) {
                assertNotNull(table, c);
            }
        File shared = new File(app.getExternalFilesDir(null), ".toktv-temp/photo.txt");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("photo".getBytes());
        }
        Uri uri = AppConfig.getFileUri(app, shared);
        assertEquals("tv.tok.toktv_fileprovider", uri.getAuthority());
        assertEquals("/toktv_temp/photo.txt", uri.getPath());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void serverClockFollowsTheConfiguredSntpServer_J60() throws Exception {
        long ahead = 3600_000L;
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> {
                try {
                    byte[] b = new byte[48];
                    DatagramPacket request = new DatagramPacket(b, b.length);
                    server.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(48);
                    reply.put(0, (byte) 0x1c).put(1, (byte) 1);
                    reply.put(24, b, 40, 8);
                    long now = System.currentTimeMillis() + ahead;
                    long ntp = ((now / 1000 + 2208988800L) << 32) | (((now % 1000) << 32) / 1000);
                    reply.putLong(32, ntp).putLong(40, ntp);
                    server.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            responder.start();
            // the NTP settings the login message left in the user preferences are applied at start
            AppConfig.getUserPreferences(app).edit().putBoolean("ntp.enabled", true).putString("ntp.host", "127.0.0.1")
                    .putInt("ntp.port", server.getLocalPort()).commit();
            ExampleHostStart.startApplication(backend);
            ServerClock.sync();
            responder.join(5000);
            assertTrue(await(() -> Math.abs(ServerClock.currentTimeMillis() - System.currentTimeMillis() - ahead) < 5000, 5));
        }
    }

    @Test
    public void serverMessageIsShownInline_J63() {
        Intent intent = new Intent(app, TokTvMessageActivity.class).putExtra("type", "inline").putExtra("message", "Maintenance tonight");
        ActivityController<TokTvMessageActivity> screen = Robolectric.buildActivity(TokTvMessageActivity.class, intent);
        screen.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        screen.setup();
        WebView web = screen.get().findViewById(R.id.toktv_webview);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Maintenance tonight"));
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        screen.get().findViewById(R.id.toktv_button).performClick();
        assertTrue(screen.get().isFinishing());
    }

    /** The last broadcast with this action whose extras mention the text. */
    private Intent broadcast(String action, String text) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()) && i.getExtras().toString().contains(text))
                found = i;
        assertNotNull("no broadcast " + action, found);
        return found;
    }
}
