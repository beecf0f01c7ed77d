/*
 * Binds CommonMenuItem rows to list views for settings, scene, scheduler and gateway screens. For
 * each row it picks a layout from the item and the edit mode, then fills the matching widgets with
 * data looked up through ApplicationDataService. getView first lets the superclass build the row
 * and passes it to one of the private render helpers by layout id. It then wires any checkmark,
 * checkbox, text field or settings switch the row contains. Edits are written back straight away:
 * text fields commit when they lose focus, switches and weekday checkboxes on each change, and
 * drag reordering stores an order key for every item. Many changes also send local broadcasts or
 * requests through SynchronizationManager, and gateway credential edits raise a flag that callers
 * read through a getter.
 */
package ch.feller.common.adapters;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.helpers.IdentifierTagHelper;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.components.TouchDelegateComposite;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.components.fields.SettingsTextField;
import ch.feller.common.components.fields.SettingsTextFieldCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.MoveGatewayListViewFragment;
import ch.feller.common.fragments.dialog.ProgressDialogFragment;
import ch.feller.common.fragments.dialog.RadioButtonsDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.fragments.dialog.TimePickerDialogFragment;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.listeners.ItemSavedCallback;
import ch.feller.common.listeners.RemoveItemClickListener;
import ch.feller.common.listeners.scene.SceneClickListener;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.model.AstroTimes;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List adapter over CommonMenuItem rows; the items list, fragment and activity fields it uses are
 * inherited from PropertyListAdapter.
 */
public class ListViewAdapter extends PropertyListAdapter {
    /**
     * Held only for callers through isSelectMode and setSelectMode; row binding in this class does
     * not read it.
     */
    private boolean selectMode;
    /**
     * Set to true when a gateway username or password field commits text that differs from the
     * stored value; it stays true until setUsernameOrPasswordChanged clears it.
     */
    private boolean usernameOrPasswordChanged = false;
    /**
     * Builds the identifier tags attached to function rows; it is created from the activity, so
     * that field must be set first.
     */
    private IdentifierTagHelper identifierTagHelper;

    public ListViewAdapter(final CommonFragment fragment) {
        super(fragment);
        // The activity is taken from the fragment here, before the helper below is built from it.
        this.activity = fragment.getMainActivity();
        identifierTagHelper = new IdentifierTagHelper(activity);
    }

    @Override
    public void onMoveStop() {
        // Only the gateway move screen reacts to the end of a drag; for any other fragment
        // stopping a move does nothing.
        if (fragment instanceof MoveGatewayListViewFragment) {
            ((MoveGatewayListViewFragment) fragment).onMoveStop();
        }
    }

