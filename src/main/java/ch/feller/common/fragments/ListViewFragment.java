/*
 * Drives a configurable list screen whose items, selection mode and behaviour all depend on the
 * current ClickableItemTag's identifier and view identifier. initListItems and refreshData load
 * items through identifierHelper into listItems and hand them to a ListViewAdapter. onResume
 * starts identifier-specific work such as gateway polling, detail requests and receivers.
 * onItemClick routes taps to choice dialogs, time pickers, belonging items or navigation, and
 * handleApply commits per identifier. Dialog results return through the three listener callbacks,
 * which read identifier, entity, itemId, itemIds and key back from the dialog's arguments. Several
 * methods index listItems by a list position or request code, so listItems must stay aligned with
 * the list view's positions.
 */
package ch.feller.common.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.ListViewAdapter;
import ch.feller.common.communication.NtpClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.components.fields.SettingsTextField;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.editNameAndFunction.Choice;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.ColorPickerDialogFragment;
import ch.feller.common.fragments.dialog.OnIndexClickedListener;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.RadioButtonsDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.fragments.dialog.TimePickerDialogFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.BelongItemClickListener;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog listener interfaces so that dialogs shown here with
 * setTargetFragment(this, ...) report their results back to this fragment, and handles row taps as
 * the list's item click listener.
 */
