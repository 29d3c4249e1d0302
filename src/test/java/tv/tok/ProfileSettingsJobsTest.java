/*
 * Exercises profile, notification, password, orientation, advert, push-token, custom-variable,
 * location and sound jobs for a user that the host signed in by e-mail. Before each test the host
 * application starts and a new e-mail user signs in. The sign-in waits until the user is
 * registered and the client is connected; after each test the logout is awaited. The class shares
 * one backend whose recordings accumulate, so checks go through receivedFromMe and match on the
 * current user's bare JID. Results from asynchronous SDK callbacks land in atomic references and
 * are polled with await.
 */
package tv.tok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.example.ExampleHostStart.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import tv.tok.ads.AdLogger;
import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.sound.SoundManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.ChangePasswordActivity;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingEvent;
import tv.tok.xmpp.profile.ValidateProfileError;

/** Jobs J41, J43, J44, J45, J47, J52, J54, J56 and J59 for a user signed in by the host, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSettingsJobsTest {

    private static Backend backend;
    /**
     * Counts sign-ins across tests so every test gets its own e-mail; its value also makes
     * nicknames and variable values unique to one test.
     */
    private static int users;
    private Application app;
    /**
     * The user signed in for the current test, read once the session is up.
     */
    private User me;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0, 0, 0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void signIn() throws Exception {
        ExampleHostStart.startApplication(backend);
        app = RuntimeEnvironment.getApplication();
        String email = "user" + (++users) + "@example.com";
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, email);
        // Also waits for the username to equal this test's e-mail, so an earlier test's user still
        // in the session does not pass.
        assertTrue("signed in", await(() -> TokTv.isUserRegistered() && email.equals(SessionManager.getCurrentUser().getUsername()), 30));
        // Tests send protocol messages right away, so the client must be connected first.
        assertTrue("connected", await(() -> TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED, 30));
        me = SessionManager.getCurrentUser();
    }

    /** Lets the logout finish here: its reply must not reach the next test's client. */
    @After
    public void signOut() throws Exception {
        // Starts true when nobody is logged in, so the wait below passes at once if there is no
        // session to end.
        AtomicBoolean done = new AtomicBoolean(!SessionManager.isLoggedIn());
        SessionManager.logoutAsync(app, () -> done.set(true));
        assertTrue(await(done::get, 10));
    }

    /**
     * Every namespace the tests look up lives under the "toktv:protocol:" prefix, e.g. "vars"
     * becomes "toktv:protocol:vars".
     */
    private List<String> received(String ns) {
        return backend.received("toktv:protocol:" + ns);
    }

    /**
     * Returns true at the first record that starts with this user's bare JID and contains part;
     * false when no record matches, including an empty list.
     */
    private boolean receivedFromMe(String ns, String part) {
        for (String r : received(ns))
            if (r.startsWith(me.getJidWithoutResource()) && r.contains(part))
                return true;
        return false;
    }

    @Test
    public void profileNamesAndAvatarAreSaved_J41() throws Exception {
        AtomicReference<Object> valid = new AtomicReference<>();
        // The callback stores a non-null value, so polling for non-null is enough to tell it has
        // been called.
        UserManager.validateProfile("Ann", "Lee", "annie", callback(valid));
        assertTrue(await(() -> valid.get() != null, 10));
        // Valid names come back as an empty ValidateProfileError array.
        assertArrayEquals(new ValidateProfileError[0], (Object[]) valid.get());
        // Builds an 8×8 JPEG in memory to use as the avatar.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        AtomicReference<Object> saved = new AtomicReference<>();
        UserManager.updateProfilePicture(app, "Ann", "Lee", "annie", jpeg.toByteArray(), callback(saved));
        assertTrue(await(() -> saved.get() != null, 10));
        // A null success value is stored as "ok" by callback.
        assertEquals("ok", saved.get());
        assertTrue(receivedFromMe("extroster#profile", "first=\"Ann\""));
        // Turns the bare JID into the avatar path: it drops "@" plus the backend domain and writes
        // each backslash as %5C for the URL.
        String node = me.getJidWithoutResource().replace("@" + Backend.DOMAIN, "").replace("\\", "%5C");
        // Fetches the avatar over the backend's HTTP port; it must decode as an image, proving the
        // upload was stored.
        try (InputStream in = new URL("http://127.0.0.1:" + backend.httpPort + "/avatar/" + node).openStream()) {
            assertTrue(ImageIO.read(in) != null);
        }
    }

    @Test
    public void profileSavedAtOnceFromTheMeScreenKeepsTheNames_J41() throws Exception {
        // Me from the panel, whose entry of the user fetches the user
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Opens the host's social panel and waits for the call section to list at least one entry
        // before clicking the first.
        TokTv.showSocialPanel();
        ViewGroup section = host.get().findViewById(R.id.toktv_recentlistbar_section_call);
        assertTrue(await(() -> section.getChildCount() > 0, 10));
        section.getChildAt(0).findViewById(R.id.toktv_recentlistbar_item_view).performClick();
        // Starts the screen with the intent the panel's entry launched.
        MainActivity main = start(MainActivity.class, shadowOf(host.get()).getNextStartedActivity()).get();
        EditText first = main.findViewById(R.id.toktv_firstname), nick = main.findViewById(R.id.toktv_nickname);
        first.setText("Ann");
        ((EditText) main.findViewById(R.id.toktv_lastname)).setText("Lee");
        // The first click on menu item 1000 happens with only the first and last names changed.
        shadowOf(main).clickMenuItem(1000);
        // the screen's fetch of the user, started before the save, has run by now and left the names
        await(() -> false, 6);
        assertEquals("Ann", first.getText().toString());
        // The saved names are kept both in the field and on the session's user.
        assertEquals("Ann", SessionManager.getCurrentUser().getFirstName());
        // A nickname unique to this test, e.g. "annie5" when users is 5.
        nick.setText("annie" + users);
        shadowOf(main).clickMenuItem(1000);
        // The profile record must carry the new nickname together with the names saved before, not
        // names from an older fetch.
        assertTrue(await(() -> received("extroster#profile").stream().anyMatch(r -> r.contains("nick=\"annie" + users)
                && r.contains("first=\"Ann\"") && r.contains("last=\"Lee\"")), 10));
        assertEquals("Ann", first.getText().toString());
    }

    @Test
    public void notificationSettingIsSavedOnBackAndReloaded_J43() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("section", "me")).get();
        View row = main.findViewById(R.id.toktv_notifications);
        // The notifications row must be shown on the Me screen for a signed-in user.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), settings.getComponent().getClassName());
        ActivityController<NotificationsActivity> first = start(NotificationsActivity.class, settings);
        // The switch appears only after the screen has loaded the setting, so it is polled for.
        assertTrue(await(() -> first.get().findViewById(R.id.toktv_notification_switch) != null, 10));
        Switch swt = first.get().findViewById(R.id.toktv_notification_switch);
        // Notifications start enabled.
        assertTrue(swt.isChecked());
        swt.setChecked(false);
        // Leaving with back saves the switched-off value and finishes the screen.
        first.get().onBackPressed();
        assertTrue(await(() -> first.get().isFinishing(), 10));
        // A second, freshly created screen must reload the saved value and show the switch off.
        ActivityController<NotificationsActivity> second = start(NotificationsActivity.class);
        assertTrue(await(() -> second.get().findViewById(R.id.toktv_notification_switch) != null, 10));
        assertFalse(((Switch) second.get().findViewById(R.id.toktv_notification_switch)).isChecked());
    }

    @Test
    public void changedPasswordLogsIn_J44() throws Exception {
        Credentials old = SessionManager.getCredentials();
        // Kept so the old password can be tried after the change.
        String oldPassword = old.getPassword();
        ActivityController<ChangePasswordActivity> screen = start(ChangePasswordActivity.class);
        ((EditText) screen.get().findViewById(R.id.toktv_password)).setText("n3w-secret");
        EditText confirm = screen.get().findViewById(R.id.toktv_password_confirm);
        confirm.setText("n3w-secret");
        // Pressing done on the confirmation field submits the change; the screen finishes once it
        // succeeds.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(await(() -> screen.get().isFinishing(), 10));
        // The stored credentials now hold the new password.
        assertEquals("n3w-secret", SessionManager.getCredentials().getPassword());
        SessionManager.logout(app);
        // Logging in again proves the server took the change: the new password succeeds and the
        // old one is refused.
        assertEquals("success", login(new Credentials(old.getUsername(), "n3w-secret", old.getProvider(), false, true)));
        SessionManager.logout(app);
        assertEquals("wrong credentials", login(new Credentials(old.getUsername(), oldPassword, old.getProvider(), false, true)));
    }

    @Test
    @Config(qualifiers = "large-port")
    public void landscapeRestartsThroughTheHostsLaunchIntent_J45() throws Exception {
        // a large screen held in portrait by the user's earlier choice
        AppConfig.getGlobalPreferences(app).edit().putString("forcedOrientation", "portrait").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("section", "me"));
        // Set before setup(), as in start, so the screen is created in portrait.
        main.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        main.setup();
        // The orientation row may appear after the screen has loaded, so its presence and
        // visibility are polled.
        assertTrue(await(() -> main.get().findViewById(R.id.toktv_orientation) != null
                && main.get().findViewById(R.id.toktv_orientation).getVisibility() == View.VISIBLE, 10));
        main.get().findViewById(R.id.toktv_orientation).performClick();
        ExampleHostStart.confirmRestart((AlertDialog) ShadowDialog.getLatestDialog());
        // Confirming the restart stores the opposite orientation, portrait becoming landscape.
        assertEquals("landscape", AppConfig.getGlobalPreferences(app).getString("forcedOrientation", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is scheduled as an alarm; its PendingIntent must point at the host's
        // ExampleActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ExampleActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void shownBannerLogsItsImpressionOnceUntilItExpiresThenTheClick_J47() throws Exception {
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Has the backend deliver a banner with id "banner" to this user.
        backend.queueAd(me.getJidWithoutResource(), "banner", false);
        assertTrue(await(() -> receivedFromMe("log#advertising#display", "id=\"banner\""), 10));
        // Global-preference key holding the expiry of this banner's impression log for this
        // environment.
        String key = "logAdvertising." + TokTvEnvironment.getInstance(app).getEnvironmentId() + ".BANNER_IMPRESSION&id=banner";
        assertTrue(await(() -> AppConfig.getGlobalPreferences(app).getLong(key, 0) > System.currentTimeMillis(), 10));
        // A click on the shown advert is logged separately from the impression.
        host.get().findViewById(R.id.toktv_ad_iv).performClick();
        assertTrue(await(() -> receivedFromMe("log#advertising#click", "id=\"banner\""), 10));
        // A second impression while the stored expiry is still ahead must not be sent again.
        AdLogger.log(app, LogAdvertisingEvent.BANNER_IMPRESSION, "banner");
        // With an always-false condition, await just waits out its limit so any second display
        // record has time to arrive.
        await(() -> false, 1);
        // Only one display record from this user: the first impression.
        assertEquals(1, received("log#advertising#display").stream().filter(r -> r.startsWith(me.getJidWithoutResource())).count());
        host.pause().stop().destroy();
    }

    @Test
    public void pushTokenIsRegistered_J52() throws Exception {
        TokTv.setPushDeviceToken(app, "device-token-1");
        // The token set by the host is readable back through getGCMDeviceToken.
        assertEquals("device-token-1", TokTv.getGCMDeviceToken(app));
        assertTrue(await(() -> receivedFromMe("device#token", "device-token-1"), 10));
    }

    @Test
    public void customVariableReachesTheServer_J54() throws Exception {
        // The value carries the test's counter, e.g. "red-7", so records from other tests cannot
        // match.
        TokTv.setCustomVariable(app, "team", "red-" + users);
        assertTrue(await(() -> receivedFromMe("vars", "red-" + users), 10));
        // The variable is also kept in the user preferences under "vars".
        assertTrue(AppConfig.getUserPreferences(app).getString("vars", "").contains("red-" + users));
    }

    @Test
    public void locationIsReportedOnlyWhenOptedIn_J56() throws Exception {
        // Fine location is granted first, so reporting depends only on the opt-in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        here.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        TokTv.optInLocationServices(app);
        TokTvClient.getInstance().onLocationPermissionGranted();
        // The location is injected again on every poll until a location record from this user
        // carries the latitude, formatted as "45.500000".
        assertTrue(await(() -> {
            gps.simulateLocation(here);
            return receivedFromMe("location", "45.500000");
        }, 10));
        String name = URLEncoder.encode(me.getUsername(), "UTF-8");
        // The same fix is also sent to the HTTP /geolocation endpoint with the URL-encoded
        // username.
        assertTrue(await(() -> backend.received("/geolocation").stream().anyMatch(r -> r.contains("username=" + name)), 10));
        // Counts the location records so far, so only records sent after opting out are inspected.
        int refused = received("location").size();
        TokTv.optOutLocationServices(app);
        TokTvClient.getInstance().updateLocation();
        // After opting out, a location update is answered with "not-authorized".
        assertTrue(await(() -> received("location").stream().skip(refused).anyMatch(r -> r.contains("not-authorized")), 10));
        // Opts in again so the opt-out is not left in place after the test.
        TokTv.optInLocationServices(app);
    }

    @Test
    public void soundCarouselIsDownloadedAfterLogin_J59() throws Exception {
        // After login the sound list is cached in the user preferences; it must name "whistle".
        assertTrue(await(() -> AppConfig.getUserPreferences(app).getString("cachedSounds", "").contains("whistle"), 10));
        // Waits for both sounds and for the second one's file, so every file is in place before
        // the sizes are checked.
        assertTrue(await(() -> SoundManager.getSounds().length == 2 && SoundManager.getSounds()[1].file != null, 10));
        for (SoundManager.SoundInfo sound : SoundManager.getSounds())
            assertTrue(sound.file.length() > 0);
    }

    /** Robolectric does not keep a requested orientation across recreate(): ask for the one the SDK's screens settle on. */
    private static <T extends Activity> ActivityController<T> start(Class<T> type) {
        return start(type, null);
    }

    /**
     * Returns the controller rather than the activity, so tests can drive the screen's lifecycle
     * later.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Set before setup(), so the screen is created in portrait rather than recreated.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup();
    }

    /**
     * Logs in with the given credentials and turns the outcome into a string: "success", "wrong
     * credentials" or "failure " followed by the exception. The test fails if none arrives within
     * the await limit.
     */
    private String login(Credentials credentials) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        SessionManager.login(app, credentials, new SessionManager.LoginCallback() {
            @Override public void onLoginSuccess() { result.set("success"); }
            @Override public void onWrongCredentials() { result.set("wrong credentials"); }
            @Override public void onLoginFailure(Exception exception) { result.set("failure " + exception); }
        });
        assertTrue(await(() -> result.get() != null, 30));
        return result.get();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static TokTvClient.Callback callback(AtomicReference<Object> result) {
        return new TokTvClient.Callback() {
            @Override public void onSuccess(Object value) { result.set(value == null ? "ok" : value); }
            @Override public void onError(Object error) { result.set(error); }
        };
    }
}
