/*
 * Syncs one Zeptrion gateway's network info, channel descriptions and channel states into the
 * local data store, and then keeps polling for state changes. run() executes on a worker thread
 * and does the blocking HTTP fetches there. It posts the XML results to the main looper, where the
 * parse methods update gateways, rooms and switches and send local broadcasts. When an indication
 * session is requested, the client registers itself in a static per-gateway registry and loops
 * until stopped. Other code can stop every client or ask whether a gateway has one through the
 * static methods.
 */
package ch.feller.common.communication.zeptrion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.discovery.callbacks.DiscoveryDataReceivedCallback;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.JsonUtils;
import ch.feller.common.utils.data.XmlUtils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client for the communication with a Zeptrion Base Station
 */
public class ZeptrionClient implements Runnable {
    /**
     * Registry of clients that are running an indication session, keyed by gateway id; every read
     * and write of it is done while holding the map's own monitor.
     */
    private static final Map<Long, ZeptrionClient> CLIENTS = new HashMap<Long, ZeptrionClient>();
    /**
     * Called once on the main thread after the initial fetch, with both arguments null, whether
     * the fetch succeeded or threw an IOException.
     */
    private DiscoveryDataReceivedCallback callback = null;
    private long gatewayId;
    private ZeptrionSynchronizationManager service = null;
    private boolean shouldLoadStatic = true;
    private boolean shouldLoadDynamic = true;
    /**
     * Can be cleared by run() when another running client for the same gateway is reused instead.
     */
    private boolean shouldStartIndication = true;
    /**
     * Set by stop() from other threads and by the polling loop itself; the loop checks it before
     * each poll and before each sleep.
     */
    private boolean shouldStop = false;
    /**
     * True only between registering in CLIENTS and unregistering; another client for the same
     * gateway reads it to decide whether to reuse this session.
     */
    private boolean running = false;
    /**
     * Counts consecutive failed polls; it is reset to zero before the session starts and after
     * each successful poll.
     */
    int retryCount;

    /**
     * Constructor
     *
     * @param gatewayId      Id of the gateway
     * @param service        Synchronization manager
     * @param loadStatic     Should get static data
     * @param loadDynamic    Should get dynamic data
     * @param startIndication Should start an indication session
     * @param callback       Callback invoked once data was received
     */
    public ZeptrionClient(long gatewayId,
                          ZeptrionSynchronizationManager service,
                          boolean loadStatic,
                          boolean loadDynamic,
                          boolean startIndication,
                          DiscoveryDataReceivedCallback callback) {
        // The flags are fixed for the client's lifetime, except shouldStartIndication, which run()
        // may clear.
        this.callback = callback;
        this.gatewayId = gatewayId;
        this.service = service;
        this.shouldLoadStatic = loadStatic;
        this.shouldLoadDynamic = loadDynamic;
        this.shouldStartIndication = startIndication;
        this.shouldStop = false;
    }

    /**
     * Stops all active clients
     */
    public static void stopAllClients() {
        // Only sets each client's stop flag; each client leaves its loop at its next check and
        // removes itself from CLIENTS under this same lock, so the map is never changed during
        // this iteration.
        synchronized (CLIENTS) {
            for (Long clientKey : CLIENTS.keySet()) {
                CLIENTS.get(clientKey).stop();
            }
        }
    }

    /**
     * Returns if there is active client for the given gateway id
     * @param gatewayId Id of the gateway
     * @return There is an active client for the given gateway id
     */
    public static boolean indicationsActiveForGatewayId(long gatewayId) {
        // A client can still be registered while it has already been flagged to stop, so the flag
        // is checked as well as presence in the map.
        synchronized (CLIENTS) {
            ZeptrionClient client = CLIENTS.get(gatewayId);
            if (client != null) {
                return !client.shouldStop();
            }
            return false;
        }
    }

