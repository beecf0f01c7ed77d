/*
 * Shows the access points (BSSIDs) that the network's gateway reports for the network's SSID, lets
 * the user pick one, and stores the pick as the network's MAC address. refresh asks the Zeptrion
 * synchronization manager for the list. Its callback builds menu items, sorts them by signal
 * strength, appends an automatic entry and a footer, then installs or updates the adapter. Both
 * refresh and onItemClick look up the network by the item id of clickableItemTag, so that tag must
 * be set before either runs.
 */
package ch.feller.common.fragments;

import android.view.View;
import android.widget.AdapterView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Network;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.utils.data.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BssidFragment extends ListViewFragment
{
    @Override
    public boolean refresh()
    {
        final Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());
        ZeptrionSynchronizationManager zeptrionSynchronizationManager = (ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance();
        // The gateway and the network title, passed as the SSID, choose which access points are
        // requested; the answer arrives later in the listener below.
        zeptrionSynchronizationManager.requestBssidsForGatewayAndSsid(network.getGateway(), network.getTitle(), new ZeptrionSynchronizationManager.RequestBssidsCompletionListener()
        {
            @Override
            public void onCompletion(List<Map> result, Error error)
            {
                // A null result leaves this list empty, so only the automatic and footer items are
                // shown.
                List<CommonMenuItem> items = new ArrayList<CommonMenuItem>();
                if (result != null)
                {
                    for (Map bssidMap : result)
                    {
                        String ssid = (String) bssidMap.get("ssid");
                        String bssid = (String) bssidMap.get("bssid");
                        // The unboxing assumes every map carries an Integer under "rssi".
                        int rssi = (Integer) bssidMap.get("rssi");
                        CommonMenuItem item = new CommonMenuItem();
                        item.setLayoutId(R.layout.list_item_gateway);
                        item.setTitle(ssid);
                        item.setSubtitle(bssid);
                        item.setValue(bssid);
                        // Only an exact match between the stored MAC address and this BSSID marks
                        // the row as selected.
                        item.setSelected(network.getMacAddress() != null && network.getMacAddress().equals(bssid));
                        item.setSymbol(Network.symbolForRssi(rssi));
                        item.setSymbolColor(Network.symbolColorForRssi(rssi));
                        // -1000 and 0 mean the signal strength is unknown
                        if (rssi != -1000 && rssi != 0)
                        {
                            item.setSymbolTitle(rssi + "dBm");
                        }
                        else
                        {
                            item.setSymbolTitle(null);
                        }
                        items.add(item);
                    }
                    // Sorting compares the number in the "dBm" label, strongest first: "-45dBm"
                    // comes before "-60dBm", and "-60dBm" comes before "-100dBm".
                    Collections.sort(items, new Comparator<CommonMenuItem>()
                    {
                        @Override
                        public int compare(CommonMenuItem lhs, CommonMenuItem rhs)
                        {
                            String lhsTitle = lhs.getSymbolTitle();
                            String rhsTitle = rhs.getSymbolTitle();
                            // Items without a signal strength go last
                            if (lhsTitle == null || rhsTitle == null)
                            {
                                return lhsTitle == null ? (rhsTitle == null ? 0 : 1) : -1;
                            }
                            // Cutting off the three characters of "dBm" gives back the number,
                            // e.g. "-60dBm" yields -60.
                            int lhsRssi = Integer.parseInt(lhsTitle.substring(0, lhsTitle.length() - 3));
                            int rhsRssi = Integer.parseInt(rhsTitle.substring(0, rhsTitle.length() - 3));
                            return lhsRssi > rhsRssi ? -1 : (lhsRssi < rhsRssi ? 1 : 0);
                        }
                    });
                }
                // This is added after the sort, so the automatic entry always comes after the
                // access points.
                CommonMenuItem automaticItem = new CommonMenuItem();
                automaticItem.setLayoutId(R.layout.list_item_gateway);
                automaticItem.setTitle("STR_AUTOMATIC");
                automaticItem.setValue("STR_AUTOMATIC");
                automaticItem.setSelected("STR_AUTOMATIC".equals(network.getMacAddress()));
                items.add(automaticItem);

                CommonMenuItem footerItem = new CommonMenuItem();
                footerItem.setLayoutId(R.layout.list_item_footer);
                footerItem.setTitle("STR_MSG_BSSID_FOOTER");
                items.add(footerItem);
                // With no stored MAC address, the first entry is chosen and saved: the strongest
                // access point, or the automatic entry when no access points came back.
                if (network.getMacAddress() == null || network.getMacAddress().length() == 0)
                {
                    network.setMacAddress(items.get(0).getValue());
                    ApplicationDataService.getInstance().updateNetwork(network);
                    items.get(0).setSelected(true);
                }
                // The first load creates the adapter; later loads hand the new items to the
                // existing one.
                listItems = items;
                if (adapter == null)
                {
                    setAdapter();
                }
                else
                {
                    adapter.setItems(listItems);
                    adapter.notifyDataSetChanged();
                }
                setRefreshing(false);
            }
        });
        // This returns before the callback runs; the callback clears the refreshing state.
        return true;
    }

    @Override
    public void refreshData()
    {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final CommonMenuItem item = listItems.get(position);
        Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());
        // The stored value is either a BSSID or STR_AUTOMATIC, taken from the tapped row's value.
        network.setMacAddress(item.getValue());
        getMainActivity().onBackPressed();
        // The broadcast carries the network entity and id so that listeners can reload that
        // network.
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.NETWORK.getValue(), network.getId(), getContext());
    }
}
