/*
 * Runs a health check over the active site's gateways and collects warnings and errors for each
 * gateway serial number. startWithCompletionHandler gives each gateway that has a serial number an
 * empty result list and enters handleStateForGateway. That method moves each gateway through a
 * chain of asynchronous requests: net info and channel description, then date, NTP server, signal
 * strength and front panel. Each callback records findings into the shared results map and
 * advances the state, and a connectivity failure jumps straight to the final state. A counter of
 * unfinished gateways gates the closing phase, which requests the site's schedulers, probes every
 * collected NTP host, then rewrites, sorts and hands the results to the stored completion handler.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.NtpClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.WebServiceListener;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelDescriptionWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionDateWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionNetInfoWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionNtpWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionRssiWebService;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.CompletionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps all run state in instance fields, so every gateway's callbacks write into the same results
 * map, counter and NTP host sets; startWithCompletionHandler resets most of them for a new run.
 */
public class ZeptrionSystemCheck {

    /**
     * Set by the context-taking sharedInstance on first use; the no-argument accessor returns this
     * field and yields null until that has happened.
     */
    public static ZeptrionSystemCheck sharedInstance;

    /**
     * Each value after SystemCheckStarted names the step just finished, and handleStateForGateway
     * reacts to it by issuing the next request. SystemCheckFrontPanelCheckDone and SystemCheckDone
     * are both terminal and handled alike.
     */
    private enum SystemCheckState {
        SystemCheckStarted,
        SystemCheckConfigurationCheckDone,
        SystemCheckDateCheckDone,
        SystemCheckNtpCheckDone,
        SystemCheckRssiCheckDone,
        SystemCheckFrontPanelCheckDone,
        SystemCheckDone
    }

    /**
     * Declaration order Ok, Warning, Error matters: finishResults compares these ordinals to place
     * errors first, so reordering the values changes the sort.
     */
    public enum SystemCheckSeverity {
        SeverityOk,
        SeverityWarning,
        SeverityError
    }

    /**
     * One finding for a gateway. title holds a key string such as STR_CONNECTIVITY. value holds
     * the message or, for STR_NTP_SERVER entries, the host name until the final NTP pass rewrites
     * it. The fields stay mutable because that pass changes value and severity in place.
     */
    public class SystemCheckResult {
        public String title;
        public String value;
        public SystemCheckSeverity severity;

        SystemCheckResult(String title, String value, SystemCheckSeverity severity) {
            this.title = title;
            this.value = value;
            this.severity = severity;
        }

        public String toString() {
            return  "title=" + title + ", value=" + value + ", severity=" + severity;
        }
    }

    /**
     * Both calls in this class pass true for success and hand over the live results map rather
     * than a copy.
     */
    public interface ZeptrionSystemCheckCompletion {
        void onCompletion(Boolean success, Map<String, List<SystemCheckResult>> results);
    }

    /**
     * Maps a gateway serial number to its findings. Lists are created in
     * startWithCompletionHandler, and callbacks record nothing when a serial has no list.
     */
    private Map<String, List<SystemCheckResult>> results;
    /**
     * Number of gateway chains started but not yet at a terminal state; the closing scheduler and
     * NTP phase runs when it drops to zero or below.
     */
    private int checkCount;
    public ZeptrionSystemCheckCompletion completionHandler;
    private ZeptrionSynchronizationManager synchronizationManager;
    private Map selectorForState;
    /**
     * Distinct NTP hosts reported by gateways; checkNtpHostsWithCompletionHandler drains it one
     * host at a time, so it is empty again after a completed closing phase.
     */
    private Set<String> ntpHosts;
    /**
     * Hosts from ntpHosts that answered a probe; STR_NTP_SERVER results naming them are dropped in
     * the final pass.
     */
    private Set<String> validNtpHosts;
    private Context context;
    private NtpClient ntpClient;
    private SimpleDateFormat dateFormatter;

    /**
     * Creates the instance on the first call only; on later calls the passed context is ignored
     * and the first one is kept.
     */
    public static ZeptrionSystemCheck sharedInstance(Context context) {

        if (sharedInstance == null) {
            sharedInstance = new ZeptrionSystemCheck(context);
        }
        return sharedInstance;
    }

    public static ZeptrionSystemCheck sharedInstance() {
        return sharedInstance;
    }

