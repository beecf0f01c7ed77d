package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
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
        start();
        ApplicationDataService data = ApplicationDataService.getInstance();
        assertTrue(data.hasRemoteScenes());
        Scene scene = new Scene();
        scene.setTitle("Evening");
        scene.setSite(data.getActiveSite());
        data.insertScene(scene);
        Action action = new Action();
        action.setActionObjectId(KnxDiscoveryTest.sw(gateway, "Light").getId());
        action.setCommand(1000);
        action.setTargetValue(1);
        action.setSceneId(scene.getId());
        data.insertAction(action);

        SynchronizationManager.sharedInstance().requestUpdateScene(scene);
        AppTestSupport.waitFor(() -> gateway.scenes.size() == 1, 30000);
        assertEquals("Evening", gateway.scenes.get("1").get("description").getAsString());
        assertTrue(gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).contains("\"datapoints_values\":[{\"id\":14,\"value\":true}]"));

        AppTestSupport.idle(500);
        scene.setTitle("Night");
        data.updateScene(scene);
        SynchronizationManager.sharedInstance().requestUpdateScene(scene);
        AppTestSupport.waitFor(() -> gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).startsWith("PUT scenes/1 "), 30000);
        assertEquals(1, gateway.scenes.size());

        int before = gateway.fellerRequests.size();
        SynchronizationManager.sharedInstance().requestGetAllScenes();
        AppTestSupport.waitFor(() -> gateway.fellerRequests.size() > before, 30000);
        AppTestSupport.idle(1500);
        Scene listed = data.getSceneByKey(scene.getKey());
        assertEquals("Night", listed.getTitle());
        assertEquals(1, data.getActionsForScene(listed.getId()).size());

        data.applyScene(listed);
        AppTestSupport.waitFor(() -> gateway.get(14).getAsBoolean(), 30000);
        assertEquals("GET scenes/1/run", gateway.fellerRequests.get(gateway.fellerRequests.size() - 1));

        SynchronizationManager.sharedInstance().requestDeleteScene(listed);
        AppTestSupport.waitFor(() -> gateway.scenes.isEmpty(), 30000);
    }
}
