/*
 * Shows a list of switch rows, optionally grouped under room or gateway headers, and turns the
 * rows the user checks into scene actions, favourites or scheduler actions depending on the tag
 * identifier. initListItems and refreshData load items through identifierHelper, regroup them in
 * setListItems, then give the same listItems to FunctionViewAdapter and write their ids into
 * pagerSettings. setAdapter chooses between single-tap navigation and multiple-choice selection
 * and wires the click, long-click and touch-release handlers. handleApply, saveSchedulerSwitches
 * and onPause read checked positions from the list and index listItems with them, so both must
 * share the same positions. showSceneSwitchActions and onIndexClicked form a dialog round trip
 * keyed by request code 1.
 */
package ch.feller.common.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.FunctionViewAdapter;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.PullRefreshContainerView;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.dialog.OnIndexClickedListener;
import ch.feller.common.fragments.dialog.RadioButtonsDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.view.Info;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also acts as the target of the command-choice dialog, through onIndexClicked.
 */
public class SwitchListViewFragment extends CommonFragment implements OnIndexClickedListener {

    /**
     * Rows currently shown, group header rows included once setListItems has regrouped them; the
     * adapter, pagerSettings and the checked-position loops all index into this list.
     */
    private ArrayList<CommonMenuItem> listItems;
    /**
     * Created in setAdapter; refreshData reuses it when it exists and only swaps its items.
     */
    private FunctionViewAdapter adapter;

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list on first display; nothing happens while the fragment has no main activity.
     */
    @Override
    public void initListItems() {
        if (getMainActivity() != null) {

            // Without bundle data nothing is loaded here, so listItems keeps whatever it held
            // before.
            if (bundleData != null) {
                identifierHelper.loadListItems(clickableItemTag);
                listItems = identifierHelper.getListItems();
            }

            // Grouping runs before the adapter is created so the adapter receives the header rows
            // too.
            setListItems();

            //footer (info)
            //noinspection ConstantConditions
            String infoIdentifier = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "infoPushIdentifier");

            // The info footer appears only outside edit mode; in every other case any previous
            // footer is detached and forgotten, so checkChannelsWithUnknownType can later inflate
            // its own footer.
            if (infoIdentifier != null && !isEditMode()) {
                footerView = Info.getInfoView(this, infoIdentifier);
                getPullToRefresh().addFooterView(footerView);
            } else {
                getPullToRefresh().removeFooterView(footerView);
                footerView = null;
            }

            // The adapter is set only after the footer has been added or removed.
            setAdapter();

            refreshStatusBar();
        }
    }

    /**
     * Creates a fresh adapter on every call and reconfigures the list's choice mode and listeners
     * around it.
     */
    private void setAdapter() {
        adapter = new FunctionViewAdapter(this);
        adapter.setItems(listItems);

        //noinspection ConstantConditions
        if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasSimpleSelection") &&
                !JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasApplyOnSelection")) {
            adapter.setSelectMode(true);
        }

        try {
            getPullToRefresh().setAdapter(adapter);

            if (adapter.isSelectMode()) {
                getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                // Restores the checked state from each item's selected flag, so rows marked
                // selected when loaded start checked.
                for (int i = 0; i < listItems.size(); i = i + 1) {
                    getPullToRefresh().setItemChecked(i, listItems.get(i).isSelected());
                }
            } else {
                getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

            getPullToRefresh().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    CommonMenuItem item = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(position);

                    // Without a choice mode a tap opens the item, using the edit tag in edit mode
                    // and the normal tag otherwise; the isResumed check stops navigation from a
                    // fragment that is no longer in front.
                    if (getPullToRefresh().getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                        if (item != null) {
                            ClickableItemTag itemTag;
                            if (isEditMode()) {
                                itemTag = identifierTagHelper.getEditIdentifierTag(item);
                            } else {
                                itemTag = identifierTagHelper.getIdentifierTag(item);
                            }

                            if (itemTag != null && isResumed()) {
                                new ItemClickListener(getMainActivity(), SwitchListViewFragment.this, false).handleClickableItemTag(itemTag);
                            }
                        }
                    } else {
                        // For a scheduler, a row that has just been checked is checked again
                        // against the scheduler; when ConditionsHelper returns a message the check
                        // is undone and a dialog names the switch.
                        if (clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())) {
                            if (getPullToRefresh().isItemChecked(position)) {
                                if (ConditionsHelper.messageWhenAddingSwitchToScheduler(item.getMySwitch(), ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId()), getMainActivity()) != null) {
                                    getPullToRefresh().setItemChecked(position, false);
                                    SimpleDialogFragment
                                            .newInstance(item.getMySwitch().getTitle(),
                                                    getString(R.string.str_add_scheduler_not_possible_s1s4),
                                                    getString(R.string.str_ok))
                                            .show(getFragmentManager(), "SimpleDialogFragment");
                                }
                            }
                        }

                        // Apply is enabled as soon as one row is checked; for example unchecking
                        // the last checked row disables it again.
                        setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);

                        //checkmark
                        View checkMark = view.findViewById(R.id.checkmark);
                        if (checkMark != null) {
                            checkMark.setVisibility(getPullToRefresh().isItemChecked(position) ? View.VISIBLE : View.GONE);
                        }

                        //checkbox
                        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                        if (checkbox != null) {
                            checkbox.setVisibility(getPullToRefresh().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
                            checkbox.setChecked(getPullToRefresh().isItemChecked(position));
                        }
                    }
                }
            });

            // Long-press angle control is wired only outside edit mode.
            if (!isEditMode()) {
                getPullToRefresh().setOnTouchReleaseListener(new PullRefreshContainerView.OnTouchReleaseListener() {
                    @Override
                    public void onTouchRelease() {
                        // Touch release ends an active angle control and gives the pull-to-refresh
                        // gesture back its normal setting, hasRefreshControl.
                        if (adapter.isAngleControlActive()) {
                            adapter.turnOffAngleControler();
                            getSwipeRefreshLayout().setEnabled(hasRefreshControl);
                        }
                    }
                });
                getPullToRefresh().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int position, long l) {
                        CommonMenuItem item = (CommonMenuItem) getPullToRefresh().getAdapter().getItem(position);

                        View.OnLongClickListener listener = adapter.getLongClickListener(item);
                        if (listener != null) {
                            listener.onLongClick(view);
                        }

                        // While the angle control is active the swipe-refresh layout stays
                        // disabled until the touch-release listener enables it again.
                        if (adapter.isAngleControlActive()) {
                            getSwipeRefreshLayout().setEnabled(false);
                        }

                        // Returning true marks the long press as handled.
                        return true;
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Regroups listItems under header rows when the view names a sectionNameKeyPath; without a key
     * path or an active site the list is left as loaded.
     */
    private void setListItems() {
        //noinspection ConstantConditions
        String sectionNameKeyPath = JsonUtils.getStringProperty(getClickableItemTag().getViewIdentifier(), "sectionNameKeyPath");

        Site activeSite = ApplicationDataService.getInstance().getActiveSite();

        // A view opened for a particular Site groups by that site instead of the active one.
        if (getClickableItemTag().getEntity().equals("Site")) {
            activeSite = ApplicationDataService.getInstance().getSiteById(getClickableItemTag().getItemId());
        }

        if (activeSite != null && sectionNameKeyPath != null) {
            // Room grouping: one header per accessible room, followed by the switches whose room
            // id equals that room's id; items without a switch, or whose room is not among the
            // accessible rooms, are not added.
            if (sectionNameKeyPath.startsWith("room.") || sectionNameKeyPath.startsWith("actionObject.room.")) {
                List<Room> sections = ApplicationDataService.getInstance().getAccessibleRooms(activeSite);

                // A path ending in .order uses Room's own ordering and one ending in .title sorts
                // by title; any other ending keeps the order the service returned.
                if (sectionNameKeyPath.endsWith(".order")) {
                    Collections.sort(sections);
                } else if (sectionNameKeyPath.endsWith(".title")) {
                    Collections.sort(sections, new Comparator<Room>() {
                        @Override
                        public int compare(Room lhs, Room rhs) {
                            return lhs.getTitle().compareTo(rhs.getTitle());
                        }
                    });
                }

                ArrayList<CommonMenuItem> itemList = new ArrayList<>();

                for (Room section : sections) {
                    CommonMenuItem group = new CommonMenuItem();
                    group.setGroupTitle(section.getTitle());
                    group.setLayoutId(R.layout.list_item_group);
                    group.setEditLayoutId(R.layout.list_item_group);
                    itemList.add(group);

                    int count = 0;

                    for (int i = 0; i < listItems.size(); i = i + 1) {
                        CommonMenuItem item = listItems.get(i);

                        Switch mySwitch = item.getMySwitch();

                        if (mySwitch != null) {
                            boolean isSwitchInThisGroup = mySwitch.getRoomId() == section.getId();

                            if (isSwitchInThisGroup) {
                                itemList.add(item);
                                count = count + 1;
                            }
                        }
                    }

                    // A room with exactly one switch marks that switch row as single; it is the
                    // last row added, so size() - 1 finds it, e.g. header at index 4 and switch at
                    // index 5 in a list of 6.
                    if (count == 1) {
                        itemList.get(itemList.size() - 1).setSingle(true);
                    }

                    // A room that matched no switch loses its header again, so empty rooms never
                    // appear.
                    if (count == 0) {
                        itemList.remove(group);
                    }
                }

                listItems = itemList;
            } else if (sectionNameKeyPath.startsWith("gateway.")) {
                List<Gateway> sections = ApplicationDataService.getInstance().getAvailableGateways(activeSite);
                Collections.sort(sections);
                ArrayList<CommonMenuItem> itemList = new ArrayList<>();

                for (Gateway section : sections) {
                    CommonMenuItem group = new CommonMenuItem();
                    group.setGroupTitle(section.getTitle());
                    group.setLayoutId(R.layout.list_item_group);
                    group.setEditLayoutId(R.layout.list_item_group);
                    itemList.add(group);

                    for (CommonMenuItem item : listItems) {
                        if (item.getMySwitch().getGatewayId() == section.getId()) {
                            itemList.add(item);
                        }
                    }
                }

                listItems = itemList;
            } else {
                // An unrecognised path is only logged, and listItems stays ungrouped.
                Log.e(CommonApplication.LOG_TAG, "Unknown sectionNameKeyPath: " + sectionNameKeyPath);
            }
        }
    }

    /**
     * Adds scene sections to pagerSettings according to the view's settings, then always stores
     * the ids of the listed items under "switches".
     */
    @Override
    public void initPagerSettings() {
        //noinspection ConstantConditions
        boolean addSceneSections = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showCategoryScenes");

        if (addSceneSections) {
            // The category key is the identifier with its first "show" removed, e.g.
            // "showSchedulerSwitches" gives "SchedulerSwitches"; its TableScenes sections are
            // centred and appended to the existing sections without calling the super method, so
            // pagerSettings must already exist.
            JsonArray $categoryPagerSections = JsonUtils.settingsForCategory(clickableItemTag.getIdentifier().replaceFirst("show", "")).getAsJsonArray("TableScenes");
            for (JsonElement jsonElement : $categoryPagerSections) {
                JsonObject $section = (JsonObject) jsonElement;
                $section.add("center", new JsonPrimitive(true));
            }

            pagerSettings.getAsJsonArray("sections").addAll($categoryPagerSections);
        } else if (CommonApplication.isZeptrion() && JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showSiteScenes")) {
            JsonArray $categoryPagerSections = JsonUtils.defaultScenes();
            JsonArray $filteredCategoryPagerSections = new JsonArray();

            JsonObject $filteredSection = new JsonObject();
            JsonArray $items = new JsonArray();

            for (JsonElement jsonElement : $categoryPagerSections) {
                JsonObject $categoryItem = jsonElement.getAsJsonObject();
                // hasGroup starts true for an entry with no "group" key, so such entries are
                // always kept; an entry with a group is kept only when some listed switch has that
                // same group string.
                boolean hasGroup = !$categoryItem.has("group");
                if (!hasGroup) {
                    String $group = $categoryItem.get("group").getAsString();
                    for (CommonMenuItem item : listItems) {
                        Switch lightSwitch = item.getMySwitch();
                        if (lightSwitch != null && lightSwitch.getGroup() != null && lightSwitch.getGroup().equals($group)) {
                            hasGroup = true;
                            break;
                        }
                    }
                }
                if (hasGroup) {
                    $items.add($categoryItem);
                }
            }

            // The filtered section is added only when at least one entry survived, so an
            // all-filtered case adds no empty section.
            if ($items.size() > 0) {
                $filteredSection.add("items", $items);
                $filteredCategoryPagerSections.add($filteredSection);
            }

            super.initPagerSettings();

            JsonArray $viewControllerSections = pagerSettings.getAsJsonArray("sections");

            if ($viewControllerSections != null) {
                $filteredCategoryPagerSections.addAll($viewControllerSections);
            }

            pagerSettings.add("sections", $filteredCategoryPagerSections);
        } else {
            super.initPagerSettings();
        }

        // One {"switchId": id} object per entry of listItems, group header rows included.
        JsonArray switchesArray = new JsonArray();

        for (CommonMenuItem item : listItems) {
            JsonObject switchObject = new JsonObject();
            switchObject.add("switchId",
                    new JsonPrimitive(item.getItemId()));
            switchesArray.add(switchObject);
        }

        pagerSettings.add("switches", switchesArray);
    }

    /**
     * Shows the status bar only when synchronization should not stay connected and the view has a
     * refresh control.
     */
    private void refreshStatusBar() {
        View statusBarView = rootView.findViewById(R.id.status_bar);
        if (statusBarView != null) {
            boolean offline = !SynchronizationManager.sharedInstance().shouldStayConnected() && hasRefreshControl;

            statusBarView.setVisibility(offline ? View.VISIBLE : View.GONE);

            ImageView imageView = (ImageView) statusBarView.findViewById(R.id.pdf_image_view);
            // The warning icon replaces the image only when the image view already holds a
            // drawable and the view is offline; when online the existing drawable is left
            // unchanged.
            if (imageView != null && imageView.getDrawable() != null) {
                if (offline) {
                    //warning icon
                    imageView.setImageDrawable(GraphicsUtils.getTintedIcon("1672_Warnung", ContextCompat.getColor(getMainActivity(), R.color.fellerWhite), getMainActivity()));
                }
            }
        }
    }

    /**
     * Unlike initListItems, always reloads items, then regroups them and either builds the adapter
     * or passes the new items to the existing one.
     */
    @Override
    public void refreshData() {
        if (getMainActivity() != null) {
            identifierHelper.loadListItems(clickableItemTag);
            listItems = identifierHelper.getListItems();

            setListItems();

            if (adapter == null) {
                setAdapter();
            } else {
                adapter.setItems(listItems);
                adapter.notifyDataSetChanged();
            }
        }

        JsonArray switchesArray = new JsonArray();

        for (CommonMenuItem item : listItems) {
            JsonObject switchObject = new JsonObject();
            switchObject.add("switchId",
                    new JsonPrimitive(item.getItemId()));
            switchesArray.add(switchObject);
        }

        // pagerSettings may still be null here, in which case the new switch ids are dropped.
        if (pagerSettings != null) {
            pagerSettings.add("switches", switchesArray);
        }

        refreshStatusBar();
    }

    /**
     * Handles change notices for switches only; other entities are ignored, including the status
     * bar refresh.
     */
    @Override
    public void refreshData(String entity, final long itemId) {
        if (getMainActivity() != null) {
            if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
                if (getPullToRefresh() != null) {
                    Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(itemId);

                    // An id of 0 or an id with no stored switch reloads the whole list; otherwise
                    // only the row showing that switch is repopulated and redrawn.
                    if (itemId == 0 || mySwitch == null) {
                        refreshData();
                    } else {
                        // Stops at the first row whose entity is a switch and whose id matches;
                        // header rows have no such entity and are skipped.
                        for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i = i + 1) {
                            CommonMenuItem item = (CommonMenuItem) getPullToRefresh().getItemAtPosition(i);

                            if (item != null && item.getEntity() != null &&
                                    item.getEntity().equals(Entity.SWITCH.getValue()) &&
                                    item.getItemId() == mySwitch.getId()) {

                                ApplicationDataService.getInstance().populateFunctionItem(item, mySwitch);
                                getPullToRefresh().updateListItemAtPosition(i);

                                break;
                            }
                        }
                    }
                }

                //noinspection ConstantConditions
                String selector = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");

                // After any switch update the view's appear selector, when configured, is run
                // again.
                if (selector != null) {
                    runSelector(selector);
                }

                refreshStatusBar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluates the apply button on return, as the checked rows may differ from when the
        // fragment was paused.
        if (getPullToRefresh().getChoiceMode() != ListView.CHOICE_MODE_NONE) {
            setApplyButtonEnabled(getPullToRefresh().getCheckedItemCount() > 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Outside the wizard, scheduler switch choices are saved whenever the fragment pauses,
        // with no separate save step.
        if (clickableItemTag.getIdentifier().equals("showSchedulerSwitches") && !clickableItemTag.isWizard()) {
            saveSchedulerSwitches();
        }
    }

    /**
     * Counts listed switches whose stored type is 0, writes the result into a footer and allows
     * apply only when none remain.
     */
    public void checkChannelsWithUnknownType() {
        boolean enableButton = false; //assume false

        int count = 0;

        for (CommonMenuItem item : listItems) {
            if (item != null && item.getEntity() != null && item.getEntity().equals("Switch")) {
                Switch switchObject = ApplicationDataService.getInstance().getSwitchById(item.getItemId());
                if (switchObject != null && switchObject.getType() == 0) {
                    count = count + 1;
                }
            }
        }

        String message;

        // For example 3 such switches format the unconfigured-channels message with 3 and leave
        // apply disabled; 0 uses the other message and enables apply.
        if (count > 0) {
            message = String.format(getString(R.string.str_msg_unconfigured_channels), count);
        } else {
            message = getString(R.string.str_msg_no_unconfigured_channels);
            enableButton = true;
        }

        // A footer is inflated only when none exists; after adding it the adapter is set again. An
        // existing footer, such as the info footer, is reused and its text view is looked up by
        // id.
        if (footerView == null) {
            LayoutInflater inflater = (LayoutInflater) getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(R.layout.list_footer_gateway_otau, null, false);
            getPullToRefresh().addFooterView(footerView);
            getPullToRefresh().setAdapter(adapter);
        }

        TextView footer = (TextView) footerView.findViewById(R.id.table_footer);
        if (footer != null) {
            footer.setText(message);
        }

        ImageButton infoButton = (ImageButton) footerView.findViewById(R.id.info_icon);
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }

        GraphicsUtils.assignFont(footer, GraphicsUtils.getLightFont(getMainActivity()));

        setApplyButtonEnabled(enableButton);
    }

    /**
     * Acts on the checked rows according to the tag identifier; identifiers not handled here go to
     * the super method.
     */
    @Override
    public void handleApply() {
        if (clickableItemTag.getIdentifier().equals("showNonSceneSwitches")) {
            if (getPullToRefresh() != null) {
                // Positions run over the adapter count and index listItems, so both must hold the
                // same rows in the same order.
                for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i = i + 1) {

                    if (getPullToRefresh().isItemChecked(i)) {
                        Switch jaroSwitch = ApplicationDataService.getInstance().getSwitchById(listItems.get(i).getItemId());

                        if (jaroSwitch != null) {
                            // Each checked switch becomes one action with order 0 on the scene
                            // given by the tag's item id.
                            Action action = new Action();
                            action.setActionObjectId(jaroSwitch.getId());
                            int type = jaroSwitch.getType();
                            // When isZeptrion is true, the command starts at 1; types 3 and 1 with
                            // a target value of exactly 0 use 2 instead, and types 100, 110 and
                            // 120 each map to a fixed command.
                            if (CommonApplication.isZeptrion()) {
                                action.setCommand(1);
                                if ((type == 3 ||
                                        type == 1)
                                        && jaroSwitch.getTargetValue() == 0f) {
                                    action.setCommand(2);
                                } else if (type == 100) {
                                    action.setCommand(11000);
                                } else if (type == 110) {
                                    action.setCommand(11002);
                                } else if (type == 120) {
                                    action.setCommand(12000);
                                }
                            } else {
                                if (type == 10) {
                                    // the lower four bits select the shutter command
                                    int command = ((int) jaroSwitch.getTargetValue2()) & 0xf;
                                    if (command == 1) {
                                        action.setCommand(2003);
                                    } else if (command == 2) {
                                        action.setCommand(2004);
                                    } else if (command == 4) {
                                        action.setCommand(2005);
                                    } else if (command == 8) {
                                        action.setCommand(2006);
                                    }
                                } else {
                                    // Other types copy both target values into the action and use
                                    // command 1000.
                                    action.setTargetValue2(jaroSwitch.getTargetValue2());
                                    action.setTargetValue(jaroSwitch.getTargetValue());
                                    action.setCommand(1000);
                                }
                            }
                            action.setOrder(0);
                            action.setSceneId(clickableItemTag.getItemId());
                            ApplicationDataService.getInstance().insertAction(action);
                        }
                    }
                }
            }

            // The data-changed broadcast carries the scene entity and id so listeners can reload
            // that scene.
            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());

            Scene scene = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());

            // The scene is pushed to the remote side only when remote scenes exist.
            if (ApplicationDataService.getInstance().hasRemoteScenes()) {
                SynchronizationManager.sharedInstance().requestUpdateScene(scene);
            }

            // In the wizard the new scene is unhidden and saved, then the scene list is opened
            // followed by this scene's switch list; outside the wizard the user simply goes back.
            if (clickableItemTag.isWizard()) {
                scene.setHidden(false);
                ApplicationDataService.getInstance().updateScene(scene);

                String stuff = getMainActivity().getString(R.string.str_scenes);
                ClickableItemTag tag = new ClickableItemTag(stuff, "showScenes", true);
                getMainActivity().getFragmentHelper().showFragment(tag, false);

                tag = new ClickableItemTag(stuff, "showSceneSwitches", false);
                tag.setEntity(Entity.SCENE.getValue());
                tag.setItemId(clickableItemTag.getItemId());
                tag.setTitle(scene.getTitle());

                getMainActivity().getFragmentHelper().showFragment(tag, true);
            } else {
                getMainActivity().onBackPressed();
            }
        } else if (clickableItemTag.getIdentifier().equals("showNonFavorites")) {
            // Marks every checked switch as a favourite and saves it; the broadcast below uses id
            // 0.
            if (getPullToRefresh() != null) {
                for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i = i + 1) {
                    if (getPullToRefresh().isItemChecked(i)) {
                        Switch jaroSwitch = ApplicationDataService.getInstance().getSwitchById(listItems.get(i).getItemId());

                        if (jaroSwitch != null) {
                            jaroSwitch.setFavorite(true);
                            ApplicationDataService.getInstance().updateSwitch(jaroSwitch);
                        }
                    }
                }
            }

            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), 0, getMainActivity());
            getMainActivity().onBackPressed();
        } else if (clickableItemTag.getIdentifier().equals("showChannelsPerGateway")) {

            // After the gateway channel list is applied the user is asked whether to configure
            // another device: No returns to the home page and Yes opens the device search
            // assistant.
            new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog)
                    .setTitle("")
                    .setMessage(R.string.str_msg_configure_another_device_after_success)

                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getMainActivity().showHomepage();
                        }
                    })
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ClickableItemTag tag = new ClickableItemTag("STR_ASSISTENT", "showInfoSearchZeptrionDevices", true);
                            getMainActivity().getFragmentHelper().showFragment(tag, false);
                        }
                    })
                    .show();
        } else if (clickableItemTag.getIdentifier().equals("showSceneSwitches") && clickableItemTag.getEntity().equals(Entity.SCENE.getValue())) {
            // For a scene's switch list, applying only sends the sync-info broadcast with code 23
            // for that scene.
            ContextUtils.sendLocalBroadcastForSyncInfo(23, clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());
        } else {
            super.handleApply();
        }
    }

    /**
     * Brings scheduler actions in line with the checked rows: a checked row without an action gets
     * a new active one and an unchecked row with an action is deactivated.
     */
    private void saveSchedulerSwitches() {
        if (clickableItemTag.getEntity().equals(Entity.SCHEDULER.getValue())) {

            if (getPullToRefresh() != null) {
                for (int i = 0; i < getPullToRefresh().getAdapter().getCount(); i = i + 1) {
                    SchedulerAction action = ApplicationDataService.getInstance().schedulerActionForSchedulerAndActionObject(clickableItemTag.getItemId(), listItems.get(i).getItemId());
                    // A checked row whose action already exists is left unchanged, whatever its
                    // active flag, and an unchecked row without an action needs no change.
                    if (getPullToRefresh().isItemChecked(i) && action == null) {
                        SchedulerAction scheduleAction = new SchedulerAction();
                        scheduleAction.setActionObjectId(listItems.get(i).getItemId());
                        scheduleAction.setSchedulerId(clickableItemTag.getItemId());
                        scheduleAction.setActive(true);

                        ApplicationDataService.getInstance().insertSchedulerAction(scheduleAction);
                    } else if (!getPullToRefresh().isItemChecked(i) && action != null) {
                        action.setActive(false);
                        ApplicationDataService.getInstance().updateSchedulerAction(action);
                    }
                }
            }
        }
    }

    /**
     * Saves the choices, announces the change, opens the scheduler details and finally updates the
     * scheduler's group with the stored scheduler.
     */
    public void handleSaveSwitchesForScheduler() {
        saveSchedulerSwitches();

        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", clickableItemTag.getEntity(), clickableItemTag.getItemId(), getMainActivity());

        ClickableItemTag tag = new ClickableItemTag(clickableItemTag.getTitle(), "showSchedulerDetails", null, null, clickableItemTag.getEntity(), clickableItemTag.getItemId(), false);
        getMainActivity().getFragmentHelper().showFragment(this, tag, true);

        ApplicationDataService.getInstance().updateSchedulerGroup(ApplicationDataService.getInstance().getSchedulerById(clickableItemTag.getItemId()));
    }

    /**
     * Opens a single-choice dialog of the commands available for the action object's type,
     * preselecting the action's current command.
     */
    public void showSceneSwitchActions(final Action action) {
        List<CommonMenuItem> commandsList = ApplicationDataService.getInstance().actionCommandsForSwitchType(action.getActionObject().getType());
        List<String> commandsNames = new ArrayList<>();
        int index = 0;
        int selectedIndex = 0;

        // selectedIndex ends at the last matching position and stays 0 when nothing matches; e.g.
        // commands [1, 2, 1000] with current command 2 preselect index 1.
        for (CommonMenuItem item : commandsList) {
            commandsNames.add(StringUtils.getStringResourceByName(item.getTitle(), getMainActivity()));
            if (action.getCommand() == item.getCommand()) {
                selectedIndex = index;
            }
            index = index + 1;
        }

        // With no commands for the type no dialog is shown.
        if (commandsList.size() > 0) {
            String[] valuesArray = commandsNames.toArray(new String[commandsNames.size()]);
            RadioButtonsDialogFragment dialog = RadioButtonsDialogFragment.newInstance(StringUtils.getStringResourceByName(action.getActionObject().getTitle(), getMainActivity()), selectedIndex, valuesArray);
            dialog.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
            dialog.getArguments().putString("identifier", getClickableItemTag().getIdentifier());
            // The entity and action id stored in the arguments are read back in onIndexClicked to
            // find the action again.
            dialog.getArguments().putString("entity", Entity.ACTION_OBJECT.getValue());
            dialog.getArguments().putLong("itemId", action.getId());
            dialog.getArguments().putInt("value", selectedIndex);
            // Request code 1 is the code onIndexClicked checks before acting.
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), "RadioButtonsDialogFragment");
        }
    }

    @Override
    public void onIndexClicked(Fragment fragment, int requestCode, int newValue) {
        if (requestCode == 1) {
            String entity = fragment.getArguments().getString("entity");
            long itemId = fragment.getArguments().getLong("itemId");

            // Arguments without an entity or with an id of 0 or less are ignored.
            if (entity != null && itemId > 0) {
                Action action = (Action) ApplicationDataService.getInstance().getObjectWithEntityById(entity, itemId);
                // newValue indexes the command list for the same type again, so it must come back
                // in the same order as when the dialog was built.
                CommonMenuItem command = ApplicationDataService.getInstance().actionCommandsForSwitchType(action.getActionObject().getType()).get(newValue);

                action.setCommand(command.getCommand());

                ApplicationDataService.getInstance().updateAction(action);

                SynchronizationManager.sharedInstance().pushCommand(action);
                // pos counts entries of listItems and is used as a list position, so it relies on
                // the list showing listItems in order.
                int pos = 0;
                for (CommonMenuItem item : listItems) {
                    if (Entity.ACTION_OBJECT.getValue().equals(item.getEntity()) && item.getItemId() == itemId) {
                        getPullToRefresh().updateListItemAtPosition(pos);
                    }
                    pos = pos + 1;
                }
            }
        }
    }
}
