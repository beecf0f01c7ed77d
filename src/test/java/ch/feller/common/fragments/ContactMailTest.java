/*
 * Checks the two mail paths of the info screen against one ZeptrionStandIn device. The contact
 * entry must start a multi-attachment mail intent to the recipient in str_mail_recipient, carrying
 * one exported site file whose JSON holds the device's serial number. The recommendation entry
 * must start a plain send intent with the zeptrion recommendation subject. The second step reuses
 * the info list and its ListView from the first, so the order of the steps matters.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Site;
import ch.feller.common.tags.ClickableItemTag;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactMailTest {
    /**
     * One channel at its own loopback address; serial 20000017 is used later to look up the
     * gateway and, through it, the site whose id names the export file.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.17", "--serial", "20000017", "--ch1", "Desk,Office,1");

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void contactMailAttachesEachSiteAndRecommendationMailGoesOut() throws Exception {
        MainActivity activity = AppTestSupport.startWithDevices(device);
        Site site = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000017").getSite();
        // Opens the info list through the fragment helper rather than the drawer; the list's
        // fragment is then found by its tag, showInfo.
        activity.getFragmentHelper().showFragment(null, new ClickableItemTag(null, "showInfo", false), true);
        AppTestSupport.idle(500);
        ListView info = ((ListViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showInfo")).getPullToRefresh();
        // Row 1 is the contact entry and pushes the fragment tagged showInfoContact, whose big
        // icon starts the mail.
        info.performItemClick(info.getChildAt(1), 1, 1);
        AppTestSupport.idle(500);
        activity.getSupportFragmentManager().findFragmentByTag("showInfoContact").getView().findViewById(R.id.big_icon).performClick();

        // The started activity carries the mail intent in EXTRA_INTENT, the way a chooser wraps
        // it, so the mail's own action, type and extras are read from there.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{activity.getString(R.string.str_mail_recipient)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // With one site there is exactly one attachment, named from the site id, for example
        // ZeptrionSiteInfo_3.fezep for site 3, under the provider's export path.
        assertEquals("content://ch.feller.zeptrion.fileprovider/export/ZeptrionSiteInfo_" + site.getId() + ".fezep", files.get(0).toString());
        // The URI path (/export/...) is resolved against the app's files directory to read back
        // the exported content as UTF-8.
        String file = new String(Files.readAllBytes(new File(activity.getFilesDir(), files.get(0).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("\"serialNumber\" : \"20000017\""));

        // Going back shows the info list again, so the ListView captured earlier can be clicked
        // once more.
        activity.onBackPressed();
        AppTestSupport.idle(500);
        // Row 2 is the recommendation entry, which sends a single mail with a subject instead of
        // attachments.
        info.performItemClick(info.getChildAt(2), 2, 2);
        Intent recommend = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, recommend.getAction());
        assertEquals(activity.getString(R.string.str_mail_recommendation_subject_zeptrion), recommend.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
