/*
 * Drives the device configuration screens of MainActivity from its drawer and checks each change
 * on both the ZeptrionStandIn device and the app's data. The tests cover channel name, type and
 * room; a WLAN change to a chosen access point, with the password stored encrypted; an NTP server
 * that is set only when it answers; and smart front LED colour, intensity and status light. Every
 * test first calls start with its own number so that its device has its own address and serial.
 * The small helpers all work on the fragment currently in the container: rows and tap find list
 * entries, type fills visible text fields, and menu fires options items. Each UI step idles or
 * waits, because the app's network replies arrive asynchronously.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.zeptrion.ZeptrionSynchronizationManager;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.ZeptrionStandIn;

/** Device configuration reached from the drawer's configuration entry, against a device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {
    /**
     * Set by start and checked against null in stop, because the NTP test creates its UDP socket
     * before the device exists.
     */
    private ZeptrionStandIn device;
    /**
     * Holds the activity started by start; the helpers top, fields and menu all work through it.
     */
    private MainActivity app;
    /**
     * Only the NTP test opens this socket; it is null everywhere else.
     */
    private DatagramSocket ntpServer;

    /** Starts a device stand-in (own address and serial for each test) and opens the configuration. */
    private void start(int n) throws Exception {
        device = new ZeptrionStandIn("--addr", "127.0.0." + n, "--serial", "2000000" + n,
                "--ch1", "Desk,Office,1", "--ch2", "Shade,Office,5", "--ch3", "Spare,,0", "--front", "920-3301.36.ZS",
                "--nets", "HomeWlan,WPA2,-50,02:00:00:00:00:01;HomeWlan,WPA2,-70,02:00:00:00:00:02;Guest,WPA,-80,02:00:00:00:00:03");
        app = AppTestSupport.startWithDevices(device);
        // The drawer is searched by ClickableItemTag identifier, so the test does not depend on
        // the entry's position or text.
        drawerItem(app.findViewById(R.id.navigation_drawer), "showConfiguration").performClick();
        AppTestSupport.idle(500);
    }

    @After
    public void stop() throws Exception {
        // Closing the socket makes receive throw in the NTP answer thread, which ends its loop.
        if (device != null) device.stop();
        if (ntpServer != null) ntpServer.close();
        // Clears app state shared between tests, after the device and socket have been released.
        AppTestSupport.reset();
    }

    @Test
    public void channelRenameTypeAndRoomAreWrittenToTheDevice() throws Exception {
        start(6);
        openDevice();
        open("showChannelsPerGateway");
        // The channel list reports one unconfigured channel for this device's setup.
        assertTrue(AppTestSupport.texts(top().getView()).contains(app.getString(R.string.str_msg_unconfigured_channels, 1)));
        menu(R.id.menu_edit);
        // The switch id is taken from the app's data for channel address "1" of this gateway; rows
        // are then matched by menu item id, not by title.
        long desk = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(
                ApplicationDataService.getInstance().getGatewayBySerialNumber("20000006"), "1").getId();
        tap(m -> m.getItemId() == desk);
        type(0, "Lamp");
        menu(R.id.menu_apply);
        // Passes only once the new name has reached the device and has also come back into the
        // app's data for the same switch.
        AppTestSupport.waitFor(() -> "Lamp".equals(device.channels[0].name) && "Lamp".equals(channel(desk).getTitle()), 5000);

        tap(m -> m.getItemId() == desk);
        // Changing the type goes through a second screen: the row with key "type", then the choice
        // whose title is STR_DIMMABLE_LIGHTS.
        tap(m -> "type".equals(m.getKey()));
        tap(m -> "STR_DIMMABLE_LIGHTS".equals(m.getTitle()));
        // The dimmable lights choice must arrive on the device as category "3" and appear as type
        // 3 in the app.
        AppTestSupport.waitFor(() -> "3".equals(device.channels[0].cat) && channel(desk).getType() == 3, 5000);

        open("showRoomsForConfiguration");
        // Adding a room opens an edit screen whose first text field takes the room's name.
        app.findViewById(R.id.add_item).performClick();
        AppTestSupport.idle(500);
        type(0, "Studio");
        menu(R.id.menu_apply);
        AppTestSupport.waitFor(() -> "Studio".equals(device.channels[0].group) && "Studio".equals(channel(desk).getRoom().getTitle()), 5000);
        // Only the renamed channel moves to Studio; the second channel keeps its room Office.
        assertEquals("Office", device.channels[1].group);
    }

    @Test
    public void wifiNetworkChangeSendsTheChosenAccessPointAndStoresThePasswordEncrypted() throws Exception {
        start(7);
        openDevice();
        open("showNetworksPerGateway");
        // The networks list is filled by a scan, so the test waits until the Guest network
        // appears.
        AppTestSupport.waitFor(() -> rows().stream().anyMatch(m -> "Guest".equals(m.getTitle())), 5000);
        tap(m -> "HomeWlan".equals(m.getTitle()));
        // Tapping HomeWlan opens the showBssid screen; with two HomeWlan access points configured,
        // it has four rows.
        AppTestSupport.waitFor(() -> "showBssid".equals(top().getClickableItemTag().getIdentifier()) && rows().size() == 4, 5000);
        // Picks the second access point, the one with BSSID 02:00:00:00:00:02.
        tap(m -> "02:00:00:00:00:02".equals(m.getSubtitle()));
        type(1, "secret");
        // Field 1 is the password field; only the variation bits are compared, so other input type
        // flags don't matter.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, fields().get(1).getInputType() & InputType.TYPE_MASK_VARIATION);
        // The switch makes the password visible, which changes the field's variation to visible
        // password.
        views(top().getView(), R.id.settingsSwitch).get(0).performClick();
        AppTestSupport.idle(300);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, fields().get(1).getInputType() & InputType.TYPE_MASK_VARIATION);
        // Turns credential storage on by answering STR_YES in the storeCredentials choice.
        tap(m -> "storeCredentials".equals(m.getKey()));
        tap(m -> "STR_YES".equals(m.getTitle()));
        AppTestSupport.idle(500);

        // The fine location permission is granted only here, right before applying.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        menu(R.id.menu_apply);
        // The device records the reboot command last, after the new WLAN settings, so waiting for
        // it means all of them have arrived.
        AppTestSupport.waitFor(() -> "reboot".equals(device.sysCmd), 5000);
        // The device receives SSID, password, encryption value 8 and the chosen BSSID.
        assertEquals(Arrays.asList("HomeWlan", "secret", 8, "02:00:00:00:00:02"), Arrays.asList(device.ssid, device.pw, device.enc, device.bssid));
        // The app can read back the plain password for HomeWlan, while the raw preference under
        // the key SsidPassword:::HomeWlan holds something else, so the value is stored
        // transformed.
        assertEquals("secret", SettingsManager.getPasswordForService("SsidPassword", "HomeWlan"));
        assertNotEquals("secret", PreferenceManager.getDefaultSharedPreferences(app).getString("SsidPassword:::HomeWlan", null));
        // Calls the synchronization manager directly, without the UI, with a null password and
        // encryption 1.
        assertTrue(((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance()).requestUpdateWlanSettingsForGateway(
                ApplicationDataService.getInstance().getGatewayBySerialNumber("20000007"), "Open", null, null, 1));
        // The null password reaches the device as an empty string.
        assertEquals(Arrays.asList("Open", "", 1), Arrays.asList(device.ssid, device.pw, device.enc));
        // After the WLAN change the app switches to the fallback info screen for zeptrion devices.
        assertEquals("showInfoFallbackZeptrionDevices", top().getClickableItemTag().getIdentifier());
        // leaves the assistant, whose timers would otherwise go on into the next test
        drawerItem(app.findViewById(R.id.navigation_drawer), "showConfiguration").performClick();
        AppTestSupport.idle(300);
    }

    @Test
    public void ntpServerIsSetOnTheDevicesOnlyWhenItAnswers() throws Exception {
        ntpServer = new DatagramSocket(new InetSocketAddress("127.0.0.5", 123));
        // Answers every 48-byte request with a 48-byte reply that has only its first byte set. The
        // loop ends when stop closes the socket and receive throws.
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    ntpServer.receive(request);
                    byte[] answer = new byte[48];
                    answer[0] = 0x24;
                    ntpServer.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();
        start(8);
        open("showMoreSettings");
        open("showNtpTitle");
        type(0, "127.0.0.5");
        menu(R.id.menu_apply);
        // A server that answers leads to a confirmation dialog that names the address; confirming
        // it sends the server to the device.
        AppTestSupport.waitFor(() -> dialogText().contains(app.getString(R.string.str_msg_update_confirmation_ntp, "127.0.0.5")), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the device holds the new server and the app has gone back to the more
        // settings screen.
        AppTestSupport.waitFor(() -> "127.0.0.5".equals(device.ntp) && "showMoreSettings".equals(top().getClickableItemTag().getIdentifier()), 5000);

        open("showNtpTitle");
        type(0, "127.0.0.4");
        menu(R.id.menu_apply);
        AppTestSupport.waitFor(() -> dialogText().contains(app.getString(R.string.str_msg_ntp_check_fail)), 8000);
        // A failed check leaves the device's earlier server unchanged.
        assertEquals("127.0.0.5", device.ntp);
    }

    @Test
    public void smartFrontShowsTheDeviceLedsAndSetsColourIntensityAndStatusLight() throws Exception {
        start(9);
        leds("[{\"id\":3,\"bg\":\"#002503\"}]");
        open("showGatewaysWithFrontSet");
        AppTestSupport.waitFor(() -> rows().size() == 1 && !top().isRefreshing(), 5000);
        tap(m -> "Gateway".equals(m.getEntity()));
        // The front screen shows LED number 3 and the str_bright label, taken from the device's
        // LED report.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(top().getView()).containsAll(Arrays.asList("3", app.getString(R.string.str_bright))), 5000);

        tap(m -> "color".equals(m.getKey()));
        GridView colours = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("ColorPickerDialogFragment")).getDialog().findViewById(R.id.grid_view);
        colours.performItemClick(colours.getAdapter().getView(1, null, colours), 1, 1);
        // split with limit -1 keeps trailing empty pieces, so 9 pieces means "#400000" occurs
        // exactly 8 times in the LED report.
        AppTestSupport.waitFor(() -> leds(null).split("#400000", -1).length == 9, 5000);

        // Choice 2 for intensity changes the 8 LEDs to #200000, again counted as 9 pieces.
        pick("intensity", 2);
        AppTestSupport.waitFor(() -> leds(null).split("#200000", -1).length == 9, 5000);
        // Choice 2 for the status light changes LED 3 to a new background and adds an effect
        // value.
        pick("statusLight", 2);
        AppTestSupport.waitFor(() -> leds(null).contains("{\"id\":3,\"bg\":\"#000060\",\"effect\":\"#fffff\"}"), 5000);
    }

    /** The device's LEDs as it reports them; a body sets them first. */
    private String leds(String body) {
        try {
            HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.9/zapi/smartfront/led").openConnection();
            if (body != null) {
                // Writing a body makes HttpURLConnection send a POST; without one the request is a
                // plain GET.
                request.setDoOutput(true);
                request.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The body of the response is returned in both cases, so a call with a body sets the
            // LEDs and returns the report at once.
            try (InputStream in = request.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Wrapped unchecked so the method can be used inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    private static Switch channel(long id) {
        return ApplicationDataService.getInstance().getSwitchById(id);
    }

    private void openDevice() {
        open("showGateways");
        tap(m -> "Gateway".equals(m.getEntity()));
    }

    private void pick(String key, int index) {
        tap(m -> key.equals(m.getKey()));
        ListView choices = ((AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("RadioButtonsDialogFragment")).getDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        AppTestSupport.idle(300);
    }

    private static View drawerItem(View view, String identifier) {
        // Depth-first search for the first view whose ClickableItemTag carries the identifier;
        // returns null when none matches.
        if (view.getTag() instanceof ClickableItemTag && identifier.equals(((ClickableItemTag) view.getTag()).getIdentifier())) return view;
        // The instanceof test in the loop condition means leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawerItem(((ViewGroup) view).getChildAt(i), identifier);
            if (found != null) return found;
        }
        return null;
    }

    private CommonFragment top() {
        // The fragment currently shown in the main container; every helper below works on it, so
        // it changes as screens are pushed.
        return (CommonFragment) app.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<CommonMenuItem> rows() {
        List<CommonMenuItem> rows = new ArrayList<>();
        ListView list = top().getPullToRefresh();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only CommonMenuItem entries are kept; other adapter items are skipped.
            if (list.getAdapter().getItem(i) instanceof CommonMenuItem) rows.add((CommonMenuItem) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private void tap(Predicate<CommonMenuItem> row) {
        ListView list = top().getPullToRefresh();
        // Throws AssertionError when no row matches, so a missing row fails the test right there.
        int position = rows().indexOf(rows().stream().filter(row).findFirst().orElseThrow(AssertionError::new));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A longer idle than the other helpers, so that a screen pushed by the tap is shown before
        // the next step.
        AppTestSupport.idle(800);
    }

    private void open(String identifier) {
        // Matches the row whose push identifier is the screen to open, not the row's own
        // identifier.
        tap(m -> identifier.equals(m.getPushIdentifier()));
    }

    private void menu(int id) {
        // Calls the fragment's handler directly with a fake menu item, so no inflated options menu
        // is needed.
        top().onOptionsItemSelected(new RoboMenuItem(id));
        AppTestSupport.idle(500);
    }

    /** Types into the n-th text field of the screen and ends the input as the keyboard's done key does. */
    private void type(int n, String text) {
        EditText field = fields().get(n);
        // Focus is taken first so the field behaves as if the user were editing it when the text
        // and done action arrive.
        field.requestFocus();
        field.setText(text);
        // The done action is what makes the screen accept the value; setText alone only changes
        // the field.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.idle(300);
    }

    private List<EditText> fields() {
        List<EditText> fields = new ArrayList<>();
        for (View view : views(top().getView(), R.id.edit_text)) fields.add((EditText) view);
        return fields;
    }

    private static List<View> views(View view, int id) {
        List<View> out = new ArrayList<>();
        // Only views that are themselves visible are collected, so hidden fields don't shift the
        // index n used in type; children are still searched whatever the parent's visibility.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), id));
        return out;
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it is not showing, so waitFor checks with contains
        // keep polling until the dialog is up.
        return dialog != null && dialog.isShowing() ? AppTestSupport.texts(dialog.getWindow().getDecorView()).toString() : "";
    }
}
