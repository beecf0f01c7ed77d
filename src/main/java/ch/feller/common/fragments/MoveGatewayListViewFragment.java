/*
 * Handles the screen where gateways are dragged between site rows, plus an options menu that opens
 * the new-site, manage-sites and new-gateway screens. After a drag ends, onMoveStop walks the list
 * from top to bottom and saves each gateway with its new order and site. When a gateway has
 * changed site, it remembers that gateway and its previous site in undo fields and shows a
 * confirmation dialog that targets this fragment. onDialogDismissed then uses those fields to put
 * the gateway back on its old site, calls moveGatewayToSite only if OK was pressed, and clears the
 * fields.
 */
package ch.feller.common.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.settings.SettingsManager;

public class MoveGatewayListViewFragment extends FetchedItemsViewFragment
{
    /**
     * onMoveStop sets this field and the next one and onDialogDismissed reads them; zero means
     * nothing to undo, and if several gateways changed site only the last one found is kept.
     */
    private long undoGatewayId;
    private long undoSiteId;
    private Menu optionsMenu;

    /* Callback Methods
     * _____________________________________________________________________________________________
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.move_gateways, menu);
        optionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The new-gateway item is enabled only when discovery is turned off in the settings.
        boolean discoveryEnabled = !SettingsManager.getInstance().isDiscoveryDisabled();
        MenuItem newGatewayItem = menu.findItem(R.id.menu_new_gateway);
        if(newGatewayItem!=null)
        {
            newGatewayItem.setEnabled(!discoveryEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isConsumed = false;

        int itemId = item.getItemId();
        // Each menu choice builds a ClickableItemTag whose identifier string picks the target
        // screen, then hands it to a new ItemClickListener.
        if (itemId == R.id.menu_add)
        {
            ClickableItemTag siteItemTag = new ClickableItemTag(getString(R.string.str_new_site), "showItemTitle", true);
            siteItemTag.setEntity(Entity.SITE.getValue());
            new ItemClickListener(getMainActivity(), this, false).handleClickableItemTag(siteItemTag);
            isConsumed = true;
        }
        else if (itemId == R.id.menu_manage_sites)
        {
            ClickableItemTag manageItemTag = new ClickableItemTag(getString(R.string.str_manage_sites), "showSitesForConfiguration", true);
            new ItemClickListener(getMainActivity(), this, false).handleClickableItemTag(manageItemTag);
            isConsumed = true;
        }
        else if (itemId == R.id.menu_new_gateway)
        {
            ClickableItemTag manageItemTag = new ClickableItemTag(getString(R.string.str_new_gateway), "showConfigurationAddGateway", true);
            new ItemClickListener(getMainActivity(), this, false).handleClickableItemTag(manageItemTag);
            isConsumed = true;
        }

        // Choices not handled here go to the superclass.
        return (isConsumed) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the sequence of gateways and asks for confirmation when a gateway was moved to another site.
     *
     */
    public void onMoveStop()
    {
        // Runs only for the "showGateways" list, and not when CommonApplication.isZeptrion() is
        // true.
        if (getClickableItemTag().getIdentifier().equals("showGateways") && !CommonApplication.isZeptrion())
        {
            long gatewaySiteId = 0;
            undoGatewayId = 0;
            undoSiteId = 0;

            int order = 0;
            boolean moved = false;

            // Site rows come before their gateways, so each site row sets the site that the
            // gateways below it belong to; gateways above the first site row get site id 0.
            for (CommonMenuItem commonMenuItem : listItems)
            {
                if (commonMenuItem.getEntity().equals(Entity.SITE.getValue()))
                {
                    gatewaySiteId = commonMenuItem.getItemId();
                    order = 0;
                }
                else if (commonMenuItem.getEntity().equals(Entity.GATEWAY.getValue()))
                {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(commonMenuItem.getItemId());
                    // Order counts from zero within each site: in the list Site A, G1, G2, Site B,
                    // G3, the gateways G1 and G2 get orders 0 and 1, and G3 gets order 0.
                    gateway.setOrder(order++);

                    // A gateway whose stored site differs from the site row above it was dragged;
                    // its old site is saved for undo before the new one is set.
                    if (gateway.getSiteId() != gatewaySiteId)
                    {
                        undoGatewayId = gateway.getId();
                        undoSiteId = gateway.getSiteId();

                        gateway.setSiteId(gatewaySiteId);
                        moved = true;
                    }

                    // Every gateway is saved even if nothing about it changed, so the new order is
                    // stored for all of them.
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }

            if (moved)
            {
                String title = getString(R.string.str_gateways_knx);
                String message = getString(R.string.str_msg_move_gateways_confirmation);
                String negativeText = getString(R.string.str_cancel);
                String neutralText = null;
                String positiveText = getString(R.string.str_ok);

                SimpleDialogFragment confirmationFragment = SimpleDialogFragment.newInstance(title, message, negativeText, neutralText, positiveText);
                // The string resource id doubles as the request code, and onDialogDismissed
                // matches on it to know which dialog was closed.
                confirmationFragment.setTargetFragment(MoveGatewayListViewFragment.this, R.string.str_msg_move_gateways_confirmation);
                confirmationFragment.getArguments().putString("entity", Entity.GATEWAY.getValue());
                confirmationFragment.show(getFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    @Override
    public void onDialogDismissed(Fragment fragment, int targetRequestCode, int buttonPressed)
    {
        if (targetRequestCode == R.string.str_msg_move_gateways_confirmation)
        {
            // Nothing is undone if the gateway id or the old site id is zero, so a gateway that
            // came from site 0 is not restored.
            if (undoGatewayId > 0 && undoSiteId > 0)
            {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(undoGatewayId);
                // Still the site the gateway was dragged to, because onMoveStop saved that site.
                long fromSiteId = gateway.getSiteId();

                // The gateway is put back on its old site whatever button was pressed; on Cancel
                // this undoes the move.
                gateway.setSiteId(undoSiteId);
                ApplicationDataService.getInstance().updateGateway(gateway);

                if (buttonPressed == AlertDialog.BUTTON_POSITIVE)
                {
                    // On OK the gateway, now back on its old site, is passed with the site it was
                    // dragged to, and the sidebar is then rebuilt to show the change.
                    ApplicationDataService.getInstance().moveGatewayToSite(gateway, fromSiteId);
                    // update sidebar menu
                    getMainActivity().populateSidebarMenu();
                }

                // The list is reloaded from the saved data on both OK and Cancel.
                refreshData();
                // Clearing both fields makes a later dismissal of the same dialog do nothing.
                undoGatewayId = 0;
                undoSiteId = 0;
            }
        }
    }
}
