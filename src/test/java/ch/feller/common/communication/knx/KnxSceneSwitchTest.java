/*
 * Checks the scene function of a gateway started with "--hw v1". A toggle click and a down click
 * on the increase/decrease buttons must each send one set request, with the exact strings asserted
 * in order. Reloading site data must then read the switch's target values back from the gateway.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.ToggleButtonClickListener;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxSceneSwitchTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void sceneOfAV1GatewayIsRecalledAndStoredByItsButtonsAndReadBack() throws Exception {
        gateway = new KnxGatewayStandIn("--hw", "v1", "--fn", "Living,Scene,7", "--fn", "Bedroom,Heating,10");
        KnxDiscoveryTest.discoverSynced(gateway);
        long id = KnxDiscoveryTest.sw(gateway, "Scene").getId();
        // Requests logged before the clicks are counted, so only those this test triggers are
        // compared below.
        int before = gateway.setRequests.size();
        new ToggleButtonClickListener(id).onClick(null);
        AppTestSupport.waitFor(() -> gateway.setRequests.size() > before, 30000);
        AppTestSupport.idle(500);
        // The second click is sent only after the first request has arrived, so the two requests
        // are logged in a fixed order.
        new IncreaseDecreaseButtonClickListener(id).handleClickForButton(SynchronizationManager.BUTTON_DOWN);
        AppTestSupport.waitFor(() -> gateway.setRequests.size() > before + 1, 30000);
        // Exact and ordered: the toggle sends Control=false and the down button sends
        // Control=true, both with Scene=2.
        assertEquals(List.of("Datapoint=1&Format=DPT18&Length=1&Control=false&Scene=2", "Datapoint=1&Format=DPT18&Length=1&Control=true&Scene=2"),
                gateway.setRequests.subList(before, gateway.setRequests.size()));

        // Reloads site data from the gateway, waits until the second target value reads 2, and
        // then expects the first target value to be 1.
        SynchronizationManager.sharedInstance().loadSiteData(false, true, false);
        AppTestSupport.waitFor(() -> KnxDiscoveryTest.sw(gateway, "Scene").getTargetValue2() == 2, 30000);
        assertEquals(1, KnxDiscoveryTest.sw(gateway, "Scene").getTargetValue(), 0);
    }
}
