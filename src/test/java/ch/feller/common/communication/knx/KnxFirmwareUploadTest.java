package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.fragments.CommonFragment;
import stubs.KnxGatewayStandIn;

@RunWith(KnxFirmwareUploadTest.Runner.class)
public class KnxFirmwareUploadTest {
    static final String FIRMWARE = "test firmware 1.5.4";
    private KnxGatewayStandIn gateway;

    /** Puts the firmware asset made here into the resources the app loads, before Robolectric loads them. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws Exception {
            super(testClass);
            try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + Paths.get("target/resources-knx.ap_").toUri()), Map.of())) {
                Files.createDirectories(zip.getPath("assets/firmware"));
                Files.write(zip.getPath("assets/firmware/feller-knx_1.5.4.wzpkg"), FIRMWARE.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    private static void yes() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
    }

    @Test
    public void olderGatewayGetsTheFirmwareUploadedAndIsRestarted() throws Exception {
        gateway = new KnxGatewayStandIn("--api", "1.5.0-beta", "--user", "admin", "--password", "admin");
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);

        SynchronizationManager.sharedInstance().loadSiteData(false, true, false);
        AppTestSupport.waitFor(() -> AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_firmware_update_required)), 30000);
        yes();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate") != null, 10000);
        CommonFragment list = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate");
        AppTestSupport.waitFor(() -> AppTestSupport.texts(list.getView()).contains("KNX Gateway"), 10000);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        while (ShadowDialog.getLatestDialog().isShowing()) yes();

        AppTestSupport.waitFor(() -> gateway.restarts == 1, 30000);
        String sent = new String(gateway.uploaded, StandardCharsets.UTF_8);
        assertTrue(sent.contains("name=\"file\"; filename=\"feller-knx_1.5.4.wzpkg\""));
        assertTrue(sent.contains(FIRMWARE));
        assertEquals("{\"reboot\":true}", gateway.restartBody);
    }
}
