/*
 * Drives the app end to end under Robolectric against ZeptrionStandIn devices. It checks
 * discovery, adding a device by its address, and the warnings for access-point mode and for a
 * device that stops answering. Each test creates its devices through device(), which records them
 * so the @After method can stop every one and then reset the app. The app is started with
 * AppTestSupport.startWithDevices or start. Because discovery and status polling run
 * asynchronously, tests then poll the view tree and ApplicationDataService with waitFor and long
 * timeouts instead of checking once.
 */
package ch.feller.common.communication.zeptrion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Gateway;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Every device the running test created, in creation order. stopDevicesAndApp stops them all
     * even when a test fails midway.
     */
    private final List<ZeptrionStandIn> devices = new ArrayList<>();

    /**
     * Tests create devices only through this method, so none escapes the cleanup list.
     */
    private ZeptrionStandIn device(String... args) {
        ZeptrionStandIn device = new ZeptrionStandIn(args);
        devices.add(device);
        return device;
    }

    @After
    public void stopDevicesAndApp() throws Exception {
        for (ZeptrionStandIn device : devices) device.stop();
        AppTestSupport.reset();
    }

    @Test
    public void twoDiscoveredDevicesShowTheirConsumersUnderTheirRoomsAndFollowTheirChannels() throws Exception {
        // Two devices on distinct loopback addresses. Each --chN argument gives a channel as
        // title, room and a number. The kitchen device also sets a firmware string, which the app
        // must store on its gateway.
        ZeptrionStandIn office = device("--addr", "127.0.0.2", "--serial", "20000001", "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5");
        ZeptrionStandIn kitchen = device("--addr", "127.0.0.3", "--serial", "20000002", "--sw", "01.09.01", "--ch1", "Lamp,Kitchen,1");
        // Kitchen channel 1 starts at 100, so its Lamp toggle must be activated after discovery,
        // while the Desk channel, never set, is not.
        kitchen.setValue(1, 100);
        MainActivity activity = AppTestSupport.startWithDevices(office, kitchen);

        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000002");
        // The test creates no site, so this title must come from the app's own handling of the
        // discovered devices.
        assertEquals("HomeWlan", ApplicationDataService.getInstance().getActiveSite().getTitle());
        assertEquals("01.09.01", gateway.getFirmware());
        // The first wait is long because both discovery and the first status read must finish
        // before the room and consumer titles appear.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container))
                .containsAll(List.of("Office", "Desk", "Shade", "Kitchen", "Lamp")), 20000);
        assertTrue(AppTestSupport.toggle(activity, "Lamp").isActivated());
        assertFalse(AppTestSupport.toggle(activity, "Desk").isActivated());

        // A press made on the device, not in the app, must still reach the Desk toggle.
        office.press(1, "on");
        AppTestSupport.waitFor(() -> AppTestSupport.toggle(activity, "Desk").isActivated(), 20000);
        // after a re-poll each change shows at once, not only after the abandoned request's wait
        ((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showAllSwitches")).refresh();
        // Waits for the re-poll started by refresh to end, then idles so the new status request is
        // pending before the next press. The shorter 10 s waits that follow check that each change
        // arrives promptly.
        AppTestSupport.waitFor(() -> !SynchronizationManager.sharedInstance().isDiscoveryInProgress(), 20000);
        AppTestSupport.idle(1000);
        office.press(1, "off");
        AppTestSupport.waitFor(() -> !AppTestSupport.toggle(activity, "Desk").isActivated(), 10000);
        office.press(1, "on");
        AppTestSupport.waitFor(() -> AppTestSupport.toggle(activity, "Desk").isActivated(), 10000);

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation. Each idle lets the fragment transaction of the
        // previous click settle before the next view search.
        AppTestSupport.idle(300);
        AppTestSupport.click(activity.findViewById(R.id.navigation_drawer), activity.getString(R.string.str_rooms));
        AppTestSupport.idle(500);
        AppTestSupport.click(activity.findViewById(R.id.container), "Kitchen");
        AppTestSupport.idle(500);
        List<String> room = AppTestSupport.texts(activity.findViewById(R.id.container));
        // The Kitchen room must list only its own consumer. The message prints every text found,
        // for diagnosis.
        assertTrue(room.toString(), room.contains("Lamp") && !room.contains("Desk"));
    }

    @Test
    public void deviceAddedByAddressJoinsTheSiteOfItsNetwork() throws Exception {
        // With mdns set to 0, the test expects this device to be reachable only by its address.
        // Its --ssid value Attic is the network whose site it must join.
        ZeptrionStandIn device = device("--serial", "30000001", "--mdns", "0", "--ssid", "Attic", "--ch1", "Lamp,Loft,1");
        // The port is not fixed here; it is read back with getPort when the device is added.
        device.start(0);
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);
        // Adding by address starts only after the initial discovery has ended, so the failures
        // below cannot overlap with it.
        AppTestSupport.waitFor(() -> !SynchronizationManager.sharedInstance().isDiscoveryInProgress(), 20000);

        // Nothing in the test serves port 9. The app must answer with a SimpleDialogFragment and
        // must not leave discovery running.
        addByAddress(activity, "127.0.0.1:9");
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null, 20000);
        assertFalse(SynchronizationManager.sharedInstance().isDiscoveryInProgress());
        // a web server that is no device gets the same answer
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment")).dismiss();
        AppTestSupport.idle(300);
        // A minimal HTTP server on a free port. It answers every path with status 200 and a 7-byte
        // body, which is exactly the length of "<html/>".
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
            exchange.close();
        });
        web.start();
        addByAddress(activity, "127.0.0.1:" + web.getAddress().getPort());
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null, 20000);
        // The server is stopped only after the dialog appears, so the app's request has already
        // been answered.
        web.stop(0);
        assertFalse(SynchronizationManager.sharedInstance().isDiscoveryInProgress());
        addByAddress(activity, "127.0.0.1:" + device.getPort());

        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container)).containsAll(List.of("Loft", "Lamp")), 20000);
        // The gateway's site takes its title from the device's --ssid, not the HomeWlan of the
        // discovered devices.
        assertEquals("Attic", ApplicationDataService.getInstance().getGatewayBySerialNumber("30000001").getSite().getTitle());
        device.press(1, "on");
        AppTestSupport.waitFor(() -> AppTestSupport.toggle(activity, "Lamp").isActivated(), 20000);
    }

    /**
     * Opens the add-gateway screen through the fragment helper, then types the address, with an
     * optional port after a colon, and applies it. The idle lets the fragment attach before
     * findFragmentByTag looks it up.
     */
    private static void addByAddress(MainActivity activity, String text) {
        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showConfigurationAddGateway", true), false);
        AppTestSupport.idle(300);
        AppTestSupport.typeAndApply((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showConfigurationAddGateway"), text);
    }

    @Test
    public void accessPointPromptThenUnreachableDeviceThenNoDeviceWarning() throws Exception {
        // --ap 1 starts the device in access-point mode, which the app must report in a dialog
        // during start.
        ZeptrionStandIn device = device("--addr", "127.0.0.4", "--serial", "20000004", "--ap", "1");
        MainActivity activity = AppTestSupport.startWithDevices(device);
        // Every dialog shown so far is searched, since others may also have opened during start.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> AppTestSupport.texts(d.getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_gateway_is_access_point))));

        // Once the device is stopped, the app's polls fail until the gateway's reachable value
        // drops to 0.
        device.stop();
        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber("20000004");
        // The gateway is fetched again by id on each check rather than read from the object above.
        AppTestSupport.waitFor(() -> ApplicationDataService.getInstance().getGatewayById(gateway.getId()).getReachable() == 0, 20000);

        ((CommonFragment) activity.getSupportFragmentManager().findFragmentByTag("showAllSwitches")).refresh();
        // With no reachable device left, a refresh must end with the no-gateway warning. Its text
        // is read from the dialog fragment's message argument.
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null, 20000);
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        assertEquals(activity.getString(R.string.str_msg_no_gateway_found_zeptrion), warning.getArguments().getString("message"));
    }
}
