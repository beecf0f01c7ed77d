/*
 * Checks that values changed on the gateway side reach the app without any user action. After
 * discovery and log-in, the lamp row must show with its toggle off. Two datapoints are then set on
 * the gateway, and the test waits for the lamp toggle to turn on and checks the position of the
 * switch at address "20".
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxIndicationTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh gateway; it always
     * exists, so the teardown stops it without a null check.
     */
    private final KnxGatewayStandIn gateway = new KnxGatewayStandIn("--fn", "Hall,Lamp,1", "--fn", "Hall,Shade,5");

    @After
    public void stop() throws Exception {
        gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void aChangeOnTheGatewayShowsOnTheScreen() throws Exception {
        MainActivity activity = KnxDiscoveryTest.discoverAndLogIn(gateway, "user", "1234");
        // Waits up to 60 seconds for the lamp row, then asserts the toggle starts off, so the
        // activation awaited later is a real change.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container)).contains("Lamp"), 60000);
        assertFalse(AppTestSupport.toggle(activity, "Lamp").isActivated());

        // Both values are set before anything is checked. The test asserts only their combined
        // effect: the lamp toggle activated and the switch at address "20" at position 0.2, within
        // 0.001.
        gateway.set(24, new JsonPrimitive(51));
        gateway.set(15, new JsonPrimitive(true));
        AppTestSupport.waitFor(() -> AppTestSupport.toggle(activity, "Lamp").isActivated(), 30000);
        Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40");
        assertEquals(0.2, ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(g, "20").getPosition(), 0.001);
    }
}
