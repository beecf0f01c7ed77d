/*
 * Checks programming a scene into a device's smart button from the scenes screen. One test covers
 * a successful run; the other fails one device endpoint per round. startWithScene writes the scene
 * and its actions straight into ApplicationDataService and then opens the scenes list.
 * waitForDialog and answer step through the SimpleDialogFragment prompts in the order the app
 * raises them. The device exposes its smart-button mode, the programs it stored and a path it
 * should fail, which the tests set and assert on.
 */
package ch.feller.common.communication.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmartButtonTest {
    /**
     * Set by startWithScene. It stays null if a test fails before that call, hence the null check
     * in stopDevice.
     */
    private ZeptrionStandIn device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    private MainActivity startWithScene(String address, String serial) throws Exception {
        device = new ZeptrionStandIn("--addr", address, "--serial", serial, "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5");
        MainActivity activity = AppTestSupport.startWithDevices(device);
        ApplicationDataService data = ApplicationDataService.getInstance();
        Scene scene = new Scene();
        scene.setTitle("Evening");
        scene.setSiteId(data.getActiveSiteId());
        data.insertScene(scene);
        // Adds one action per consumer that has a gateway; consumers with gateway id 0 are
        // skipped. Type 5 gets command 16, every other type gets 1, which shapes the stored
        // program checked below.
        for (Switch consumer : data.getAvailableSwitches(data.getActiveSite())) {
            if (consumer.getGatewayId() != 0) {
                Action action = new Action(consumer, consumer.getType() == 5 ? 16 : 1);
                action.setSceneId(scene.getId());
                data.insertAction(action);
            }
        }
        // The scenes screen is where the apply menu item reads as the smart button.
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        return activity;
    }

    /**
     * Passes only once the dialog is showing and contains the given message, so a dialog still
     * showing an earlier message does not count.
     */
    private static void waitForDialog(MainActivity activity, int message) {
        AppTestSupport.waitFor(() -> {
            AlertDialog dialog = ScreenTaps.dialog(activity, "SimpleDialogFragment");
            return dialog != null && dialog.isShowing() && ScreenTaps.texts(dialog).contains(activity.getString(message));
        }, 20000);
    }

    /**
     * Clicks the given button of the current dialog, then idles so the answer is handled before
     * the next step.
     */
    private static void answer(MainActivity activity, int button) {
        ScreenTaps.dialog(activity, "SimpleDialogFragment").getButton(button).performClick();
        AppTestSupport.idle(300);
    }

    @Test
    public void pressedSmartButtonStoresTheScene() throws Exception {
        MainActivity activity = startWithScene("127.0.0.5", "20000005");

        assertEquals(activity.getString(R.string.str_smart_button), ScreenTaps.menu(activity, R.id.menu_apply));
        ScreenTaps.tapRow(activity, "Evening");
        waitForDialog(activity, R.string.str_msg_smart_button_program_requested);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        // After the user confirms, the app must put the device into smart-button mode.
        AppTestSupport.waitFor(() -> device.smartButtonMode, 5000);
        // Presses are repeated until the device has stored a program, for at most 10 s.
        AppTestSupport.waitFor(() -> {
            device.pressSmartButton();
            return !device.smartButtonProgram.isEmpty();
        }, 10000);

        waitForDialog(activity, R.string.str_msg_smart_button_program_success);
        // A single entry for the device's serial that posts both consumers' commands to
        // /zrap/chctrl: channel 1 on and channel 2 recall_s1.
        assertEquals(List.of("[{\"sn\":\"20000005\",\"pth\":\"/zrap/chctrl\",\"bdy\":\"cmd1=on&cmd2=recall_s1\"}]"), device.smartButtonProgram);
        // The device must leave smart-button mode once the program is stored.
        AppTestSupport.waitFor(() -> !device.smartButtonMode, 5000);
    }

    @Test
    public void failedStepsShowTheirDialogs() throws Exception {
        // programmed from the scene's own consumers; the device fails to start, to wait for the press, to store
        MainActivity activity = startWithScene("127.0.0.6", "20000006");
        // The row is tapped once; every later round starts from the apply menu instead.
        ScreenTaps.tapRow(activity, "Evening");
        // Each failing endpoint pairs, by index, with the message expected for it.
        String[] failing = {"prgm", "prgn", "prgs"};
        int[] messages = {R.string.str_msg_smart_button_program_not_found, R.string.str_msg_smart_button_program_non_pressed,
                R.string.str_msg_smart_button_program_fail};
        for (int i = 0; i < failing.length; i++) {
            // Only this round's endpoint fails on the device.
            device.failPath = "/zapi/smartbt/" + failing[i];
            ScreenTaps.menu(activity, R.id.menu_apply);
            waitForDialog(activity, R.string.str_msg_smart_button_program_requested);
            answer(activity, DialogInterface.BUTTON_POSITIVE);
            // Only the store step comes after a button press, so only this round presses until
            // some dialog appears.
            if (failing[i].equals("prgs")) {
                AppTestSupport.waitFor(() -> {
                    device.pressSmartButton();
                    return ScreenTaps.dialog(activity, "SimpleDialogFragment") != null;
                }, 10000);
            }
            waitForDialog(activity, messages[i]);
            answer(activity, DialogInterface.BUTTON_POSITIVE);
        }
        // No round stored a program, and the device still ends outside smart-button mode.
        assertTrue(device.smartButtonProgram.isEmpty());
        AppTestSupport.waitFor(() -> !device.smartButtonMode, 5000);
    }
}
