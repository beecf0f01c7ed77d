/*
 * Hosts the app's main screen: a toolbar, an optional navigation drawer and a fragment back stack
 * driven through FragmentHelper, plus dialogs raised by local broadcasts from the synchronization
 * layer, Wi-Fi state changes and firmware-update streams. The active-site receiver is registered
 * in onCreate and kept until onDestroy; the other receivers are registered in onResume and
 * unregistered in onPause, so their dialogs only appear while the screen is visible. The shared
 * flags inForeground, showHomepageOnResume and contentBelongsToSite decide whether navigation
 * happens now, is deferred to the next resume, or is skipped. Dialog answers come back through
 * onDialogDismissed and onTextSaved, keyed by the request codes set when each dialog was shown.
 * Location permission flows store a Runnable that runs once access is confirmed.
 */
package ch.feller.common.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Site;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.fragments.LoginDialogFragment;
import ch.feller.common.fragments.NavigationDrawerFragment;
import ch.feller.common.fragments.dialog.EditTextDialogFragment;
import ch.feller.common.fragments.dialog.SimpleDialogFragment;
import ch.feller.common.fragments.helpers.FragmentHelper;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;

/**
 * Acts as the back-stack listener that switches between the drawer indicator and the up arrow. It
 * also receives dialog results, routed by request code: 7 and 23 reuse the broadcast infoId, 108
 * and 109 belong to the location dialogs, and 104 to the password text dialog.
 */
