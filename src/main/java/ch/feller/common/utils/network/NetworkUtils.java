package ch.feller.common.utils.network;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.core.location.LocationManagerCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import ch.feller.common.CommonApplication;

public class NetworkUtils {

    public interface SwitchToSsidCallback {
        void onAvailable();
        void onUnavailable();
    }

    private static final String ACCESS_POINT_SSID_PREFIX = "zapp-";

    // request that holds the phone on a device access point (Android 10 and later)
    private static ConnectivityManager.NetworkCallback accessPointCallback;

    public static boolean isAccessPointSsid(String ssid) {
        return ssid != null && ssid.toLowerCase().startsWith(ACCESS_POINT_SSID_PREFIX);
    }

    public static boolean isPanel() {
        return false;
    }

    public static boolean isVpnConnected() {
        for (NetworkInterface networkInterface : networkInterfaces()) {
            try {
                String name = networkInterface.getName();
                if (networkInterface.isUp() && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec"))) {
                    return true;
                }
            } catch (Exception e) {
                // interface gone meanwhile
            }
        }
        return false;
    }

    /**
     * The address of the Wi-Fi interface, else the loopback address; null without either.
     */
    public static InetAddress getIPAddress(boolean useIPv4) {
        InetAddress loopback = null;
        for (NetworkInterface networkInterface : networkInterfaces()) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if ((address instanceof Inet4Address) != useIPv4) {
                    continue;
                }
                if (networkInterface.getName().startsWith("wlan") && !address.isLoopbackAddress()) {
                    return address;
                }
                if (address.isLoopbackAddress()) {
                    loopback = address;
                }
            }
        }
        return loopback;
    }

    public static boolean checkConnection(Context context) {
        NetworkInfo info = connectivityManager(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkWiFiConnection(Context context) {
        NetworkInfo info = connectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean locationServicesEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The SSID of the connected Wi-Fi without quotes, "<unknown ssid>" when unknown.
     */
    public static String getCurrentSsid(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * Goes back to a saved network. From Android 10 on, apps cannot pick saved networks, so the
     * request for the access point is dropped and the system returns to its network.
     */
    public static void switchToSsid(Activity activity, String ssid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            releaseAccessPoint(activity);
            return;
        }
        WifiManager wifiManager = wifiManager(activity);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (ssid == null || configurations == null) {
            return;
        }
        for (WifiConfiguration configuration : configurations) {
            if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                wifiManager.enableNetwork(configuration.networkId, true);
                return;
            }
        }
    }

    /**
     * Connects to the open access point of a device; the callback may run on any thread.
     */
    public static void switchToZeptrionSsid(Activity activity, String ssid, final SwitchToSsidCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            releaseAccessPoint(activity);
            final ConnectivityManager connectivityManager = connectivityManager(activity);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build())
                    .build();
            accessPointCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    connectivityManager.bindProcessToNetwork(network);
                    callback.onAvailable();
                }

                @Override
                public void onUnavailable() {
                    callback.onUnavailable();
                }
            };
            connectivityManager.requestNetwork(request, accessPointCallback);
            return;
        }
        WifiManager wifiManager = wifiManager(activity);
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId != -1 && wifiManager.enableNetwork(networkId, true)) {
            callback.onAvailable();
        } else {
            callback.onUnavailable();
        }
    }

    public static String vpnDiagnosis() {
        StringBuilder sb = new StringBuilder(String.format("vpnConnected %b<br>", isVpnConnected()));
        for (NetworkInterface networkInterface : networkInterfaces()) {
            List<String> addresses = new ArrayList<>();
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                addresses.add(address.getHostAddress());
            }
            sb.append(String.format("%s %s<br>", networkInterface.getName(), addresses));
        }
        return sb.toString();
    }

    /**
     * Lists the HTTP services found by mDNS within 4 s.
     */
    public static String discoveryDiagnosis() {
        InetAddress address = getIPAddress(true);
        StringBuilder sb = new StringBuilder(String.format("ip %s<br>", address != null ? address.getHostAddress() : null));
        WifiManager.MulticastLock lock = wifiManager(CommonApplication.getInstance()).createMulticastLock("diagnosisMulticastLock");
        lock.acquire();
        try {
            JmDNS jmdns = JmDNS.create(address);
            for (ServiceInfo info : jmdns.list("_http._tcp.local.", 4000)) {
                sb.append(String.format("%s %s<br>", info.getName(), Arrays.toString(info.getHostAddresses())));
            }
            jmdns.close();
        } catch (Exception e) {
            sb.append(e.toString());
        } finally {
            lock.release();
        }
        return sb.toString();
    }

    private static void releaseAccessPoint(Context context) {
        if (accessPointCallback != null) {
            ConnectivityManager connectivityManager = connectivityManager(context);
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(accessPointCallback);
            accessPointCallback = null;
        }
    }

    private static List<NetworkInterface> networkInterfaces() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
