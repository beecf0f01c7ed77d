/*
 * Checks a command sent to a device that stopped after discovery. The command is dropped and the
 * consumer keeps its stored value and its row state. The gateway is marked unreachable, and both
 * the status bar and a not-reachable dialog tell the user. The row and button helpers come from
 * FunctionViewAdapterTest.
 */
package ch.feller.common.communication.zeptrion;

import static ch.feller.common.adapters.FunctionViewAdapterTest.button;
import static ch.feller.common.adapters.FunctionViewAdapterTest.clickRow;
import static ch.feller.common.adapters.FunctionViewAdapterTest.row;
import static ch.feller.common.adapters.FunctionViewAdapterTest.tap;
import static ch.feller.common.adapters.FunctionViewAdapterTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.fragments.SwitchListViewFragment;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZeptrionCommandSenderTest {
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.5", "--serial", "20000005",
            "--ch1", "Lamp,Office,1");

    /**
     * Looked up again on each call, so every check sees the gateway as currently stored.
     */
    private static Gateway gateway() {
        return ApplicationDataService.getInstance().getGatewayBySerialNumber("20000005");
    }

    /** The stand-in stopped: the command fails without a message, the row keeps its state, the app marks the device unreachable. */
    @Test
    public void commandToAStoppedDeviceChangesNothingAndTheAppReportsItUnreachable() throws Exception {
        MainActivity activity = AppTestSupport.startWithDevices(device);
        AppTestSupport.waitFor(() -> row(activity, "Lamp") != null, 20000);
        device.stop();

        // toggle_button_2 is tapped. The assertions below expect toggle_button_1 to remain
        // activated after the failed command.
        tap(button(activity, "Lamp", R.id.toggle_button_2));
        AppTestSupport.waitFor(() -> gateway().getReachable() == 0, 20000);
        AppTestSupport.idle(500);
        // The target value stays 0 because the command never reached the device.
        assertEquals(0f, ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway(), "1").getTargetValue(), 0);
        assertTrue(button(activity, "Lamp", R.id.toggle_button_1).isActivated());
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.status_bar).getVisibility());
        // Opening the row still shows the switch list, with the not-reachable dialog on top of it.
        clickRow(activity, "Lamp");
        assertTrue(top(activity) instanceof SwitchListViewFragment);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        assertTrue(AppTestSupport.texts(dialog.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.str_msg_switch_not_reachable)));
    }
}
