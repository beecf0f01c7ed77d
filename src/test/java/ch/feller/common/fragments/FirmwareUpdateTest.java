/*
 * Checks firmware updates over TFTP against ZeptrionStandIn devices of type 3340-2-A. startWith
 * creates the devices and starts the app with a battery level set. importFirmware feeds a zip
 * through ImportDataActivity. openUpdateList goes through the drawer and the help screen to the
 * gateway list, and start confirms the update. The tests check the firmware reaching both devices,
 * failures shown in the rows, a refusal when the firmware file is gone, and the update offered at
 * startup with the bundled image. Device versions are read from their sw flag and the app's view
 * from each row's version label.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.ImportDataActivity;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Gateway;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Filled by startWith, so every device a test creates is stopped after it.
     */
    private final List<ZeptrionStandIn> devices = new ArrayList<>();

    @After
    public void stopDevices() {
        for (ZeptrionStandIn device : devices) device.stop();
        ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).getTftpServer().stopServer(); // frees UDP 10069 for the next test's app
    }

    @Test
    public void importedFirmwareGoesToBothDevicesByTftp() throws Exception {
        // Two devices on 01.08.26; the imported zip holds 01.09.00.
        MainActivity activity = startWith(2, "01.08.26");
        byte[] image = new byte[1300];
        // A non-zero byte pattern, so the image compare can tell real data from zero padding.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        importFirmware(image);
        // The second device gets dropBlock set to 2, and the transfer must still end with the full
        // image on both devices.
        devices.get(1).dropBlock = 2;
        List<Integer> progress = new ArrayList<>();
        // Collects the progress extra from each TFTP progress broadcast; -1 would mean the extra
        // was missing.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("TftpStreamDidUpdateNotification"));

        FetchedItemsViewFragment list = openUpdateList(activity);
        // Both rows show the current version before the update starts.
        assertEquals(List.of("01.08.26", "01.08.26"), versions(list));
        start(list);
        // The wait is long because two devices are updated in turn.
        AppTestSupport.waitFor(() -> "01.09.00".equals(devices.get(0).flag("sw", "")) && "01.09.00".equals(devices.get(1).flag("sw", "")), 40000);
        // An empty list means that no row has a version label left after the update.
        AppTestSupport.waitFor(() -> versions(list).isEmpty(), 5000);
        // 1300 bytes fill three 512-byte TFTP blocks, so the device holds the image padded with
        // zeros to 1536 bytes.
        for (ZeptrionStandIn device : devices) assertArrayEquals(Arrays.copyOf(image, 1536), device.firmware);
        // With three blocks, progress passes 33 and 66 percent.
        assertTrue(progress.toString(), progress.contains(33) && progress.contains(66));
        // Each device's new version is also stored on its gateway in the app's data.
        for (ZeptrionStandIn device : devices) assertEquals("01.09.00", ApplicationDataService.getInstance().getGatewayBySerialNumber(device.flag("serial", "")).getFirmware());
    }

    @Test
    public void failedTransfersAndMissingFilesShowTheFailure() throws Exception {
        MainActivity activity = startWith(2, "01.08.26");
        importFirmware(new byte[2000]);
        // ackUntil limits the first device to 1 and the second to 0, so neither transfer can
        // finish.
        devices.get(0).ackUntil = 1;
        devices.get(1).ackUntil = 0;
        FetchedItemsViewFragment list = openUpdateList(activity);
        start(list);
        String failed = activity.getString(R.string.str_upgrade_failed);
        // Waits until the second device has received its update request, so both transfers have
        // been started.
        AppTestSupport.waitFor(() -> devices.get(1).otau != null, 20000);
        AppTestSupport.idle(500);
        // Moves Robolectric's main looper clock ahead by 50 seconds, so timeouts scheduled there
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // Both rows then show the str_upgrade_failed text instead of a version.
        AppTestSupport.waitFor(() -> versions(list).equals(List.of(failed, failed)), 30000);
        // The flag has a default of 01.08.26, so the check passes when the device still reports
        // the old version or reports none.
        assertEquals("01.08.26", devices.get(0).flag("sw", "01.08.26"));

        // Deleting the cached files removes the imported firmware, so the next request has no file
        // to send.
        for (File f : activity.getCacheDir().listFiles()) f.delete();
        devices.get(0).otau = null;
        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000141");
        gateway.setFirmwareStatus(0);
        // With no firmware file, the request returns false and sets the gateway's status to 4
        // without contacting the device, so its otau stays null.
        assertEquals(false, SynchronizationManager.sharedInstance().requestUpdateFirmwareForGateway(gateway));
        assertEquals(4, gateway.getFirmwareStatus());
        assertEquals(null, devices.get(0).otau);
    }

    @Test
    public void outdatedDeviceIsUpdatedFromThePromptWithTheBundledFirmware() throws Exception {
        MainActivity activity = startWith(1, "01.08.00");
        // A device on 01.08.00 makes the app show the required update prompt by itself after
        // startup.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_firmware_update_required)), 30000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
        ((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showOtauHelp")).onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(500);
        FetchedItemsViewFragment list = (FetchedItemsViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate");
        assertEquals(List.of("01.08.00"), versions(list));
        start(list);
        // The device receives the firmware bundled with the app, 01.08.26, since nothing was
        // imported in this test.
        AppTestSupport.waitFor(() -> "01.08.26".equals(devices.get(0).flag("sw", "")), 40000);
        AppTestSupport.waitFor(() -> versions(list).isEmpty(), 5000);
        assertEquals("01.08.26", ApplicationDataService.getInstance().getGatewayBySerialNumber("20000141").getFirmware());
    }

    private MainActivity startWith(int count, String sw) throws Exception {
        for (int i = 1; i <= count; i++) {
            devices.add(new ZeptrionStandIn("--addr", "127.0.0.4" + i, "--serial", "2000014" + i, "--type", "3340-2-A", "--sw", sw, "--ch1", "Lamp" + i + ",Hall,1"));
        }
        MainActivity activity = AppTestSupport.startWithDevices(devices.toArray(new ZeptrionStandIn[0]));
        // A sticky battery broadcast at level 80 of scale 100, so any code reading the battery
        // state gets a set value.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        return activity;
    }

    private static void importFirmware(byte[] image) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // One entry for each of two device types, with the same image, named with version
            // 01-09-00.
            for (String name : new String[]{"fw/3340-2-A_01-09-00.a43", "fw/3340-4-A_01-09-00.a43"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(image);
                out.closeEntry();
            }
        }
        // The zip is served from a content URI registered with Robolectric's content resolver, and
        // the import activity opens it through ACTION_VIEW.
        Uri file = Uri.parse("content://mail.test/attachment/update.z43");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(zip.toByteArray()));
        Robolectric.buildActivity(ImportDataActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream")).setup();
        // Gives the import time to finish before the test goes on.
        AppTestSupport.idle(300);
    }

    private static FetchedItemsViewFragment openUpdateList(MainActivity activity) {
        // Opening Firmware update shows the showOtauHelp screen first; its apply item leads on to
        // the gateway list tagged showGatewaysForFirmwareUpdate.
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        UiSteps.row(activity.findViewById(R.id.container), "Firmware update");
        ((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showOtauHelp")).onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(500);
        return (FetchedItemsViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate");
    }

    private static void start(FetchedItemsViewFragment list) {
        // Apply on the list asks for confirmation in an alert dialog; the positive button starts
        // the update.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
    }

    private static List<String> versions(FetchedItemsViewFragment list) {
        List<String> out = new ArrayList<>();
        for (int pos = 0; pos < list.getPullToRefresh().getAdapter().getCount(); pos++) {
            // Each row view is built from the adapter; rows without a version label, and so
            // without a pending gateway, are skipped.
            android.view.View row = list.getPullToRefresh().getAdapter().getView(pos, null, list.getPullToRefresh());
            if (row.findViewById(R.id.version_label) != null) out.add(((android.widget.TextView) row.findViewById(R.id.version_label)).getText().toString());
        }
        return out;
    }
}