public class ListViewFragment extends CommonFragment implements TimePickerDialogFragment.OnTimePickedListener, SimpleDialogFragment.OnDialogDismissedListener,
        OnIndexClickedListener, AdapterView.OnItemClickListener {
    /**
     * Created by setAdapter and reused by refreshData, which only builds a new one while this is
     * still null; onStop and the firmware progress receiver read it directly.
     */
    protected ListViewAdapter adapter;
    protected boolean isEditable = false;
    /**
     * Read from the view identifier's JSON in onCreate and consumed once, on the first global
     * layout after resume; other code can clear it first to stop the text field from taking focus.
     */
    protected boolean activateFirstTextField = false;
    /**
     * Gateway address chosen in handleApply for the front-set music confirmation;
     * onDialogDismissed reads it after the positive button, so it must be set before that dialog
     * is shown.
     */
    private String sonosIp;
    /**
     * Holds the most recent AlertDialog built by this fragment; each confirmation flow overwrites
     * the reference with its own dialog.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so this receiver stays active
        // across pause and resume, unlike the firmware progress receiver, which is tied to
        // onResume and onPause.
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(viewPagerDataChangedReceiver, new IntentFilter("ch.feller.common.onViewPagerDataChanged"));

        // The flag comes from the view identifier's JSON, so screens opt in to auto-focusing their
        // first text field through configuration rather than code.
        activateFirstTextField = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "activateFirstTextField");
    }

    @Override
    public void onDestroy() {
        if (viewPagerDataChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(viewPagerDataChangedReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activateFirstTextField) {
            // Focus is requested only after the next global layout, because the edit text row does
            // not exist in the list until the adapter has created its views.
            getPullToRefresh().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so focusing and showing the
                    // keyboard happen once per resume, not on every later layout pass.
                    getPullToRefresh().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    SettingsTextField settingsTextField = (SettingsTextField) getPullToRefresh().findViewById(R.id.edit_text);
                    if (settingsTextField != null) {
                        // A field that already holds text enables the apply button at once; an
                        // empty field leaves it in whatever state the code below sets.
                        if (settingsTextField.getText().length() > 0) {
                            setApplyButtonEnabled(true);
                        }

                        settingsTextField.requestFocus();
                        ViewUtils.showKeyboard(getMainActivity());
                    }

                    // Cleared so that later resumes of this same fragment do not move focus or
                    // reopen the keyboard.
                    activateFirstTextField = false;
                }
            });
        }

        // On the export screen, clearing the choices and broadcasting a site change with id 0
        // reloads the site list unselected; the check just below then sees zero checked items and
        // disables apply.
        if (clickableItemTag.getIdentifier().equals("showSitesForExport")) {
            getPullToRefresh().clearChoices();
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), 0, getMainActivity());
        }

        // In any selection mode the apply button follows whether anything is checked; for example,
        // a single-choice list restored with one preselected item enables it, and an empty
        // selection disables it.
        if (getPullToRefresh().getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
        }

        // With the variant flag set, the gateway list starts one polling thread per real gateway;
        // otherwise apply is simply disabled on this screen.
        if (clickableItemTag.getIdentifier().equals("showGateways")) {
            if (CommonApplication.isZeptrion()) {
                startRefreshGatewayThreads();
            } else {
                setApplyButtonEnabled(false);
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showGatewaysForFirmwareUpdate")) {
            if (CommonApplication.isZeptrion()) {
                startRefreshGatewayThreads();

                // The progress receiver is registered under the same identifier and variant
                // conditions that onPause checks before unregistering, which keeps registration
                // and unregistration paired.
                LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(tftpDidUpdateReceiver, new IntentFilter("TftpStreamDidUpdateNotification"));
            }
        }


        else if (clickableItemTag.getIdentifier().equals("showConfigurationGateway") && CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            // Gateway details are requested only for a stored gateway that has a URL; a missing
            // gateway or URL leaves the screen with the data it already has.
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());
            if (gateway != null) {
                if (gateway.getUrl() != null) {
                    SynchronizationManager.sharedInstance().requestGatewayDetailsForGateway(gateway);
                }
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showSmartFront") && CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            // A single gateway in itemId and a list in itemIds are handled independently; both
            // paths can run, and each requests the LED state only for gateways that exist and have
            // a URL.
            long[] gatewayIds = clickableItemTag.getItemIds();

            if (clickableItemTag.getItemId() != 0) {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());
                if (gateway != null) {
                    if (gateway.getUrl() != null) {
                        SynchronizationManager.sharedInstance().requestSmartFrontLed(gateway);
                    }
                }
            }

            if (gatewayIds != null && gatewayIds.length > 0) {
                for (long gatewayId : gatewayIds) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    if (gateway != null) {
                        if (gateway.getUrl() != null) {
                            SynchronizationManager.sharedInstance().requestSmartFrontLed(gateway);
                        }
                    }
                }
            }

        }

        else if (clickableItemTag.getIdentifier().equals("showZeptrionConfigurationWlan")) {
            Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());

            // The BSSID counts as missing when the network has no MAC address or when its
            // gateway's firmware is not at least the version string passed to
            // firmwareHigherSameThan.
            boolean bssidMissing = network.getMacAddress() == null || !network.getGateway().firmwareHigherSameThan("01.08.19");
            // Only on the first appearance of this screen and only when a BSSID is available, an
            // info dialog is shown and the BSSID screen for the same entity and item is pushed on
            // top.
            if (firstAppearance && !bssidMissing) {
                alertDialog = new AlertDialog.Builder(getContext(), R.style.AppThemeDialog)
                        .setTitle(network.getTitle())
                        .setMessage(getString(R.string.str_msg_bssid_popup))
                        .setNegativeButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();

                // Clearing the flag keeps the first text field of this screen from grabbing focus
                // and opening the keyboard behind the dialog and the pushed fragment.
                activateFirstTextField = false;

                ClickableItemTag itemTag = new ClickableItemTag(null, "showBssid", false);
                itemTag.setEntity(clickableItemTag.getEntity());
                itemTag.setItemId(clickableItemTag.getItemId());

                getMainActivity().getFragmentHelper().showFragment(itemTag, true);
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showSonos")) {
            // Every gateway of the active site returned by the dedicated query gets its id reset
            // to -1 before fresh front-set music requests go out for the gateways in itemIds.
            List<Gateway> sonosGateways = ApplicationDataService.getInstance().getSonosGateways(ApplicationDataService.getInstance().getActiveSiteId());
            for (Gateway gateway : sonosGateways) {
                gateway.setSonosId(-1L);
            }

            long[] gatewayIds = clickableItemTag.getItemIds();
            if (gatewayIds != null && gatewayIds.length > 0) {
                for (long gatewayId : gatewayIds) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    if (gateway != null) {
                        ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestGetFrontSetMusicForGateway(gateway, null);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors the registration condition in onResume exactly, so only a receiver that was
        // registered is unregistered.
        if (clickableItemTag.getIdentifier().equals("showGatewaysForFirmwareUpdate") && CommonApplication.isZeptrion()) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(tftpDidUpdateReceiver);
        }
    }

    /**
     * Loads the items for the current tag through identifierHelper, keeps them in listItems and
     * builds a new adapter; while the fragment has no activity it does nothing.
     */
    @Override
    public void initListItems() {
        if (getMainActivity() != null) {
            identifierHelper.loadListItems(clickableItemTag);
            listItems = identifierHelper.getListItems();

            setAdapter();
        }
    }

    /**
     * Builds a fresh adapter and configures the list's choice mode from three view-identifier
     * flags, restoring each row's checked state from its item's selected flag.
     */
    protected void setAdapter() {
        adapter = new ListViewAdapter(this);
        boolean hasSimpleSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSimpleSelection");
        boolean hasSingleSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSingleSelection");
        boolean hasApplyOnSelection = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasApplyOnSelection");

        // Selection mode is on only for simple or single selection without apply-on-selection. For
        // example, simple=true with apply=false gives multiple choice, single=true gives single
        // choice, and apply=true gives CHOICE_MODE_NONE, so taps go through navigation instead.
        if ((hasSimpleSelection || hasSingleSelection) && !hasApplyOnSelection) {
            adapter.setSelectMode(true);
        }

        adapter.setItems(listItems);

        // Any exception thrown while wiring the list is caught and dropped, which leaves the list
        // without this adapter or click listener.
        try {
            getPullToRefresh().setAdapter(adapter);

            if (adapter.isSelectMode()) {
                if (hasSingleSelection) {
                    getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                } else {
                    getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }

                // Checked states are copied from each item's isSelected in order, which relies on
                // list position i matching listItems index i.
                for (int i = 0; i < listItems.size(); i++) {
                    getPullToRefresh().setItemChecked(i, listItems.get(i).isSelected());
                }
            } else {
                getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

            getPullToRefresh().setOnItemClickListener(this);
            // FOCUS_AFTER_DESCENDANTS lets editable child views in rows take focus before the list
            // itself.
            getPullToRefresh().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }

        catch (Exception ignore) {}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the list's own adapter at the tapped position, so it is the same
        // object the row was drawn from.
        CommonMenuItem menuItem = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(position);

        // A tap on an item without a present identifier while the list is in a choice mode is a
        // pure selection change: it updates the apply button, the options menu and the row
        // visuals, then returns without navigating.
        if (menuItem.getPresentIdentifier() == null && getPullToRefresh().getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
            getMainActivity().invalidateOptionsMenu();

            View checkmark = view.findViewById(R.id.checkmark);
            if (checkmark != null) {
                // The checkmark shows only in single or simple mode for a checked row; in multiple
                // mode it is always hidden and the checkbox below shows the state instead.
                boolean isOneOrMore = getPullToRefresh().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE && getPullToRefresh().isItemChecked(position);
                checkmark.setVisibility(isOneOrMore ? View.VISIBLE : View.GONE);
            }

            CheckBox checkbox = view.findViewById(R.id.checkbox);
            if (checkbox != null) {
                checkbox.setChecked(getPullToRefresh().isItemChecked(position));
            }

            // In single mode every item's selected flag is rewritten from the list's checked
            // state, so exactly the tapped row stays selected in the data before the list redraws.
            if (getPullToRefresh().getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i++) {
                    CommonMenuItem commonMenuItem = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(i);
                    commonMenuItem.setSelected(getPullToRefresh().isItemChecked(i));
                }

                getPullToRefresh().updateListItems();
            }

            return;
        }

        // Items with choices open a radio dialog whose labels are the choices' titles resolved
        // through string resources.
        if (menuItem.getChoice() != null) {
            List<String> choices = new ArrayList<>();
            for (Choice choice : menuItem.getChoice()) {
                choices.add(StringUtils.getStringResourceByName(choice.getTitle(), getMainActivity()));
            }

            // For a multi-gateway intensity item, the common intensity becomes the preselected
            // value. For example, intensities 2 and 2 give "2", while 2 and 3 reset the sentinel
            // to -1 and leave the item's existing value unchanged; gateways that cannot be found
            // are skipped.
            if (menuItem.getKey().equals("intensity")) {
                if (menuItem.getItemIds() != null && menuItem.getItemIds().length > 0) {
                    // Verify that all selected gateways have the same led intensity.
                    int checkIntensity = -1;
                    for (long id1 : menuItem.getItemIds()) {
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id1);
                        if (gateway != null) {
                            int lastIntensity = gateway.getIntensity();
                            if (checkIntensity == -1) {
                                checkIntensity = lastIntensity;
                            } else if (checkIntensity != lastIntensity) {
                                checkIntensity = -1;
                                break;
                            }
                        }
                    }

                    if (checkIntensity >= 0) {
                        menuItem.setValue(String.valueOf(checkIntensity));
                    }
                }
            }

            else if (menuItem.getKey().equals("statusLight")) {
                if (menuItem.getItemIds() != null && menuItem.getItemIds().length > 0) {
                    // Verify that all selected gateways have the same status light.
                    String checkStatus = null;
                    for (long id1 : menuItem.getItemIds()) {
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id1);
                        if (gateway != null) {
                            String lastStatus = gateway.getStatusLight();
                            if (checkStatus == null) {
                                checkStatus = lastStatus;
                            } else if (!checkStatus.equals(lastStatus)) {
                                checkStatus = null;
                                break;
                            }
                        }
                    }

                    menuItem.setValue(checkStatus);
                }
            }

            // selectedIndex stays -1 when the value matches no choice. For example, value "1" with
            // choice values ["0","1"] gives index 1.
            int selectedIndex = -1;
            if (menuItem.getValue() != null) {
                int itemIndex = 0;

                // For symbol and dual-label cells the item's value is matched against each
                // choice's title instead of its value.
                boolean isSymbolCell = menuItem.getCellReuseIdentifier() != null && menuItem.getCellReuseIdentifier().equals("SymbolTitleValueCell");
                boolean isDualLabelCell = menuItem.getAccessoryClass() != null && menuItem.getAccessoryClass().equals("SettingsDualLabel");
                boolean isValueId = isSymbolCell || isDualLabelCell;

                for (Choice choice: menuItem.getChoice()) {
                    if ((menuItem.getValue().equals(choice.getValue()) && !isValueId) || (menuItem.getValue().equals(choice.getTitle()) && isValueId)) {
                        selectedIndex = itemIndex;
                        break;
                    }

                    itemIndex++;
                }
            }

            // The arguments set below carry identifier, entity, item ids and key to
            // onIndexClicked, and the request code is the row position, which onIndexClicked uses
            // to look up the item in listItems.
            RadioButtonsDialogFragment dialogFragment = RadioButtonsDialogFragment.newInstance(
                    StringUtils.getStringResourceByName(menuItem.getGroupTitle(), getContext()),
                    selectedIndex,
                    choices.toArray(new String[choices.size()]));
            dialogFragment.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
            dialogFragment.getArguments().putString("entity", menuItem.getEntity());
            dialogFragment.getArguments().putLong("itemId", menuItem.getItemId());
            dialogFragment.getArguments().putLongArray("itemIds", menuItem.getItemIds());
            dialogFragment.getArguments().putString("key", menuItem.getKey());
            dialogFragment.setTargetFragment(this, position);
            dialogFragment.show(getFragmentManager(), "RadioButtonsDialogFragment");
        }

        else if (menuItem.getEntity().equals(Entity.SCHEDULER_EVENT.getValue()) && clickableItemTag.getIdentifier().equals("showSchedulerDetails")) {
            SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(menuItem.getItemId());

            if (CommonApplication.isZeptrion()) {
                // The request code is the event id cast to int; onTimePicked treats 0 as a new
                // event and any other value as the id of an existing event to load.
                TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance("", schedulerEvent.getSwitchTimeHours(), schedulerEvent.getSwitchTimeMinutes());
                dialogFragment.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
                dialogFragment.getArguments().putString("entity", menuItem.getEntity());
                dialogFragment.getArguments().putLong("itemId", menuItem.getItemId());
                dialogFragment.setTargetFragment(this, (int) menuItem.getItemId());
                dialogFragment.show(getFragmentManager(), "TimePickerDialogFragment");
            }

            else {
                // The scene list title is built as hours and minutes plus the command name; for
                // example 7, 5 and "On" give "07:05  On". It opens only while resumed and only if
                // the event's scene still exists.
                if (isResumed()) {
                    String commandName = menuItem.getValue();
                    String scenePlaceholder = String.format("%02d:%02d  %s", schedulerEvent.getSwitchTimeHours(), schedulerEvent.getSwitchTimeMinutes(), commandName);
                    ClickableItemTag itemTag = new ClickableItemTag(scenePlaceholder, "showSceneSwitchesForScheduler", false);

                    Scene scene = ApplicationDataService.getInstance().getSceneById(schedulerEvent.getSceneId());
                    if (scene != null) {
                        itemTag.setEntity(Entity.SCENE.getValue());
                        itemTag.setItemId(scene.getId());

                        ItemClickListener listener = new ItemClickListener(getMainActivity(), this,false);
                        listener.handleClickableItemTag(itemTag);
                    }
                }
            }
        }

        else if (menuItem.getCommonMenuItemType().equals(CommonMenuItem.CommonMenuItemtype.belonging_item.getType())) {
            // Belonging items delegate the whole tap to BelongItemClickListener with the item's
            // key and value.
            BelongItemClickListener listener = new BelongItemClickListener(this, menuItem, menuItem.getKey(), menuItem.getValue());
            listener.onClick(view);
        }

        else {
            boolean callRefreshData = true;

            // Choosing a function group stores it on the scheduler and then deletes every action
            // and event the scheduler currently has.
            if (clickableItemTag.getIdentifier().equals("showFunctionsScheduler")) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());
                if (scheduler != null) {
                    scheduler.setGroup(menuItem.getValue());

                    ApplicationDataService.getInstance().updateScheduler(scheduler);

                    for (SchedulerAction schedulerAction : scheduler.getActions()) {
                        ApplicationDataService.getInstance().deleteSchedulerAction(schedulerAction);
                    }

                    for (SchedulerEvent schedulerEvent : scheduler.getEvents()) {
                        ApplicationDataService.getInstance().deleteSchedulerEvent(schedulerEvent);
                    }
                }
            } else if (clickableItemTag.getIdentifier().equals("showScenesForSmartButton") && menuItem.getEntity().equals(Entity.SCENE.getValue())) {
                // Broadcasts sync info with code 23 for the tapped scene's entity and id.
                ContextUtils.sendLocalBroadcastForSyncInfo(23, menuItem.getEntity(), menuItem.getItemId(), getMainActivity());
            }

            else if (clickableItemTag.getIdentifier().equals("showSceneSwitchActions")) {
                // The tapped command is written to the action, persisted, pushed to the devices,
                // and the list is reloaded to show the new command.
                Action action = ApplicationDataService.getInstance().getActionById(clickableItemTag.getItemId());
                action.setCommand(menuItem.getCommand());

                ApplicationDataService.getInstance().updateAction(action);

                SynchronizationManager.sharedInstance().pushCommand(action);
                refreshData();
            }

            else if (clickableItemTag.getIdentifier().equals("showPresence")) {
                // The chosen value is parsed as an integer simulation mode for the active site;
                // the presence request then gets true only for mode 1, so "1" sends true and "0"
                // sends false. A non-numeric value makes Integer.valueOf throw.
                if (menuItem.getValue() != null) {
                    ApplicationDataService.getInstance().getActiveSite().setSimulationMode(Integer.valueOf(menuItem.getValue()));
                    refreshData();

                    SynchronizationManager.sharedInstance().requestUpdatePresence(ApplicationDataService.getInstance().getActiveSite().getSimulationMode() == 1);
                }

            }

            if (callRefreshData) {
                ClickableItemTag clickableTag = null;
                // In edit mode the navigation target comes from the edit tag mapping; a null tag
                // from either mapping means the tap does nothing more.
                if (isEditMode()) {
                    clickableTag = identifierTagHelper.getEditIdentifierTag(menuItem);
                } else {
                    clickableTag = identifierTagHelper.getIdentifierTag(menuItem);
                }

                if (clickableTag != null) {
                    if (isResumed()) {
                        // Identifiers marked by ConditionsHelper show a "not available for demo
                        // site" dialog instead of navigating, whenever there is no active site or
                        // the active site is a demo site.
                        boolean hideMenuItemForDemoSite = ConditionsHelper.hideMenuWithoutRealActiveSiteForIdentifer(clickableTag.getIdentifier());
                        boolean isRealSite = (ApplicationDataService.getInstance().getActiveSite() != null) && (!ApplicationDataService.getInstance().getActiveSite().isDemoSite());

                        if (hideMenuItemForDemoSite && !isRealSite) {
                            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(
                                    StringUtils.getStringResourceByName(clickableTag.getTitle(), getMainActivity()),
                                    getString(R.string.str_msg_not_available_for_demo_site),
                                    getString(R.string.str_ok));
                            dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                        } else {
                            ItemClickListener listener = new ItemClickListener(getMainActivity(), this, false);
                            listener.handleClickableItemTag(clickableTag);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void refreshData() {
        // Focus is cleared before the items are replaced, so no row view keeps focus while the
        // adapter rebinds its rows.
        View currentFocus = getMainActivity() != null ? getMainActivity().getCurrentFocus() : null;
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        if (getMainActivity() != null) {
            identifierHelper.loadListItems(clickableItemTag);
            listItems = identifierHelper.getListItems();

            // An existing adapter is reused with setItems and notifyDataSetChanged, which keeps
            // the list's choice mode and listeners; a new adapter is built only when none exists
            // yet.
            if (adapter == null) {
                setAdapter();
            } else {
                adapter.setItems(listItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void refreshTitle() {
        if (getMainActivity() != null) {
            // Starts from the tag's title and, for site, switch, scene or room entities, replaces
            // it with the stored object's current title, also writing it back into the tag
            // together with group or symbol. The final text is resolved through string resources
            // by name.
            String title = clickableItemTag.getTitle();

            if (clickableItemTag.getEntity().equals(Entity.SITE.getValue())) {
                Site site = ApplicationDataService.getInstance().getSiteById(clickableItemTag.getItemId());
                if (site != null) {
                    clickableItemTag.setTitle(site.getTitle());
                    title = site.getTitle();
                }
            }

            if (clickableItemTag.getEntity().equals(Entity.SWITCH.getValue())) {
                Switch anySwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
                if (anySwitch != null) {
                    clickableItemTag.setTitle(anySwitch.getTitle());
                    clickableItemTag.setGroup(anySwitch.getGroup());
                    clickableItemTag.setSymbol(anySwitch.getSymbol());
                    title = anySwitch.getTitle();
                }
            }

            if (clickableItemTag.getEntity().equals(Entity.SCENE.getValue())) {
                Scene scene = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());
                if (scene != null) {
                    clickableItemTag.setTitle(scene.getTitle());
                    clickableItemTag.setSymbol(scene.getSymbol());
                    title = scene.getTitle();
                }
            }

            if (clickableItemTag.getEntity().equals(Entity.ROOM.getValue())) {
                Room room = ApplicationDataService.getInstance().getRoomById(clickableItemTag.getItemId());
                if (room != null) {
                    clickableItemTag.setTitle(room.getTitle());
                    clickableItemTag.setSymbol(room.getSymbol());
                    title = room.getTitle();
                }
            }

            setMainLabel(StringUtils.getStringResourceByName(title, getMainActivity()));
        }
    }

    @Override
    public void onStop() {
        // Update connection settings.
        if (adapter.isUsernameOrPasswordChanged()) {
            adapter.setUsernameOrPasswordChanged(false);
            getMainActivity().discover();
        }

        super.onStop();
    }

    /**
     * When view pager data changes, the pager is cleared and the scenes are set again, but only
     * while the fragment still has an activity.
     */
    private BroadcastReceiver viewPagerDataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewPagerHelper != null) {
                viewPagerHelper.clearViewPager();
            }

            if (getMainActivity() != null) {
                setScenes();
            }
        }
    };

    @Override
    public void onTimePicked(Fragment fragment, int requestCode, int hourOfDay, int minutes, boolean isDeleted) {
        String fragmentIdentifier = fragment.getArguments().getString("identifier");

        // Only time picks from the scheduler details screen are handled; request code 0 creates a
        // new event, and any other code loads the existing event with that id.
        if (fragmentIdentifier != null && fragmentIdentifier.equals("showSchedulerDetails")) {
            SchedulerEvent schedulerEvent = null;

            if (requestCode == 0) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());
                if (scheduler != null) {
                    if (CommonApplication.isZeptrion()) {
                        // The generated job id must lie in 1..24; any other value shows the
                        // "cannot add timer event" dialog and leaves schedulerEvent null, so
                        // nothing below runs.
                        int jobId = ApplicationDataService.getInstance().generateJobIdForSchedulerEventInSite(scheduler.getSiteId());

                        if (jobId > 0 && jobId <= 24) {
                            schedulerEvent = new SchedulerEvent();
                            schedulerEvent.setSchedulerId(clickableItemTag.getItemId());

                            // Schedulers in the "Blinds" or "Shutters" group start new events with
                            // command 3; all other groups start with command 1.
                            if (scheduler.getGroup() != null && (scheduler.getGroup().equals("Blinds") || scheduler.getGroup().equals("Shutters"))) {
                                schedulerEvent.setCommand(3);
                            } else {
                                schedulerEvent.setCommand(1);
                            }

                            schedulerEvent.setJob(jobId);

                            ApplicationDataService.getInstance().insertSchedulerEvent(schedulerEvent);
                        } else {
                            // Inform that it's not possible to add another scheduler event.
                            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_new_timer_event),
                                    getString(R.string.str_msg_cannot_add_timer_event), getString(R.string.str_ok));
                            dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                        }
                    }

                    else {
                        // The event is inserted first so it has an id for the scene, and the event
                        // is updated afterwards with the scene's id, which links the two records
                        // in both directions.
                        schedulerEvent = new SchedulerEvent();
                        schedulerEvent.setKey(StringUtils.randomString(8));
                        schedulerEvent.setSchedulerId(clickableItemTag.getItemId());
                        schedulerEvent.setCommand(1);
                        ApplicationDataService.getInstance().insertSchedulerEvent(schedulerEvent);

                        // Create a scene for the event.
                        Scene scene = new Scene();
                        scene.setSchedulerEventId(schedulerEvent.getId());
                        ApplicationDataService.getInstance().insertScene(scene);

                        schedulerEvent.setSceneId(scene.getId());
                        ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);

                        // Create actions for each available scheduler action.
                        List<SchedulerAction> schedulerActions = ApplicationDataService.getInstance().getAvailableSchedulerActions(scheduler, null);
                        for (SchedulerAction schedulerAction : schedulerActions) {
                            Action action = new Action();
                            action.setActionObjectId(schedulerAction.getActionObjectId());

                            Switch thisSwitch = ApplicationDataService.getInstance().getSwitchById(schedulerAction.getActionObjectId());
                            action.setTargetValue(thisSwitch.getTargetValue());
                            action.setTargetValue2(thisSwitch.getTargetValue2());
                            action.setCommand(1000);
                            action.setSceneId(scene.getId());

                            ApplicationDataService.getInstance().insertAction(action);
                        }
                    }
                }
            } else {
                schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(requestCode);
            }

            // A new or loaded event is either deleted or given the picked hour and minute; for
            // example, a pick of 6:30 stores 6 and 30. The list is reloaded in both cases.
            if (schedulerEvent != null) {
                if (isDeleted) {
                    ApplicationDataService.getInstance().deleteSchedulerEvent(schedulerEvent);
                } else {
                    schedulerEvent.setSwitchTimeHours(hourOfDay);
                    schedulerEvent.setSwitchTimeMinutes(minutes);
                    ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);
                }

                refreshData();
            }
        }
    }

    @Override
    public void onDialogDismissed(Fragment fragment, int requestCode, int which) {
        String fragmentIdentifier = fragment.getArguments().getString("identifier");

        // The neutral button on the scheduler details dialog sets the event named by the "itemId"
        // argument to command 0, then broadcasts a change for its scheduler.
        if (fragmentIdentifier != null && fragmentIdentifier.equals("showSchedulerDetails")) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(fragment.getArguments().getLong("itemId"));
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                schedulerEvent.setCommand(0);
                ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), scheduler.getId(), getMainActivity());
            }
        }

        else if (which == DialogInterface.BUTTON_POSITIVE && requestCode == R.string.str_msg_sonos_on_dialog) {
            long[] gatewayIds = clickableItemTag.getItemIds();
            if (gatewayIds != null && gatewayIds.length > 0) {
                for (long gatewayId : gatewayIds) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    if (gateway != null) {
                        ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).configureFrontSetForMusic(gateway, sonosIp);
                        getFragmentManager().popBackStack();
                    }
                }
            }
        }

        else if (which == DialogInterface.BUTTON_POSITIVE && requestCode == R.string.str_msg_scheduler_choose_transmit_to_delete && clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())) {
            Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());
            SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler);

            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_transmit_scheduler), null);
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), "ProgressDialogFragment");
        }
    }

    @Override
    public void onIndexClicked(Fragment parentFragment, int requestCode, int index) {
        // Every dialog result arrives with its context in the arguments bundle; the entries absent
        // from a given dialog come back as null or 0.
        String identifier = parentFragment.getArguments().getString("identifier");
        long id = parentFragment.getArguments().getLong("itemId");
        long[] ids = parentFragment.getArguments().getLongArray("itemIds");
        String entity = parentFragment.getArguments().getString("entity");
        String key =  parentFragment.getArguments().getString("key");

        if (identifier != null && identifier.equals("showSchedulerDetails")) {
            // The picked index is mapped to a command through the scheduler's group, so the same
            // index can mean different commands in different groups.
            if (entity.equals(Entity.SCHEDULER_EVENT.getValue())) {
                SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(id);
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                int commandId = ApplicationDataService.getInstance().schedulerCommandForIndexInGroup(scheduler.getGroup(), index);
                schedulerEvent.setCommand(commandId);
                ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER_EVENT.getValue(), id, getMainActivity());
            }

            else if (key != null && key.equals("type")) {
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(id);
                scheduler.setType(index + 1);
                ApplicationDataService.getInstance().updateScheduler(scheduler);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), id, getMainActivity());
            }
        }

        else {
            if (parentFragment instanceof ColorPickerDialogFragment) {
                // A non-zero single itemId takes precedence and replaces the id array with that
                // one gateway; otherwise the itemIds array is used.
                if (id != 0) {
                    ids = new long[]{id};
                }

                if (ids != null) {
                    for (long gatewayId : ids) {
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                        if (gateway != null) {
                            // The picked index is stored as the colour, intensity is set to 4, and
                            // each gateway is persisted and sent a LED request; a single broadcast
                            // with id 0 follows the loop.
                            gateway.setColor(index);
                            gateway.setIntensity(4);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            SynchronizationManager.sharedInstance().requestSetSmartFrontLedForGateway(gateway);
                        }
                    }

                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), 0, getMainActivity());
                }
            }

            else if (parentFragment instanceof RadioButtonsDialogFragment) {
                // The request code is the row position that onItemClick passed in, so listItems
                // must still be in the same order as when the dialog was opened.
                CommonMenuItem commonMenuItem = listItems.get(requestCode);
                if (commonMenuItem.getChoice() != null) {
                    Choice choice = commonMenuItem.getChoice().get(index);

                    // Entities "boolean", "int" and "string" mark items that are app preferences:
                    // the choice value is parsed and stored under the item's key, so for example
                    // "int" with "30" calls putInt(key, 30).
                    if (entity.equals("boolean")) {
                        boolean value = Boolean.valueOf(choice.getValue());
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(key, value).apply();
                    } else if (entity.equals("int")) {
                        int value = Integer.valueOf(choice.getValue());
                        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putInt(key, value).apply();
                    } else if (entity.equals("string")) {
                        String value = choice.getValue();
                        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString(key, value).apply();
                    } else if (commonMenuItem.getTitle().equals("STR_STATUS_LIGHT")) {
                        if (id != 0) {
                            ids = new long[]{id};
                        }

                        if (ids != null) {
                            for (long gatewayId : ids) {
                                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                                if (gateway != null) {
                                    String status = choice.getValue();
                                    gateway.setStatusLight(status);
                                    ApplicationDataService.getInstance().updateGateway(gateway);

                                    ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestSetStatusLightForGateway(status, gateway);
                                }
                            }

                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), 0, getMainActivity());
                        }
                    } else if (commonMenuItem.getTitle().equals("STR_LED_INTENSITY")) {
                        if (id != 0) {
                            ids = new long[]{id};
                        }

                        if (ids != null) {
                            for (long gatewayId : ids) {
                                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                                if (gateway != null) {
                                    // For LED intensity the picked index itself is stored as the
                                    // intensity, not the choice's value.
                                    gateway.setIntensity(index);
                                    ApplicationDataService.getInstance().updateGateway(gateway);

                                    SynchronizationManager.sharedInstance().requestSetSmartFrontLedForGateway(gateway);
                                }
                            }

                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), 0, getMainActivity());
                        }
                    } else if (entity.equals("Site") && key.equals("moveTime")) {
                        Site site = ApplicationDataService.getInstance().getSiteById(id);
                        if (site != null) {
                            // The choice value is parsed as an integer move time for the site; a
                            // value that is not a number makes parseInt throw.
                            site.setMoveTime(Integer.parseInt(choice.getValue()));
                            ApplicationDataService.getInstance().updateSite(site);
                        }

                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", entity, id, getMainActivity());
                    }

                    // Changing the DiscoveryDisabled preference reloads the list after the
                    // preference has been saved in the branch above.
                    if (key != null && key.equals("DiscoveryDisabled")) {
                        refreshData();
                    }
                }
            }
        }
    }

    public void handleGatewayNetworkReset(Gateway gateway) {
        // No confirmation is offered while the gateway's firmware is upgrading; the dialog simply
        // is not shown.
        if (!gateway.firmwareIsUpgrading()) {
            alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                    .setTitle(gateway.getTitle())
                    .setMessage(R.string.str_msg_network_reset_confirmation)
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            handleGatewayNetworkResetFinal(gateway);
                        }
                    })
                    .show();
        }
    }

    /**
     * The system command returns its result synchronously, so it runs on a new thread, and the
     * result is posted back to the UI thread. A success shows a dialog and opens the configuration
     * screen; a failure reports the gateway as unreachable.
     */
    private void handleGatewayNetworkResetFinal(Gateway gateway) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestSystemCommandForGateway("network-default", gateway);

                // If the fragment has lost its activity by the time the command returns, no UI is
                // shown at all.
                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(
                                        gateway.getTitle(),
                                        getMainActivity().getString(R.string.str_msg_reset_complete_gw),
                                        getMainActivity().getString(R.string.str_ok));
                                simpleDialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");

                                ClickableItemTag itemTag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                                getMainActivity().getFragmentHelper().showFragment(itemTag, false);
                            } else {
                                SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(
                                        gateway.getTitle(),
                                        getMainActivity().getString(R.string.str_msg_gateway_not_reachable),
                                        getMainActivity().getString(R.string.str_ok));
                                simpleDialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * A factory reset needs two confirmations: this dialog leads to a second one, and only a yes
     * on both sends the command.
     */
    public void handleGatewayReset(Gateway gateway) {
        if (!gateway.firmwareIsUpgrading()) {
            alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                    .setTitle(gateway.getTitle())
                    .setMessage(R.string.str_msg_reset_confirmation_gw_1)
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            handleGatewayResetConfirm(gateway);
                        }
                    })
                    .show();
        }
    }

    private void handleGatewayResetConfirm(Gateway gateway) {
        alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
            .setTitle(gateway.getTitle())
            .setMessage(R.string.str_msg_reset_confirmation_gw_2)
            .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    handleGatewayResetFinal(gateway);
                }
            })
            .show();
    }

    /**
     * Same threading and result handling as the network reset, but this one sends the
     * "factory-default" command.
     */
    private void handleGatewayResetFinal(Gateway gateway) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestSystemCommandForGateway("factory-default", gateway);

                if (getMainActivity() != null) {
                    getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(
                                        gateway.getTitle(),
                                        getMainActivity().getString(R.string.str_msg_reset_complete_gw),
                                        getMainActivity().getString(R.string.str_ok));
                                simpleDialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");

                                ClickableItemTag itemTag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                                getMainActivity().getFragmentHelper().showFragment(itemTag, false);
                            } else {
                                SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(
                                        gateway.getTitle(),
                                        getMainActivity().getString(R.string.str_msg_gateway_not_reachable),
                                        getMainActivity().getString(R.string.str_ok));
                                simpleDialogFragment.show(getMainActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public void handleAddRoom(Room room) {
        Switch thisSwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
        // A demo site assigns the room locally and broadcasts a switch change; a real site instead
        // pushes action 10001 with the room title to the switch. Either way the fragment goes back
        // afterwards.
        if (thisSwitch != null && room != null && ApplicationDataService.getInstance().getActiveSite() != null) {
            if (ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                thisSwitch.setRoomId(room.getId());
                ApplicationDataService.getInstance().updateSwitch(thisSwitch);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", thisSwitch.getId(), getMainActivity());
            } else {
                Action action = new Action(thisSwitch, 10001);
                action.setParameter(room.getTitle());

                SynchronizationManager.sharedInstance().pushCommand(action);
            }

            getMainActivity().onBackPressed();
        }
    }

    /**
     * Runs only while resumed, and the work starts only from the location permission callback.
     */
    public void handleSsidConnect(Network network) {
        if (isResumed()) {
            Runnable onFineLocationChecked = new Runnable() {
                @Override
                public void run() {
                    // The password is stored under "SsidPassword" for this network title only when
                    // storeCredentials is 1; otherwise null is stored for it.
                    SettingsManager.setPassword(
                            network.getStoreCredentials() == 1 ? network.getPassword() : null,
                            "SsidPassword",
                            network.getTitle());

                    // The fragment is captured here because inside the anonymous Runnable classes
                    // below, this refers to the Runnable.
                    final ListViewFragment thisFragment = ListViewFragment.this;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The BSSID is passed only if the MAC address splits into six
                            // colon-separated parts; for example "aa:bb:cc:dd:ee:ff" is sent,
                            // while "aabbcc" sends null.
                            String bssid = network.getMacAddress() == null || TextUtils.split(network.getMacAddress(), ":").length != 6 ? null : network.getMacAddress();
                            ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestUpdateWlanSettingsForGateway(network.getGateway(), network.getTitle(), bssid, network.getPassword(), network.getEncryption());

                            // After the WLAN request the network's password is cleared and
                            // persisted on the main thread, and the device is switched to that
                            // SSID.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    network.setPassword(null);
                                    ApplicationDataService.getInstance().updateNetwork(network);

                                    NetworkUtils.switchToSsid(getMainActivity(), network.getTitle());
                                }
                            });
                        }
                    });
                    thread.start();

                    // The fallback info screen opens right away and does not wait for the
                    // background WLAN request to finish.
                    String infoTitle = network.getTitle();
                    ClickableItemTag itemTag = new ClickableItemTag(infoTitle, "showInfoFallbackZeptrionDevices", true);
                    itemTag.setEntity("Network");
                    itemTag.setItemId(network.getId());

                    ItemClickListener listener = new ItemClickListener(thisFragment.getMainActivity(), thisFragment, true);
                    listener.handleClickableItemTag(itemTag);
                }
            };

            getMainActivity().checkLocationPermission(onFineLocationChecked, false);
        }
    }

    public void handleGatewayDetailRefresh() {
        String address = null;

        // The address is read before refreshData, because refreshData replaces listItems with a
        // freshly loaded list.
        for (CommonMenuItem commonMenuItem : listItems) {
            if (commonMenuItem.getKey().equals("address")) {
                address = commonMenuItem.getValue();
                break;
            }
        }

        refreshData();

        if (address != null) {
            // Until the licence agreement is accepted, the terms dialog opens with the address as
            // its selector instead of starting discovery of that IP.
            if (!(SettingsManager.getInstance().isLicenceAgreementAccepted())) {
                ClickableItemTag itemTag = new ClickableItemTag(null, "showTermsOfUseWithAccept", false);
                itemTag.setShowAsDialog(true);
                itemTag.setSelector(address);
                getMainActivity().getFragmentHelper().showFragment(null, itemTag, true);
            } else {
                SynchronizationManager.sharedInstance().discoverIp(address);
            }
        }
    }

    public void startRefreshGatewayThreads() {
        // One thread is started for each gateway item that belongs to a non-demo site and is not
        // upgrading firmware; each thread loops until the fragment is no longer resumed.
        for (final CommonMenuItem commonMenuItem : listItems) {
            if (commonMenuItem.getEntity().equals("Gateway")) {
                final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(commonMenuItem.getItemId());
                if (gateway != null && (gateway.getSite() != null) && !gateway.getSite().isDemoSite() && !gateway.firmwareIsUpgrading()) {
                    Thread refreshThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int rssiBackoff = 0;

                            while (isResumed()) {
                                // Reachability is read from the gateway object captured at start,
                                // while the other values come from a fresh lookup each round; the
                                // thread ends if the gateway has been deleted.
                                if (gateway.getReachable() == 1) {
                                    Gateway thisGateway = ApplicationDataService.getInstance().getGatewayById(gateway.getId());
                                    if (null == thisGateway) {
                                        return;
                                    }
                                    // A firmware status of 3 sets a backoff of 4, and each
                                    // 8-second sleep lowers it by one, so RSSI polling resumes
                                    // about 32 seconds after the status stops being 3.
                                    if (thisGateway.getFirmwareStatus() == 3) {
                                        rssiBackoff = 4;
                                    }

                                    if (rssiBackoff == 0) {
                                        Gateway gateway1 = ApplicationDataService.getInstance().getGatewayById(gateway.getId());
                                        int newRssi = ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestRssiForGateway(gateway1);

                                        // -1000 marks "no RSSI" both as a request result and as a
                                        // stored value. A new reading is averaged with the stored
                                        // one, so stored -60 and new -70 give -65.
                                        if (gateway1 != null && newRssi != -1000) {
                                            if (gateway1.getFirmwareStatus() < 3) {
                                                if (gateway1.getRssi() != -1000) {
                                                    newRssi = (int) (0.5f * newRssi + 0.5f * gateway1.getRssi());
                                                }

                                                gateway1.setRssi(newRssi);
                                                gateway1.setProgress(-1);
                                                gateway1.setReachable(1);

                                                ApplicationDataService.getInstance().updateGateway(gateway1);

                                                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway1.getId(), getMainActivity());
                                            }
                                        }
                                    }
                                }

                                try {
                                    // Polls every 8 seconds; an interrupt is ignored and the loop
                                    // simply checks isResumed again.
                                    Thread.sleep(8000);

                                    if (rssiBackoff > 0) {
                                        rssiBackoff--;
                                    }
                                } catch (InterruptedException ignore) {}
                            }
                        }
                    });
                    refreshThread.start();
                }
            }
        }
    }

    /**
     * Maps each checked list position to its stored object through the item's entity and id,
     * dropping positions whose object cannot be found.
     */
    private List<DataObject> checkedObjects() {
        List<DataObject> selectedObjects = new ArrayList<>();

        getPullToRefresh().getCheckedItemPositions();
        if (getPullToRefresh() != null) {
            for (int i=0; i<getPullToRefresh().getAdapter().getCount(); i++) {
                if (getPullToRefresh().isItemChecked(i)) {
                    DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
                    if (object != null) {
                        selectedObjects.add(object);
                    }
                }
            }
        }

        return selectedObjects;
    }

    @Override
    public void handleApply() {
        // Focus is cleared and the keyboard is closed before any branch runs.
        View currentFocus = getMainActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        ViewUtils.closeKeyboard(getMainActivity());

        if (clickableItemTag.getIdentifier().equals("showSitesForExport")) {
            final List<DataObject> objects = checkedObjects();

            // The export starts only when at least one site is checked.
            if (objects.size() > 0 && getMainActivity() != null) {
                ExportUtils.exportSites(objects, getMainActivity());
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showAddScene")) {
            // Continues the add-scene flow with the non-scene switch list, passing on the entity,
            // item id and wizard flag, with this fragment as the parent.
            ClickableItemTag itemTag = new ClickableItemTag(getMainActivity().getString(R.string.str_new_functions), "showNonSceneSwitches", false);
            itemTag.setEntity(clickableItemTag.getEntity());
            itemTag.setItemId(clickableItemTag.getItemId());
            itemTag.setWizard(clickableItemTag.isWizard());

            getMainActivity().getFragmentHelper().showFragment(this, itemTag, true);
        }



        else if (clickableItemTag.getIdentifier().equals("showNtpTitle")) {
            Site site = ApplicationDataService.getInstance().getSiteById(clickableItemTag.getItemId());
            // The site's NTP host is trimmed and checked first; only a reachable host leads to the
            // confirmation dialog that sends it to the site.
            final String ntpAddress = site.getNtp().trim();
            final String finalAddress = ntpAddress;

            NtpClient ntpClient = new NtpClient();
            ntpClient.checkHostWithCompletionHandler(ntpAddress, new CompletionListener() {
                @Override
                public void onCompletion(boolean success, Error error) {
                    // isAdded guards each callback, because the host check and the site update
                    // complete after this method has returned, when the fragment may be gone.
                    if (isAdded()) {
                        if (success) {
                            String confirmationMessage = String.format(getString(R.string.str_msg_update_confirmation_ntp), finalAddress);

                            alertDialog = new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                                    .setTitle(getString(R.string.str_network_time_protocol))
                                    .setMessage(confirmationMessage)
                                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();

                                            CompletionListener completionListener = new CompletionListener() {
                                                @Override
                                                public void onCompletion(boolean success, Error error) {
                                                    if (error != null) {
                                                        if (isAdded()) {
                                                            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_network_time_protocol), error.getMessage(), getString(R.string.str_ok));
                                                            dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                                                        }
                                                    } else if (isAdded()) {
                                                        // The success path checks isAdded, like
                                                        // the error path.
                                                        getMainActivity().onBackPressed();
                                                    }
                                                }
                                            };

                                            ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestSetNtpForSite(site, completionListener);
                                        }
                                    }).show();
                        } else if (error != null) {
                            SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(finalAddress, getString(R.string.str_msg_ntp_check_fail), getString(R.string.str_ok));
                            dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                        }
                    }
                }
            });
        }

        else if (clickableItemTag.getIdentifier().equals("showSceneSwitchActions")) {
            // Apply on the action command screen opens the details of the action's switch, if the
            // action and its switch both exist.
            Action action = ApplicationDataService.getInstance().getActionById(clickableItemTag.getItemId());
            if (action != null) {
                Switch thisSwitch = action.getActionObject();

                if (thisSwitch != null) {
                    ClickableItemTag itemTag = new ClickableItemTag(thisSwitch.getTitle(), "showSwitchDetails", null, null, Entity.SWITCH.getValue(), action.getActionObject().getId(), false);
                    getMainActivity().getFragmentHelper().showFragment(itemTag, true);
                }
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showSchedulerDetails")) {
            Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId());
            List<SchedulerEvent> schedulerEvents = ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler);
            List<SchedulerAction> schedulerActions = scheduler.getActions();

            // With no used events, a hidden scheduler only shows an info dialog, while a visible
            // one also offers to transmit; that answer arrives in onDialogDismissed under this
            // resource id.
            if (schedulerEvents.size() == 0) {
                if (scheduler.isHidden()) {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_events), getString(R.string.str_ok));
                    dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                }

                else {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_events) + "\n" + getString(R.string.str_msg_scheduler_choose_transmit_to_delete), getString(R.string.str_cancel), null, getString(R.string.str_transmit));
                    dialogFragment.setTargetFragment(this, R.string.str_msg_scheduler_choose_transmit_to_delete);
                    dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
                }
            }

            else if (schedulerActions.size() == 0) {
                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_scheduler_no_consumers), getString(R.string.str_ok));
                dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
            }

            else {
                // Before the scheduler is persisted and transmitted, every scheduler of the active
                // site that reports hidden is deleted; a non-cancelable progress dialog then
                // covers the transmission.
                scheduler.setHidden(false);

                // Delete possible hidden schedulers in this site.
                List<Scheduler> schedulers = ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
                for (Scheduler checkHiddenScheduler : schedulers) {
                    if (checkHiddenScheduler.isHidden()) {
                        ApplicationDataService.getInstance().deleteScheduler(checkHiddenScheduler);
                    }
                }

                // Update.
                ApplicationDataService.getInstance().updateScheduler(scheduler);

                SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler);

                ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(scheduler.getTitle(), getString(R.string.str_msg_transmit_scheduler), null);
                dialogFragment.setCancelable(false);
                dialogFragment.show(getFragmentManager(), "ProgressDialogFragment");
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showScenes")) {
            // Apply on the scenes screen opens scene selection for the smart button.
            ClickableItemTag itemTag = new ClickableItemTag(getMainActivity().getString(R.string.str_program), "showScenesForSmartButton", false);
            getMainActivity().getFragmentHelper().showFragment(this, itemTag, true);
        }

        else if (CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.ROOM.getValue()) && clickableItemTag.getIdentifier().equals("showItemTitle")) {
            // The base apply runs first; then the room-configuration fragment on the back stack
            // supplies the switch id. The room is marked accessible and action 10001 with the room
            // title is pushed to that switch.
            super.handleApply();

            // Find the room configuration fragment.
            List<Fragment> fragments = getFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof CommonFragment) {
                    CommonFragment commonFragment = (CommonFragment) fragment;
                    if (commonFragment.getClickableItemTag() != null && commonFragment.getClickableItemTag().getIdentifier().equals("showRoomsForConfiguration")) {
                        long switchId = commonFragment.getClickableItemTag().getItemId();
                        Switch thisSwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
                        long roomId = clickableItemTag.getItemId();
                        Room room = ApplicationDataService.getInstance().getRoomById(roomId);
                        if (thisSwitch != null && room != null) {
                            // Mark room as accessible.
                            room.setAccessible(1);
                            ApplicationDataService.getInstance().updateRoom(room);

                            // Send action to the switch.
                            Action action = new Action(thisSwitch, 10001);
                            action.setParameter(room.getTitle());

                            SynchronizationManager.sharedInstance().pushCommand(action);
                        }

                        // The method returns after the first matching fragment, even when its
                        // switch or room could not be found.
                        return;
                    }
                }
            }
        }

        else if (!CommonApplication.isZeptrion() && clickableItemTag.getEntity().equals(Entity.SITE.getValue()) && clickableItemTag.getIdentifier().equals("showItemTitle")) {
            // Item id 0 means a new site is being created from the "title" row; an empty or null
            // title inserts nothing, but the base apply still runs.
            if (clickableItemTag.getItemId() == 0) {
                for (CommonMenuItem commonMenuItem : listItems) {
                    if (commonMenuItem.getKey().equals("title")) {
                        String title = commonMenuItem.getValue();
                        if (title != null && title.length() > 0) {
                            Site site = new Site();
                            site.setTitle(title);

                            ApplicationDataService.getInstance().insertSite(site);

                            // Both site and gateway broadcasts are sent after inserting a site.
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SITE.getValue(), 0, getMainActivity());
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0, getMainActivity());
                        }

                        break;
                    }
                }
            }
            super.handleApply();
        }

        else if (clickableItemTag.getIdentifier().equals("showConfigurationAddGateway")) {
            // The tag and every item are cleared of entity and id before the base apply, so the
            // form is not tied to any stored object when it is applied.
            clickableItemTag.setEntity(null);
            clickableItemTag.setItemId(0L);

            for (CommonMenuItem commonMenuItem : listItems) {
                commonMenuItem.setEntity(null);
                commonMenuItem.setItemId(0L);
            }

            super.handleApply();
        }

        else if (clickableItemTag.getIdentifier().equals("showAddedGateways")) {
            // Checked gateways are marked active; if any active gateway of the active site then
            // has no username, a rediscovery is started before the base apply.
            List<DataObject> objects = checkedObjects();
            for (DataObject object : objects) {
                Gateway gateway = (Gateway) object;
                gateway.setActive(1);
            }

            boolean usernameRemoved = false;
            List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());
            for (Gateway gateway : gateways) {
                if (gateway.getActive() == 1 && (gateway.getUsername() == null || gateway.getUsername().length() == 0)) {
                    usernameRemoved = true;
                }
            }

            if (usernameRemoved) {
                getMainActivity().discover();
            }

            super.handleApply();
        }

        else if (clickableItemTag.getIdentifier().equals("showGateways") && !CommonApplication.isZeptrion()) {
            long movedSiteId = 0;
            boolean siteSwitch = false;
            int index = 0;

            // Walks the rows in display order. A site row sets the current site and restarts
            // numbering, and each gateway below it gets the next order value. For example [Site A,
            // G1, G2, Site B, G3] gives orders 0, 1, 0; if G3 is stored under site A, siteSwitch
            // becomes true.
            for (CommonMenuItem commonMenuItem : listItems) {
                if (commonMenuItem.getEntity().equals(Entity.SITE.getValue())) {
                    movedSiteId = commonMenuItem.getItemId();
                    index = 0;
                } else if (commonMenuItem.getEntity().equals(Entity.GATEWAY.getValue())) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(commonMenuItem.getItemId());
                    gateway.setOrder(index++);
                    if (gateway.getSiteId() != movedSiteId) {
                        siteSwitch = true;
                    }
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
            }

            // A gateway that now sits under a different site asks for confirmation, with a request
            // code for onDialogDismissed; otherwise the screen simply closes.
            if (siteSwitch) {
                String transmitTitle = getString(R.string.str_gateways_knx);
                String transmitMessage = getString(R.string.str_msg_move_gateways_confirmation);

                SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(transmitTitle, transmitMessage, getString(R.string.str_cancel), null, getString(R.string.str_ok));
                dialogFragment.setTargetFragment(this, R.string.str_msg_move_gateways_confirmation);
                dialogFragment.show(getFragmentManager(), "SimpleDialogFragment");
            } else {
                getFragmentManager().popBackStack();
            }
        }

        else if (clickableItemTag.getIdentifier().equals("showSonos")) {
            sonosIp = null;
            // Only a selected switch row with a gateway provides an address; with no selection at
            // all, the base apply runs and the method returns.
            int selectedIndex = getPullToRefresh().getCheckedItemPosition();
            if (selectedIndex >= 0) {
                CommonMenuItem commonMenuItem = listItems.get(selectedIndex);
                if (commonMenuItem.getEntity().equals(Entity.SWITCH.getValue())) {
                    Switch thisSwitch = ApplicationDataService.getInstance().getSwitchById(commonMenuItem.getItemId());
                    if (thisSwitch != null) {
                        Gateway gateway = thisSwitch.getGateway();
                        if (gateway != null) {
                            sonosIp = gateway.getAddress();
                        }
                    }
                }

                // With an address, confirmation is asked first and the configuration happens in
                // onDialogDismissed; without one, each listed gateway is configured right away
                // with a null address.
                if (sonosIp != null) {
                    // Ask for confirmation.
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_multiroom_music), getString(R.string.str_msg_sonos_on_dialog), getString(R.string.str_cancel),  null, getString(R.string.str_ok));
                    dialogFragment.setTargetFragment(this, R.string.str_msg_sonos_on_dialog);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                } else {
                    long[] gatewayIds = clickableItemTag.getItemIds();
                    if (gatewayIds != null && gatewayIds.length > 0) {
                        for (long gatewayId : gatewayIds) {
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                            if (gateway != null) {
                                ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).configureFrontSetForMusic(gateway, null);
                            }
                        }
                    }

                    super.handleApply();
                }
            } else {
                super.handleApply();
                return;
            }
        }

        else {
            super.handleApply();
        }
    }

    @Override
    public void handleApply2() {
        // The second apply action on the scenes screen broadcasts sync info code 23 for the scene
        // entity with id 0.
        if (clickableItemTag.getIdentifier().equals("showScenes")) {
            ContextUtils.sendLocalBroadcastForSyncInfo(23, Entity.SCENE.getValue(), 0, getMainActivity());
        }
    }

    public void toggleShowPasswords(Network network) {
        // Clearing focus and then requesting it again on the same view makes the current field
        // lose and regain focus before the toggle.
        View currentFocus = getMainActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
            currentFocus.requestFocus();
        }

        // A password taken from storage is cleared and persisted, and every "password" row loses
        // its value and title, so the user has to enter it again.
        if (network.isUsesPasswordFromStorage()) {
            // Clear the stored password.
            network.setPassword(null);
            network.setUsesPasswordFromStorage(false);

            ApplicationDataService.getInstance().updateNetwork(network);

            for (CommonMenuItem commonMenuItem : listItems) {
                if (commonMenuItem.getKey() != null && commonMenuItem.getKey().equals("password")) {
                    commonMenuItem.setValue(null);
                    commonMenuItem.setTitle(null);
                }
            }
        }

        // The adapter is notified in every case, so the rows are redrawn even when nothing was
        // cleared.
        adapter.notifyDataSetChanged();
    }

    public void handleShowLedColor(ClickableItemTag clickableItemTag) {
        if (clickableItemTag.getEntity().equals(Entity.GATEWAY.getValue())) {
            int selectedIndex = -1;
            long[] gatewayIds = clickableItemTag.getItemIds();

            // A single gateway opens the picker on its current colour; a list of gateways opens it
            // on their shared colour. Both dialogs can open if both are set, and both use request
            // code 0.
            if (clickableItemTag.getItemId() != 0) {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(clickableItemTag.getItemId());
                if (gateway != null) {
                    ColorPickerDialogFragment dialogFragment = ColorPickerDialogFragment.newInstance(StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getContext()), gateway.getColor());
                    dialogFragment.setTargetFragment(this, 0);
                    dialogFragment.getArguments().putLong("itemId", gateway.getId());
                    dialogFragment.show(getFragmentManager(), "ColorPickerDialogFragment");
                }
            }

            if (gatewayIds != null && gatewayIds.length > 0) {
                // -1 means no preselection. For example, colours 2, 2 and 5 reset it to -1, while
                // 2 and 2 preselect 2; gateways that cannot be found are skipped.
                int resultColor = -1;

                // Verify that all selected gateways have the same color.
                for (long gatewayId : gatewayIds) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    if (gateway != null) {
                        int lastColor = gateway.getColor();
                        if (resultColor == -1) {
                            resultColor = lastColor;
                        } else if (resultColor != lastColor) {
                            resultColor = -1;
                            break;
                        }
                    }
                }

                selectedIndex = resultColor;

                ColorPickerDialogFragment dialogFragment = ColorPickerDialogFragment.newInstance(StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getContext()), selectedIndex);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.getArguments().putLongArray("itemIds", gatewayIds);
                dialogFragment.show(getFragmentManager(), "ColorPickerDialogFragment");
            }
        }
    }

    /**
     * Sends one front-id request that covers all gateways of the active site.
     */
    public void getFrontSetForGateways() {
        ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestSmartFrontIdForGatewaysInSite(ApplicationDataService.getInstance().getActiveSite());
    }

    public void handleSmartFrontSettings() {
        // Collects the checked gateways the same way checkedObjects does and opens the smart front
        // screen with their ids; that screen's onResume then requests the LED state for each one.
        List<DataObject> objects = new ArrayList<>();

        if (getPullToRefresh() != null) {
            for (int i=0; i<getPullToRefresh().getAdapter().getCount(); i++) {
                if (getPullToRefresh().isItemChecked(i)) {
                    DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(listItems.get(i).getEntity(), listItems.get(i).getItemId());
                    if (object != null) {
                        objects.add(object);
                    }
                }
            }
        }

        long[] gatewayIds = ApplicationDataService.objectListToArray(objects);

        ClickableItemTag itemTag = new ClickableItemTag("", "showSmartFront", false);
        itemTag.setEntity(Entity.GATEWAY.getValue());
        itemTag.setItemIds(gatewayIds);
        getMainActivity().getFragmentHelper().showFragment(itemTag, false);
    }

    /**
     * Reports firmware upload progress: it finds the gateway by hostname, stores the progress on
     * that gateway object, and updates only a visible row's views directly, without a full adapter
     * refresh.
     */
    private BroadcastReceiver tftpDidUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notification = intent.getExtras();

            String address = notification.getString("hostname");
            int progress = notification.getInt("progress");

            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(address);
            if (gateway != null) {
                gateway.setProgress(progress);

                for (int i=0; i<adapter.getCount(); i++) {
                    CommonMenuItem thisMenuItem = adapter.getItem(i);
                    if (thisMenuItem.getEntity().equals("Gateway") && thisMenuItem.getItemId() == gateway.getId()) {
                        // Rows outside the visible range have no child view, so they are skipped.
                        // The child index is the position minus the first visible position; for
                        // example, first visible 3 and row 5 give child 2.
                        if (i >= getPullToRefresh().getFirstVisiblePosition() && i <= getPullToRefresh().getLastVisiblePosition()) {
                            int positionOffset = getPullToRefresh().getFirstVisiblePosition();
                            View readjustedView = getPullToRefresh().getChildAt(i - positionOffset);

                            ProgressBar progressBar = readjustedView.findViewById(R.id.progress);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                            }

                            // The indeterminate activity indicator is hidden once real progress
                            // values start arriving.
                            progressBar = readjustedView.findViewById(R.id.activityIndicator);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        break;
                    }
                }
            }
        }
    };


}
