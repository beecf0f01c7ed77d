/*
 * Robolectric tests that drive the device-setup assistant end to end against a ZeptrionStandIn
 * listening on 127.0.0.2. The shared path is sendHomeNetwork. It selects the device's access point
 * from a faked scan, fakes the switch to that Wi-Fi, and sends the home network with its password.
 * It returns once the device has left access point mode and the fallback page exists. joinWlan
 * sets which network the phone reports, so each call steers the next page the assistant shows. The
 * running flag tells the @After hook whether the device still has to be stopped.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.components.fields.SettingsTextField;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZeptrionAssistentWebViewFragmentTest {
    /**
     * Fragment tags of the assistant's two web pages. The same strings serve UiSteps.page and
     * UiSteps.top and also findFragmentByTag.
     */
    private static final String SEARCH = "showInfoSearchZeptrionDevices", FALLBACK = "showInfoFallbackZeptrionDevices";
    /**
     * Its --ssid matches the scan result the test picks, and --nets gives the device a HomeWlan
     * entry to list. Its ssid, pw and accessPoint fields are read afterwards to see what the app
     * sent.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.2", "--serial", "30000001", "--ap", "1",
            "--ssid", "zapp-30000001", "--nets", "HomeWlan,WPA2,-50,02:00:00:00:00:09");

    private boolean running;

    @After
    public void stopDevice() throws Exception {
        if (running) device.stop();
        // Runs for every test, even when the device was never started.
        AppTestSupport.reset();
    }

    @Test
    public void assistantGivesTheDeviceFoundOnItsAccessPointTheHomeNetwork() throws Exception {
        MainActivity activity = sendHomeNetwork();
        // Back on the home network, the assistant must find the device there.
        joinWlan("HomeWlan");

        AppTestSupport.waitFor(() -> UiSteps.page(activity, FALLBACK).contains("found in HomeWlan"), 40000);
        assertTrue(UiSteps.page(activity, FALLBACK).contains("../wizard_home_home.png"));
        // The device recorded the network and the password typed in sendHomeNetwork.
        assertEquals("HomeWlan", device.ssid);
        assertEquals("secret 1", device.pw);
        assertFalse(device.accessPoint);
    }

    @Test
    public void deviceNotAnsweringInTheHomeNetworkLeadsToTheFallbackPage() throws Exception {
        MainActivity activity = sendHomeNetwork();
        // Stopped before the phone returns to HomeWlan, so the search there cannot get an answer.
        // running is cleared so @After skips a second stop.
        device.stop();
        running = false;
        joinWlan("HomeWlan");

        // The longer timeout leaves room for the search to run out before the page reports the
        // failure.
        AppTestSupport.waitFor(() -> UiSteps.page(activity, FALLBACK).contains("Device not found"), 60000);
        assertTrue(UiSteps.page(activity, FALLBACK).contains("../wizard_ap_home0.png"));
    }

    @Test
    public void refusedLocationPermissionShowsTheMessageAndOpensTheAppSettings() {
        // No permission is granted here, so the assistant stays on showConfiguration and requests
        // fine location.
        MainActivity activity = openAssistant();
        assertEquals("showConfiguration", UiSteps.top(activity));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed back with the request code the activity used, as the system would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle(500);
        assertTrue(AppTestSupport.texts(UiSteps.dialog(activity, "SimpleDialogFragment").getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_info_before_gateway_configuration)));
        // The positive button opens the app's details settings, and the configuration page stays
        // on top.
        UiSteps.press(activity, "SimpleDialogFragment", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("showConfiguration", UiSteps.top(activity));
    }

    /** From the start: search, the device's access point, its discovery, the home network and its password sent. */
    private MainActivity sendHomeNetwork() throws Exception {
        // Granted before opening, so the assistant goes straight to the search page instead of
        // asking.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openAssistant();
        assertEquals(SEARCH, UiSteps.top(activity));
        assertTrue(UiSteps.page(activity, SEARCH).contains("Current Wi-Fi: HomeWlan"));
        // Two scan results, but the list below must show only the device's access point, so
        // Neighbour has to be filtered out by the app.
        shadowOf(wifi()).setScanResults(List.of(accessPoint("zapp-30000001"), accessPoint("Neighbour")));
        CommonFragment assistant = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag(SEARCH);
        // The first apply opens a dialog listing the scanned access points.
        assistant.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(500);
        View list = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("zapp-30000001"), UiSteps.rows(list));
        UiSteps.row(list, "zapp-30000001");

        // Started only now, after the access point is chosen.
        device.start(80);
        running = true;
        joinWlan("zapp-30000001");
        // The test calls onAvailable itself on every registered callback whose class name starts
        // with "ch.", passing a network with id 7. Callbacks from other packages are left alone.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            if (callback.getClass().getName().startsWith("ch.")) callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        AppTestSupport.waitFor(() -> UiSteps.page(activity, SEARCH).contains("Device found"), 40000);
        assertTrue(UiSteps.page(activity, SEARCH).contains("../wizard_ap_ap0.png"));
        // The second apply moves on to the networks the device sees. The wait needs both the page
        // tag and the HomeWlan row, since the list can fill in after the page is on top.
        assistant.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.waitFor(() -> UiSteps.top(activity).equals("showNetworksPerGateway") && networkListed(activity), 20000);
        UiSteps.row(activity.findViewById(R.id.container), "HomeWlan");

        // Opened by tapping the HomeWlan row.
        CommonFragment wlan = (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showZeptrionConfigurationWlan");
        List<SettingsTextField> fields = new ArrayList<>();
        textFields(wlan.getView(), fields);
        // Fields are collected depth-first in layout order, and index 1 is the one filled with the
        // password. Focus, text and IME_ACTION_DONE are applied in that order so the field commits
        // the value.
        fields.get(1).requestFocus();
        fields.get(1).setText("secret 1");
        fields.get(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        wlan.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        // Completes once the device reports it left access point mode and the fallback page has
        // been added.
        AppTestSupport.waitFor(() -> !device.accessPoint && activity.getSupportFragmentManager().findFragmentByTag(FALLBACK) != null, 20000);
        return activity;
    }

    private MainActivity openAssistant() {
        // Joined before the app starts, so the search page reports HomeWlan as the current Wi-Fi.
        joinWlan("HomeWlan");
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        UiSteps.row(activity.findViewById(R.id.container), activity.getString(R.string.str_search_and_configure_device));
        AppTestSupport.idle(500);
        return activity;
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The phone's Wi-Fi as the system reports it. */
    private static void joinWlan(String ssid) {
        // WifiManager's connection info is set, and so is the Wi-Fi NetworkInfo as connected. Code
        // reading either source then sees the same network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static ScanResult accessPoint(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // ScanResult.timestamp counts microseconds since boot. Multiplying elapsedRealtime
        // milliseconds by 1000 makes each result look just scanned.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    private static boolean networkListed(MainActivity activity) {
        // A NullPointerException from UiSteps.rows counts as the list not shown yet. Returning
        // false keeps waitFor polling instead of failing the test.
        try {
            return UiSteps.rows(activity.findViewById(R.id.container)).contains("HomeWlan");
        } catch (NullPointerException listNotShownYet) {
            return false;
        }
    }

    private static void textFields(View view, List<SettingsTextField> out) {
        // Preorder walk: a SettingsTextField that is also a ViewGroup is added before its children
        // are searched.
        if (view instanceof SettingsTextField) out.add((SettingsTextField) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textFields(((ViewGroup) view).getChildAt(i), out);
    }
}
