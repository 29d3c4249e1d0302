package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import tv.tok.example.ExampleHostStart;
import tv.tok.servicetoken.TPServiceManager;
import tv.tok.session.Credentials;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.tpservices.TPServiceLoginActivity;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResult;

/** Jobs J05/J08/J09, J10 and J12 (token, and none for the next session after logout) through the SDK's client against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BackendJobsTest {

    private static Backend backend;
    private Context context;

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
        context.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE).edit()
                .putString("environment", "custom").putString("xmppHost", Backend.DOMAIN)
                .putInt("xmppPort", backend.xmppPort).putString("jeeves", "jeeves." + Backend.DOMAIN)
                .putString("janusForcedHost", "127.0.0.1").putInt("janusForcedPort", backend.janusPort).commit();
        Field instance = TokTvEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // what TokTv.onApplicationCreate sets up for the client: app context, device id, language
        AppConfig.appContext = context;
        AppConfig.deviceId = "device-1";
        AppConfig.language = "en";
        TokTvClient.setInstance(new TokTvClient(context));
    }

    @After
    public void tearDown() {
        SessionManager.logout(context);
    }

    @Test
    public void signUpWithEmailThenLogIn() {
        RegistrationEmailResult reg = register("ann@example.com");
        assertEquals(TokTvClient.escapeUsername("ann@example.com") + "@" + Backend.DOMAIN, reg.getJid());
        assertEquals("success", login("ann@example.com", reg.getPassword()));
        assertTrue(SessionManager.isLoggedIn());
        Object again = call(cb -> TokTvClient.getInstance().registerWithEmail("ann@example.com", null, null, cb));
        assertTrue(((RegistrationEmailException) again).isConflict());
    }

    @Test
    public void emailScreenAsksARegisteredAddressForItsPassword() throws Exception {
        register("fox@example.com");
        ActivityController<EmailLoginActivity> controller = Robolectric.buildActivity(EmailLoginActivity.class);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        EmailLoginActivity screen = controller.setup().get();
        View[] passwordStep = {screen.findViewById(R.id.toktv_password), screen.findViewById(R.id.toktv_action_login),
                screen.findViewById(R.id.toktv_forgot_password)};
        for (View v : passwordStep)
            assertEquals(View.INVISIBLE, v.getVisibility());
        ((EditText) screen.findViewById(R.id.toktv_email)).setText("fox@example.com");
        screen.findViewById(R.id.toktv_action_register).performClick();
        assertTrue(ExampleHostStart.await(() -> Arrays.stream(passwordStep).allMatch(View::isShown), 10));
    }

    @Test
    public void wrongPasswordIsRefused() {
        RegistrationEmailResult reg = register("bob@example.com");
        assertEquals("wrong credentials", login("bob@example.com", "not-" + reg.getPassword()));
        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void passwordResetReachesTheServer() {
        RegistrationEmailResult reg = register("cid@example.com");
        assertEquals("ok", call(cb -> TokTvClient.getInstance().requestPasswordReset(
                UserManager.getUserFromNickname(context, "cid@example.com"), cb)));
        assertTrue(backend.received("toktv:protocol:password#reset").toString().contains(reg.getJid()));
    }

    @Test
    public void serviceTokenIsIssuedAndRevoked() {
        RegistrationEmailResult reg = register("dee@example.com");
        assertEquals("success", login("dee@example.com", reg.getPassword()));
        AtomicReference<Object> token = new AtomicReference<>();
        TPServiceManager.requestToken("news", true, true, tokenCallback(token));
        await(token);
        assertEquals(backend.serviceToken(reg.getJid(), "news"), token.get());
        AtomicReference<Object> revoked = new AtomicReference<>();
        TPServiceManager.revokeToken("news", new TPServiceManager.RevokeCallback() {
            @Override public void onRevoked() { revoked.set("revoked"); }
            @Override public void onError(Exception error, String message) { revoked.set(error); }
        });
        await(revoked);
        assertEquals("revoked", revoked.get());
        assertNull(backend.serviceToken(reg.getJid(), "news"));
    }

    @Test
    public void serviceTokenOfALoggedOutUserIsNotHandedOver() {
        RegistrationEmailResult reg = register("eli@example.com");
        assertEquals("success", login("eli@example.com", reg.getPassword()));
        AtomicReference<Object> token = new AtomicReference<>();
        TPServiceManager.requestToken("club", true, false, tokenCallback(token));
        await(token);
        assertEquals(backend.serviceToken(reg.getJid(), "club"), token.get());
        SessionManager.logout(context);
        TPServiceManager.requestToken("club", true, false, tokenCallback(new AtomicReference<>()));
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(TPServiceLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static TPServiceManager.TokenCallback tokenCallback(AtomicReference<Object> token) {
        return new TPServiceManager.TokenCallback() {
            @Override public void onSuccess(String accessToken) { token.set(accessToken); }
            @Override public void onError(Exception error, String message) { token.set(error); }
            @Override public void onCancel() { token.set("cancelled"); }
        };
    }

    private RegistrationEmailResult register(String email) {
        return (RegistrationEmailResult) call(cb -> TokTvClient.getInstance().registerWithEmail(email, null, null, cb));
    }

    private String login(String email, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        SessionManager.login(context, new Credentials(email, password, null, false, true), new SessionManager.LoginCallback() {
            @Override public void onLoginSuccess() { result.set("success"); }
            @Override public void onWrongCredentials() { result.set("wrong credentials"); }
            @Override public void onLoginFailure(Exception exception) { result.set("failure " + exception); }
        });
        await(result);
        return (String) result.get();
    }

    /** Runs a client request and returns its result ("ok" for none) or its error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<TokTvClient.Callback> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new TokTvClient.Callback() {
            @Override public void onSuccess(Object value) { result.set(value == null ? "ok" : value); }
            @Override public void onError(Object error) { result.set(error); }
        });
        await(result);
        return result.get();
    }

    /** Callbacks arrive on the main looper: run it until the result is there. */
    private static void await(AtomicReference<Object> result) {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
