/*
 * Exercises the gateway list screen from start to finish. A site is added through the list's add
 * menu and the title screen, then checked in the data service and in the list's visible texts.
 * Next a local KnxGatewayStandIn is started and added by address through the new-gateway screen.
 * The test waits until the data service holds that gateway under a real site and carries the name
 * the gateway was started with.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxGatewayListTest {
    /**
     * Stays null until the second half of the test creates it, so the teardown checks for null
     * before stopping it.
     */
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    /**
     * Returns null when no fragment has that tag, and the cast throws if the tagged fragment is
     * not a CommonFragment.
     */
    private static CommonFragment screen(MainActivity activity, String identifier) {
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag(identifier);
    }

    @Test
    public void siteMadeFromTheGatewayListShowsThereAndNewGatewayIsFoundByAddress() throws Exception {
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);
        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showGateways", false), false);
        AppTestSupport.idle(500);
        screen(activity, "showGateways").onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        AppTestSupport.idle(500);
        AppTestSupport.typeAndApply(screen(activity, "showItemTitle"), "Office");
        // The site typed in must be the first real site; if the title screen stored nothing,
        // get(0) would throw instead of failing the assertion.
        assertEquals("Office", ApplicationDataService.getInstance().getRealSites().get(0).getTitle());
        assertTrue(AppTestSupport.texts(screen(activity, "showGateways").getView()).contains("Office"));

        gateway = new KnxGatewayStandIn("--name", "Office KNX");
        gateway.start();
        screen(activity, "showGateways").onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_gateway));
        AppTestSupport.idle(500);
        AppTestSupport.typeAndApply(screen(activity, "showConfigurationAddGateway"), "127.0.0.9");
        // Adding by address completes asynchronously, so this polls for up to 30 seconds until the
        // gateway exists, has a site, and that site is not the demo site.
        AppTestSupport.waitFor(() -> {
            Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40");
            return g != null && g.getSite() != null && !g.getSite().isDemoSite();
        }, 30000);
        // The expected title is the name passed when the gateway was started, not anything typed
        // in the app.
        assertEquals("Office KNX", ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getTitle());
    }
}