    /**
     * After the superclass swaps the two rows, every row's current index is stored as its order,
     * not just the two swapped rows, so stored order always matches the list. For example,
     * swapping positions 0 and 2 in a three row list stores 0 for the former third row, 1 for the
     * middle row and 2 for the former first row.
     */
    @Override
    public void swapElements(int positionOne, int positionTwo) {
        // swap elements in list
        super.swapElements(positionOne, positionTwo);

        // also persist the new order property
        for (int i = 0; i < items.size(); i++) {
            CommonMenuItem item = items.get(i);
            // Rows without an entity are not stored objects, so their position lives only in the
            // in-memory list.
            if (item.getEntity().length() > 0) {
                ApplicationDataService.getInstance().setIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(),
                        i,
                        "order");
            }
        }
    }

    /**
     * Elements can only swap if the target item allows swapping.
     *
     * @param positionOne the first item that is to be swapped
     * @param positionTwo the second item that is to be swapped
     */
    @Override
    public boolean canElementsSwap(int positionOne, int positionTwo) {
        // Only the target row's flag is checked; whether the dragged row may swap is left to
        // canElementMove.
        return !(getItem(positionTwo)).isSwapDisabled();
    }

    @Override
    public boolean canElementMove(int position) {
        // A row flagged move-disabled cannot be picked up for dragging at all.
        return !(getItem(position)).isMoveDisabled();
    }

    /**
     * returns the custom views for the items depending on the menuItems type
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass supplies the base row view, which the helpers below may reuse or replace.
        View view = super.getView(position, convertView, parent);
        final CommonMenuItem item = items.get(position);
        int layoutId = 0;

        // The same item can declare different layouts for edit mode and normal mode.
        if (getFragment().isEditMode()) {
            // The items for edit mode are a bit customized
            layoutId = item.getEditLayoutId();
        } else {
            layoutId = item.getLayoutId();
        }

        // An item that declares no layout for the current mode falls back to the generic editable
        // row in edit mode or the plain menu row otherwise.
        if (layoutId == 0) {
            if (getFragment().isEditMode()) {
                layoutId = R.layout.list_item_editable;
            } else {
                layoutId = R.layout.list_item_menu;
            }
        }

        // Dispatch on the resolved layout id; each helper fills only the widgets of its own layout
        // and returns the view that binding continues with.
        if (layoutId == R.layout.list_item_scheduler) {

            view = getSchedulerMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_scheduler_event) {

            view = getSchedulerEventMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_day_selection) {
            view = getDaySelectionMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_function) {
            view = getFunctionLikeMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_gateway || layoutId == R.layout.list_item_gateway_otau) {
            view = getGatewayMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_symbol_title_image && item.getKey().equals("color")) {
            // The symbol-title-image layout gets the color swatch only for the item keyed color;
            // other items using that layout keep the base view.
            view = getBoxMenuItem(item, view);

        } else if (layoutId == R.layout.list_item_scheduler_event_button) {
            // The button variant first reuses the scheduler event binding, then adds a time picker
            // button in the first toggle slot.
            view = getSchedulerEventMenuItem(item, view);

            final ToggleFunctionButton btn = (ToggleFunctionButton) view.findViewById(R.id.toggle_button_1);
            if (btn != null) {
                boolean hasSymbol = false;

                if (item.getSymbol() != null) {
                    hasSymbol = true;
                    // The tinted icon is rebuilt only when the button's current_symbol tag differs
                    // from the item's symbol.
                    if (btn.getTag(R.id.current_symbol) == null ||
                            !btn.getTag(R.id.current_symbol).equals(item.getSymbol())) {

                        int color = item.getSymbolColor();
                        // A symbol color of 0 means no color was given and falls back to the
                        // standard black.
                        if (color == 0) {
                            color = ContextCompat.getColor(activity, R.color.fellerBlack);
                        }
                        btn.setImageDrawable(GraphicsUtils.getTintedIcon(item.getSymbol(),
                                                                          color,
                                                                          activity));
                    }

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
						public void onClick(View v) {

                            // The event is looked up again at click time, so the picker opens with
                            // the stored hours and minutes as they are when tapped, not as they
                            // were at bind time.
                            SchedulerEvent sce = ApplicationDataService.getInstance().getSchedulerEventById(item.getItemId());

                            TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance("",
                                                                                                     sce.getSwitchTimeHours(),
                                                                                                     sce.getSwitchTimeMinutes());
                            // These arguments let the target fragment tell which screen, entity
                            // and object the picked time belongs to when the dialog reports back.
                            fragment.getArguments().putString("identifier",
                                                              ListViewAdapter.this.fragment.getClickableItemTag().getIdentifier());
                            fragment.getArguments().putString("entity", item.getEntity());
                            fragment.getArguments().putLong("itemId", item.getItemId());
                            // The item id, cast to int, serves as the request code of the target
                            // fragment link.
                            fragment.setTargetFragment(ListViewAdapter.this.fragment, (int) item.getItemId());
                            fragment.show(ListViewAdapter.this.fragment.getFragmentManager(), "TimePickerDialogFragment");
                        }
                    });
                } else {
                    // Without a symbol the image is cleared, so a recycled row does not keep the
                    // previous item's icon.
                    btn.setImageBitmap(null);
                }

                btn.setVisibility(hasSymbol ? View.VISIBLE : View.GONE);
                // Disabled items stay visible but are drawn half transparent.
                btn.setAlpha(item.isEnabled() ? 1 : 0.5f);
            }

        }

        View checkmark = view.findViewById(R.id.checkmark);
        if (checkmark != null) {
            // The checkmark shows only for a selected item outside multiple choice mode; in
            // multiple choice mode it is always hidden and the checkbox below takes over.
            checkmark.setVisibility(getFragment().getPullToRefresh().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE || !item.isSelected() ? View.GONE : View.VISIBLE);
        }

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        if (checkbox != null) {
            checkbox.setVisibility(getFragment().getPullToRefresh().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? View.VISIBLE : View.GONE);
            // The checkbox mirrors the list's own checked state for this position, not the item's
            // selected flag.
            checkbox.setChecked(getFragment().getPullToRefresh().isItemChecked(position));
        }

        SettingsTextField item_title_field = (SettingsTextField) view.findViewById(R.id.edit_text);
        // Hidden text fields are skipped, so no filters, input type or callback are set on them.
        if (item_title_field != null && item_title_field.getVisibility() == View.VISIBLE) {
            setupEditText(item, item_title_field);
        }

        // Any row carrying a settings switch is bound to a stored integer flag, whatever layout it
        // came from.
        Switch settingsSwitch = (Switch) view.findViewById(R.id.settingsSwitch);
        if (settingsSwitch != null) {
            setupSwitchItem(item, settingsSwitch);
        }

        return view;
    }

    /**
     * Render function-like items.
     */
    private View getFunctionLikeMenuItem(CommonMenuItem item,
            View view) {
        String symbol = item.getSymbol();
        String title = item.getTitle();
        int layoutId = R.layout.list_item_function;

        // The given row is reused only if its current_layout tag says it was inflated from the
        // function layout; otherwise a new row is inflated and tagged.
        if (view == null || ((Integer) view.getTag(R.id.current_layout)).intValue() != layoutId) {
            view = View.inflate(activity, layoutId, null);
            view.setTag(R.id.current_layout, Integer.valueOf(layoutId));
        }

        // activate the correct toggle column depending on the menuItem.getEntity
        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            view.findViewById(R.id.toggle_column_1).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.toggle_column_1).setVisibility(View.GONE);
        }

        // Binds both toggle buttons; scene rows also get the scene trigger and the favorite
        // toggle.
        setToggleButton(item, view, symbol);

        RelativeLayout childLayout = (RelativeLayout) view.findViewById(R.id.sidebar_group_child);

        TextView title_view = (TextView) view.findViewById(R.id.child_title);
        title_view.setTypeface(GraphicsUtils.getLightFont(activity));

        // An empty title is shown as "new scene" label with a special font color
        String parsed_title = StringUtils.getStringResourceByName(title, activity);
        if (parsed_title.equals("")) {
            parsed_title = activity.getString(R.string.str_new_scene);
            title_view.setTextColor(activity.getResources().getColor(R.color.LIGHT_FONT_COLOR));
        }
        title_view.setText(parsed_title);
        // The child layout carries the identifier tag built from the item by the helper.
        childLayout.setTag(identifierTagHelper.getIdentifierTag(item));

        final View finalView = view;
        // Touch areas are computed in a posted runnable because the column bounds are known only
        // after the row has been laid out; computed earlier, the rectangles would still be empty.
        view.post(new Runnable() {
            @Override
            public void run() {
                View columnView1 = finalView.findViewById(R.id.toggle_column_1);
                View columnView2 = finalView.findViewById(R.id.toggle_column_2);

                View toggleButton1 = finalView.findViewById(R.id.toggle_button_1);
                View toggleButton2 = finalView.findViewById(R.id.toggle_button_2);

                Rect columnViewRect1 = new Rect();
                columnView1.getDrawingRect(columnViewRect1);
                // The column's drawing rect is converted into the row's coordinate space, the
                // space a TouchDelegate set on the row works in.
                columnViewRect1 = ViewUtils.convertRect(columnViewRect1, columnView1, finalView);

                Rect columnViewRect2 = new Rect();
                columnView2.getDrawingRect(columnViewRect2);
                columnViewRect2 = ViewUtils.convertRect(columnViewRect2, columnView2, finalView);

                // A view holds only one TouchDelegate, so a composite bundles both; a touch
                // anywhere in a column is then routed to that column's button.
                TouchDelegateComposite touchDelegate = new TouchDelegateComposite(finalView);
                touchDelegate.addDelegate(new TouchDelegate(columnViewRect1, toggleButton1));
                touchDelegate.addDelegate(new TouchDelegate(columnViewRect2, toggleButton2));

                finalView.setTouchDelegate(touchDelegate);
            }
        });

        return view;
    }

    /**
     * Binds the second toggle button for every item and, for scenes that still exist, also the
     * scene click handler and the favorite toggle in the first slot.
     */
    private void setToggleButton(CommonMenuItem item, View view, String symbol) {
        ToggleFunctionButton button = getToggleButtonView(item, view);
        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            // If the scene is not found, neither click handling nor the favorite button is touched
            // and only the icon at the end is set.
            Scene scene = ApplicationDataService.getInstance().getSceneById(item.getItemId());

            if (scene != null) {
                button.setOnClickListener(getSceneToggleButtonClickListener(scene, button));
                final ToggleFunctionButton favoriteToggleButton = (ToggleFunctionButton) view.findViewById(R.id.toggle_button_1);
                // Keeping the button non-focusable lets the list row keep its own focus and click
                // handling.
                favoriteToggleButton.setFocusable(false);
                // The favorite button reacts to raw touches through a listener bound to this
                // scene, not to click events.
                favoriteToggleButton.setOnTouchListener(new FavoritesClickListener(scene));
                // The second setIcon argument is 1.0 for a favorite scene and 0.0 otherwise.
                if (scene.isFavorite()) {
                    favoriteToggleButton.setIcon("1656_Favoriten", 1.0);
                } else {
                    favoriteToggleButton.setIcon("1656_Favoriten", 0.0);
                }
            }
        }
        // The main button gets the item's symbol with 0.0 as second argument, for scenes and other
        // entities alike.
        button.setIcon(symbol, 0.0);
    }

    private View.OnClickListener getSceneToggleButtonClickListener(Scene scene, ToggleFunctionButton button) {
        // Scene rows trigger their scene through a SceneClickListener built for the activity and
        // the scene.
        return new SceneClickListener(activity, scene);
    }

    /**
     * Both branches return the second toggle button; scene rows additionally make it
     * non-focusable.
     */
    private ToggleFunctionButton getToggleButtonView(CommonMenuItem item, View view) {
        if (item.getEntity().equals(Entity.SCENE.getValue())) {
            ToggleFunctionButton button = (ToggleFunctionButton) view.findViewById(R.id.toggle_button_2);
            button.setFocusable(false);
            return button;
        }
        return (ToggleFunctionButton) view.findViewById(R.id.toggle_button_2);
    }

    /**
     * Render Gateway.
     */
    private View getGatewayMenuItem(CommonMenuItem item, View convertView) {
        // The stored object is fetched by entity and id; only a Gateway on the firmware upgrade
        // layout gets its widgets updated, any other row is returned unchanged.
        DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());

        // This checks the item's normal layout id, not the one chosen for edit mode.
        if (item.getLayoutId() == R.layout.list_item_gateway_otau) {
            if (object instanceof Gateway) {
                Gateway gateway = (Gateway) object;
                boolean firmwareIsUpgrading = gateway.firmwareIsUpgrading();

                // firmware status 3: upgrading
                ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
                if (progress != null) {
                    // While upgrading, a progress value of 0 or more shows the determinate bar and
                    // a negative value shows the spinner below instead. For example status 3 with
                    // progress 40 shows the bar, status 3 with progress -1 the spinner, and any
                    // other status neither.
                    progress.setVisibility((gateway.getFirmwareStatus() == 3 && gateway.getProgress() >= 0)
                                                  ? View.VISIBLE : View.GONE);
                }

                ProgressBar activityIndicator = (ProgressBar) convertView.findViewById(R.id.activityIndicator);
                if (activityIndicator != null) {
                    activityIndicator.setVisibility((gateway.getFirmwareStatus() == 3 && gateway.getProgress() < 0)
                                                            ? View.VISIBLE : View.GONE);
                }

                // firmware status 4: upgrade failed
                TextView versionLabel = (TextView) convertView.findViewById(R.id.version_label);
                if (versionLabel != null) {
                    // A failed upgrade replaces the version text with the failure message; any
                    // other status shows the firmware string.
                    versionLabel.setText(gateway.getFirmwareStatus() == 4 ? getFragment().getString(R.string.str_upgrade_failed) : gateway.getFirmware());
                    // The version label is hidden while firmwareIsUpgrading reports true,
                    // independent of the status checks above.
                    versionLabel.setVisibility(firmwareIsUpgrading ? View.GONE : View.VISIBLE);
                }
            }
        }
        return convertView;
    }

    /**
     * Render box color view.
     */
    private View getBoxMenuItem(CommonMenuItem item, View convertView) {
        // Only a Gateway object gets the swatch and number; any other object leaves the row as it
        // was.
        DataObject object = ApplicationDataService.getInstance().getObjectWithEntityById(item.getEntity(), item.getItemId());

        if (object instanceof Gateway) {
            Gateway gateway = (Gateway) object;
            int color = gateway.getColor();

            TextView valueView = (TextView) convertView.findViewById(R.id.value);
            ImageView colorImage = (ImageView) convertView.findViewById(R.id.image);

            if (valueView != null) {
                // The stored color is a zero-based index shown counting from one, so color 0
                // appears as 1 and color 3 as 4.
                valueView.setText(Integer.toString(color + 1));
            }

            if (colorImage != null) {
                // A new drawable is built on each bind, so every row's swatch carries its own
                // color.
                GradientDrawable d = new GradientDrawable();
                d.mutate(); // only change this instance
                d.setShape(GradientDrawable.OVAL);
                // The same zero-based index selects the swatch color from the display color table,
                // so it has to lie inside that table.
                d.setColor(SmartFrontLedColor.getDisplayColors()[color].intValue());
                // A one dp black outline, converted to pixels for the screen density.
                d.setStroke(GraphicsUtils.getPixelsFromDp(getActivity(), 1), 0xFF000000);
                colorImage.setImageDrawable(d);
            }
        }

        return convertView;
    }

    @Override
    public void onItemRemoveClicked(PropertyListAdapterItem listItem) {
        CommonMenuItem item = (CommonMenuItem) listItem;

        // The remove listener is driven through its onClick entry with no dialog and
        // ContextMenu.NONE as the which value; follow-up work after the data is saved runs in
        // RemovedItemCallback.
        RemoveItemClickListener listener = new RemoveItemClickListener(fragment, item, new RemovedItemCallback(item));
        listener.onClick(null, ContextMenu.NONE);
    }

    /**
     * Keeps the removed item so the follow-up can branch on its entity.
     */
    private class RemovedItemCallback implements ItemSavedCallback {
        private CommonMenuItem item;

        private RemovedItemCallback(CommonMenuItem item) {
            this.item = item;
        }

        @Override
        public void onDataSaved() {
            // Removing a site may leave no active site; in that case the first remaining site
            // becomes active.
            if (item.getEntity().equals(Entity.SITE.getValue())) {
                List<Site> sites;
                // Demo sites count as candidates only when the demo site is set to be shown.
                if (SettingsManager.getInstance().isDemoSiteShown()) {
                    sites = ApplicationDataService.getInstance().getAvailableSites();
                } else {
                    sites = ApplicationDataService.getInstance().getRealSites();
                }
                if (ApplicationDataService.getInstance().getActiveSite() != null || sites.size() <= 0) {
                    // active site already switched or no site available anymore
                } else {
                    // switch active site
                    ApplicationDataService.getInstance().setActiveSite(sites.get(0));
                    // Discovery starts only when the newly active site is a real site; switching
                    // to a demo site skips it.
                    if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                        getActivity().discover();
                    }
                }
                // The list and the sidebar menu are rebuilt after every site removal, whether or
                // not the active site changed.
                fragment.refreshData();
                activity.populateSidebarMenu();

            } else if (item.getEntity().equals(Entity.SCENE.getValue())) {
                fragment.refreshData();
                // Scene removal also sends the view pager data changed broadcast through the
                // activity.
                ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", fragment.getMainActivity());
            } else {
                // Any other entity only needs the fragment's data refreshed.
                fragment.refreshData();
            }
        }
    }

    /**
     * True only when the item's entity is a site and the stored site with that id is the demo
     * site; every other item returns false.
     */
    public boolean isDemoSite(CommonMenuItem item) {
        if (item.getEntity() != null && item.getEntity().equals(Entity.SITE.getValue())) {
            Site site = ApplicationDataService.getInstance().getSiteById(item.getItemId());
            if (site.isDemoSite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the field's input type, length limit and text for the item, and installs the callback
     * that commits edits back to the stored object.
     */
    private void setupEditText(final CommonMenuItem item, final SettingsTextField itemTitle) {

        // Any key containing password in any letter case gets the password variation, a 55
        // character limit and a password hint.
        if (item.getKey() != null && item.getKey().toLowerCase().contains("password")) {
            int inputType = itemTitle.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            itemTitle.setInputType(inputType);
            itemTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(55)});
            itemTitle.setHint(R.string.str_enter_password);
        } else if (!CommonApplication.isZeptrion()) {
            // Other fields get a 32 character limit, except in the Zeptrion build, where no filter
            // is set in this branch.
            itemTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
        }

        if (item.getEntity().equals("Network") ) {
            // Every field of a network item, its title included, is masked or shown according to
            // the network's show passwords setting.
            Network network = ApplicationDataService.getInstance().getNetworkById(item.getItemId());
            if (network != null) {
                // The old variation bits and the cap words flag are cleared before the new
                // variation is ORed in. For example TYPE_CLASS_TEXT with cap words (0x2001)
                // becomes 0x0001, then 0x0091 with the visible password variation (0x0090).
                int type = itemTitle.getInputType();
                // first unset
                type = type & ~InputType.TYPE_MASK_VARIATION;
                type = type & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;

                // Any positive show passwords value shows the text in clear; 0 or less masks it.
                if (network.getShowPasswords() > 0) {
                    type = type | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    type = type | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                itemTitle.setInputType(type);
            }
        }

        // URL and NTP fields become plain text with no variation and no automatic capital letters
        // on typed words.
        if (item.getKey().equals("url") || item.getKey().equals("ntp")) {
            // first unset
            int type = itemTitle.getInputType();
            type = type & ~InputType.TYPE_MASK_VARIATION;
            type = type & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;

            itemTitle.setInputType(type);
        }

        itemTitle.setTypeface(GraphicsUtils.getLightFont(activity));

        // Text changes drive the apply button, and losing focus commits the value to the matching
        // stored object.
        itemTitle.setCallback(new SettingsTextFieldCallback() {
            @Override
            public void onTextChanged() {
                // Whitespace-only text counts as empty, so three spaces still disable apply.
                if (itemTitle.getText().toString().trim().length() > 0) {
                    fragment.setApplyButtonEnabled(true);
                } else {
                    fragment.setApplyButtonEnabled(false);
                }
            }

            @Override
            public void onFocusLost() {

                // The raw, untrimmed text is stored in the item's value before any entity-specific
                // handling.
                final String newTitle = itemTitle.getText().toString();
                item.setValue(newTitle);
                // Becomes true only for a local switch rename, a scene rename or a room rename; it
                // drives the header update at the end.
                boolean didChange = false;

            	/*
                 * update items in Switches and Scenes
				 */
                if (item.getEntity().equals(Entity.SWITCH.getValue())) {

                    long index = item.getItemId();
                    ch.feller.common.data.Switch sw = ApplicationDataService.getInstance().getSwitchById(index);
                    if (sw != null) {

                        // A rename counts only if the text differs from the stored title and is
                        // not empty; an empty field leaves the old title in place.
                        boolean changed = !newTitle.equals(sw.getTitle());
                        changed = changed && newTitle.length() > 0;

                        if (changed) {
                            // Outside Zeptrion the title is saved locally and broadcast; in
                            // Zeptrion an Action built from the switch and 10000, carrying the
                            // field text, is pushed through SynchronizationManager instead, with
                            // no local save and didChange left false.
                            if (!CommonApplication.isZeptrion()) {
                                sw.setTitle(newTitle);
                                ApplicationDataService.getInstance().updateSwitch(sw);

                                ContextUtils.sendLocalBroadcast("ch.feller.common.onDataChanged", fragment.getMainActivity());
                                didChange = true;
                            } else {
                                Action a = new Action(sw, 10000);
                                a.setParameter(itemTitle.getText().toString());
                                SynchronizationManager.sharedInstance().pushCommand(a);
                            }
                        }
                    }
                }

                if (item.getEntity().equals(Entity.SCENE.getValue())) {
                    long index = item.getItemId();
                    Scene scene = ApplicationDataService.getInstance().getSceneById(index);
                    if (scene != null) {

                        boolean changed = !newTitle.equals(scene.getTitle());
                        changed = changed && newTitle.length() > 0;

                        if (changed) {
                            scene.setTitle(newTitle);
                            ApplicationDataService.getInstance().updateScene(scene);
                            // Scene renames notify listeners of this specific object before the
                            // pager broadcast.
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCENE.getValue(), index, fragment.getMainActivity());
                        	// also notify the view pager about the changed data

                            ContextUtils.sendLocalBroadcast("ch.feller.common.onViewPagerDataChanged", fragment.getMainActivity());

                            // The remote copy is requested to update only when remote scenes
                            // exist.
                            if (ApplicationDataService.getInstance().hasRemoteScenes()) {
                                SynchronizationManager.sharedInstance().requestUpdateScene(scene);
                            }
                            didChange = true;
                        }
                    }
                }

                if (item.getEntity().equals(Entity.ROOM.getValue())) {
                    long index = item.getItemId();
                    Room room = ApplicationDataService.getInstance().getRoomById(index);
                    if (room != null) {

                        boolean changed = !newTitle.equals(room.getTitle());
                        changed = changed && newTitle.length() > 0;

                        if (changed) {
                            room.setTitle(newTitle);
                            ApplicationDataService.getInstance().updateRoom(room);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.ROOM.getValue(), index, fragment.getMainActivity());
                            // In Zeptrion builds on a real site the new room name is also sent to
                            // the system; a failure shows a dialog titled with the new name, while
                            // the local rename stays saved.
                            if (CommonApplication.isZeptrion()) {
                                if (!ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                                    ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestUpdateNameForRoom(room, new CompletionListener() {

                                        @Override
                                        public void onCompletion(boolean success, Error error) {

                                            if (!success) {
                                                // This local dialog variable hides the adapter's
                                                // fragment field inside the completion callback.
                                                SimpleDialogFragment fragment = SimpleDialogFragment.newInstance(newTitle,
                                                                                                                 getActivity().getString(R.string.str_msg_room_title_change_failed),
                                                                                                                 getActivity().getString(R.string.str_ok));
                                                fragment.show(getActivity().getSupportFragmentManager(), "SimpleDialogFragment");
                                            }
                                        }
                                    });

                                }
                            }

                            didChange = true;
                        }
                    }
                }

                if (item.getEntity().equals(Entity.NETWORK.getValue())) {
                	/*
                	 * update password or title
                	 */
                    long index = item.getItemId();
                    Network network = ApplicationDataService.getInstance().getNetworkById(index);
                    if (network != null) {
                        if (item.getKey().equals("password")) {
                            network.setPassword(newTitle);
                        } else if (item.getKey().equals("title")) {
                            network.setTitle(newTitle);
                        }
                        ApplicationDataService.getInstance().updateNetwork(network);
                    }
                }

                if (item.getEntity().equals(Entity.GATEWAY.getValue())) {
                	/*
                	 * update username, password, address, url or title
                	 */
                    long index = item.getItemId();
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(index);

                    if (gateway != null) {
                        // A username or password edit raises usernameOrPasswordChanged when the
                        // new text differs from the stored value or none was stored; identical
                        // text leaves the flag as it was.
                        if (item.getKey().equals("username")) {
                            if (gateway.getUsername() == null || !gateway.getUsername().equals(newTitle)) {
                                usernameOrPasswordChanged = true;
                            }
                            gateway.setUsername(newTitle);
                        } else if (item.getKey().equals("password")) {
                            if (gateway.getPassword() == null || !gateway.getPassword().equals(newTitle)) {
                                usernameOrPasswordChanged = true;
                            }
                            gateway.setPassword(newTitle);
                        } else if (item.getKey().equals("address")) {
                            gateway.setAddress(newTitle);
                            gateway.setUrl("http://" + newTitle);
                        } else if (item.getKey().equals("url")) {
                            gateway.setUrl(newTitle);
                        } else if (item.getKey().equals("title")) {
                            gateway.setTitle(newTitle);
                        }

                        // The gateway is saved after any key, including keys none of the branches
                        // above handle.
                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                }

                if (item.getEntity().equals(Entity.SITE.getValue())) {
					/*
					 * update site
					 */
                    long index = item.getItemId();
                    Site site = ApplicationDataService.getInstance().getSiteById(index);
                    if (site != null) {
                        // Site title and NTP edits follow the same rule as the other titles:
                        // changed and not empty.
                        if (item.getKey().equals("title")) {
                            boolean changed = !newTitle.equals(site.getTitle());
                            changed = changed && newTitle.length() > 0;
                            if (changed) {
                                site.setTitle(newTitle);
                                // Only a positive result from updateSite updates the row title,
                                // the sidebar and the current site setting.
                                if (ApplicationDataService.getInstance().updateSite(site) > 0) {
                                    item.setTitle(newTitle);
                                    activity.populateSidebarMenu();
                                    SettingsManager.getInstance().setCurrentSite(site, getActivity());
                                }
                            }
                        } else if (item.getKey().equals("ntp")) {
                            boolean changed = !newTitle.equals(site.getNtp());
                            changed = changed && newTitle.length() > 0;
                            if (changed) {
                                site.setNtp(newTitle);
                                ApplicationDataService.getInstance().updateSite(site);
                            }
                        }
                    }
                }

                if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
				/*
				 * update scheduler
				 */
                    long index = item.getItemId();
                    Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(index);
                    if (scheduler != null) {
                        // Scheduler renames use the same changed and non-empty rule and notify
                        // listeners of that scheduler object.
                        boolean changed = !newTitle.equals(scheduler.getTitle());
                        changed = changed && newTitle.length() > 0;
                        if (changed) {
                            scheduler.setTitle(newTitle);
                            ApplicationDataService.getInstance().updateScheduler(scheduler);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), index, fragment.getMainActivity());
                        }
                    }
                }

                // Items with no entity but a key are plain preferences, stored in the default
                // SharedPreferences under the screen identifier, an underscore and the key;
                // identifier abc with key xyz gives abc_xyz.
                if (item.getEntity().length() == 0 && item.getKey() != null && item.getKey().length() > 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getMainActivity().getApplicationContext());
                    String identifier = fragment.getClickableItemTag().getIdentifier();
                    // apply writes to disk asynchronously, so the focus loss handler does not wait
                    // on storage.
                    prefs.edit().putString(identifier + "_" + item.getKey(), newTitle).apply();
                }

                // Only renames that set didChange update the screen header and the clickable tag's
                // title.
                if (didChange &&  fragment != null) {
                    fragment.setMainLabel(newTitle);
                    fragment.getClickableItemTag().setTitle(newTitle);
                }
            }
        });

        // set field content
        String title = item.getTitle();
        // Dual text field rows show the item's value rather than its title.
        if (item.getLayoutId() == R.layout.settings_dual_text_field) {
            title = item.getValue();
        }
        String parsed_title = title;
        // Rows bound to a stored object read the current value from the data service by key, which
        // overrides the item's own text.
        if (item.getKey().length() > 0 && item.getEntity().length() > 0) {
            parsed_title = ApplicationDataService.getInstance().getStringForEntityWithIdAndKey(item.getEntity(), item.getItemId(), item.getKey());
        }
        parsed_title = StringUtils.getStringResourceByName(parsed_title, activity);

        String text = itemTitle.getText().toString();
        // setText is skipped when the text already matches, so rebinding a row while the user
        // edits does not replace the text or move the cursor.
        if (parsed_title == null || !parsed_title.equals(text)) {
            itemTitle.setText(parsed_title);
        }
    }

    private void setupSwitchItem(final CommonMenuItem item, Switch settingsSwitch) {
        settingsSwitch.setOnCheckedChangeListener(null);
        if (item.getKey() != null) {
            // Any positive stored integer shows the switch on; without a key the checked state is
            // left as it was.
            int value = ApplicationDataService.getInstance().getIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), item.getKey());
            settingsSwitch.setChecked(value > 0);
        }
        // The listener is cleared before setChecked above and replaced on every bind. This
        // stops the previous row's listener from firing for this item's initial state.
        settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (item.getKey() != null) {
                    // The new state is stored as 1 or 0 under the item's key, then the object is
                    // saved with false as the last argument.
                    ApplicationDataService.getInstance().setIntegerForEntityWithIdAndKey(item.getEntity(), item.getItemId(), isChecked ? 1 : 0, item.getKey());
                    ApplicationDataService.getInstance().updateEntityWithId(item.getEntity(), item.getItemId(), false);
                }

                // An optional selector names a public fragment method to call with the changed
                // object; colons are stripped, so a selector of onChanged: calls onChanged.
                if (item.getValueChangedSelector() != null) {
                    try {
                        String className = item.getValueChangedSelector().replace(":", "");

                        if (item.getEntity() != null) {
                            DataObject result = ApplicationDataService.getInstance(activity).getObjectWithEntityById(item.getEntity(), item.getItemId());
                            Class<?> c = fragment.getClass();
                            if (result != null) {
                                // getMethod finds only public methods whose parameter type is
                                // exactly the object's runtime class; a method declared with a
                                // supertype parameter is not found.
                                Method method = c.getMethod(className, new Class[] {result.getClass()});
                                method.invoke(fragment, result);
                            }

                        }
                    } catch (Exception e) {
                        // Any reflection failure, including a missing method or an exception
                        // thrown inside it, is only logged; the switch value stays stored.
                        Log.e(CommonApplication.LOG_TAG, "Exception handling valueChangedSelector: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Fills a scheduler summary row: the enable toggle, the action objects, the weekdays and the
     * event times.
     */
    private View getSchedulerMenuItem(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
            // Outside edit mode child views may not take focus, so the row keeps its own click
            // handling in the list.
            if (!getFragment().isEditMode()) {
                ((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            final Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());

            if (scheduler != null) {
                // The enabled state is captured at bind time; a click stores the opposite of this
                // captured value.
                final boolean enabled = scheduler.isEnabled();

                final ToggleFunctionButton btn = (ToggleFunctionButton) convertView.findViewById(R.id.toggle_button_scheduler);
                if (btn != null) {
                    // Enabled schedulers show the icon with 1.0, disabled ones with 0.0.
                    btn.setIcon(item.getSymbol(), enabled ? 1.0 : 0.0);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The change is saved locally, a non-cancelable progress dialog is
                            // shown, and the scheduler is sent through SynchronizationManager with
                            // true as second argument.
                            scheduler.setEnabled(!enabled);
                            ApplicationDataService.getInstance().updateScheduler(scheduler);
                            String message = fragment.getString(R.string.str_msg_transmit_scheduler);
                            ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(scheduler.getTitle(), message, null);
                            fragment.setCancelable(false);
                            fragment.show(ListViewAdapter.this.fragment.getFragmentManager(), "ProgressDialogFragment");
                            Site site = ApplicationDataService.getInstance().getSiteById(scheduler.getSiteId());
                            SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler, true);
                        }
                    });
                    // The toggle is hidden in edit mode.
                    btn.setVisibility(getFragment().isEditMode() ? View.GONE : View.VISIBLE);
                }

                ImageView actionObjectsIcon = (ImageView) convertView.findViewById(R.id.action_objects_icon);
                if (actionObjectsIcon != null) {
                    // The action objects icon is the default symbol for the scheduler's function
                    // group.
                    String symbol = ApplicationDataService.getInstance().getFunctionsMenuKnxService().defaultSymbolForFunction(scheduler.getGroup());
                    actionObjectsIcon.setImageDrawable(GraphicsUtils.getTintedIcon(symbol, ContextCompat.getColor(activity, R.color.fellerBlack), activity));
                }

                TextView actionObjectsLabel = (TextView) convertView.findViewById(R.id.action_objects_label);
                if (actionObjectsLabel != null) {
                    actionObjectsLabel.setText(ApplicationDataService.getInstance().stringWithActionObjectsForScheduler(scheduler));
                }

                ImageView daysIcon = (ImageView) convertView.findViewById(R.id.days_icon);
                if (daysIcon != null) {
                    daysIcon.setImageDrawable(GraphicsUtils.getTintedIcon("1748_Kalender", ContextCompat.getColor(activity, R.color.fellerBlack), activity));
                }
                TextView daysLabel = (TextView) convertView.findViewById(R.id.days_label);
                if (daysLabel != null) {
                    // one bit per weekday, starting with monday
                    int days = scheduler.getDays();
                    List<String> strs = new ArrayList<String>();
                    if ((days & 1) != 0) {
                        strs.add(activity.getString(R.string.str_mon));
                    }
                    if ((days & 2) != 0) {
                        strs.add(activity.getString(R.string.str_tue));
                    }
                    if ((days & 4) != 0) {
                        strs.add(activity.getString(R.string.str_wed));
                    }
                    if ((days & 8) != 0) {
                        strs.add(activity.getString(R.string.str_thu));
                    }
                    if ((days & 0x10) != 0) {
                        strs.add(activity.getString(R.string.str_fri));
                    }
                    if ((days & 0x20) != 0) {
                        strs.add(activity.getString(R.string.str_sat));
                    }
                    if ((days & 0x40) != 0) {
                        strs.add(activity.getString(R.string.str_sun));
                    }
                    // For example days 0x15 (1 + 4 + 16) lists Monday, Wednesday and Friday joined
                    // by commas; 0 gives an empty label and bits above 0x40 are ignored.
                    String daysString = TextUtils.join(", ", strs);
                    daysLabel.setText(daysString);
                }

                // Command names for the scheduler's group; each event's command is turned into an
                // index into this array.
                String[] groupCommands = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());
                ImageView eventsIcon = (ImageView) convertView.findViewById(R.id.events_icon);
                if (eventsIcon != null) {
                    eventsIcon.setImageDrawable(GraphicsUtils.getTintedIcon("1651_Zeitschaltuhr", ContextCompat.getColor(activity, R.color.fellerBlack), activity));
                }
                TextView eventsLabel = (TextView) convertView.findViewById(R.id.events_label);
                if (eventsLabel != null) {
                    List<SchedulerEvent> events = ApplicationDataService.getInstance().getSchedulerEvents(scheduler);
                    // Events are sorted here and their formatted strings are sorted again below.
                    Collections.sort(events);
                    List<String> eventStrings = new ArrayList<String>();
                    for (SchedulerEvent event : events) {
                        int index = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), event.getCommand());
                        // Events whose command has no valid index in the group are left out of the
                        // label.
                        if (index >= 0 && index < groupCommands.length) {
                            String name = groupCommands[index];

                            int hour = event.getSwitchTimeHours();
                            // Every event's hour and minute go through AstroTimes with a null date
                            // to get the displayed hour and minute.
                            AstroTimes.DateComponents timeComponents =
                                    AstroTimes.timeComponentsForAstroHourMinuteDate(hour, event.getSwitchTimeMinutes(), null);
                            String astroTimeSuffix = "";
                            // Hour -1 adds an up arrow and hour -2 a down arrow after the command
                            // name; other hours add nothing, leaving a trailing space.
                            if (hour == -1) {
                                astroTimeSuffix = "\u2191";
                            } else if (hour == -2) {
                                astroTimeSuffix = "\u2193";
                            }

                            // For example hour 7 and minute 5 with no astro suffix give 07:05, a
                            // space, the command name and a trailing space.
                            String eventString = String.format("%02d:%02d %s %s",
                                    timeComponents.getHour(),
                                    timeComponents.getMinute(),
                                    name,
                                    astroTimeSuffix);
                            eventStrings.add(eventString);
                        }

                    }
                    // Sorting the formatted strings orders them by their zero-padded time text, so
                    // 06:45 lands before 18:00 whatever order the events had.
                    Collections.sort(eventStrings);
                    // One event per line in the label.
                    String eventsString = TextUtils.join("\n", eventStrings);
                    eventsLabel.setText(eventsString);
                }
            }
        }

        return convertView;
    }

    private View getDaySelectionMenuItem(CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER.getValue())) {
            final Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(item.getItemId());

            if (scheduler != null) {
                // Check states are taken from the days stored at bind time; the listener below
                // reads them again on each change.
                int currentDays = scheduler.getDays();

                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener reads the scheduler's days at click time, so several boxes
                        // toggled in turn combine on the same object.
                        int days = scheduler.getDays();
                        if (isChecked) {
                            // The box's mask from its tag is set or cleared; for example days 0x01
                            // with Wednesday (0x04) checked becomes 0x05, and unchecking Monday
                            // then leaves 0x04.
                            days = days | ((Integer) buttonView.getTag(R.id.check_box_mask)).intValue();
                        } else {
                            days = days & ~((Integer) buttonView.getTag(R.id.check_box_mask)).intValue();
                        }
                        scheduler.setDays(days);
                        // Each box change is saved at once.
                        ApplicationDataService.getInstance().updateScheduler(scheduler);
                    }

                };

                // Order matters: index i gives mask 1 << i, so Monday is 0x01 and Sunday 0x40, the
                // same bit order the scheduler row decodes.
                final int[] ids = new int[] {R.id.mon_checkbox,
                                             R.id.tue_checkbox,
                                             R.id.wed_checkbox,
                                             R.id.thu_checkbox,
                                             R.id.fri_checkbox,
                                             R.id.sat_checkbox,
                                             R.id.sun_checkbox};
                for (int i = 0; i < ids.length; i++) {
                    CheckBox box = (CheckBox) convertView.findViewById(ids[i]);
                    int mask = 1 << i;
                    // The check state and mask tag are set before this item's listener is attached
                    // in the same pass.
                    box.setChecked((currentDays & mask) != 0);
                    box.setTag(R.id.check_box_mask, Integer.valueOf(mask));
                    box.setOnCheckedChangeListener(listener);
                }
            }
        }

        return convertView;
    }

    private View getSchedulerEventMenuItem(final CommonMenuItem item, View convertView) {
        if (item.getEntity().equals(Entity.SCHEDULER_EVENT.getValue())) {
            final SchedulerEvent schedulerEvent = ApplicationDataService.getInstance().getSchedulerEventById(item.getItemId());

            if (schedulerEvent != null) {
                // The parent scheduler supplies the group whose commands name the event.
                Scheduler scheduler = ApplicationDataService.getInstance().getSchedulerById(schedulerEvent.getSchedulerId());

                // In Zeptrion builds tapping the value opens a command picker; otherwise the row
                // gets a button that applies the event's scene locally.
                if (CommonApplication.isZeptrion()) {

                    View valueContainer = convertView.findViewById(R.id.value_container);
                    if (valueContainer != null) {
                        String[] buttons = ApplicationDataService.getInstance().schedulerCommandsForGroup(scheduler.getGroup());
                        final String[] finalButtons = buttons;

                        // Current command index, used to preselect the matching option in the
                        // picker.
                        int index = ApplicationDataService.getInstance().schedulerIndexForCommandInGroup(scheduler.getGroup(), schedulerEvent.getCommand());
                        final int finalIndex = index;

                        valueContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The picker preselects the current command; the neutral button is
                                // labelled delete, the negative one cancel, and the result goes
                                // back to the fragment with request code 0.
                                RadioButtonsDialogFragment fragment = RadioButtonsDialogFragment.newInstance(null, finalIndex, finalButtons);

                                // These arguments let the fragment tell which screen, entity and
                                // object the chosen command belongs to.
                                fragment.getArguments().putString("identifier", ListViewAdapter.this.getFragment().getClickableItemTag().getIdentifier());
                                fragment.getArguments().putString("entity", item.getEntity());
                                fragment.getArguments().putLong("itemId", item.getItemId());

                                fragment.getArguments().putString("neutralButtonTitle", ListViewAdapter.this.getFragment().getString(R.string.str_delete));
                                fragment.getArguments().putString("negativeButtonTitle", ListViewAdapter.this.getFragment().getString(R.string.str_cancel));

                                fragment.setTargetFragment(ListViewAdapter.this.getFragment(), 0);
                                fragment.show(ListViewAdapter.this.getFragment().getFragmentManager(), "RadioButtonsDialogFragment");
                            }
                        });
                    }

                } else {

                    ToggleFunctionButton btn = (ToggleFunctionButton) convertView.findViewById(R.id.toggle_button_2);

                    if (btn != null) {
                        btn.setImageDrawable(GraphicsUtils.getTintedIcon("1418_Szene_1",
                                                                          ContextCompat.getColor(activity, R.color.fellerBlack),
                                                                          activity));

                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The scene is looked up on each tap, so the scene stored for the
                                // event at that moment is applied.
                                Scene scene = ApplicationDataService.getInstance().getSceneById(schedulerEvent.getSceneId());

                                ApplicationDataService.getInstance().applyLocalScene(scene);
                            }
                        });

                    }
                }
            }
        }

        return convertView;
    }

    // GETTER AND SETTER
    public List<CommonMenuItem> getItems() {
        // Returns the adapter's own list reference, so changes made by callers show up on the next
        // bind.
        return this.items;
    }

    public void setItems(List<CommonMenuItem> items) {
        // Replaces the list reference only; this setter does not call notifyDataSetChanged.
        this.items = items;
    }

    public MainActivity getActivity() {
        return this.activity;
    }

    @Override
    public CommonFragment getFragment() {
        return this.fragment;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isUsernameOrPasswordChanged() {
        // Tells callers whether a gateway username or password was edited since the flag was last
        // cleared.
        return usernameOrPasswordChanged;
    }

    public void setUsernameOrPasswordChanged(boolean usernameOrPasswordChanged) {
        // The only way in this class to clear the flag again after a credential edit.
        this.usernameOrPasswordChanged = usernameOrPasswordChanged;
    }
}
