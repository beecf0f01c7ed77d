/*
 * Shows a list of gateways that the user can multi-select to delete, activate, deactivate, set a
 * front on or reload site data, and runs the firmware-update flow for gateways. Checked rows are
 * turned back into data objects by position through listItems, using each item's entity and item
 * id, so listItems must stay aligned with the list's adapter. A firmware update goes from
 * handleFirmwareRefresh, which filters gateways and checks preconditions, to startFirmwareRefresh
 * for confirmation, to performFirmwareRefresh, which sends the requests.
 * addFirmwareUpdateFooterText builds the footer and sets the close and apply buttons from gateway
 * firmware states. On the firmware-update screen, handleFirmwareRefreshClose resets those states
 * when the fragment is destroyed.
 */
package ch.feller.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class FetchedItemsViewFragment extends ListViewFragment
{
    /**
     * Held while the "no update required" dialog is open so addFirmwareUpdateFooterText does not
     * open a second one; its close button clears it.
     */
    private AlertDialog noUpdateRequiredDialog;

    public FetchedItemsViewFragment()
    {
        // Marks the list as editable for the base class, which enables the multi-selection
        // actions.
        this.isEditable = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the firmware-update version of this screen resets firmware states and removes
        // gateways without a site when it is torn down.
        if (getClickableItemTag().getIdentifier().equals("showGatewaysForFirmwareUpdate"))
        {
            this.handleFirmwareRefreshClose();
        }
    }

    /**
     * Activate is enabled only if at least one checked gateway has active != 1, and deactivate
     * only if at least one has active != 0; every other action stays enabled. E.g. with two
     * checked gateways that are both active, activate is off and deactivate is on.
     */
    @Override
    protected boolean shouldEnableNamedAction(String actionName)
    {
        boolean doEnable = true;
        if (actionName.equals("STR_ACTIVATE"))
        {
            doEnable = false;
            getPullToRefresh().getCheckedItemPositions();
            if (this.getPullToRefresh() != null)
            {
                for (int index = 0; index < this.getPullToRefresh().getAdapter().getCount(); index++)
                {
                    if (this.getPullToRefresh().isItemChecked(index))
                    {
                        // The row index is used into listItems, whose entity and item id resolve
                        // the stored object.
                        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(index).getEntity(), listItems.get(index).getItemId());
                        if (dataObject instanceof Gateway && ((Gateway) dataObject).getActive() != 1)
                        {
                            doEnable = true;
                        }
                    }
                }
            }
        }
        else if (actionName.equals("STR_DEACTIVATE"))
        {
            doEnable = false;
            getPullToRefresh().getCheckedItemPositions();
            if (this.getPullToRefresh() != null)
            {
                for (int index = 0; index < this.getPullToRefresh().getAdapter().getCount(); index++)
                {
                    if (this.getPullToRefresh().isItemChecked(index))
                    {
                        DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(index).getEntity(), listItems.get(index).getItemId());
                        if (dataObject instanceof Gateway && ((Gateway) dataObject).getActive() != 0)
                        {
                            doEnable = true;
                        }
                    }
                }
            }
        }
        return doEnable;
    }

    /**
     * Collects the data objects behind the checked rows and applies the named action to them.
     * Delete only opens a confirmation dialog; the gateways are removed in onDialogDismissed once
     * it is confirmed.
     */
    @Override
    public void handleNamedAction(String actionName)
    {
        boolean hDidChangeGateways = false;
        List<DataObject> gatewaysToUse = new ArrayList<>();
        getPullToRefresh().getCheckedItemPositions();
        if (this.getPullToRefresh() != null)
        {
            for (int index = 0; index < this.getPullToRefresh().getAdapter().getCount(); index++)
            {
                if (this.getPullToRefresh().isItemChecked(index))
                {
                    DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(index).getEntity(), listItems.get(index).getItemId());
                    if (dataObject != null)
                    {
                        gatewaysToUse.add(dataObject);
                    }
                }
            }
        }
        // Ids of all collected objects; only the front-setting action uses them.
        long[] itemIds = ApplicationDataService.objectListToArray(gatewaysToUse);

        if (actionName.equals("STR_DELETE"))
        {
            String message = String.format(this.getString(R.string.str_delete_x_gateways), gatewaysToUse.size());
            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(this.getString(R.string.str_delete), message, this.getString(R.string.str_cancel), null, this.getString(R.string.str_delete));
            // The string resource id serves as the request code so that onDialogDismissed can
            // recognise the answer to this dialog.
            dialog.setTargetFragment(this, R.string.str_delete_x_gateways);
            dialog.show(this.getFragmentManager(), "SimpleDialogFragment");
        }
        else if (actionName.equals("STR_ACTIVATE"))
        {
            for (DataObject dataObject : gatewaysToUse)
            {
                if (dataObject instanceof Gateway)
                {
                    // Notes whether any gateway really changes state, so activating gateways that
                    // are already active sends no broadcast and starts no discovery.
                    hDidChangeGateways |= ((Gateway) dataObject).getActive() != 1;
                    ((Gateway) dataObject).setActive(1);
                    ApplicationDataService.getInstance().updateGateway((Gateway) dataObject);
                }
            }
        }
        else if (actionName.equals("STR_DEACTIVATE"))
        {
            for (DataObject dataObject : gatewaysToUse)
            {
                if (dataObject instanceof Gateway)
                {
                    hDidChangeGateways |= ((Gateway) dataObject).getActive() != 0;
                    ((Gateway) dataObject).setActive(0);
                    ApplicationDataService.getInstance().updateGateway((Gateway) dataObject);
                }
            }
        }
        else if (actionName.equals("STR_FRONT_SET"))
        {
            ClickableItemTag clickableItemTag = new ClickableItemTag("", "showSmartFront", false);
            clickableItemTag.setEntity(Entity.GATEWAY.getValue());
            clickableItemTag.setItemIds(itemIds);
            this.getMainActivity().getFragmentHelper().showFragment(clickableItemTag, false);
        }
        else if (actionName.equals("STR_REFRESH_SITE_DATA"))
        {
            // The cast assumes every checked object is a gateway.
            SynchronizationManager.sharedInstance().overwriteLocalData((List<Gateway>) (List<?>) gatewaysToUse);
        }

        if (hDidChangeGateways)
        {
            // Newly active gateways without credentials need a discovery run
            boolean hShouldDiscover = false;
            // This checks every gateway of the active site, not only the checked ones.
            for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite()))
            {
                if (gateway.getActive() == 1 && (gateway.getUsername() == null || gateway.getUsername().length() == 0))
                {
                    hShouldDiscover = true;
                }
            }
            // Id 0 is sent with the gateway entity rather than the id of any single gateway.
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0L, this.getContext());
            if (hShouldDiscover)
            {
                this.getMainActivity().discover();
            }
        }
    }

    @Override
    public void onDialogDismissed(Fragment fragment, int targetRequestCode, int returnCode)
    {
        // Acts only on the delete confirmation answered with the positive button, and reads the
        // checked rows again at that moment instead of reusing the list built in
        // handleNamedAction.
        if (targetRequestCode == R.string.str_delete_x_gateways && returnCode == AlertDialog.BUTTON_POSITIVE && this.getPullToRefresh() != null)
        {
            for (int index = 0; index < this.getPullToRefresh().getAdapter().getCount(); index++)
            {
                if (this.getPullToRefresh().isItemChecked(index))
                {
                    DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(index).getEntity(), listItems.get(index).getItemId());
                    if (dataObject != null && dataObject instanceof Gateway)
                    {
                        ApplicationDataService.getInstance().deleteGateway((Gateway) dataObject);
                    }
                }
            }
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0L, this.getContext());
            // Choices are cleared after deleting so that no positions stay checked.
            this.getPullToRefresh().clearChoices();
        }
    }

    /**
     * Picks the site's gateways that are reachable, need a firmware update and are not already
     * upgrading, then sorts them by their natural order. Zeptrion builds first require a
     * connection, and before updating they require at least 30% battery unless the device is
     * charging or has no battery. They also start the TFTP server if it is not running before
     * calling startFirmwareRefresh; other builds call it directly. With no gateway to update, a
     * message is shown instead.
     */
    public void handleFirmwareRefresh(Site site)
    {
        if (CommonApplication.isZeptrion() && !NetworkUtils.checkConnection(getMainActivity()))
        {
            this.getMainActivity().showCommunicationErrorDialog(null, this.getString(R.string.str_msg_no_wlan_zeptrion));
            return;
        }
        List<Gateway> gatewaysToRefresh = new ArrayList<>();
        for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(site))
        {
            if (!gateway.firmwareIsUpgrading() && gateway.firmwareNeedsUpdate() && gateway.getReachable() == 1)
            {
                gatewaysToRefresh.add(gateway);
            }
        }
        if (gatewaysToRefresh.size() > 0)
        {
            Collections.sort(gatewaysToRefresh);
            if (CommonApplication.isZeptrion())
            {
                // A null receiver returns the current sticky battery intent without registering
                // anything.
                Intent batteryStatus = getMainActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // E.g. level 25 on scale 100 gives 0.25, which is below 0.3 and stops the update
                // when the device is not charging.
                float batteryPct = level / (float) scale;
                int batteryStatusType = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isBatteryPresent = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
                if (batteryPct < 0.3f && batteryStatusType != BatteryManager.BATTERY_STATUS_CHARGING && isBatteryPresent)
                {
                    this.getMainActivity().showCommunicationErrorDialog(null, this.getString(R.string.str_msg_update_low_battery));
                    return;
                }

                ZeptrionSynchronizationManager zeptrionSynchronizationManager = (ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance();
                TftpServer tftpServer = zeptrionSynchronizationManager.getTftpServer();
                if (tftpServer.isRunning())
                {
                    this.startFirmwareRefresh(gatewaysToRefresh);
                }
                else
                {
                    // The server starts asynchronously; the update goes on only on success, and a
                    // failure without an error object shows nothing.
                    tftpServer.startServer(new CompletionListener()
                    {
                        @Override
                        public void onCompletion(boolean success, Error error)
                        {
                            if (success)
                            {
                                FetchedItemsViewFragment.this.startFirmwareRefresh(gatewaysToRefresh);
                            }
                            else if (error != null)
                            {
                                FetchedItemsViewFragment.this.getMainActivity().showCommunicationErrorDialog(
                                        FetchedItemsViewFragment.this.getString(R.string.str_firmware_update),
                                        FetchedItemsViewFragment.this.getString(R.string.str_msg_tftp_server_fail) + "\n\n(" + error.getMessage() + ")");
                            }
                        }
                    });
                }
            }
            else
            {
                this.startFirmwareRefresh(gatewaysToRefresh);
            }
        }
        else
        {
            this.getMainActivity().showCommunicationErrorDialog(this.clickableItemTag.getTitle(), StringUtils.gatewaySpecificString(this.getString(R.string.str_msg_firmware_no_update_required_all)));
        }
    }

    /**
     * Asks the user to confirm. A single gateway gets the singular message and, when its mode is 0
     * (treated as access-point mode), a second dialog that names its SSID. Several gateways get
     * the plural message and never the second dialog.
     */
    public void startFirmwareRefresh(final List<Gateway> gatewaysToRefresh)
    {
        String message = StringUtils.gatewaySpecificString(this.getString(R.string.str_msg_update_confirmation_all));
        final boolean isAccessPointMode;
        String secondAlertMessage = null;

        if (gatewaysToRefresh.size() == 1)
        {
            Gateway gateway = gatewaysToRefresh.get(0);
            isAccessPointMode = gateway.getMode() == 0;
            message = StringUtils.gatewaySpecificString(this.getString(R.string.str_msg_update_confirmation));
            secondAlertMessage = StringUtils.gatewaySpecificString(String.format(this.getString(R.string.str_msg_update_confirmation_access_point), gateway.getSsid()));
        }
        else
        {
            isAccessPointMode = false;
        }

        // Copied into a final local so that the nested listener can read it.
        final String finalSecondAlertMessage = secondAlertMessage;
        new AlertDialog.Builder(this.getMainActivity(), R.style.AppThemeDialog).setMessage(message).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (isAccessPointMode)
                {
                    new AlertDialog.Builder(FetchedItemsViewFragment.this.getMainActivity(), R.style.AppThemeDialog).setTitle(R.string.str_msg_update_confirmation_access_point_title)
                            .setMessage(finalSecondAlertMessage).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    FetchedItemsViewFragment.this.performFirmwareRefresh(gatewaysToRefresh);
                                    dialog.dismiss();
                                }
                            }).show();
                }
                else
                {
                    FetchedItemsViewFragment.this.performFirmwareRefresh(gatewaysToRefresh);
                }
            }
        }).show();
    }

    /**
     * Zeptrion builds first delete an expired temporary firmware and its stored settings. They
     * then schedule one update request per gateway on a pool sized to the list, five seconds
     * apart, so three gateways start at 0, 5 and 10 seconds. Other builds send every request at
     * once on the calling thread.
     */
    public void performFirmwareRefresh(final List<Gateway> gatewaysToRefresh)
    {
        if (CommonApplication.isZeptrion())
        {
            long endTime = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity");
            long delay = 0l;
            // Drop an expired temporary firmware from the cache
            if (endTime != 0l && endTime - System.currentTimeMillis() < 0l)
            {
                Pattern pattern = Pattern.compile("3340-[24]-[AB]_\\d\\d-\\d\\d-\\d\\d.a43");
                File path = this.getContext().getCacheDir();
                FileUtils.removeFilesWithRegex(this.getContext(), path, pattern);
                SettingsManager.getInstance().removeForKey("TemporaryFirmwareValidity");
                SettingsManager.getInstance().removeForKey("TemporaryFirmwareVersion");
                SettingsManager.getInstance().removeForKey("TemporaryFirmwareModules");
            }

            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(gatewaysToRefresh.size());
            for (final Gateway gateway : gatewaysToRefresh)
            {
                executor.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Looper.prepare throws if called twice on the same thread, and pool
                        // threads can be reused, hence the check.
                        if (Looper.myLooper() == null)
                        {
                            Looper.prepare();
                        }

                        SynchronizationManager.sharedInstance().requestUpdateFirmwareForGateway(gateway);
                    }
                }, delay, TimeUnit.SECONDS);
                // Start the updates five seconds apart
                delay = delay + 5L;
                // Apply stays disabled while updates run; addFirmwareUpdateFooterText enables it
                // again based on gateway states.
                this.setApplyButtonEnabled(false);
            }
        }
        else
        {
            for (Gateway gateway : gatewaysToRefresh)
            {
                SynchronizationManager.sharedInstance().requestUpdateFirmwareForGateway(gateway);
            }
        }
    }

    /**
     * Goes through every available gateway: those without a site are deleted, status 3 is reset to
     * 0 and marked reachable, and status 4 is reset to 0 and marked unreachable. Removing through
     * the iterator avoids a ConcurrentModificationException while the list is being walked.
     */
    public void handleFirmwareRefreshClose()
    {
        Iterator<Gateway> gatewayIterator = ApplicationDataService.getInstance().getAvailableGateways().iterator();

        while (gatewayIterator.hasNext())
        {
            Gateway gateway = gatewayIterator.next();
            if (gateway.getSite() == null)
            {
                gatewayIterator.remove();
                ApplicationDataService.getInstance().deleteGateway(gateway);
            }
            else if (gateway.getFirmwareStatus() == 3)
            {
                gateway.setFirmwareStatus(0);
                gateway.setReachable((byte) 1);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
            else if (gateway.getFirmwareStatus() == 4)
            {
                gateway.setFirmwareStatus(0);
                gateway.setReachable((byte) 0);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
        }
    }

    /**
     * The site argument is ignored; both overloads build the same footer.
     */
    public void addFirmwareUpdateFooterText(Site site)
    {
        this.addFirmwareUpdateFooterText();
    }

    public void addFirmwareUpdateFooterText()
    {
        // The footer is inflated and attached only once; setting the adapter again after
        // addFooterView makes the list show it.
        if (footerView == null)
        {
            footerView = ((LayoutInflater) this.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer_gateway_otau, null, false);
            this.getPullToRefresh().addFooterView(footerView);
            this.getPullToRefresh().setAdapter(adapter);
        }

        TextView footerTextView = (TextView) footerView.findViewById(R.id.table_footer);
        GraphicsUtils.assignFont(footerTextView, GraphicsUtils.getLightFont(this.getMainActivity()));
        String footerString;
        String firmwareVersion;
        if (listItems.size() == 0)
        {
            footerString = this.getString(R.string.str_msg_firmware_empty_footer);
        }
        else
        {
            firmwareVersion = SynchronizationManager.sharedInstance().currentFirmwareVersion();
            long endTime = SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity");
            long currentTime = System.currentTimeMillis();
            // A temporary firmware that has not yet expired replaces the reported version, marked
            // with "(T)".
            if (endTime - currentTime > 0l)
            {
                firmwareVersion = String.format("%s (T)", SettingsManager.getInstance().getStringForKey("TemporaryFirmwareVersion"));
            }
            footerString = StringUtils.gatewaySpecificString(String.format(this.getString(R.string.str_msg_firmware_update_footer), firmwareVersion));
        }
        footerTextView.setText(footerString);

        final ImageButton infoButton = (ImageButton) footerView.findViewById(R.id.info_icon);
        if (infoButton != null)
        {
            infoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    handleFirmwareUpdateInfoButton();
                }
            });
            infoButton.setVisibility(CommonApplication.isZeptrion() ? View.VISIBLE : View.GONE);
        }


        // Any listed gateway with status 3 blocks closing, and a reachable gateway or one with
        // status 4 makes apply possible. Apply needs both, so a single gateway in status 3
        // disables close and apply.
        boolean allowClose = true;
        boolean hasUpgradableItems = false;
        for (CommonMenuItem item : listItems)
        {
            if (item != null && item.getEntity() != null && item.getEntity().equals("Gateway"))
            {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(item.getItemId());
                if (gateway != null)
                {
                    if (gateway.getFirmwareStatus() == 3)
                    {
                        allowClose = false;
                    }

                    if (gateway.getReachable() == 1 || gateway.getFirmwareStatus() == 4)
                    {
                        hasUpgradableItems = true;
                    }
                }
            }
        }
        this.setCloseButtonEnabled(allowClose);
        this.setApplyButtonEnabled(allowClose && hasUpgradableItems);

        // Shown only for an empty list, and only once until its close button resets the field.
        if (listItems.size() == 0 && noUpdateRequiredDialog == null)
        {
            noUpdateRequiredDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog).setTitle(R.string.str_firmware_upgrade)
                    .setMessage(StringUtils.gatewaySpecificString(getString(R.string.str_msg_firmware_no_update_required_all))).setPositiveButton(R.string.str_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Closing the dialog also opens the configuration screen.
                            ClickableItemTag nodeTag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                            getMainActivity().getFragmentHelper().showFragment(nodeTag, false);
                            noUpdateRequiredDialog = null;
                        }
                    }).show();
        }
    }

    /**
     * Opens the info screen, passing this fragment as the first argument to showFragment.
     */
    public void handleFirmwareUpdateInfoButton()
    {
        ClickableItemTag tag = new ClickableItemTag(null, "showOtauInfo", false);
        this.getMainActivity().getFragmentHelper().showFragment(this, tag, true);
    }
}