    /**
     * Parse network settings from net info data
     *
     * @param xmlString The net info xml string
     * @param gateway   The gateway the data belongs to
     */
    private final void parseNetInfoWithData(final String xmlString, Gateway gateway) {
        // Each of ip, mac, ssid and bssid is copied only if exactly one element with that tag
        // exists; with zero or several, the field is set to null. For example, two ip elements
        // clear the address.
        try {
            Document dom = XmlUtils.loadXMLFromString(xmlString);
            NodeList nodes = dom.getElementsByTagName("ip");
            if (nodes != null && nodes.getLength() == 1) {
                gateway.setAddress(nodes.item(0).getTextContent());
            } else {
                gateway.setAddress(null);
            }
            nodes = dom.getElementsByTagName("mac");
            if (nodes != null && nodes.getLength() == 1) {
                gateway.setMacAddress(nodes.item(0).getTextContent());
            } else {
                gateway.setMacAddress(null);
            }
            nodes = dom.getElementsByTagName("ssid");
            if (nodes != null && nodes.getLength() == 1) {
                gateway.setSsid(nodes.item(0).getTextContent());
            } else {
                gateway.setSsid(null);
            }
            nodes = dom.getElementsByTagName("bssid");
            if (nodes != null && nodes.getLength() == 1) {
                gateway.setBssid(nodes.item(0).getTextContent());
            } else {
                gateway.setBssid(null);
            }
            nodes = dom.getElementsByTagName("gw");
            if (nodes != null && nodes.getLength() == 1) {
                // mode 0 if the gateway address equals the own address, otherwise 1
                int state = nodes.item(0).getTextContent().trim().equals(gateway.getAddress()) ? 0 : 1;
                gateway.setMode(state);
            } else {
                gateway.setMode(0);
            }
            // Reached only if parsing did not throw; otherwise the setters above have changed the
            // in-memory gateway but it is not saved.
            ApplicationDataService.getInstance().updateGateway(gateway);
            if (gateway.getMode() == 0) {
                // The sync-info broadcast is sent only in mode 0, including when no single gw
                // element was present.
                ContextUtils.sendLocalBroadcastForSyncInfo(10, Entity.GATEWAY.getValue(), gateway.getId(), this.service.getContext());
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/net: " + e.toString());
        }
    }

    /**
     * Parse static data
     *
     * @param xmlString The channel description xml string
     * @param gateway   The gateway the data belongs to
     */
    private final void parseChannelDescriptionsWithData(final String xmlString, Gateway gateway) {
        // Expects every child of the root element to be an Element whose tag carries a
        // two-character prefix before the channel address. Any exception stops the loop, but
        // switches and rooms already saved stay saved.
        System.currentTimeMillis();

        try {
            Document dom = XmlUtils.loadXMLFromString(xmlString);
            NodeList children = dom.getFirstChild().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Element node = (Element) children.item(i);
                String address = node.getTagName();

                // strip the two-character tag prefix to get the channel address
                address = address.substring(2);

                Switch switchObject = null;
                boolean inserted = false;

                // Switches are matched per gateway by address, so repeated syncs update the same
                // row instead of adding duplicates.
                switchObject = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, address);

                if (switchObject == null) {
                    inserted = true;

                    switchObject = new Switch();
                    // Order -1 marks a switch that still needs a position in its room; it is
                    // assigned below once the room is known.
                    switchObject.setOrder(-1);
                    switchObject.setAddress(address);
                    switchObject.setGatewayId(gateway.getId());
                }

                Element titleNode = (Element) node.getElementsByTagName("name").item(0);

                if (titleNode != null) {
                    switchObject.setTitle(titleNode.getTextContent());
                }

                // Switches without a group element go to the room with an empty title.
                String roomTitle = "";

                Element roomNode = (Element) node.getElementsByTagName("group").item(0);

                if (roomNode != null) {
                    roomTitle = roomNode.getTextContent();
                }

                Element catNode = (Element) node.getElementsByTagName("cat").item(0);

                if (catNode != null) {
                    // A non-numeric cat value throws NumberFormatException here, which ends the
                    // whole parse.
                    switchObject.setType(Integer.valueOf(catNode.getTextContent()));

                    // A group is proposed only when none is set yet, so a group chosen earlier is
                    // kept. Types other than 1, 3, 5 and 6 leave it null.
                    if (switchObject.getGroup() == null) {
                        int symbolType = switchObject.getType();

                        // set proposal for group
                        switch (symbolType) {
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
                        }
                    }
                }

                Element symbolNode = (Element) node.getElementsByTagName("icon").item(0);

                // The device icon is used only when JsonUtils accepts it; otherwise the default
                // symbol for the switch type is used, and if there is no default the symbol stays
                // as it was.
                if ((symbolNode != null) && JsonUtils.isValidSymbol(symbolNode.getTextContent())) {
                    switchObject.setSymbol(symbolNode.getTextContent());
                } else {
                    JsonObject functionsObject = JsonUtils.settingsForFunctionTypes(switchObject.getType());

                    if (functionsObject != null) {
                        switchObject.setSymbol(functionsObject.getAsJsonPrimitive("symbol").getAsString());
                    }
                }

                // Rooms are matched by title within the gateway's site. A new room goes after the
                // current highest order, so if the highest order is 4 it gets 5.
                Room room = ApplicationDataService.getInstance().getRoomWithTitle(roomTitle, gateway.getSite());

                if (room == null) {
                    room = new Room();
                    room.setTitle(roomTitle);
                    room.setOrder(ApplicationDataService.getInstance().getMaxOrderForRooms(gateway.getSite()) + 1);
                    room.setAccessible(1);
                    room.setSiteId(gateway.getSiteId());
                    room.setSymbol("1474_Tuer");
                    ApplicationDataService.getInstance().insertRoom(room);
                }

                // The room for ungrouped switches gets order -1 on every sync, whether it was just
                // created or already existed.
                if (roomTitle.length() == 0) {
                    room.setOrder(-1);
                }

                switchObject.setRoomId(room.getId());

                // Only switches still at -1 are placed at the end of the room. For example, a room
                // holding 3 switches puts a new switch at order 4.
                if (switchObject.getOrder() == -1) {
                    switchObject.setOrder(ApplicationDataService.getInstance().getSwitchCountPerRoom(room.getId()) + 1);
                }

                // Saves the room even if it was just inserted, so the order set to -1 above is
                // persisted.
                ApplicationDataService.getInstance().updateRoom(room);

                if (inserted) {
                    ApplicationDataService.getInstance().insertSwitch(switchObject);
                } else {
                    ApplicationDataService.getInstance().updateSwitch(switchObject);
                }
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing zrap/chdes: " + e.toString());
        }

        System.currentTimeMillis();
    }

