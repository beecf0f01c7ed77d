/*
 * Keeps the app's stored site data in step with gateways on the network. It finds gateways from
 * UDP discovery replies or a typed address, reads their static structure and current datapoint
 * values over HTTP, keeps one indication session per gateway polling for value changes, and sends
 * commands, scenes, timers and other settings as batched web service calls. Per-gateway work runs
 * as AsyncTasks on the thread pool and reports progress as local sync-info broadcasts, with
 * taskCount letting only the last finished task send the closing one. Incoming values for a switch
 * that was just commanded wait in receiveQueue for a debounce delay before they are applied.
 * init() must run before commands or indication sessions, because it creates the command sender
 * and the indication lists these paths use.
 */
package ch.feller.common.communication.knx;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.WebService;
import ch.feller.common.communication.WebServiceListener;
import ch.feller.common.communication.WebServices;
import ch.feller.common.communication.discovery.KnxDiscoveryResponse;
import ch.feller.common.communication.discovery.UDPReceiver;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceiveTimeoutCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.communication.discovery.callbacks.UsernameOrPasswordCallback;
import ch.feller.common.communication.discovery.json.KnxJsonResponse;
import ch.feller.common.communication.discovery.json.KnxJsonResponseParser;
import ch.feller.common.communication.discovery.json.KnxJsonServerDetailsResponse;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponse;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItem;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValue;
import ch.feller.common.communication.discovery.json.dynamic.KnxJsonDynamicDataResponseItemValueDeserializer;
import ch.feller.common.communication.indication.StartIndicationSessionResponse;
import ch.feller.common.communication.indication.StopIndicationSessionResponse;
import ch.feller.common.communication.indication.callbacks.IndicationDataReceivedCallback;
import ch.feller.common.communication.knx.webServices.v2.DeviceWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerGhostWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerScenesWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerSmartbtPrgmWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerSmartbtPrgnWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerSmartbtPrgsWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerSystemTimeWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerTimersWebService;
import ch.feller.common.communication.knx.webServices.v2.FellerVersionWebService;
import ch.feller.common.communication.knx.webServices.v2.LoginWebService;
import ch.feller.common.communication.knx.webServices.v2.RestartWebService;
import ch.feller.common.communication.knx.webServices.v2.UploadWebService;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.model.AppModel;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.ExportUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONException;

public class KnxSynchronizationManager extends ch.feller.common.communication.SynchronizationManager {

    /**
     * Window after a command during which incoming values for that switch are held back, and also
     * the wait from an action's receive time until checkReceiveActionQueue applies it. Example: a
     * value arriving 500 ms after a command is queued and applied 2000 ms after it arrived.
     */
    private static final long INDICATION_DEBOUNCE_TIME = 2000L; //in ms

    /**
     * Hardware type lists compared by equals with the list in a server-details reply;
     * loadVersionFirmwareForGateway and discoverIp accept a gateway only when the reply matches
     * one of the two exactly, and a V2 match marks it "v2".
     */
    public static final ArrayList<Integer> validHardwareTypeV1 = new ArrayList<>(Arrays.asList(0,0,30,5,20,24));
    public static final ArrayList<Integer> validHardwareTypeV2 = new ArrayList<>(Arrays.asList(0,0,197,7,0,8));
    /**
     * Maximum name lengths; within this class only GATEWAY_NAME_MAX_LENGTH is read, to cap a title
     * taken from a gateway's start page.
     */
    public static final int ROOM_NAME_MAX_LENGTH = 24;
    public static final int GATEWAY_NAME_MAX_LENGTH = 30;
    public static final int SWITCH_NAME_MAX_LENGTH = 20;
    public static final int USER_NAME_MAX_LENGTH = 10;
    public static final int PASSWORD_NAME_MAX_LENGTH = 10;
    /**
     * Polling tasks of running indication sessions; getIndicationSession adds a task only when
     * none is listed for the gateway id, and the indication callback removes it when a reply comes
     * in.
     */
    private List<GetIndicationTask> getIndicationTasks;
    /**
     * Single callback instance shared by every polling task, created in init.
     */
    private IndicationDataReceivedCallback indicationDataReceivedCallback;
    /**
     * Ids of gateways whose session start is in progress or running; startIndicationSession skips
     * any id listed here, so it must be removed before a restart can happen.
     */
    private List<Long> indicationConnectionGateways;
    private KnxCommandSender commandSender;
    /**
     * Public token string; this class never reads or writes it.
     */
    public String token;
    /**
     * The receiver from the latest startUdpListening call; stopUdpListening stops it but keeps the
     * reference.
     */
    private UDPReceiver udpReceiver;
    /**
     * Count of per-gateway background tasks still running in overwriteLocalData or loadSiteData;
     * each call resets it to 0, and onPostExecute decrements it on the main thread so the task
     * reaching 0 sends the completion broadcast.
     */
    private int taskCount;
    /**
     * Incoming values held back during the debounce window; every read and write is synchronized
     * on the list, since parseDynamicDataResponse can run on background threads while
     * checkReceiveActionQueue runs on the main looper.
     */
    private final List<Action> receiveQueue = new ArrayList<>();
    /**
     * Created lazily on the main looper; each check removes all its pending callbacks before
     * possibly posting one new re-check.
     */
    private Handler checkReceiveActionQueueHandler;
    /**
     * Queued action with the earliest receive time that is not yet due; reset at the start of
     * every check and used to compute the next delay.
     */
    private Action nextAction;

    /**
     * Replaced by a new list on every parseSceneData call, so it holds the entries of the last
     * scene reply parsed.
     */
    private ArrayList<RemoteKeyEntry> sceneKeys;
    /**
     * Remote timer ids per scheduler key, event key and gateway, filled from timer replies and
     * from successful timer posts; requestUpdateScheduler looks an event up here to choose a put
     * over a post, and requestGetAllSchedulers empties it before re-reading.
     */
    private ArrayList<RemoteKeyEntry> schedulerKeys = new ArrayList<>();

    public KnxSynchronizationManager(Context context) {
        super(context);
    }

    /**
     * Returns the base class's shared instance cast to this type; the cast throws
     * ClassCastException if that instance is another subclass.
     */
    public static KnxSynchronizationManager sharedInstance() {
        return (KnxSynchronizationManager) ch.feller.common.communication.SynchronizationManager.sharedInstance;
    }

    public void onCreate() {
        // not used
    }

    /**
     * Besides the base pause, stops the UDP receiver and clears the discovery flag, so a discovery
     * cut short by pausing does not leave discoveryInProgress set.
     */
    @Override
    public void pause() {
        super.pause();

        stopUdpListening();
        discoveryInProgress = false;
    }

    /**
     * Cancelling behaves exactly like pausing.
     */
    @Override
    public void cancel() {
        pause();
    }

    /**
     * Copies the action's command onto its switch first. For a real site, any queued incoming
     * values for that switch are dropped before sending, so a held-back indication cannot later
     * overwrite the value just commanded; demo sites are handled by the base class without network
     * traffic.
     */
    @Override
    public void pushCommand(Action action) {
        action.getActionObject().setCommand(action.getCommand());
        if (!action.getActionObject().getGateway().getSite().isDemoSite()) {
            receiveActionQueueRemoveItemsForSwitch(action.getActionObject());
            commandSender.executeCommand(action);
        } else {
            super.pushCommand(action);
        }
    }

    /**
     * Builds an action that refers to the switch by id and carries its current target values and
     * command, then sends it through pushCommand(Action).
     */
    @Override
    public void pushCommand(Switch aSwitch) {
        Action action = new Action();
        action.setActionObjectId(aSwitch.getId());
        action.setTargetValue(aSwitch.getTargetValue());
        action.setTargetValue2(aSwitch.getTargetValue2());
        action.setCommand(aSwitch.getCommand());
        pushCommand(action);
    }

    /**
     * Does nothing; discovery runs through discover(boolean).
     */
    @Override
    public void discover(boolean useUdp, DiscoveryFinishedCallback discoveryFinishedCallback) {
        //not used
    }

