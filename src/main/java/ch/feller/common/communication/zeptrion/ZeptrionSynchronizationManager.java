/*
 * Synchronizes the app's stored sites, gateways, switches, schedulers and networks with devices
 * reached over HTTP, and turns user commands into device requests. Discovery, by mDNS or for a
 * single IP, creates or updates Gateway records. loadSiteData then queues batched web-service
 * calls per gateway for static data, dynamic state and long-poll indication sessions, and the
 * parse methods write the results through ApplicationDataService and announce changes by local
 * broadcast. Scheduler reads and writes share a statistics map: preSynchronization clears it, the
 * parsers count what each gateway reports, and postSynchronization keeps the most frequent value
 * and rewrites the stored schedulers. Firmware updates run as an HTTP request followed by a TFTP
 * transfer whose start, finish and failure arrive as local broadcasts registered in init, which
 * must run before the other methods.
 */
package ch.feller.common.communication.zeptrion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.OrderingExecutorCompletionService;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.RestClient.ParseListener;
import ch.feller.common.communication.RestClient.RestResult;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.communication.WebServiceListener;
import ch.feller.common.communication.WebServices.WebServicesBatch;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.communication.sonos.SonosControlWebService;
import ch.feller.common.communication.sonos.SonosManager;
import ch.feller.common.communication.sonos.SonosManager.SonosDevice;
import ch.feller.common.communication.sonos.SonosNetWebService;
import ch.feller.common.communication.sonos.SonosPlayWebService;
import ch.feller.common.communication.sonos.SonosStopWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelDescriptionWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelDescriptionWebService.ZeptrionChannelDescription;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelNotifyWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelScanWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionChannelScanWebService.ZeptrionChannel;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionIdWebService;
import ch.feller.common.communication.zeptrion.webservices.ZeptrionNetInfoWebService;
import ch.feller.common.data.Action;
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
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.model.AstroTimes;
import ch.feller.common.model.AstroTimes.DateComponents;
import ch.feller.common.model.SmartFrontLedColor;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.XmlUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZeptrionSynchronizationManager extends SynchronizationManager
{
    /**
     * Timeout in milliseconds for the one-shot gateway id request made by discoverIp.
     */
    public static final int         ZEPTRION_CONNECTION_TIMEOUT = 10000;
    /**
     * Largest JSON slice sent per request by requestSmartButtonStore; a longer program is split
     * into numbered chunks of this many characters.
     */
    public static final int         HTTP_MAX_BODY_LENGTH = 350;
    /**
     * Threshold for requestUpdateScheduler. Once a gateway's pending form body is longer than this
     * it is sent and a new body is started, so a sent body can run past it by one event's fields.
     */
    public static final int         HTTP_MAX_BODY_LENGTH_FOR_REQUEST_UPDATE_SCHEDULER = 150;
    /**
     * Milliseconds to wait after a successful OTAU request and reboot. If the TFTP start broadcast
     * does not arrive in that time, the gateway is marked with firmware status 4.
     */
    public static final int         OTAU_INITIAL_TIMEOUT = 50000;
    /**
     * Timeout in milliseconds for each indication request; when one completes,
     * startIndicationSessionForGateway issues the next, so this bounds a single long-poll.
     */
    public static final int         ZEPTRION_INDICATION_TIMEOUT = 40000;
    public static final int         TIME_BETWEEN_RSSI_REQUESTS = 8000;

    private TftpServer              tftpServer;
    private MdnsDiscovery           mdnsDiscovery;
    /**
     * Number of gateways in the last discovery result; zero selects the first branch of
     * discoveryFinishedCallback.
     */
    private int                     discoveryCount;
    /**
     * Outstanding per-gateway discovery batches in discover; the finished callback fires when this
     * drops back to zero.
     */
    private int                     mdnsCount;
    /**
     * Outstanding static and dynamic batches started by loadSiteData; postSynchronization runs
     * when this returns to zero.
     */
    private int                     taskCount;
    /**
     * Counters keyed by dotted strings, filled by scheduler parsing across gateways and read by
     * postSynchronization. Every access synchronizes on the map itself, and the map stays null
     * until init runs.
     */
    private Map<String, Integer>    statistics;
    /**
     * Version chosen by requestUpdateFirmwareForGateway and written onto the gateway by the TFTP
     * finish receiver; one value is shared by all gateways being updated.
     */
    private String                  firmwareVersionForUpgrade;
    /**
     * True while a smart button programming window was requested; pause uses it to decide whether
     * to send the matching off request.
     */
    private boolean                 isSmartButtonProgramming;
    /**
     * Actions waiting to be sent. pushCommand appends to it and hands the whole list to
     * commandSender after a short delay, so commands issued together go out in one pass.
     */
    private List<Action>            sendQueue = new ArrayList<Action>();
    private ZeptrionCommandSender   commandSender;
    /**
     * At most one pending OTAU timeout per gateway id. The TFTP start receiver cancels and removes
     * the entry; the timeout removes its own entry when it fires.
     */
    private Map<Long, Handler>      otauTimeoutHandlers = new HashMap<Long, Handler>();

    // Callbacks

    private IndicationDataReceivedCallback  indicationDataReceivedCallback;

    // BroadcastReceivers

    private BroadcastReceiver   tftpDidFinishReceiver;
    private BroadcastReceiver   tftpDidStartReceiver;
    private BroadcastReceiver   tftpDidFailReceiver;

    /**
     * Default handler for discover(boolean). With no gateway found and no VPN, it only restarts
     * indication sessions for the stored gateways. Without an accepted licence it stops at a sync
     * info broadcast. Otherwise it merges the result into the site, loads static and dynamic data
     * with indications, checks firmware, and rediscovers SonosManager devices.
     */
    DiscoveryFinishedCallback discoveryFinishedCallback = new DiscoveryFinishedCallback() {

        @Override
        public void onDiscoveryFinished(boolean result, final List<Gateway> discoveredGateways, final List<Gateway> addedGateways)
        {
            discoveryCount = discoveredGateways.size();
            if(discoveryCount == 0 && !NetworkUtils.isVpnConnected())
            {
                ContextUtils.sendLocalBroadcastForSyncInfo(5, context);
                loadSiteData(false, false, true);
            }
            else if(!SettingsManager.getInstance().isLicenceAgreementAccepted())
            {
                ContextUtils.sendLocalBroadcastForSyncInfo(6, context);
            }
            else
            {
                updateSiteAfterDiscovery(discoveredGateways, addedGateways);

                ContextUtils.sendLocalBroadcastForSyncInfo(2, context);

                loadSiteData(true, true, true);

                checkFirmwareVersion(discoveredGateways);

                requestGetSonosDevices(null);
            }
        }
    };

    public ZeptrionSynchronizationManager(Context context)
    {
        super(context);
    }

    public static final String getGatewayIdUrl(String host)
    {
        return host + "/zrap/id";
    }
    public static final String getNetInfoUrl(String host)
    {
        return host + "/zrap/net";
    }
    public static final String getChannelDescriptionsUrl(String host)
    {
        return host + "/zrap/chdes";
    }
    public static final String getChannelScanUrl(String host)
    {
        return host + "/zrap/chscan";
    }
    public static final String getIndicationSessionUrl(String host)
    {
        return host + "/zrap/chnotify";
    }
    public static final String getChannelControlUrl(String host)
    {
        return host + "/zrap/chctrl";
    }
    public static final String getSystemUrl(String host)
    {
        return host + "/zrap/sys";
    }
    public static final String getNetScanUrl(String host)
    {
        return host + "/zrap/netscan";
    }
    public static final String getRssiUrl(String host)
    {
        return host + "/zrap/rssi";
    }
    public static final String getOtauUrl(String host)
    {
        return host + "/zrap/otau";
    }
    public static final String getSchedulerUrl(String host)
    {
        return host + "/zrap/scheduler";
    }
    public static final String getDateUrl(String host)
    {
        return host + "/zrap/date";
    }
    public static final String getSmartFrontIdUrl(String host)
    {
        return host + "/zapi/smartfront/id";
    }
    public static final String getSmartFrontLedUrl(String host)
    {
        return host + "/zapi/smartfront/led";
    }
    public static final String getStatusLightUrl(String host)
    {
        return host + "/zapi/smartfront/zeplight";
    }
    public static final String getNtpUrl(String host)
    {
        return host + "/zrap/ntp";
    }

    /**
     * Must run before the other methods, because it creates the TFTP server, the mDNS discovery,
     * the command sender and the statistics map they use. A stored "FirmwareUpdateIsRunning" value
     * of 1 is rewritten as 2 and any other value is left as it is. The three receivers registered
     * here look up the gateway by the "hostname" extra, so that extra must match Gateway.address.
     */
    @Override
    public void init()
    {
        super.init();

        int statusOfFirmwareUpdate = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext()).getInt("FirmwareUpdateIsRunning", 0);
        if (statusOfFirmwareUpdate == 1)
        {
            PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext()).edit().putInt("FirmwareUpdateIsRunning", 2).apply();
        }
        
        tftpServer = new TftpServer(context);
        mdnsDiscovery = new MdnsDiscovery(context);
        
        // On a finished transfer, a gateway without a site is deleted. Otherwise it is marked
        // reachable with firmware status 0 and no progress, and stamped with
        // firmwareVersionForUpgrade.
        tftpDidFinishReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = intent.getExtras();
                String hostname = bundle.getString("hostname");

                Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
                if(gateway != null)
                {
                    if (gateway.getSite() == null)
                    {
                        ApplicationDataService.getInstance().deleteGateway(gateway);
                    }
                    else
                    {
                        gateway.setReachable(1);
                        gateway.setFirmwareStatus(0);
                        gateway.setProgress(-1);
                        gateway.setFirmware(firmwareVersionForUpgrade);
                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);
                }
            }
        };
        
        // On a started transfer, the OTAU timeout for that gateway is cancelled and removed, so
        // the 50 s failure fallback set in requestUpdateFirmwareForGateway no longer fires.
        tftpDidStartReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = intent.getExtras();
                String hostname = bundle.getString("hostname");

                Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
                if(gateway != null)
                {
                    Handler handler = otauTimeoutHandlers.get(gateway.getId());
                    if (handler != null)
                    {
                        handler.removeCallbacksAndMessages(null);
                        otauTimeoutHandlers.remove(gateway.getId());
                    }
                }
            }
        };

        // On a failed transfer, the gateway gets firmware status 4 and progress -1, the same state
        // the timeout and the request-failure paths leave.
        tftpDidFailReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = intent.getExtras();
                String hostname = bundle.getString("hostname");
                
                Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(hostname);
                if(gateway != null)
                {
                    gateway.setFirmwareStatus(4);
                    gateway.setProgress(-1);
                    ApplicationDataService.getInstance().updateGateway(gateway);
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);
                }
            }
        };

        // These are local broadcasts only. uninit unregisters the same three instances, so these
        // fields must not be replaced between init and uninit.
        LocalBroadcastManager.getInstance(context).registerReceiver(tftpDidStartReceiver, new IntentFilter("TftpStreamDidStartNotification"));
        LocalBroadcastManager.getInstance(context).registerReceiver(tftpDidFailReceiver, new IntentFilter("TftpStreamDidFailNotification"));
        LocalBroadcastManager.getInstance(context).registerReceiver(tftpDidFinishReceiver, new IntentFilter("TftpStreamDidFinishNotification"));

        
        commandSender = new ZeptrionCommandSender(context);

        discoveryInProgress = false;
        
        statistics = new HashMap<String, Integer>();
    }

    /**
     * Stops the TFTP server and all indication traffic, then unregisters the receivers; it depends
     * on init having created them.
     */
    @Override
    public void uninit()
    {
        super.uninit();

        tftpServer.stopServer();

        stopIndicationSessionForActiveSite();
        
        context.unregisterReceiver(broadcastReceiver);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(tftpDidStartReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tftpDidFailReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tftpDidFinishReceiver);
    }
    
    /**
     * Restarts the TFTP server if it is stopped; before init, tftpServer is null and nothing
     * happens.
     */
    @Override
    public void resume()
    {
        super.resume();
        if (tftpServer != null && !tftpServer.isRunning())
        {
            tftpServer.startServer(null);
        }
    }
    
    /**
     * Leaving while a smart button programming window is open sends the off request for the active
     * site, which also clears isSmartButtonProgramming.
     */
    @Override
    public void pause()
    {
        super.pause();
        
        if (isSmartButtonProgramming)
        {
            requestSmartButtonProgram(ApplicationDataService.getInstance().getActiveSite(), false);
        }
    }
    
    /**
     * Clears the scheduler counts before a read, so counts from an earlier run do not mix in; the
     * map must have been created by init.
     */
    private void preSynchronization()
    {
        synchronized (statistics)
        {
            statistics.clear();
        }
    }

    /**
     * Turns the counts gathered by parseSchedulerData into stored scheduler state. It does work
     * only when the plain scheduler key was counted, which every parsed job does, valid or not.
     */
    private void postSynchronization()
    {
        if(statistics != null && statistics.containsKey(Entity.SCHEDULER.getValue()))
        {
            Site site = ApplicationDataService.getInstance().getActiveSite();
            if (site != null)
            {
                List<Scheduler> schedulers = ApplicationDataService.getInstance().getAvailableSchedulers(site.getId());
                for(Scheduler scheduler : schedulers)
                {
                    int on = -1;
                    for (SchedulerEvent event : scheduler.getEvents())
                    {
                        // Each event takes the command counted most often across gateways; for
                        // example, counts of 2 for command 3 and 1 for command 7 give 3. With no
                        // count the command becomes 0 and the event is deleted.
                        String key = getKeyExtensionForMaximum(Entity.SCHEDULER_EVENT.getValue() + "." + event.getId() + ".command.");
                        event.setCommand(key != null ? Integer.parseInt(key) : 0);
                        if (event.getCommand() == 0)
                        {
                            ApplicationDataService.getInstance().deleteSchedulerEvent(event);
                            continue;
                        }
                        ApplicationDataService.getInstance().updateSchedulerEvent(event);
                        
                        // The on value of the last event that has one decides the scheduler's type
                        // and enabled flag.
                        key = getKeyExtensionForMaximum(Entity.SCHEDULER_EVENT.getValue() + "." + event.getId() + ".on.");
                        if (key != null)
                        {
                            on = Integer.parseInt(key);
                        }
                    }
                    // Maps the packed mode to a type: 0 or 1 gives type 1, 2 or 3 gives type 2, 4
                    // or 5 gives type 3, and any other value gives type 0. The low bit is the
                    // enabled flag, so on = 3 gives type 2 enabled and on = 4 gives type 3
                    // disabled.
                    if (on >= 0)
                    {
                        int type = 0;
                        switch (on)
                        {
                            case 0:
                            case 1:
                                type = 1;
                                break;
                            case 2:
                            case 3:
                                type = 2;
                                break;
                            case 4:
                            case 5:
                                type = 3;
                                break;
                        }
                        scheduler.setType(type);
                        scheduler.setEnabled((on & 1) != 0);
                    }
                    // A scheduler left with no actions is deleted unless it is hidden; one with
                    // actions has its group and record rewritten.
                    boolean hasActionsForSwitches = ApplicationDataService.getInstance().getAvailableSchedulerActions(scheduler, null).size() > 0;
                    if (hasActionsForSwitches)
                    {
                        ApplicationDataService.getInstance().updateSchedulerGroup(scheduler);
                        ApplicationDataService.getInstance().updateScheduler(scheduler);
                    }
                    else if (!scheduler.isHidden())
                    {
                        ApplicationDataService.getInstance().deleteScheduler(scheduler);
                    }
                }
            }
        }
        
        // Clearing at the end means a second call without a new read finds no scheduler key and
        // changes nothing.
        synchronized (statistics)
        {
            statistics.clear();
        }
    }
    
    /**
     * Counter increment used by the parsers, guarded by the map's lock. A missing key starts at 0,
     * so the first call stores 1.
     */
    public void incrementStatisticsForKey(String key)
    {
        synchronized (statistics)
        {
            int current = statistics.containsKey(key) ? statistics.get(key) : 0;
            current++;
            statistics.put(key, current);
        }
    }
    
    /**
     * Returns the suffix after prefix of the most counted matching key, or null when no key
     * matches. Keys with count 0 never win because max starts at 0, and on a tie the first key met
     * in the map's iteration order is kept. Example: prefix "e.5.on." with "e.5.on.1" at 3 and
     * "e.5.on.9" at 1 returns "1".
     */
    public String getKeyExtensionForMaximum(String prefix)
    {
        synchronized (statistics)
        {
            String key = null;
            int max = 0;
            for(Iterator<String> iterator = statistics.keySet().iterator(); iterator.hasNext();)
            {
                String statisticsKey = iterator.next();
                if (!statisticsKey.startsWith(prefix))
                {
                    continue;
                }
                if (statistics.get(statisticsKey) > max)
                {
                    key = statisticsKey;
                    max = statistics.get(statisticsKey);
                }
            }
            return (key != null ? key.substring(prefix.length()) : null);
        }
    }

    /**
     * Clears shouldDiscover, then runs discovery with discoveryFinishedCallback.
     */
    @Override
    public void discover(boolean forceDiscovery)
    {
        shouldDiscover = false;

        discover(forceDiscovery, discoveryFinishedCallback);
    }
    
    /**
     * Unless forced, a demo active site skips network discovery and only has its gateways marked
     * reachable. Otherwise mDNS runs and every known non-demo gateway marked reachable is set to 0
     * in memory. Each resolved service is matched or inserted by serial number and stored with
     * URL, address and reachable 1, then the identity and network batch runs per gateway. Gateways
     * whose batch fails are removed from both result lists before the callback.
     */
    @Override
    public void discover(boolean forceDiscovery, final DiscoveryFinishedCallback discoveryFinishedCallback)
    {
        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        if (forceDiscovery || activeSite == null || !activeSite.isDemoSite())
        {
            ContextUtils.sendLocalBroadcastForSyncInfo(1, context);
            
            preSynchronization();

            discoveryInProgress = true;
            
            mdnsDiscovery.start(new CompletionListener()
            {
                @Override
                public void onCompletion(boolean success, Error error)
                {
                    List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways();
                    for (Gateway gateway : gateways)
                    {
                        if (gateway.getSite() == null || gateway.getSite().isDemoSite())
                        {
                            continue;
                        }
                        if (gateway.getReachable() == 1)
                        {
                            gateway.setReachable(0);
                        }
                    }
                            
                    final List<Gateway> finalDiscoveredGateways = new ArrayList<Gateway>();
                    final List<Gateway> finalAddedGateways = new ArrayList<Gateway>();

                    mdnsCount = 0;
                    
                    if (success)
                    {
                        Map<String, String> mdnsResult = mdnsDiscovery.getResolvedServices();
                        for(Map.Entry<String, String> entry : mdnsResult.entrySet())
                        {
                            // Service names are lower-cased and stripped of "zapp-" to get the
                            // serial number, so "zApp-ABC1" gives "abc1"; the title puts the
                            // prefix back.
                            String serialNumber = entry.getKey().toLowerCase().replace("zapp-", "");
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serialNumber);
                            if(gateway == null)
                            {
                                gateway = new Gateway();
                                gateway.setSerialNumber(serialNumber);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                                finalAddedGateways.add(gateway);
                            }
                            gateway.setTitle("zApp-" + serialNumber);
                            gateway.setUrl("http://" + entry.getValue());
                            gateway.setAddress(entry.getValue());
                            gateway.setReachable(1);
                            ApplicationDataService.getInstance().updateGateway(gateway);

                            finalDiscoveredGateways.add(gateway);
                        }

                        // mdnsCount counts outstanding batches, and the last completion reports
                        // the lists. That report always passes true, even when some gateways
                        // dropped out.
                        for(final Gateway gateway : finalDiscoveredGateways)
                        {
                            mdnsCount++;
                            getDiscoveryDataForGateway(gateway, new CompletionListener()
                            {
                                @Override
                                public void onCompletion(boolean success, Error error)
                                {
                                    if(!success)
                                    {
                                        finalDiscoveredGateways.remove(gateway);
                                        finalAddedGateways.remove(gateway);
                                    }
                                    
                                    mdnsCount--;
                                    if(mdnsCount == 0)
                                    {
                                        discoveryInProgress = false;

                                        discoveryFinishedCallback.onDiscoveryFinished(true, finalDiscoveredGateways, finalAddedGateways);
                                    }
                                }
                            });
                        }
                    }
                    
                    // Reached with zero when mDNS failed or found nothing, so the callback still
                    // fires exactly once, passing the mDNS success flag.
                    if(mdnsCount == 0)
                    {
                        discoveryInProgress = false;

                        discoveryFinishedCallback.onDiscoveryFinished(success, finalDiscoveredGateways, finalAddedGateways);
                    }
                }
            });
        }
        else
        {
            // Demo branch: no network traffic; every gateway of the active site is stored as
            // reachable and sync info 2 is sent.
            List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());
            for(Gateway gateway : gateways)
            {
                gateway.setReachable(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
            ContextUtils.sendLocalBroadcastForSyncInfo(2, context);
        }
    }

    /**
     * Cancelling does only what pause does, which ends an open smart button programming window.
     */
    @Override
    public void cancel()
    {
        pause();
    }
    
    /**
     * Queues one batch with the id and network-info requests for a gateway. completionListener
     * fires when the batch ends, after each service listener has written its fields onto the
     * gateway.
     */
    private void getDiscoveryDataForGateway(final Gateway gateway, CompletionListener completionListener)
    {
        final String host = gateway.getUrl();
        final String serialNumber = gateway.getSerialNumber();
        
        WebServicesBatch webServicesBatch = new WebServicesBatch();
        
        final ZeptrionIdWebService idWebService = new ZeptrionIdWebService(host, serialNumber);
        idWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart() { }
            
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if(!success || idWebService.result == null)
                {
                    return;
                }
                
                gateway.setHardwareType(idWebService.result.type);
                
                // Version strings are cut before the first " (", so "1.2.3 (x)" gives "1.2.3". A
                // string that starts with " (" is kept whole, because the index must be above 0.
                String firmwareVersion = idWebService.result.sw;
                if(firmwareVersion != null)
                {
                    int indexOfSpace = firmwareVersion.indexOf(" (");
                    if(indexOfSpace > 0)
                    {
                        firmwareVersion = firmwareVersion.substring(0, indexOfSpace);
                    }
                }
                gateway.setFirmware(firmwareVersion);
                
                String bootloaderVersion = idWebService.result.boot;
                if(bootloaderVersion != null)
                {
                    int indexOfSpace = bootloaderVersion.indexOf(" (");
                    if(indexOfSpace > 0)
                    {
                        bootloaderVersion = bootloaderVersion.substring(0, indexOfSpace);
                    }
                }
                gateway.setBootloader(bootloaderVersion);

                // Firmware status is derived only after both the firmware and bootloader versions
                // are set.
                gateway.updateFirmwareStatus();
                
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
        };
        webServicesBatch.add(idWebService);

        final ZeptrionNetInfoWebService netWebService = new ZeptrionNetInfoWebService(host, serialNumber);
        netWebService.listener = new WebServiceListener()
            {
                @Override
                public void onStart() { }

                @Override
                public void onCompletion(boolean success, Error error)
                {
                    if (success && netWebService.result != null)
                    {
                        gateway.setAddress(netWebService.result.ip);
                        gateway.setMacAddress(netWebService.result.mac);
                        gateway.setSsid(netWebService.result.ssid);
                        gateway.setBssid(netWebService.result.bssid);

                        // Mode is 0 when the reported gw, trimmed, equals the device's own ip, and
                        // 1 otherwise; a missing gw also gives 0. Only mode 0 triggers the sync
                        // info 10 broadcast.
                        int mode = 0;
                        if (netWebService.result.gw != null)
                        {
                            mode = netWebService.result.gw.trim().equals(gateway.getAddress()) ? 0 : 1;
                        }
                        gateway.setMode(mode);

                        ApplicationDataService.getInstance().updateGateway(gateway);

                        if (gateway.getMode() == 0)
                        {
                            ContextUtils.sendLocalBroadcastForSyncInfo(10, Entity.GATEWAY.getValue(), gateway.getId(), context);
                        }
                    }
                }
            };
        webServicesBatch.add(netWebService);

        SynchronizationManager.sharedInstance().getWebServices().addBatch(webServicesBatch, completionListener);
    }

    /**
     * Static data is network info plus channel descriptions, which create or update switches and
     * rooms.
     */
    private void getStaticDataForGateway(final Gateway gateway, CompletionListener completionListener)
    {
        final String host = gateway.getUrl();
        final String serialNumber = gateway.getSerialNumber();

        WebServicesBatch webServicesBatch = new WebServicesBatch();

        final ZeptrionNetInfoWebService netWebService = new ZeptrionNetInfoWebService(host, serialNumber);
        netWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart() { }

            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (!success || netWebService.result == null)
                {
                    return;
                }

                gateway.setAddress(netWebService.result.ip);
                gateway.setMacAddress(netWebService.result.mac);
                gateway.setSsid(netWebService.result.ssid);
                gateway.setBssid(netWebService.result.bssid);

                int mode = 0;
                if (netWebService.result.gw != null)
                {
                    mode = netWebService.result.gw.trim().equals(gateway.getAddress()) ? 0 : 1;
                }
                gateway.setMode(mode);

                ApplicationDataService.getInstance().updateGateway(gateway);

                if(gateway.getMode() == 0)
                {
                    ContextUtils.sendLocalBroadcastForSyncInfo(10, Entity.GATEWAY.getValue(), gateway.getId(), context);
                }
            }
        };
        webServicesBatch.add(netWebService);

        final ZeptrionChannelDescriptionWebService chdesWebService = new ZeptrionChannelDescriptionWebService(host, serialNumber);
        chdesWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart() { }

            @Override
            public void onCompletion(boolean success, Error error)
            {
                if(!success || chdesWebService.result == null)
                {
                    return;
                }

                parseChannelDescriptions(chdesWebService, gateway);
            }
        };
        webServicesBatch.add(chdesWebService);

        SynchronizationManager.sharedInstance().getWebServices().addBatch(webServicesBatch, completionListener);
    }

    /**
     * Dynamic data is a single channel scan that updates switch values.
     */
    private void getDynamicDataForGateway(final Gateway gateway, CompletionListener completionListener)
    {
        final String host = gateway.getUrl();
        final String serialNumber = gateway.getSerialNumber();

        WebServicesBatch webServicesBatch = new WebServicesBatch();

        final ZeptrionChannelScanWebService chscanWebService = new ZeptrionChannelScanWebService(host, serialNumber);
        chscanWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart() { }

            @Override
            public void onCompletion(boolean success, Error error)
            {
                if(!success || chscanWebService.result == null)
                {
                    return;
                }

                parseChannelScans(chscanWebService, gateway);
            }
        };
        webServicesBatch.add(chscanWebService);

        SynchronizationManager.sharedInstance().getWebServices().addBatch(webServicesBatch, completionListener);
    }

    /**
     * Starts one long-poll for the gateway, but only while isIndicationSessionRunning is set.
     * Reachable gateways use the notify service and others a plain scan, both keyed by serial
     * number plus "_ind". On completion, a success parses the states, and a failed, uncancelled
     * request on a reachable gateway marks it unreachable. The next request is then scheduled 10
     * ms later if reachable or 10 s if not, but only while the gateway's site is active, the
     * session runs, shouldStayConnected holds and the call was not cancelled.
     */
    private void startIndicationSessionForGateway(final Gateway gateway, final String dependency)
    {
        if (isIndicationSessionRunning)
        {
            ZeptrionChannelScanWebService service;
            if (gateway.getReachable() > 0)
            {
                service = new ZeptrionChannelNotifyWebService(gateway.getUrl(), gateway.getSerialNumber() + "_ind");
            }
            else
            {
                service = new ZeptrionChannelScanWebService(gateway.getUrl(), gateway.getSerialNumber() + "_ind");
            }
            if (dependency != null)
            {
                service.dependencies = new String[]{service.key, dependency};
            }
            final ZeptrionChannelScanWebService indicationWebService = service;
            indicationWebService.listener = new WebServiceListener()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onCompletion(boolean success, Error error)
                {
                    if (success && indicationWebService.result != null)
                    {
                        parseChannelScans(indicationWebService, gateway);
                    }
                    else if (gateway.getReachable() > 0 && indicationWebService.call != null && !indicationWebService.call.isCanceled())
                    {
                        gateway.setReachableAndNotify(0);
                    }
                    
                    boolean isRestart = gateway.getSiteId() == ApplicationDataService.getInstance().getActiveSiteId() &&
                                        isIndicationSessionRunning() &&
                                        shouldStayConnected() &&
                                        !indicationWebService.call.isCanceled();

                    if (isRestart)
                    {
                        long delay = gateway.getReachable() > 0 ? 10 : 10000;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startIndicationSessionForGateway(gateway, null);
                            }
                        }, delay);
                    }
                }
            };
            // The request is queued with the serial number and the indication key as its
            // dependencies, and with the 40 s indication timeout.
            indicationWebService.dependencies = new String[]{gateway.getSerialNumber(), gateway.getSerialNumber() + "_ind"};
            indicationWebService.timeout = ZEPTRION_INDICATION_TIMEOUT;
            SynchronizationManager.sharedInstance().getWebServices().addWebService(indicationWebService);
        }
    }
    
    /**
     * Channel i of the description, counted from 0, maps to switch address i+1, and null entries
     * are skipped. The room is looked up by the channel's group title; an empty title gets order
     * -1, and a missing room is created with the next room order. Any exception ends the loop and
     * is only logged, so channels after a failing one stay unprocessed.
     */
    private final void parseChannelDescriptions(final ZeptrionChannelDescriptionWebService chdesWebService, final Gateway gateway)
    {
        try
        {
            ZeptrionChannelDescription[] channelDescriptions = chdesWebService.result.channels();
            
            for(int c = 0; c < channelDescriptions.length; c++)
            {
                ZeptrionChannelDescription channelDescription = channelDescriptions[c];
                if(channelDescription == null)
                {
                    continue;
                }
                
                String swAddress = Integer.toString(c + 1);
                Switch switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, swAddress);
                int createSwitch = 0;
                if(switchObject == null)
                {
                    switchObject = new Switch();
                    switchObject.setOrder(-1);
                    switchObject.setAddress(swAddress);
                    switchObject.setGatewayId(gateway.getId());
                    createSwitch = 1;
                }
                
                if(channelDescription.name != null)
                {
                    switchObject.setTitle(channelDescription.name);
                }
                
                String group = "";
                if(channelDescription.group != null)
                {
                    group = channelDescription.group;
                }
                
                // cat is parsed as the switch type. A default group is set only when the switch
                // has none, so an existing group survives: types 1 and 3 give "Lights", 5 gives
                // "Blinds" and 6 gives "Shutters".
                if(channelDescription.cat != null)
                {
                    switchObject.setType(Integer.valueOf(channelDescription.cat));
                    if (switchObject.getGroup() == null)
                    {
                        switch(switchObject.getType())
                        {
                            case 1:
                            case 3:
                                switchObject.setGroup("Lights");
                                break;
                            case 5:
                                switchObject.setGroup("Blinds");
                                break;
                            case 6:
                                switchObject.setGroup("Shutters");
                                break;
                            default:
                                break;
                        }
                    }
                }
                
                // A valid icon from the device wins; otherwise the symbol comes from the
                // function-type settings for the switch type, if there are any.
                if(channelDescription.icon != null && JsonUtils.isValidSymbol(channelDescription.icon))
                {
                    switchObject.setSymbol(channelDescription.icon);
                }
                else
                {
                    JsonObject dict = JsonUtils.settingsForFunctionTypes(switchObject.getType());
                    if (dict != null)
                    {
                        switchObject.setSymbol(dict.getAsJsonPrimitive("symbol").getAsString());
                    }
                }

                Room room = ApplicationDataService.getInstance().getRoomWithTitle(group, gateway.getSite());
                if(room == null)
                {
                    room = new Room();
                    room.setTitle(group);
                    room.setOrder(ApplicationDataService.getInstance().getMaxOrderForRooms(gateway.getSite()) + 1);
                    room.setAccessible(1);
                    room.setSiteId(gateway.getSiteId());
                    room.setSymbol("1474_Tuer");
                    ApplicationDataService.getInstance().insertRoom(room);
                }
                
                if (group.length() == 0)
                {
                    room.setOrder(-1);
                }

                switchObject.setRoomId(room.getId());
                
                // New switches start at order -1 and get the room's switch count plus one, counted
                // before this switch is inserted; a room already holding 3 switches puts the new
                // one at 4.
                if (switchObject.getOrder() == -1)
                {
                    int n = ApplicationDataService.getInstance().getSwitchCountPerRoom(room.getId()) + 1;
                    switchObject.setOrder(n);
                }
                
                ApplicationDataService.getInstance().updateRoom(room);
                
                if(createSwitch != 0)
                {
                    ApplicationDataService.getInstance().insertSwitch(switchObject);
                }
                else
                {
                    ApplicationDataService.getInstance().updateSwitch(switchObject);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG,"XML Error while parsing zrap/chdes: " + e.toString());
        }
    }
    
    /**
     * Applies channel states to existing switches only and skips unknown addresses. Any scan marks
     * an unreachable gateway reachable, and that change forces a save and broadcast for every
     * known switch, even when its value is unchanged.
     */
    private final void parseChannelScans(final ZeptrionChannelScanWebService chscanWebService, final Gateway gateway)
    {
        try
        {
            boolean reachabilityChanged = false;
            if (gateway.getReachable() == 0)
            {
                gateway.setReachableAndNotify(1);
                reachabilityChanged = true;
            }

            ZeptrionChannel[] channels = chscanWebService.result.channels();
            
            for(int c = 0; c < channels.length; c++)
            {
                ZeptrionChannel channel = channels[c];
                if(channel == null)
                {
                    continue;
                }
                
                String swAddress = Integer.toString(c + 1);
                Switch switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, swAddress);
                if(switchObject == null)
                {
                    continue;
                }
                
                boolean changed = reachabilityChanged;
                // val is a percentage scaled to 0..1, so "75" becomes 0.75; 0 stays 0 and also
                // resets up/down. state is used unscaled, and only when val is absent.
                if(channel.val != null)
                {
                    float value = Float.valueOf(channel.val);
                    if(value > 0)
                    {
                        value /= 100.0f;
                    }
                    if(switchObject.getTargetValue() != value)
                    {
                        switchObject.setTargetValue(value);
                        if(value == 0)
                        {
                            switchObject.setUpDown(0);
                        }
                        changed = true;
                    }
                }
                else if(channel.state != null)
                {
                    float state = Float.valueOf(channel.state);
                    if(switchObject.getTargetValue() != state)
                    {
                        switchObject.setTargetValue(state);
                        changed = true;
                    }
                }
                
                if(changed)
                {
                    ApplicationDataService.getInstance().updateSwitch(switchObject);
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), switchObject.getId(), getContext());
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG,"XML Error while parsing state data: " + e.toString());
        }
    }

    /**
     * Stops running indications, then, for every gateway with a URL, starts the requested batches
     * and indication sessions. taskCount counts the batches; when the last completes, or at once
     * when none started, postSynchronization and sync info 3 are posted to the main looper. With
     * no active site nothing happens and no completion broadcast is sent.
     */
    @Override
    public void loadSiteData(final boolean shouldLoadStatic, final boolean shouldLoadDynamic, final boolean shouldStartIndication)
    {
        stopIndications();
        
        Site activeSite = ApplicationDataService.getInstance().getActiveSite();
        if (activeSite != null)
        {
            // A missing NTP host gets a default on the in-memory site only; nothing in this method
            // stores it.
            if (activeSite.getNtp() == null || activeSite.getNtp().length() == 0)
            {
                activeSite.setNtp("ntp.metas.ch");
            }

            List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(activeSite);
            taskCount = 0;
            CompletionListener taskListener = new CompletionListener()
            {
                @Override
                public void onCompletion(boolean success, Error error)
                {
                    taskCount--;
                    if (taskCount == 0)
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                postSynchronization();
                                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                            }
                        });
                    }
                }
            };
            
            // Set before the loop, because startIndicationSessionForGateway returns early while
            // the flag is false.
            isIndicationSessionRunning = shouldStartIndication;
            
            for (Gateway gateway : gateways)
            {
                if (gateway.getUrl() == null)
                {
                    continue;
                }
                if (shouldLoadStatic)
                {
                    taskCount++;
                    getStaticDataForGateway(gateway, taskListener);
                }
                if (shouldLoadDynamic)
                {
                    taskCount++;
                    getDynamicDataForGateway(gateway, taskListener);
                }
                if (shouldStartIndication && gateway.getUrl() != null)
                {
                    startIndicationSessionForGateway(gateway, gateway.getSerialNumber());
                }
            }
            if (taskCount == 0)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        postSynchronization();
                        ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                    }
                });
            }
        }
    }
    
    /**
     * Intentionally does nothing for these devices.
     */
    @Override
    public void overwriteLocalData(List<Gateway> newGateways)
    {
    }

    /**
     * Copies the command onto the switch. Actions whose switch has no room are dropped, a demo or
     * siteless room goes to the base class, and a real site joins sendQueue. Only the action that
     * brings the queue to size 1 schedules a send 10 ms later, through a no-argument Handler that
     * needs a looper on the calling thread. Actions pushed in the meantime ride along, and a later
     * send is scheduled only if the queue has been emptied in between.
     */
    @Override
    public void pushCommand(final Action action)
    {
        final ch.feller.common.data.Switch switchObject = action.getActionObject();
        switchObject.setCommand(action.getCommand());
        
        if (switchObject.getRoom() != null)
        {
            Site site = switchObject.getRoom().getSite();
            if(site != null && !site.isDemoSite())
            {
                sendQueue.add(action);
                if(sendQueue.size() == 1)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            commandSender.sendActionsInQueue(sendQueue);
                        }
                    }, 10);
                }
            }
            else
            {
                super.pushCommand(action);
            }
        }
    }

    /**
     * Wraps the switch's current target values and command in a new Action keyed by the switch id,
     * and routes it through pushCommand(Action).
     */
    @Override
    public void pushCommand(ch.feller.common.data.Switch switchObject)
    {
        Action action = new Action();
        action.setActionObjectId(switchObject.getId());
        action.setTargetValue(switchObject.getTargetValue());
        action.setTargetValue2(switchObject.getTargetValue2());
        action.setCommand(switchObject.getCommand());
        
        pushCommand(action);
    }

    /**
     * Probes one address. A worker thread fetches /zrap/id, and on the main thread the data is
     * parsed into a gateway that gets URL and address, the discovery batch, a merge into the site,
     * and a ZeptrionClient thread whose data callback ends discovery with sync info 3. A null
     * parse or any exception ends discovery with sync info 27 carrying the address.
     */
    @Override
    public void discoverIp(final String ipAddress)
    {
        ContextUtils.sendLocalBroadcastForSyncInfo(1, context);

        discoveryInProgress = true;
        
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                preSynchronization();

                try
                {
                    String host = getGatewayIdUrl("http://" + ipAddress);
                    final String data = RestClient.getResult(host, ZEPTRION_CONNECTION_TIMEOUT);
                    
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ZeptrionDiscovery discovery = new ZeptrionDiscovery(null, ZeptrionSynchronizationManager.this);
                            final Gateway gateway = discovery.parseGatewayIdWithData(data,context);

                            if (gateway == null)
                            {
                                discoveryInProgress = false;
                                ContextUtils.sendLocalBroadcastForSyncInfo(27, ipAddress, context);
                                return;
                            }
    
                            gateway.setUrl("http://" + ipAddress);
                            gateway.setAddress(ipAddress);
                            gateway.setReachable(1);
                            ApplicationDataService.getInstance().updateGateway(gateway);
    
                            getDiscoveryDataForGateway(gateway, new CompletionListener()
                            {
                                @Override
                                public void onCompletion(boolean success, Error error)
                                {
                                    List<Gateway> gateways = new ArrayList<Gateway>();
                                    gateways.add(gateway);
                                    // The single gateway is passed as both the discovered and the
                                    // added list.
                                    updateSiteAfterDiscovery(gateways, gateways);
    
                                    ContextUtils.sendLocalBroadcastForSyncInfo(8, Entity.GATEWAY.getValue(), gateway.getId(), context);
    
                                    new Thread(new ZeptrionClient(gateway.getId(), ZeptrionSynchronizationManager.this, 
                                            true, 
                                            true, 
                                            !ZeptrionClient.indicationsActiveForGatewayId(gateway.getId()), 
                                            new DiscoveryDataReceivedCallback()
                                            {
                                                @Override
                                                public void onDataReceived(byte[] data, String host)
                                                {
                                                    discoveryInProgress = false;

                                                    ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                                                }
                                            })).start();
                                }
                            });
                        }
                    });
                }
                catch(Exception e)
                {
                    Log.e(CommonApplication.LOG_TAG, "discoverIp() caused exception " + e.toString());
                    discoveryInProgress = false;

                    ContextUtils.sendLocalBroadcastForSyncInfo(27, ipAddress, context);
                }
            }
        }).start();
    }
    
    /**
     * Reloads dynamic data and starts indications, but does nothing while shouldDiscover is set;
     * discover(boolean) clears that flag.
     */
    @Override
    public void startIndicationSessionForActiveSite()
    {
        if (!shouldDiscover)
        {
            loadSiteData(false, true, true);
        }
    }
    
    /**
     * Clears the session flag first, so completing indication requests do not reschedule
     * themselves, then stops clients, connections and queued web services.
     */
    @Override
    public void stopIndicationSessionForActiveSite()
    {
        isIndicationSessionRunning = false;
        ZeptrionClient.stopAllClients();
        RestClient.closeAllConnections();
        webServices.cancelAll();
    }

    /**
     * Blocks until done. Posts the new credentials to /zrap/net and, if that returns without
     * IOException, asks for a reboot; only after a successful reboot request is the gateway stored
     * as unreachable and true returned. SSID and password are URL-encoded, bssid is not, and
     * encryption is padded to two digits: ssid "My Net", no bssid, password "a&b" and encryption 4
     * give "ssid=My+Net&pw=a%26b&enc=04".
     */
    public boolean requestUpdateWlanSettingsForGateway(final Gateway gateway, final String ssid, final String bssid, String password, int encryption)
    {
        String host = getNetInfoUrl(gateway.getUrl());

        String encodedSsid = ssid;
        try
        {
            encodedSsid = URLEncoder.encode(encodedSsid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        try
        {
            password = URLEncoder.encode(password != null ? password : "", "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        String body = String.format("ssid=%s&%spw=%s&enc=%02d", encodedSsid, bssid != null ? String.format("bssid=%s&", bssid) : "", password, encryption);

        try
        {
            RestClient.getResult(host, body, getLongTimeout(), false);
            
            if (requestSystemCommandForGateway("reboot", gateway))
            {
                gateway.setReachable(0);
                ApplicationDataService.getInstance().updateGateway(gateway);
                
                return true;
            }
        }
        catch (IOException e) {}
        return false;
    }

    /**
     * Blocking RSSI read; -1000 means no answer or an unparsable body, since both paths fall back
     * to it.
     */
    public int requestRssiForGateway(final Gateway gateway)
    {
        String host = getRssiUrl(gateway.getUrl());

        String data = null;
        try
        {
            data = RestClient.getResult(host, null, getLongTimeout(), true);
        }
        catch (IOException e) {}
        
        return data != null ? parseRssiWithDataForGateway(data, gateway) : -1000;
    }

    /**
     * Reads the text of the first rssi element; a missing element or a non-number is logged and
     * gives -1000.
     */
    private final int parseRssiWithDataForGateway(final String data, final Gateway gateway)
    {
        int rssi = -1000;
        try
        {
            Document doc = XmlUtils.loadXMLFromString(data);

            Element element = (Element)doc.getElementsByTagName("rssi").item(0);
            
            rssi = Integer.valueOf(element.getTextContent());
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG,"XML Error while parsing zrap/rssi: " + e.toString());
        }
        
        return rssi;
    }

    /**
     * Blocking POST of "cmd=" plus the command; it returns false only on IOException. After
     * factory-default or network-default, the gateway record is deleted on the main thread and a
     * data-changed broadcast follows.
     */
    public boolean requestSystemCommandForGateway(final String sysCommand, final Gateway gateway)
    {
        String host = getSystemUrl(gateway.getUrl());

        String body = "cmd=" + sysCommand;

        try
        {
            RestClient.getResult(host, body, getDefaultTimeout(), false);
            
            if (sysCommand.equals("factory-default") || sysCommand.equals("network-default"))
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ApplicationDataService.getInstance().deleteGateway(gateway);
                        ContextUtils.sendLocalBroadcast("ch.feller.common.onDataChanged", context);
                    }
                });
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Blocking firmware update request. The gateway is first marked with status 3, rssi -1000 and
     * no progress. The firmware file must exist, or the status becomes 4 and false is returned;
     * the same happens without an own IP address. The device is then sent this device's address,
     * port 10069 and the file name, and rebooted, and a 50 s timeout marks failure unless the TFTP
     * start broadcast cancels it.
     */
    @Override
    public boolean requestUpdateFirmwareForGateway(final Gateway gateway)
    {
        String host = getOtauUrl(gateway.getUrl());
    
        InetAddress address = NetworkUtils.getIPAddress(true);

        gateway.setFirmwareStatus(3);
        gateway.setRssi(-1000);
        gateway.setProgress(-1);
        ApplicationDataService.getInstance().updateGateway(gateway);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);
        
        firmwareVersionForUpgrade = Gateway.firmwareVersion();

        // The file name is the hardware type, an underscore, the version with dots turned to
        // dashes, and ".a43", after which two hardware spellings gain a dash; "3340-2A" with
        // version "1.2.3" gives "3340-2-A_1-2-3.a43".
        String firmwareFileName = String.format("%s_%s.a43", gateway.getHardwareType(), firmwareVersionForUpgrade.replace(".","-")).replace("3340-2A", "3340-2-A").replace("3340-4A", "3340-4-A");

        boolean fileExists = false;
        // A positive difference means the stored validity time, in milliseconds, is still ahead of
        // now; the file is then looked up in the cache directory, otherwise in the bundled
        // "firmware" assets.
        if(SettingsManager.getInstance().getLongForKey("TemporaryFirmwareValidity") - System.currentTimeMillis() > 0)
        {
            String temporaryFileName = context.getCacheDir().getPath() + '/' + firmwareFileName;
            File temporaryFile = new File(temporaryFileName);

            fileExists = temporaryFile.exists();
        }
        else
        {
            fileExists = FileUtils.assetFileExists(context, "firmware", firmwareFileName);
        }

        if(!fileExists)
        {
            Log.e(CommonApplication.LOG_TAG, String.format("Error in request firmware update. Illegal firmware filename %s in firmware update request detected!", firmwareFileName));
            
            gateway.setFirmwareStatus(4);
            ApplicationDataService.getInstance().updateGateway(gateway);

            return false;
        }

        if(address == null)
        {
            Log.i(CommonApplication.LOG_TAG, "Error in request firmware update. Could not retrieve own IP address!");

            gateway.setFirmwareStatus(4);
            ApplicationDataService.getInstance().updateGateway(gateway);

            return false;
        }
        
        StringBuilder body = new StringBuilder();
        body.append("ip=").append(address.getHostAddress()).append("&");
        body.append("port=10069&");
        body.append("fn=").append(firmwareFileName).append("&");
        body.append("upgr=update");

        try
        {
            RestResult result = RestClient.getRestResult(host, body.toString(), getDefaultTimeout(), false);
            // The reboot is sent only if the OTAU request succeeded; a failure of either step
            // falls through to status 4.
            if(result.isSuccess() && requestSystemCommandForGateway("reboot", gateway))
            {
                Handler handler = new Handler(Looper.getMainLooper());
                
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        gateway.setFirmwareStatus(4);
                        
                        otauTimeoutHandlers.remove(gateway.getId());
                        
                        ApplicationDataService.getInstance().updateGateway(gateway);
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);
                    }
                }, OTAU_INITIAL_TIMEOUT);
                
                // Stored so that the TFTP start receiver can cancel exactly this gateway's
                // timeout; each Handler's removeCallbacksAndMessages(null) clears only its own
                // posts.
                otauTimeoutHandlers.put(gateway.getId(), handler);

                return true;
            }
            Log.i(CommonApplication.LOG_TAG, String.format("Firmware update failed for gateway %s", gateway.getTitle()));
        }
        catch (IOException e) {}

        gateway.setFirmwareStatus(4);
        ApplicationDataService.getInstance().updateGateway(gateway);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);

        return false;
    }
    
    /**
     * Discards the stored networks and stops indications during the scan, which has a 20 s
     * timeout. The parse callback restarts indications whatever the result, and the completion
     * sends an unreachable error if there was one, then sync info 3.
     */
    public void requestNetscanForGateway(final Gateway gateway)
    {
        for(Network network : ApplicationDataService.getInstance().getNetworksForGateway(gateway))
        {
            ApplicationDataService.getInstance().deleteNetwork(network);
        }
        gateway.setNetworks(null);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), context);
        
        stopIndicationSessionForActiveSite();
        
        String netscanUrl = getNetScanUrl(gateway.getUrl());
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, netscanUrl, null, 20000, true);
        RestClient.waitForFutureResultAndNotify(future, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                startIndicationSessionForActiveSite();
                
                if(result.isSuccess())
                {
                    parseNetScanWithDataForGateway(result.getResponse(), result.getGateway());
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (error != null)
                {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), context.getString(R.string.str_msg_gateway_not_reachable), context);
                }
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }
    
    /**
     * Builds Network rows from each net element and skips entries with an empty ssid. Because the
     * stored networks were deleted before the scan, a second entry with the same SSID hits the
     * existing-network branch, so several access points merge into one network.
     */
    private final void parseNetScanWithDataForGateway(final String data, final Gateway gateway)
    {
        try
        {
            Document doc = XmlUtils.loadXMLFromString(data);
        
            NodeList netNodes = doc.getElementsByTagName("net");
            if (netNodes == null || netNodes.getLength() == 0)
            {
                return;
            }
            
            for (int i = 0; i < netNodes.getLength(); i++)
            {
                Element element = (Element)netNodes.item(i);
                
                String ssid = element.getElementsByTagName("ssid").item(0).getTextContent();
                if (ssid == null || ssid.length() <= 0)
                {
                    continue;
                }
                Network network = ApplicationDataService.getInstance().getNetworksForGatewayAndTitle(gateway, ssid);
                if (network == null)
                {
                    network = new Network();
                    network.setTitle(ssid);
                    network.setGatewayId(gateway.getId());
                    ApplicationDataService.getInstance().insertNetwork(network);
                }
                else
                {
                    network.setMacAddress("");
                }

                String enc = element.getElementsByTagName("enc").item(0).getTextContent();
                // WPA2 is checked before WPA because "WPA2..." also starts with "WPA": "WPA2-PSK"
                // gives 8, "WPA-PSK" gives 4, "WEP" gives 2, and anything else gives 1.
                if (enc.startsWith("WPA2"))
                {
                    network.setEncryption(8);
                }
                else if (enc.startsWith("WPA"))
                {
                    network.setEncryption(4);
                }
                else if (enc.startsWith("WEP"))
                {
                    network.setEncryption(2);
                }
                else
                {
                    network.setEncryption(1);
                }

                // Keeps the strongest value: a stored -70 and a new -55 give -55, and a stored 0
                // counts as unset. The symbol follows the reading just parsed, not the kept
                // maximum.
                int rssi = Integer.valueOf(element.getElementsByTagName("rssi").item(0).getTextContent());
                if (network.getRssi() != 0)
                {
                    network.setRssi(Math.max(network.getRssi(), rssi));
                }
                else
                {
                    network.setRssi(rssi);
                }
                network.setSymbol(Network.symbolForRssi(rssi));
                
                // A password remembered for this SSID is attached and flagged as coming from
                // storage.
                String password = SettingsManager.getPasswordForService("SsidPassword", network.getTitle());
                if (password != null)
                {
                    network.setPassword(password);
                    network.setStoreCredentials(1);
                    network.setUsesPasswordFromStorage(true);
                }
                
                ApplicationDataService.getInstance().updateNetwork(network);
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/netscan: " + e.toString());
        }
    }
    
    /**
     * Scans on a worker thread, optionally for one SSID passed URL-encoded as "?ssid=...". The
     * list of ssid/bssid/rssi maps is delivered on the main thread; only an IOException produces
     * an error, and then the list is null.
     */
    public void requestBssidsForGatewayAndSsid(final Gateway gateway, final String ssid, final RequestBssidsCompletionListener completionListener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String host = getNetScanUrl(gateway.getUrl());
                String encodedSsid = ssid;
    
                if (encodedSsid != null)
                {
                    try
                    {
                        encodedSsid = URLEncoder.encode(encodedSsid, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    host = String.format("%s?ssid=%s", host, encodedSsid);
                }
                
                String data = null;
                List<Map> mappedData = null;
                Error error = null;
                try
                {
                    data = RestClient.getResult(host, null, getLongTimeout(), true);
                    mappedData = parseBssidData(data);
                }
                catch (IOException e)
                {
                    error = new Error(e);
                }
                
                final List<Map> finalMappedData = mappedData;
                final Error finalError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(completionListener != null)
                        {
                            completionListener.onCompletion(finalMappedData, finalError);
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * A net element counts only if it has exactly one ssid, one bssid and one rssi child. A parse
     * failure is logged and the entries collected so far are returned, so the result is never
     * null.
     */
    private List<Map> parseBssidData(final String data)
    {
        List<Map> bssids = new ArrayList<Map>();

        try
        {
            Document doc = XmlUtils.loadXMLFromString(data);
        
            NodeList netNodes = doc.getElementsByTagName("net");
            if (netNodes == null || netNodes.getLength() == 0)
            {
                return bssids;
            }
            
            for (int i = 0; i < netNodes.getLength(); i++)
            {
                Element element = (Element)netNodes.item(i);
                NodeList ssidNodes = element.getElementsByTagName("ssid");
                NodeList bssidNodes = element.getElementsByTagName("bssid");
                NodeList rssiNodes = element.getElementsByTagName("rssi");

                boolean isValid = ssidNodes != null && ssidNodes.getLength() == 1 &&
                        bssidNodes != null && bssidNodes.getLength() == 1 &&
                        rssiNodes != null && rssiNodes.getLength() == 1;
                if (!isValid)
                {
                    continue;
                }

                String ssid = ssidNodes.item(0).getTextContent();
                String bssid = bssidNodes.item(0).getTextContent();
                int rssi = Integer.parseInt(rssiNodes.item(0).getTextContent());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ssid", ssid);
                map.put("bssid", bssid);
                map.put("rssi", rssi);
                
                bssids.add(map);
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/netscan: " + e.toString());
        }
        
        return bssids;
    }

    /**
     * Clears the stored date, then reads /zrap/date, then NTP, then the smart front id. Each step
     * starts from the previous step's completion listener, so they run in that order whatever the
     * results.
     */
    @Override
    public void requestGatewayDetailsForGateway(final Gateway gateway)
    {
        gateway.setDate(null);
        ApplicationDataService.getInstance().updateGateway(gateway);
        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), context);

        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getDateUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
        RestClient.waitForFutureResultAndNotify(future, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseGetDateForGateway(result.getResponse(), gateway);
                }
                else
                {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), context.getString(R.string.str_msg_gateway_not_reachable), context);
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                requestNtpForGateway(gateway);
            }
        });
    }

    /**
     * A null site means the active site. Ids are requested from every gateway at once; a 404
     * clears the front set, other failures keep it, and one broadcast with id 0 follows all
     * results.
     */
    public void getFrontSetForGatewaysInSite(Site site)
    {
        Site siteToUse = site == null ? ApplicationDataService.getInstance().getActiveSite() : site;

        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();

        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(siteToUse);
        for (Gateway gateway : gateways)
        {
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, getSmartFrontIdUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
            futures.add(future);
        }

        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 3, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseSmartFrontIdForGateway(result.getResponse(), result.getGateway());
                }
                else
                {
                    if(result.getResponseCode() == 404)
                    {
                        result.getGateway().setFrontSet(null);
                    }
                    ApplicationDataService.getInstance().updateGateway(result.getGateway());
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0, context);
            }
        });
    }

    /**
     * Reads the gateway's NTP URL, then always continues with the smart front id request.
     */
    public void requestNtpForGateway(final Gateway gateway)
    {
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getNtpUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
        RestClient.waitForFutureResultAndNotify(future, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseNtp(result.getResponse(), result.getGateway());
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                requestSmartFrontIdForGateway(gateway, null);
            }
        });
    }

    /**
     * Stores the text of the first url element; with no such element nothing changes.
     */
    private final void parseNtp(final String data, final Gateway gateway)
    {
        try
        {
            Document doc = XmlUtils.loadXMLFromString(data);

            NodeList urlNodes = doc.getElementsByTagName("url");
            if (urlNodes.getLength() > 0)
            {
                Element element = (Element)urlNodes.item(0);
                gateway.setNtp(element.getTextContent());

                ApplicationDataService.getInstance().updateGateway(gateway);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), context);
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/ntp: " + e.toString());
        }
    }
    
    /**
     * Sends "on=N" to every gateway of the active site; with no active site or a demo site it
     * defers to the base class. postSynchronization afterwards finds no scheduler key unless the
     * statistics were filled since the last clear.
     */
    @Override
    public void requestSchedulerMode(int on)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        String body = String.format("on=%d", on);
        
        Site site = ApplicationDataService.getInstance().getActiveSite();
        if (site == null || site.isDemoSite())
        {
            super.requestSchedulerMode(on);
            return;
        }
        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (Gateway gateway : gateways)
        {
            String schedulerUrl = gateway.getUrl() + "/zrap/scheduler";
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, schedulerUrl, body, getDefaultTimeout(), true);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 21, context, null, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                postSynchronization();
            }
        });
    }

    /**
     * Writes one scheduler, or all of them, to every gateway of the active site. For each gateway
     * and event it derives the per-channel commands from the scheduler's actions, stores the
     * computed on value on the event, and appends form fields numbered by the event's job.
     * Responses are collected on a worker thread and failing gateways are listed by serial in an
     * error broadcast. On the main thread, postSynchronization and normalization then run before
     * the data-changed broadcast.
     */
    @Override
    public void requestUpdateScheduler(final Scheduler singleScheduler, final boolean justOn)
    {
        final List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        
        Site site = ApplicationDataService.getInstance().getActiveSite();
        if (site == null || site.isDemoSite())
        {
            super.requestUpdateScheduler(singleScheduler, justOn);
            return;
        }
        
        List<Scheduler> schedulers = singleScheduler != null ? new ArrayList<>(1) : ApplicationDataService.getInstance().getAvailableSchedulers(site.getId());
        if (singleScheduler != null)
        {
            schedulers.add(singleScheduler);
        }
        // The collector thread below takes completions from this service; each request is
        // submitted together with its gateway id.
        final OrderingExecutorCompletionService<RestResult> executor = new OrderingExecutorCompletionService<RestResult>(Executors.newCachedThreadPool(Executors.defaultThreadFactory()));

        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite());
        for (Gateway gateway: gateways)
        {
            String schedulerUrl = getSchedulerUrl(gateway.getUrl());
            StringBuilder string = new StringBuilder();
            String separator = "";
            for (Scheduler scheduler : schedulers)
            {
                List<SchedulerEvent> events = scheduler.getEvents();
                for (SchedulerEvent event : events)
                {
                    List<SchedulerAction> actions = scheduler.getActions();
                    boolean hasActionForGateway = false;
                    boolean hasCommandForGateway = false;
                    
                    // Four slots for channels 1 to 4, at address minus one. Inactive actions
                    // contribute 0, and addresses outside 1..4 are ignored but still mark the
                    // gateway as involved.
                    int[] command = new int[4];
                    for (SchedulerAction action : actions)
                    {
                        int c = action.isActive() ? event.getCommand() : 0;
                        
                        Switch switchObject = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
                        if (switchObject != null)
                        {
                            if (switchObject.getGatewayId() == gateway.getId())
                            {
                                int swIndex = Integer.parseInt(switchObject.getAddress()) - 1;
                                if (swIndex >= 0 && swIndex < 4)
                                {
                                    command[swIndex] = c;
                                    hasCommandForGateway |= c > 0;
                                }
                                hasActionForGateway = true;
                            }
                        }
                    }

                    string.append(separator);
                    String previousSeparator = separator;
                    
                    int hour = event.getSwitchTimeHours();
                    int minute = event.getSwitchTimeMinutes();
                    // on packs type 2 as 2, type 3 as 4, an astro time (negative hour) as 8, and
                    // enabled as 1; an enabled type 3 astro event gives 13, written as hex "d".
                    int on = 0;
                    on += scheduler.getType() == 2 ? 2 : 0;
                    on += scheduler.getType() == 3 ? 4 : 0;

                    if(hour < 0)
                    {
                        // A negative hour is an astro placeholder and is converted to a clock time
                        // before sending.
                        DateComponents components = AstroTimes.timeComponentsForAstroHourMinuteDate(hour, minute, null);
                        hour = components.getHour();
                        minute = components.getMinute();
                        on += 8;
                    }
                    
                    on += scheduler.isEnabled() ? 0x01 : 0x00;

                    event.setOn(on);
                    ApplicationDataService.getInstance().updateSchedulerEvent(event);
                    
                    separator = "&";
                    // justOn sends only on<job>, and only to gateways with actions. Otherwise a
                    // full entry such as "tm2=0730&day2=7f&act2=1020&on2=1&id2=ab" is sent when
                    // the event has a command and some nonzero channel for this gateway. A gateway
                    // with only inactive actions gets the cleared form "act2=0000&on2=0", and one
                    // with no actions gets nothing, which restores the separator.
                    if (justOn && hasActionForGateway)
                    {
                        string.append(String.format("on%d=%x", event.getJob(), event.getOn()));
                    }
                    else
                    {
                        if(event.getCommand() > 0 && hasCommandForGateway)
                        {
                            string.append(String.format("tm%d=%02d%02d", event.getJob(), hour, minute));
                            string.append(String.format("&day%d=%02x", event.getJob(), scheduler.getDays()));
                            string.append(String.format("&act%d=%d%d%d%d", event.getJob(), command[0], command[1], command[2], command[3]));
                            string.append(String.format("&on%d=%x", event.getJob(), event.getOn()));
                            string.append(String.format("&id%d=%s", event.getJob(), scheduler.getKey()));
                        }
                        else if(hasActionForGateway)
                        {
                            string.append("act").append(event.getJob()).append("=0000");
                            string.append("&on").append(event.getJob()).append("=0");
                        }
                        else
                        {
                            separator = previousSeparator;
                        }
                    }
                    
                    // The body is flushed once it is over the limit, after the whole event is
                    // appended, so each sent body holds complete entries. justOn requests time out
                    // after 10 s and full ones after 30 s.
                    boolean shouldSend = string.length() > HTTP_MAX_BODY_LENGTH_FOR_REQUEST_UPDATE_SCHEDULER;
                    if(shouldSend && string.length() > 0)
                    {
                        Future<RestResult> future = executor.submit(RestClient.getCallableRestResult(gateway, schedulerUrl, string.toString(), justOn ? 10000 : 30000, false), gateway.getId());
                        futures.add(future);
                        
                        string.delete(0, string.length());
                        separator = "";
                    }
                }
            }
            if (string.length() > 0)
            {
                Future<RestResult> future = executor.submit(RestClient.getCallableRestResult(gateway, schedulerUrl, string.toString(), justOn ? 10000 : 30000, false), gateway.getId());
                futures.add(future);
            }
        }
        
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                StringBuilder unreachableGateways = new StringBuilder();
                String separator = "";
                boolean success;
                // Takes exactly as many completions as were submitted; take blocks, which is why
                // this loop runs on its own thread.
                for(int i = 0; i < futures.size(); i++)
                {
                    try
                    {
                        Future<RestResult> future = executor.take();
                        RestResult restResult = future.get();
                        success = restResult.isSuccess();

                        if (!success)
                        {
                            unreachableGateways.append(separator).append(restResult.getGateway().getSerialNumber());
                            separator = ", ";
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(CommonApplication.LOG_TAG, "requestUpdateScheduler() caused exception " + e.toString());
                    }
                }
                
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);

                if(unreachableGateways.length() > 0)
                {
                    // Only gateways whose request returned unsuccessfully are listed by serial;
                    // exceptions are logged but not listed.
                    String errorMessage = context.getString(R.string.str_msg_gateway_not_reachable) + " (" + unreachableGateways.toString() + ")";
                    ContextUtils.sendBroadcastForError(singleScheduler != null ? singleScheduler.getTitle() : context.getString(R.string.str_scheduler), errorMessage, context);
                }
                
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        postSynchronization();
                        ApplicationDataService.getInstance().normalizeSchedulerData();
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), 0, context);
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the statistics, fetches /zrap/scheduler-packed from every gateway of the site and
     * parses each answer. postSynchronization then merges the counts and normalizes, and the
     * listener gets the overall result. Demo sites go to the base class, and the listener is not
     * called here.
     */
    public void requestGetAllSchedulers(Site site, final CompletionListener completionListener)
    {
        preSynchronization();

        if (site.isDemoSite())
        {
            super.requestGetAllSchedulers(site);
            return;
        }
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();

        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (Gateway gateway : gateways)
        {
            String schedulerUrl = gateway.getUrl() + "/zrap/scheduler-packed";
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, schedulerUrl, null, getDefaultTimeout(), true);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 3, context, new RestClient.ParseListener()
        {
            @Override
            public boolean parse(RestClient.RestResult restResult)
            {
                // Every response is parsed regardless of success; parse errors are caught and
                // logged inside parseSchedulerData.
                parseSchedulerData(restResult.getResponse(), restResult.getGateway());
                return true;
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                postSynchronization();
                ApplicationDataService.getInstance().normalizeSchedulerData();
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }
    
    @Override
    public void requestGetAllSchedulers(Site site)
    {
        requestGetAllSchedulers(site, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SCHEDULER.getValue(), 0, context);
            }
        });
    }
    
    /**
     * Each child of the root named "j" plus one letter is a job, with its index taken from the
     * letter: "jA" is 1 and "jC" is 3. The text must be 13 characters: HHMM, two hex day digits,
     * four channel digits, one hex mode digit and a two-character scheduler key. Schedulers are
     * matched or created by key, actions are set per channel with a nonzero digit, and the event
     * is found by job index, with counts feeding postSynchronization. Afterwards, actions on this
     * gateway's switches whose scheduler was not in this answer are deleted.
     */
    private final void parseSchedulerData(final String data, final Gateway gateway)
    {
        try
        {
            long siteId = ApplicationDataService.getInstance().getActiveSiteId();
            Set<Long> usedSchedulers = new HashSet<Long>();
            Document doc = XmlUtils.loadXMLFromString(data);
            Element scheduler = (Element)doc.getFirstChild();
            
            NodeList jobNodes = scheduler.getChildNodes();
            for(int i = 0; i < jobNodes.getLength(); i++)
            {
                Element element = (Element)jobNodes.item(i);
                if(element.getTagName().length() != 2 || !element.getTagName().startsWith("j"))
                {
                    continue;
                }
                
                int jobIndex = element.getTagName().charAt(1) - 'A' + 1;

                String pckJob = element.getTextContent();
                if(pckJob.length() != 13)
                {
                    continue;
                }
                
                // Example: "07307f10209ab" splits into time 0730, days 7f, channels 1020, mode 9
                // and key ab.
                String preData = pckJob.substring(0, 4);
                String commandData = pckJob.substring(4, 6);
                String actionData = pckJob.substring(6, 10);
                String timerData = pckJob.substring(10, 11);
                String idData = pckJob.substring(11, 13);
                
                // A job with key "00" or all-zero channels is treated as empty; it still counts
                // the plain scheduler key, so postSynchronization runs its pass.
                boolean isValid = !idData.equals("") &&
                        !idData.equals("00") &&
                        !actionData.equals("") &&
                        !actionData.equals("00") &&
                        !actionData.equals("0000");
                if(!isValid)
                {
                    incrementStatisticsForKey(Entity.SCHEDULER.getValue());
                    continue;
                }
                
                Scheduler schedulerObject = null;
                for(Iterator<Scheduler> schedulerIterator = ApplicationDataService.getInstance().getAvailableSchedulers(siteId).iterator(); schedulerIterator.hasNext();)
                {
                    schedulerObject = schedulerIterator.next();
                    if(schedulerObject.getKey().equals(idData))
                    {
                        break;
                    }
                    schedulerObject = null;
                }

                if(schedulerObject == null)
                {
                    schedulerObject = new Scheduler();
                    schedulerObject.setKey(idData);
                    schedulerObject.setSiteId(siteId);
                    ApplicationDataService.getInstance().insertScheduler(schedulerObject);
                    schedulerObject.setTitle(context.getString(R.string.str_scheduler));
                }
                schedulerObject.setHidden(false);
                
                // Marks the scheduler as present in this answer, which protects its actions from
                // the cleanup after the loop.
                usedSchedulers.add(schedulerObject.getId());
                
                // Lower-casing lets 'a' to 'f' map to 10 to 15, and anything past 'f' counts as 0;
                // "1020" marks channels 1 and 3 with commands 1 and 2.
                actionData = actionData.toLowerCase();
                // last non-zero command digit of the job
                int command = 0;
                for (int di = 0; di < actionData.length(); di++)
                {
                    int digitCommand = actionData.charAt(di) - '0';
                    if (digitCommand > 9)
                    {
                        digitCommand = actionData.charAt(di) - 'a' + 10;
                        if (digitCommand > 15)
                        {
                            digitCommand = 0;
                        }
                    }
                    if (digitCommand > 0)
                    {
                        command = digitCommand;
                    }
                    Switch switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, String.valueOf(di + 1));
                    if (switchObject != null && digitCommand > 0)
                    {
                        SchedulerAction schedulerAction = null;
                        // The last matching action in the list is kept; a new one is inserted when
                        // none matches, and every action used here is set active.
                        for(Iterator<SchedulerAction> actionIterator = ApplicationDataService.getInstance().getAvailableSchedulerActions().iterator(); actionIterator.hasNext();)
                        {
                            SchedulerAction action = actionIterator.next();
                            if(action.getSchedulerId() == schedulerObject.getId() && 
                                    action.getActionObjectId() == switchObject.getId())
                            {
                                schedulerAction = action;
                            }
                        }
                        if(schedulerAction == null)
                        {
                            schedulerAction = new SchedulerAction();
                            schedulerAction.setActionObjectId(switchObject.getId());
                            schedulerAction.setSchedulerId(schedulerObject.getId());
                            ApplicationDataService.getInstance().insertSchedulerAction(schedulerAction);
                        }
                        schedulerAction.setActive(true);
                        ApplicationDataService.getInstance().updateSchedulerAction(schedulerAction);
                        
                        incrementStatisticsForKey(Entity.SCHEDULER.getValue() + "." + schedulerObject.getId() + ".action." + schedulerAction.getId());
                    }
                }
                
                int hours = Integer.parseInt(preData.substring(0, 2));
                int minutes = Integer.parseInt(preData.substring(2, 4));
                SchedulerEvent schedulerEvent = null;
                for(Iterator<SchedulerEvent> eventIterator = ApplicationDataService.getInstance().getAvailableSchedulerEvents().iterator(); eventIterator.hasNext();)
                {
                    SchedulerEvent event = eventIterator.next();
                    if(event.getJob() == jobIndex &&
                            event.getSchedulerId() == schedulerObject.getId())
                    {
                        schedulerEvent = event;
                        break;
                    }
                }
                if(schedulerEvent == null)
                {
                    schedulerEvent = new SchedulerEvent();
                    schedulerEvent.setSchedulerId(schedulerObject.getId());
                    schedulerEvent.setJob(jobIndex);
                    ApplicationDataService.getInstance().insertSchedulerEvent(schedulerEvent);
                }

                if (command > 0)
                {
                    // Counted only for a nonzero command; an event that no gateway counts ends
                    // with command 0 and is deleted by postSynchronization.
                    incrementStatisticsForKey(Entity.SCHEDULER_EVENT.getValue() + "." + schedulerEvent.getId() + ".command." + command);
                }

                // Days are parsed as hex, so "7f" gives 127. The mode's low three bits become on,
                // and a mode of 8 or more marks an astro time, converted by one of two AstroTimes
                // methods depending on the gateway's firmware version.
                schedulerObject.setDays(Integer.parseInt(commandData, 16));
                
                int mode = Integer.parseInt(timerData, 16);
                schedulerEvent.setOn(mode & 0x7);
                if(mode >= 8)
                {
                    DateComponents components;
                    if (gateway.firmwareHigherSameThan("01.08.19"))
                    {
                        components = AstroTimes.astroTimeComponentsForJanFirstOffsetHourMinute(hours, minutes);
                    }
                    else
                    {
                        components = AstroTimes.astroTimeComponentsForHourMinuteDate(hours, minutes, null);
                    }
                    schedulerEvent.setSwitchTimeHours(components.getHour());
                    schedulerEvent.setSwitchTimeMinutes(components.getMinute());
                }
                else
                {
                    schedulerEvent.setSwitchTimeHours(hours);
                    schedulerEvent.setSwitchTimeMinutes(minutes);
                }
                
                // Counted per on value, so postSynchronization can pick the most common one across
                // gateways.
                incrementStatisticsForKey(Entity.SCHEDULER_EVENT.getValue() + "." + schedulerEvent.getId() + ".on." + schedulerEvent.getOn());
                
                ApplicationDataService.getInstance().updateSchedulerEvent(schedulerEvent);
                ApplicationDataService.getInstance().updateScheduler(schedulerObject);

                incrementStatisticsForKey(Entity.SCHEDULER.getValue());
            }
            
            // Actions are compared only against the schedulers seen in this gateway's answer.
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
            for (Switch switchObject : switches)
            {
                List<SchedulerAction> actions = new ArrayList<SchedulerAction>();
                for(Iterator<SchedulerAction> actionIterator = ApplicationDataService.getInstance().getAvailableSchedulerActions().iterator(); actionIterator.hasNext();)
                {
                    SchedulerAction action = actionIterator.next();
                    if (action.getActionObjectId() == switchObject.getId())
                    {
                        actions.add(action);
                    }
                }
                
                for (SchedulerAction action : actions)
                {
                    if (usedSchedulers.contains(action.getSchedulerId()))
                    {
                        continue;
                    }
                    ApplicationDataService.getInstance().deleteSchedulerAction(action);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing scheduler data: " + e.toString());
        }
    }
    
    /**
     * Sends the program request with "ntm":60 and on true, or just on false, to each reachable
     * gateway whose hardware type is set and does not end in "-A". The flag is set first and reset
     * when no gateway qualified, so pause sends an off request only when a request went out.
     */
    @Override
    public void requestSmartButtonProgram(Site site, boolean on)
    {
        isSmartButtonProgramming = on;

        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();

        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (Gateway gateway : gateways)
        {
            if (gateway.getReachable() != 1)
            {
                continue;
            }
            if (gateway.getHardwareType() == null)
            {
                continue;
            }
            if (gateway.getHardwareType().endsWith("-A"))
            {
                continue;
            }
            
            String prgUrl = gateway.getUrl() + "/zapi/smartbt/prgm";
            String body = on ? "{\"ntm\":60,\"on\":true}" : "{\"on\":false}";
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, prgUrl, body, getDefaultTimeout(), false);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, (on ? 24 : 0), context, null);
        
        if (futures.size() == 0)
        {
            isSmartButtonProgramming = false;
        }
    }
    
    /**
     * Sends only the per-gateway sync info 25 broadcasts, with no requests, the same signal that
     * requestSmartButtonNotification sends when a device reports prg true.
     */
    public void requestSmartButtonNotificationTest(List<Integer> ids)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        for (int id : ids)
        {
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id);
            ContextUtils.sendLocalBroadcastForSyncInfo(25, Entity.GATEWAY.getValue(), gateway.getId(), context);
        }
    }
    
    /**
     * Long-polls /zapi/smartbt/prgn on every listed gateway with a 60 s timeout, on a pool with
     * one thread per id; an empty list is rejected by newFixedThreadPool. Unknown ids are skipped,
     * and a JSON answer with "prg" true yields sync info 25 for that gateway.
     */
    @Override
    public void requestSmartButtonNotification(List<Integer> ids)
    {
        ExecutorCompletionService<RestResult> executor = new ExecutorCompletionService<RestResult>(Executors.newFixedThreadPool(ids.size()));
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        
        for (int id : ids)
        {
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(id);
            if (gateway == null)
            {
                continue;
            }

            String prgUrl = gateway.getUrl() + "/zapi/smartbt/prgn";
            Future<RestResult> future = RestClient.getFutureRestResult(executor, gateway, prgUrl, null, 60000, true);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(executor, futures, 25, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if(result.isSuccess())
                {
                    try
                    {
                        JsonParser parser = new JsonParser();
                        JsonObject dict = (JsonObject)parser.parse(result.getResponse());
                        if (dict.has("prg") && dict.get("prg").getAsBoolean())
                        {
                            ContextUtils.sendLocalBroadcastForSyncInfo(25, Entity.GATEWAY.getValue(), result.getGateway().getId(), context);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zapi/smartbt/prgn: " + e.toString());
                    }
                }
                return result.isSuccess();
            }
        });
    }
    
    /**
     * Compiles a scene into a JSON array of request descriptors and uploads it to the smart button
     * gateway. Each gateway with matching actions gives one object: family 100 gateways get an XML
     * POST to their address on port 1400 with header and body, and others get a serial number and
     * a /zrap/chctrl body on port 80. Actions on switches with gateway id 0 form a final mDNS
     * entry plus a scheduler POST to location "*". A null scene uploads "[]".
     */
    @Override
    public void requestSmartButtonStore(Gateway smartButtonGateway, Scene scene)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        String postPath = smartButtonGateway.getUrl() + "/zapi/smartbt/prgs";
        OrderingExecutorCompletionService<RestResult> executor = new OrderingExecutorCompletionService<RestResult>(Executors.newCachedThreadPool(Executors.defaultThreadFactory()));

        StringBuilder json = new StringBuilder();
        json.append("[");
        String separator = "";
        
        if (scene != null)
        {
            int lastPort = 80;
            String lastHeader = "";
            String lastPath = "";
            List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());
    
            List<Gateway> gateways = ApplicationDataService.getInstance().getAllGateways(scene.getSite());
    
            for (Gateway gateway : gateways)
            {
                StringBuilder body = new StringBuilder();
                StringBuilder header = new StringBuilder();
                for (Action action : actions)
                {
                    Switch switchObject = action.getActionObject();
                    if (switchObject == null || switchObject.getGatewayId() != gateway.getId())
                    {
                        continue;
                    }
                    
                    // A switch of type 120 turns the gateway's entry into a single play or stop
                    // request, chosen by command 12001, with quotes escaped for the JSON string;
                    // the gateway's remaining actions are skipped.
                    if (switchObject.getType() == 120)
                    {
                        header.append(action.getCommand() == 12001 ? SonosPlayWebService.PLAY_HEADER : SonosStopWebService.STOP_HEADER);
                        body.append((action.getCommand() == 12001 ? SonosPlayWebService.PLAY_BODY : SonosStopWebService.STOP_BODY).replace("\"", "\\\""));
                        break;
                    }
                    body.append(separator).append(ZeptrionCommandSender.commandForAction(action));
                    separator = "&";
                }
                if (body.length() > 0)
                {
                    json.append(lastHeader);
                    json.append("{");
                    int port;
                    if (gateway.getFamily() == 100)
                    {
                        json.append("\"typ\":\"text/xml\",\"req\":\"POST\",\"loc\":\"" + gateway.getAddress() + "\",");
                        // pth and prt are written only when they differ from the previous object,
                        // so a run of objects with the same path or port carries each once;
                        // lastHeader puts ",\n" between objects.
                        if (!"/MediaRenderer/AVTransport/Control".equals(lastPath))
                        {
                            json.append("\"pth\":\"/MediaRenderer/AVTransport/Control\",");
                            lastPath = "/MediaRenderer/AVTransport/Control";
                        }
                        json.append("\"hdr\":\"" + header.toString() + "\",");
                        json.append("\"bdy\":\"" + body.toString() + "\"");
                        port = 1400;
                    }
                    else
                    {
                        json.append("\"sn\":\"");
                        json.append(gateway.getSerialNumber());
                        json.append("\",");
                        if (!"/zrap/chctrl".equals(lastPath))
                        {
                            json.append("\"pth\":\"/zrap/chctrl\",");
                            lastPath = "/zrap/chctrl";
                        }
                        json.append("\"bdy\":\"");
                        json.append(body.toString());
                        json.append("\"");
                        port = 80;
                    }
                    if (port != lastPort)
                    {
                        json.append(", \"prt\":\"" + port + "\"");
                        lastPort = port;
                    }
                    json.append("}");
                    lastHeader = ",\n";
                }
                // Reset so the next gateway's body does not start with "&".
                separator = "";
            }
    
            StringBuilder commandBody = new StringBuilder();
            String commandSeparator = "";
            for (Action action : actions)
            {
                Switch switchObject = action.getActionObject();
                if(switchObject == null || switchObject.getGatewayId() != 0)
                {
                    continue;
                }
                
                commandBody.append(commandSeparator).append(ZeptrionCommandSender.commandForAction(action));
                commandSeparator = "&";
            }
            
            if(commandBody.length() > 0)
            {
                json.append(lastHeader);
                json.append("{\"dns\":\"mdns\"},");
                json.append("{\"req\":\"POST\",\"loc\":\"*\",\"pth\":\"/zrap/scheduler\",");
                json.append("\"bdy\":\"" + commandBody.toString() + "\"");
                if (80 != lastPort)
                {
                    json.append(", \"prt\":\"" + 80 + "\"");
                }
                json.append("}");
            }
        }
        json.append("]");
        
        // Longer arrays are cut into 350-character slices posted to postPath/0, /1 and so on,
        // followed by an empty body at the next index. For example, 800 characters go to /0 and /1
        // with 350 each, /2 with 100, and an empty /3. The cuts ignore JSON structure.
        if (json.length() > HTTP_MAX_BODY_LENGTH)
        {
            int i = 0;
            int iteration = 0;
            while (i < json.length())
            {
                String path = postPath + "/" + iteration;
                
                int oldI = i;
                i = Math.min(i + HTTP_MAX_BODY_LENGTH, json.length());
                String body = json.substring(oldI, i);
                
                Future<RestResult> future = executor.submit(RestClient.getCallableRestResult(smartButtonGateway, path, body, getDefaultTimeout(), false), smartButtonGateway.getId());
                futures.add(future);
                
                iteration++;
            }
            String path = postPath + "/" + iteration;
            Future<RestResult> future = executor.submit(RestClient.getCallableRestResult(smartButtonGateway, path, "", getDefaultTimeout(), false), smartButtonGateway.getId());
            futures.add(future);

            RestClient.waitForFutureResultsAndNotify(executor, futures, 26, context, null);
        }
        else
        {
            Future<RestResult> future = executor.submit(RestClient.getCallableRestResult(smartButtonGateway, postPath, json.toString(), getDefaultTimeout(), false), smartButtonGateway.getId());
            futures.add(future);
            
            RestClient.waitForFutureResultsAndNotify(executor, futures, 26, context, null);
        }
    }

    /**
     * Posts "url=" plus the site's NTP host, not URL-encoded, to every gateway and passes the
     * overall result to the listener.
     */
    public void requestSetNtpForSite(Site site, final CompletionListener completionListener)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();

        String body = String.format("url=%s", site.getNtp());
        
        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(site);
        for (Gateway gateway : gateways)
        {
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, getNtpUrl(gateway.getUrl()), body, getDefaultTimeout(), true);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 0, getContext(), null, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }
    
    /**
     * Reads the front-set type of one gateway. A 404 clears it, other failures keep the stored
     * value, and the broadcast and listener always follow.
     */
    @Override
    public void requestSmartFrontIdForGateway(final Gateway gateway, final CompletionListener completionListener)
    {
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getSmartFrontIdUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
        RestClient.waitForFutureResultAndNotify(future, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseSmartFrontIdForGateway(result.getResponse(), result.getGateway());
                }
                else
                {
                    if(result.getResponseCode() == 404)
                    {
                        gateway.setFrontSet(null);
                    }
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), context);
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }
    
    /**
     * Works like getFrontSetForGatewaysInSite, but over the active gateways, and sends sync info 3
     * after the broadcast.
     */
    public void requestSmartFrontIdForGatewaysInSite(final Site site)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        
        List<Gateway> gateways = ApplicationDataService.getInstance().getActiveGateways(site);
        for (Gateway gateway : gateways)
        {
            Future<RestResult> future = RestClient.getFutureRestResult(gateway, getSmartFrontIdUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
            futures.add(future);
        }
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseSmartFrontIdForGateway(result.getResponse(), result.getGateway());
                }
                else
                {
                    if(result.getResponseCode() == 404)
                    {
                        result.getGateway().setFrontSet(null);
                    }
                    ApplicationDataService.getInstance().updateGateway(result.getGateway());
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), 0, context);
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }

    @Override
    public void requestSmartFrontLed(final Gateway gateway)
    {
        requestSmartFrontLedForGateway(gateway, null);
    }

    /**
     * Reads the LED table and lets parseSmartFrontLedForGateway derive colour, intensity and
     * status light.
     */
    public void requestSmartFrontLedForGateway(final Gateway gateway, final CompletionListener completionListener)
    {
        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getSmartFrontLedUrl(gateway.getUrl()), null, getDefaultTimeout(), true);
        RestClient.waitForFutureResultAndNotify(future, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if (result.isSuccess())
                {
                    parseSmartFrontLedForGateway(result.getResponse(), result.getGateway());
                }
                return result.isSuccess();
            }
        }, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), context);
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }
    
    public interface RequestBssidsCompletionListener
    {
        void onCompletion(List<Map> bssids, Error error);
    }
    
    /**
     * Stores the text of the first rfc1123 element as the gateway date.
     */
    private final void parseGetDateForGateway(final String data, final Gateway gateway)
    {
        try
        {
            Document doc = XmlUtils.loadXMLFromString(data);
            
            NodeList rfcNodes = doc.getElementsByTagName("rfc1123");
            if (rfcNodes != null && rfcNodes.getLength() > 0)
            {
                Element element = (Element)rfcNodes.item(0);
                gateway.setDate(element.getTextContent());
    
                ApplicationDataService.getInstance().updateGateway(gateway);
    
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.GATEWAY.getValue(), gateway.getId(), context);
            }
        }
        catch (Exception e)
        {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/date: " + e.toString());
        }
    }

    /**
     * The type field becomes the front set. There is no try block here, so malformed JSON throws
     * into the RestClient parse callback.
     */
    private final void parseSmartFrontIdForGateway(final String data, final Gateway gateway)
    {
        JsonParser parser = new JsonParser();
        JsonObject dict = (JsonObject)parser.parse(data);
        if (dict.has("type"))
        {
            String type = dict.get("type").getAsString();
            if(type != null)
            {
                gateway.setFrontSet(type);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
        }
    }

    /**
     * Only the entry with id 3 is read. A black bg means intensity 0; otherwise the palette is
     * searched for an entry whose "#rrggbb" equals bg, and its colour and intensity indexes are
     * stored. The bg and effect pair then picks the status light: black with "#00000" is off,
     * black with "#fffff" is status, "#000060" with "#fffff" is orient, and anything else is null.
     * The gateway is saved once after the loop.
     */
    private final void parseSmartFrontLedForGateway(final String data, final Gateway gateway)
    {
        JsonParser parser = new JsonParser();
        JsonArray array = (JsonArray)parser.parse(data);
        
        for (int i = 0; i < array.size(); i++)
        {
            JsonObject dict = array.get(i).getAsJsonObject();
            if (dict.has("id") && dict.get("id").getAsInt() == 3 && dict.has("bg"))
            {
                String color = dict.get("bg").getAsString();
                if(color != null)
                {
                    if (color.equals("#000000"))
                    {
                        gateway.setIntensity(0);
                    }
                    else
                    {
                        for(int c = 0; c < SmartFrontLedColor.ledColorCount(); c++)
                        {
                            // Intensity indexes run from 0 to ledIntensityCount inclusive.
                            for(int i2 = 0; i2 <= SmartFrontLedColor.ledIntensityCount(); i2++)
                            {
                                int color2 = SmartFrontLedColor.getLedColorIntensity(c, i2);
                                int r = Color.red(color2);
                                int g = Color.green(color2);
                                int b = Color.blue(color2);
                                String c2 = String.format("#%02x%02x%02x", r, g, b);
                                if (c2.equals(color))
                                {
                                    gateway.setColor(c);
                                    gateway.setIntensity(i2);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            
            if (dict.has("id") && dict.get("id").getAsInt() == 3 && dict.has("bg"))
            {
                String color = dict.get("bg").getAsString();
                String effect = dict.get("effect").getAsString();
                if(color != null && effect != null)
                {
                    if(color.equals("#000000") && effect.equals("#00000"))
                    {
                        gateway.setStatusLight("off");
                    }
                    else if(color.equals("#000000") && effect.equals("#fffff"))
                    {
                        gateway.setStatusLight("status");
                    }
                    else if(color.equals("#000060") && effect.equals("#fffff"))
                    {
                        gateway.setStatusLight("orient");
                    }
                    else
                    {
                        gateway.setStatusLight(null);
                    }
                }
            }
        }
        ApplicationDataService.getInstance().updateGateway(gateway);
    }
    
    /**
     * Sends one colour to LEDs 1 to 8 as lowercase "#rrggbb", so red 255, green 128 and blue 0
     * give "#ff8000"; a failure broadcasts an unreachable error.
     */
    @Override
    public void requestSetSmartFrontLedForGateway(final Gateway gateway)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();
        
        int color = SmartFrontLedColor.getLedColorIntensity(gateway.getColor(), gateway.getIntensity());
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        String c = String.format("#%02x%02x%02x", r, g, b);
        
        String body = "[{\"id\":1,\"bg\":\"" + c + "\"},"
                + "{\"id\":2,\"bg\":\"" + c + "\"},"
                + "{\"id\":3,\"bg\":\"" + c + "\"},"
                + "{\"id\":4,\"bg\":\"" + c + "\"},"
                + "{\"id\":5,\"bg\":\"" + c + "\"},"
                + "{\"id\":6,\"bg\":\"" + c + "\"},"
                + "{\"id\":7,\"bg\":\"" + c + "\"},"
                + "{\"id\":8,\"bg\":\"" + c + "\"}]";

        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getSmartFrontLedUrl(gateway.getUrl()), body, getDefaultTimeout(), false);
        futures.add(future);
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if(!result.isSuccess())
                {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), context.getString(R.string.str_msg_gateway_not_reachable), context);
                }
                return result.isSuccess();
            }
        });
    }

    /**
     * config is placed in {"led":"..."} unescaped, so "orient" gives {"led":"orient"}; a failure
     * broadcasts an unreachable error.
     */
    public void requestSetStatusLightForGateway(String config, final Gateway gateway)
    {
        List<Future<RestResult>> futures = new ArrayList<Future<RestResult>>();

        String body = String.format(String.format("{\"led\":\"%s\"}", config));

        Future<RestResult> future = RestClient.getFutureRestResult(gateway, getStatusLightUrl(gateway.getUrl()), body, getDefaultTimeout(), false);
        futures.add(future);
        
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 0, context, new ParseListener()
        {
            @Override
            public boolean parse(RestResult result)
            {
                if(!result.isSuccess())
                {
                    ContextUtils.sendBroadcastForError(gateway.getTitle(), context.getString(R.string.str_msg_gateway_not_reachable), context);
                }
                return result.isSuccess();
            }
        });
    }

    /**
     * Sends one channel-description request per switch of the room, on the switch's channel, with
     * "group=" plus the title. The title is either cleaned of invalid characters or URL-encoded,
     * as the gateway requires, and the responses are not parsed.
     */
    public void requestUpdateNameForRoom(Room room, final CompletionListener completionListener)
    {
        WebServicesBatch webServicesBatch = new WebServicesBatch();
        List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getSiteById(room.getSiteId()));
        for (Gateway gateway : gateways)
        {
            String serialNumber = gateway.getSerialNumber();
            List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
            for(Switch switchObject : switches)
            {
                if (switchObject.getRoomId() != room.getId())
                {
                    continue;
                }
                
                ZeptrionChannelDescriptionWebService chdesWebService = new ZeptrionChannelDescriptionWebService(gateway.getUrl(), serialNumber);
                chdesWebService.channel = Integer.valueOf(switchObject.getAddress());
                if (gateway.needsInvalidCharactersWorkaround())
                {
                    chdesWebService.body = "group=" + ZeptrionCommandSender.stringByReplacingInvalidCharacters(room.getTitle());
                }
                else
                {
                    chdesWebService.body = "group=" + ZeptrionCommandSender.stringByUrlEncoding(room.getTitle());
                }
                chdesWebService.needsParsing = false;
                webServicesBatch.add(chdesWebService);
            }
        }
        webServices.addBatch(webServicesBatch, completionListener);

    }

    /**
     * Clears the statistics, rediscovers devices through requestGetSonosDevices, and ends with
     * sync info 3.
     */
    public void refreshSonosDevices()
    {
        preSynchronization();
        requestGetSonosDevices(new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }
    
    /**
     * After a successful SonosManager discovery, each such gateway of the active site is marked
     * unreachable in memory. Each found device is then matched or inserted by serial number and
     * given a switch at address "1" of type 120, placed in the room titled "STR_MULTIROOM_MUSIC"
     * when that room exists. The gateway is stored as a hidden, reachable family 100 gateway of
     * the site. Errors are only logged, and the listener always gets the discovery result.
     */
    public void requestGetSonosDevices(final CompletionListener completionListener)
    {
        SonosManager.sharedInstance().discover(new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (success)
                {
                    Site site = ApplicationDataService.getInstance().getActiveSite();
                    if (site != null)
                    {
                        List<Gateway> gateways = ApplicationDataService.getInstance().getSonosGateways(site.getId());
                        for (Gateway gateway : gateways)
                        {
                            gateway.setReachable(0);
                        }
                        
                        Iterator<SonosDevice> iterator = SonosManager.sharedInstance().sonosDevices.iterator();
                        while (iterator.hasNext())
                        {
                            SonosDevice device = iterator.next();
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(device.serialNumber);
                            if (gateway == null)
                            {
                                gateway = new Gateway();
                                gateway.setSerialNumber(device.serialNumber);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                            }
                            
                            Switch switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, "1");
                            if (switchObject == null)
                            {
                                switchObject = new Switch();
                                switchObject.setAddress("1");
                                switchObject.setType(120);
                                switchObject.setGatewayId(gateway.getId());
                                ApplicationDataService.getInstance().insertSwitch(switchObject);
                            }
                            switchObject.setTitle(device.name);
                            switchObject.setRoomTitle(device.roomName);
                            switchObject.setSymbol("1461_Musik");
                            Room room = ApplicationDataService.getInstance().getRoomWithTitle("STR_MULTIROOM_MUSIC", site);
                            if (room != null)
                            {
                                switchObject.setRoomId(room.getId());
                            }
                            ApplicationDataService.getInstance().updateSwitch(switchObject);
                            
                            gateway.setUrl("http://" + device.address);
                            gateway.setTitle(device.name);
                            gateway.setAddress(device.address);
                            gateway.setReachable(1);
                            gateway.setFamily(100);
                            gateway.setHidden(true);
                            gateway.setSite(site);
                            ApplicationDataService.getInstance().updateGateway(gateway);
                        }
                    }
                }
                else if (error != null)
                {
                    Log.e(CommonApplication.LOG_TAG, "Sonos discovery returned error " + error.getLocalizedMessage());
                }
                
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
        
        @SuppressWarnings("unused")
        WebServicesBatch webServicesBatch = new WebServicesBatch();
    }
    
    /**
     * When the control answer is off, the gateway's sonosId becomes 0 and each music gateway
     * holding -1 becomes 0, while any other nonzero value becomes -2; this happens inside the
     * loop, so with no music gateways nothing changes. The network answer links the gateway to the
     * music gateway whose address equals the reported ip, taking that gateway's id. That music
     * gateway takes its own id if it held -1, and -2 if it held another value. One broadcast
     * follows both answers.
     */
    public void requestGetFrontSetMusicForGateway(final Gateway gateway, final CompletionListener completionListener)
    {
        WebServicesBatch batch = new WebServicesBatch();
        
        final SonosControlWebService controlWebService = new SonosControlWebService(gateway.getUrl(), gateway.getSerialNumber());
        controlWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart()
            {
            }
            
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (success)
                {
                    List<Gateway> gateways = ApplicationDataService.getInstance().getSonosGateways(gateway.getSiteId());
                    for(Gateway g : gateways)
                    {
                        if(!controlWebService.result.on)
                        {
                            gateway.setSonosId(0);
                            
                            if(g.getSonosId() == -1L)
                            {
                                g.setSonosId(0);
                            }
                            if(g.getSonosId() != 0)
                            {
                                g.setSonosId(-2L);
                            }
                        }
                    }
                }
            }
        };
        batch.add(controlWebService);
        
        final SonosNetWebService netWebService = new SonosNetWebService(gateway.getUrl(), gateway.getSerialNumber());
        netWebService.listener = new WebServiceListener()
        {
            @Override
            public void onStart()
            {
            }
            
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (success)
                {
                    List<Gateway> gateways = ApplicationDataService.getInstance().getSonosGateways(gateway.getSiteId());
                    for(Gateway g : gateways)
                    {
                        if(g.getAddress().equals(netWebService.result.ip))
                        {
                            long sonosId = g.getId();
                            gateway.setSonosId(sonosId);
                            
                            if(g.getSonosId() == -1L)
                            {
                                g.setSonosId(sonosId);
                            }
                            if(g.getSonosId() != sonosId)
                            {
                                g.setSonosId(-2L);
                            }
                        }
                    }
                }
            }
        };
        batch.add(netWebService);
        
        webServices.addBatch(batch, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", 0, getContext());
                
                if (completionListener != null)
                {
                    completionListener.onCompletion(success, error);
                }
            }
        });
    }
    
    /**
     * Posts the music device address to the front set. After a success it waits 3 s on the calling
     * thread's looper, then turns music control on when sonosIp is non-null and off when it is
     * null. Either failure broadcasts the no-music error.
     */
    public void configureFrontSetForMusic(final Gateway gateway, final String sonosIp)
    {
        WebServicesBatch batch = new WebServicesBatch();
        
        SonosNetWebService netWebService = new SonosNetWebService(gateway.getUrl(), gateway.getSerialNumber());
        netWebService.method = "POST";
        netWebService.sonosIp = sonosIp;
        batch.add(netWebService);
        
        webServices.addBatch(batch, new CompletionListener()
        {
            @Override
            public void onCompletion(boolean success, Error error)
            {
                if (!success)
                {
                    ContextUtils.sendBroadcastForError(context.getString(R.string.str_multiroom_music), context.getString(R.string.str_msg_frontset_no_music), context);
                }
                else
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            WebServicesBatch batch = new WebServicesBatch();
                            
                            SonosControlWebService controlWebService = new SonosControlWebService(gateway.getUrl(), gateway.getSerialNumber());
                            controlWebService.method = "POST";
                            controlWebService.on = sonosIp != null;
                            batch.add(controlWebService);
                            
                            webServices.addBatch(batch, new CompletionListener()
                            {
                                @Override
                                public void onCompletion(boolean success, Error error)
                                {
                                    if (!success)
                                    {
                                        ContextUtils.sendBroadcastForError(context.getString(R.string.str_multiroom_music), context.getString(R.string.str_msg_frontset_no_music), context);
                                    }
                                }
                            });
                        }
                    }, 3000);
                }
            }
        });
    }

    public TftpServer getTftpServer()
    {
        return tftpServer;
    }

    /**
     * Both firmware checks return the same constant.
     */
    @Override
    public String alertWhenFirmwareVersionOlderThan()
    {
        return "01.08.26";
    }

    @Override
    public String currentFirmwareVersion()
    {
        return "01.08.26";
    }
}
