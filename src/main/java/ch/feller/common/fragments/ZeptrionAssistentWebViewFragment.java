/*
 * Runs a setup wizard in a web view that guides the phone between a device's access point and a
 * home Wi-Fi network, picking an HTML page and wizard image from the current SSID and the
 * gateway-discovery state. The tag's view identifier selects discoveryMode (the phone joins the
 * device access point) or network mode (the tag's network gives the target SSID). A 5-second
 * refresh timer, a Wi-Fi state receiver and the discovery callback all lead into reload(), which
 * sets nextMode. The apply menu item takes its visibility and title from nextMode, and
 * handleApply() acts on it. A 45-second cancel timer sets fallbackTimeoutOccured when no gateway
 * turns up, which switches reload() to fallback pages. onResume() creates the timers and receivers
 * and onPause() releases them, so they exist only while the fragment is resumed.
 */
package ch.feller.common.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.adapters.WlanListAdapter;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.zeptrion.ZeptrionClient;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Network;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.ItemClickListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.language.LanguageUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps its wizard state in fields shared by the lifecycle callbacks, the timer tasks and the
 * discovery callback; every mutation of view state is routed to the main thread before it runs.
 */
public class ZeptrionAssistentWebViewFragment extends WebViewFragment {
    /**
     * Values for nextMode; onPrepareOptionsMenu and handleApply compare nextMode against these
     * same numbers written as literals, and 0 hides the apply button.
     */
    private static final int NEXT_CANCEL = 6;
    private static final int NEXT_CHOOSE_NETWORKS = 1;
    private static final int NEXT_CONFIGURATION_PAGE = 4;
    private static final int NEXT_CONFIGURE_CHANNELS = 2;
    private static final int NEXT_NONE = 0;
    private static final int NEXT_RESTART_CONFIGURATION = 3;
    private static final int NEXT_SEARCH_ACCESS_POINTS = 5;
    /**
     * Delay before assuming failure, matching the 45000L passed to each cancel-timer schedule
     * call.
     */
    private static final int TIME_INTERVAL_UNTIL_FAILURE_ASSUMPTION = 45000;
    /**
     * One-shot timer whose task calls handleCancelTimer(); it is replaced or cancelled whenever
     * the SSID changes, a gateway is found or the wrong network is detected.
     */
    private Timer cancelTimer;
    /**
     * Set when the view is created; reload() waits until 10 seconds after this before switching
     * automatically to the target SSID.
     */
    private long creationTime;
    private AlertDialog dialog;
    /**
     * Once non-null, handleRefresh starts no further discoveries and reload() can offer the
     * "-next" page variants.
     */
    private Gateway discoveredGateway;
    private boolean discoveryMode;
    /**
     * While true, reload() shows a fallback page whatever the other state is and sets nextMode to
     * 3.
     */
    private boolean fallbackTimeoutOccured;
    /**
     * SSID the phone was on when the wizard started or when a gateway was found; reload() compares
     * it to recognise a return to the same access point.
     */
    private String lastConnectedSsid;
    /**
     * HTML last handed to the web view, so the 5-second refresh does not reload an identical page;
     * cleared in onResume so the first reload after resuming loads again.
     */
    private String lastHtmlString;
    /**
     * Last SSID seen by handleRefresh, used to detect a network change between ticks.
     */
    private String lastSsid;
    private int nextMode;
    private ProgressBar progress;
    private Timer refreshTimer;
    /**
     * True while wlanScanResultsReceiver is registered, so onPause unregisters it only in that
     * case; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean scanInProgress;
    /**
     * Captured just before discover() so the callback records the SSID that was current when
     * discovery began, not the one at completion.
     */
    private String ssidWhenStartingDiscovery;
    private ActivityResultLauncher<Intent> wifiLauncher;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at scan start, the reference for the
     * scan-result age filter.
     */
    private long startScanTime = 0;
    /**
     * Invoked when a discovery started by handleRefresh finishes; stores the gateway found, if
     * any, and refreshes the page.
     */
    DiscoveryFinishedCallback discoveryFinishedCallback = new DiscoveryFinishedCallback() {
        @Override
        public void onDiscoveryFinished(boolean success, List<Gateway> discoveredGateways, List<Gateway> newGateways) {
            // The site is updated with the discovery result whether or not discovery succeeded.
            SynchronizationManager.sharedInstance().updateSiteAfterDiscovery(discoveredGateways, newGateways);
            // 8 is View.GONE; the spinner is hidden as soon as discovery ends.
            ZeptrionAssistentWebViewFragment.this.progress.setVisibility(8);
            if (success) {
                // In discoveryMode the first gateway with a positive reachable value wins, and the
                // loop stops at it.
                if (ZeptrionAssistentWebViewFragment.this.discoveryMode) {
                    Iterator<Gateway> it = discoveredGateways.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        Gateway gateway = it.next();
                        if (gateway.getReachable() > 0) {
                            ZeptrionAssistentWebViewFragment.this.discoveredGateway = gateway;
                            ZeptrionAssistentWebViewFragment zeptrionAssistentWebViewFragment = ZeptrionAssistentWebViewFragment.this;
                            zeptrionAssistentWebViewFragment.lastConnectedSsid = zeptrionAssistentWebViewFragment.ssidWhenStartingDiscovery;
                            break;
                        }
                    }
                } else {
                    // In network mode only the gateway of the tag's network counts; when it is
                    // reachable the cancel timer is stopped and the fallback flag cleared, so
                    // reload() leaves any fallback page.
                    Network network = ApplicationDataService.getInstance().getNetworkById(ZeptrionAssistentWebViewFragment.this.clickableItemTag.getItemId());
                    if (network != null) {
                        Gateway gateway2 = network.getGateway();
                        if (gateway2.getReachable() > 0) {
                            ZeptrionAssistentWebViewFragment.this.discoveredGateway = gateway2;
                            ZeptrionAssistentWebViewFragment zeptrionAssistentWebViewFragment2 = ZeptrionAssistentWebViewFragment.this;
                            zeptrionAssistentWebViewFragment2.lastConnectedSsid = zeptrionAssistentWebViewFragment2.ssidWhenStartingDiscovery;
                            if (ZeptrionAssistentWebViewFragment.this.cancelTimer != null) {
                                ZeptrionAssistentWebViewFragment.this.cancelTimer.cancel();
                            }
                            ZeptrionAssistentWebViewFragment.this.fallbackTimeoutOccured = false;
                        }
                    }
                }
                // Reload after storing the gateway so the page can switch to its "-next" variant.
                ZeptrionAssistentWebViewFragment.this.reload();
                // With a gateway known, a client for it runs on a new background thread, and the
                // indication session for the active site starts once that client delivers data.
                if (ZeptrionAssistentWebViewFragment.this.discoveredGateway != null) {
                    ZeptrionClient zeptrionClient = new ZeptrionClient(ZeptrionAssistentWebViewFragment.this.discoveredGateway.getId(), (ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance(), true, false, false, new DiscoveryDataReceivedCallback() {
                        @Override
                        public void onDataReceived(byte[] data, String ip) {
                            SynchronizationManager.sharedInstance().startIndicationSessionForActiveSite();
                        }
                    });
                    new Thread(zeptrionClient).start();
                }
            }
        }
    };
    /**
     * Registered in onResume for Wi-Fi state changes; each broadcast just re-renders the page.
     */
    BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZeptrionAssistentWebViewFragment.this.netStatusChanged();
        }
    };
    /**
     * One-shot receiver: it unregisters itself on the first scan-results broadcast and clears
     * scanInProgress so onPause does not unregister it a second time.
     */
    BroadcastReceiver wlanScanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            ZeptrionAssistentWebViewFragment.this.getMainActivity().unregisterReceiver(ZeptrionAssistentWebViewFragment.this.wlanScanResultsReceiver);
            ZeptrionAssistentWebViewFragment.this.scanInProgress = false;
            ZeptrionAssistentWebViewFragment.this.progress.setVisibility(8);
            ZeptrionAssistentWebViewFragment.this.showAccessPointList();
        }
    };

    /**
     * registerForActivityResult must be called before the fragment is started, so the launcher for
     * the Wi-Fi panel is created here rather than when the panel is opened; it exists only on API
     * 29 and above, where the panel is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 29) {
            this.wifiLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            });
        }
        this.creationTime = System.currentTimeMillis();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The spinner is indeterminate and hidden (8 is View.GONE) until a step shows it.
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        this.progress = progressBar;
        progressBar.setIndeterminate(true);
        this.progress.setVisibility(8);
        return view;
    }

    /**
     * Sets up the wizard state, the network receiver and the refresh timer; onPause undoes each of
     * these.
     */
    @Override
    public void onResume() {
        // Automatic discovery on network changes is switched off while the wizard drives discovery
        // itself; onPause switches it back on.
        SynchronizationManager.sharedInstance().setAvoidDiscoveryOnNetworkChange(true);
        this.discoveryMode = JsonUtils.getBooleanProperty(this.clickableItemTag.getViewIdentifier(), "discoveryMode");
        if (!this.discoveryMode) {
            // Network mode starts from the current SSID and, while no gateway is known, arms the
            // 45-second cancel timer, cancelling any previous one so only one stays pending.
            this.lastConnectedSsid = NetworkUtils.getCurrentSsid(getMainActivity());
            if (this.discoveredGateway == null) {
                Timer timer = this.cancelTimer;
                if (timer != null) {
                    timer.cancel();
                }
                Timer timer2 = new Timer();
                this.cancelTimer = timer2;
                timer2.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ZeptrionAssistentWebViewFragment.this.handleCancelTimer();
                    }
                }, 45000L);
            }
            // On API 29 and above, on the first appearance only, the user is asked after 5 seconds
            // to pick the network from the system Wi-Fi panel, opened through wifiLauncher.
            if (Build.VERSION.SDK_INT >= 29 && this.firstAppearance) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ZeptrionAssistentWebViewFragment.this.getMainActivity(), R.style.AppThemeDialog).setTitle(R.string.str_connect_mobile_device).setMessage(R.string.str_please_choose_network_from_popup).setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent panelIntent = new Intent("android.settings.panel.action.WIFI");
                                ZeptrionAssistentWebViewFragment.this.wifiLauncher.launch(panelIntent);
                            }
                        }).show();
                    }
                }, 5000L);
            }
        } else {
            // In discoveryMode a gateway that the tag's item id already names and that is
            // reachable is reused, so reload() can show the next step straight away.
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(this.clickableItemTag.getItemId());
            if (gateway != null && (gateway instanceof Gateway) && gateway.getReachable() > 0) {
                this.discoveredGateway = gateway;
                this.lastSsid = gateway.getSsid();
            }
        }
        this.lastHtmlString = null;
        super.onResume();
        // Wi-Fi state changes re-render the page; the receiver is unregistered in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        getMainActivity().registerReceiver(this.networkStateReceiver, filter);
        // Runs handleRefresh immediately and then every 5 seconds on the timer thread;
        // handleRefresh posts its work to the main thread.
        Timer timer3 = new Timer();
        this.refreshTimer = timer3;
        timer3.schedule(new TimerTask() {
            @Override
            public void run() {
                ZeptrionAssistentWebViewFragment.this.handleRefresh();
            }
        }, 0L, 5000L);
    }

    /**
     * Reverses onResume: it restores discovery on network change, cancels both timers and
     * unregisters both receivers.
     */
    @Override
    public void onPause() {
        super.onPause();
        SynchronizationManager.sharedInstance().setAvoidDiscoveryOnNetworkChange(false);
        Timer timer = this.refreshTimer;
        if (timer != null) {
            timer.cancel();
            this.refreshTimer = null;
        }
        Timer timer2 = this.cancelTimer;
        if (timer2 != null) {
            timer2.cancel();
            this.cancelTimer = null;
        }
        getMainActivity().unregisterReceiver(this.networkStateReceiver);
        if (this.scanInProgress) {
            getMainActivity().unregisterReceiver(this.wlanScanResultsReceiver);
            this.scanInProgress = false;
        }
    }

    /**
     * The apply item is hidden while nextMode is 0; its title is STR_SEARCH for 5, STR_CANCEL for
     * 6 and otherwise the applyButtonTitle from the view identifier, resolved as a string resource
     * by name; a null key leaves the title unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_apply);
        item.setVisible(this.nextMode != 0);
        String titleKey = null;
        int i = this.nextMode;
        if (i == 5) {
            titleKey = "STR_SEARCH";
        } else if (i == 6) {
            titleKey = "STR_CANCEL";
        } else {
            titleKey = JsonUtils.getStringProperty(this.clickableItemTag.getViewIdentifier(), "applyButtonTitle");
        }
        if (titleKey != null) {
            String applyButton = StringUtils.getStringResourceByName(titleKey, getMainActivity());
            item.setTitle(applyButton);
            item.setTitleCondensed(applyButton);
        }
    }

    /**
     * Chooses the template, SSID placeholders, wizard image and nextMode from the current SSID,
     * discoveryMode, discoveredGateway and fallbackTimeoutOccured, then loads the page if it
     * changed.
     */
    @Override
    public void reload() {
        String wizardImage;
        // Does nothing unless resumed and a content URL is set, because timer and broadcast
        // callbacks can arrive outside those states.
        if (!isResumed() || this.contentUrl == null) {
            return;
        }
        // Each branch below sets nextMode again; a state with no action leaves it at 0, which
        // hides the apply button.
        this.nextMode = 0;
        String wizardImage2 = "wizard_home0_none";
        String wizardImage3 = null;
        if (!this.discoveryMode) {
            this.progress.setVisibility(0);
        }
        // Suffixes pick page variants; for example a content URL "step.html" with a gateway found
        // becomes "step-next", then "step-next.html" below.
        String htmlFilename = this.contentUrl.replace(".html", "");
        // A null SSID becomes "" so the equals and length checks below cannot throw.
        String ssid = NetworkUtils.getCurrentSsid(getMainActivity());
        if (ssid == null) {
            ssid = "";
        }
        String targetSsid = null;
        // discoveryMode: no SSID shows the no-AP image; an access-point SSID with a gateway offers
        // choosing networks (1); any other SSID offers a new access-point search (5).
        if (this.discoveryMode) {
            if (ssid.length() == 0) {
                wizardImage3 = "wizard_ap_none";
            } else if (NetworkUtils.isAccessPointSsid(ssid)) {
                if (this.discoveredGateway != null) {
                    this.progress.setVisibility(8);
                    this.nextMode = 1;
                    htmlFilename = htmlFilename + "-next";
                }
                wizardImage3 = "wizard_ap_ap0";
            } else {
                this.nextMode = 5;
                getMainActivity().invalidateOptionsMenu();
                wizardImage3 = "wizard_ap_home0";
            }
        } else if (this.clickableItemTag.getTitle() != null) {
            Network network = ApplicationDataService.getInstance().getNetworkById(this.clickableItemTag.getItemId());
            if (network != null) {
                targetSsid = network.getTitle();
            }
            // "<unknown ssid>" is the placeholder Android reports when the SSID cannot be read, so
            // it is treated like no connection.
            if (ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
                this.lastConnectedSsid = null;
            } else if (NetworkUtils.isAccessPointSsid(ssid) && this.discoveredGateway != null) {
                Timer timer = this.cancelTimer;
                if (timer != null) {
                    timer.cancel();
                    this.cancelTimer = null;
                }
                this.fallbackTimeoutOccured = true;
            } else if (ssid.equals(targetSsid) || this.discoveredGateway != null) {
                if (this.discoveredGateway != null) {
                    this.progress.setVisibility(8);
                    this.nextMode = 2;
                    htmlFilename = htmlFilename + "-next";
                    Timer timer2 = this.cancelTimer;
                    if (timer2 != null) {
                        timer2.cancel();
                    }
                    wizardImage2 = "wizard_home_home";
                } else {
                    if (this.cancelTimer == null) {
                        Timer timer3 = new Timer();
                        this.cancelTimer = timer3;
                        timer3.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ZeptrionAssistentWebViewFragment.this.handleCancelTimer();
                            }
                        }, 45000L);
                    }
                    wizardImage2 = "wizard_home0_home0";
                }
            } else if (ssid.equals(this.lastConnectedSsid) && NetworkUtils.isAccessPointSsid(ssid)) {
                wizardImage2 = "wizard_home0_ap";
            } else if (ssid.length() > 0) {
                htmlFilename = htmlFilename + "-wrong-ssid";
                Timer timer4 = this.cancelTimer;
                if (timer4 != null) {
                    timer4.cancel();
                    this.cancelTimer = null;
                }
                this.fallbackTimeoutOccured = false;
                if (System.currentTimeMillis() - this.creationTime > 10000) {
                    NetworkUtils.switchToSsid(getMainActivity(), targetSsid);
                }
                this.progress.setVisibility(8);
                this.nextMode = 6;
                wizardImage2 = "wizard_home0_home2";
            }
            wizardImage3 = wizardImage2;
        }
        // The fallback overrides every earlier choice: the "-fail" page when a Wi-Fi connection
        // exists, the "-no-ssid" page otherwise, and nextMode 3 offers a restart.
        if (this.fallbackTimeoutOccured) {
            if (NetworkUtils.checkWiFiConnection(getContext())) {
                wizardImage = "wizard_ap_home0";
                htmlFilename = "fallbackZeptrion-fail";
            } else {
                wizardImage = "wizard_ap_home0";
                htmlFilename = "fallbackZeptrion-no-ssid";
            }
            if (ssid == null) {
                wizardImage = "wizard_ap_none";
            } else if (NetworkUtils.isAccessPointSsid(ssid)) {
                wizardImage = "wizard_ap_ap0";
            }
            this.progress.setVisibility(8);
            this.nextMode = 3;
            getMainActivity().invalidateOptionsMenu();
            wizardImage3 = wizardImage;
        }
        // The template is read from assets in the folder for the two-letter locale.
        String filePath = CommonApplication.getHtmlTemplateHtmlPath(LanguageUtils.getLocaleWithTwoLetters(getMainActivity()), htmlFilename + ".html", false);
        String url = FileUtils.readAssetsFile(getMainActivity(), filePath);
        // SSIDs are HTML-encoded before insertion so names with markup characters stay text, e.g.
        // "A&B" becomes "A&amp;B".
        try {
            if (targetSsid != null) {
                url = url.replace("${TARGETSSID}", TextUtils.htmlEncode(targetSsid));
            }
            if (ssid != null) {
                url = url.replace("${SSID}", TextUtils.htmlEncode(ssid));
            }
            if (wizardImage3 != null) {
                url = url.replace("${WIZARDIMAGE}", "../" + wizardImage3);
            }
            // The page is loaded only when its HTML differs from the last one, so the 5-second
            // ticks do not reload an unchanged page.
            if (url != null && !url.equals(this.lastHtmlString)) {
                this.content.loadDataWithBaseURL(CommonApplication.getHtmlBasePathForLanguage(LanguageUtils.getLocaleWithTwoLetters(getMainActivity())), url, "text/html", "utf-8", null);
            }
            this.lastHtmlString = url;
        } catch (Exception e) {
        }
        // Refreshes the apply item to match the nextMode just chosen.
        getMainActivity().invalidateOptionsMenu();
    }

    /**
     * Called on the timer thread; all work is posted to the main looper because it touches views
     * and fields shared with the main thread.
     */
    private void handleRefresh() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String ssid = NetworkUtils.getCurrentSsid(ZeptrionAssistentWebViewFragment.this.getMainActivity());
                SynchronizationManager.sharedInstance();
                // In network mode, a new SSID while no gateway is known restarts the 45-second
                // cancel timer, clears the fallback and nextMode, and re-renders.
                if (!ZeptrionAssistentWebViewFragment.this.discoveryMode && ssid != null && !ssid.equals(ZeptrionAssistentWebViewFragment.this.lastSsid) && ZeptrionAssistentWebViewFragment.this.discoveredGateway == null) {
                    if (ZeptrionAssistentWebViewFragment.this.cancelTimer != null) {
                        ZeptrionAssistentWebViewFragment.this.cancelTimer.cancel();
                    }
                    ZeptrionAssistentWebViewFragment.this.cancelTimer = new Timer();
                    ZeptrionAssistentWebViewFragment.this.cancelTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ZeptrionAssistentWebViewFragment.this.handleCancelTimer();
                        }
                    }, 45000L);
                    ZeptrionAssistentWebViewFragment.this.fallbackTimeoutOccured = false;
                    ZeptrionAssistentWebViewFragment.this.nextMode = 0;
                    ZeptrionAssistentWebViewFragment.this.reload();
                }
                // True when the phone is on the network where a gateway is expected: an
                // access-point SSID in discoveryMode, or a non-access-point SSID in network mode.
                boolean wasLastConnectionViaAp = (ZeptrionAssistentWebViewFragment.this.discoveryMode && NetworkUtils.isAccessPointSsid(ssid)) || (!ZeptrionAssistentWebViewFragment.this.discoveryMode && !NetworkUtils.isAccessPointSsid(ssid));
                ZeptrionAssistentWebViewFragment.this.lastSsid = ssid;
                // Starts discovery only if none is running and no gateway has been found, so ticks
                // do not stack discoveries; the spinner shows only if reload() left nextMode at 0.
                if (wasLastConnectionViaAp && ZeptrionAssistentWebViewFragment.this.discoveredGateway == null && !SynchronizationManager.sharedInstance().isDiscoveryInProgress()) {
                    ZeptrionAssistentWebViewFragment.this.reload();
                    ZeptrionAssistentWebViewFragment.this.ssidWhenStartingDiscovery = ssid;
                    SynchronizationManager.sharedInstance().discover(true, ZeptrionAssistentWebViewFragment.this.discoveryFinishedCallback);
                    ZeptrionAssistentWebViewFragment.this.progress.setVisibility(ZeptrionAssistentWebViewFragment.this.nextMode != 0 ? 8 : 0);
                    return;
                }
                SynchronizationManager.sharedInstance().isDiscoveryInProgress();
            }
        });
    }

    /**
     * Timeout hook from the base class; re-renders on the main thread so the page reflects the
     * failed discovery.
     */
    @Override
    protected void handleDiscoveryTimeout() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ZeptrionAssistentWebViewFragment.this.reload();
            }
        });
    }

    /**
     * Does nothing outside discoveryMode; nextMode 1 is set only when discoveredGateway is
     * non-null, so its id is available here.
     */
    private void chooseNetworks() {
        if (this.discoveryMode) {
            ClickableItemTag tag = new ClickableItemTag("", "showNetworksPerGateway", false);
            tag.setEntity("Gateway");
            tag.setItemId(this.discoveredGateway.getId());
            new ItemClickListener(getMainActivity(), this, false).handleClickableItemTag(tag);
        }
    }

    /**
     * Counts switches of type 0 on the gateway; with at least one it opens that gateway's channel
     * list, otherwise it goes to the configuration screen; with no gateway it re-renders instead.
     */
    private void configureChannels() {
        if (this.discoveredGateway != null) {
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(this.discoveredGateway);
            int nrOfSwitches = 0;
            for (Switch switchData : switches) {
                if (switchData.getType() == 0) {
                    nrOfSwitches++;
                }
            }
            if (nrOfSwitches > 0) {
                ClickableItemTag tag = new ClickableItemTag(this.discoveredGateway.getTitle(), "showChannelsPerGateway", true);
                tag.setEntity("Gateway");
                tag.setItemId(this.discoveredGateway.getId());
                new ItemClickListener(getMainActivity(), this, true).handleClickableItemTag(tag);
                return;
            }
            ClickableItemTag tag2 = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
            getMainActivity().getFragmentHelper().showFragment(tag2, false);
            return;
        }
        reload();
    }

    /**
     * Runs on the timer thread when 45 seconds pass without success; the flag is set and reload()
     * runs on the main thread, where the fallback page is chosen.
     */
    private void handleCancelTimer() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ZeptrionAssistentWebViewFragment.this.fallbackTimeoutOccured = true;
                ZeptrionAssistentWebViewFragment.this.reload();
            }
        });
    }

    /**
     * Asks whether to set up another device: cancel goes to the configuration screen, yes restarts
     * the device search screen.
     */
    private void handleRestartButton() {
        new AlertDialog.Builder(getMainActivity(), R.style.AppThemeDialog).setTitle("").setMessage(R.string.str_msg_configure_another_device_after_fail).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ClickableItemTag tag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                ZeptrionAssistentWebViewFragment.this.getMainActivity().getFragmentHelper().showFragment(tag, false);
            }
        }).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ClickableItemTag tag = new ClickableItemTag("STR_ASSISTENT", "showInfoSearchZeptrionDevices", true);
                ZeptrionAssistentWebViewFragment.this.getMainActivity().getFragmentHelper().showFragment(tag, false);
            }
        }).show();
    }

    public void netStatusChanged() {
        reload();
    }

    /**
     * Lists access-point SSIDs found by the scan and lets the user join one; if none pass the
     * filter, no dialog appears.
     */
    private void showAccessPointList() {
        List<ScanResult> scanResults = ((WifiManager) getContext().getApplicationContext().getSystemService("wifi")).getScanResults();
        if (scanResults != null) {
            ArrayList<String> results = new ArrayList<>();
            for (ScanResult scanResult : scanResults) {
                // scan timestamps are in microseconds since boot
                long age = this.startScanTime - (scanResult.timestamp / 1000);
                // Keeps results younger than 20 s: with startScanTime 100000 ms, a timestamp of
                // 95000000 µs gives age 5000 ms and is kept, while 70000000 µs gives 30000 ms and
                // is dropped.
                if (scanResult.SSID != null && NetworkUtils.isAccessPointSsid(scanResult.SSID) && age < 20000) {
                    results.add(scanResult.SSID);
                }
            }
            if (results.size() > 0) {
                // Any dialog still showing from an earlier scan is dismissed so only one list is
                // open.
                AlertDialog alertDialog = this.dialog;
                if (alertDialog != null && alertDialog.isShowing()) {
                    this.dialog.dismiss();
                }
                View convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_settings_options, null);
                TextView mainLabel = (TextView) convertView.findViewById(R.id.main_label);
                ListView items = (ListView) convertView.findViewById(R.id.items);
                items.setDivider(new ColorDrawable(getResources().getColor(R.color.LIGHT_GRAY)));
                items.setDividerHeight(1);
                mainLabel.setText(R.string.str_gateways_zeptrion);
                this.dialog = new AlertDialog.Builder(getContext(), R.style.AppThemeDialog).setView(convertView).show();
                WlanListAdapter adapter = new WlanListAdapter(getContext(), results);
                items.setAdapter(adapter);
                items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ZeptrionAssistentWebViewFragment.this.dialog.dismiss();
                        final String ssid = (String) parent.getItemAtPosition(position);
                        // The switch callbacks are posted to the main looper before they touch
                        // views; success restarts the wizard page with nextMode 0 and the spinner
                        // visible.
                        NetworkUtils.switchToZeptrionSsid(ZeptrionAssistentWebViewFragment.this.getMainActivity(), ssid, new NetworkUtils.SwitchToSsidCallback() {
                            @Override
                            public void onAvailable() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZeptrionAssistentWebViewFragment.this.nextMode = 0;
                                        ZeptrionAssistentWebViewFragment.this.reload();
                                        ZeptrionAssistentWebViewFragment.this.progress.setVisibility(0);
                                    }
                                });
                            }

                            @Override
                            public void onUnavailable() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZeptrionAssistentWebViewFragment.this.getMainActivity().showCommunicationErrorDialog(ssid, ZeptrionAssistentWebViewFragment.this.getMainActivity().getString(R.string.str_msg_change_to_wlan_network_not_possible));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * After location permission is granted, the receiver is registered before startScan() so the
     * results broadcast cannot be missed, and the start time is recorded for the age filter.
     */
    private void searchAccessPoints() {
        getMainActivity().checkLocationPermission(new Runnable() {
            @Override
            public void run() {
                ZeptrionAssistentWebViewFragment.this.getMainActivity().registerReceiver(ZeptrionAssistentWebViewFragment.this.wlanScanResultsReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
                ZeptrionAssistentWebViewFragment.this.scanInProgress = true;
                WifiManager wifiMgr = (WifiManager) ZeptrionAssistentWebViewFragment.this.getMainActivity().getApplicationContext().getSystemService("wifi");
                ZeptrionAssistentWebViewFragment.this.startScanTime = SystemClock.elapsedRealtime();
                wifiMgr.startScan();
                ZeptrionAssistentWebViewFragment.this.progress.setVisibility(0);
            }
        }, false);
    }

    /**
     * Acts on the step reload() chose: 1 chooses networks, 2 configures channels, 3 and 6 ask to
     * restart, 4 opens configuration, 5 scans for access points, and 0 does nothing.
     */
    @Override
    public void handleApply() {
        switch (this.nextMode) {
            case 1:
                chooseNetworks();
                return;
            case 2:
                configureChannels();
                return;
            case 3:
            case 6:
                handleRestartButton();
                return;
            case 4:
                ClickableItemTag tag = new ClickableItemTag("STR_CONFIGURATION", "showConfiguration", true);
                getMainActivity().getFragmentHelper().showFragment(tag, false);
                return;
            case 5:
                searchAccessPoints();
                return;
            default:
                return;
        }
    }
}