public class MainActivity extends BaseActivity implements
        FragmentManager.OnBackStackChangedListener,
        SimpleDialogFragment.OnDialogDismissedListener,
        EditTextDialogFragment.OnTextSavedListener {
    /**
     * Intent extra read in onCreate only on a fresh start; a value of 0 or more makes that site
     * active, and the default -1 leaves the active site unchanged.
     */
    public static final String BUNDLE_IMPORTED_SITE_ID = "ImportedSite";

    /**
     * Permission request codes. The discover variant maps to dialog code 109, whose dismissal sets
     * shouldDiscover so a discovery runs on the next resume; the plain variant maps to 108.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION_RUNNABLE = 5;
    private static final int PERMISSIONS_REQUEST_LOCATION_RUNNABLE_AND_DISCOVER = 6;

    //Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Held only while a location permission request is pending. onRequestPermissionsResult runs it
     * after a short delay if access is granted, and clears it for either of the two request codes.
     */
    private Runnable onGrantedLocationRunnable;
    /**
     * Holds the most recent builder dialog. The infoId 10 branch returns early while it is showing
     * so prompts do not stack, and onPause dismisses it; each new dialog overwrites the reference.
     */
    private AlertDialog alertDialog;
    private AlertDialog communicationErrorDialog;
    /**
     * Created in onCreate; every screen change in this activity goes through it, so it must exist
     * before any receiver or resume logic navigates.
     */
    protected FragmentHelper fragmentHelper;
    /**
     * Non-null means back was pressed once at the root within the last two seconds; a second press
     * in that window finishes the activity.
     */
    private Toast appExitToast;

    //True if the shown content belongs to the active site
    private boolean contentBelongsToSite = true;
    /**
     * Set true in onResume and false in onPause; navigation helpers check it so fragment
     * transactions are not started while the activity is in the background.
     */
    private boolean inForeground = true;
    /**
     * Set on a fresh create and when the active site changes while paused; onResume consumes it
     * once and shows the homepage.
     */
    protected boolean showHomepageOnResume = false;
    /**
     * Read by setContentView in onCreate, so any other value has to be in place before onCreate
     * runs.
     */
    protected int layoutId = R.layout.activity_main;
    /**
     * True only when the activity was created without saved state; the first onResume uses it to
     * schedule one discovery and then clears it.
     */
    private boolean firstStart;

    //receives info regarding synchronization operations
    private BroadcastReceiver synchronizationInfoReceiver = new BroadcastReceiver() {
        // Dispatches on the integer "infoId" extra. An absent key reads as 0, which matches no
        // branch, so such broadcasts are ignored.
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Looks at the name of the top back-stack entry. If it is one of the three gateway
            // setup screens, the no-gateway warning (infoId 5) and the access-point prompt (infoId
            // 10) are suppressed so they do not interrupt that flow.
            FragmentManager fm = MainActivity.this.getSupportFragmentManager();
            boolean curFragmentIsGatewayFragment = false;
            if (fm.getBackStackEntryCount() > 0) {
                String topFragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                if (topFragmentTag != null && (topFragmentTag.equals("showInfoSearchZeptrionDevices")
                        || topFragmentTag.equals("showInfoFallbackZeptrionDevices")
                        || topFragmentTag.equals("showNetworksPerGateway"))) {
                    curFragmentIsGatewayFragment = true;
                }
            }

            Bundle b = intent.getExtras();
            int infoId = b.getInt("infoId");
            // infoId 5 warns that no gateway was found, but only when no gateway of the active
            // site reports reachable == 1 and the manager's warning flag is set. With no active
            // site, or a demo site, nothing counts as reachable, so the warning can still appear.
            if (infoId == 5) {
                if (!curFragmentIsGatewayFragment) {
                    /* Check whether any gateway of the active site is reachable */
                    boolean connectedInWorkspaceMode = false;
                    if (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) {
                        for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                            if (gateway.getReachable() == 1) {
                                connectedInWorkspaceMode = true;
                            }
                        }
                    }
                    if (!connectedInWorkspaceMode) {
                        if (SynchronizationManager.sharedInstance().isShowWarningWhenDiscoveryFailed()) {
                            String description = MainActivity.this.getString(CommonApplication.isZeptrion() ? R.string.str_msg_no_gateway_found_zeptrion : R.string.str_msg_no_gateway_found_knx);
                            String title = MainActivity.this.getString(R.string.str_msg_communication_problem);
                            showCommunicationErrorDialog(title, description);
                        }
                    }
                }
                // Reset on every infoId 5 broadcast, including suppressed ones. The warning
                // therefore appears at most once until something sets the flag again.
                SynchronizationManager.sharedInstance().setShowWarningWhenDiscoveryFailed(false);
            } else if (infoId == 6) {
                // The terms-of-use screen opens only in the foreground; a broadcast received while
                // paused is dropped, not deferred.
                if (isInForeground()) {
                    ClickableItemTag clickableItemTag = new ClickableItemTag(null, "showTermsOfUseWithAccept", false);
                    clickableItemTag.setShowAsDialog(true);
                    getFragmentHelper().showFragment(null, clickableItemTag, true);
                }
            } else if (infoId == 7) {
                // infoId 7 handles a rejected login. If the gateway already has a stored username,
                // the user is asked before the login dialog opens; with no username the login
                // dialog opens at once. An unknown gateway id does nothing.
                Gateway gateway = ApplicationDataService.getInstance().getGatewayById(b.getLong("itemId"));
                if (gateway != null) {
                    if (gateway.getUsername() != null && gateway.getUsername().length() > 0) {
                        /* Show alert dialog to inform user to use another username and password */
                        SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(gateway.getTitle(), MainActivity.this.getString(R.string.str_msg_user_or_password_invalid),
                                MainActivity.this.getString(R.string.str_cancel), null, MainActivity.this.getString(R.string.str_authenticate));
                        // Request code 7 with a null target sends the answer to onDialogDismissed.
                        // The gateway id stored in the arguments is read back there and passed to
                        // handleAuthorization.
                        simpleDialogFragment.setTargetFragment(null, infoId);
                        simpleDialogFragment.getArguments().putLong("itemId", gateway.getId());
                        simpleDialogFragment.show(MainActivity.this.getSupportFragmentManager(), "SimpleDialogFragment");
                    } else {
                        handleAuthorization(gateway.getId());
                    }
                }
            } else if (infoId == 10) {
                // infoId 10 returns early if a dialog is already showing or a gateway setup screen
                // is on top, so repeated broadcasts do not stack prompts.
                if ((alertDialog != null && alertDialog.isShowing()) || curFragmentIsGatewayFragment)
                    return;

                final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(b.getLong("itemId"));
                // The bundle is captured in a final local so the click listeners can check the
                // "entity" extra when the user answers.
                final Bundle extras = b;
                // Firmware below 01.08.00 leads to the firmware update screen for the active site;
                // newer firmware leads to the gateway import flow. Both positive answers first
                // mark the content as off-site, so a site change during the flow does not jump to
                // the homepage.
                if (!gateway.firmwareHigherSameThan("01.08.00")) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                            .setTitle(R.string.str_msg_gateway_is_access_point)
                            .setMessage(R.string.str_msg_access_point_move_to_network)
                            .setNegativeButton(R.string.str_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setContentBelongsToSite(false);
                                    dialog.dismiss();
                                    // The follow-up runs only when the broadcast's entity is the
                                    // gateway entity; for any other entity the dialog just closes.
                                    if (extras.getString("entity").equals(Entity.GATEWAY.getValue())) {
                                        handleUpdateFirmware(ApplicationDataService.getInstance().getActiveSiteId());
                                    }
                                }
                            })
                            .show();
                } else {
                    alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                            .setTitle(R.string.str_msg_gateway_is_access_point)
                            .setMessage(R.string.str_msg_access_point_move_to_network)
                            .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setContentBelongsToSite(false);
                                    dialog.dismiss();
                                    if (extras.getString("entity").equals(Entity.GATEWAY.getValue())) {
                                        handleImportGateway(gateway.getId());
                                    }
                                }
                            }).show();
                }
            } else if (infoId == 2) {
                // infoId 2 always refreshes the sidebar. The added-gateways prompt appears only
                // when the "addedGateways" array is present: one id uses the singular message, and
                // for example three ids format the plural message with 3.
                populateSidebarMenu();

                //Show alert informing user about new Gateways found.
                long[] addedGateways = b.getLongArray("addedGateways");
                if (addedGateways != null) {
                    String message = addedGateways.length == 1 ? getString(R.string.str_msg_one_added_gateway_found) :
                            String.format(getString(R.string.str_msg_multiple_added_gateways_found), addedGateways.length);

                    alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                            .setTitle(CommonApplication.isZeptrion() ? R.string.str_gateways_zeptrion : R.string.str_gateways_knx)
                            .setMessage(message)
                            .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Next acts only while in the foreground, because
                                    // handleAddedGateways navigates; the dialog is dismissed
                                    // either way.
                                    if (isInForeground()) {
                                        handleAddedGateways(addedGateways);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

            } else if (infoId == 4) {

                // infoId 4 shows a generic error; a missing "bundleInfoTitle" falls back to the
                // communication-problem title. The dialog is skipped when another simple dialog is
                // already shown.
                String title = b.getString("bundleInfoTitle");
                if (title == null) {
                    title = getString(R.string.str_msg_communication_problem);
                }
                String description = b.getString("infoMessage");
                showCommunicationErrorDialog(title, description);

            } else if (infoId == 20) {
                // infoId 20 prompts for a required firmware update of the active site; Later just
                // closes the dialog.
                alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                        .setTitle(R.string.str_firmware_upgrade)
                        .setMessage(R.string.str_msg_firmware_update_required)
                        .setNegativeButton(R.string.str_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleUpdateFirmware(ApplicationDataService.getInstance().getActiveSiteId());
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else if (infoId == 21) {
                // infoId 21 first closes any progress dialog. It then deletes each scheduler of
                // the active site whose used-event list is empty, and finally returns to the root
                // screen if scheduler details are on top.
                DialogFragment progressDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
                if (progressDialogFragment != null)
                    progressDialogFragment.dismiss();

                //Remove all non-used Scheduler entries
                if (ApplicationDataService.getInstance().getActiveSite() != null) {
                    for (Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId())) {
                        if (ApplicationDataService.getInstance().getUsedSchedulerEvents(scheduler).size() == 0) {
                            ApplicationDataService.getInstance().deleteScheduler(scheduler);
                        }
                    }
                }

                //Go back to the first fragment when Scheduler Details is shown
                if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    String topFragmentTag = MainActivity.this.getSupportFragmentManager().getBackStackEntryAt(MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                    if (topFragmentTag != null && topFragmentTag.equals("showSchedulerDetails")) {
                        // Pops synchronously until one entry is left, keeping the root screen; for
                        // example a stack of 4 entries takes three pops.
                        while (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
                            MainActivity.this.getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            } else if (infoId == 22) {
                // infoId 22 only closes the progress dialog, if one is present.
                DialogFragment progressDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
                if (progressDialogFragment != null)
                    progressDialogFragment.dismiss();
            } else if (infoId == 23) {
                // infoId 23 applies only to scenes. It remembers the scene for the smart button,
                // then asks the user to start; Start arrives in onDialogDismissed under code 23
                // and requests programming with true.
                String entity = b.getString("entity");
                long itemId = b.getLong("itemId");
                if (entity.equals(Entity.SCENE.getValue())) {
                    Scene scene = ApplicationDataService.getInstance().getSceneById(itemId);
                    ApplicationDataService.getInstance().setSceneForSmartButton(scene);

                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_smart_button), getString(R.string.str_msg_smart_button_program_requested),
                            getString(R.string.str_cancel), null, getString(R.string.str_start));
                    simpleDialogFragment.setTargetFragment(null, infoId);
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            } else if (infoId == 24) {
                // infoId 24 closes the progress dialog before deciding whether to report failure
                // or ask the successful gateways for notification.
                DialogFragment progressDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
                if (progressDialogFragment != null)
                    progressDialogFragment.dismiss();

                ArrayList<Integer> gatewayIds = b.getIntegerArrayList("infoSuccessGateways");
                // An empty success list is reported through the general error broadcast. Otherwise
                // only the successful gateways are asked for notification.
                if (gatewayIds.size() == 0) {
                    String description = MainActivity.this.getString(R.string.str_msg_smart_button_program_not_found);
                    ContextUtils.sendBroadcastForError(MainActivity.this.getString(R.string.str_smart_button), description, MainActivity.this);
                } else {
                    SynchronizationManager.sharedInstance().requestSmartButtonNotification(gatewayIds);
                }
            } else if (infoId == 25) {
                // infoId 25 with a gateway entity and a positive id stores the remembered
                // smart-button scene on that gateway. Otherwise, if any failed gateways are
                // listed, the user is told no button was pressed.
                String entity = b.getString("entity");
                long itemId = b.getLong("itemId");
                Scene scene = ApplicationDataService.getInstance().getSceneForSmartButton();
                if (entity != null && entity.equals(Entity.GATEWAY.getValue()) && itemId > 0) {
                    Gateway gateway = ApplicationDataService.getInstance().getGatewayById(itemId);
                    SynchronizationManager.sharedInstance().requestSmartButtonStore(gateway, scene);
                } else {
                    ArrayList<Integer> failGateways = b.getIntegerArrayList("infoFailGateways");
                    if (failGateways.size() > 0) {
                        SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_smart_button), getString(R.string.str_msg_smart_button_program_non_pressed),
                                getString(R.string.str_ok));
                        simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                    }
                }
            } else if (infoId == 26) {
                // infoId 26 sends the program request with false before reporting. Any entry in
                // "infoSuccessGateways" counts as success; an empty list shows the failure
                // message.
                SynchronizationManager.sharedInstance().requestSmartButtonProgram(ApplicationDataService.getInstance().getActiveSite(), false);

                ArrayList<Integer> gatewayIds = b.getIntegerArrayList("infoSuccessGateways");
                if (gatewayIds.size() > 0) {

                    //Show alert informing user about successful Smart Button program
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_smart_button), getString(R.string.str_msg_smart_button_program_success),
                            getString(R.string.str_ok));
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");

                } else {

                    //Show alert informing user about unsuccessful Smart Button program
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(getString(R.string.str_smart_button), getString(R.string.str_msg_smart_button_program_fail),
                            getString(R.string.str_ok));
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            } else if (infoId == 27) {
                // infoId 27 uses the extra as the dialog title and shows nothing when it is
                // absent.
                String description = b.getString("bundleInfoTitle");
                if (description != null) {
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(description, getString(R.string.str_msg_gateway_details_fail),
                            getString(R.string.str_ok));
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            }
        }
    };

    /**
     * Refreshes the sidebar on each Wi-Fi network state change; registered with the system, not
     * the local manager, between onResume and onPause.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateSidebarMenu();
        }
    };

    /**
     * Only in the foreground. Zeptrion builds open the update help screen and other builds open
     * the per-site gateway list; the tag carries the site entity and the given site id.
     */
    private void handleUpdateFirmware(long selectedSiteId) {
        if (isInForeground()) {
            ClickableItemTag clickableItemTag = new ClickableItemTag(
                    "",
                    CommonApplication.isZeptrion() ? "showOtauHelp" : "showGatewaysForFirmwareUpdate",
                    true);
            clickableItemTag.setEntity(Entity.SITE.getValue());
            clickableItemTag.setItemId(selectedSiteId);
            fragmentHelper.showFragment(clickableItemTag, false);
        }
    }

    /**
     * Registered for the activity's whole life, so it also fires while paused. In that case it
     * only sets showHomepageOnResume, and onResume shows the homepage later.
     */
    private BroadcastReceiver activeSiteChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInForeground()) {
                populateSidebarMenu();
                if (contentBelongsToSite) {
                    showHomepage();
                }
            } else {
                showHomepageOnResume = true;
            }
        }
    };

    /**
     * Handles firmware-transfer progress broadcasts. It opens the firmware update list as a dialog
     * if that screen is not already present and the activity is in the foreground, marks the
     * sending device with firmware status 3, records the progress value, and then cancels all
     * synchronization.
     */
    private BroadcastReceiver otauActivityDetectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommonFragment fragment = (CommonFragment) getSupportFragmentManager().findFragmentByTag("showGatewaysForFirmwareUpdate");
            if (fragment == null && isInForeground()) {
                ClickableItemTag clickableItemTag = new ClickableItemTag(
                        null,
                        "showGatewaysForFirmwareUpdate",
                        false);
                clickableItemTag.setEntity(Entity.SITE.getValue());
                clickableItemTag.setItemId(ApplicationDataService.getInstance().getActiveSiteId());
                clickableItemTag.setShowAsDialog(true);
                fragmentHelper.showFragment(clickableItemTag, true);
            }

            /* Look up the updating device by its hostname */
            Bundle bundle = intent.getExtras();
            // The device is matched by the "hostname" extra against stored gateway addresses.
            String staticIpAddress = bundle.getString("hostname");
            Gateway zeptrionDevice = ApplicationDataService.getInstance().getGatewayByAddress(staticIpAddress);
            // An unknown address gets a new gateway record with placeholder title and firmware; it
            // is inserted before its id is broadcast as changed data.
            if (zeptrionDevice == null) {
                zeptrionDevice = new Gateway();

                zeptrionDevice.setTitle(MainActivity.this.getString(R.string.str_unknown_zeptrion_device));
                zeptrionDevice.setAddress(staticIpAddress);
                zeptrionDevice.setFirmware("STR_UNKNOWN");
                zeptrionDevice.setFirmwareStatus(3);
                ApplicationDataService.getInstance().insertGateway(zeptrionDevice);
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", zeptrionDevice.getId(), MainActivity.this);
            } else if (zeptrionDevice.getFirmwareStatus() != 3) {
                zeptrionDevice.setFirmwareStatus(3);
                ApplicationDataService.getInstance().updateGateway(zeptrionDevice);
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", zeptrionDevice.getId(), MainActivity.this);

                Site siteForGateway = zeptrionDevice.getSite();
                if (siteForGateway != null)
                    ApplicationDataService.getInstance().setActiveSite(siteForGateway);
            }

            //Handle OTAU status updates in progress from TFTP Stream
            if (intent.getAction().equals("TftpStreamDidUpdateNotification")) {
                // Progress is written to the same gateway record, whether it was just created or
                // found by address.
                zeptrionDevice.setProgress(bundle.getInt("progress"));
                ApplicationDataService.getInstance().updateGateway(zeptrionDevice);
            }

            /* Stop all synchronization processes */
            SynchronizationManager.sharedInstance().cancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts only in the Zeptrion build.
        if (CommonApplication.isZeptrion())
            AppCenter.start(getApplication(), "YOUR_APPCENTER_APP_SECRET", Crashes.class);

        firstStart = (savedInstanceState == null);

        fragmentHelper = new FragmentHelper(this);

        // layoutId must point to a layout with a container; the toolbar and drawer are looked up
        // next and are treated as optional.
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            GraphicsUtils.assignFont(toolbarTitle, GraphicsUtils.getHeaderFont(MainActivity.this));
        }

        //set up the navigation drawer
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (navigationDrawerFragment != null && drawerLayout != null) {
            // The drawer is set up only when both the fragment and the DrawerLayout exist, because
            // some layouts lack a drawer.
            navigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    drawerLayout);
        }

        // On a fresh start the homepage is deferred to onResume, after the imported site, if any,
        // has been made active.
        if (savedInstanceState == null) {
            showHomepageOnResume = true;

            long idOfImportedSite = getIntent().getLongExtra(BUNDLE_IMPORTED_SITE_ID, -1);
            if (idOfImportedSite >= 0) {
                Site importedSite = ApplicationDataService.getInstance().getSiteById(idOfImportedSite);
                ApplicationDataService.getInstance().setActiveSite(importedSite);
            }
        }

        // Registered before being invoked once, so the indicator or up arrow matches a back stack
        // restored from saved state.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        onBackStackChanged();

        //register receiver to handle if active site changes
        LocalBroadcastManager.getInstance(this).registerReceiver(activeSiteChangedReceiver, new IntentFilter("ch.feller.common.onActiveSiteChanged"));
    }

    /**
     * Skips the call while a discovery is already running, so repeated resumes or dialog answers
     * do not start overlapping discoveries.
     */
    public void discover() {
        if (!SynchronizationManager.sharedInstance().isDiscoveryInProgress()) {
            SynchronizationManager.sharedInstance().discover(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Handles only the two location codes; any other code goes only to the superclass.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION_RUNNABLE || requestCode == PERMISSIONS_REQUEST_LOCATION_RUNNABLE_AND_DISCOVER) {
            // An empty result array, as when the request is interrupted, is treated the same as a
            // denial.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // After a denial, no rationale means the system will not ask again, so a dialog
                // offers app settings and, if location is off, location settings. When a rationale
                // would be shown, nothing is displayed.
                boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                if (!shouldProvideRationale) { //user pressed never ask again
                    final boolean locationPermissionNotGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED;
                    boolean locationServicesEnabled = NetworkUtils.locationServicesEnabled(this);

                    final String title = getString(R.string.str_location_permission);
                    String msg = getString(R.string.str_msg_info_before_gateway_configuration);
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(title, msg, null,
                            locationServicesEnabled ? null : getString(R.string.str_location_settings), locationPermissionNotGranted ? getString(R.string.str_app_settings) : null);
                    // Code 109 for the discover variant and 108 otherwise; onDialogDismissed
                    // reacts to both.
                    simpleDialogFragment.setTargetFragment(null, requestCode == PERMISSIONS_REQUEST_LOCATION_RUNNABLE_AND_DISCOVER ? 109 : 108);
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            } else {
                boolean locationServicesEnabled = NetworkUtils.locationServicesEnabled(this);
                // With permission granted, the stored runnable runs 200 ms later on the main
                // looper only if location services are on. Otherwise a dialog offers location
                // settings and the runnable is dropped.
                if (locationServicesEnabled) {
                    //run code on permission granted
                    if (onGrantedLocationRunnable != null) {
                        final Handler h = new Handler(getMainLooper());
                        h.postDelayed(onGrantedLocationRunnable, 200);
                    }
                } else {
                    final String title = getString(R.string.str_location_permission);
                    String msg = getString(R.string.str_msg_info_before_gateway_configuration);
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(title, msg, getString(R.string.str_cancel),
                            locationServicesEnabled ? null : getString(R.string.str_location_settings), null);
                    simpleDialogFragment.setTargetFragment(null, requestCode == PERMISSIONS_REQUEST_LOCATION_RUNNABLE_AND_DISCOVER ? 109 : 108);
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            }
            // Cleared in every branch of these two codes, so a stale runnable never runs on a
            // later grant.
            onGrantedLocationRunnable = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before showHomepage below, which does nothing while not in the foreground.
        inForeground = true;

        //register for receiving info regarding synchronization operations
        registerCallbacks();

        // The flag is consumed before navigating, so the homepage is shown once per request.
        if (showHomepageOnResume) {
            showHomepageOnResume = false;
            showHomepage();
        }

        populateSidebarMenu();

        //If the last firmware update was performed and app crashed, then show corresponding dialog
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int status = sharedPreferences.getInt("FirmwareUpdateIsRunning", 0);
        // Only the stored value 2 triggers the crash info dialog. The key is then removed, so the
        // dialog appears once.
        if (status == 2) {
            ClickableItemTag clickableItemTag = new ClickableItemTag(null, "showOtauCrashInfo", false);
            clickableItemTag.setShowAsDialog(true);
            getFragmentHelper().showFragment(null, clickableItemTag, true);
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("FirmwareUpdateIsRunning").apply();
        }

        //Dismiss any open progress dialog
        DialogFragment progressDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (progressDialogFragment != null)
            progressDialogFragment.dismiss();

        // Discovery is scheduled 300 ms after the first resume, or whenever the manager reports
        // shouldDiscover, for example after a 109 location dialog. The delay lets the resume
        // finish first.
        if (firstStart || SynchronizationManager.sharedInstance().isShouldDiscover()) {
            firstStart = false;
            final Handler h = new Handler();
            final long delay = 300;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    discover();
                }
            }, delay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before unregistering, so code still running checks a false foreground flag and
        // skips navigation.
        inForeground = false;
        // Dismisses the dialog only if it exists and is showing.
        if (!(alertDialog == null || !alertDialog.isShowing())) alertDialog.dismiss();
        unregisterCallbacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so the error is swallowed to
        // make onDestroy tolerant.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(activeSiteChangedReceiver);
        } catch (RuntimeException e) {
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Up pops only when more than one entry exists; the root entry stays, and otherwise the
        // superclass handles the item.
        if (id == android.R.id.home && fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        // Writes the title into the toolbar's own title view, which requires a layout with both
        // toolbar and title view.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        tv.setText(title);
    }

    @Override
    public void onBackStackChanged() {
        // With a drawer, the hamburger indicator shows only at the root (exactly one entry);
        // without one, the up arrow shows when there are two or more entries.
        if (navigationDrawerFragment != null && navigationDrawerFragment.mDrawerToggle != null) {
            //Enable or disable the drawer indicator as it is specified by the parameter.
            navigationDrawerFragment.mDrawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 1);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Deeper screens pop normally and close the keyboard. At the root the first press shows a
        // toast and the second press within two seconds finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            ViewUtils.closeKeyboard(this);
        } else {
            if (appExitToast == null) {
                appExitToast = Toast.makeText(this, R.string.str_press_back_again, Toast.LENGTH_LONG);
                appExitToast.show();
                final Handler h = new Handler();
                final long delay = 2000;
                // After 2000 ms the toast is cancelled and the field cleared, so a later press
                // starts the two-press sequence again.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (appExitToast != null) {
                            appExitToast.cancel();
                            appExitToast = null;
                        }
                    }
                }, delay);
            } else {
                appExitToast.cancel();
                appExitToast = null;
                finish();
            }
        }
    }

    private void registerCallbacks() {

        // Wi-Fi state comes from the system; synchronization info and firmware-transfer progress
        // come through the local broadcast manager.
        registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        LocalBroadcastManager.getInstance(this).registerReceiver(synchronizationInfoReceiver,
                new IntentFilter("ch.feller.common.onSynchronizationInfo"));

        LocalBroadcastManager.getInstance(this).registerReceiver(otauActivityDetectedReceiver,
                new IntentFilter("TftpStreamDidUpdateNotification"));
    }

    private void unregisterCallbacks() {
        // Failures when unregistering are ignored so onPause does not crash on a receiver that is
        // not registered.
        try {
            unregisterReceiver(networkStateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizationInfoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(otauActivityDetectedReceiver);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Shows nothing if any fragment tagged "SimpleDialogFragment" is present, since every simple
     * dialog here shares that tag. It also shows nothing after state is saved, because committing
     * then would throw.
     */
    public void showCommunicationErrorDialog(final String title, final String description) {
        DialogFragment simpleDialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        if (simpleDialogFragment == null) {

            if (!getSupportFragmentManager().isStateSaved()) {
                SimpleDialogFragment frag = SimpleDialogFragment.newInstance(title, description, getString(R.string.str_ok));
                frag.show(getSupportFragmentManager(), "SimpleDialogFragment");
            }
        }
    }

    public void showHomepage() {
        // Opens the all-switches screen titled with the active site, or with an empty title if
        // none is active, and marks it as part of the site menu.
        if (isInForeground()) {
            String siteTitle = ApplicationDataService.getInstance().getActiveSite() != null ? ApplicationDataService.getInstance().getActiveSite().getTitle() : "";
            ClickableItemTag tag = new ClickableItemTag(siteTitle, "showAllSwitches", true);
            tag.setBelongsToSiteMenu(true);
            fragmentHelper.showFragment(tag, false);
        }
    }

    /**
     * Number of buttons shown on each page.
     */
    public int getViewPagerPageItemsCount() {
        // Six buttons per page on large screens, four otherwise.
        return this.isLargeScreen() ? 6 : 4;
    }

    @Override
    public void onDialogDismissed(Fragment targetFragment, int targetRequestCode, int result) {
        // Code 23: the positive Start button requests smart-button programming for the active site
        // with true; any other answer does nothing.
        if (targetRequestCode == 23) {
            if (result == DialogInterface.BUTTON_POSITIVE) { //Start
                SynchronizationManager.sharedInstance().requestSmartButtonProgram(ApplicationDataService.getInstance().getActiveSite(), true);
            }
        } else if (targetRequestCode == 7) {
            // Code 7: the gateway id saved in the dialog arguments is used only if it is positive.
            if (result == DialogInterface.BUTTON_POSITIVE) {
                long gatewayId = targetFragment.getArguments().getLong("itemId");
                if (gatewayId > 0) {
                    handleAuthorization(gatewayId);
                }
            }
        } else if (targetRequestCode == 108 || targetRequestCode == 109) {
            // Code 109 sets shouldDiscover whatever the user pressed, so the next onResume runs a
            // discovery. Positive opens this app's settings, neutral opens location settings, and
            // other results do nothing.
            if (targetRequestCode == 109)
                SynchronizationManager.sharedInstance().setShouldDiscover(true);
            if (result == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(i);
            } else if (result == DialogInterface.BUTTON_NEUTRAL) {
                Intent popup = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(popup);
            }
        }
    }

    private void handleImportGateway(final long gatewayId) {
        Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
        // Firmware 01.07.00 or newer imports directly. Older firmware, or an unknown gateway id,
        // first shows a warning whose Next button continues the import.
        if (gateway != null && gateway.firmwareHigherSameThan("01.07.00")) {
            handleImportGatewayAlways(gatewayId);
        } else {
            //Warn about old firmware before importing
            alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                    .setTitle(R.string.str_warning)
                    .setMessage(R.string.str_msg_old_firmware_warning)
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handleImportGatewayAlways(gatewayId);
                        }
                    })
                    .show();
        }
    }

    private void handleImportGatewayAlways(final long gatewayId) {
        // Only in the foreground. The search screen for the gateway opens once location access is
        // confirmed; passing true routes any location dialog through code 109.
        if (isInForeground()) {
            checkLocationPermission(new Runnable() {
                @Override
                public void run() {
                    ClickableItemTag clickableItemTag = new ClickableItemTag("", "showInfoSearchZeptrionDevices", true);
                    clickableItemTag.setEntity(Entity.GATEWAY.getValue());
                    clickableItemTag.setItemId(gatewayId);
                    fragmentHelper.showFragment(clickableItemTag, false);
                }
            }, true);
        }
    }

    private void handleAuthorization(long gatewayId) {
        // The login dialog receives the gateway entity and id as arguments so it can identify the
        // gateway being authenticated.
        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
        Bundle b = new Bundle();
        b.putString("entity", Entity.GATEWAY.getValue());
        b.putLong("itemId", gatewayId);
        loginDialogFragment.setArguments(b);

        loginDialogFragment.show(getSupportFragmentManager(), "LoginDialogFragment");
    }

    private void handleAddedGateways(long[] addedGateways) {
        // A single new gateway is activated, saved and followed by a fresh discovery. Any other
        // count, zero included, opens the added-gateways list titled with the active site.
        if (addedGateways.length == 1) {
            //activate Gateway
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(addedGateways[0]);
            gateway.setActive(1);
            ApplicationDataService.getInstance().updateGateway(gateway);

            discover();

        } else {
            Site activeSite = ApplicationDataService.getInstance().getActiveSite();
            ClickableItemTag clickableItemTag = new ClickableItemTag(
                    activeSite.getTitle(),
                    "showAddedGateways",
                    false);
            getFragmentHelper().showFragment(clickableItemTag, true);
        }
    }

    @Override
    public void onTextSaved(Fragment targetFragment, int targetRequestCode, String oldText) {
        // Code 104 compares the entered text with the stored configuration password. A null stored
        // password never matches. On a match, the drawer closes and the screen saved in the dialog
        // arguments opens, but only in the foreground.
        if (targetRequestCode == 104) {
            String prevStoredPassword = SettingsManager.getInstance().getConfigurationPassword();
            if (prevStoredPassword != null && prevStoredPassword.equals(oldText)) {
                if (targetFragment.getArguments().containsKey("parcelableClickableItemTag")) {
                    this.closeNavigationDrawer();
                    if (isInForeground()) {
                        ClickableItemTag portraitTag = targetFragment.getArguments().getParcelable("parcelableClickableItemTag");
                        this.fragmentHelper.showFragment(portraitTag, true);
                    }
                }
            }
        }
    }

    /**
     * Populate the sidebar menu.
     */
    public void populateSidebarMenu() {
        // Does nothing in layouts without a drawer.
        if (navigationDrawerFragment != null)
            navigationDrawerFragment.populateSidebarMenu();
    }

    /**
     * Closes the NavigationDrawer.
     */
    public void closeNavigationDrawer() {
        if (navigationDrawerFragment != null)
            navigationDrawerFragment.closeNavigationDrawer();
    }

    /**
     * Adds a view to container.
     */
    public void addView(View view) {
        // Requires the layout to contain a ViewGroup with id container.
        ViewGroup rLayout = findViewById(R.id.container);
        rLayout.addView(view);
    }

    /**
     * Checks the location permission and location services and shows corresponding dialogs to access location.
     * Runs the runnable directly when everything is available or on API levels below Oreo.
     *
     * @param runnable       code to run once location access is available
     * @param shouldDiscover true if discover should be done or false if not
     */
    public void checkLocationPermission(Runnable runnable, boolean shouldDiscover) {
        // On API levels below Oreo the runnable runs at once. On newer levels, a granted
        // permission runs it if location services are on and shows a settings dialog otherwise. A
        // missing permission stores the runnable, overwriting any earlier one, and requests
        // access.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                final boolean locationPermissionNotGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;
                boolean locationServicesEnabled = NetworkUtils.locationServicesEnabled(this);

                if (locationServicesEnabled && !locationPermissionNotGranted) {
                    runnable.run();
                } else {
                    final String title = getString(R.string.str_location_permission);
                    String msg = getString(R.string.str_msg_info_before_gateway_configuration);
                    SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(title, msg,
                            getString(R.string.str_cancel),
                            locationServicesEnabled ? null : getString(R.string.str_location_settings),
                            locationPermissionNotGranted ? getString(R.string.str_app_settings) : null);
                    simpleDialogFragment.setTargetFragment(null, shouldDiscover ? 109 : 108);
                    simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }

            } else {
                // request permission from the user
                onGrantedLocationRunnable = runnable;
                // The answer arrives in onRequestPermissionsResult, where the request code selects
                // dialog code 109 or 108.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        shouldDiscover ? PERMISSIONS_REQUEST_LOCATION_RUNNABLE_AND_DISCOVER : PERMISSIONS_REQUEST_LOCATION_RUNNABLE);
            }
        } else {
            runnable.run();
        }
    }

    public FragmentHelper getFragmentHelper() {
        return fragmentHelper;
    }

    public boolean isContentBelongsToSite() {
        return contentBelongsToSite;
    }

    /**
     * Passing false stops active-site changes from replacing the current screen with the homepage;
     * only a later call with true restores that behavior.
     */
    public void setContentBelongsToSite(boolean contentBelongsToSite) {
        this.contentBelongsToSite = contentBelongsToSite;
    }

    /**
     * Reflects the last onResume or onPause; it starts true before the first resume.
     */
    public boolean isInForeground() {
        return inForeground;
    }
}
