/*
 * Checks a colour consumer that sits at a single datapoint on a "v2" gateway. A colour action
 * becomes one RAW query holding a hex value, and a three-value RAW array read back becomes one
 * packed colour target. Reading it as live gateway state and as stored data gives the same result.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;

@RunWith(RobolectricTestRunner.class)
public class KnxDatapointHelperTest {
    @Test
    public void aSingleDatapointColourIsWrittenAsRawHexAndReadFromItsArray() {
        AppTestSupport.start();
        Gateway gateway = new Gateway();
        gateway.setHardwareType("v2");
        ApplicationDataService.getInstance().insertGateway(gateway);
        Switch colour = new Switch();
        colour.setType(4);
        colour.setAddress("87");
        colour.setGatewayId(gateway.getId());
        ApplicationDataService.getInstance().insertSwitch(colour);

        Action red = new Action(colour, 1000);
        red.setTargetValue(0xFFFF);
        List<KnxDatapointHelper.KnxDataPoint> sent = KnxDatapointHelper.datapointsForAction(red);
        assertEquals(87, sent.get(0).datapoint);
        // A target of 0xFFFF is sent to datapoint 87 as the single hex value 0xff0000.
        assertEquals("Value=0xff0000", sent.get(0).valuesQuery);

        List<Action> read = KnxDatapointHelper.actionsForDatapoints(
                List.of(new KnxDatapointHelper.KnxDataPoint(88, "RAW", 3, new float[]{0, 0, 255})), gateway, true);
        assertEquals(170 << 16 | 255 << 8 | 255, read.get(0).getTargetValue(), 0);
        // a scene or timer holds it where it was written
        List<Action> stored = KnxDatapointHelper.actionsForDatapoints(
                List.of(new KnxDatapointHelper.KnxDataPoint(87, "RAW", 3, new float[]{0, 0, 255})), gateway, false);
        assertEquals(170 << 16 | 255 << 8 | 255, stored.get(0).getTargetValue(), 0);
    }
}
