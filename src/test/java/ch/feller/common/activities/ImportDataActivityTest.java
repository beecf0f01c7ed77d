/*
 * Round-trips site data through ImportDataActivity the way a mail attachment would arrive. The
 * content is registered under a content URI and opened by a VIEW intent, and the MainActivity the
 * importer starts is then built from the intent it sent. Sites are compared through describe,
 * which lists titles, serials, room placements, types and scene actions as sorted lines, so
 * database ids and query order never affect equality. Tests that need a device create it in
 * startWithDevice, and the @After step stops it. The last test checks that malformed files change
 * nothing.
 */
package ch.feller.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.ListViewFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ExportUtils;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {
    /**
     * This is set only by startWithDevice and stays null in tests without a device, so stopDevice
     * skips it.
     */
    private ZeptrionStandIn device;

    private MainActivity startWithDevice() throws Exception {
        // Two channels, each given as title, room and a number; the tests look the gateway up by
        // this serial.
        device = new ZeptrionStandIn("--addr", "127.0.0.16", "--serial", "20000016",
                "--ch1", "Desk,Office,1", "--ch2", "Shade,Kitchen,5");
        return AppTestSupport.startWithDevices(device);
    }

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    @Test
    public void siteExportedFromTheListImportsIntoAFreshApp() throws Exception {
        MainActivity activity = startWithDevice();
        // The device's gateway was added on start and placed in a site, and that site is the one
        // exported.
        Site site = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000016").getSite();
        // Adds a scene, so the export carries scene actions as well as rooms and consumers.
        addScene(site, "Evening", "Desk", 2);
        // The snapshot is taken before the export, to compare with the site the fresh app ends up
        // with.
        String exported = describe(site);
        // Opens the export screen's site list; the first row is selected and the apply menu item
        // sends the selected sites.
        activity.getFragmentHelper().showFragment(null, new ClickableItemTag(null, "showSitesForExport", false), true);
        AppTestSupport.idle(500);
        ListViewFragment list = (ListViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showSitesForExport");
        ListView rows = list.getPullToRefresh();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files are named after the site id with the .fezep extension and shared through the app's
        // file provider under export/.
        assertEquals("content://ch.feller.zeptrion.fileprovider/export/ZeptrionSiteInfo_" + site.getId() + ".fezep", uris.get(0).toString());
        // The URI path, /export/<name>, is resolved against the files dir, where the provider's
        // export root is expected to be.
        String file = new String(Files.readAllBytes(new File(activity.getFilesDir(), uris.get(0).getPath()).toPath()), StandardCharsets.UTF_8);

        // The device is stopped before the restart, so the fresh app finds no live device and the
        // site can only come from the file.
        device.stop();
        AppTestSupport.restartApp(); // a fresh install
        MainActivity imported = mainAfter(open(file));
        // Equal descriptions mean the rooms, the consumers with their rooms and types, and the
        // scene all survived although the ids differ; the imported site is also the active one.
        assertEquals(exported, describe(ApplicationDataService.getInstance().getActiveSite()));
        List<String> home = AppTestSupport.texts(imported.findViewById(R.id.container));
        // The home screen of the started MainActivity lists the imported rooms and consumers.
        assertTrue(home.toString(), home.containsAll(List.of("Office", "Desk", "Kitchen", "Shade")));
    }

    @Test
    public void sameSerialImportAsksBeforeOverwritingTheDevice() throws Exception {
        startWithDevice();
        ApplicationDataService data = ApplicationDataService.getInstance();
        Gateway gateway = data.getGatewayBySerialNumber("20000016");
        // Exports to a file directly, without the share flow, while the same serial is still in
        // the database.
        String file = new String(Files.readAllBytes(ExportUtils.exportSite(gateway.getSite(), RuntimeEnvironment.getApplication()).toPath()), StandardCharsets.UTF_8);
        int sites = data.getAvailableSites().size();

        ImportDataActivity importer = open(file);
        // A known serial makes the importer ask first, and the question covers both user settings
        // and overwriting the device.
        assertTrue(question().toString(), question().containsAll(List.of(importer.getString(R.string.str_import_user_settings_q),
                importer.getString(R.string.str_msg_overwrite_on_import_zeptrion))));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle(300);
        // Declining keeps the existing gateway row, seen by its unchanged id, and adds no site.
        assertEquals(gateway.getId(), data.getGatewayBySerialNumber("20000016").getId());
        assertEquals(sites, data.getAvailableSites().size());
        // Even after declining, the importer still opens MainActivity.
        mainAfter(importer);

        // The same file again; open registers new content for the same URI.
        importer = open(file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
        Gateway imported = data.getGatewayBySerialNumber("20000016");
        // Accepting replaces the gateway with a new row, yet the site count stays the same, so the
        // import adds no site.
        assertNotEquals(gateway.getId(), imported.getId());
        assertEquals(sites, data.getAvailableSites().size());
        mainAfter(importer);
        // The started MainActivity shows the imported gateway's site as the active one.
        assertEquals(imported.getSiteId(), data.getActiveSite().getId());
    }

    @Test
    public void fileThatIsNoSiteLeavesTheDataAsItWas() {
        AppTestSupport.start();
        ApplicationDataService data = ApplicationDataService.getInstance();
        int sites = data.getAvailableSites().size();
        // The three cases are an empty file, valid JSON of another class, and a site cut off
        // inside its gateways array.
        for (String file : new String[]{"", "{\"class\" : \"Room\", \"title\" : \"Office\"}", "{\"class\" : \"Site\", \"gateways\" : [{"}) {
            ImportDataActivity importer = open(file);
            // The importer still moves on to MainActivity, but without an imported site id; the -1
            // default shows that the extra is absent.
            assertEquals(-1, shadowOf(importer).getNextStartedActivity().getLongExtra(MainActivity.BUNDLE_IMPORTED_SITE_ID, -1));
            // Nothing partial is kept: the site count is unchanged after every case.
            assertEquals(sites, data.getAvailableSites().size());
        }
    }

    private static ImportDataActivity open(String content) {
        // Every call uses this one URI, so each open registers its new content for it before the
        // importer reads.
        Uri attachment = Uri.parse("content://mail.test/attachment/site.fezep");
        // like a mail app's stream, it tells nothing of the bytes still to come
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(attachment,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public synchronized int available() {
                        // An importer that sized its read from available() would get no bytes
                        // here, so this checks that the import reads to the end of the stream.
                        return 0;
                    }
                });
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/octet-stream");
        assertEquals(ImportDataActivity.class.getName(), view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        // setup runs the activity through create, start and resume, so the import and any dialog
        // start before the idle.
        ImportDataActivity importer = Robolectric.buildActivity(ImportDataActivity.class, view).setup().get();
        AppTestSupport.idle(300);
        return importer;
    }

    private static MainActivity mainAfter(ImportDataActivity importer) {
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the importer's intent hands it the extras, such as the
        // imported site id, that it acts on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        AppTestSupport.idle(1000);
        return main;
    }

    private static List<String> question() {
        // Reads every text in the newest dialog's window, including its title, message and
        // buttons.
        return AppTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void addScene(Site site, String title, String consumer, int command) {
        ApplicationDataService data = ApplicationDataService.getInstance();
        Scene scene = new Scene();
        scene.setTitle(title);
        scene.setSiteId(site.getId());
        // The scene is inserted first so it has an id before the actions refer to it.
        data.insertScene(scene);
        for (Switch s : data.getAvailableSwitches(site)) {
            // Every consumer of the site with this title gets an action with the command, so
            // consumers sharing a title would each get one.
            if (s.getTitle().equals(consumer)) {
                Action action = new Action(s, command);
                action.setSceneId(scene.getId());
                data.insertAction(action);
            }
        }
    }

    private static String describe(Site site) {
        ApplicationDataService data = ApplicationDataService.getInstance();
        List<String> out = new ArrayList<>();
        out.add("site " + site.getTitle());
        for (Room room : data.getAvailableRooms(site.getId())) out.add("room " + room.getTitle());
        for (Gateway gateway : data.getAvailableGateways(site)) {
            out.add("device " + gateway.getSerialNumber() + " " + gateway.getTitle());
            // A consumer without a room prints "in null", so a lost room assignment still shows up
            // as a difference.
            for (Switch s : data.getAvailableSwitches(gateway)) out.add("consumer " + s.getTitle() + " in " + (s.getRoom() == null ? null : s.getRoom().getTitle()) + " type " + s.getType());
        }
        for (Scene scene : data.getAvailableScenesForSite(site.getId())) {
            List<String> actions = new ArrayList<>();
            for (Action action : data.getActionsForScene(scene.getId())) actions.add(action.getActionObject().getTitle() + " " + action.getCommand());
            out.add("scene " + scene.getTitle() + " " + actions);
        }
        // Sorting makes the result independent of the order in which the queries return rows.
        Collections.sort(out);
        return String.join("\n", out);
    }
}
