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
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.tok.ads.AdRequest;
import tv.tok.ads.AdsManager;
import tv.tok.ads.Expirable;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.links.LinkProcessor;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.me.AboutActivity;
import tv.tok.user.UserManager;
import tv.tok.util.ServerClock;
import tv.tok.xmpp.TokTvClient;

/** Jobs J46, J47, J48, J49, J51, J53, J55, J57, J60 and J63 in a started host application, with the backend stand-in's HTTP side. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SystemJobsTest {

    /**
     * Started once for the class and shared by every test, so its queued items, flags and received
     * requests carry over from one test to the next.
     */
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
        ExampleHostStart.startApplication(backend);
        http = "http://127.0.0.1:" + backend.httpPort;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void queuedBannerAndVideoAdsShowInTheOverlay_J46_J47() throws Exception {
        // setup() runs create, start and resume, so the SDK's overlay is attached before any ad is
        // queued.
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "ada@example.com");
        assertTrue(await(() -> TokTv.isUserRegistered() && TokTvClient.getInstance().getConnectionStatus()
                == TokTvClient.ConnectionStatus.CONNECTED, 30));
        // Ads and server messages are addressed to the bare JID, the JID without its resource.
        String me = SessionManager.getCurrentUser().getJidWithoutResource();
        // The whole window is searched, because the overlay's ad and video views sit above the
        // activity's own content.
        View overlay = host.get().getWindow().getDecorView();
        // The false flag queues a banner ad; the wait below passes once its image view is in the
        // window.
        backend.queueAd(me, "promo", false);
        assertTrue(await(() -> overlay.findViewById(R.id.toktv_ad_iv) != null, 10));
        // the device's media player knows the clip; Robolectric's reports no video size: the test reports it, as a device's does
        String clip = http + "/videos/ad-clip.mp4";
        // The MediaInfo gives a clip of 3000 ms that prepares with no delay, so a player given
        // this URL reaches the prepared state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is collected, because the SDK creates its player
        // internally and the test has no other way to reach it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The true flag queues a video ad, and the SDK is expected to prepare a player on the clip
        // URL checked below.
        backend.queueAd(me, "clip", true);
        assertTrue(await(() -> players.stream().anyMatch(p -> shadowOf(p).isPrepared()), 20));
        MediaPlayer player = players.stream().filter(p -> shadowOf(p).isPrepared()).findFirst().get();
        assertEquals(DataSource.toDataSource(clip), shadowOf(player).getDataSource());
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener"))
                .onVideoSizeChanged(player, 320, 180);
        // The video view is expected only after the player has reported a size, which is why the
        // 320 by 180 call above comes first.
        assertTrue(await(() -> overlay.findViewById(R.id.toktv_video) != null, 5));
        // the player shows the first frame; once the ad area is in, the overlay's button closes the video
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The return value is ignored: this only runs the main looper for about one second, so the
        // SDK's work that follows rendering start can finish.
        await(() -> false, 1);
        overlay.findViewById(R.id.toktv_button).performClick();
        assertTrue(await(() -> backend.received("toktv:protocol:log#advertising#videouserclose").toString().contains("id=\"clip\""), 10));
        // Signs out so the next test does not inherit this user or connection.
        SessionManager.logout(app);
    }

    @Test
    public void trackedEventAndScreenViewReachTheHostAndTheStandIn_J48_J49() throws Exception {
        // Collects one entry per event that reaches the host, formatted as
        // category/action/label/value.
        List<String> host = new ArrayList<>();
        TokTv.setAnalyticsEventsReceiver(new TokTvAnalyticsEventsReceiver() {
            @Override
            public void trackEvent(Context context, String category, String action, String label, Long value) {
                // When no value is passed, value arrives as null, which is why the expected entry
                // ends in "/null".
                host.add(category + "/" + action + "/" + label + "/" + value);
            }
        });
        TokTvAnalyticsHelper.trackEvent(app, "Chat", "Send", "text");
        // The extra false argument keeps this event away from the host's receiver; the assertion
        // below holds only if the host saw just the first event.
        TokTvAnalyticsHelper.trackEvent(app, "Chat", "Internal", "text", false);
        // The receiver is cleared before the assertion, so a failing check still leaves no
        // receiver set for later tests.
        TokTv.setAnalyticsEventsReceiver(null);
        assertEquals(List.of("Chat/Send/text/null"), host);
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class);
        // The orientation is requested before setup, so the screen is created in portrait and is
        // not recreated during setup.
        about.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        about.setup();
        // the host's resources point the SDK's receivers at the stand-in; its manifest gives the version
        assertTrue(await(() -> received("/collect", "t=event", "ec=Chat", "ea=Send") && received("/track", "\"Send\"", "\"appVersion\":\"1.0\"")
                && received("/collect", "t=screenview", "cd=About") && received("/track", "\"About\"", "\"appVersion\":\"1.0\""), 10));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void crashInSdkCodeIsSentAtTheNextStart_J51() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
        // a host's worker thread calls the SDK without a context
        Thread worker = new Thread(() -> TokTv.setCustomVariable(null, "team", "red"));
        worker.start();
        // join makes sure the worker has finished before the restart below, so the crash happens
        // during the first application run.
        worker.join();
        // The second start stands for the next launch, when the crash that was stored is expected
        // to be sent.
        ExampleHostStart.startApplication(backend);
        Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
        // The report is expected to name both the exception type and the SDK method that the
        // worker thread called.
        assertTrue(await(() -> received("/report", "NullPointerException", "setCustomVariable"), 10));
    }

    @Test
    public void messagePushToTheUserShowsNotificationAndForeignPushIsLeft_J53() throws Exception {
        Map<String, String> foreign = new HashMap<>();
        foreign.put("type", "promo");
        foreign.put("message", "{}");
        // A push whose type is not the SDK's own is left to the host, so the SDK returns false and
        // shows nothing.
        assertFalse(TokTv.onPushReceived(app, foreign));
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "pushed@example.com");
        assertTrue(await(TokTv::isUserRegistered, 30));
        Map<String, String> push = new HashMap<>();
        push.put("type", "message");
        // The push is addressed through "to" to the signed-in user's username, so the SDK accepts
        // it as meant for this user.
        push.put("message", "{\"aps\":{\"sound\":\"default\",\"to\":\"" + SessionManager.getCurrentUser().getUsername()
                + "\",\"alert\":{\"body\":\"Ann: hello\"}}}");
        // The drawable and "Example" are passed as the notification's icon and title; the title is
        // checked on the notification below.
        assertTrue(TokTv.onPushReceived(app, push, R.drawable.toktv_ic_notification, "Example", null));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TokTvPushIntentService.class.getName(), start.getComponent().getClassName());
        Intent manager = new Intent(app, TokTvPushManagerService.class);
        // The SDK's notification work binds to the manager service, and Robolectric answers that
        // bind with the binder of a created and started instance; startCommand(0, 1) means flags 0
        // and start id 1.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(manager,
                new ComponentName(app, TokTvPushManagerService.class),
                Robolectric.buildService(TokTvPushManagerService.class, manager).create().startCommand(0, 1).get().onBind(manager));
        // Robolectric does not run started services by itself, so the intent the SDK started is
        // handled here directly.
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
        // The http link does not fit the handler's pattern, so no handler takes it and handle
        // returns false.
        assertFalse(LinkProcessor.getInstance().handle(app, "http://example.com/team/blue"));
    }

    @Test
    public void providersServeTheSdkTablesAndSharedFiles_J57() throws Exception {
        // Looks up a user by nickname so that the users table has at least one row for the count
        // query below.
        UserManager.getUserFromNickname(app, "zed@example.com");
        try (Cursor users = app.getContentResolver().query(
                Uri.parse("content://tv.tok.toktv_provider/users/users?count=true"), null, null, null, null)) {
            assertTrue(users.moveToFirst());
            assertTrue(users.getInt(0) >= 1);
        }
        // Only checks that each table authority and path resolves to a cursor; no rows are
        // expected.
        for (String table : new String[] {"chats/chats", "chats/messages", "recents/recents"})
            try (Cursor c = app.getContentResolver().query(Uri.parse("content://tv.tok.toktv_provider/" + table), null, null, null, null)) {
                assertNotNull(table, c);
            }
        // The SDK's shared temporary folder lives in the app's external files directory.
        File shared = new File(app.getExternalFilesDir(null), ".toktv-temp/photo.txt");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("photo".getBytes());
        }
        Uri uri = AppConfig.getFileUri(app, shared);
        assertEquals("tv.tok.toktv_fileprovider", uri.getAuthority());
        // The file provider maps the ".toktv-temp" folder to the "toktv_temp" path segment and
        // keeps the file name.
        assertEquals("/toktv_temp/photo.txt", uri.getPath());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Five is the byte length of "photo", the content written above.
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void serverClockFollowsTheStandInsSntpResponderAfterLogin_J60() throws Exception {
        backend.ntp = true;
        backend.clockAheadMillis = 3600_000L;
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "clock@example.com");
        assertTrue(await(TokTv::isUserRegistered, 30));
        // Passes once ServerClock reads within 5 s of device time plus one hour, which means the
        // SNTP offset was applied after login.
        assertTrue(await(() -> Math.abs(ServerClock.currentTimeMillis() - System.currentTimeMillis() - 3600_000L) < 5000, 10));
        AtomicBoolean done = new AtomicBoolean();
        SessionManager.logoutAsync(app, () -> done.set(true));
        // Waits for the logout callback so that no session is left running when the responder is
        // turned off.
        assertTrue(await(done::get, 10));
        backend.ntp = false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void serverMessageQueuedForAUserIsShownAtItsLogin_J63() throws Exception {
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        backend.queueMessage(TokTvClient.escapeUsername("max@example.com") + "@" + Backend.DOMAIN, "Maintenance tonight");
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "max@example.com");
        // The SDK is expected to start its message screen from the host activity once the user has
        // signed in.
        assertTrue(await(() -> shadowOf(host.get()).peekNextStartedActivity() != null, 30));
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TokTvMessageActivity.class.getName(), intent.getComponent().getClassName());
        // The session is ended before the screen is built, so the screen is tested only with the
        // intent it was started with.
        SessionManager.logout(app);
        ActivityController<TokTvMessageActivity> screen = Robolectric.buildActivity(TokTvMessageActivity.class, intent);
        screen.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        screen.setup();
        WebView web = screen.get().findViewById(R.id.toktv_webview);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Maintenance tonight"));
        // Back is expected to leave the message screen open; only the button on the screen closes
        // it.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        screen.get().findViewById(R.id.toktv_button).performClick();
        assertTrue(screen.get().isFinishing());
    }

    /** Whether the stand-in received at path a request that holds every part. */
    private boolean received(String path, String... parts) {
        // Example: received("/collect", "t=event", "ec=Chat") is true when at least one logged
        // /collect request contains both substrings, in any order.
        return backend.received(path).stream().anyMatch(r -> List.of(parts).stream().allMatch(r::contains));
    }
}
