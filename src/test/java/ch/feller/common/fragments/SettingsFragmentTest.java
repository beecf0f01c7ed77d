/*
 * Checks the user settings screen's demo-site option and its two reset actions through the UiSteps
 * helpers. The results are read back from the data service, the settings manager and the default
 * shared preferences. Only the last test creates a device, so stopDevice() skips a null field.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private ZeptrionStandIn device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    @Test
    public void demoSiteSettingHidesTheDemoSite() {
        MainActivity activity = AppTestSupport.start();
        UiSteps.drawer(activity, "User settings");
        UiSteps.row(activity.findViewById(R.id.container), "Demo site");
        assertEquals(0, UiSteps.dialog(activity, "RadioButtonsDialogFragment").getListView().getCheckedItemPosition());
        UiSteps.choose(activity, "No");

        assertFalse(SettingsManager.getInstance().isDemoSiteShown());
        assertNull(ApplicationDataService.getInstance().getActiveSite());
        assertFalse(AppTestSupport.texts(activity.findViewById(R.id.navigation_drawer)).contains("Demo site"));
        String rows = UiSteps.rows(activity.findViewById(R.id.container)).toString();
        assertTrue(rows, rows.contains("Demo site, No"));
    }

    @Test
    public void resetDemoSiteRestoresItsContent() {
        MainActivity activity = AppTestSupport.start();
        Site demo = ApplicationDataService.getInstance().getActiveSite();
        for (Switch s : ApplicationDataService.getInstance().getAvailableSwitches(demo)) {
            if (s.getTitle().equals("Kitchen light")) ApplicationDataService.getInstance().deleteSwitch(s);
        }
        UiSteps.drawer(activity, "User settings");
        UiSteps.row(activity.findViewById(R.id.container), "Reset demo site");
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_POSITIVE);

        assertNull(ApplicationDataService.getInstance().getSiteById(demo.getId()));
        UiSteps.drawer(activity, "Demo site");
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container)).contains("Kitchen light"), 5000);
    }

    @Test
    public void resetUserSettingsNeedsTwoConfirmationsThenDeletesAllAndDiscoversAgain() throws Exception {
        device = new ZeptrionStandIn("--addr", "127.0.0.3", "--serial", "20000018", "--ch1", "Desk,Office,1");
        MainActivity activity = AppTestSupport.startWithDevices(device);
        Gateway before = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000018");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // This stored preference lets the reset be shown to clear shared preferences as well.
        prefs.edit().putInt("NumberOfButtonsForBlinds", 1).apply();

        UiSteps.drawer(activity, "User settings");
        UiSteps.row(activity.findViewById(R.id.container), "Reset settings");
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_POSITIVE);
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(ApplicationDataService.getInstance().getGatewayById(before.getId()));

        UiSteps.row(activity.findViewById(R.id.container), "Reset settings");
        // With both dialogs confirmed, the site, the gateway and the planted preference are gone.
        // The accepted licence survives, and exactly one demo site is recreated. Discovery then
        // finds the device again and puts it on a non-demo site, which may take up to 30 seconds.
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_POSITIVE);
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertNull(ApplicationDataService.getInstance().getSiteById(before.getSiteId()));
        assertNull(ApplicationDataService.getInstance().getGatewayById(before.getId()));
        assertFalse(prefs.contains("NumberOfButtonsForBlinds"));
        assertTrue(SettingsManager.getInstance().isLicenceAgreementAccepted());
        assertEquals(1, ApplicationDataService.getInstance().getDemoSites().size());
        AppTestSupport.waitFor(() -> {
            Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000018");
            return g != null && g.getSite() != null && !g.getSite().isDemoSite();
        }, 30000);
    }
}
