/*
 * Drives the scenes screens of MainActivity through ScreenTaps against a two-channel
 * ZeptrionStandIn device and checks each step in the app's scene and action data. The first test
 * creates a scene with two consumers, changes their commands, runs the scene and checks the device
 * values, renames it, then reorders and deletes a second scene that was inserted straight into the
 * data. The second test, with no device, shows that a new scene left before any consumers are
 * chosen is removed again. The helpers read a scene's actions as title=command strings and find
 * buttons by icon or next to a row.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.ListViewAdapter;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneEditTest {
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.4", "--serial", "20000004",
            "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5");
    /**
     * Only the first test sets this flag, so only the device that was used gets stopped.
     */
    private boolean started;

    @After
    public void stopDevice() {
        if (started) device.stop();
    }

    private static ToggleFunctionButton commandButton(MainActivity activity, String consumer) {
        View row = ScreenTaps.find(ScreenTaps.top(activity).getPullToRefresh(), consumer);
        while (row.findViewById(R.id.toggle_button_2) == null) row = (View) row.getParent();
        return row.findViewById(R.id.toggle_button_2);
    }

    private static List<String> commands(Scene scene) {
        List<String> out = new ArrayList<>();
        for (Action action : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
            // One title=command entry per action, in the order the data service returns them, for
            // example "Desk=2".
            out.add(action.getActionObject().getTitle() + "=" + action.getCommand());
        }
        return out;
    }

    private static Scene scene(String title) {
        for (Scene scene : ApplicationDataService.getInstance().getAllScenes()) {
            // Returns the first scene with that title, or null when there is none, which the last
            // test uses to check a deletion.
            if (title.equals(scene.getTitle())) return scene;
        }
        return null;
    }

    @Test
    public void sceneWithTwoConsumersIsCreatedRunEditedReorderedAndDeleted() throws Exception {
        // Gives the shade's first scene slot the value 40 before the app starts; the scene's S1
        // command later brings the device channel to 40.
        device.channels[1].scenes[0] = 40;
        started = true;
        MainActivity activity = AppTestSupport.startWithDevices(device);
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        ScreenTaps.add(activity);
        ScreenTaps.type(activity, "Evening");
        // The apply item on the name step is labelled str_next, because the wizard continues with
        // the choice of consumers.
        assertEquals(activity.getString(R.string.str_next), ScreenTaps.menu(activity, R.id.menu_apply));
        ScreenTaps.tapRow(activity, "Desk");
        ScreenTaps.tapRow(activity, "Shade");
        ScreenTaps.menu(activity, R.id.menu_apply);

        // the wizard ends on the new scene's consumers, each with its default command
        Scene scene = scene("Evening");
        assertEquals("showSceneSwitches", ScreenTaps.top(activity).getClickableItemTag().getIdentifier());
        // New consumers get default commands, 2 for the desk light and 1 for the shade; the desk's
        // button then shows the icon 1493_Aus.
        assertEquals(List.of("Desk=2", "Shade=1"), commands(scene));
        assertEquals("1493_Aus", commandButton(activity, "Desk").getIcon());
        ScreenTaps.tapRow(activity, "Desk");
        ScreenTaps.pick(activity, 1);
        ScreenTaps.tapRow(activity, "Shade");
        ScreenTaps.pick(activity, 2);
        // Choice 1 for the desk and choice 2 for the shade give commands 1 and 16, and the shade's
        // button reads S1.
        assertEquals(List.of("Desk=1", "Shade=16"), commands(scene));
        assertEquals("S1", commandButton(activity, "Shade").getText());
        // The device ends with the desk at 100 and the shade at 40, the value set in its first
        // scene slot.
        AppTestSupport.waitFor(() -> device.channels[0].val == 100 && device.channels[1].val == 40, 5000);

        // consumers already in the scene are not offered again
        ScreenTaps.add(activity);
        // The add screen lists only consumers that are not yet in the scene.
        List<String> offered = AppTestSupport.texts(ScreenTaps.top(activity).getPullToRefresh());
        assertFalse(offered.toString(), offered.contains("Desk") || offered.contains("Shade"));
        activity.onBackPressed();
        // Two backs leave the add screen and the scene's consumers, back to the scene list.
        activity.onBackPressed();
        AppTestSupport.idle(600);

        // Both channels are set to 0 first, so that the values checked next can only come from
        // running the scene.
        device.setValue(1, 0);
        device.setValue(2, 0);
        ScreenTaps.runScene(activity, "Evening");
        AppTestSupport.waitFor(() -> device.channels[0].val == 100 && device.channels[1].val == 40, 5000);

        // rename and new symbol
        ScreenTaps.menu(activity, R.id.menu_edit);
        ScreenTaps.tapRow(activity, "Evening");
        ScreenTaps.type(activity, "Night out");
        ScreenTaps.tapRow(activity, activity.getString(R.string.str_symbol));
        findIcon(ScreenTaps.top(activity).getView(), "1459_Nacht").performClick();
        AppTestSupport.idle(600);
        ScreenTaps.menu(activity, R.id.menu_apply);
        assertEquals("Night out", scene.getTitle());
        assertEquals("1459_Nacht", scene.getSymbol());

        // a second scene, moved above the first, then deleted with its actions
        ApplicationDataService data = ApplicationDataService.getInstance();
        // Inserted straight into the data with order 2, after the first scene, and with one action
        // of its own, so the deletion below has an action to remove.
        Scene morning = new Scene();
        morning.setTitle("Morning");
        morning.setSiteId(data.getActiveSiteId());
        morning.setOrder(2);
        data.insertScene(morning);
        Action wake = new Action(data.getActionsForScene(scene.getId()).get(0).getActionObject(), 1);
        wake.setSceneId(morning.getId());
        data.insertAction(wake);
        // The list is refreshed by hand because the insert did not go through the UI.
        ScreenTaps.top(activity).refreshData();
        AppTestSupport.idle(300);
        assertEquals(List.of("Night out", "Morning"), AppTestSupport.texts(ScreenTaps.top(activity).getPullToRefresh()));
        ListViewAdapter adapter = (ListViewAdapter) ScreenTaps.top(activity).getPullToRefresh().getAdapter();
        // Swapping the first two entries must give Morning the lower order value.
        adapter.swapElements(0, 1);
        assertTrue(morning.getOrder() < scene.getOrder());
        // Item 0 is now Morning; removing it deletes the scene and its actions.
        adapter.onItemRemoveClicked(adapter.getItem(0));
        AppTestSupport.idle(300);
        assertEquals(List.of("Night out"), AppTestSupport.texts(ScreenTaps.top(activity).getPullToRefresh()));
        assertEquals(null, scene("Morning"));
        assertEquals(0, data.getActionsForScene(morning.getId()).size());
    }

    @Test
    public void leavingANewSceneBeforeItsConsumersRemovesIt() {
        MainActivity activity = AppTestSupport.start();
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        int scenes = ApplicationDataService.getInstance().getAllScenes().size();
        ScreenTaps.add(activity);
        // Adding creates the scene in the data at once, before it has a name or consumers.
        assertEquals(scenes + 1, ApplicationDataService.getInstance().getAllScenes().size());

        // Leaving at this point deletes the scene again, so the count returns to what it was.
        activity.onBackPressed();
        AppTestSupport.idle(600);

        assertEquals(scenes, ApplicationDataService.getInstance().getAllScenes().size());
        // What remains on screen is the existing Comfort scene and the str_new_scene entry.
        assertEquals(List.of("Comfort", activity.getString(R.string.str_new_scene)), AppTestSupport.texts(ScreenTaps.top(activity).getView()));
    }

    private static View findIcon(View view, String icon) {
        // Depth-first search for the first ToggleFunctionButton with that icon name; returns null
        // when none matches.
        if (view instanceof ToggleFunctionButton && icon.equals(((ToggleFunctionButton) view).getIcon())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findIcon(((android.view.ViewGroup) view).getChildAt(i), icon);
                if (found != null) return found;
            }
        }
        return null;
    }
}
