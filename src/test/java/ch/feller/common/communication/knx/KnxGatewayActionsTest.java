/*
 * Drives the gateway actions in the Configuration area as a user would, against a synced
 * KnxGatewayStandIn. "Refresh site data" picks up a renamed function, "Deactivate" stores an
 * inactive state that lasts through an app restart, and "Delete" removes the gateway once
 * confirmed. The steps run in one order because each one depends on the gateway selected in the
 * list and on the state left by the step before.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.FetchedItemsViewFragment;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxGatewayActionsTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    /** Opens the gateway list with the gateway actions as a user does: Configuration, then its Delete row. */
    private static FetchedItemsViewFragment gatewayActions(MainActivity activity) {
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        UiSteps.row(activity.findViewById(R.id.container), activity.getString(R.string.str_delete));
        return (FetchedItemsViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showConfigurationRemoveGateway");
    }

    /** Picks the action with the title from the screen's options menu. */
    private static void menuAction(MainActivity activity, String title) {
        // Rebuilding the menu lets it show the actions for the current selection before the titles
        // are searched.
        activity.invalidateOptionsMenu();
        AppTestSupport.idle(200);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        // Fails the test with the missing title instead of quietly going on.
        throw new AssertionError("no action " + title);
    }

    @Test
    public void refreshSiteDataReadsTheGatewayAgainDeactivateLastsARestartAndDeleteRemovesIt() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        // The id is kept because the gateway is looked up again after the restart and after the
        // deletion.
        long id = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getId();
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        List<String> rows = UiSteps.rows(activity.findViewById(R.id.container));
        assertTrue(rows.toString(), rows.contains(activity.getString(R.string.str_gateways_knx)));
        // The configuration list offers KNX gateways and none of the device-only entries.
        for (int deviceOnly : new int[]{R.string.str_search_and_configure_device, R.string.str_gateways_zeptrion, R.string.str_front_set, R.string.str_system_check}) {
            assertFalse(rows.toString(), rows.contains(activity.getString(deviceOnly)));
        }
        FetchedItemsViewFragment list = gatewayActions(activity);
        AppTestSupport.click(list.getPullToRefresh(), "KNX Gateway");

        // Renaming the function on the gateway side means only a real reread can bring the new
        // title into the app. sw finds the switch by the renamed function's address.
        gateway.function("Light").name = "Lamp";
        menuAction(activity, activity.getString(R.string.str_refresh_site_data));
        AppTestSupport.waitFor(() -> KnxDiscoveryTest.sw(gateway, "Lamp") != null && "Lamp".equals(KnxDiscoveryTest.sw(gateway, "Lamp").getTitle()), 30000);

        menuAction(activity, activity.getString(R.string.str_deactivate));
        // The gateway's row shows the inactive prefix once deactivation is stored.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(list.getView()).stream().anyMatch(t -> t.startsWith(activity.getString(R.string.str_inactive))), 5000);
        AppTestSupport.restartApp(true);
        MainActivity restarted = AppTestSupport.start();
        // The gateway is still inactive after the restart, so the state was persisted.
        assertEquals(0, ApplicationDataService.getInstance().getGatewayById(id).getActive());

        // After the restart, the gateway has to be selected again before the delete action applies
        // to it.
        AppTestSupport.click(gatewayActions(restarted).getPullToRefresh(), "KNX Gateway");
        menuAction(restarted, restarted.getString(R.string.str_delete));
        AppTestSupport.idle(300);
        // Delete asks for confirmation in a SimpleDialogFragment, and the positive button confirms
        // it.
        DialogFragment confirm = (DialogFragment) restarted.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(500);
        // After confirmation the id no longer finds a stored gateway.
        assertNull(ApplicationDataService.getInstance().getGatewayById(id));
    }
}
