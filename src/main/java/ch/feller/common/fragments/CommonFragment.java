/*
 * Serves as the shared base for list-style screens that appear either embedded, using the
 * activity's options menu, or as a dialog with its own toolbar. A ClickableItemTag parcelled in
 * the arguments carries a JSON view identifier whose flags drive almost everything: the refresh
 * control, edit mode, the apply and edit buttons, named multi-select actions, the add row, the
 * empty text and the scene pager. Lifecycle order matters: onCreate reads the tag, onCreateView
 * inflates the layout and runs initFragment, onResume registers local-broadcast receivers, and
 * onPause removes them. Data and sync broadcasts lead to refreshData and the discovery handlers.
 * String selectors from the identifier are dispatched by reflection to public methods of the
 * fragment or of SynchronizationManager.
 */
package ch.feller.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.adapters.helpers.IdentifierTagHelper;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.PullRefreshContainerView;
import ch.feller.common.data.Action;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.data.helpers.IdentifierHelper;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.helpers.ViewPagerHelper;
import ch.feller.common.listeners.AddItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;
import ch.feller.common.widget.WidgetDetailActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all fragments. Implements general fragment behavior like: loading of fragment specific views,
 * setting up of callbacks, open and processing of dialogs etc.
 */
public class CommonFragment extends DialogFragment {
    /**
     * viewIdentifier is copied from the tag in onCreate and stays null when no tag was passed.
     * pagerSettings is rebuilt on every setScenes call in the form {"sections": [...]}.
     */
    protected JsonObject viewIdentifier, pagerSettings;
    protected Bundle bundleData;
    /**
     * fragmentToolbar is set only in dialog form, and only when the layout has the toolbar.
     * Whether it is null is what switches title and apply handling between the toolbar and the
     * options menu.
     */
    protected View rootView, addItem, angleController, fragmentToolbar, footerView;
    protected List<CommonMenuItem> listItems;
    protected IdentifierHelper identifierHelper;
    protected IdentifierTagHelper identifierTagHelper;
    protected ClickableItemTag clickableItemTag;
    /**
     * Holds the last non-null activity seen by getMainActivity, so calls made after detachment
     * still get the previous activity instead of null.
     */
    private Activity lastActivity;
    protected FrameLayout pagerContainer;
    protected LinearLayout circles;
    protected PullRefreshContainerView pullToRefreshContainer;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ViewPager pager;
    protected ViewPagerHelper viewPagerHelper;
    /**
     * firstAppearance stays true until the first onPause. hasRefreshControl comes from the
     * identifier's hasRefreshControl flag.
     */
    protected boolean firstAppearance = true, hasRefreshControl;
    /**
     * shouldRefreshOnResume is a one-shot request that is cleared only after refresh() reports
     * success. applyButtonEnabled is remembered so that both the toolbar button and
     * onPrepareOptionsMenu can re-apply it.
     */
    private boolean shouldRefreshOnResume, applyButtonEnabled = true;

    /**
     * Returns the lastActivity object
     *
     * @return MainActivity instance representing the lastActivity object
     */
    public MainActivity getMainActivity() {
        // getActivity returns null once the fragment is detached, so the cache is only updated
        // while attached. The cast throws if the host is not a MainActivity.
        if (getActivity() != null) {
            lastActivity = getActivity();
        }
        return (MainActivity)lastActivity;
    }

    /**
     * Runs a custom selector by name. This method is used for calling pre-defined methods in the fragment and its subclasses
     *
     * @param selector Method name
     * @return true if a matching method was invoked
     */
    public boolean runSelector(String selector) {
        // Selectors use a colon-terminated form such as "save:", which becomes "save" before
        // lookup. getMethod finds only public methods whose parameter type exactly equals the
        // argument's runtime class, so a handler must declare the concrete DataObject subclass,
        // not DataObject itself.
        boolean success = false;

        if(selector != null) {
            selector = selector.replace(":", "");

            // Try with dataObject
            try {
                // Looks up the object the tag points at by entity and id, and skips this attempt
                // when there is none. Any failure, including an exception thrown inside the
                // invoked method, is swallowed and leaves success unchanged.
                DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(clickableItemTag.getEntity(), clickableItemTag.getItemId());

                if(dataObject != null) {
                    Method template = getClass().getMethod(selector, dataObject.getClass());
                    template.invoke(this, dataObject);
                    success = true;
                }
            } catch (Exception e) {
            }

            // Try with ClickableItemTag
            try {
                Method template = getClass().getMethod(selector, clickableItemTag.getClass());
                template.invoke(this, clickableItemTag);
                success = true;
            } catch (Exception e) {
            }

            // Try without parameters
            if(!success) {
                try {
                    Method template = getClass().getMethod(selector);
                    template.invoke(this);
                    success = true;
                } catch (Exception e) {
                }
            }
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers are built from getMainActivity, so the fragment must already be attached at
        // this point.
        identifierHelper = new IdentifierHelper(getMainActivity());
        identifierTagHelper = new IdentifierTagHelper(getMainActivity());

        bundleData = getArguments();
        if(bundleData != null) {
            // The tag is parcelled under this key, and every later read of the view identifier
            // goes through it.
            clickableItemTag = bundleData.getParcelable("parcelableClickableItemTag");

            if(clickableItemTag != null) {
                viewIdentifier = clickableItemTag.getViewIdentifier();
            }
        }

        // Only the embedded form contributes items to the activity's options menu; the dialog form
        // uses its own toolbar instead.
        if (!getShowsDialog()) {
            setHasOptionsMenu(true);
        }

        // A resume refresh is queued only outside edit mode. For example, refreshOnLoad true on a
        // tag already in edit mode leaves the flag false.
        shouldRefreshOnResume = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "refreshOnLoad") && !isEditMode();
        hasRefreshControl = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "hasRefreshControl");

