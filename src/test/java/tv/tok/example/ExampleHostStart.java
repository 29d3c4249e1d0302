package tv.tok.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.tok.AppConfig;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvEnvironment;
import tv.tok.crashreport.CrashReporter;
import tv.tok.session.SessionManager;
import tv.tok.stubs.backend.Backend;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;

/**
 * Start entry: runs the example host against the backend stand-in, signs a user up and in by e-mail,
 * opens the social panel and prints what it did and saw. Native graphics: the panel decodes the sound icons.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostStart {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0, 0, 0);
        try {
            System.out.println("host: backend stand-in on xmpp " + backend.xmppPort + ", http " + backend.httpPort + ", janus " + backend.janusPort);
            startApplication(backend);
            ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
            System.out.println("host: application and activity started");

            TokTv.setUserIdentity(TokTv.IDENTITY_PROVIDER_EMAIL, "ann.host@example.com");
            assertTrue("signed in", await(TokTv::isUserRegistered, 60));
            User user = SessionManager.getCurrentUser();
            System.out.println("host: signed in as " + user.getUsername() + " (" + user.getJidWithoutResource() + ")");
            assertTrue("connected", await(() -> TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED, 30));
            System.out.println("host: connection " + TokTvClient.getInstance().getConnectionStatus());

            TokTv.showSocialPanel();
            assertTrue("panel shown", await(TokTv::isSocialPanelShown, 10));
            System.out.println("host: social panel shown " + TokTv.isSocialPanelShown());
            // Lists the visible texts and content descriptions of the panel, in depth-first order.
            System.out.println("host: panel lists " + texts(activity.get().findViewById(R.id.toktv_panel), new ArrayList<>()));
            finish(activity);
            System.out.println("host: activity closed, connection " + TokTvClient.getInstance().getConnectionStatus());
        } finally {
            backend.stop();
        }
    }

    /** Points the SDK's custom environment at the stand-in, then starts the host application as a new process does. */
    public static void startApplication(Backend backend) throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, so they are stored before the SDK reads
        // them during onCreate.
        device.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE).edit()
                .putString("environment", "custom").putString("xmppHost", Backend.DOMAIN)
                .putInt("xmppPort", backend.xmppPort).putString("jeeves", "jeeves." + Backend.DOMAIN)
                .putString("janusForcedHost", Backend.DOMAIN).putInt("janusForcedPort", backend.janusPort).commit();
        // one JVM runs every test: the SDK's statics are cleared as a new process has them
        for (String flag : new String[] {"isMainProcess", "isSdkInited"}) {
            Field field = TokTv.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        Field environment = TokTvEnvironment.class.getDeclaredField("instance");
        environment.setAccessible(true);
        // The cached environment is dropped so that the SDK reads the custom preferences written
        // above.
        environment.set(null, null);
        Field crashReporter = CrashReporter.class.getDeclaredField("initialized");
        crashReporter.setAccessible(true);
        crashReporter.set(null, false);
        // AppConfig's cached context and language are cleared so that the new application sets
        // them again.
        AppConfig.appContext = null;
        AppConfig.language = null;
        // A fresh application object on the same base context runs onCreate, which starts the SDK
        // with the statics reset above.
        Instrumentation.newApplication(ExampleApplication.class, device.getBaseContext()).onCreate();
    }

    /** Closes the activity as the host does; with none left the client closes its connection once idle. */
    public static void finish(ActivityController<ExampleActivity> activity) throws InterruptedException {
        activity.pause().stop().destroy();
        // Advances the looper's clock by one minute at once, so that work the SDK delays after the
        // last activity closes runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue("disconnected", await(() -> TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.NOT_CONNECTED, 10));
    }

    /** Confirms the SDK's restart dialog; the restart ends the process (System.exit(0)), where the test stops. */
    public static void confirmRestart(AlertDialog restart) {
        // The manager turns any System.exit into a SecurityException carrying the status; its
        // empty checkPermission allows every other check, including the later
        // setSecurityManager(null).
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
            @Override public void checkPermission(Permission permission) { }
        });
        try {
            restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper so that the restart posted by the click is executed, causing
            // the exit.
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, not a SecurityException, so this failure is not
            // caught by the catch block below.
            fail("no restart");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Runs the main looper, its clock following real time, until the condition holds or the seconds pass. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Each pass advances the looper by the real time that has passed since the last pass. For
        // example, seconds = 10 gives a 10000 ms window of about 200 passes of 50 ms each.
        long last = System.currentTimeMillis(), end = last + seconds * 1000L;
        // The first idle runs tasks that are already due, so a condition that is met at once costs
        // no sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked after the condition, so the condition is tested one last
            // time after the window ends before false is returned.
            if (last > end)
                return false;
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    private static List<String> texts(View view, List<String> out) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        // The text of a TextView is used when it is not empty; otherwise the content description
        // is used, if there is one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null)
            out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