    /**
     * The demo path needs both parts: UDP not requested or discovery disabled, and an active demo
     * site. Then every gateway of that site is marked reachable and stored, and sync info 2 is
     * sent with no request made; every other case goes to performDiscovery.
     */
    @Override
    public void discover(boolean useUDP) {
        if ((!useUDP || SettingsManager.getInstance().isDiscoveryDisabled()) &&
                (ApplicationDataService.getInstance().getActiveSite() != null && ApplicationDataService.getInstance().getActiveSite().isDemoSite())) {
            for (Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                gateway.setReachable(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }
            ContextUtils.sendLocalBroadcastForSyncInfo(2, context);
        } else {
            performDiscovery();
        }
    }

    /**
     * With discovery disabled no UDP traffic is used: without the licence agreement only sync info
     * 6 is sent, otherwise the stored gateways of the active site are loaded with structure,
     * values and indication. With discovery enabled the UDP receiver is started before the
     * discovery thread, and the outcome is decided later in the receiver's timeout callback.
     */
    private void performDiscovery() {
        if (SettingsManager.getInstance().isDiscoveryDisabled()) {
            if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {
                ContextUtils.sendLocalBroadcastForSyncInfo(6, context);
            } else {
                ContextUtils.sendLocalBroadcastForSyncInfo(1, context);
                discoveryInProgress = true;
                loadSiteData(true, true, true);
            }
        } else {
            ContextUtils.sendLocalBroadcastForSyncInfo(1, context);
            discoveryInProgress = true;
            startUdpListening();
            new KnxDiscoveryThread(this).start();
        }
    }

    /**
     * Re-reads name and structure of each given gateway on the thread pool while the shared
     * manager's overwrite flag is set. Each gateway adds one to taskCount; the last onPostExecute
     * clears the flag and sends sync info 3. An empty list starts no task and sends no completion
     * broadcast.
     */
    @Override
    public void overwriteLocalData(List<Gateway> gateways) {
        ContextUtils.sendLocalBroadcastForSyncInfo(1, context);
        SynchronizationManager.sharedInstance().setOverwriteLocalData(true);
        taskCount = 0;

        for (final Gateway gateway : gateways) {
            taskCount++;
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    // Errors of one gateway are ignored so that its task still finishes and counts
                    // down.
                    try {
                        getNameForGateway(gateway);
                        getGroupsAndFunctionsForGateway(gateway);
                    } catch (Exception ex) {
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    taskCount--;
                    if (taskCount == 0) {
                        SynchronizationManager.sharedInstance().setOverwriteLocalData(false);
                        ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
        }
    }

    /**
     * Fetches a gateway's server details, writes the raw reply to the site's gateway info file,
     * then sets firmware and hardware type from it. Returns true only when the hardware type
     * equals one of the two known lists. A failed request leaves the response as the empty string,
     * so an empty file is written and Gson yields null for it, giving false.
     */
    private boolean loadVersionFirmwareForGateway(Gateway gateway) {
        String response = "";
        try {
            response = RestClient.getResult(getServerItemForGateway(gateway), SynchronizationManager.getDefaultTimeout());
        } catch (IOException ex) {
        }

        // keep the raw server details in the gateway info file
        File file = ExportUtils.getGatewayInfoFile(gateway.getSite());
        // A file that cannot be opened or written is skipped; the details are parsed from the
        // reply either way.
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
        }
        if (os != null) {
            try {
                os.write(response.getBytes(Charset.forName("UTF-8")));
            } catch (IOException ex) {
            }
            try {
                os.close();
            } catch (IOException ex) {
            }
        }

        Gson gson = new Gson();
        KnxJsonServerDetailsResponse serverDetails = null;
        try {
            serverDetails = gson.fromJson(response, KnxJsonServerDetailsResponse.class);
        } catch (Exception exception) {
        }
        if (serverDetails != null && serverDetails.getData() != null) {
            gateway.setFirmware(serverDetails.getData().getFirmwareVersion());
            // Any hardware type other than the exact V2 list is recorded as "v1", before the
            // validity result below is known.
            gateway.setHardwareType(serverDetails.getData().getHardwareType().equals(validHardwareTypeV2) ? "v2" : "v1");
            // The non-short-circuit | evaluates both comparisons; the result is true if either
            // list matches.
            return serverDetails.getData().getHardwareType().equals(validHardwareTypeV1 ) | serverDetails.getData().getHardwareType().equals(validHardwareTypeV2);
        } else {
            return false;
        }
    }

    /**
     * Builds the indication callback, command sender and both indication lists; pushCommand and
     * every indication method use these, so init has to run before them.
     */
    @Override
    public void init() {
        super.init();

        indicationDataReceivedCallback = new KnxServiceIndicationDataReceivedCallback();
        commandSender = new KnxCommandSender(context);
        getIndicationTasks = new ArrayList<>();
        indicationConnectionGateways = new ArrayList<>();
    }

    /**
     * Structure is read as a block of parameter bytes from byte 1, with a count chosen only by
     * whether the gateway is v2.
     */
    public static final String getFunctionsAndGroupsUrl(Gateway gateway) {
        int byteCount = gateway.isV2() ? 11652 : 5488;
        return gateway.getUrl() + "/baos/GetParameterByte?ByteStart=1&ByteCount=" + byteCount;
    }

    /**
     * Requests server items 1 to 18 in one call; callers read firmware, hardware type and serial
     * number from its reply.
     */
    public static final String getServerItemForGateway(Gateway gateway) {
        return gateway.getUrl() + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
    }

    public static final String getServerItemForGateway(String urlPart) {
        if (urlPart.startsWith("http://")) {
            return urlPart + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
        }
        else {
            return "http://" + urlPart + "/baos/GetServerItem?ItemStart=1&ItemCount=18";
        }
    }

    /**
     * Response is parsed into StartIndicationSessionResponse, whose session id is stored on the
     * gateway.
     */
    public static final String getStartIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "/baos/StartIndicationSession";
    }

    /**
     * Builds the URL from the session id stored on the gateway at call time, so it must be built
     * before that id is reset to 0.
     */
    public static final String getStopIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "/baos/StopIndicationSession?SessionId=" + gateway.getSessionId();
    }

    /**
     * Polls for value changes in the gateway's current session; each GetIndicationTask requests
     * this URL on its own thread.
     */
    public static final String getIndicationSessionUrl(Gateway gateway) {
        return gateway.getUrl() + "/baos/GetIndication?SessionId=" + gateway.getSessionId() + "&Timeout=28&Format=Default";
    }

    /**
     * Reads datapoints 1 to 1000 in one request, in the default format.
     */
    public static final String getDynamicDataUrl(Gateway gateway) {
        return gateway.getUrl() + "/baos/GetDatapointValue?DatapointStart=1&DatapointCount=1000&Format=Default";
    }

    /**
     * Ends with "?" so the datapoint parameters can follow directly.
     */
    public static final String getSetDataPointUrlBase(Gateway gateway) {
        return gateway.getUrl() + "/baos/SetDatapointValue?";
    }

