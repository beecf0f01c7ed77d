/*
 * Runs scenes from the scenes list, the homepage pagers, a room and a function group. The demo
 * data is checked locally, and a ZeptrionStandIn with three channels is checked through its
 * values. consumer finds a switch of the active site by title, and action ties a switch and
 * command to a scene. reset puts the channels back into a known state between runs.
 */
package ch.feller.common.listeners.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nl.qbusict.cupboard.CupboardFactory;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneClickListenerTest {
    /**
     * Desk and Shade are in Office and Hall in Corridor. channels is zero-based, so channels[0] is
     * Desk and channels[2] is Hall.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.3", "--serial", "20000003",
            "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5", "--ch3", "Hall,Corridor,1");

    private boolean started;

    @After
    public void stopDevice() {
        if (started) device.stop();
    }

    /**
     * Throws AssertionError when the active site has no switch with that title.
     */
    private static Switch consumer(String title) {
        for (Switch item : ApplicationDataService.getInstance().getAvailableSwitches(ApplicationDataService.getInstance().getActiveSite())) {
            if (title.equals(item.getTitle())) return item;
        }
        throw new AssertionError("no consumer " + title);
    }

    private static void runFromList(MainActivity activity, String title) {
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        ScreenTaps.runScene(activity, title);
    }

    @Test
    public void demoSceneChangesItsConsumersLocally() {
        MainActivity activity = AppTestSupport.start();

        runFromList(activity, "Comfort");

        for (String title : new String[]{"Ceiling light", "Dimmer", "Kitchen light"}) {
            // Re-read from the database by id, so the check sees the persisted target value.
            // Kitchen light must end at 0 and the other two at 1.
            Switch stored = CupboardFactory.cupboard().withDatabase(ApplicationDataService.getInstance().getDb()).get(Switch.class, consumer(title).getId());
            assertEquals(title, title.equals("Kitchen light") ? 0f : 1f, stored.getTargetValue(), 0f);
        }
    }

    @Test
    public void sceneSendsEachActionToItsDeviceFromTheListThePagersAndItsRoom() throws Exception {
        // The value the test later expects on the Shade channel after Evening runs.
        device.channels[1].scenes[0] = 40;
        started = true;
        MainActivity activity = AppTestSupport.startWithDevices(device);
        ApplicationDataService data = ApplicationDataService.getInstance();
        Scene scene = new Scene();
        scene.setTitle("Evening");
        scene.setSymbol("1459_Nacht");
        scene.setSiteId(data.getActiveSiteId());
        // action reads scene.getId(), so the scene is inserted before its actions.
        data.insertScene(scene);
        data.insertAction(action(scene, "Desk", 1));
        data.insertAction(action(scene, "Shade", 16));

        runFromList(activity, "Evening");
        AppTestSupport.waitFor(() -> device.channels[0].val == 100 && device.channels[1].val == 40, 5000);
        // Hall has no action in Evening, so it stays at 0.
        assertEquals(0, device.channels[2].val);

        // Desk and Shade drop to 0 and Hall rises to 100. The next run must raise Desk and Shade
        // again, and the Off check has a Hall to switch off.
        reset();
        activity.showHomepage();
        AppTestSupport.idle(600);
        ScreenTaps.tapPager(activity, "Evening");
        AppTestSupport.waitFor(() -> device.channels[0].val == 100 && device.channels[1].val == 40, 5000);

        // the default scene "Off" of a new site switches off its lights only
        ScreenTaps.tapPager(activity, activity.getString(R.string.str_off));
        AppTestSupport.waitFor(() -> device.channels[0].val == 0 && device.channels[2].val == 0, 5000);
        // Shade keeps 40, so Off acted only on Desk and Hall.
        assertEquals(40, device.channels[1].val);

        // a room shows the scenes that act on it; a function group runs its command on its consumers
        reset();
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_rooms));
        ScreenTaps.tapRow(activity, "Corridor");
        // Corridor holds only Hall, which Evening does not touch, so its pager must not offer
        // Evening.
        assertFalse(ScreenTaps.pager(activity).toString(), ScreenTaps.pager(activity).contains("Evening"));
        // Back to the room list, with an idle so the page change completes before the next tap.
        activity.onBackPressed();
        AppTestSupport.idle(600);
        ScreenTaps.tapRow(activity, "Office");
        ScreenTaps.tapPager(activity, "Evening");
        AppTestSupport.waitFor(() -> device.channels[0].val == 100 && device.channels[1].val == 40, 5000);
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_functions));
        ScreenTaps.tapRow(activity, activity.getString(R.string.str_lights));
        ScreenTaps.tapPager(activity, activity.getString(R.string.str_off));
        AppTestSupport.waitFor(() -> device.channels[0].val == 0 && device.channels[2].val == 0, 5000);
        assertEquals(40, device.channels[1].val);
    }

    private static Action action(Scene scene, String consumer, int command) {
        Action action = new Action(consumer(consumer), command);
        action.setSceneId(scene.getId());
        return action;
    }

    /**
     * setValue takes one-based channel numbers: 1 is Desk, 2 Shade and 3 Hall. The idle lets the
     * change reach the app.
     */
    private void reset() {
        device.setValue(1, 0);
        device.setValue(2, 0);
        device.setValue(3, 100);
        AppTestSupport.idle(300);
    }
}
