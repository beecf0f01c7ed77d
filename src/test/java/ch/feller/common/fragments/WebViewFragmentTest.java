/*
 * Covers the screens built on WebViewFragment: the terms page that holds back discovery until it
 * is accepted, the info pages and their link handling, the scene help, and the hidden developer
 * page. Page contents are read with UiSteps.page, and screens are found by the tag they were shown
 * under. Only the first test creates a device, so the @After method skips a null field.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    private ZeptrionStandIn device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    @Test
    public void discoveredDeviceWaitsForTheTermsToBeAccepted() throws Exception {
        device = new ZeptrionStandIn("--addr", "127.0.0.2", "--serial", "20000017", "--ch1", "Desk,Office,1");
        device.start(80);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept") != null, 20000);
        assertTrue(UiSteps.page(activity, "showTermsOfUseWithAccept").contains("Terms of use"));
        // After a second of idling, the device may already be known, but it must not be on a site,
        // and no real site may exist.
        AppTestSupport.idle(1000);
        Gateway found = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000017");
        assertTrue(found == null || found.getSite() == null);
        assertTrue(ApplicationDataService.getInstance().getRealSites().isEmpty());

        ((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept")).onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        assertTrue(SettingsManager.getInstance().isLicenceAgreementAccepted());
        AppTestSupport.waitFor(() -> {
            Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000017");
            return g != null && g.getSite() != null && !g.getSite().isDemoSite();
        }, 30000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept"));
    }

    @Test
    public void infoPagesShowTheirTextAndLinksLeaveTheApp() {
        MainActivity activity = AppTestSupport.start();
        UiSteps.drawer(activity, "Info");
        // The info list holds exactly these four entries, in this order.
        assertEquals(List.of("Help", "Contact", "Recommend", "Terms of use"), AppTestSupport.texts(activity.findViewById(R.id.container)));
        UiSteps.row(activity.findViewById(R.id.container), "Terms of use");
        assertTrue(UiSteps.page(activity, "showTermsOfUseWithAccept").contains("Terms of use"));
        ((WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showTermsOfUseWithAccept")).dismiss();
        AppTestSupport.idle(500);
        UiSteps.row(activity.findViewById(R.id.container), "Contact");
        assertTrue(UiSteps.page(activity, "showInfoContact").contains("<h3>Contact</h3>"));
        activity.onBackPressed();
        AppTestSupport.idle(500);

        UiSteps.row(activity.findViewById(R.id.container), "Help");
        assertEquals("showInfoScenes", UiSteps.top(activity));
        String help = UiSteps.page(activity, "showInfoScenes");
        // The help page must have its placeholders filled: the app label followed by a space
        // appears, and no ${ remains.
        assertTrue(help, help.contains("<h3>Help</h3>") && help.contains(activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " ") && !help.contains("${"));
        WebView web = activity.getSupportFragmentManager().findFragmentByTag("showInfoScenes").getView().findViewById(R.id.content);
        // The page's WebViewClient claims a web link by returning true and starts a VIEW intent
        // for that URL outside the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/manual"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/manual", view.getDataString());
        // An asset link instead opens another WebViewFragment, shown as a dialog under the same
        // showInfoScenes tag, with that asset loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/html/otauInfo.html");
        AppTestSupport.idle(500);
        WebViewFragment linked = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showInfoScenes");
        assertTrue(linked.getShowsDialog());
        assertEquals("file:///android_asset/html/otauInfo.html", shadowOf((WebView) linked.getView().findViewById(R.id.content)).getLastLoadedUrl());
    }

    @Test
    public void infoIconOfSceneListOpensSceneHelp() {
        MainActivity activity = AppTestSupport.start();
        UiSteps.drawer(activity, "Scenes");
        // The info icon on the scene's switch list opens the scene help as a dialog.
        UiSteps.row(activity.findViewById(R.id.container), "Comfort");
        assertEquals("showSceneSwitches", UiSteps.top(activity));
        activity.findViewById(R.id.info_icon).performClick();
        AppTestSupport.idle(500);
        assertTrue(UiSteps.page(activity, "showInfoScenes").contains("<h3>Help</h3>"));
        assertTrue(((WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showInfoScenes")).getShowsDialog());
    }

    @Test
    public void tenInfoTapsUnlockTheDiagnosisPage() {
        MainActivity activity = AppTestSupport.start();
        for (int i = 0; i < 9; i++) UiSteps.drawer(activity, "Info");
        assertFalse(AppTestSupport.texts(activity.findViewById(R.id.navigation_drawer)).contains("Developer"));
        UiSteps.drawer(activity, "Info");
        UiSteps.drawer(activity, "Developer");
        // The developer page shows the demo site and the discovery state at once. The discovery
        // line is added later, so the test polls for it for up to 15 seconds.
        String page = UiSteps.page(activity, "showDeveloper");
        assertTrue(page, page.contains("<h2>Demo site (Sites)</h2>") && page.contains("Searching for devices") && page.contains("vpnConnected false"));
        AppTestSupport.waitFor(() -> UiSteps.page(activity, "showDeveloper").contains("Discovery: ip "), 15000);
    }
}