        // This runs after shouldRefreshOnResume was computed, so refreshOnLoad plus forceEditMode
        // on a tag not yet in edit mode still queues the resume refresh. Because it runs before
        // onCreateView, initFragment, initAddButton and setScenes all see edit mode.
        if (JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "forceEditMode")) {
            clickableItemTag.setInEditMode(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every subclass shares the fragment_main layout; optional parts are found by id and may
        // be absent.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // The assignment inside the condition only happens in dialog form, so fragmentToolbar
        // stays null when the fragment is embedded.
        if(getShowsDialog() && (fragmentToolbar = rootView.findViewById(R.id.fragment_toolbar)) != null) {
            if(getMainActivity() instanceof WidgetDetailActivity) {
                // Compact toolbar in the widget detail activity
                ViewGroup.LayoutParams layoutParams = fragmentToolbar.getLayoutParams();
                layoutParams.height = GraphicsUtils.getPixelsFromDp(getContext(), 36);
                fragmentToolbar.setLayoutParams(layoutParams);
            }
        }

        pullToRefreshContainer = rootView.findViewById(R.id.pull_to_refresh);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);

        // Pager views must be looked up before initFragment, because setScenes reads pager and
        // pagerContainer.
        initPagerInterfaceComponents();
        initFragment();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshTitle();

        // Receivers are registered on every resume and removed in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        registerCallbacks();

        if(hasRefreshControl) {
            // This check is deferred by 100 ms on the main looper. A running discovery only shows
            // the spinner. Otherwise a queued refresh runs once; if refresh() returns false, the
            // flag stays set and is retried on the next resume.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(SynchronizationManager.sharedInstance().isDiscoveryInProgress()) {
                       setRefreshing(true);
                    } else if(shouldRefreshOnResume) {
                        if(refresh()) {
                            setRefreshing(true);
                            shouldRefreshOnResume = false;
                        }
                    }
                }
            }, 100);
        }

        // The optional appear selector runs on every resume and again on every data-change
        // broadcast.
        String appearSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");
        if(appearSelectorString != null) {
            runSelector(appearSelectorString);
        }

        if(fragmentToolbar != null) {
            fragmentToolbar.setVisibility(View.VISIBLE);

            TextView toolbarTitle = fragmentToolbar.findViewById(R.id.toolbar_title);
            GraphicsUtils.assignFont(toolbarTitle, GraphicsUtils.getLightFont(getMainActivity()));

            ImageButton backButton = fragmentToolbar.findViewById(R.id.toolbar_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setCloseButtonEnabled(false) turns cancelable off, which also makes this
                    // back button do nothing.
                    if(isCancelable()) {
                        getMainActivity().onBackPressed();
                    }
                }
            });

            Button applyButton = fragmentToolbar.findViewById(R.id.toolbar_apply_button);
            String applyButtonTitle = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applyButtonTitle");
            // The toolbar apply button stays hidden unless the identifier names a title, and its
            // enabled state follows applyButtonEnabled.
            if(applyButtonTitle != null) {
                applyButton.setText(StringUtils.getStringResourceByName(applyButtonTitle, getMainActivity()));
                applyButton.setEnabled(applyButtonEnabled);
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleApply();
                    }
                });
                applyButton.setVisibility(View.VISIBLE);
            }

            // Adjust dimensions
            int width = getResources().getDimensionPixelSize(R.dimen.overlay_width);
            int height = getResources().getDimensionPixelSize(R.dimen.overlay_height);

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // A dimension of zero or less means fill. For example, overlay_width 0 gives
            // MATCH_PARENT, while 540 gives 540 px. getDialog is non-null here because
            // fragmentToolbar is assigned only in dialog form.
            params.width = (width <= 0) ? ViewGroup.LayoutParams.MATCH_PARENT : width;
            params.height = (height <= 0) ? ViewGroup.LayoutParams.MATCH_PARENT : height;
            getDialog().getWindow().setAttributes(params);
        }

        // Empty view
        String entity = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "entity");
        TextView emptyView = rootView.findViewById(android.R.id.empty);
        if(pullToRefreshContainer != null && emptyView != null) {
            if(clickableItemTag.getIdentifier().equals("showFavorites")) {
                emptyView.setText(R.string.str_no_favourites);
            } else if(clickableItemTag.getIdentifier().equals("showFunctions")) {
                emptyView.setText(R.string.str_no_functions);
            } else if(entity != null) {
                if(entity.equals(Entity.SWITCH.getValue()) || entity.equals(Entity.ACTION_OBJECT.getValue())) {
                    emptyView.setText(R.string.str_no_consumers);
                } else if(entity.equals(Entity.SCENE.getValue())) {
                    emptyView.setText(R.string.str_no_scenes);
                } else if(entity.equals(Entity.GATEWAY.getValue())) {
                    emptyView.setText(CommonApplication.isZeptrion() ? R.string.str_no_zeptrion_gateways : R.string.str_no_knx_gateways);
                } else if(entity.equals(Entity.NETWORK.getValue())) {
                    emptyView.setText(R.string.str_no_networks);
                } else if(entity.equals(Entity.ROOM.getValue())) {
                    emptyView.setText(R.string.str_no_rooms);
                } else if(entity.equals(Entity.SCHEDULER.getValue())) {
                    emptyView.setText(R.string.str_no_schedulers);
                } else if(entity.equals(Entity.SCHEDULER_EVENT.getValue())) {
                    emptyView.setText(R.string.str_no_events);
                } else if(entity.equals(Entity.SITE.getValue())) {
                    emptyView.setText(R.string.str_no_sites);
                }
            }
            GraphicsUtils.assignFont(emptyView, GraphicsUtils.getLightFont(getMainActivity()));
            pullToRefreshContainer.setEmptyView(emptyView);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // No title bar
        Window window = dialog.getWindow();
        // requestFeature must be called before the dialog has content, so it is done here, before
        // the fragment's view is attached to the dialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Close keyboard
        if(getMainActivity() != null) {
            // Focus is cleared and the keyboard closed so that no field stays focused with the
            // keyboard open across the pause.
            View currentFocus = getMainActivity().getCurrentFocus();

            if(currentFocus != null) {
                currentFocus.clearFocus();
            }

            ViewUtils.closeKeyboard(getMainActivity());
        }

        // Pairs with registerCallbacks in onResume.
        unregisterCallbacks();

        // From here on the fragment is no longer on its first appearance.
        firstAppearance = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the whole menu, including items added by others, so only this fragment's items
        // remain.
        menu.clear();

        inflater.inflate(R.menu.common, menu);

        JsonObject identifierObjectProperties = JsonUtils.getProperties(viewIdentifier);

        if(identifierObjectProperties.has("namedActions") && isEditMode()) {
            // Check all
            MenuItem checkAll = menu.add(R.string.str_check_all);
            checkAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            checkAll.setIcon(R.drawable.ic_action_check_all_white);

            // Named actions get orders 1, 2, ... in array order, so ["a","b"] become orders 1 and
            // 2. All of them use item id 0, so the order is the only link back to the array entry.
            int i = 1;
            for(JsonElement element : identifierObjectProperties.getAsJsonArray("namedActions")) {
                final String namedActionName = element.getAsString();

                if(namedActionName != null) {
                    final String title = StringUtils.getStringResourceByName(namedActionName, getContext());
                    menu.add(0, 0, i, title);
                    i++;
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean showEditButton, showApplyButton;
        // Edit shows unless the identifier hides it or the screen is already in edit mode. Apply
        // needs hasApplyButton and shows outside edit mode, or in edit mode only when
        // forceEditMode is set.
        showEditButton = !JsonUtils.getBooleanProperty(viewIdentifier, "hideEditButton") && !isEditMode();

        final boolean forceEditMode = JsonUtils.getBooleanProperty(viewIdentifier, "forceEditMode");
        showApplyButton = JsonUtils.getBooleanProperty(viewIdentifier, "hasApplyButton") && (!isEditMode() || forceEditMode);
        
        MenuItem menuItemEdit = menu.findItem(R.id.menu_edit);

        if(menuItemEdit != null) {
            menuItemEdit.setVisible(showEditButton);
        }

        MenuItem menuItemApply = menu.findItem(R.id.menu_apply);

        if(menuItemApply != null) {
            String applyButtonTitle = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applyButtonTitle");
            if(applyButtonTitle != null) {
                // STR_OPERATE on an action-object tag turns apply into an icon button tinted white
                // with the action output's symbol. Outputs with type 100 or above get no operate
                // button.
                if(applyButtonTitle.equals("STR_OPERATE") && clickableItemTag.getEntity().equals(Entity.ACTION_OBJECT.getValue())) {
                    // This representation of the Apply button is shown only
                    // for (output) actions
                    Action action = ApplicationDataService.getInstance().getActionById(clickableItemTag.getItemId());
                    Switch output = action.getActionObject();

                    if(output != null && output.getType() < 100) {
                        final Drawable icon = GraphicsUtils.getTintedIcon(output.getSymbol(), ContextCompat.getColor(getContext(), R.color.fellerWhite), getContext());

                        menuItemApply.setIcon(icon);
                        menuItemApply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        // No operate button for other outputs
                        showApplyButton = false;
                    }
                } else {
                    String title = StringUtils.getStringResourceByName(applyButtonTitle, getMainActivity());
                    menuItemApply.setTitle(title);
                    menuItemApply.setTitleCondensed(title);
                }
            }
            menuItemApply.setVisible(showApplyButton);

            // With the edit button hidden, apply is promoted to always show in the action bar.
            if(!showEditButton && showApplyButton) {
                menuItemApply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Re-applies the state stored by setApplyButtonEnabled, which invalidates the menu to
            // get here.
            menuItemApply.setEnabled(applyButtonEnabled);
        }

        MenuItem menuItemApply2 = menu.findItem(R.id.menu_apply2);

        if(menuItemApply2 != null) {
            String applyButtonTitle2 = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applyButtonTitle2");
            if(applyButtonTitle2 != null) {
                menuItemApply2.setTitle(StringUtils.getStringResourceByName(applyButtonTitle2, getContext()));
                menuItemApply2.setVisible(true);
            } else {
                menuItemApply2.setVisible(false);
            }
        }

        JsonObject identifierObjectProperties = JsonUtils.getProperties(viewIdentifier);

        // Applies only in edit mode with a list present. Each named action is enabled when at
        // least one row is checked and shouldEnableNamedAction agrees; for example, order 2 is
        // checked against namedActions[1]. Items with order 0, such as check all, are left
        // unchanged.
        if(identifierObjectProperties.has("namedActions") && isEditMode() && getPullToRefresh() != null) {
            boolean checkedItemCountGreaterThanZero = getPullToRefresh().getCheckedItemCount() > 0;
            JsonArray namedActions = identifierObjectProperties.getAsJsonArray("namedActions");

            for(int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);

                if(menuItem.getOrder() > 0) {
                    boolean enabled = checkedItemCountGreaterThanZero && shouldEnableNamedAction(namedActions.get(menuItem.getOrder() - 1).getAsString());
                    menuItem.setEnabled(enabled);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The fixed menu ids are handled first and consume the event.
        if(id == R.id.menu_edit) {
            // Edit function
            handleEdit();

            return true;
        } else if(id == R.id.menu_apply) {
            // Apply function
            handleApply();

            return true;
        } else if(id == R.id.menu_apply2) {
            // Apply2 function
            handleApply2();

            return true;
        }

        JsonObject identifierObjectProperties = JsonUtils.getProperties(viewIdentifier);

        if(identifierObjectProperties.has("namedActions")) {
            // Check if it is check all menu item
            int itemIndex = item.getOrder() - 1;

            if(itemIndex >= 0) {
                // Normal menu item
                String name = identifierObjectProperties.getAsJsonArray("namedActions").get(itemIndex).getAsString();
                handleNamedAction(name);
            } else {
                // Check all menu item
                boolean allChecked = getPullToRefresh().getCheckedItemCount() == getPullToRefresh().getCount();

                for(int i = 0; i < getPullToRefresh().getCount(); i++) {
                    getPullToRefresh().setItemChecked(i, !allChecked);
                }
            }
        }

        // Named-action handling does not return true, so the selection is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the named action by name
     * IMPLEMENTATION NECESSARY IN SUBCLASSES
     *
     * @param name Name of the named action
     */
    public void handleNamedAction(String name) {
        // The base version only logs the name at error level.
        Log.e(CommonApplication.LOG_TAG, "Handling named action " + name);
    }

    /**
     * Dispatches sync broadcasts on their integer infoId extra. 1 shows the spinner, 2 reloads the
     * data, and 5 and 6 both stop the spinner and reload. 8 updates the tag only on the
     * showConfigurationAddGateway screen, and every other value stops the spinner, reloads and
     * rebuilds the scene pager.
     */
    private BroadcastReceiver synchronizationInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            long infoId = extras.getInt("infoId");

            if(infoId == 6) {
                handleDiscoveryTimeout();
            } else if(infoId == 1) {
                handleDiscoveryStarted();
            } else if(infoId == 2) {
                handleDiscoveryFinished();
            } else if(infoId == 8) {
                // Handle feedback received in initial configuration
                if(clickableItemTag.getIdentifier().equals("showConfigurationAddGateway")) {
                    // Repoints this fragment's tag at the item named in the broadcast, so later
                    // refreshes and selectors use the new entity and id.
                    clickableItemTag.setEntity(extras.getString("entity"));
                    clickableItemTag.setItemId(extras.getLong("itemId"));
                    refreshData();
                }
            } else if(infoId == 5) {
                handleDiscoveryTimeout();
            } else {
                handleSynchronizationFinished();
            }
        }
    };
    /**
     * Data-change broadcasts carry an entity and an itemId. The appear selector is rerun for every
     * broadcast, even one without extras.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if(bundle != null) {
                String entity = bundle.getString("entity");
                long itemId = bundle.getLong("itemId");

                refreshData(entity, itemId);
            }

            String appearSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "appearSelectorString");
            if(appearSelectorString != null) {
                runSelector(appearSelectorString);
            }
        }
    };

    private void registerCallbacks() {
        // Both receivers are registered with the activity's LocalBroadcastManager, so only
        // in-process broadcasts with these actions reach them.
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(dataChangedReceiver, new IntentFilter("ch.feller.common.onDataChanged"));
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(synchronizationInfoReceiver, new IntentFilter("ch.feller.common.onSynchronizationInfo"));
    }

    private void unregisterCallbacks() {
        if(dataChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(dataChangedReceiver);
        }
        if(synchronizationInfoReceiver != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(synchronizationInfoReceiver);
        }
    }

    protected void initPagerInterfaceComponents() {
        pager = (ViewPager)rootView.findViewById(R.id.view_pager);
        pagerContainer = (FrameLayout)rootView.findViewById(R.id.pager);
        circles = (LinearLayout)rootView.findViewById(R.id.circles);
    }

    /**
     * Initializes the fragment custom elements
     */
    protected void initFragment() {
        // Whether edit mode is forced by the view identifier
        final boolean forceEditMode = JsonUtils.getBooleanProperty(viewIdentifier, "forceEditMode");

        // Looked up once here and exposed through getAngleController; it is null when the layout
        // has no such view.
        angleController = (View)rootView.findViewById(R.id.angle_controller);

        if(pullToRefreshContainer != null) {
            // Pull-to-refresh is active only with hasRefreshControl and outside edit mode, unless
            // edit mode is forced. The container is visible either way; only the swipe gesture and
            // its refresh listener differ.
            if(hasRefreshControl && (!isEditMode() || forceEditMode)) {
                pullToRefreshContainer.setVisibility(View.VISIBLE);

                // Enable swipe for pull to refresh swipe view
                if(getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setEnabled(true);
                }

                setDiscoverOnPullToRefresh();
            } else {
                pullToRefreshContainer.setVisibility(View.VISIBLE);

                // Disable swipe for pull to refresh swipe view
                if(getSwipeRefreshLayout() != null) {
                    getSwipeRefreshLayout().setEnabled(false);
                }
            }

            // Rows can be moved only in edit mode, and only when disableMoveCells is not set.
            boolean movable = isEditMode() && !JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "disableMoveCells");
            pullToRefreshContainer.setMovable(movable);
        }

        // The subclass hooks run in this order: list items, then header, add row and scenes.
        initListItems();
        initHeader();
        initAddButton();
        setScenes();

        // In edit mode with named actions, the list switches to multiple choice with 1-pixel
        // SEPARATOR_COLOR dividers. The checked count that the named-action menu items and check
        // all read comes from this mode.
        if(JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "namedActions")&& isEditMode()) {
            getPullToRefresh().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            getPullToRefresh().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.SEPARATOR_COLOR)));
            getPullToRefresh().setDividerHeight(1);
        }
    }

    /**
     * Initializes the fragment header
     */
    public void setHeader() {
        setMainLabel();
    }

    public void setCloseButtonEnabled(boolean enabled) {
        // Turning cancel off also disables the toolbar back button's handler, in addition to the
        // button itself below.
        setCancelable(enabled);

        if(fragmentToolbar != null) {
            ImageButton backButton = fragmentToolbar.findViewById(R.id.toolbar_back_button);
            backButton.setEnabled(enabled);
        }
    }

    public void setApplyButtonEnabled(boolean enabled) {
        // In dialog form the toolbar button is updated directly. Otherwise the options menu is
        // invalidated so that onPrepareOptionsMenu re-reads this value.
        applyButtonEnabled = enabled;

        if(fragmentToolbar != null) {
            Button applyButton = fragmentToolbar.findViewById(R.id.toolbar_apply_button);
            applyButton.setEnabled(enabled);
        } else {
            getMainActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Sets the fragment main label
     */
    protected void setMainLabel() {
        // A title in the identifier wins over the tag title. Either one is treated as a string
        // resource name and resolved through StringUtils.
        String title = (JsonUtils.hasProperty(clickableItemTag.getViewIdentifier(), "title")) ? StringUtils.getStringResourceByName(JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "title"), getMainActivity()) : StringUtils.getStringResourceByName(clickableItemTag.getTitle(), getMainActivity());
        setMainLabel(title);
    }

    public void setMainLabel(final String title) {
        // Dialog form writes the toolbar title; embedded form sets the activity title.
        if(fragmentToolbar != null) {
            TextView toolbarTitle = fragmentToolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(title);
        } else {
            getMainActivity().setTitle(title);
        }
    }

    /**
     * Calls the header initialization
     */
    protected void initHeader() {
        setHeader();
    }

    /**
     * Initializes an Add Button within the fragment view.
     * Visibility is controlled by a JSON key in the identifier object
     */
    protected void initAddButton() {
        // The add row shows only when there is an addItemTitle and the screen is outside edit
        // mode. STR_ENTER_IP_OR_HOSTNAME appears only while discovery is disabled, and
        // STR_SEARCH_AND_CONFIGURE_DEVICE never appears on a panel, where it stays GONE.
        addItem = (View)rootView.findViewById(R.id.add_item);

        if(addItem != null) {
            boolean visible = false;

            if(viewIdentifier != null) {
                String addItemTitle = JsonUtils.getStringProperty(viewIdentifier, "addItemTitle");

                if(addItemTitle != null) {
                    if((!addItemTitle.equals("STR_ENTER_IP_OR_HOSTNAME") || SettingsManager.getInstance().isDiscoveryDisabled()) &&
                                    (!addItemTitle.equals("STR_SEARCH_AND_CONFIGURE_DEVICE") || !NetworkUtils.isPanel())) {
                        String label = StringUtils.getStringResourceByName(addItemTitle, getMainActivity());

                        visible = true;

                        GraphicsUtils.assignFont(addItem, GraphicsUtils.getRegularFont(getMainActivity()));
                        TextView title = (TextView)addItem.findViewById(R.id.child_title);
                        if(title != null) {
                            title.setTypeface(GraphicsUtils.getLightFont(getMainActivity()));
                            title.setText(label);
                        }

                        // Clicks are delegated to AddItemClickListener together with this fragment
                        // and its tag.
                        addItem.setOnClickListener(new AddItemClickListener(this, clickableItemTag));
                    }
                }
            }

            // Edit mode hides the row even when a title matched.
            visible = visible && !clickableItemTag.isInEditMode();
            addItem.setVisibility(visible ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Initializes the scenes
     */
    public void setScenes() {
        // In edit mode, or when the fragment is detached, the scene pager is hidden and not
        // rebuilt.
        if(isEditMode() || getActivity() == null) {
            pagerContainer.setVisibility(View.GONE);
        } else {
            // Starts from an empty sections array that initPagerSettings may replace.
            pagerSettings = new JsonObject();
            pagerSettings.add("sections", new JsonArray());
            initPagerSettings();

            if(pager != null) {
                // The current page index is read before the helper rebuilds the pager and restored
                // when still in range. For example, page 2 is kept if the new adapter has 3 or
                // more pages; otherwise the helper's own page stays.
                final int currentItem = pager.getCurrentItem();

                viewPagerHelper = new ViewPagerHelper(this, pager, pagerContainer, circles);
                viewPagerHelper.initViewPager(getFragmentManager(), pagerSettings);

                if(currentItem < pager.getAdapter().getCount()) {
                    pager.setCurrentItem(currentItem);
                }
            }
        }
    }

    /**
     * Initializes the scenes section for the pager
     */
    public void initPagerSettings() {
        // Nothing is added without an active site or when neither scene flag is set, which leaves
        // pagerSettings with its empty sections array.
        boolean showSiteScenes = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showSiteScenes");
        boolean showFavoriteScenes = JsonUtils.getBooleanProperty(clickableItemTag.getViewIdentifier(), "showFavoriteScenes");

        if(ApplicationDataService.getInstance().getActiveSite() != null && (showSiteScenes || showFavoriteScenes)) {
            // Scene visibility is updated first, so the visible-scene queries below see the
            // current state.
            ApplicationDataService.getInstance().updateSceneVisibility(ApplicationDataService.getInstance().getActiveSiteId());

            List<Scene> scenes;

            // Favorite scenes take precedence when both flags are set.
            if(showFavoriteScenes) {
                scenes = ApplicationDataService.getInstance().getVisibleFavoriteScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
            } else {
                scenes = ApplicationDataService.getInstance().getVisibleScenesForSite(ApplicationDataService.getInstance().getActiveSiteId());
            }

            // Scenes are sorted by their natural ordering, and the page items follow that order.
            Collections.sort(scenes);

            // On the per-room screen, a scene is listed when any of its actions targets an object
            // whose room id equals the tag's item id. The break keeps each scene to a single item.
            if(clickableItemTag.getIdentifier().equals("showSwitchesPerRoom")) {
                JsonArray items = new JsonArray();

                for(Scene scene : scenes) {
                    List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());

                    for(Action action : actions) {
                        if(action.getActionObject() != null && action.getActionObject().getRoomId() == clickableItemTag.getItemId()) {
                            JsonObject item = new JsonObject();
                            item.add("sceneId", new JsonPrimitive(scene.getId()));
                            item.add("symbol", new JsonPrimitive(scene.getSymbol()));
                            item.add("title", new JsonPrimitive(scene.getTitle()));

                            items.add(item);

                            break;
                        }
                    }
                }

                if(items.size() > 0) {
                    JsonArray section = new JsonArray();
                    JsonObject subSection = new JsonObject();
                    subSection.add("items", items);

                    section.add(subSection);
                    // JsonObject.add replaces the existing member, so the empty sections array
                    // becomes [{"items": [...]}]. With no items it stays empty.
                    pagerSettings.add("sections", section);
                }
            } else {
                JsonArray items = new JsonArray();

                for(Scene scene : scenes) {
                    List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());

                    for(Action action : actions) {
                        if(action.getActionObject() != null) {
                            Room room = action.getActionObject().getRoom();
                            Gateway gateway = action.getActionObject().getGateway();

                            // On other screens, a scene needs at least one action on an object
                            // whose room is accessible (above 0) and whose gateway is absent or
                            // has active equal to 1.
                            if(room != null && room.getAccessible() > 0 && (gateway == null || gateway.getActive() == 1)) {
                                JsonObject item = new JsonObject();
                                item.add("sceneId", new JsonPrimitive(scene.getId()));
                                item.add("symbol", new JsonPrimitive(scene.getSymbol()));
                                item.add("title", new JsonPrimitive(scene.getTitle()));

                                items.add(item);

                                break;
                            }
                        }
                    }
                }

                if(items.size() > 0) {
                    JsonArray section = new JsonArray();
                    JsonObject subSection = new JsonObject();
                    subSection.add("items", items);

                    section.add(subSection);
                    pagerSettings.add("sections", section);
                }
            }
        }
    }

    /**
     * Wrapper for refreshing the data in the fragment for a given entity and item id
     *
     * @param entity Entity
     * @param itemId Item id
     */
    public void refreshData(String entity, long itemId) {
        // Three cases trigger a reload plus a title refresh: the entity matches the identifier's
        // entity for any id, the entity and id match the tag, or the entity is "settings" on the
        // showConfiguration screen. For example, a tag for item 12 of entity E reloads on (E, 12)
        // but not on (E, 13), unless the identifier's entity is also E. A null entity never
        // reloads.
        if (entity != null && entity.equals(JsonUtils.getStringProperty(viewIdentifier, "entity"))) {
            refreshData();
            refreshTitle();
        } else if (entity != null && entity.equals(clickableItemTag.getEntity())
                && itemId == clickableItemTag.getItemId()) {
            refreshData();
            refreshTitle();
        } else if (entity != null && clickableItemTag.getIdentifier().equals("showConfiguration")
                && entity.equals("settings")) {
            refreshData();
            refreshTitle();
        }
    }

    /**
     * IMPLEMENTATION OPTIONAL IN SUBCLASSES
     */
    public void refreshData() {

    }

    protected void handleDiscoveryStarted() {
        setRefreshing(true);
    }

    protected void handleDiscoveryFinished() {
        // Only reloads the data and leaves the spinner state unchanged.
        refreshData();
    }

    protected void handleDiscoveryTimeout() {
        setRefreshing(false);
        refreshData();
    }

    protected void handleSynchronizationFinished() {
        // Besides stopping the spinner and reloading, this also rebuilds the scene pager.
        setRefreshing(false);
        refreshData();
        setScenes();
    }

    public void initListItems() {

    }

    public void refreshTitle() {
    }

    public void handleApply2() {
    }

    /**
     * Handles Apply function
     */
    public void handleApply() {
        // Focus is cleared and the keyboard closed before the selector runs, the same steps as in
        // onPause.
        View currentFocus = getMainActivity().getCurrentFocus();

        if(currentFocus != null) {
            currentFocus.clearFocus();
        }

        ViewUtils.closeKeyboard(getMainActivity());

        String applySelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "applySelectorString");
        if(applySelectorString != null) {
            // runSelector's result is ignored, so a selector with no matching method does nothing
            // and does not navigate back. Without applySelectorString, apply simply goes back.
            runSelector(applySelectorString);
        } else {
            getMainActivity().onBackPressed();
        }
    }

    /**
     * Handles Edit function
     */
    public void handleEdit() {
        // Opens the same screen again through FragmentHelper with a new tag in edit mode. The tag
        // copies the identifier, entity and item id and takes the activity's current title.
        final ClickableItemTag tag = new ClickableItemTag(getMainActivity().getTitle().toString(), clickableItemTag.getIdentifier(), false);
        tag.setEntity(getClickableItemTag().getEntity());
        tag.setItemId(getClickableItemTag().getItemId());
        tag.setInEditMode(true);

        getMainActivity().getFragmentHelper().showFragment(this, tag, true);
    }

    private boolean isInBackStack() {
        boolean isInBackStack = false;

        // Returns true as soon as one back stack entry's name equals the tag identifier; with an
        // empty back stack it returns false.
        for(int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
            isInBackStack = getFragmentManager().getBackStackEntryAt(i).getName().equals(clickableItemTag.getIdentifier());

            if(isInBackStack) {
                break;
            }
        }

        return isInBackStack;
    }

    /**
     * Handles what happens when the fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each branch deletes an item only when no back stack entry with this identifier remains:
        // a hidden scene from the showAddScene wizard, a network whose title is still empty, or a
        // room with accessible 0. Each deletion is announced with a data-change broadcast using
        // item id 0, which refreshData matches through the identifier's entity.
        if(clickableItemTag.isWizard() && clickableItemTag.getIdentifier().equals("showAddScene") && !isInBackStack()) {
            Scene scene = ApplicationDataService.getInstance().getSceneById(clickableItemTag.getItemId());

            if(scene != null && scene.isHidden()) {
                int affectedRows = ApplicationDataService.getInstance().deleteScene(scene);

                if(affectedRows > 0) {
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Scene", 0, getMainActivity());
                }
            }
        } else if(clickableItemTag.getIdentifier().equals("showZeptrionConfigurationWlanNew")) {
            Network network = ApplicationDataService.getInstance().getNetworkById(clickableItemTag.getItemId());

            if(network != null && network.getTitle().length() == 0 && !isInBackStack()) {
                int affectedRows = ApplicationDataService.getInstance().deleteNetwork(network);

                if(affectedRows > 0) {
                    // The network broadcast is posted 10 ms later on the main looper. The runnable
                    // calls getMainActivity, which falls back to the cached activity after
                    // detachment.
                    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Network", 0, getMainActivity());
                        }
                    }, (long)10);
                }
            }
        } else if(clickableItemTag.getIdentifier().equals("showItemTitle") && clickableItemTag.getEntity().equals(Entity.ROOM.getValue())) {
            long itemId = clickableItemTag.getItemId();
            Room room = ApplicationDataService.getInstance().getRoomById(itemId);

            if(room != null && room.getAccessible() == 0) {
                if(!isInBackStack()) {
                    ApplicationDataService.getInstance().deleteRoom(room);
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Room", 0, getMainActivity());
                }
            }
        }
    }

    /**
     * Returns the clickableItemTag object from this fragment
     *
     * @return clickableItemTag object
     */
    public ClickableItemTag getClickableItemTag() {
        return clickableItemTag;
    }

    /**
     * Controls the behaviour when pulling the list to refresh
     */
    protected void setDiscoverOnPullToRefresh() {
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull that does not start a refresh stops the spinner at once. A successful one
                // leaves the spinner running until a sync broadcast stops it.
                if(!refresh()) {
                    setRefreshing(false);
                }
            }
        });
    }

    /**
     * Starts a refresh action when pulling the list
     *
     * @return true if it refreshed, false otherwise
     */
    public boolean refresh() {
        boolean success = false;

        // A refreshSelectorString names a public SynchronizationManager method, so "sync:" becomes
        // "sync". It is called with the tag's data object when one exists, otherwise with no
        // arguments.
        String refreshSelectorString = JsonUtils.getStringProperty(clickableItemTag.getViewIdentifier(), "refreshSelectorString");
        if(refreshSelectorString != null) {
            // Use custom selector
            try {
                refreshSelectorString = refreshSelectorString.replace(":", "");

                // Try with dataObject
                DataObject dataObject = ApplicationDataService.getInstance().getObjectWithEntityById(clickableItemTag.getEntity(), clickableItemTag.getItemId());

                if(dataObject != null) {
                    Method template = SynchronizationManager.sharedInstance().getClass().getMethod(refreshSelectorString, dataObject.getClass());
                    template.invoke(SynchronizationManager.sharedInstance(), dataObject);
                } else {
                    Method template = SynchronizationManager.sharedInstance().getClass().getMethod(refreshSelectorString);
                    template.invoke(SynchronizationManager.sharedInstance());
                }

                // Success only means that the call returned without throwing.
                success = true;
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "Exception calling custom refresh selector: " + e.toString());
            }
        } else {
            // Use default discovery method
            SynchronizationManager.sharedInstance().setShowWarningWhenDiscoveryFailed(true);
            getMainActivity().discover();
            success = SynchronizationManager.sharedInstance().isDiscoveryInProgress();
        }

        return success;
    }

    /**
     * Returns the angleController view object
     *
     * @return Angle controller View
     */
    public View getAngleController() {
        return angleController;
    }

    public boolean isEditMode() {
        // Edit mode lives on the tag, so both the forceEditMode handling in onCreate and the new
        // tag from handleEdit feed this value.
        return clickableItemTag.isInEditMode();
    }

    protected boolean shouldEnableNamedAction(String name) {
        // Hook used by onPrepareOptionsMenu; the base version enables every named action.
        return true;
    }

    public PullRefreshContainerView getPullToRefresh() {
        return pullToRefreshContainer;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(listener);
        }
    }

    public boolean isRefreshing() {
        // Returns false when the layout has no swipe refresh view.
        return (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing());
    }

    public void setRefreshing(boolean refreshing) {
        // Does nothing when the layout has no swipe refresh view, so the discovery handlers can
        // call it for any layout.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() { return swipeRefreshLayout; }
}
