/*
 * Programs a smart button from the scenes screen. In the first test, a scene is placed on the
 * gateway before discovery and loaded on sync. Choosing it through the smart-button menu item asks
 * for confirmation and puts the gateway into smart-button mode. A simulated press must then store
 * the scene program and end that mode. The second test runs on the demo site only and expects the
 * not-found message after confirming.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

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
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxSmartButtonTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    /**
     * Waits up to 30 seconds until the simple dialog is showing with the given message (a string
     * resource id), then clicks the given button. Matching the message keeps the test from
     * answering an earlier dialog that has the same tag.
     */
    private static void answer(MainActivity activity, int message, int button) {
        AppTestSupport.waitFor(() -> {
            AlertDialog dialog = ScreenTaps.dialog(activity, "SimpleDialogFragment");
            return dialog != null && dialog.isShowing() && ScreenTaps.texts(dialog).contains(activity.getString(message));
        }, 30000);
        ScreenTaps.dialog(activity, "SimpleDialogFragment").getButton(button).performClick();
        AppTestSupport.idle(300);
    }

    @Test
    public void pressedSmartButtonGetsTheGatewaySceneStored() throws Exception {
        gateway = new KnxGatewayStandIn();
        // The scene body held on the gateway. It is compared with the stored smart-button program
        // as parsed JSON, so whitespace does not matter.
        String program = "[{\"pth\":\"/rest/datapoints/values\",\"bdy\":{\"command\":3,\"datapoints_values\":[{\"id\":14,\"value\":true}]}}]";
        // Put on the gateway before discovery, so the app finds the scene when it loads the site
        // data.
        gateway.scenes.put("1", JsonParser.parseString("{\"id\":\"1\",\"key\":\"k1\",\"description\":\"Evening\",\"icon\":\"1418_Szene_1\",\"scene\":" + program + "}").getAsJsonObject());
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        SynchronizationManager.sharedInstance().loadSiteData(false, true, false); // the gateway's scene with its consumers, as on the next sync
        AppTestSupport.waitFor(() -> !ApplicationDataService.getInstance().getScenesForShowScenesScreen(ApplicationDataService.getInstance().getActiveSiteId()).isEmpty(), 30000);

        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        // On this screen the apply menu item carries the smart-button title, as the returned value
        // shows.
        assertEquals(activity.getString(R.string.str_smart_button), ScreenTaps.menu(activity, R.id.menu_apply));
        ScreenTaps.tapRow(activity, "Evening");
        answer(activity, R.string.str_msg_smart_button_program_requested, DialogInterface.BUTTON_POSITIVE);
        // The press is simulated only after the gateway has entered smart-button mode, so it is
        // not lost.
        AppTestSupport.waitFor(() -> gateway.smartButtonMode, 30000);
        gateway.pressSmartButton();

        answer(activity, R.string.str_msg_smart_button_program_success, DialogInterface.BUTTON_POSITIVE);
        assertEquals(JsonParser.parseString(program), gateway.smartButtonProgram);
        AppTestSupport.waitFor(() -> !gateway.smartButtonMode, 30000);
        // The first logged request containing "prgm" must match exactly; get() throws if no such
        // request was logged.
        assertEquals("POST smartbt/prgm { \"on\": true, \"ntm\": 60 }", gateway.fellerRequests.stream().filter(r -> r.contains("prgm")).findFirst().get());
    }

    @Test
    public void demoSiteHasNoSmartButtonToProgram() throws Exception {
        // No gateway is started, so only the demo site and its "Comfort" scene exist.
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);
        ScreenTaps.openFromDrawer(activity, activity.getString(R.string.str_scenes));
        ScreenTaps.menu(activity, R.id.menu_apply);
        ScreenTaps.tapRow(activity, "Comfort");
        answer(activity, R.string.str_msg_smart_button_program_requested, DialogInterface.BUTTON_POSITIVE);
        answer(activity, R.string.str_msg_smart_button_program_not_found, DialogInterface.BUTTON_POSITIVE);
    }
}
