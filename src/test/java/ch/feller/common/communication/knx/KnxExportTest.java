/*
 * Exports the synced site from the sites-for-export screen and takes the file from the share
 * intent. It then stops the gateway, restarts the app, and opens the file through an ACTION_VIEW
 * intent handled by ImportDataActivity. The test passes only if the imported app lists the same
 * consumers, in the same order, as before the export.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.ImportDataActivity;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.ListViewFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxExportTest {
    private final KnxGatewayStandIn gateway = new KnxGatewayStandIn();

    @After
    public void stop() throws Exception {
        gateway.stop();
        AppTestSupport.reset();
    }

    /**
     * Builds one line per switch, of the form "site serial title room", in the order the data
     * service returns them. The final assertEquals compares the lists in order, so the import has
     * to keep that order.
     */
    private static List<String> consumers() {
        List<String> out = new ArrayList<>();
        for (Site site : ApplicationDataService.getInstance().getRealSites()) {
            for (Gateway g : ApplicationDataService.getInstance().getAvailableGateways(site)) {
                for (Switch s : ApplicationDataService.getInstance().getAvailableSwitches(g)) out.add(site.getTitle() + " " + g.getSerialNumber() + " " + s.getTitle() + " " + s.getRoom().getTitle());
            }
        }
        return out;
    }

    @Test
    public void exportedSiteImportsIntoAFreshApp() throws Exception {
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        Site site = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getSite();
        List<String> exported = consumers();
        activity.getFragmentHelper().showFragment(null, new ClickableItemTag(null, "showSitesForExport", false), true);
        AppTestSupport.idle(500);
        ListViewFragment list = (ListViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showSitesForExport");
        // Selects the site's row in the list; the apply item on the next line then runs the
        // export.
        AppTestSupport.click(list.getPullToRefresh(), site.getTitle());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The export file is named after the site id.
        assertEquals("content://ch.feller.knx.fileprovider/export/KnxSiteInfo_" + site.getId() + ".feknx", uri.toString());
        byte[] file = Files.readAllBytes(new File(activity.getFilesDir(), uri.getPath()).toPath());

        // With the gateway stopped, the imported app cannot fetch consumers over the network, so
        // everything compared afterwards has to come from the file.
        gateway.stop();
        AppTestSupport.restartApp();
        Uri attachment = Uri.parse("content://mail.test/attachment/site.feknx");
        // Serves the exported bytes at a content URI, the way a mail app would hand over an
        // attachment.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(attachment, new ByteArrayInputStream(file));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, "application/octet-stream");
        // Checks that the manifest sends an octet-stream view intent to ImportDataActivity before
        // the activity is launched with it.
        assertEquals(ImportDataActivity.class.getName(), view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        Robolectric.buildActivity(ImportDataActivity.class, view).setup();
        AppTestSupport.idle(300);
        assertEquals(exported, consumers());
    }
}
