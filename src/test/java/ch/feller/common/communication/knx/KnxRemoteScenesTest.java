/*
 * Covers a scene whose consumers sit on two gateways, one found by discovery and one added by
 * address. The scene is created through the UI and must appear once on each gateway under that
 * gateway's own id ("1" and "5"), holding only that gateway's consumer. It is then renamed and
 * reloaded, which gives it a new local id under the same key. Finally it is run, which must call
 * each gateway's run endpoint, and deleted, which must empty both gateways.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Scene;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class KnxRemoteScenesTest {
    /**
     * Either may stay null if start() fails part way, hence the separate null checks in the
     * teardown.
     */
    private KnxGatewayStandIn gateway, second;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        if (second != null) second.stop();
        AppTestSupport.reset();
    }

    /** The first gateway found and a second one added by address. */
    private MainActivity start() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        second = KnxDiscoveryTest.addSecondGateway(activity);
        return activity;
    }

    /**
     * Most recent request logged by the gateway; it is called only after waits that imply at least
     * one request, since an empty log would make get(-1) throw.
     */
    private static String last(KnxGatewayStandIn g) {
        return g.fellerRequests.get(g.fellerRequests.size() - 1);
    }

    @Test
    public void sceneWithAConsumerOnEachGatewayIsCreatedEditedListedRunAndDeletedOnEachUnderItsOwnId() throws Exception {
        MainActivity activity = start();
        ApplicationDataService data = ApplicationDataService.getInstance();
        // Precondition: the data service must report remote scenes before the scene screens are
        // used.
        assertTrue(data.hasRemoteScenes());
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        ScreenTaps.add(activity);
        ScreenTaps.type(activity, "Evening");
        ScreenTaps.menu(activity, R.id.menu_apply);
        ScreenTaps.tapRow(activity, "Light");
        ScreenTaps.tapRow(activity, "Lamp");
        ScreenTaps.menu(activity, R.id.menu_apply);
        // One app scene with Light and Lamp must become exactly one scene on each gateway; the ids
        // differ ("1" and "5"), which is why every later request is checked per gateway.
        AppTestSupport.waitFor(() -> gateway.scenes.size() == 1 && second.scenes.size() == 1, 30000);
        // The app's own scene is identified through the item id in the top screen's tag; its key
        // is used after the reload, because the local id changes.
        Scene scene = data.getSceneById(ScreenTaps.top(activity).getClickableItemTag().getItemId());
        assertEquals("Evening", gateway.scenes.get("1").get("description").getAsString());
        assertTrue(gateway.scenes.get("1").toString().contains("\"datapoints_values\":[{\"id\":14,\"value\":false}]"));
        assertTrue(second.scenes.get("5").toString().contains("\"datapoints_values\":[{\"id\":20,\"value\":false}]"));

        AppTestSupport.idle(500);
        activity.onBackPressed();
        ScreenTaps.menu(activity, R.id.menu_edit);
        ScreenTaps.tapRow(activity, "Evening");
        ScreenTaps.type(activity, "Night");
        ScreenTaps.menu(activity, R.id.menu_apply);
        // The edit is done once both gateways' latest request is a PUT to their own scene id.
        AppTestSupport.waitFor(() -> last(gateway).startsWith("PUT scenes/1 ") && last(second).startsWith("PUT scenes/5 "), 30000);
        assertEquals("Night", gateway.scenes.get("1").get("description").getAsString());
        assertEquals("Night", second.scenes.get("5").get("description").getAsString());

        SynchronizationManager.sharedInstance().requestGetAllScenes();
        // After reloading, the scene must be found by its key with a new local id and two actions,
        // one for each gateway's consumer.
        AppTestSupport.waitFor(() -> data.getSceneByKey(scene.getKey()) != null && data.getSceneByKey(scene.getKey()).getId() != scene.getId()
                && data.getActionsForScene(data.getSceneByKey(scene.getKey()).getId()).size() == 2, 30000);
        Scene listed = data.getSceneByKey(scene.getKey());
        assertEquals("Night", listed.getTitle());

        // Both consumers are set to true first, so running the scene shows up as both turning back
        // to false.
        gateway.set(14, new JsonPrimitive(true));
        second.set(20, new JsonPrimitive(true));
        data.applyScene(listed);
        AppTestSupport.waitFor(() -> !gateway.get(14).getAsBoolean() && !second.get(20).getAsBoolean(), 30000);
        // The run is checked as each gateway's last request, each addressed by that gateway's own
        // scene id.
        assertEquals("GET scenes/1/run", last(gateway));
        assertEquals("GET scenes/5/run", last(second));

        SynchronizationManager.sharedInstance().requestDeleteScene(listed);
        // A single delete of the app scene must remove the scene from both gateways.
        AppTestSupport.waitFor(() -> gateway.scenes.isEmpty() && second.scenes.isEmpty(), 30000);
    }
}
