/*
 * Checks that a gateway reporting API "1.5.0-beta" is flagged as needing a firmware update and
 * receives the firmware bundled in the app's assets. Reloading site data brings up the
 * update-required prompt, and confirming it opens the "showGatewaysForFirmwareUpdate" list.
 * Applying from that list and confirming every dialog uploads the firmware as a multipart file,
 * then sends a reboot request. After another reload, the list shows no KNX gateways needing an
 * update and the stored firmware is the bundled version.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.fragments.CommonFragment;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxFirmwareUploadTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    /**
     * Confirms the newest dialog and lets the click's work run.
     */
    private static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
    }

    @Test
    public void olderGatewayGetsTheBundledFirmwareUploadedAndRunsItAfterTheRestart() throws Exception {
        gateway = new KnxGatewayStandIn("--api", "1.5.0-beta", "--user", "admin", "--password", "admin");
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);

        SynchronizationManager.sharedInstance().loadSiteData(false, true, false);
        AppTestSupport.waitFor(() -> AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_firmware_update_required)), 30000);
        // Confirming the update-required prompt opens the list of gateways to update.
        yes();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate") != null, 10000);
        CommonFragment list = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate");
        // The gateway has to show in the list before apply is pressed, or nothing would be
        // selected for upload.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(list.getView()).contains("KNX Gateway"), 10000);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        while (ShadowDialog.getLatestDialog().isShowing()) yes();

        // The gateway's restart counter shows that the reboot request arrived after the upload.
        AppTestSupport.waitFor(() -> gateway.restarts == 1, 30000);
        String sent = new String(gateway.uploaded, StandardCharsets.UTF_8);
        assertTrue(sent.contains("name=\"file\"; filename=\"feller-knx_1.5.4.wzpkg\""));
        // The uploaded body has to contain the whole asset; both sides are decoded as UTF-8 so the
        // bytes can be compared as text.
        assertTrue(sent.contains(new String(activity.getAssets().open("firmware/feller-knx_1.5.4.wzpkg").readAllBytes(), StandardCharsets.UTF_8)));
        assertEquals("{\"reboot\":true}", gateway.restartBody);

        SynchronizationManager.sharedInstance().loadSiteData(false, true, false);
        // The fresh reload makes the app read the firmware version again, so the list empties once
        // the gateway runs the bundled version.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(list.getView()).contains(activity.getString(R.string.str_no_knx_gateways)), 30000);
        assertEquals("1.5.4", ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getFirmware());
    }
}
