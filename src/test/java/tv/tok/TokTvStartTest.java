package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.tok.example.ExampleHostStart.await;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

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

import java.lang.reflect.Field;
import java.util.Map;

import tv.tok.example.ExampleActivity;
import tv.tok.example.ExampleHostStart;
import tv.tok.stubs.backend.Backend;
import tv.tok.xmpp.TokTvClient;

/** Jobs J01-J03: the SDK as the example host starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TokTvStartTest {

    private static Backend backend;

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
        ExampleHostStart.startApplication(backend);
    }

    private static boolean connected() {
        return TokTvClient.getInstance().getConnectionStatus() == TokTvClient.ConnectionStatus.CONNECTED;
    }

    @Test
    public void applicationCreateKeepsDeviceIdAndRevisionAndConnects() throws Exception {
        SharedPreferences prefs = AppConfig.getGlobalPreferences(RuntimeEnvironment.getApplication());
        assertEquals(AppConfig.deviceId, prefs.getString("toktv_device_id", null));
        assertEquals(AppConfig.sdkRevision, prefs.getInt("toktv_sdk_revision", 0));
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The connection is expected only once an activity has been created, up to 30 seconds
        // later.
        assertTrue(await(TokTvStartTest::connected, 30));
        ExampleHostStart.finish(activity);
    }

    @Test
    public void activityCreateAttachesOverlayAndDestroyRemovesIt() throws Exception {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // The SDK adds its overlay as the last child of the activity's content view, on top of the
        // host's own layout.
        TokTvOverlay overlay = (TokTvOverlay) content.getChildAt(content.getChildCount() - 1);
        assertTrue(overlay.isAttached());
        Field panels = TokTv.class.getDeclaredField("socialPanels");
        panels.setAccessible(true);
        // The private static socialPanels map links each activity to its overlay; the test reads
        // it by reflection.
        assertEquals(overlay, ((Map<?, ?>) panels.get(null)).get(activity.get()));
        ExampleHostStart.finish(activity);
        assertFalse(overlay.isAttached());
        // Destroying the activity detaches the overlay and removes the map entry, so no reference
        // to the destroyed activity is kept.
        assertFalse(((Map<?, ?>) panels.get(null)).containsKey(activity.get()));
    }

    @Test
    public void panelShowHideToggleAndForcedButtonMargins() throws Exception {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        TokTv.showSocialPanel();
        assertTrue(await(TokTv::isSocialPanelShown, 10));
        TokTv.hideSocialPanel();
        assertTrue(await(() -> !TokTv.isSocialPanelShown(), 10));
        TokTv.toggleSocialPanel();
        assertTrue(await(TokTv::isSocialPanelShown, 10));
        View placeholder = activity.get().findViewById(R.id.toktv_button_closed_placeholder);
        // The forced margins are applied as padding on the closed-button placeholder, in the order
        // left, top, right, bottom.
        TokTv.forceButtonMargins(1, 2, 3, 4);
        try {
            assertTrue(await(() -> placeholder.getPaddingLeft() == 1 && placeholder.getPaddingTop() == 2
                    && placeholder.getPaddingRight() == 3 && placeholder.getPaddingBottom() == 4, 10));
        } finally {
            // Runs whether or not the padding check held, passing -1 for every side before the
            // activity is closed.
            TokTv.forceButtonMargins(-1, -1, -1, -1);
        }
        ExampleHostStart.finish(activity);
    }
}
