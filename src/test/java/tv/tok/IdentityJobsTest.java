/*
 * Drives the SDK's identity, local-settings and permission flows through Robolectric the way a
 * host app would. One in-process Backend serves every test in the class. Each test first restarts
 * the host application against that backend. It then acts through TokTv's static API,
 * SessionManager or real screens built with Robolectric. It checks local state (preferences,
 * started activities, dialogs) together with the protocol records the backend kept under each
 * namespace. Asynchronous effects are polled with await, and tearDown drops the Facebook account,
 * the auth handler and the session so the next test starts signed out.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.example.ExampleHostStart.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.onboarding.ActionLogger;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.login.PrivacyPolicyLoginActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.me.AboutActivity;
import tv.tok.user.User;
import tv.tok.view.LoginView;

/** Jobs J06, J07, J11, J42, J45, J50 and J58: identity, local settings and permissions, as a host app uses them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IdentityJobsTest {

    /**
     * System property read by the Facebook screens. The sign-up and import tests set it to an
     * account id; the cancellation test leaves it unset and expects the login to be cancelled.
     */
    private static final String FB_ACCOUNT = "toktv.facebook.account";
    /**
     * Shared by every test in the class, so its recordings pile up across tests; assertions match
     * on values unique to the test, such as a token, an e-mail or the user's JID.
     */
    private static Backend backend;
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once before any test and stopped in stopBackend after the last.
        backend = Backend.start(0, 0, 0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startApplication() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs the host's start sequence again for every test, against the same backend, on the
        // application Robolectric provides for that test.
        ExampleHostStart.startApplication(backend);
    }

    @After
    public void tearDown() {
        // Undoes what individual tests may have set: a Facebook account, an auth handler and a
        // logged-in session.
        System.clearProperty(FB_ACCOUNT);
        TokTv.setAuthHandler(null);
        SessionManager.logout(app);
    }

    /** Robolectric does not keep a requested orientation across recreate(): ask for the one the SDK's screens settle on. */
    private static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Set on the unstarted activity, before setup() runs create/start/resume, so the screen is
        // already in portrait when onCreate runs.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    /**
     * Signs a user in by e-mail the way a host does, then fails the test unless the SDK reports
     * the user registered within the await limit.
     */
    private void signUp(String email) throws Exception {
        TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, email);
        assertTrue("signed in", await(TokTv::isUserRegistered, 30));
    }

    @Test
    public void clearIdentityLogsOutOnlyItsProviderAndLeavesTheServerSession_J06() throws Exception {
        // The e-mail identity is the only one set, so clearing Facebook must leave the user
        // registered and clearing e-mail must log out.
        signUp("eve@example.com");
        // Registers a push token so the logout can be checked for its removal on the server.
        TokTv.setPushDeviceToken(app, "push-eve");
        List<String> events = new ArrayList<>();
        SessionManager.SessionListener listener = new SessionManager.SessionListener() {
            @Override public void onLoggedOut() { events.add("logged out"); }
            @Override public void onUserChanged(User user) { }
        };
        SessionManager.addListener(listener, false);
        try {
            TokTv.clearUserIdentity(TokTv.IDENTITY_PROVIDER_FACEBOOK);
            assertTrue(TokTv.isUserRegistered());
            TokTv.clearUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL);
            assertFalse(TokTv.isUserRegistered());
            // After logout the stored username is gone from the user preferences.
            assertNull(AppConfig.getUserPreferences(app).getString("loggedUser.Username", null));
            assertTrue("listeners told", await(() -> !events.isEmpty(), 10));
        } finally {
            // Removed in finally so a failing assertion does not leave the listener attached to
            // SessionManager for later tests.
            SessionManager.removeListener(listener);
        }
        // The device-token namespace must hold a remove request that carries the token set above,
        // e.g. one containing both "<remove" and "push-eve".
        assertTrue(backend.received("toktv:protocol:device#token").stream()
                .anyMatch(s -> s.contains("<remove") && s.contains("push-eve")));
    }

    @Test
    public void authHandlerTakesOverLoginAndFallsBackToEmailScreen_J07() {
        // A bare Activity, so the only screen launched can come from LoginView itself.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> asked = new ArrayList<>();
        TokTv.setInjectedAuthHandler(new TokTvInjectedAuthHandler() {
            @Override public void onLoginActionRequested() { asked.add("login"); }
            @Override public void onLogoutActionRequested() { asked.add("logout"); }
        });
        LoginView view = new LoginView(host);
        // With a handler injected, the Facebook register button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.toktv_action_register_facebook).getVisibility());
        // The register click goes to the handler instead of starting a screen: asked becomes
        // [login] and nothing is started.
        view.findViewById(R.id.toktv_action_register).performClick();
        assertEquals("[login]", asked.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
        // Once the handler is removed, a newly built view falls back to starting the e-mail login
        // screen.
        TokTv.setInjectedAuthHandler(null);
        new LoginView(host).findViewById(R.id.toktv_action_register).performClick();
        assertEquals(EmailLoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookSignUpRegistersAndLogsIn_J11() throws Exception {
        // With account 1001 available, the screen goes straight to the privacy step.
        System.setProperty(FB_ACCOUNT, "1001");
        FacebookLoginActivity activity = start(FacebookLoginActivity.class);
        assertTrue("privacy asked", await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10));
        ShadowActivity.IntentForResult privacy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrivacyPolicyLoginActivity.class.getName(), privacy.intent.getComponent().getClassName());
        // Answers the privacy screen with RESULT_OK and the "privacy" extra; the screen then
        // finishes with RESULT_OK itself.
        shadowOf(activity).receiveResult(privacy.intent, Activity.RESULT_OK, new Intent().putExtra("privacy", "none|sharing"));
        assertTrue("finished", await(activity::isFinishing, 30));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The account id ends up in the JID: account 1001 gives "fb_1001@" followed by the backend
        // domain.
        assertEquals("fb_1001@" + Backend.DOMAIN, SessionManager.getCurrentUser().getJidWithoutResource());
        // The registration log must carry the privacy choice returned above, "none|sharing".
        assertTrue("registration logged", await(() -> backend.received("toktv:protocol:log#emailregistration")
                .toString().contains("none|sharing"), 10));
    }

    @Test
    public void facebookLoginWithoutAccountIsCancelled_J11() throws Exception {
        // No account property is set here, so the screen finishes on its own without asking for
        // the privacy policy or registering anyone.
        FacebookLoginActivity activity = start(FacebookLoginActivity.class);
        assertTrue("finished", await(activity::isFinishing, 10));
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        assertFalse(TokTv.isUserRegistered());
    }

    @Test
    public void facebookImportFillsTheProfileAndLinksTheAccount_J42() throws Exception {
        // Signs in by e-mail first, so the Facebook action imports into an existing profile.
        signUp("gus@example.com");
        System.setProperty(FB_ACCOUNT, "1042");
        // The full name "Ada Lovelace" must be split into first name "Ada" and last name
        // "Lovelace" on the Me screen.
        System.setProperty("toktv.facebook.name", "Ada Lovelace");
        try {
            MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("section", "me"));
            main.findViewById(R.id.toktv_action_facebook).performClick();
            TextView first = main.findViewById(R.id.toktv_firstname);
            assertTrue("names filled", await(() -> "Ada".equals(first.getText().toString()), 20));
            assertEquals("Lovelace", ((TextView) main.findViewById(R.id.toktv_lastname)).getText().toString());
            // The link request sent to the backend must contain a value that includes the account
            // id 1042.
            assertTrue("linked", await(() -> backend.received("toktv:protocol:facebook#link").toString()
                    .contains("fb-stand-in-1042"), 10));
        } finally {
            // Only the name needs clearing here; tearDown clears the account property.
            System.clearProperty("toktv.facebook.name");
        }
    }

    @Test
    public void signInIsLoggedOnceUntilItExpires_J50() throws Exception {
        signUp("fay@example.com");
        // Global-preference key holding the expiry time of the sign-in log for this environment,
        // e.g. "logActions.<environment id>.auth".
        String key = "logActions." + TokTvEnvironment.getInstance(app).getEnvironmentId() + ".auth";
        // Signing up logs the sign-in once and stores an expiry later than now.
        assertTrue("expiry kept", await(() -> AppConfig.getGlobalPreferences(app).getLong(key, 0) > System.currentTimeMillis(), 10));
        // A second sign-in while that expiry is still ahead must not be logged again.
        ActionLogger.logAction(app, ActionLogger.Type.SIGNIN);
        ActionLogger.logAction(app, ActionLogger.Type.CHAT_ENTER);
        // The chat entry is logged after the second sign-in, so once it has arrived the sign-in
        // has had its chance to be sent before the count below.
        assertTrue("chat view logged", await(() -> backend.received("toktv:protocol:log#actions").toString().contains("chatview"), 10));
        // Action records begin with the sender's bare JID and a space; the trailing space stops a
        // JID that merely begins the same way from matching.
        String fay = SessionManager.getCurrentUser().getJidWithoutResource() + " ";
        // Exactly one "auth" record from this user: the one from signing up.
        assertEquals(1, backend.received("toktv:protocol:log#actions").stream()
                .filter(s -> s.startsWith(fay) && s.contains("auth")).count());
    }

    @Test
    public void orientationChosenInProfileAppliesToTheScreens_J45() {
        // what ProfileFragment.confirmRestart stores before it restarts the app
        AppConfig.getGlobalPreferences(app).edit().putString("forcedOrientation", "landscape").commit();
        // Only create() is run, so the landscape request must already be in place once onCreate
        // has run.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, about.getRequestedOrientation());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void languageChosenInTheMeScreenIsAppliedAtTheRestart_J45() throws Exception {
        // Picks each language in turn from the Me screen. The order ends on index 0, so the
        // language left stored afterwards is the list's first.
        signUp("ida@example.com");
        Intent me = new Intent(app, MainActivity.class).putExtra("section", "me");
        // list index (en, fr, id, it) -> the Me screen's "Language", the e-mail screen's "Register", the host's panel's "Friends"
        String[][] shown = {{"Language", "Register", "Friends"}, {"Langue", "S'inscrire", "Amis"}, {"Bahasa", "Daftar", "Teman"},
                {"Lingua", "Registrati", "Amici"}};
        for (int choice : new int[] {1, 2, 3, 0}) {
            // The language row opens a list dialog; clickOnItem picks the row whose index is the
            // choice.
            start(MainActivity.class, me).findViewById(R.id.toktv_language).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            // This lookup runs after the pick, so it returns whatever alert dialog the pick has
            // shown; the restart is confirmed there, and the host start runs again as after a real
            // restart.
            ExampleHostStart.confirmRestart(ShadowAlertDialog.getLatestAlertDialog());
            ExampleHostStart.startApplication(backend);
            // The same language must show in three places: the Me screen, the e-mail login screen
            // and the host's panel.
            TextView language = start(MainActivity.class, me).findViewById(R.id.toktv_language);
            TextView register = start(EmailLoginActivity.class).findViewById(R.id.toktv_action_register);
            assertEquals(shown[choice][0], language.getText().toString());
            assertEquals(shown[choice][1], register.getText().toString());
            ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
            assertEquals(shown[choice][2], ((TextView) host.get().findViewById(R.id.toktv_recentlistbar_friends)).getText().toString());
            // The server sees the chosen language too, e.g. choice 2 gives lang="id" in a login
            // message.
            String lang = "lang=\"" + new String[] {"en", "fr", "id", "it"}[choice] + "\"";
            assertTrue(await(() -> backend.received("toktv:protocol:login#message").stream().anyMatch(r -> r.contains(lang)), 10));
            // Tears the host down each round so the next round builds its panel anew.
            host.pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void grantedPermissionReachesTheCallerThroughThePermissionScreen_J58() throws Exception {
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).create().start().resume().get();
        List<String> outcome = new ArrayList<>();
        // The camera permission is not granted yet, so the helper starts the permission screen for
        // a result.
        PermissionHelper.requestCameraWithRationale(host, callback(outcome));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The request code the helper uses for this screen.
        assertEquals(4202, request.requestCode);
        // Granted before the permission screen is built, so the screen finishes at once without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TokTvPermissionActivity screen = Robolectric.buildActivity(TokTvPermissionActivity.class, request.intent).setup().get();
        assertTrue(screen.isFinishing());
        // Passes the screen's result code and data back to the host, as the system would, which
        // reports "granted" to the callback.
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // With the permission now held, a second request starts no screen and calls back "granted"
        // directly.
        PermissionHelper.requestCameraWithRationale(host, callback(outcome));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertEquals("[granted, granted]", outcome.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the overlay's panel decodes the sound icons
    public void deniedPermissionShowsTheRationaleThenDenies_J58() throws Exception {
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).create().start().resume().get();
        List<String> outcome = new ArrayList<>();
        PermissionHelper.requestMicrophoneWithRationale(host, callback(outcome));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Here the permission is not granted, so the screen stays open and waits for the system's
        // answer.
        TokTvPermissionActivity screen = Robolectric.buildActivity(TokTvPermissionActivity.class, request.intent).setup().get();
        assertFalse(screen.isFinishing());
        // Feeds the screen a denial for RECORD_AUDIO, as the system dialog would.
        screen.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Relaying the denial to the host shows a rationale dialog and still reports nothing to
        // the callback.
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertTrue(outcome.isEmpty());
        // Only pressing deny in the rationale reports "denied".
        rationale.findViewById(R.id.toktv_permission_deny).performClick();
        assertEquals("[denied]", outcome.toString());
    }

    /**
     * Appends each outcome to the list in the order reported, so a test can check both the count
     * and the sequence, e.g. "[granted, granted]".
     */
    private static PermissionHelper.PermissionCallback callback(List<String> outcome) {
        return new PermissionHelper.PermissionCallback() {
            @Override public void onGranted() { outcome.add("granted"); }
            @Override public void onDenied() { outcome.add("denied"); }
        };
    }
}
