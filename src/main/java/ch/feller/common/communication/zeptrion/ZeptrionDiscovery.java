/*
 * Finds gateways on the local network in a single run. It acquires a Wi-Fi multicast lock and
 * lists mDNS HTTP services with JmDNS. For each service whose name passes the access-point check,
 * it fetches the gateway id XML. The XML is matched or inserted by serial number, and the
 * gateway's address and reachability are stored. Found and newly inserted gateways go to the
 * callback on the main thread. JmDNS is then closed and the lock released. setCancelled stops
 * processing of further services.
 */
package ch.feller.common.communication.zeptrion;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.RestClient;
import ch.feller.common.communication.discovery.callbacks.DiscoveryFinishedCallback;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.data.XmlUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.w3c.dom.Document;

public class ZeptrionDiscovery implements Runnable {

    private ZeptrionSynchronizationManager service;
    private JmDNS jmdns = null;
    private boolean cancelled;
    /**
     * Only services of this mDNS type are listed.
     */
    private String type = "_http._tcp.local.";
    /**
     * Both lists are created once and never cleared, so they accumulate across runs of the same
     * instance.
     */
    private ArrayList<Gateway> discoveredGateways = new ArrayList<Gateway>();
    private ArrayList<Gateway> addedGateways = new ArrayList<Gateway>();
    private DiscoveryFinishedCallback callback;
    WifiManager.MulticastLock lock;

    public ZeptrionDiscovery(DiscoveryFinishedCallback callback, ZeptrionSynchronizationManager service) {
        this.callback = callback;
        this.service = service;
    }

    /**
     * Copies serial number, hardware type, firmware and bootloader from the id document onto the
     * gateway and stores it; the title is always reset to "zApp-" plus the serial, and a missing
     * element makes item(0) null so the call throws.
     */
    public void parseGatewayIdWithData(final Document doc, Gateway gateway, Context c) {
        String serialNumber = doc.getElementsByTagName("sn").item(0).getTextContent();

        gateway.setSerialNumber(serialNumber);
        gateway.setTitle("zApp-" + serialNumber);

        String hardwareType = doc.getElementsByTagName("type").item(0).getTextContent();

        if (hardwareType != null) {
            gateway.setHardwareType(hardwareType);
        }

        String firmwareType = doc.getElementsByTagName("sw").item(0).getTextContent();

        // Drops a trailing parenthesised part: "1.2.3 (build 7)" becomes "1.2.3"; brk must be
        // above 0, so text starting with " (" is kept whole.
        int brk = firmwareType.indexOf(" (");

        if (brk > 0) {
            firmwareType = firmwareType.substring(0, brk);
        }

        gateway.setFirmware(firmwareType);

        String bootloaderType = doc.getElementsByTagName("boot").item(0).getTextContent();

        brk = bootloaderType.indexOf(" (");

        if (brk > 0) {
            bootloaderType = bootloaderType.substring(0, brk);
        }

        gateway.setBootloader(bootloaderType);

        gateway.updateFirmwareStatus();

        ApplicationDataService.getInstance().updateGateway(gateway);
    }

    /**
     * Finds the gateway by serial number or inserts a new one and records it in addedGateways,
     * then fills it from the document. Any exception returns null, and a failure after insertion
     * leaves the new gateway stored and listed as added.
     */
    public Gateway parseGatewayIdWithData(final String xml,  Context c) {
        Gateway gateway = null;

        try {
            Document doc = XmlUtils.loadXMLFromString(xml);

            String serialNumber = doc.getElementsByTagName("sn").item(0).getTextContent();

            gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(serialNumber);

            if (gateway == null) {
                gateway = new Gateway();
                gateway.setSerialNumber(serialNumber);

                ApplicationDataService.getInstance().insertGateway(gateway);
                addedGateways.add(gateway);
            }

            parseGatewayIdWithData(doc, gateway, c);

        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Parsing XML error: " + e.toString());
            gateway = null;
        }

        return gateway;
    }

    @Override
    public void run() {
        WifiManager wifiManager = (WifiManager)service.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The multicast lock lets the device receive mDNS replies over Wi-Fi; this run acquires it
        // once and releases it once at the end.
        lock = wifiManager.createMulticastLock("zeptrionMulticastLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        boolean result = false;

        try {
            InetAddress inetAddress = NetworkUtils.getIPAddress(true);

            if (inetAddress != null) {
                jmdns = JmDNS.create(inetAddress);

                // Blocks for up to 2000 ms collecting services; cancelling does not shorten this
                // wait, it only stops handling of the remaining services.
                ServiceInfo[] services = jmdns.list(type, 2000);

                for (ServiceInfo info : services) {
                    if (!cancelled && NetworkUtils.isAccessPointSsid(info.getName())) {

                        InetAddress[] inetAddresses = info.getInetAddresses();

                        if (inetAddresses.length > 0) {
                            // Only the first address of each service is used.
                            String address = inetAddresses[0].getHostAddress();
                            String serverUrl = "http://" + address;

                            // Fetches the gateway id XML with a 10000 ms timeout.
                            String gatewayResult = RestClient.getResult(ZeptrionSynchronizationManager.getGatewayIdUrl(serverUrl), 10000);

                            // A parse failure returns null here, and that service is skipped.
                            Gateway gateway = parseGatewayIdWithData(gatewayResult, service.getContext());

                            if (gateway == null) {
                                continue;
                            }

                            gateway.setUrl(serverUrl);
                            gateway.setAddress(address);
                            gateway.setReachable(1);

                            ApplicationDataService.getInstance().updateGateway(gateway);

                            discoveredGateways.add(gateway);
                        }

                    }
                }

                // result is true only if listing and every service completed; any exception jumps
                // to the catch and leaves it false, though gateways found so far are still
                // reported.
                result = true;

            } else {
                // Without a usable IP address, every non-demo gateway marked reachable is set to
                // unreachable and saved.
                for (Gateway gateway: ApplicationDataService.getInstance().getAvailableGateways()) {

                    if (gateway.getSite().isDemoSite()) {
                        continue;
                    }

                    if (gateway.getReachable() == 1) {
                        gateway.setReachable(0);

                        ApplicationDataService.getInstance().updateGateway(gateway);
                    }
                }

                Log.e(CommonApplication.LOG_TAG, "No suitable network interface for discovery found");
            }

        } catch(Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Discovery exception " + e.toString());
        }

        // The callback runs on the main thread and gets the field lists themselves; it is posted
        // before JmDNS is closed and the lock released.
        if (this.callback != null) {
            final boolean finalResult = result;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiscoveryFinished(finalResult, (ArrayList<Gateway>)discoveredGateways, (ArrayList<Gateway>)addedGateways);
                }
            });
        }

        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (Exception e) {
                Log.e(CommonApplication.LOG_TAG, "Discovery close exception " + e.toString());
            }
        }

        lock.release();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
