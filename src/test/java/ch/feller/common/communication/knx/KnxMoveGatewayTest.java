/*
 * Checks that dragging a gateway row under another site moves the gateway, together with its
 * rooms, to that site. After discovery and sync, a second site, "Office", is inserted and the
 * gateway list is opened. The test drives the list adapter the way a drag does, ends the move, and
 * confirms the dialog that appears. It then checks the gateway's site id and the rooms listed for
 * Office.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.ListViewAdapter;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Site;
import ch.feller.common.fragments.MoveGatewayListViewFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxMoveGatewayTest {
    /**
     * Null until the test creates it, which is why the teardown guards the stop call.
     */
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    @Test
    public void gatewayDraggedUnderAnotherSiteMovesThereWithItsRooms() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        ApplicationDataService data = ApplicationDataService.getInstance();
        Site office = new Site();
        office.setTitle("Office");
        // The site is inserted directly into the data service; office.getId() is read after the
        // insert and compared with the gateway's site id at the end.
        data.insertSite(office);

        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showGateways", false), false);
        AppTestSupport.idle(500);
        MoveGatewayListViewFragment list = (MoveGatewayListViewFragment) activity.getSupportFragmentManager().findFragmentByTag("showGateways");
        // Both the new site and the gateway row must be listed before the drag, or the swaps below
        // would move other rows.
        assertTrue(AppTestSupport.texts(list.getView()).containsAll(List.of("Office", "KNX Gateway")));
        ListAdapter a = list.getPullToRefresh().getAdapter();
        // The list view may wrap its adapter in a HeaderViewListAdapter; unwrapping reaches the
        // ListViewAdapter, which has swapElements and onMoveStop.
        ListViewAdapter adapter = (ListViewAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
        // drag the gateway row down, past the rows below it, to the end of the list as the list view does
        for (int i = 1; i + 1 < adapter.getCount(); i++) adapter.swapElements(i, i + 1);
        // Ending the move is what brings up the confirmation dialog looked up next; without it,
        // findFragmentByTag would return null.
        adapter.onMoveStop();
        AppTestSupport.idle(300);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        // The dialog's message argument must be the move confirmation text, which shows the drop
        // was taken as a move of the gateway.
        assertEquals(activity.getString(R.string.str_msg_move_gateways_confirmation), confirm.getArguments().getString("message"));
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(500);

        Gateway g = data.getGatewayBySerialNumber("00 c5 10 20 30 40");
        assertEquals(office.getId(), g.getSiteId());
        List<String> rooms = new ArrayList<>();
        for (Room r : data.getAvailableRooms(office.getId())) rooms.add(r.getTitle());
        // containsAll rather than equality, so extra rooms in the Office site do not fail the
        // test.
        assertTrue(rooms.containsAll(List.of("Living", "Bedroom")));
    }
}
