package ch.feller.common.communication.knx;

import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.FetchedItemsViewFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxGatewayActionsTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void refreshSiteDataReadsTheGatewayAgainAndDeleteRemovesIt() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        long id = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getId();
        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showConfigurationRemoveGateway", false), false);
        AppTestSupport.idle(500);
        FetchedItemsViewFragment list = (FetchedItemsViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showConfigurationRemoveGateway");
        AppTestSupport.click(list.getPullToRefresh(), "KNX Gateway");

        gateway.function("Light").name = "Lamp";
        list.handleNamedAction("STR_REFRESH_SITE_DATA");
        AppTestSupport.waitFor(() -> KnxDiscoveryTest.sw(gateway, "Lamp") != null && "Lamp".equals(KnxDiscoveryTest.sw(gateway, "Lamp").getTitle()), 30000);

        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setOrder(1);
        list.onOptionsItemSelected(delete);
        AppTestSupport.idle(300);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(500);
        assertNull(ApplicationDataService.getInstance().getGatewayById(id));
    }
}
