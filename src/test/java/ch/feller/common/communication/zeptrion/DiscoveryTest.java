package ch.feller.common.communication.zeptrion;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.2", "--serial", "20000001",
            "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5");

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void discoveredDeviceShowsItsConsumersUnderTheirRoom() throws Exception {
        MainActivity activity = AppTestSupport.startWithDevices(device);

        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container))
                .containsAll(java.util.List.of("Office", "Desk", "Shade")), 20000);
    }
}