    public ZeptrionSystemCheck(Context context) {

        this.context = context;

        results = new HashMap<String,List<SystemCheckResult>>();

        ntpHosts = new HashSet<String>();
        validNtpHosts = new HashSet<String>();

        // A fixed English POSIX locale makes day and month names in the gateway's date string
        // parse the same whatever the device locale is; dateCheckForGateway uses this formatter.
        dateFormatter = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss ZZZZZ",
                new Locale("en", "US", "POSIX"));

        ntpClient = new NtpClient();
    }

    /**
     * Advances one gateway's check by one step. Each case queues a request whose callback records
     * findings and calls this method again with the next state. One gateway's steps therefore run
     * strictly in sequence, while different gateways proceed independently. Failures in the date,
     * NTP and RSSI steps record a not-reachable error and jump to SystemCheckDone.
     */
    private void handleStateForGateway(SystemCheckState state, final Gateway gateway) {

        switch (state) {

            case SystemCheckStarted: {

                // Counted once per gateway here and decremented only in the terminal cases, so the
                // closing phase waits for every gateway counted here to reach one of them.
                checkCount++;

                // netinfo info, no error check necessary
                final String serial = gateway.getSerialNumber();
                // Net info only refreshes stored gateway fields and adds no result. Its callback
                // does not advance the state, so the chain continues from the channel description
                // request instead.
                final ZeptrionNetInfoWebService netWebService = new ZeptrionNetInfoWebService(gateway.getUrl(), serial);
                netWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if (success && netWebService.result != null) {
                            gateway.setAddress(netWebService.result.ip);
                            gateway.setMacAddress(netWebService.result.mac);
                            gateway.setSsid(netWebService.result.ssid);
                            gateway.setBssid(netWebService.result.bssid);
                            // Mode is 1 when the reported gw value, trimmed, differs from the IP
                            // just stored as the address, and 0 otherwise; a null gw also gives 0.
                            // For example, a gw equal to the gateway's own IP gives 0, and any
                            // other value gives 1.
                            int mode = (netWebService.result.gw != null) ? !netWebService.result.gw.trim().equals(gateway.getAddress()) ? 1 : 0 : 0;
                            gateway.setMode(mode);
                            ApplicationDataService.getInstance().updateGateway(gateway);
                        }
                    }
                };
                SynchronizationManager.sharedInstance().getWebServices().addWebService(netWebService);

                // The configuration check runs in this callback whether or not the request
                // succeeded, so it uses whatever switch data ApplicationDataService holds at that
                // moment.
                ZeptrionChannelDescriptionWebService webService = new ZeptrionChannelDescriptionWebService(gateway.getUrl(), serial);
                webService.listener = new WebServiceListener() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {

                        configurationCheckForGateway(gateway);

                        handleStateForGateway(SystemCheckState.SystemCheckConfigurationCheckDone, gateway);
                    }
                };
                SynchronizationManager.sharedInstance().getWebServices().addWebService(webService);

                break;
            }
            case SystemCheckConfigurationCheckDone: {

                // The start time is taken before queueing, so the measured delta covers everything
                // between queueing and the callback, not only the network round trip.
                final long t1 = System.currentTimeMillis();
                final ZeptrionDateWebService dateWebService = new ZeptrionDateWebService(gateway.getUrl(), null);
                dateWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
                        if (serialResults != null) {
                            long t2 = System.currentTimeMillis();
                            float delta = (t2 - t1) / 1000.0f;
                            if (success && dateWebService.result != null) {
                                // Only a slow answer is recorded. A delta above 2.0 seconds adds a
                                // warning, for example a reply after 2.5 s; exactly 2.0 s or less
                                // stays OK and adds nothing.
                                SystemCheckSeverity severity = (delta > 2.0) ? SystemCheckSeverity.SeverityWarning : SystemCheckSeverity.SeverityOk;
                                if (severity != SystemCheckSeverity.SeverityOk) {
                                    SystemCheckResult result = new SystemCheckResult("STR_CONNECTIVITY", String.format(ZeptrionSystemCheck.this.context.getString(R.string.str_response_time_high), delta), severity);
                                    serialResults.add(result);
                                }

                                // Stored on the gateway first because dateCheckForGateway reads
                                // the date back from the gateway, not from the web service.
                                gateway.setDate(dateWebService.result.rfc1123);
                                ApplicationDataService.getInstance().updateGateway(gateway);

                                dateCheckForGateway(gateway);

                                handleStateForGateway(SystemCheckState.SystemCheckDateCheckDone, gateway);
                            }
                            else {
                                // A failed date request is the first reachability test. The
                                // gateway skips its remaining steps and counts as finished.
                                SystemCheckResult result = new SystemCheckResult("STR_CONNECTIVITY", ZeptrionSystemCheck.this.context.getString(R.string.str_not_reachable), SystemCheckSeverity.SeverityError);
                                serialResults.add(result);

                                handleStateForGateway(SystemCheckState.SystemCheckDone, gateway);
                            }
                        }
                    }
                };
                SynchronizationManager.sharedInstance().getWebServices().addWebService(dateWebService);

                break;
            }
            case SystemCheckDateCheckDone: {

                final ZeptrionNtpWebService ntpWebService = new ZeptrionNtpWebService(gateway.getUrl(), null);
                ntpWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {

                        if (success && ntpWebService.result != null) {
                            gateway.setNtp(ntpWebService.result.url);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            // ntpCheckForGateway reads the URL stored just above and queues that
                            // host for the closing validation.
                            ntpCheckForGateway(gateway);

                            handleStateForGateway(SystemCheckState.SystemCheckNtpCheckDone, gateway);
                        }
                        else {
                            List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
                            if (serialResults != null) {
                                SystemCheckResult result = new SystemCheckResult("STR_CONNECTIVITY", ZeptrionSystemCheck.this.context.getString(R.string.str_not_reachable), SystemCheckSeverity.SeverityError);
                                serialResults.add(result);

                                handleStateForGateway(SystemCheckState.SystemCheckDone, gateway);
                            }
                        }
                    }
                };
                SynchronizationManager.sharedInstance().getWebServices().addWebService(ntpWebService);

                break;
            }
            case SystemCheckNtpCheckDone: {

                final ZeptrionRssiWebService rssiWebService = new ZeptrionRssiWebService(gateway.getUrl(), null);
                // Uses the long timeout; the other requests here keep their default.
                rssiWebService.timeout = SynchronizationManager.getLongTimeout();
                rssiWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {

                        if (success && rssiWebService.result != null) {
                            gateway.setRssi(rssiWebService.result.dbm);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            // rssiCheckForGateway reads the value just stored on the gateway.
                            rssiCheckForGateway(gateway);

                            handleStateForGateway(SystemCheckState.SystemCheckRssiCheckDone, gateway);
                        }
                        else {
                            List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
                            if (serialResults != null) {
                                SystemCheckResult result = new SystemCheckResult("STR_CONNECTIVITY", ZeptrionSystemCheck.this.context.getString(R.string.str_not_reachable), SystemCheckSeverity.SeverityError);
                                serialResults.add(result);

                                handleStateForGateway(SystemCheckState.SystemCheckDone, gateway);
                            }
                        }
                    }
                };
                SynchronizationManager.sharedInstance().getWebServices().addWebService(rssiWebService);

                break;
            }
            case SystemCheckRssiCheckDone: {

                // Neither outcome adds a result. Success and failure both lead to a terminal state
                // and differ only in which state is passed.
                frontPanelCheckForGateway(gateway, new CompletionListener() {
                    @Override
                    public void onCompletion(boolean success, Error error) {

                        if (success) {
                            handleStateForGateway(SystemCheckState.SystemCheckFrontPanelCheckDone, gateway);
                        }
                        else {
                            handleStateForGateway(SystemCheckState.SystemCheckDone, gateway);
                        }
                    }
                });
                break;
            }
            // Both terminal states end the gateway's chain the same way.
            case SystemCheckFrontPanelCheckDone:
            case SystemCheckDone: {

                checkCount--;
                if (checkCount <= 0) {
                    // The last gateway to finish starts the closing phase: a scheduler request for
                    // the active site, then NTP host validation, which finally invokes the stored
                    // completion handler. The scheduler request's success flag is ignored, so
                    // validation runs either way.
                    schedulerCheckWithCompletionHandler(new CompletionListener() {
                        @Override
                        public void onCompletion(boolean success, Error error) {

                            checkNtpHostsWithCompletionHandler(ZeptrionSystemCheck.this.completionHandler);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Entry point. It resets run state, then starts a chain for each available gateway of the
     * active site that has a serial number. Gateways without a serial number get no entry in
     * results and are not checked.
     */
    public void startWithCompletionHandler(ZeptrionSystemCheckCompletion completionHandler) {

        this.completionHandler = completionHandler;

        this.synchronizationManager = (ZeptrionSynchronizationManager)SynchronizationManager.sharedInstance();

        // Clearing drops lists from a previous run, so late callbacks for gateways not in this run
        // find no list and record nothing.
        results.clear();
        validNtpHosts.clear();

        checkCount = 0;
        for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
            if (gateway.getSerialNumber() != null) {
                results.put(gateway.getSerialNumber(), new ArrayList<SystemCheckResult>());
                handleStateForGateway(SystemCheckState.SystemCheckStarted, gateway);
            }
        }
        // With no checkable gateways the handler is called at once with an empty map, and neither
        // the scheduler request nor NTP validation runs.
        if (checkCount <= 0) {
            if (this.completionHandler != null) {
                this.completionHandler.onCompletion(true, results);
            }
        }
    }

    /**
     * Builds up to three configuration warnings from the gateway's switches, one per category,
     * each listing the sorted switch titles joined by newlines. Type -1 switches are left out of
     * the naming and room checks, and one switch can appear in more than one category.
     */
    private void configurationCheckForGateway(Gateway gateway) {

        List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
        if (serialResults != null) {
            List<String> unknownReceiverTypes = new ArrayList<>();
            List<String> wrongReceiverNames = new ArrayList<>();
            List<String> uninstalledSwitches = new ArrayList<>();
            for (Switch sw : ApplicationDataService.getInstance().getAvailableSwitches(gateway)) {
                int swType = (sw.getType());
                // Type 0 marks an unknown receiver type; switches without a title are not listed.
                if (sw.getTitle() != null && swType == 0) {
                    // switch has unknown receiver type
                    unknownReceiverTypes.add(sw.getTitle());
                }
                // A title containing the gateway's own title counts as an unchanged default name;
                // for example, with a gateway titled Kitchen, a switch titled Kitchen 2 is listed.
                if (sw.getTitle() != null && sw.getTitle().contains(gateway.getTitle()) && swType != -1) {
                    // switch that should be changed has default name
                    wrongReceiverNames.add(sw.getTitle());
                }
                // A missing room, or a room whose title is empty, counts as not installed; the
                // switch title is added here even when it is null.
                if ((sw.getRoom() == null || sw.getRoom().getTitle().length() == 0) && swType != -1) {
                    // switch that was not installed yet
                    uninstalledSwitches.add(sw.getTitle());
                }

            }
            if (unknownReceiverTypes.size() > 0) {
                Collections.sort(unknownReceiverTypes);
                SystemCheckResult result = new SystemCheckResult("STR_CONFIGURATION", context.getString(R.string.str_consumer_no_type, TextUtils.join("\n", unknownReceiverTypes)), SystemCheckSeverity.SeverityWarning);
                serialResults.add(result);
            }
            if (wrongReceiverNames.size() > 0) {
                Collections.sort(wrongReceiverNames);
                SystemCheckResult result = new SystemCheckResult("STR_CONFIGURATION", context.getString(R.string.str_consumer_name_not_changed, TextUtils.join("\n", wrongReceiverNames)), SystemCheckSeverity.SeverityWarning);
                serialResults.add(result);
            }
            if (uninstalledSwitches.size() > 0) {
                Collections.sort(uninstalledSwitches);
                SystemCheckResult result = new SystemCheckResult("STR_CONFIGURATION", context.getString(R.string.str_consumer_in_no_room, TextUtils.join("\n", uninstalledSwitches)), SystemCheckSeverity.SeverityWarning);
                serialResults.add(result);
            }
        }
    }

    /**
     * Compares the gateway's stored date with the phone clock and records an error when they
     * differ by 600 seconds or more in either direction.
     */
    private void dateCheckForGateway(Gateway gateway) {

        // check date
        List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
        if (serialResults != null) {
            try {
                Date date = dateFormatter.parse(gateway.getDate());
                // Difference in whole seconds, positive when the gateway is ahead; the integer
                // division truncates toward zero.
                long diff = (date.getTime() - System.currentTimeMillis()) / 1000L;
                // Both bounds are exclusive: 599 s off is OK, 600 s is an error. For example, a
                // gateway 15 minutes behind gives diff -900 and an error.
                SystemCheckSeverity severity = (diff < 600 && diff > -600) ? SystemCheckSeverity.SeverityOk : SystemCheckSeverity.SeverityError;
                if (severity == SystemCheckSeverity.SeverityError) {
                    SystemCheckResult result = new SystemCheckResult("STR_DEVICE_DATE", String.format(context.getString(R.string.str_device_date_wrong), gateway.getDate()), severity);
                    serialResults.add(result);
                }
            } catch(Exception e) {
                Log.e(CommonApplication.LOG_TAG, "dateCheckForGateway error " + e);
                SystemCheckResult result = new SystemCheckResult("STR_DEVICE_DATE", String.format("%s (%s)", context.getString(R.string.str_illegal_value), gateway.getDate()), SystemCheckSeverity.SeverityError);
                serialResults.add(result);
            }
        }
    }

    /**
     * Always records the host as OK for now. The set collapses duplicates, so each distinct host
     * is probed once even when several gateways share it.
     */
    private void ntpCheckForGateway(Gateway gateway) {
        List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
        if (serialResults != null) {

            // record the NTP server; it is validated later in checkNtpHostsWithCompletionHandler
            String ntpUrl = gateway.getNtp();
            SystemCheckResult result = new SystemCheckResult("STR_NTP_SERVER", ntpUrl, SystemCheckSeverity.SeverityOk);
            serialResults.add(result);
            ntpHosts.add(ntpUrl);
        }
    }

    /**
     * Signal bands in dBm: -75 or lower is an error, -74 to -71 a warning, and -70 or above is OK
     * and adds no result. For example, -72 gives a warning and -80 an error.
     */
    private void rssiCheckForGateway(Gateway gateway) {
        // check rssi
        List<SystemCheckResult> serialResults = results.get(gateway.getSerialNumber());
        if (serialResults != null) {

            int rssi = gateway.getRssi();
            SystemCheckSeverity severity;
            if (rssi <= -75) {                                                                     // low rssi
                severity = SystemCheckSeverity.SeverityError;
            } else if (rssi < -70) {
                severity = SystemCheckSeverity.SeverityWarning;
            } else {
                severity = SystemCheckSeverity.SeverityOk;
            }
            if (severity == SystemCheckSeverity.SeverityWarning) {
                SystemCheckResult result = new SystemCheckResult("STR_SIGNAL_STRENGTH", String.format(context.getString(R.string.str_wlan_signal_weak), rssi), severity);
                serialResults.add(result);
            }
            else if (severity == SystemCheckSeverity.SeverityError) {
                SystemCheckResult result = new SystemCheckResult("STR_SIGNAL_STRENGTH", String.format(context.getString(R.string.str_wlan_signal_insufficient), rssi), SystemCheckSeverity.SeverityError);
                serialResults.add(result);
            }
        }
    }

    /**
     * Runs three front-panel requests one after another. The last request's result goes straight
     * to completionListener, and an earlier failure is forwarded with its own success flag and
     * error.
     */
    private void frontPanelCheckForGateway(final Gateway gateway, final CompletionListener completionListener) {

        final ZeptrionSynchronizationManager syncMgr = (ZeptrionSynchronizationManager)SynchronizationManager.sharedInstance();

        // request front id, then front LED, then music settings; stop at the first failure
        syncMgr.requestSmartFrontIdForGateway(gateway, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {

                if (success) {
                    syncMgr.requestSmartFrontLedForGateway(gateway, new CompletionListener() {
                        @Override
                        public void onCompletion(boolean success, Error error) {

                            if (success) {
                                syncMgr.requestGetFrontSetMusicForGateway(gateway, completionListener);
                            }
                            else {
                                if (completionListener != null) {
                                    completionListener.onCompletion(success, error);
                                }
                            }
                        }
                    });
                }
                else {
                    if (completionListener != null) {

                        completionListener.onCompletion(success, error);
                    }
                }
            }
        });
    }

    /**
     * Requests all schedulers for the active site and passes the outcome to completionListener;
     * the system check records no result from it.
     */
    private void schedulerCheckWithCompletionHandler(final CompletionListener completionListener) {

        ZeptrionSynchronizationManager synchronizationManager1 = (ZeptrionSynchronizationManager)SynchronizationManager.sharedInstance();
        synchronizationManager1.requestGetAllSchedulers(ApplicationDataService.getInstance().getActiveSite(), new CompletionListener() {

            @Override
            public void onCompletion(boolean success, Error error) {

                if (completionListener != null) {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }

    /**
     * The method calls itself again after each host answers and removes that host from ntpHosts.
     * The final rewrite of the results runs only on the call that finds the set empty. Hosts are
     * checked one at a time, so each pending host is checked once before the set drains.
     */
    private void checkNtpHostsWithCompletionHandler(final ZeptrionSystemCheckCompletion completionHandler) {
        if (ntpHosts.size() > 0) {
            NtpClient ntpClient = new NtpClient();
            // HashSet iteration order is unspecified, so hosts are probed in arbitrary order; only
            // which hosts end up valid affects the results.
            final String ntpHost = ntpHosts.iterator().next();
            ntpClient.checkHostWithCompletionHandler(ntpHost, new CompletionListener() {
                @Override
                public void onCompletion(boolean success, Error error) {
                    if (success) {
                        // A failed probe simply leaves the host out of validNtpHosts.
                        validNtpHosts.add(ntpHost);
                    }
                    ntpHosts.remove(ntpHost);
                    checkNtpHostsWithCompletionHandler(completionHandler);
                }
            });
        }
        else {
            // Entries for valid hosts are removed so they do not show as findings, and invalid
            // ones become errors whose text names the host. A gateway left with an empty list then
            // gets the success entry in finishResults.
            for ( List<SystemCheckResult> resultArray : results.values()) {
                Iterator<SystemCheckResult> iterator = resultArray.iterator();
                while (iterator.hasNext()) {
                    SystemCheckResult result = iterator.next();
                    String resultTitle = result.title;
                    if (resultTitle.equals("STR_NTP_SERVER")) {
                        String ntpHost = result.value;
                        if (validNtpHosts.contains(ntpHost)) {
                            iterator.remove();
                        }
                        else {
                            result.value = String.format(context.getString(R.string.str_ntp_server_not_valid), ntpHost);
                            result.severity = SystemCheckSeverity.SeverityError;
                        }
                    }
                }
            }
            // Must follow the NTP pass, because removing entries can empty a list that then needs
            // the success entry.
            this.finishResults();
            if (completionHandler != null) {
                completionHandler.onCompletion(true, results);
            }
        }
    }

    /**
     * Gives every empty list a single success entry and sorts each other list by severity, errors
     * first, then by title.
     */
    public void finishResults() {
        for (List<SystemCheckResult> array : results.values()) {
            if (array.size() == 0) {
                SystemCheckResult result = new SystemCheckResult("STR_SYSTEM_CHECK_SUCCESSFUL", "STR_SYSTEM_CHECK_SUCCESSFUL_MSG", SystemCheckSeverity.SeverityOk);
                array.add(result);
            }
            else {
                Collections.sort(array, new Comparator<SystemCheckResult>() {
                    @Override
                    public int compare(SystemCheckResult lhs, SystemCheckResult rhs) {

                        // Comparing rhs to lhs reverses the ordinal order, so Error sorts before
                        // Warning before Ok, and equal severities fall back to title order. For
                        // example, Warning STR_SIGNAL_STRENGTH, Error STR_CONNECTIVITY and Warning
                        // STR_CONFIGURATION sort to Error STR_CONNECTIVITY, Warning
                        // STR_CONFIGURATION, Warning STR_SIGNAL_STRENGTH. Collections.sort is
                        // stable, so entries with equal titles keep their insertion order.
                        return lhs.severity == rhs.severity ? lhs.title.compareTo(rhs.title) : rhs.severity.compareTo(lhs.severity);
                    }
                });
            }
        }
    }

    /**
     * Returns the live map, which callbacks fill in as they arrive, so a caller reading it during
     * a run sees partial results.
     */
    public Map<String, List<SystemCheckResult>> getResults() {
        return results;
    }

}
