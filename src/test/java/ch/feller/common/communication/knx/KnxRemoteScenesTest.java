package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Scene;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxRemoteScenesTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    private MainActivity start() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        return activity;
    }

    @Test
    public void sceneIsCreatedEditedListedRunAndDeletedOnTheGateway() throws Exception {
        MainActivity activity = start();
        ApplicationDataService data = ApplicationDataService.getInstance();
        assertTrue(data.hasRemoteScenes());
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        ScreenTaps.add(activity);
        ScreenTaps.type(activity, "Evening");
        ScreenTaps.menu(activity, R.id.menu_apply);
        ScreenTaps.tapRow(activity, "Light");
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.scenes.size() == 1, 30000);
        Scene scene = data.getSceneById(ScreenTaps.top(activity).getClickableItemTag().getItemId());
        assertEquals("Evening", gateway.scenes.get("1").get("description").getAsString());
        assertTrue(gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).contains("\"datapoints_values\":[{\"id\":14,\"value\":false}]"));

        AppTestSupport.idle(500);
        activity.onBackPressed();
        ScreenTaps.menu(activity, R.id.menu_edit);
        ScreenTaps.tapRow(activity, "Evening");
        ScreenTaps.type(activity, "Night");
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).startsWith("PUT scenes/1 "), 30000);
        assertEquals("Night", gateway.scenes.get("1").get("description").getAsString());

        int before = gateway.fellerRequests.size();
        SynchronizationManager.sharedInstance().requestGetAllScenes();
        AppTestSupport.waitFor(() -> gateway.fellerRequests.size() > before, 30000);
        AppTestSupport.idle(1500);
        Scene listed = data.getSceneByKey(scene.getKey());
        assertEquals("Night", listed.getTitle());
        assertEquals(1, data.getActionsForScene(listed.getId()).size());

        gateway.set(14, new JsonPrimitive(true));
        data.applyScene(listed);
        AppTestSupport.waitFor(() -> !gateway.get(14).getAsBoolean(), 30000);
        assertEquals("GET scenes/1/run", gateway.fellerRequests.get(gateway.fellerRequests.size() - 1));

        SynchronizationManager.sharedInstance().requestDeleteScene(listed);
        AppTestSupport.waitFor(() -> gateway.scenes.isEmpty(), 30000);
    }
}
