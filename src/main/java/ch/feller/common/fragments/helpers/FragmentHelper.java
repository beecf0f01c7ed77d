/*
 * Turns a ClickableItemTag into a screen. createFragment picks a CommonFragment subclass from the
 * tag's identifier, and showFragment attaches the tag as an argument and displays the fragment. It
 * is shown either as a dialog or in the activity's container, where the transaction is added to
 * the back stack under the identifier. The activity given to the constructor supplies the fragment
 * manager for every transaction.
 */
package ch.feller.common.fragments.helpers;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.fragments.BssidFragment;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.FetchedItemsViewFragment;
import ch.feller.common.fragments.ListViewFragment;
import ch.feller.common.fragments.MoveGatewayListViewFragment;
import ch.feller.common.fragments.RgbDetailFragment;
import ch.feller.common.fragments.SchedulerListViewFragment;
import ch.feller.common.fragments.SettingsFragment;
import ch.feller.common.fragments.SwitchDetailsFragment;
import ch.feller.common.fragments.SwitchListViewFragment;
import ch.feller.common.fragments.SymbolChooserViewFragment;
import ch.feller.common.fragments.SystemCheckFragment;
import ch.feller.common.fragments.WebViewFragment;
import ch.feller.common.fragments.ZeptrionAssistentWebViewFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.JsonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the fragment for a tag's identifier and shows it in the container or as a dialog.
 */
public class FragmentHelper {
    /**
     * Identifiers that all open the same switch list screen; the tag passed along is all that
     * tells them apart.
     */
    private static final List<String> SWITCH_LISTS = Arrays.asList("showAllSwitches", "showSwitchesPerRoom",
            "showLights", "showBlinds", "showShutters", "showPlugs", "showClimate", "showSecurity", "showOthers",
            "showFavorites", "showNonFavorites", "showSceneSwitches", "showSceneSwitchesForScheduler",
            "showNonSceneSwitches", "showAllChannelsPerGateway", "showChannelsPerGateway",
            "showSchedulerSwitches", "showSchedulerSwitchesWizard");
    /**
     * Identifiers that open the fetched-items list.
     */
    private static final List<String> GATEWAY_LISTS = Arrays.asList("showAddedGateways",
            "showGatewaysForFirmwareUpdate", "showGatewaysWithFrontSet", "showConfigurationRemoveGateway");

    private MainActivity activity;

    public FragmentHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Without a source, only the tag decides whether a dialog is used.
     */
    public void showFragment(ClickableItemTag tag, boolean animated) {
        showFragment(null, tag, animated);
    }

    /**
     * A tag that replaces the fragment clears the back stack first; a source shown as dialog
     * opens the next screen as dialog too.
     */
    public void showFragment(CommonFragment source, ClickableItemTag tag, boolean animated) {
        String identifier = tag.getIdentifier();
        CommonFragment fragment = createFragment(tag);
        Bundle bundle = new Bundle();
        // Every fragment receives its tag under the same bundle key, so all screens read their
        // parameters the same way.
        bundle.putParcelable(CommonApplication.BUNDLE_PARCELABLE_CLICKABLE_ITEM_TAG, tag);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The dialog check comes first, so a dialog never clears the back stack or enters the
        // container, even when the tag asks to replace.
        if (tag.isShowAsDialog() || (source != null && source.getShowsDialog())) {
            fragment.show(fragmentManager, identifier);
            return;
        }
        if (tag.isReplacesFragment()) {
            // A null name with the inclusive flag pops every entry synchronously, so the new
            // screen becomes the only one on the back stack.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animated) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        // The identifier serves as both fragment tag and back-stack name, so finding by tag and
        // popping by name use the same string.
        transaction.replace(R.id.container, fragment, identifier).addToBackStack(identifier).commit();
    }

    /**
     * Checks run in order and the first match wins; anything unmatched becomes a plain
     * ListViewFragment.
     */
    private CommonFragment createFragment(ClickableItemTag tag) {
        String identifier = tag.getIdentifier();
        if (SWITCH_LISTS.contains(identifier)) {
            return new SwitchListViewFragment();
        } else if (GATEWAY_LISTS.contains(identifier)) {
            return new FetchedItemsViewFragment();
        } else if (identifier.equals("showGateways")) {
            return new MoveGatewayListViewFragment();
        } else if (identifier.equals("showSwitchDetails")) {
            return new SwitchDetailsFragment();
        } else if (identifier.equals("showRgbSwitchDetails")) {
            return new RgbDetailFragment();
        } else if (identifier.equals("showSchedulers")) {
            return new SchedulerListViewFragment();
        } else if (identifier.equals("showSettings") || identifier.equals("showMoreSettings")) {
            return new SettingsFragment();
        } else if (identifier.startsWith("showSystemCheck")) {
            return new SystemCheckFragment();
        } else if (identifier.equals("showBssid")) {
            return new BssidFragment();
        } else if (identifier.equals("showSymbols")) {
            return new SymbolChooserViewFragment();
        } else if (identifier.equals("showInfoSearchZeptrionDevices") || identifier.equals("showInfoFallbackZeptrionDevices")) {
            return new ZeptrionAssistentWebViewFragment();
        } else if (JsonUtils.hasProperty(tag.getViewIdentifier(), "contentUrl")) {
            return new WebViewFragment();
        }
        return new ListViewFragment();
    }
}
