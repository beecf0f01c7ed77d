/*
 * Checks that the contact action on the info screen starts a mail with the KNX contact subject and
 * two attachments named after the site id: the site export as .feknx and the gateway info as
 * .json. The test syncs a gateway, opens the "showInfo" screen, clicks the contact row, then taps
 * the big icon on the "showInfoContact" fragment. The mail intent is the EXTRA_INTENT of the
 * activity that gets started.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxContactMailTest {
    private final KnxGatewayStandIn gateway = new KnxGatewayStandIn();

    @After
    public void stop() throws Exception {
        gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void contactMailCarriesTheSiteAndTheGatewayInfo() throws Exception {
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        // Serials are stored in lower case, so the lookup uses the lower-case form.
        long site = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getSiteId();
        activity.getFragmentHelper().showFragment(null, new ClickableItemTag(null, "showInfo", false), true);
        AppTestSupport.idle(500);
        AppTestSupport.click(activity.findViewById(R.id.container), activity.getString(R.string.str_contact));
        AppTestSupport.idle(500);
        activity.getSupportFragmentManager().findFragmentByTag("showInfoContact").getView().findViewById(R.id.big_icon).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.str_mail_contact_subject_knx), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The order of the attachments is fixed: the site export comes first, then the gateway
        // info.
        assertEquals("content://ch.feller.knx.fileprovider/export/KnxSiteInfo_" + site + ".feknx", files.get(0).toString());
        assertEquals("content://ch.feller.knx.fileprovider/export/KnxGatewayInfo_" + site + ".json", files.get(1).toString());
        // The provider URI's path is resolved under the app's files directory to read the gateway
        // info that was written.
        String info = new String(Files.readAllBytes(new File(activity.getFilesDir(), files.get(1).getPath()).toPath()), StandardCharsets.UTF_8);
        // The gateway info holds the serial number as an array of numbers, not as the spaced text.
        assertTrue(info, info.contains("\"SerialNumber\":[0,197,16,32,48,64]"));
    }
}
