/*
 * Settings list that reacts to the local "ch.feller.common.settingsChanged" broadcast by hiding
 * the active demo site when demo sites are switched off, rebuilding the sidebar and refreshing its
 * data. Every item click sends that broadcast, so the fragment's own receiver runs after each
 * change. Resetting the user settings takes two confirmation dialogs, chained through request
 * codes 101 and 102, before `performSettingsReset` wipes all stored data. Code 103 confirms
 * deleting the demo sites.
 */
package ch.feller.common.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.settings.SettingsManager;

import java.util.ArrayList;

public class SettingsFragment extends ListViewFragment {

    /**
     * Created and registered in `onCreate`, and unregistered in `onDestroy`, so it lives as long
     * as the fragment.
     */
    private BroadcastReceiver settingsChangeBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the demo site has just been hidden while it is the active site, the active
                // site is cleared so the hidden site is no longer shown.
                if (!SettingsManager.getInstance().isDemoSiteShown() && ApplicationDataService.getInstance().getActiveSite() != null && ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                    ApplicationDataService.getInstance().setActiveSite(null);
                }
                if (getMainActivity() != null) {
                    getMainActivity().populateSidebarMenu();
                }
                refreshData();
            }
        };
        LocalBroadcastManager.getInstance(getMainActivity()).registerReceiver(settingsChangeBroadcastReceiver,
                new IntentFilter("ch.feller.common.settingsChanged"));
    }

    @Override
    public void onDestroy() {
        // The main activity is needed to reach the `LocalBroadcastManager`; if it is already gone,
        // no unregister call is made.
        if (settingsChangeBroadcastReceiver != null && getMainActivity() != null) {
            LocalBroadcastManager.getInstance(getMainActivity()).unregisterReceiver(settingsChangeBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onIndexClicked(Fragment targetFragment, int targetRequestCode, int clickedIndex) {
        super.onIndexClicked(targetFragment, targetRequestCode, clickedIndex);
        // The superclass handles the click first, so the broadcast reports the updated setting.
        ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", getContext());
    }

    @Override
    public void onDialogDismissed(Fragment targetFragment, int targetRequestCode, int result) {
        // Any result other than the positive button leaves the data as it is.
        if (result == Dialog.BUTTON_POSITIVE) {
            SimpleDialogFragment simpleDialog;
            switch (targetRequestCode) {
                // The first reset confirmation opens a second one whose code, 102, leads to the
                // actual reset.
                case 101:
                    simpleDialog = SimpleDialogFragment.newInstance(getMainActivity().getString(R.string.str_user_settings), getMainActivity().getString(R.string.str_msg_reset_confirmation_2),
                            getMainActivity().getString(R.string.str_cancel), null, getMainActivity().getString(R.string.str_ok));
                    simpleDialog.setTargetFragment(this, 102);
                    simpleDialog.show(targetFragment.getFragmentManager(), "SimpleDialogFragment");
                    break;
                case 102:
                    performSettingsReset();
                    break;
                case 103:
                    // Deletes every demo site, reloads the stored data and broadcasts so the
                    // sidebar and list show the result.
                    for (Site site : ApplicationDataService.getInstance().getDemoSites()) {
                        ApplicationDataService.getInstance().deleteSite(site);
                    }
                    ApplicationDataService.getInstance().loadData();
                    ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", getMainActivity());
                    break;
            }
        }
    }

    /**
     * Each list is copied before deleting, so the loop does not walk a collection that the delete
     * call may change. Deletion runs in this order: settings, sites, gateways, scenes, switches.
     * Data is then reloaded, the active site is cleared, widgets are updated, listeners are
     * notified and discovery is restarted.
     */
    private void performSettingsReset() {
        SettingsManager.getInstance().resetSettings();
        ArrayList<Site> sites = new ArrayList<Site>(ApplicationDataService.getInstance().getAvailableSites());
        for (Site site : sites) {
            ApplicationDataService.getInstance().deleteSite(site);
        }
        ArrayList<Gateway> gateways = new ArrayList<Gateway>(ApplicationDataService.getInstance().getAllGateways());
        for (Gateway gateway : gateways) {
            ApplicationDataService.getInstance().deleteGateway(gateway);
        }
        ArrayList<Scene> scenes = new ArrayList<Scene>(ApplicationDataService.getInstance().getAllScenes());
        for (Scene scene : scenes) {
            ApplicationDataService.getInstance().deleteScene(scene);
        }
        ArrayList<Switch> switches = new ArrayList<Switch>(ApplicationDataService.getInstance().getAvailableSwitches());
        for (Switch sw : switches) {
            ApplicationDataService.getInstance().deleteSwitch(sw);
        }

        ApplicationDataService.getInstance().loadData();
        ApplicationDataService.getInstance().setActiveSite(null, false);

        ApplicationDataService.getInstance().updateAllWidgets();

        ContextUtils.sendLocalBroadcast("ch.feller.common.settingsChanged", getMainActivity());

        getMainActivity().discover();
    }

    /**
     * Starts the two-step reset flow; the dialog result returns to `onDialogDismissed` with code
     * 101.
     */
    public void handleSettingsReset(ClickableItemTag tag) {
        SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(getString(R.string.str_user_settings), getString(R.string.str_msg_reset_confirmation_1),
                getString(R.string.str_cancel), null, getString(R.string.str_ok));
        simpleDialog.setTargetFragment(this, 101);
        simpleDialog.show(getFragmentManager(), "SimpleDialogFragment");
    }

    /**
     * The "yes" button returns code 103 to `onDialogDismissed`, which deletes the demo sites.
     */
    public void handleDemoSiteReset(ClickableItemTag tag) {
        SimpleDialogFragment simpleDialog = SimpleDialogFragment.newInstance(getString(R.string.str_demo_site), getString(R.string.str_msg_reset_demo_site_confirmation),
                getString(R.string.str_no), null, getString(R.string.str_yes));
        simpleDialog.setTargetFragment(this, 103);
        simpleDialog.show(getFragmentManager(), "SimpleDialogFragment");
    }
}
