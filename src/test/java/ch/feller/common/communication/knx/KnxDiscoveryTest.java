/*
 * Shared helpers that the other KNX tests use to bring the app up against a running
 * KnxGatewayStandIn, plus tests of discovery and login. discoverAndLogIn starts the gateway,
 * enables UDP discovery, confirms the found-gateway dialog and fills in the login dialog.
 * discoverSynced also waits for the consumers to appear, and sw maps a function title of the
 * KnxGatewayStandIn to the stored switch through its serial and address. Each test stops its
 * gateway after it runs, before the app is reset.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.settings.SettingsManager;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxDiscoveryTest {
    /**
     * Stays null when a test fails before creating it, which is why stop checks it.
     */
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    /** Starts the app with UDP discovery on, accepts the terms, takes the found gateway and logs in. */
    static MainActivity discoverAndLogIn(KnxGatewayStandIn gateway, String user, String password) throws Exception {
        // The gateway is started before discovery so that it is already listening when the search
        // is sent.
        gateway.start();
        CommonApplication.UDP_HOST_SEND = gateway.flag("addr", "127.0.0.9");
        // commit writes the setting synchronously, so discovery is enabled before the app starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(SettingsManager.DISCOVERY_DISABLED, false).commit();
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);
        activity.discover();
        // Discovery is asynchronous, so the test polls for up to a minute until an AlertDialog
        // appears. The next line asserts that the dialog reports one found gateway.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 60000);
        androidx.appcompat.app.AlertDialog found = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.texts(found.getWindow().getDecorView()).contains(activity.getString(R.string.str_msg_one_added_gateway_found)));
        // Accepting the found gateway leads to the login dialog that the next wait looks for.
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null, 60000);
        logIn(activity, user, password);
        return activity;
    }

    /** Discovers the gateway, logs in with its user and password and waits until its consumers show on the home page. */
    static MainActivity discoverSynced(KnxGatewayStandIn gateway) throws Exception {
        // Logs in with the user and password the gateway was configured with, or "user" and "1234"
        // if none were set.
        MainActivity activity = discoverAndLogIn(gateway, gateway.flag("user", "user"), gateway.flag("password", "1234"));
        // "Heating" is one of the consumers the gateway has by default, so its title on the home
        // page shows that sync has finished.
        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container)).contains("Heating"), 60000);
        return activity;
    }

    /** Starts a second gateway (Office: Fan, Lamp; its scene and timer ids from 5 on), adds it by its address and logs in. */
    static KnxGatewayStandIn addSecondGateway(MainActivity activity) throws Exception {
        // Uses its own address, its own serial and its own functions, so the app stores it as a
        // separate gateway.
        KnxGatewayStandIn gateway = new KnxGatewayStandIn("--addr", "127.0.0.10", "--serial", "00 C5 10 20 30 41", "--fn", "Office,Fan,1", "--fn", "Office,Lamp,1");
        gateway.nextId = 5;
        gateway.start();
        // Adding by address skips the found-gateway dialog and goes straight to login.
        ch.feller.common.communication.SynchronizationManager.sharedInstance().discoverIp("127.0.0.10");
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null, 60000);
        logIn(activity, "user", "1234");
        // The stored Lamp switch shows that this gateway's consumers have been synced.
        AppTestSupport.waitFor(() -> sw(gateway, "Lamp") != null, 60000);
        return gateway;
    }

    /** The app's consumer for the stand-in's function of that title. */
    static Switch sw(KnxGatewayStandIn gateway, String title) {
        // Serials are stored in lower case. This returns null until the gateway is stored, so
        // callers can poll it inside waitFor.
        Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber(gateway.flag("serial", "00 C5 10 20 30 40").toLowerCase());
        // The switch is stored under the function's numeric address written as text.
        return g == null ? null : ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(g, gateway.function(title).address + "");
    }

    static void logIn(MainActivity activity, String user, String password) {
        // Needs the LoginDialogFragment to be showing; if it is not, the lookup gives null and the
        // cast or dialog access throws.
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");
        ((EditText) login.getDialog().findViewById(R.id.userNameTextField)).setText(user);
        ((EditText) login.getDialog().findViewById(R.id.passwordTextField)).setText(password);
        ((androidx.appcompat.app.AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short idle lets the click's handlers run before the caller checks the outcome.
        AppTestSupport.idle(300);
    }

    @Test
    public void foundGatewayRefusesAWrongPasswordThenShowsItsConsumersUnderTheirRooms() throws Exception {
        // Login is turned on with admin/admin, so a wrong password gets a visible refusal.
        gateway = new KnxGatewayStandIn("--name", "Office KNX", "--login", "on", "--user", "admin", "--password", "admin");
        // "ADMIN" with "0000" is refused, and "ADMIN" with "admin" is accepted below, so only the
        // password decides the outcome here.
        MainActivity activity = discoverAndLogIn(gateway, "ADMIN", "0000");
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null, 60000);
        DialogFragment wrong = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        // The refusal is a SimpleDialogFragment whose "message" argument holds the
        // invalid-credentials text.
        assertEquals(activity.getString(R.string.str_msg_user_or_password_invalid), wrong.getArguments().getString("message"));
        ((androidx.appcompat.app.AlertDialog) wrong.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal opens the login dialog again for a second attempt.
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment") != null, 60000);
        logIn(activity, "ADMIN", "admin");

        AppTestSupport.waitFor(() -> AppTestSupport.texts(activity.findViewById(R.id.container))
                .containsAll(List.of("Living", "Light", "Dimmer", "Blind", "Bedroom", "Color", "Heating")), 60000);
        Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40");
        assertEquals("Office KNX", g.getTitle());
        // The gateway keeps the name it was given and is marked reachable after the successful
        // sync.
        assertEquals(1, g.getReachable());
    }

    @Test
    public void gatewayAddedByAddressJoinsASite() throws Exception {
        gateway = new KnxGatewayStandIn("--name", "Office KNX");
        gateway.start();
        MainActivity activity = AppTestSupport.start();
        AppTestSupport.acceptTerms(activity);

        // The gateway is added by its address alone, without UDP discovery and without logging in.
        ch.feller.common.communication.SynchronizationManager.sharedInstance().discoverIp(gateway.flag("addr", "127.0.0.9"));

        AppTestSupport.waitFor(() -> {
            Gateway g = ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40");
            // The check passes only when the stored gateway belongs to a real site, not the demo
            // site.
            return g != null && g.getSite() != null && !g.getSite().isDemoSite();
        }, 60000);
        AppTestSupport.idle(2000);
        assertTrue(ApplicationDataService.getInstance().getGatewayBySerialNumber("00 c5 10 20 30 40").getSite() != null);
    }
}
