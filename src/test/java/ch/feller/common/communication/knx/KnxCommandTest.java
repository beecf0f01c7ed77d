/*
 * Pushes one command for each consumer kind through SynchronizationManager.pushCommand to a
 * running KnxGatewayStandIn and checks the SetDatapointValue queries that reach it. It then
 * reloads the site data to see where the values read back land on each switch. start must run
 * first: it discovers the gateway and logs in, and send looks up consumers by title on that
 * gateway.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxCommandTest {
    /**
     * Stays null if a test fails before start, which is why stop checks it.
     */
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

    /** Sends the command as the screens do and returns the SetDatapointValue queries it made. */
    private String send(String title, int command, float value, float value2) {
        Switch s = KnxDiscoveryTest.sw(gateway, title);
        s.setCommand(command);
        s.setTargetValue(value);
        s.setTargetValue2(value2);
        // Counting requests first lets the result hold only what this command caused, even though
        // the gateway keeps every earlier request.
        int before = gateway.setRequests.size();
        SynchronizationManager.sharedInstance().pushCommand(s);
        AppTestSupport.waitFor(() -> gateway.setRequests.size() > before, 30000);
        // The extra idle collects the remaining datapoints of a command that writes several;
        // waitFor only waits for the first.
        AppTestSupport.idle(1000);
        // subList is a view of the gateway's live list, so it is copied before sorting. Sorting
        // makes the result independent of the order in which the datapoints were sent.
        List<String> sent = new ArrayList<>(gateway.setRequests.subList(before, gateway.setRequests.size()));
        Collections.sort(sent);
        return String.join(" ", sent);
    }

    @Test
    public void eachKindIsSentAsItsDatapointsAndReadBack() throws Exception {
        start();
        assertEquals("Datapoint=14&Format=DPT1&Length=1&Value=true", send("Light", 1, 0, 0));
        assertEquals(true, gateway.get(15).getAsBoolean());
        // A dimmer target of 0.5 arrives as 127 on a 0–255 scale; the read back later gives
        // 127/255.
        assertEquals("Datapoint=22&Format=DPT5&Length=1&Value=127", send("Dimmer", 1000, 0.5f, 0));
        // Command 5 on the same dimmer writes a DPT3 step on a different datapoint instead of an
        // absolute value.
        assertEquals("Datapoint=21&Format=DPT3&Length=1&Control=true&StepCode=1", send("Dimmer", 5, 0.5f, 0));
        // The blind's two targets go to two datapoints: 0.25 becomes 63 and 0.5 becomes 127.
        assertEquals("Datapoint=28&Format=DPT5&Length=1&Value=63 Datapoint=29&Format=DPT5&Length=1&Value=127", send("Blind", 1000, 0.25f, 0.5f));
        assertEquals("Datapoint=26&Format=DPT1&Length=1&Value=true", send("Blind", 258, 0.25f, 0.5f));
        assertEquals(255, gateway.get(30).getAsInt());
        // The colour target 0xFFFF is split across three DPT5 datapoints with the values 255, 0
        // and 0.
        assertEquals("Datapoint=87&Format=DPT5&Length=1&Value=255 Datapoint=88&Format=DPT5&Length=1&Value=0 Datapoint=89&Format=DPT5&Length=1&Value=0",
                send("Color", 1000, 0xFFFF, 0));
        assertEquals("Datapoint=93&Format=DPT9&Length=2&Value=22.5", send("Heating", 2001, 22.5f, 0));
        assertEquals("Datapoint=96&Format=RAW&Length=1&Value=2", send("Heating", 2004, 22.5f, 0));

        // Reloading site data makes the app read every datapoint again. The test waits until
        // discovery ends and then idles, so the values read back are stored before the asserts.
        SynchronizationManager.sharedInstance().loadSiteData(false, true, false);
        AppTestSupport.waitFor(() -> !SynchronizationManager.sharedInstance().isDiscoveryInProgress(), 30000);
        AppTestSupport.idle(2500);
        assertEquals(1, KnxDiscoveryTest.sw(gateway, "Light").getTargetValue(), 0);
        assertEquals(127 / 255f, KnxDiscoveryTest.sw(gateway, "Dimmer").getTargetValue(), 0.001);
        // The light's status written earlier shows up as the blind's position of 1. The heating
        // value of 22.5 comes back as its position, not its target.
        assertEquals(1, KnxDiscoveryTest.sw(gateway, "Blind").getPosition(), 0);
        assertEquals(127 / 255f, KnxDiscoveryTest.sw(gateway, "Blind").getTargetValue2(), 0.001);
        assertEquals(0xFFFF, KnxDiscoveryTest.sw(gateway, "Color").getTargetValue(), 0);
        assertEquals(22.5, KnxDiscoveryTest.sw(gateway, "Heating").getPosition(), 0.001);
        assertEquals(34, KnxDiscoveryTest.sw(gateway, "Heating").getTargetValue2(), 0);
    }
}