    /**
     * Gateways of the active site for stopping indication; an absent or demo site gives an empty
     * list rather than null, so callers can loop over it directly.
     */
    private List<Gateway> getActiveSiteGateway() {

        List<Gateway> availableGateways = (ApplicationDataService.getInstance().getActiveSite() != null && !ApplicationDataService.getInstance().getActiveSite().isDemoSite()) ? ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite()) : null;
        return availableGateways != null ? availableGateways : new ArrayList<Gateway>();
    }

    /**
     * Checks one typed address with a single server-details request. If the reply has a known
     * hardware type, the gateway is found by serial number or inserted as new, then given address,
     * URL, firmware, reachability and the current Wi-Fi name, and stored. With exactly one gateway
     * found, the site is updated and structure and values load in the background before indication
     * starts; otherwise discovery ends with sync info 27 carrying the address.
     */
    @Override
    public void discoverIp(final String ip) {
        ContextUtils.sendLocalBroadcastForSyncInfo(1, context);

        discoveryInProgress = true;

        final List<Gateway> discoveredGateways = new ArrayList<>();
        final List<Gateway> addedGateways = new ArrayList<>();

        List<Future<RestClient.RestResult>> futures = new ArrayList<>();

        futures.add(RestClient.getFutureRestResult(null, getServerItemForGateway(ip), null, getDefaultTimeout(), true));
        RestClient.waitForFutureResultsAndNotify(RestClient.getExecutor(), futures, 0, context, new RestClient.ParseListener() {
            @Override
            public boolean parse(RestClient.RestResult result) {
                if (result.isSuccess()) {
                    Gson gson = new Gson();
                    KnxJsonServerDetailsResponse serverDetails;
                    // Stays null for an unknown hardware type, and the reply then counts as not
                    // parsed.
                    String version = null;
                    try {
                        serverDetails = gson.fromJson(result.getResponse(), KnxJsonServerDetailsResponse.class);
                    } catch (Exception exception) {
                        serverDetails = null;
                    }
                    if (serverDetails != null && serverDetails.getData() != null && serverDetails.getData().getHardwareType() != null) {
                        if (serverDetails.getData().getHardwareType().equals(KnxSynchronizationManager.validHardwareTypeV1))
                            version = "v1";
                        else if (serverDetails.getData().getHardwareType().equals(KnxSynchronizationManager.validHardwareTypeV2))
                            version = "v2";

                        if (version != null) {
                            // valid response
                            String serial = StringUtils.getHexString(serverDetails.getData().getSerialNumber(), " ");
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serial);
                            // A gateway seen for the first time is inserted as active with order 0
                            // and the address as its title.
                            if(gateway == null) {
                                gateway = new Gateway();
                                gateway.setOrder(0);
                                gateway.setSerialNumber(serial);
                                gateway.setTitle(ip);
                                gateway.setActive(1);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                                addedGateways.add(gateway);
                            }

                            gateway.setHardwareType(version);
                            gateway.setAddress(ip);
                            gateway.setUrl("http://" + ip);
                            gateway.setFirmware(serverDetails.getData().getFirmwareVersion());
                            gateway.setReachable(1);
                            gateway.setSsid(NetworkUtils.getCurrentSsid(context));
                            // try to identify gateway name
                            getNameForGateway(gateway);
                            // For a v2 gateway getNameForGateway only queues the name request, so
                            // this update stores the title set so far and the device name is saved
                            // later by its listener; for v1 the title is already fetched.
                            ApplicationDataService.getInstance().updateGateway(gateway);
                            ContextUtils.sendLocalBroadcastForSyncInfo(8, Entity.GATEWAY.getValue(), gateway.getId(), context);

                            result.setGateway(gateway);
                            discoveredGateways.add(gateway);

                            return true;
                        }
                    }
                }
                return false;
            }
        }, new CompletionListener() {
            @Override
            public void onCompletion(boolean res, Error error) {
                // Only one request is made, so exactly one found gateway means the address
                // answered as a known gateway.
                if (discoveredGateways.size() == 1) {
                    updateSiteAfterDiscovery(discoveredGateways, addedGateways);
                    final Gateway finalGateway = discoveredGateways.get(0);

                    // Structure and values are read off the main thread, because both calls block
                    // on HTTP.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            try {
                                getGroupsAndFunctionsForGateway(finalGateway);
                                getDynamicData(finalGateway);
                            } catch (Exception ex) {
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Object result) {
                            // Discovery ends and sync info 3 is sent before the session starts,
                            // whether or not the background loading succeeded.
                            discoveryInProgress = false;
                            ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                            startIndicationSession(finalGateway);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);

                } else {
                    discoveryInProgress = false;

                    ContextUtils.sendLocalBroadcastForSyncInfo(27, ip, context);
                }
            }
        });
    }

    @Override
    public void startIndicationSessionForActiveSite() {
        loadSiteData(false, true, true);
    }

    /**
     * Clears the running flag first, which stops the delayed retries in startIndicationSession
     * from restarting. Only gateways with a session id above 0 get a stop request; then every
     * polling task is stopped and forgotten and the connection list emptied.
     */
    @Override
    public void stopIndicationSessionForActiveSite() {
        isIndicationSessionRunning = false;
        for (final Gateway gateway : getActiveSiteGateway()) {
            if (gateway != null && gateway.getSessionId() > 0) {
                stopIndicationSession(gateway);
            }
        }
        indicationConnectionGateways.clear();
        for(GetIndicationTask oldTask: getIndicationTasks) oldTask.stop();
        getIndicationTasks.clear();

    }

    // -----------------------------------------------------------------------------------------------------------------
    // UDP LISTENING
    // -----------------------------------------------------------------------------------------------------------------.
    public void startUdpListening() {
        // Starts a UDP receiver on its own thread and collects the gateways that answer. A reply
        // is used only if it is exactly 84 bytes and its manufacturer, object server protocol and
        // version equal fixed values; the gateway is then matched by serial number and kept only
        // when its server details show a known hardware type. The timeout callback decides the
        // outcome from the two collected lists.
        final List<Gateway> discoveredGateways = new ArrayList<>();
        final List<Gateway> addedGateways = new ArrayList<>();
        udpReceiver = new UDPReceiver(new DiscoveryDataReceivedCallback() {
            @Override
            public void onDataReceived(byte[] responseData, String host) {
                if(responseData.length == 84) {
                    KnxDiscoveryResponse response = new KnxDiscoveryResponse(responseData);
                    // check the manufacturer and the object server protocol and version
                    boolean isFellerDevice = response.getManufacturerId() == 197 && response.getObjectServerProtocol() == 240 && response.getObjectServerVersion() == 32;
                    if (isFellerDevice) {
                        String serial = response.getSerialString();
                        // check whether there is a gateway with this serial number
                        boolean addGateway = true;
                        // Gateways already stored are updated instead of inserted, and are not
                        // added to addedGateways.
                        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serial);

                        if(gateway == null) {
                            gateway = new Gateway();
                            gateway.setOrder(0);
                            gateway.setSerialNumber(serial);
                        } else {
                            addGateway = false;
                        }

                        gateway.setTitle(response.getDescString());
                        gateway.setAddress(host);
                        gateway.setUrl("http://" + host);
                        gateway.setMacAddress(response.getMacString());
                        gateway.setSsid(NetworkUtils.getCurrentSsid(context));

                        // load firmware version - valid install?
                        boolean validInstall = loadVersionFirmwareForGateway(gateway);

                        if(validInstall) {
                            if (addGateway) {
                                // A new gateway is stored with active set to -1, unlike the 1 used
                                // by discoverIp, and listed in addedGateways so the licence branch
                                // of the timeout can delete it again.
                                gateway.setActive(-1);
                                ApplicationDataService.getInstance().insertGateway(gateway);
                                addedGateways.add(gateway);
                            } else {
                                ApplicationDataService.getInstance().updateGateway(gateway);
                            }
                            discoveredGateways.add(gateway);
                        }
                    }
                }
            }
        }, new DiscoveryDataReceiveTimeoutCallback() {
            @Override
            public void onDiscoveryTimeout() {
                // Nothing found and no VPN: listening stops, and after 100 ms on the main thread
                // sync info 5 is sent and the stored site starts indication only, with no
                // structure or value reads. With a VPN active this branch is skipped even when
                // nothing was found.
                if (discoveredGateways.size() == 0 && !NetworkUtils.isVpnConnected()) {
                    stopUdpListening();
                    // discovery timedout
                    new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContextUtils.sendLocalBroadcastForSyncInfo(5, context);
                            discoveryInProgress = false;
                            loadSiteData(false, false, true);
                        }
                    }, 100);
                } else if (!SettingsManager.getInstance().isLicenceAgreementAccepted()) {
                    ContextUtils.sendLocalBroadcastForSyncInfo(6, context);

                    for (Gateway gateway : addedGateways) {
                        ApplicationDataService.getInstance().deleteGateway(gateway);
                    }
                    discoveryInProgress = false;

                } else {
                    // Otherwise, after 100 ms on the main thread, the site is updated. If new
                    // gateways were added, discovery ends with sync info 2 carrying both lists as
                    // arrays; if only known gateways answered, the site is fully reloaded.
                    new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSiteAfterDiscovery(discoveredGateways, addedGateways);
                            if (addedGateways.size() > 0) {
                                discoveryInProgress = false;
                                Intent intent = ContextUtils.createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
                                intent.putExtra("infoId", 2);
                                intent.putExtra("discoveredGateways", ApplicationDataService.objectListToArray(discoveredGateways));
                                intent.putExtra("addedGateways", ApplicationDataService.objectListToArray(addedGateways));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                loadSiteData(true, true, true);
                            }
                        }
                    }, 100);
                }
            }
        }, context);

        new Thread(udpReceiver).start();
    }


    /**
     * Runs one background task per active gateway of the active site, reading structure and values
     * as requested, and starts each gateway's indication session first when asked.
     * isIndicationSessionRunning takes the startIndication value before anything else, so a call
     * with false also stops pending session retries. With no site, a demo site or no active
     * gateways, no task is counted and discovery ends at once with sync info 3.
     */
    @Override
    public void loadSiteData(final boolean getStaticData, final boolean getDynamicData, final boolean startIndication) {
        isIndicationSessionRunning = startIndication;
        Site site = ApplicationDataService.getInstance().getActiveSite();
        taskCount = 0;
        if (site != null && !site.isDemoSite()) {

            // With remote scenes, the site's stored scenes are deleted before loading and re-read
            // by loadWebServices once the last task finishes.
            final boolean hasRemoteScenes = ApplicationDataService.getInstance().hasRemoteScenes();
            if(hasRemoteScenes) {
                for(Scene s: ApplicationDataService.getInstance().getAvailableScenesForSite(site.getId())) {
                    ApplicationDataService.getInstance().deleteScene(s);
                }
            }

            // taskCount is raised before each task is queued, so the completion check in
            // onPostExecute only sees 0 after every gateway of this call has finished.
            for (final Gateway gateway : ApplicationDataService.getInstance().getActiveGateways(site)) {
                taskCount++;
                if (startIndication) {
                    startIndicationSession(gateway);
                }
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        try {
                            if (getStaticData) {
                                getGroupsAndFunctionsForGateway(gateway);
                            }
                            if (getDynamicData) {
                                getDynamicData(gateway);
                            }
                        } catch (Exception ex) {
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        taskCount--;
                        // The last task either hands over to loadWebServices, which ends discovery
                        // itself, or ends discovery here.
                        if (taskCount == 0) {
                            if(hasRemoteScenes)
                                loadWebServices();
                            else {
                                discoveryInProgress = false;
                                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
        }
        // When called on the main thread, onPostExecute cannot run before this line, so taskCount
        // is still positive whenever a task was queued.
        if (taskCount == 0) {
            discoveryInProgress = false;
            ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
        }
    }

    /**
     * For each gateway of the active site, queues a version request and a scene request in one
     * batch. When the batch completes, discovery ends with sync info 3 and the gateways whose
     * version was read are passed to checkFirmwareVersion.
     */
    private void loadWebServices() {
        final List<Gateway> updatedGateways = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
            final FellerVersionWebService versionWebService = new FellerVersionWebService(gateway.getUrl(), gateway.getSerialNumber());
            versionWebService.listener = new WebServiceListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompletion(boolean success, Error error) {
                    if(success) {
                        String version = versionWebService.result.api;
                        // Everything from the first '-' on is dropped, unless the '-' is the first
                        // character; for example "A-B" becomes "A".
                        int index = version.indexOf('-');
                        if (index > 0)
                            version = version.substring(0, index);
                        gateway.setFirmware(version);
                        gateway.updateFirmwareStatus();
                        ApplicationDataService.getInstance().updateGateway(gateway);
                        updatedGateways.add(gateway);
                    }
                }
            };
            batch.add(versionWebService);

            final FellerScenesWebService scenesWebService = new FellerScenesWebService(gateway.getUrl(), gateway.getSerialNumber());
            scenesWebService.variant = FellerScenesWebService.Variant.getScenesValues;
            scenesWebService.listener = new WebServiceListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompletion(boolean success, Error error) {
                    if(success) {
                        // Replies are parsed into scenes of the active site; the old scenes were
                        // deleted in loadSiteData before the load began.
                        parseSceneData(scenesWebService.result, gateway);
                    } else
                        Log.i(CommonApplication.LOG_TAG, "FellerTimersWebService failed");
                }
            };
            batch.add(scenesWebService);
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                discoveryInProgress = false;
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                checkFirmwareVersion(updatedGateways);
            }
        });
    }

    /**
     * v2 gateways are asked through the device web service: the device name becomes the title, or
     * a localized default when it is null or empty, stored only on success once the queued service
     * completes. v1 gateways are asked synchronously for their start page, and the text of its
     * title tag becomes the title; any error there is logged and leaves the gateway unchanged.
     */
    private void getNameForGateway(final Gateway gateway) {
        if(gateway.isV2()) {
            DeviceWebService deviceWebService = new DeviceWebService(gateway.getUrl(), gateway.getSerialNumber());
            final DeviceWebService ws = deviceWebService;
            deviceWebService.listener = new WebServiceListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompletion(boolean success, Error error) {
                    if(success) {
                        if(ws.result.device.name != null && !ws.result.device.name.equals(""))
                            gateway.setTitle(ws.result.device.name);
                        else
                            gateway.setTitle(context.getString(R.string.str_gateway_knx));
                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                }
            };
            webServices.addWebService(deviceWebService);
        } else
        {
            try {
                RestClient.RestResult restResult = RestClient.getRestResult(gateway.getUrl(), null, getDefaultTimeout(), true);
                byte[] responseData = restResult.getResponseData();
                // ISO-8859-1 maps every byte to one char, so decoding cannot fail on the page's
                // bytes.
                String response = new String(responseData, StandardCharsets.ISO_8859_1);
                int indexTs = response.indexOf("<title>") + 7;
                // Example: for "<title> Hall A </title>" at the start of the page, indexTs is 7
                // and indexTe is min(15, 37) = 15, so " Hall A " trims to "Hall A". A longer title
                // is cut at indexTs + 30; without a closing tag indexTe is -1 and the address is
                // used.
                int indexTe = Math.min(response.indexOf("</title>"), indexTs + ch.feller.common.communication.knx.KnxSynchronizationManager.GATEWAY_NAME_MAX_LENGTH);
                String gatewayTitle = (indexTs > 0 && indexTe > indexTs) ? response.substring(indexTs, indexTe).trim() : gateway.getAddress();
                gateway.setTitle(gatewayTitle);
                ApplicationDataService.getInstance().updateGateway(gateway);
            } catch (Exception ex) {
                Log.e(CommonApplication.LOG_TAG, "Exception in getNameForGateway(): " + ex.getMessage());
            }
        }
    }

    /**
     * Blocking: fetches the parameter bytes and parses them with Gson; a parsable reply marks the
     * gateway reachable, stores it, and hands the structure to KnxJsonResponseParser with a user
     * callback. Request failures propagate as IOException; a reply Gson cannot parse is only
     * logged.
     */
    private void getGroupsAndFunctionsForGateway(Gateway gateway) throws IOException, JSONException {
        String response = RestClient.getResult(getFunctionsAndGroupsUrl(gateway), SynchronizationManager.getDefaultTimeout());
        Gson gson = new Gson();
        KnxJsonResponse entityStructure = null;
        try {

            entityStructure = gson.fromJson(response, KnxJsonResponse.class);
        } catch (Exception exception) {
            Log.e(CommonApplication.LOG_TAG, "getGroupsAndFunctionsForGateway(): parsing JSON caused " + exception.getMessage());
        }
        if (entityStructure != null) {
            gateway.setReachable(1);
            ApplicationDataService.getInstance().updateGateway(gateway);
            new KnxJsonResponseParser(new UsernameOrPasswordCallback() {
                @Override
                public void onValidationCheck(int userIndex, Gateway gateway) {
                    boolean isNewGateway = ApplicationDataService.getInstance().getActiveSite() == null ||
                            (ApplicationDataService.getInstance().getActiveSiteId() != gateway.getSiteId() &&
                                    SettingsManager.getInstance().isLicenceAgreementAccepted() &&
                                    userIndex > -1);

                    if (isNewGateway) {
                        ApplicationDataService.getInstance().setActiveSite(gateway.getSite());
                    }

                    if (SettingsManager.getInstance().isLicenceAgreementAccepted() && userIndex == -1) {
                        ContextUtils.sendLocalBroadcastForSyncInfo(7, Entity.GATEWAY.getValue(), gateway.getId(), context);
                    }
                }
            }, context).parseKnxJsonResponse(entityStructure, gateway);
        }
    }


    /**
     * Blocking read of one gateway's datapoint values. Every "]]" in the reply becomes "]" before
     * parsing with the custom value deserializer, and only a reply with at least one item is
     * applied. Request errors propagate to the caller; parse errors are logged and nothing is
     * applied.
     */
    public void getDynamicData(Gateway gateway) throws IOException, JSONException {
        String response = RestClient.getResult(getDynamicDataUrl(gateway), SynchronizationManager.getDefaultTimeout());
        response = response.replace("]]", "]");
        Gson gson = getGsonWithCustomDeserializer();
        KnxJsonDynamicDataResponse dynamicDataResponse = null;
        try {
            dynamicDataResponse = gson.fromJson(response, KnxJsonDynamicDataResponse.class);
        } catch (Exception ex) {
            Log.e(CommonApplication.LOG_TAG, "getDynamicData(): parsing JSON caused " + ex.getMessage());
        }

        if (dynamicDataResponse != null && dynamicDataResponse.getData() != null && dynamicDataResponse.getData().size() > 0) {
            parseDynamicDataResponse(dynamicDataResponse, gateway);
        }
    }

    /**
     * Both the initial value read and indication replies decode item values through this same
     * deserializer.
     */
    private Gson getGsonWithCustomDeserializer() {
        return new GsonBuilder()
                .registerTypeAdapter(KnxJsonDynamicDataResponseItemValue.class, new KnxJsonDynamicDataResponseItemValueDeserializer())
                .create();
    }

    /**
     * Turns reply items into datapoints and asks KnxDatapointHelper for the matching switch
     * actions; each switch is then either updated at once or given a queued action. Applied
     * switches are written in one database put followed by one broadcast. Returns false when any
     * action has no switch.
     */
    private boolean parseDynamicDataResponse(KnxJsonDynamicDataResponse response, Gateway gateway) {
        boolean success = response.isResult();

        // An "IndTimeout" error counts as success with nothing to apply.
        if (!success && response.getError().equals("IndTimeout")) {
            success = true;
        } else if (response == null) {
            Log.e(CommonApplication.LOG_TAG, "Decoding content of GetDatapointValue service failed with error " + response.getError());
        } else {

            List<KnxJsonDynamicDataResponseItem> itemList = response.getData();
            if (itemList.size() > 0) {
                Map<Long, Switch> changedSwitches = new HashMap<>();
                List<KnxDatapointHelper.KnxDataPoint> datapoints = new ArrayList<>();

                for (KnxJsonDynamicDataResponseItem item : itemList) {
                    KnxDatapointHelper.KnxDataPoint datapoint = new KnxDatapointHelper.KnxDataPoint(item.getDatapoint(), item.getFormat(), item.getLength(), item.getValue());
                    datapoints.add(datapoint);
                }
                List<Action> actions = KnxDatapointHelper.actionsForDatapoints(datapoints, gateway, true);
                for (Action action : actions) {
                    Switch aSwitch = action.getActionObject();
                    if (aSwitch != null) {
                        // A value already queued for this switch is reused and updated; otherwise
                        // a new action starts from the switch's current values.
                        Action pendingAction = actionInReceiveQueueForSwitch(aSwitch);
                        if (pendingAction == null) {
                            pendingAction = new Action(aSwitch, -1);
                            pendingAction.setTargetValue(aSwitch.getTargetValue());
                            pendingAction.setTargetValue2(aSwitch.getTargetValue2());
                            pendingAction.setPosition(aSwitch.getPosition());
                        }

                        // When the action goes into the queue, this receive time starts its
                        // debounce wait again, so a switch receiving repeated updates is applied
                        // only after the latest one.
                        pendingAction.setDateReceived(System.currentTimeMillis());
                        int type = aSwitch.getType();
                        pendingAction.setTargetValue(action.getTargetValue());
                        pendingAction.setTargetValue2(action.getTargetValue2());
                        pendingAction.setPosition(action.getPosition());
                        pendingAction.setDisplayedValue(action.getDisplayedValue());

                        long lastCommand = SynchronizationManager.sharedInstance().getDateOfLastCommandForSwitch(aSwitch.getId());
                        // Queued when the switch was commanded within the window and its type is
                        // not 5, 6 or 10. Example: command at t = 10000 and value at t = 11500
                        // give -1500, which is >= -2000, so it is queued; at t = 12500 the result
                        // is -2500 and the value is applied at once. A lastCommand of 0 means no
                        // command was recorded.
                        if (lastCommand != 0 && (lastCommand - System.currentTimeMillis()) >= -INDICATION_DEBOUNCE_TIME && type != 5 && type != 6 && type != 10) {
                            receiveQueueAddAction(pendingAction);
                        } else if (aSwitch.getType() == 4 && aSwitch.needsMultipleCommandsToSend()) {
                            // switches that need multiple commands are queued as well, to be applied shortly after
                                pendingAction.setDateReceived(System.currentTimeMillis() - INDICATION_DEBOUNCE_TIME + 200L);
                                // The receive time set above is back-dated by 2000 ms less 200 ms,
                                // so checkReceiveActionQueue finds it due 200 ms from now.
                                receiveQueueAddAction(pendingAction);
                        } else {
                            // Fields equal to Float.MAX_VALUE are skipped, leaving the switch's
                            // own value for them; the command below is always copied.
                            if (pendingAction.getTargetValue() != Float.MAX_VALUE) {
                                aSwitch.setTargetValue(pendingAction.getTargetValue());
                            }
                            if (pendingAction.getTargetValue2() != Float.MAX_VALUE) {
                                aSwitch.setTargetValue2(pendingAction.getTargetValue2());
                            }
                            if (pendingAction.getDisplayedValue() != Float.MAX_VALUE) {
                                aSwitch.setDisplayedValue(pendingAction.getDisplayedValue());
                            }
                            if (pendingAction.getPosition() != Float.MAX_VALUE) {
                                aSwitch.setPosition(pendingAction.getPosition());
                            }
                            aSwitch.setCommand(pendingAction.getCommand());
                            changedSwitches.put(aSwitch.getId(), aSwitch);
                        }
                    } else {
                        success = false;
                    }
                }

                // Example: three changed switches give one broadcast with id 0, a single changed
                // switch one broadcast with its own id.
                if (changedSwitches.size() > 0) {
                    CupboardFactory.cupboard().withDatabase(ApplicationDataService.getInstance().getDb()).put(changedSwitches.values());
                    if (changedSwitches.size() > 1) {
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), 0L, context);
                    } else {
                        for (Switch aSwitch : changedSwitches.values()) {
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), aSwitch.getId(), context);
                        }
                    }
                }
            } else {
                Log.e(CommonApplication.LOG_TAG, "No datapoints found, response: " + response);
            }
        }

        return success;
    }

    /**
     * Acts only for a gateway of the active site not yet listed in indicationConnectionGateways;
     * the id is listed before the request, so a second call cannot start a parallel session. On
     * the main thread, a parsable reply marks the gateway reachable and stores its session id,
     * anything else marks it unreachable. A non-zero session id starts polling; otherwise the id
     * is released, or a retry follows after 10 seconds.
     */
    private void startIndicationSession(final Gateway gateway) {
        if (!indicationConnectionGateways.contains(gateway.getId()) && gateway.getSiteId() == ApplicationDataService.getInstance().getActiveSiteId()) {
            indicationConnectionGateways.add(gateway.getId());
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... v) {
                    String response = null;
                    try {
                        response = RestClient.getResult(getStartIndicationSessionUrl(gateway), SynchronizationManager.getDefaultTimeout());
                    } catch (IOException ex) {
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    Gson gson = new Gson();
                    StartIndicationSessionResponse startIndicationSessionResponse = null;
                    try {
                        startIndicationSessionResponse = gson.fromJson(response, StartIndicationSessionResponse.class);
                    } catch (Exception e) {
                    }

                    if (startIndicationSessionResponse != null) {
                        gateway.setReachableAndNotify(1);
                        if (startIndicationSessionResponse.getData() != null) {
                            gateway.setSessionId(startIndicationSessionResponse.getData().getSessionId());
                        }
                    } else {
                        gateway.setReachableAndNotify(0);
                    }
                    ApplicationDataService.getInstance().updateGateway(gateway);

                    // A parsable reply without data keeps the old session id, so polling may
                    // resume on that id.
                    if (gateway.getSessionId() != 0) {
                        getIndicationSession(gateway);
                    } else {
                        // No retry when the gateway left the active site, indication was stopped
                        // or the manager should not stay connected; the id is released so a later
                        // call can start again.
                        boolean preventRetry = gateway.getSiteId() != ApplicationDataService.getInstance().getActiveSiteId() ||
                                !isIndicationSessionRunning() ||
                                !SynchronizationManager.sharedInstance().shouldStayConnected();
                        if (preventRetry) {
                            indicationConnectionGateways.remove(gateway.getId());
                        } else {
                            // retry starting the session after 10 seconds
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again after the delay, since indication may have
                                    // stopped meanwhile; the id is removed first because
                                    // startIndicationSession skips listed gateways.
                                    if (isIndicationSessionRunning) {
                                        indicationConnectionGateways.remove(gateway.getId());
                                        startIndicationSession(gateway);
                                    }
                                }
                            }, 10000L);
                        }
                    }
                    super.onPostExecute(response);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Stops the polling task at once, then, when a session id exists, sends the stop request on
     * the thread pool. On the main thread the gateway is re-read by id and, if it still exists,
     * stored with session id 0; the id is then released from indicationConnectionGateways.
     */
    public void stopIndicationSession(final Gateway gateway) {

        stopGetIndicationTask(gateway);

        if (gateway.getSessionId() > 0) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... v) {
                    String response = "";
                    try {

                        response = RestClient.getResult(getStopIndicationSessionUrl(gateway), SynchronizationManager.getDefaultTimeout());
                    } catch (IOException ex) {
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    super.onPostExecute(response);

                    long id = gateway.getId();
                    Gateway updatedGateway = ApplicationDataService.getInstance().getGatewayById(id);

                    if (updatedGateway != null) {
                        updatedGateway.setSessionId(0);
                        ApplicationDataService.getInstance().updateGateway(updatedGateway);
                    }

                    Gson gson = new Gson();
                    StopIndicationSessionResponse stopIndicationSessionResponse = null;
                    try {
                        stopIndicationSessionResponse = gson.fromJson(response, StopIndicationSessionResponse.class);
                    } catch (Exception exception) {
                    }

                    if (stopIndicationSessionResponse != null) {
                        stopIndicationSessionResponse.isResult();
                    }
                    indicationConnectionGateways.remove(id);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Stops and forgets the gateway's polling task; does nothing when none is listed.
     */
    private void stopGetIndicationTask(Gateway gateway) {
        GetIndicationTask task = getIndicationTask(gateway);
        if (task != null) {
            task.stop();
            getIndicationTasks.remove(task);
        }
    }

    /**
     * Linear search by gateway id; null when init has not yet created the list or no task belongs
     * to the gateway.
     */
    private GetIndicationTask getIndicationTask(Gateway gateway) {
        if(getIndicationTasks != null)
        for(GetIndicationTask task: getIndicationTasks) {
            if (gateway.getId() == task.getGatewayId()) return task;
        }
        return null;
    }

    /**
     * Starts a polling thread for the gateway's session unless a task is still listed for it; a
     * gateway without a session id has its task stopped instead. The callback removes the task
     * when a reply comes in, which lets the next call start a fresh one.
     */
    private void getIndicationSession(Gateway gateway) {
        if (gateway.getSessionId() > 0) {
            GetIndicationTask task = getIndicationTask(gateway);
            if(task == null) {
                task = new GetIndicationTask(indicationDataReceivedCallback, getIndicationSessionUrl(gateway), gateway.getId());
                getIndicationTasks.add(task);
                new Thread(task).start();
            }
        } else {
            stopGetIndicationTask(gateway);
        }
    }

    /**
     * Handles each reply of an indication poll and turns it into a delay before polling the same
     * session again, held in errorCount. The task is dropped from the list first, so the delayed
     * getIndicationSession call creates a new one. An empty reply marks the gateway unreachable
     * unless discovery is running, and waits 10 seconds.
     */
    private class KnxServiceIndicationDataReceivedCallback implements IndicationDataReceivedCallback {
        @Override
        public void onDataReceived(String response, final Gateway gateway) {
            int errorCount = 0;

            GetIndicationTask currentTask = getIndicationTask(gateway);
            if (currentTask != null) {
                getIndicationTasks.remove(currentTask);
            }

            Gson gson = getGsonWithCustomDeserializer();

            if (!response.equals("")) {
                gateway.setReachableAndNotify(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
                KnxJsonDynamicDataResponse dynamicDataResponse = null;
                try {
                    dynamicDataResponse = gson.fromJson(response.replace("]]", "]"), KnxJsonDynamicDataResponse.class);
                } catch (Exception ex) {
                    Log.e(CommonApplication.LOG_TAG, "Error receiving GetIndication response: " + response + " -- " + ex.toString());
                }

                if (dynamicDataResponse != null) {
                    // "IndTimeout" and a reply carrying data both poll again after 500 ms; data is
                    // first applied through parseDynamicDataResponse.
                    if (dynamicDataResponse.getError() != null && dynamicDataResponse.getError().equals("IndTimeout")) {
                        errorCount = 500;
                    } else if (dynamicDataResponse.getError() != null && dynamicDataResponse.getError().equals("IndStopped")) {
                        // the session is restarted instead of being polled again
                        errorCount = 0;
                        // After 500 ms a new session is started, but only while the app model
                        // reports being resumed.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppModel.getInstance().isResumed()) startIndicationSession(gateway);
                            }
                        }, 500);
                    } else if (dynamicDataResponse.getData() != null && dynamicDataResponse.getData().size() > 0) {
                        errorCount = 500;
                        parseDynamicDataResponse(dynamicDataResponse, gateway);
                    } else {
                        // A reply with neither a known error nor data, or one Gson could not
                        // parse, waits 10 seconds.
                        errorCount = 10000;
                    }
                } else {
                    errorCount = 10000;
                }
            } else {
                if (!isDiscoveryInProgress()) {
                    gateway.setReachableAndNotify(0);
                    ApplicationDataService.getInstance().updateGateway(gateway);
                }
                errorCount = 10000;
            }

            // errorCount is the delay before polling again, 0 means no further polling
            if (errorCount != 0) {

                // Polling continues only while the manager should stay connected; otherwise the
                // session is left without a task.
                if (SynchronizationManager.sharedInstance().shouldStayConnected()) {
                    // we wait until we query the same session again
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                getIndicationSession(gateway);
                        }
                    }, errorCount);
                }
            }
        }
    }

    /**
     * Stops the receiver if one was started and clears the discovery flag.
     */
    public void stopUdpListening() {
        if (udpReceiver != null) {
            udpReceiver.stop();
        }
        discoveryInProgress = false;
    }

    /**
     * Links a local key to the id a gateway uses for the same scene or timer; event is set only
     * for timer entries, and gatewayId tells which gateway owns the remote id.
     */
    static class RemoteKeyEntry {
        String key, event, remoteId;
        long gatewayId;

        @Override
        public String toString() {
            return super.toString() + ", key=" + key + ", event=" + event + ", remoteId=" + remoteId + ", gatewayId=" + gatewayId;
        }
    }

    /**
     * A demo site or one without remote scenes only gets sync info 3 after one second. Otherwise
     * every v2 gateway of the active site is asked for its scenes; the first successful reply
     * deletes the site's stored scenes, then each reply is parsed. If every request fails, the
     * stored scenes stay as they were.
     */
    @Override
    public void requestGetAllScenes() {
        final Site site = ApplicationDataService.getInstance().getActiveSite();

        if(site.isDemoSite() || !ApplicationDataService.getInstance().hasRemoteScenes()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                }
            }, 1000);
            return;
        }

        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        // A one-element array carries the flag, because anonymous listeners can only capture
        // effectively final locals.
        final boolean[] cleared = {false};
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(site)) {
            if(gateway.isV2()) {
                final FellerScenesWebService scenesWebService = new FellerScenesWebService(gateway.getUrl(), gateway.getSerialNumber());
                scenesWebService.variant = FellerScenesWebService.Variant.getScenesValues;
                scenesWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if(success) {
                            // the site's scenes are cleared once, before the first gateway's reply is read
                            if(!cleared[0]) {
                                for(Scene s: ApplicationDataService.getInstance().getAvailableScenesForSite(site.getId())) {
                                    ApplicationDataService.getInstance().deleteScene(s);
                                }
                            }
                            cleared[0] = true;
                            parseSceneData(scenesWebService.result, gateway);
                        } else
                            Log.i(CommonApplication.LOG_TAG, "FellerTimersWebService failed");
                    }
                };
                batch.add(scenesWebService);
            }
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }

    /**
     * For each scene in a reply, records its key and remote id in sceneKeys, finds the local scene
     * by key or inserts a visible new one, moves it to the active site with the reply's
     * description and icon, and inserts the switch actions derived from its datapoint values. Each
     * action keeps the scene's remote id as key, which the update, run and delete requests later
     * send to the gateway.
     */
    private final void parseSceneData(final FellerScenesWebService.Result result, Gateway gateway) {
        if(result.scenes_values != null) {
            // run through all received scenes and update our data scene
            sceneKeys = new ArrayList<>();
            for (FellerScenesWebService.SceneValue s : result.scenes_values) {

                RemoteKeyEntry keyEntry = new RemoteKeyEntry();
                keyEntry.key = s.key;
                keyEntry.gatewayId = gateway.getId();
                keyEntry.remoteId = s.id;
                sceneKeys.add(keyEntry);

                Scene scene = ApplicationDataService.getInstance().getSceneByKey(s.key);

                if(scene == null) {
                    scene = new Scene();
                    scene.setKey(s.key);
                    scene.setHidden(false);
                    ApplicationDataService.getInstance().insertScene(scene);
                }
                scene.setSite(ApplicationDataService.getInstance().getActiveSite());

                scene.setTitle(s.description);
                scene.setSymbol(s.icon);
                ApplicationDataService.getInstance().updateScene(scene);

                for (FellerScenesWebService.ResultScene r : s.scene) {
                    if (r.bdy != null && r.bdy.datapoints_values != null) {
                        List<KnxDatapointHelper.KnxDataPoint> datapoints = new ArrayList<>();
                        for (FellerScenesWebService.DatapointValue d : r.bdy.datapoints_values) {
                            // Scene datapoints carry only id and value, with no format and a
                            // length of 0.
                            KnxDatapointHelper.KnxDataPoint datapoint = new KnxDatapointHelper.KnxDataPoint(d.id, null, 0,
                                    d.value);
                            datapoints.add(datapoint);
                        }
                        List<Action> actions = KnxDatapointHelper.actionsForDatapoints(datapoints, gateway, false);
                        for (Action action : actions) {
                            action.setScene(scene);
                            action.setKey(s.id);
                            ApplicationDataService.getInstance().insertAction(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one scene web service per gateway holding a switch of the scene, and collects the
     * datapoint values of every action on that gateway into its single ResultScene. Post or put is
     * chosen from the first action seen for each gateway. On success, the id the gateway returns
     * is written into every action of the scene on that gateway. Sync info 21 follows when the
     * batch ends, whatever its outcome.
     */
    @Override
    public void requestUpdateScene(final Scene scene) {
        List<WebService> sceneWebServices = new ArrayList<>();
        for(Action action: ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
            Switch sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(sw.getGatewayId());
            FellerScenesWebService aWebService = null;
            // A gateway's service is found again by comparing its host with the gateway's URL.
            for(WebService ws: sceneWebServices) {
                if(ws.host.equals(gateway.getUrl())) {
                    aWebService = (FellerScenesWebService)ws;
                    break;
                }
            }
            if(aWebService == null) {
                aWebService = new FellerScenesWebService(gateway.getUrl(), gateway.getSerialNumber());
                if(scene.getKey() == null) {
                    // A scene without a key is given a random 8-character key. It is posted as a
                    // new scene to a gateway whose action has no remote id yet, and updated in
                    // place under that id otherwise.
                    scene.setKey(StringUtils.randomString(8));
                }
                if(action.getKey() == null) {
                    aWebService.variant = FellerScenesWebService.Variant.postScenes;
                } else {
                    aWebService.key = scene.getKey();
                    aWebService.variant = FellerScenesWebService.Variant.putScenesId;
                    aWebService.sceneId = action.getKey();
                }
                aWebService.request = new FellerScenesWebService.SceneValue();
                aWebService.request.description = scene.getTitle();
                aWebService.request.icon = scene.getSymbol();
                aWebService.request.scene = new ArrayList<>();
                aWebService.request.key = scene.getKey();
                // The body holds one ResultScene with command 3 on the datapoint values path;
                // later actions on the same gateway append to its list.
                FellerScenesWebService.ResultScene resultScene = new FellerScenesWebService.ResultScene();
                resultScene.pth = "/rest/datapoints/values";
                resultScene.bdy = new FellerScenesWebService.ResultBody();
                resultScene.bdy.command = 3;
                resultScene.bdy.datapoints_values = new ArrayList<>();
                aWebService.request.scene.add(resultScene);
                final FellerScenesWebService finalScenesWebService = aWebService;
                aWebService.listener = new WebServiceListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onCompletion(boolean success, Error error) {
                                if (success) {
                                    // copy the new id into every action of this gateway
                                    for (Action a : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
                                        if (a.getActionObject().getGatewayId() == gateway.getId()) {
                                            a.setKey(finalScenesWebService.status.data.id);
                                            ApplicationDataService.getInstance().updateAction(a);
                                        }
                                    }
                                }
                            }
                };
                sceneWebServices.add(aWebService);
            }
            // Each action adds all its datapoints, whether its gateway's service was just created
            // or found above.
            FellerScenesWebService.ResultScene resultScene = aWebService.request.scene.get(0);
            List<KnxDatapointHelper.KnxDataPoint> datapoints = KnxDatapointHelper.datapointsForAction(action);
            for(KnxDatapointHelper.KnxDataPoint p: datapoints) {
                FellerScenesWebService.DatapointValue v = new FellerScenesWebService.DatapointValue();
                v.id = p.datapoint;
                v.value = p.value;
                resultScene.bdy.datapoints_values.add(v);
            }
        }
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        batch.addAll(sceneWebServices);
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        });
    }

    /**
     * Sends one run request per gateway holding a switch of the scene, with the remote scene id of
     * the first action found on that gateway. Gateways are deduplicated with contains, so this
     * relies on Gateway's equals; a scene without actions sends nothing.
     */
    @Override
    public void requestRunScene(final Scene scene) {
        List<Gateway> handledGateway = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for(Action action: ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
            Switch sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(sw.getGatewayId());
            if(!handledGateway.contains(gateway)) {
                FellerScenesWebService aWebService = new FellerScenesWebService(gateway.getUrl(), gateway.getSerialNumber());
                aWebService.variant = FellerScenesWebService.Variant.getScenesIdRun;
                aWebService.sceneId = action.getKey();
                batch.add(aWebService);
                handledGateway.add(gateway);
            }
        }
        if(batch.getWebServices().size() > 0) {
            webServices.addBatch(batch, new CompletionListener() {
                @Override
                public void onCompletion(boolean success, Error error) {
                    // nothing
                }
            });
        }
    }


    /**
     * Sends one delete request per gateway holding a switch of the scene, using the first action's
     * remote id on each; the local scene and actions are not touched here.
     */
    @Override
    public void requestDeleteScene(final Scene scene) {
        List<Gateway> handledGateway = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for(Action action: ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
            Switch sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(sw.getGatewayId());
            if(!handledGateway.contains(gateway)) {
                FellerScenesWebService aWebService = new FellerScenesWebService(gateway.getUrl(), gateway.getSerialNumber());
                aWebService.variant = FellerScenesWebService.Variant.deleteScenesId;
                aWebService.sceneId = action.getKey();
                batch.add(aWebService);
                handledGateway.add(gateway);
            }
        }
        if(batch.getWebServices().size() > 0) {
            webServices.addBatch(batch, new CompletionListener() {
                @Override
                public void onCompletion(boolean success, Error error) {
                    // nothing
                }
            });
        }
    }

    /**
     * Sends timers for one scheduler, or for every scheduler of the active site when null is
     * passed, to each v2 gateway holding at least one of the scheduler's switches. With
     * onlyOnValue and a known remote key only the on state is put; otherwise each event becomes
     * its own timer, posted or put as described below. Sync info 21 follows when the batch ends.
     */
    @Override
    public void requestUpdateScheduler(final Scheduler theScheduler, boolean onlyOnValue) {
        List<Scheduler> schedulers = null;

        if(theScheduler != null) {
            schedulers = new ArrayList<>(1);
            schedulers.add(theScheduler);
        } else if(ApplicationDataService.getInstance().getActiveSite() != null) {
            schedulers = ApplicationDataService.getInstance().getAvailableSchedulers(ApplicationDataService.getInstance().getActiveSiteId());
        }

        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();

        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
            if(gateway.isV2()) {

                for (final Scheduler scheduler : schedulers) {
                    String originalKey = null;
                    boolean onGateway = false;
                    // Only the key of the last scheduler action on this gateway survives this loop.
                    // A timer goes only to the gateways that hold its consumers.
                    for (SchedulerAction action : scheduler.getActions()) {
                        if (ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId()).getGatewayId() == gateway.getId()) {
                            originalKey = action.getKey();
                            onGateway = true;
                        }
                    }
                    if (!onGateway) {
                        continue;
                    }
                    if (onlyOnValue && originalKey != null) {
                        FellerTimersWebService timersWebService = new FellerTimersWebService(gateway.getUrl(), gateway.getSerialNumber());
                        timersWebService.timerId = originalKey;
                        // originalKey is non-null on this path, so the variant is always
                        // putTimersId.
                        timersWebService.variant = timersWebService.timerId == null ? FellerTimersWebService.Variant.postTimers : FellerTimersWebService.Variant.putTimersId;
                        timersWebService.on = scheduler.isEnabled();
                        batch.add(timersWebService);
                    } else {


                        List<SchedulerEvent> events = scheduler.getEvents();
                        String[] weekDays = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
                        StringBuilder days = new StringBuilder();
                        int daysAsInt = scheduler.getDays();
                        String dayCount = "";
                        // Bit i of the mask selects weekDays[i], Monday being bit 0. Example: days
                        // 21 = 1 + 4 + 16 sets bits 0, 2 and 4 and gives "Mon,Wed,Fri".
                        for (int i = 0; i < 7; i++) {
                            if ((daysAsInt & (1 << i)) > 0) {
                                days.append(dayCount + weekDays[i]);
                                dayCount = ",";
                            }
                        }

                        // Every event of the scheduler becomes one timer carrying the scheduler
                        // key and the event key, sharing the same day string.
                        for (final SchedulerEvent event : events) {
                            FellerTimersWebService timersWebService = new FellerTimersWebService(gateway.getUrl(), gateway.getSerialNumber());

                            // check if there exists an already existing key
                            for (RemoteKeyEntry e : schedulerKeys) {
                                if (e.event != null && e.event.equals(event.getKey()) && e.gatewayId == gateway.getId()) {
                                    timersWebService.timerId = e.remoteId;
                                    break;
                                }
                            }
                            // A remote id found in schedulerKeys for this event and gateway turns
                            // the request into a put to that timer; without one a new timer is
                            // posted.
                            timersWebService.variant = timersWebService.timerId == null ? FellerTimersWebService.Variant.postTimers : FellerTimersWebService.Variant.putTimersId;

                            FellerTimersWebService.RequestTimer timer = new FellerTimersWebService.RequestTimer();
                            timer.key = scheduler.getKey();
                            timer.event = event.getKey();
                            timer.configuration = new FellerTimersWebService.ResultConfiguration();
                            timer.configuration.trigger = new FellerTimersWebService.ResultTrigger();
                            timer.configuration.trigger.every = days.toString();
                            // Two digits each, for example 7 hours and 5 minutes give "07:05".
                            timer.configuration.trigger.at = String.format("%02d:%02d", event.getSwitchTimeHours(), event.getSwitchTimeMinutes());

                            List<FellerTimersWebService.ResultJob> resultJobs = new ArrayList<>();
                            FellerTimersWebService.ResultParameter resultParameter = new FellerTimersWebService.ResultParameter();
                            resultParameter.values = new ArrayList<>();

                            // from the scene get all actions
                            Scene scene = ApplicationDataService.getInstance().getSceneById(event.getSceneId());
                            // Only datapoints of switches on this gateway go into the job; an
                            // event whose scene cannot be found is sent with an empty job list.
                            if (scene != null) {
                                for (Action action : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
                                    if (action.getActionObject().getGatewayId() != gateway.getId()) {
                                        continue; // another gateway's consumer
                                    }
                                    List<KnxDatapointHelper.KnxDataPoint> datapoints = KnxDatapointHelper.datapointsForAction(action);
                                    for (KnxDatapointHelper.KnxDataPoint p : datapoints) {
                                        FellerScenesWebService.DatapointValue v = new FellerScenesWebService.DatapointValue();
                                        v.id = p.datapoint;
                                        v.value = p.value;
                                        resultParameter.values.add(v);
                                    }
                                }
                                FellerTimersWebService.ResultJob job = new FellerTimersWebService.ResultJob();
                                job.call = "set_datapoints";
                                job.parameters = resultParameter;
                                resultJobs.add(job);
                            }
                            timer.configuration.jobs = resultJobs;
                            final FellerTimersWebService finalTimersWebService = timersWebService;
                            timersWebService.request = timer;
                            timersWebService.listener = new WebServiceListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onCompletion(boolean success, Error error) {
                                    if (success && finalTimersWebService.variant == FellerTimersWebService.Variant.postTimers && finalTimersWebService.status != null && finalTimersWebService.status.data != null) {
                                        // keep the new timer's id, so that an edit puts to it
                                        RemoteKeyEntry keyEntry = new RemoteKeyEntry();
                                        keyEntry.key = scheduler.getKey();
                                        keyEntry.event = event.getKey();
                                        keyEntry.gatewayId = gateway.getId();
                                        keyEntry.remoteId = finalTimersWebService.status.data.id;
                                        schedulerKeys.add(keyEntry);
                                    }
                                    if (success) {
                                        // copy the new id into every action
                                        for (SchedulerAction a : scheduler.getActions()) {
                                            // Actions of switches on other gateways keep their own
                                            // timer ids.
                                            if (ApplicationDataService.getInstance().getSwitchById(a.getActionObjectId()).getGatewayId() == gateway.getId() && finalTimersWebService.status != null && finalTimersWebService.status.data != null) {
                                                // only set for his gateway
                                                a.setKey(finalTimersWebService.status.data.id);
                                                ApplicationDataService.getInstance().updateSchedulerAction(a);
                                            }
                                        }
                                    }
                                }
                            };
                            batch.add(timersWebService);
                        }
                    }
                }
            }
        }

        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        });
    }

    /**
     * Switches every scheduler of the active site on when mode is above 0 and off otherwise, by
     * putting the on state to each timer id found in the scheduler's actions on each v2 gateway.
     * Gateways where no action has a remote key get no request; enabled is set on the loaded
     * scheduler objects only. Demo sites and no active site return at once.
     */
    @Override
    public void requestSchedulerMode(int mode) {
        Site site = ApplicationDataService.getInstance().getActiveSite();
        if(site == null || site.isDemoSite())
            return;

        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(site)) {
            if(gateway.isV2()) {
                for (final Scheduler scheduler : ApplicationDataService.getInstance().getAvailableSchedulers(site.getId())) {
                    String originalKey = null;
                    for (SchedulerAction action : scheduler.getActions()) {
                        if (ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId()).getGatewayId() == gateway.getId()) {
                            originalKey = action.getKey(); // its timer on this gateway
                        }
                    }
                    if(originalKey != null) {
                        scheduler.setEnabled(mode > 0);
                        FellerTimersWebService timersWebService = new FellerTimersWebService(gateway.getUrl(), gateway.getSerialNumber());
                        timersWebService.variant = FellerTimersWebService.Variant.putTimersId;
                        timersWebService.timerId = originalKey;
                        timersWebService.on = scheduler.isEnabled();
                        batch.add(timersWebService);
                    }
                }
            }
        }

        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(21, context);
            }
        });
    }


    /**
     * Demo sites only get sync info 3 after one second. Otherwise every v2 gateway of the site is
     * asked for its timers; the first successful reply deletes the site's schedulers and empties
     * schedulerKeys, then each reply is parsed. A failing gateway only logs, and when all fail the
     * stored schedulers stay.
     */
    @Override
    public void requestGetAllSchedulers(final Site site) {
        if(site.isDemoSite())
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
                }
            }, 1000);
            return;
        }

        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        final boolean[] cleared = {false};
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(site)) {
            if(gateway.isV2()) {
                final FellerTimersWebService timersWebService = new FellerTimersWebService(gateway.getUrl(), gateway.getSerialNumber());
                timersWebService.variant = FellerTimersWebService.Variant.getTimersValues;
                timersWebService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if(success) {
                            // the site's schedulers and their keys are cleared once, before the first gateway's reply is read
                            if(!cleared[0]) {
                                for(Scheduler scheduler: ApplicationDataService.getInstance().getAvailableSchedulers(site.getId())) {
                                    ApplicationDataService.getInstance().deleteScheduler(scheduler);
                                }
                                schedulerKeys = new ArrayList<>();
                            }
                            cleared[0] = true;
                            parseSchedulerData(timersWebService.result, gateway);
                        } else
                            Log.i(CommonApplication.LOG_TAG, "FellerTimersWebService failed");
                    }
                };
                batch.add(timersWebService);
            }
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }

    /**
     * Builds schedulers from one gateway's timers. Each timer is matched to a scheduler of the
     * active site by key, or a new one is inserted with a fixed symbol and the localized default
     * title; its remote id goes into schedulerKeys. The set_datapoints jobs become actions in a
     * fresh scene, and the trigger gives the event time and the day mask.
     */
    private final void parseSchedulerData(final FellerTimersWebService.Result result, Gateway gateway) {
        if(result.timers_values != null) {
            long siteId = ApplicationDataService.getInstance().getActiveSite().getId();
            for(FellerTimersWebService.ResultTimer timer : result.timers_values) {
                Scheduler scheduler = null;
                for(Scheduler s: ApplicationDataService.getInstance().getAvailableSchedulers(siteId)) {
                    if(s.getKey() != null && s.getKey().equals(timer.key)) {
                        scheduler = s;
                        break;
                    }
                }
                if(scheduler == null) {
                    scheduler = new Scheduler();
                    scheduler.setKey(timer.key);
                    scheduler.setSiteId(siteId);
                    scheduler.setSymbol("1651_Zeitschaltuhr");
                    scheduler.setTitle(context.getString(R.string.str_scheduler));
                    ApplicationDataService.getInstance().insertScheduler(scheduler);
                }

                RemoteKeyEntry keyEntry = new RemoteKeyEntry();
                keyEntry.key = timer.key;
                keyEntry.event = timer.event;
                keyEntry.gatewayId = gateway.getId();
                keyEntry.remoteId = timer.id;
                schedulerKeys.add(keyEntry);


                // Each timer sets the enabled state, so for a scheduler spread over several timers
                // the last one parsed decides.
                scheduler.setEnabled(timer.value);
                scheduler.setHidden(false);
                // a scheduler works with a scene
                Scene onScene = new Scene();
                ApplicationDataService.getInstance().insertScene(onScene);

                // The set keeps one scheduler action per switch even when several datapoints of
                // the timer map to the same switch.
                Set<Long> handledSwitches = new HashSet<>();
                for(FellerTimersWebService.ResultJob job: timer.configuration.jobs) {
                    if (job.call.equals("set_datapoints")) {
                        List<FellerScenesWebService.DatapointValue> values = job.parameters.values;
                        List<KnxDatapointHelper.KnxDataPoint> datapoints = new ArrayList<>();
                        for (FellerScenesWebService.DatapointValue value : values) {
                            KnxDatapointHelper.KnxDataPoint datapoint = new KnxDatapointHelper.KnxDataPoint(value.id, "", 0,  value.value);
                            datapoints.add(datapoint);
                        }
                        List<Action> actions = KnxDatapointHelper.actionsForDatapoints(datapoints, gateway, false);
                        for (Action action : actions) {
                            action.setSceneId(onScene.getId());
                            action.setActive(1);
                            ApplicationDataService.getInstance().insertAction(action);
                            handledSwitches.add(action.getActionObjectId());
                        }
                    }
                }
                for(long objectId: handledSwitches) {
                    SchedulerAction schedulerAction = new SchedulerAction();
                    schedulerAction.setActionObjectId(objectId);
                    schedulerAction.setSchedulerId(scheduler.getId());
                    schedulerAction.setActive(true);
                    // Every scheduler action gets this timer's remote id, which the mode, update
                    // and delete requests send back to its gateway.
                    schedulerAction.setKey(timer.id);
                    ApplicationDataService.getInstance().insertSchedulerAction(schedulerAction);
                }

                String days = timer.configuration.trigger.every;
                // The time must split at ':' into exactly two parts; any other shape skips the
                // event, the day mask and the scheduler update for this timer.
                String[] rdayAt = TextUtils.split(timer.configuration.trigger.at, ":");
                if (rdayAt.length == 2) {
                    int hours = Integer.parseInt(rdayAt[0]);
                    int minutes = Integer.parseInt(rdayAt[1]);

                    SchedulerEvent schedulerEvent = null;
                    // Depending on CommonApplication's check, an existing event of the scheduler
                    // is matched either by hours and minutes or by event key.
                    if (CommonApplication.isZeptrion()) {
                        for (SchedulerEvent s : ApplicationDataService.getInstance().getSchedulerEvents(scheduler)) {
                            if (s.getSwitchTimeHours() == hours && s.getSwitchTimeMinutes() == minutes) {
                                schedulerEvent = s;
                                break;
                            }
                        }
                    } else {
                        for (SchedulerEvent s : ApplicationDataService.getInstance().getSchedulerEvents(scheduler)) {
                            if (s.getKey() != null && s.getKey().equals(timer.event)) {
                                schedulerEvent = s;
                                break;
                            }
                        }
                    }
                    // A new event points at this timer's scene, so the reassignment below leaves
                    // its actions where they are.
                    if (schedulerEvent == null) {
                        schedulerEvent = new SchedulerEvent();
                        schedulerEvent.setKey(timer.event);
                        schedulerEvent.setSwitchTimeHours(hours);
                        schedulerEvent.setSwitchTimeMinutes(minutes);
                        schedulerEvent.setSchedulerId(scheduler.getId());
                        schedulerEvent.setSceneId(onScene.getId());
                        schedulerEvent.setCommand(2);
                        ApplicationDataService.getInstance().insertSchedulerEvent(schedulerEvent);
                    }
                    if (schedulerEvent.getSceneId() > 0) {
                        // read from another gateway already: its scene takes this gateway's actions too
                        for (Action action : ApplicationDataService.getInstance().getActionsForScene(onScene.getId())) {
                            action.setSceneId(schedulerEvent.getSceneId());
                            ApplicationDataService.getInstance().updateAction(action);
                        }
                    } else {
                        schedulerEvent.setSceneId(onScene.getId());
                    }
                    schedulerEvent.setCommand(2);

                    // Each day name adds its bit, the inverse of the encoding in
                    // requestUpdateScheduler. Example: "Mon,Wed,Fri" gives 1 + 4 + 16 = 21;
                    // unknown names add 0.
                    String[] daysOfWeek = TextUtils.split(days, ",");
                    int day_flags = 0;
                    for (String day : daysOfWeek) {
                        day_flags += (day.equals("Mon") ? 1 : 0);
                        day_flags += (day.equals("Tue") ? 2 : 0);
                        day_flags += (day.equals("Wed") ? 4 : 0);
                        day_flags += (day.equals("Thu") ? 8 : 0);
                        day_flags += (day.equals("Fri") ? 16 : 0);
                        day_flags += (day.equals("Sat") ? 32 : 0);
                        day_flags += (day.equals("Sun") ? 64 : 0);
                    }
                    scheduler.setDays(day_flags);
                    ApplicationDataService.getInstance().updateScheduler(scheduler);
                }
            }
        }
    }

    /**
     * Sends one delete per distinct pair of gateway serial number and remote timer id found in the
     * scheduler's actions, so several switches sharing a timer on one gateway cause a single
     * request. Local records are not removed here.
     */
    @Override
    public void requestDeleteScheduler(final Scheduler scheduler) {
        List<String> handledSchedulerKeys = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for(SchedulerAction action: ApplicationDataService.getInstance().getAvailableSchedulerActions(scheduler, null)) {
            Switch sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(sw.getGatewayId());
            if(!handledSchedulerKeys.contains(gateway.getSerialNumber() + ":" + action.getKey())) {
                FellerTimersWebService aWebService = new FellerTimersWebService(gateway.getUrl(), gateway.getSerialNumber());
                aWebService.variant = FellerTimersWebService.Variant.deleteTimersId;
                aWebService.timerId = action.getKey();
                batch.add(aWebService);
                handledSchedulerKeys.add(gateway.getSerialNumber() + ":" + action.getKey());
            }
        }
        if(batch.getWebServices().size() > 0) {
            webServices.addBatch(batch, new CompletionListener() {
                @Override
                public void onCompletion(boolean success, Error error) {
                    // nothing
                }
            });
        }
    }

    /**
     * A demo site gets sync info 24 with two empty lists after one second. Otherwise each v2
     * gateway of the site gets a programming request with the given on state, plus ntm 60 when
     * switching on, and each reply sorts its gateway id, cast to int, into the success or failure
     * list.
     */
    @Override
    public void requestSmartButtonProgram(final Site site, final boolean on) {
        if (site.isDemoSite()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContextUtils.sendLocalBroadcastForSyncInfo(24, new ArrayList<Integer>(), new ArrayList<Integer>(), context);
                }
            }, 1000);
            return;
        }

        final ArrayList<Integer> successGateways = new ArrayList<>();
        final ArrayList<Integer> failGateways = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(site)) {
            if(gateway.isV2()) {
                final FellerSmartbtPrgmWebService webService = new FellerSmartbtPrgmWebService(gateway.getUrl(), gateway.getSerialNumber());
                webService.on = on;
                if(on)
                    webService.ntm = 60;
                webService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if (success) {
                            Log.i(CommonApplication.LOG_TAG, "FellerSmartbtPrgmWebService successful, result " + webService.result);
                            successGateways.add((int) gateway.getId());
                        } else {
                            Log.i(CommonApplication.LOG_TAG, "FellerSmartbtPrgmWebService failed");
                            failGateways.add((int) gateway.getId());
                        }
                    }
                };
                batch.add(webService);
            }
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                // do nothing if we're disabling a gateway
                if(on) {
                    ContextUtils.sendLocalBroadcastForSyncInfo(24, successGateways, failGateways, context);
                }
            }
        });
    }

    /**
     * Queries every listed gateway that still exists; ids not found are skipped and appear in
     * neither list. A successful reply adds the id to the success list, and after the batch sync
     * info 25 carries both lists.
     */
    @Override
    public void requestSmartButtonNotification(List<Integer> gatewayIds) {
        final ArrayList<Integer> successGateways = new ArrayList<>();
        final ArrayList<Integer> failGateways = new ArrayList<>();
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (int gatewayId : gatewayIds) {
            final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
            if(gateway != null) {
                final FellerSmartbtPrgnWebService webService = new FellerSmartbtPrgnWebService(gateway.getUrl(), gateway.getSerialNumber());
                webService.listener = new WebServiceListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCompletion(boolean success, Error error) {
                        if (success) {
                            Log.i(CommonApplication.LOG_TAG, "FellerSmartbtPrgnWebService successful, result " + webService.result);
                            successGateways.add((int) gateway.getId());
                            if(webService.result.prg != null) {
                                // only notify when the response contains a program
                                ContextUtils.sendLocalBroadcastForSyncInfo(25, Entity.GATEWAY.getValue(), gateway.getId(), context);
                            }
                        } else {
                            Log.i(CommonApplication.LOG_TAG, "FellerSmartbtPrgnWebService failed");
                            failGateways.add((int) gateway.getId());
                        }
                    }
                };
                batch.add(webService);
            }
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ContextUtils.sendLocalBroadcastForSyncInfo(25, successGateways, failGateways, context);
            }
        });
    }

    /**
     * Sends one store request to the given gateway, holding one ResultScene for each action of the
     * scene whose switch is on that gateway, each with that action's datapoint values. Sync info
     * 26 reports the gateway in the success or failure list according to the batch result.
     */
    @Override
    public void requestSmartButtonStore(final Gateway smartButtonGateway, Scene scene) {
        final FellerSmartbtPrgsWebService webService = new FellerSmartbtPrgsWebService(smartButtonGateway.getUrl(), smartButtonGateway.getSerialNumber());
        webService.request = new ArrayList<>();
        for (Action action : ApplicationDataService.getInstance().getActionsForScene(scene.getId())) {
            Switch sw = ApplicationDataService.getInstance().getSwitchById(action.getActionObjectId());
            Gateway gateway = ApplicationDataService.getInstance().getGatewayById(sw.getGatewayId());
            if(gateway.getId() == smartButtonGateway.getId()) {

                List<KnxDatapointHelper.KnxDataPoint> datapoints = KnxDatapointHelper.datapointsForAction(action);
                for(KnxDatapointHelper.KnxDataPoint d: datapoints) {
                }

                FellerScenesWebService.ResultScene resultScene = new FellerScenesWebService.ResultScene();
                resultScene.pth = "/rest/datapoints/values";
                resultScene.bdy = new FellerScenesWebService.ResultBody();
                resultScene.bdy.command = 3;
                resultScene.bdy.datapoints_values = new ArrayList<>();
                for (KnxDatapointHelper.KnxDataPoint p : KnxDatapointHelper.datapointsForAction(action)) {
                    FellerScenesWebService.DatapointValue v = new FellerScenesWebService.DatapointValue();
                    v.id = p.datapoint;
                    v.value = p.value;
                    resultScene.bdy.datapoints_values.add(v);
                }
                webService.request.add(resultScene);
            }
        }

        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        batch.add(webService);
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                ArrayList<Integer> successGateways = new ArrayList<>();
                ArrayList<Integer> failGateways = new ArrayList<>();
                if (success) {
                    successGateways.add((int) smartButtonGateway.getId());
                }  else {
                    failGateways.add((int) smartButtonGateway.getId());
                }
                ContextUtils.sendLocalBroadcastForSyncInfo(26, successGateways, failGateways, context);
            }
        });
    }

    /**
     * Reads the recording state of every gateway of the active site, then sets the site's
     * simulation mode to 1 only when no gateway loaded again at the end reports not recording,
     * else 0, and sends sync info 3. With no gateways nothing clears the flag, so the mode becomes
     * 1.
     */
    public void refreshPresence() {
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
            final FellerGhostWebService webService = new FellerGhostWebService(gateway.getUrl(), gateway.getSerialNumber());
            webService.variant = FellerGhostWebService.Variant.getGhost;
            webService.listener = new WebServiceListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompletion(boolean success, Error error) {
                    gateway.setRecording(webService.result.recording);
                }
            };
            batch.add(webService);
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                boolean isRecording = true;
                for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                    if(!gateway.isRecording())
                        isRecording = false;
                }
                ApplicationDataService.getInstance().getActiveSite().setSimulationMode(isRecording ? 1 : 0);
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }

    /**
     * Puts the recording state to every gateway of the active site; each completion sets the
     * gateway's flag to the requested value whether the request succeeded or not.
     */
    @Override
    public void requestUpdatePresence(final boolean on) {
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        for (final Gateway gateway : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
            final FellerGhostWebService webService = new FellerGhostWebService(gateway.getUrl(), gateway.getSerialNumber());
            webService.variant = FellerGhostWebService.Variant.putGhost;
            webService.listener = new WebServiceListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCompletion(boolean success, Error error) {
                    gateway.setRecording(on);
                }
            };
            webService.recording = on;
            batch.add(webService);
        }
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
            }
        });
    }

    /**
     * Reads the gateway's system time; when the batch ends, its local time is set on the given
     * gateway object and sync info 3 is sent.
     */
    public void requestSystemTime(final Gateway gateway) {
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        final FellerSystemTimeWebService webService = new FellerSystemTimeWebService(gateway.getUrl(), gateway.getSerialNumber());
        batch.add(webService);
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                gateway.setDate(webService.result.local);
                ContextUtils.sendLocalBroadcastForSyncInfo(3, context);
            }
        });
    }


    /**
     * Queues upload, login and restart services for the gateway in one batch, added in that order.
     * A successful login stores its token in the shared web services' preferences for that host.
     * Returns true as soon as the batch is queued, before any of it has run.
     */
    @Override
    public boolean requestUpdateFirmwareForGateway(final Gateway gateway) {
        WebServices.WebServicesBatch batch = new WebServices.WebServicesBatch();
        final UploadWebService uploadWebServices = new UploadWebService(gateway.getUrl(), gateway.getSerialNumber());
        batch.add(uploadWebServices);
        final LoginWebService loginWebService = new LoginWebService(gateway.getUrl(), gateway.getSerialNumber());
        loginWebService.listener = new WebServiceListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCompletion(boolean success, Error error) {
                if(success) {
                    SynchronizationManager.sharedInstance().getWebServices().hostPrefs.get(loginWebService.host).token = loginWebService.result.token;
                }
            }
        };
        loginWebService.method = "POST";
        batch.add(loginWebService);

        RestartWebService restartWebService = new RestartWebService(gateway.getUrl(), gateway.getSerialNumber());
        batch.add(restartWebService);
        webServices.addBatch(batch, new CompletionListener() {
            @Override
            public void onCompletion(boolean success, Error error) {
                Log.e("xxx", "Upload and restart finished");
            }
        });
        return true;
    }

    /**
     * Returns the first queued action for the switch id, or null.
     */
    private Action actionInReceiveQueueForSwitch(Switch aSwitch) {
        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                for (Action action : receiveQueue) {
                    if (action.getActionObjectId() == aSwitch.getId()) {
                        return action;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes every queued action for the switch, so its next incoming value is judged afresh
     * against the new command time.
     */
    private void receiveActionQueueRemoveItemsForSwitch(Switch aSwitch) {
        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                Iterator<Action> iterator = receiveQueue.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getActionObjectId() == aSwitch.getId()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Applies every queued action whose wait is over and schedules one re-check for the earliest
     * remaining one. An action is due when its receive time is 0 or at least
     * INDICATION_DEBOUNCE_TIME in the past; a due action with a switch updates it, leaves the
     * queue, is stored and announced. Returns whether any action was due.
     */
    private boolean checkReceiveActionQueue() {
        nextAction = null;
        boolean didUpdateSwitch = false;

        long now = System.currentTimeMillis();
        if (checkReceiveActionQueueHandler != null) {
            // All callbacks of the handler are removed first, so at most one re-check is pending
            // at a time.
            checkReceiveActionQueueHandler.removeCallbacksAndMessages(null);
        }

        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                Iterator<Action> iterator = receiveQueue.iterator();
                while (iterator.hasNext()) {
                    Action action = iterator.next();
                    // debounce time has elapsed, apply the action
                    if (action.getDateReceived() == 0 || (action.getDateReceived() - now) <= -INDICATION_DEBOUNCE_TIME) {
                        Switch aSwitch = action.getActionObject();
                        if (aSwitch != null) {
                            aSwitch.setTargetValue(action.getTargetValue());
                            aSwitch.setTargetValue2(action.getTargetValue2());
                            aSwitch.setPosition(action.getPosition());
                            aSwitch.setCommand(action.getCommand());
                            iterator.remove();
                            ApplicationDataService.getInstance().updateSwitch(aSwitch);
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", Entity.SWITCH.getValue(), action.getActionObjectId(), context);
                        }
                        didUpdateSwitch = true;
                    } else {
                        // next action is the one with the smallest date received in the future
                        if ( nextAction == null || ((action.getDateReceived() - nextAction.getDateReceived()) < 0)) {
                            nextAction = action;
                        }
                    }
                }
            }
        }

        if (nextAction != null) {
            if (checkReceiveActionQueueHandler == null) {
                checkReceiveActionQueueHandler = new Handler(Looper.getMainLooper());
            }
            // Example: the earliest pending action received at t = 5000 with now at t = 6000 gives
            // 5000 - 6000 + 2000 = 1000 ms.
            long delay = nextAction.getDateReceived() - now + INDICATION_DEBOUNCE_TIME;
            checkReceiveActionQueueHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkReceiveActionQueue();
                }
            }, delay);
        }

        return didUpdateSwitch;
    }

    /**
     * Adds the action unless the list already contains it, then checks at once so that due actions
     * are applied and the re-check timer is set.
     */
    private void receiveQueueAddAction(Action action) {
        synchronized (receiveQueue) {
            if (receiveQueue.size() == 0) {
                nextAction = action;
            }
            if (!receiveQueue.contains(action)) {
                receiveQueue.add(action);
            }
        }
        checkReceiveActionQueue();
    }

    /**
     * Fixed firmware version reported as current; alertWhenFirmwareVersionOlderThan returns the
     * same string.
     */
    @Override
    public String currentFirmwareVersion() {
        return "1.5.4";
    }

    @Override
    public String alertWhenFirmwareVersionOlderThan() {
        return "1.5.4";
    }
}
