/*
 * Checks how TokTvEnvironment reads its custom settings from the "toktv_environment" preferences:
 * each test clears the singleton by reflection so that getInstance reads the preferences again,
 * then writes a custom host and port with commit so that they are stored before the read.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TokTvEnvironmentTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field instance = TokTvEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this reset, a cached instance from an earlier test would ignore the preferences
        // written here.
        instance.set(null, null);
    }

    private TokTvEnvironment custom(int xmppPort) {
        context.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE).edit()
                .putString("environment", "custom").putString("xmppHost", "localhost").putInt("xmppPort", xmppPort).commit();
        return TokTvEnvironment.getInstance(context);
    }

    @Test
    public void customPreferencesChooseHostPortAndJeeves() {
        TokTvEnvironment env = custom(15222);
        assertEquals("localhost", env.getXmppHost());
        assertEquals(15222, env.getXmppPort());
        // The Jeeves host is the resource prefix joined to the XMPP host with a dot.
        assertEquals(context.getString(R.string.toktv_jeeves_server_prefix) + ".localhost", env.getJeevesHost());
    }

    @Test
    public void portBelowOneFallsBackToDefault() {
        // A stored port of 0 is not used, and the port comes from the toktv_xmpp_server_port_pre
        // resource.
        assertEquals(context.getResources().getInteger(R.integer.toktv_xmpp_server_port_pre), custom(0).getXmppPort());
    }
}