    /**
     * Parse state data
     *
     * @param xmlString The state data xml string
     * @param gateway   The gateway from the state data
     */
    private final void parseStateData(final String xmlString, Gateway gateway) {
        // A successful state response is taken as proof the gateway is reachable again. When that
        // flips the flag, every known switch in this response is saved and broadcast, even if its
        // value did not change.
        System.currentTimeMillis();
        try {
            boolean gatewayChanged = false;

            if (gateway.getReachable() == 0) {
                gatewayChanged = true;
                gateway.setReachable(1);
                ApplicationDataService.getInstance().updateGateway(gateway);
            }

            Document dom = XmlUtils.loadXMLFromString(xmlString);
            NodeList children = dom.getFirstChild().getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Element node = (Element) children.item(i);
                String address = node.getTagName();

                // strip the two-character tag prefix to get the channel address
                address = address.substring(2);

                // Channels with no stored switch are skipped; only the channel description parse
                // creates switches.
                Switch staticSwitch = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, address);

                if (staticSwitch != null) {
                    boolean dirty = gatewayChanged;
                    Element valueNode = (Element) node.getElementsByTagName("val").item(0);

                    if (valueNode != null) {
                        // Positive values are divided by 100, so 75 becomes 0.75. Zero and
                        // negative values are kept as they are.
                        float value = Float.valueOf(valueNode.getTextContent());

                        if (value > 0) {
                            value = value / 100;
                        }

                        // Stored only when the value changed. A value of 0 also resets the up/down
                        // field.
                        if (staticSwitch.getTargetValue() != value) {
                            staticSwitch.setTargetValue(value);

                            if (value == 0) {
                                staticSwitch.setUpDown(0);
                            }

                            dirty = true;
                        }
                    } else {
                        Element stateNode = (Element) node.getElementsByTagName("state").item(0);

                        if (stateNode != null) {
                            // Raw state with no scaling. This branch leaves dirty unchanged, so
                            // the switch is saved only when the gateway just became reachable.
                            staticSwitch.setTargetValue(Float.valueOf(stateNode.getTextContent()));
                        }
                    }

                    // The onDataChanged broadcast carries the entity name and the switch id, and
                    // it is sent only after the switch has been saved.
                    if (dirty) {
                        ApplicationDataService.getInstance().updateSwitch(staticSwitch);
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Switch", staticSwitch.getId(), this.service.getContext());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "XML Error while parsing state data: " + e.toString());
        }

        System.currentTimeMillis();
    }

    /**
     * Stops the zeptrion client
     */
    public void stop() {
        // Takes effect at the polling loop's next check; a sleep or request already in progress
        // finishes first.
        shouldStop = true;
    }

    /**
     * Indicate whether the client should stop
     */
    public boolean shouldStop() {
        return shouldStop;
    }

    @Override
    public void run() {
        // Runs on a worker thread; the HTTP requests below block it, and all parsing is handed to
        // the main thread.
        final Gateway gateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);

        // Without a stored gateway or URL, nothing is fetched, the callback is not called, and no
        // session starts.
        if (gateway != null && gateway.getUrl() != null) {
            try {
                String state = "";
                String result = "";
                String scan = "";

                if (shouldLoadStatic) {
                    Site site = gateway.getSite();

                    // A site with no NTP server gets a default host before the static data is
                    // fetched.
                    if (site != null && site.getNtp() == null) {
                        site.setNtp("ntp.metas.ch");
                    }

                    // Both static responses are fetched before anything is parsed. If either
                    // throws IOException, the catch below runs and none of the data is parsed.
                    state = RestClient.getResult(ZeptrionSynchronizationManager.getNetInfoUrl(gateway.getUrl()), 10000);
                    result = RestClient.getResult(ZeptrionSynchronizationManager.getChannelDescriptionsUrl(gateway.getUrl()), 10000);
                }

                if (shouldLoadDynamic) {
                    scan = RestClient.getResult(ZeptrionSynchronizationManager.getChannelScanUrl(gateway.getUrl()), 10000);
                }

                // Empty strings stay empty for data types that are not requested; the same flags
                // stop them from being parsed.
                final String finalState = state;
                final String finalResult = result;
                final String finalScan = scan;

                // Parsing and database writes run on the main thread in a fixed order: net info,
                // then channel descriptions, then states. The callback fires after all of them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldLoadStatic) {
                            System.currentTimeMillis();
                            parseNetInfoWithData(finalState, gateway);
                            parseChannelDescriptionsWithData(finalResult, gateway);
                            System.currentTimeMillis();
                        }

                        if (shouldLoadDynamic) {
                            System.currentTimeMillis();
                            parseStateData(finalScan, gateway);
                            System.currentTimeMillis();
                        }

                        if (callback != null) {
                            callback.onDataReceived(null, null);
                        }
                    }
                });
            } catch (IOException e) {
                // can not connect to given Url
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDataReceived(null, null);
                        }
                    }
                });
            }

            // If a client for this gateway is already in its loop, its stop flag is cleared so it
            // keeps going, and this client does not start a second session.
            synchronized (CLIENTS) {
                // done, keep an already running session alive instead of starting a new one
                ZeptrionClient alreadyRunningClient = CLIENTS.get(gatewayId);
                if (alreadyRunningClient != null && alreadyRunningClient.running) {
                    alreadyRunningClient.shouldStop = false;
                    shouldStartIndication = false;
                }
            }

            retryCount = 0;

            // Indication Session
            if (shouldStartIndication) {
                // While above zero, polling is skipped; it counts down by one after each completed
                // sleep.
                int staticCountdown = 0;

                synchronized (CLIENTS) {
                    // register as running client
                    CLIENTS.put(gatewayId, this);
                    running = true;
                }

                while (!shouldStop) {
                    final Gateway currentGateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                    // Re-evaluated on every pass. The session ends once the gateway is deleted,
                    // belongs to a site other than the active one, the manager's indication
                    // session has ended, or the synchronization manager no longer wants to stay
                    // connected.
                    shouldStop = !(currentGateway != null && currentGateway.getSiteId() == ApplicationDataService.getInstance().getActiveSiteId() &&
                            service.isIndicationSessionRunning() &&
                            SynchronizationManager.sharedInstance().shouldStayConnected());
                    if (!shouldStop) {
                        // Passed to Thread.sleep, so it is in milliseconds: 10 s by default.
                        long pause = 10000;

                        if (currentGateway != null && currentGateway.getUrl() != null) {
                            try {
                                String result = "";
                                // firmware status 3 pauses polling for a few cycles
                                if (currentGateway.getFirmwareStatus() == 3) {
                                    staticCountdown = 4;
                                }
                                if (staticCountdown == 0) {
                                    // A reachable gateway is long-polled on the indication URL
                                    // with a 10 ms pause, so the next request follows almost at
                                    // once. An unreachable one gets a plain channel scan every 10
                                    // s until a parse marks it reachable.
                                    if (currentGateway.getReachable() == 1) {
                                        result = RestClient.getResult(ZeptrionSynchronizationManager.getIndicationSessionUrl(currentGateway.getUrl()), 40000);
                                        pause = 10;
                                    } else {
                                        result = RestClient.getResult(ZeptrionSynchronizationManager.getChannelScanUrl(currentGateway.getUrl()), 10000);
                                    }

                                    final String finalResult = result;

                                    // Parsed on the main thread like the initial data; this also
                                    // marks the gateway reachable again.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            parseStateData(finalResult, currentGateway);
                                        }
                                    });
                                    retryCount = 0;
                                }
                            } catch (Exception e) {
                                // The gateway is reloaded because it may have been deleted during
                                // the request; in that case the session ends.
                                final Gateway retryGateway = ApplicationDataService.getInstance().getGatewayById(gatewayId);
                                if (retryGateway != null) {
                                    if (!shouldStop && retryGateway.getReachable() == 1) {
                                        // Marks the gateway unreachable only once, and not after a
                                        // stop was requested, so the next passes use the channel
                                        // scan instead of the indication URL.
                                        retryGateway.setReachableAndNotify(0);
                                    }
                                    retryCount++;
                                    if (e instanceof ConnectTimeoutException) {
                                        // After a connect timeout the retry comes after 1 s
                                        // instead of 10 s.
                                        pause = 1000;
                                    }
                                } else {
                                    shouldStop = true;
                                }
                            }
                        } else {
                            // currentGateway is non-null here, because the condition above stops
                            // the loop otherwise, so this branch only handles a gateway with no
                            // URL.
                            currentGateway.setReachableAndNotify(0);
                        }


                        // Checked again so a disconnect request noticed during the request ends
                        // the loop without waiting out the pause.
                        shouldStop = shouldStop || !SynchronizationManager.sharedInstance().shouldStayConnected();

                        if (!shouldStop) {
                            try {
                                Thread.sleep(pause);
                                if (staticCountdown > 0) {
                                    staticCountdown--;
                                }
                            } catch (InterruptedException ie) {
                                // An interrupted sleep goes back to the loop condition without
                                // lowering the countdown.
                                continue;
                            }
                        }
                    }
                }

                // unregister running client
                synchronized (CLIENTS) {
                    // Removes whatever client is stored under this gateway id and clears running,
                    // so a later client for this gateway starts its own session instead of reusing
                    // this one.
                    CLIENTS.remove(gatewayId);
                    running = false;
                }
            }
        }
    }
}
