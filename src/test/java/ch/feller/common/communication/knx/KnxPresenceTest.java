/*
 * Drives presence simulation from the drawer. Tapping record must switch the gateway into
 * recording, set the active site's simulation mode to 1, and log the exact recording request.
 * Tapping playback must end recording and set the mode back to 0.
 */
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
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxPresenceTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void recordAndPlaybackAreSentToTheGateway() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);

        UiSteps.drawer(activity, activity.getString(R.string.str_presence_simulation));
        // The button is found by its visible text, so the test waits up to 10 seconds for the
        // screen to show it before clicking.
        AppTestSupport.waitFor(() -> AppTestSupport.find(activity.findViewById(R.id.container), activity.getString(R.string.str_record)) != null, 10000);
        AppTestSupport.click(activity.findViewById(R.id.container), activity.getString(R.string.str_record));
        // The request reaches the gateway asynchronously, so the site mode is checked only after
        // the gateway's recording flag is set.
        AppTestSupport.waitFor(() -> gateway.recording, 30000);
        assertEquals(1, ApplicationDataService.getInstance().getActiveSite().getSimulationMode());
        // Exact string match on the logged request, including spacing and the JSON body.
        assertTrue(gateway.fellerRequests.contains("PUT ghost {\"recording\": true}"));

        AppTestSupport.click(activity.findViewById(R.id.container), activity.getString(R.string.str_playback));
        // Playback must clear the gateway's recording flag; mode 0 is read only after that has
        // happened.
        AppTestSupport.waitFor(() -> !gateway.recording, 30000);
        assertEquals(0, ApplicationDataService.getInstance().getActiveSite().getSimulationMode());
    }
}
