/*
 * Pairs a speaker with a device's front set. A device with one channel and a speaker on a local
 * multicast group are served, and the SSDP search is pointed at that group. The first test finds
 * the speaker at start-up, pairs it through the front set screens, and then plays and stops it
 * with one-action scenes. The second test starts with the device already paired and finds the
 * speaker only on refresh. It checks that the pairing is read back, unpairs with Off, and expects
 * the no-music error when pairing fails because the device is stopped.
 */
package ch.feller.common.communication.sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.listeners.scene.SceneClickListener;
import ch.feller.common.tags.ClickableItemTag;
import stubs.SonosStandIn;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
public class SonosTest {
    /**
     * New for each test; each test starts the speaker itself, at a different point.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.2", "--serial", "13000001",
            "--front", "920-3301.36.ZS", "--ch1", "Desk,Office,1");
    private final SonosStandIn speaker = new SonosStandIn("--addr", "127.0.0.3", "--group", "239.255.0.13",
            "--name", "Kitchen speaker", "--room", "Kitchen", "--udn", "uuid:RINCON_13");

    @Before
    public void pointSearchAtThisMachine() {
        // The search address is static, so it is changed before each test and set back in the
        // teardown; otherwise later tests would search the wrong group.
        SonosManager.SSDP_ADDRESS = "239.255.0.13";
    }

    @After
    public void stop() throws ReflectiveOperationException {
        device.stop();
        speaker.stop();
        SonosManager.SSDP_ADDRESS = "239.255.255.250";
        AppTestSupport.reset();
    }

    @Test
    public void speakerIsFoundPairedWithFrontSetPlayedAndStopped() throws Exception {
        speaker.start();
        MainActivity activity = AppTestSupport.startWithDevices(device);
        // Also waits until the speaker is stored as a gateway with its switch, before the screens
        // are opened.
        Switch music = speakerSwitch();
        assertEquals("Kitchen", music.getRoomTitle());

        CommonFragment sonos = openSonos(activity);
        click(sonos, "Kitchen speaker");
        sonos.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        // The pairing counts once the device reports the speaker as on and holds the speaker's
        // address.
        confirm(activity);
        AppTestSupport.waitFor(() -> device.sonosOn, 10000);
        assertEquals("127.0.0.3", device.sonosIp);

        // Each click runs a new one-action scene on the speaker's switch; the first command must
        // start playback and the second must stop it.
        new SceneClickListener(activity, scene(music, 12001)).onClick(new View(activity));
        AppTestSupport.waitFor(() -> speaker.playing, 10000);
        AppTestSupport.idle(600);
        new SceneClickListener(activity, scene(music, 12000)).onClick(new View(activity));
        AppTestSupport.waitFor(() -> !speaker.playing, 10000);
    }

    @Test
    public void laterSpeakerIsFoundOnRefreshPairingIsReadBackOffUnpairsAndASilentFrontSetGetsTheNoMusicError() throws Exception {
        // The device starts already paired, so the screen must show the speaker checked and Off
        // unchecked when it is reopened.
        device.sonosIp = "127.0.0.3";
        device.sonosOn = true;
        MainActivity activity = AppTestSupport.startWithDevices(device);
        CommonFragment sonos = openSonos(activity);
        // The speaker is not running yet, so it must be absent; it appears only after it is
        // started and the list refreshed.
        assertFalse(AppTestSupport.texts(sonos.getPullToRefresh()).contains("Kitchen speaker"));
        speaker.start();
        sonos.refresh();
        AppTestSupport.waitFor(() -> AppTestSupport.texts(sonos.getPullToRefresh()).contains("Kitchen speaker"), 10000);
        // Called for its waits and assertions; the switch it returns is not needed here.
        speakerSwitch();

        CommonFragment reopened = reopenSonos(activity);
        AppTestSupport.waitFor(() -> marked(reopened, "Kitchen speaker") && !marked(reopened, activity.getString(R.string.str_off)), 10000);
        click(reopened, activity.getString(R.string.str_off));
        reopened.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.waitFor(() -> !device.sonosOn, 10000);
        // Choosing Off must unpair, which leaves the device's speaker address empty.
        assertEquals("", device.sonosIp);

        CommonFragment again = reopenSonos(activity);
        // The device is stopped before the pairing is applied; after confirming, the no-music
        // front set error must appear in the dialog.
        device.stop();
        click(again, "Kitchen speaker");
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        confirm(activity);
        AppTestSupport.waitFor(() -> dialog(activity) != null && AppTestSupport.texts(dialog(activity).getDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_frontset_no_music)), 10000);
    }

    private static Switch speakerSwitch() {
        // Waits up to 20 seconds for the speaker to be stored under its udn, then checks its URL
        // and that its switch at address "1" has the speaker's name.
        AppTestSupport.waitFor(() -> ApplicationDataService.getInstance().getGatewayBySerialNumber("uuid:RINCON_13") != null, 20000);
        Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber("uuid:RINCON_13");
        assertEquals("http://127.0.0.3", gateway.getUrl());
        Switch music = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, "1");
        assertEquals("Kitchen speaker", music.getTitle());
        return music;
    }

    /** Device details (which read the front set), the front set list, the device checked, Front set, Multiroom music. */
    private CommonFragment openSonos(MainActivity activity) {
        // Opening the device details first is what reads the front set; the list steps wait until
        // getFrontSet is no longer null. The front set list is then put into edit mode, the device
        // row clicked, and the front set menu item chosen.
        Gateway front = ApplicationDataService.getInstance().getGatewayBySerialNumber(device.flag("serial", ""));
        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showConfigurationGateway", null, null, "Gateway", front.getId(), false), false);
        AppTestSupport.waitFor(() -> front.getFrontSet() != null, 20000);
        activity.getFragmentHelper().showFragment(new ClickableItemTag("", "showGatewaysWithFrontSet", false), false);
        AppTestSupport.idle(300);
        fragment(activity, "showGatewaysWithFrontSet").onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        AppTestSupport.idle(300);
        CommonFragment fronts = fragment(activity, "showGatewaysWithFrontSet");
        click(fronts, front.getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The menu item is found by its title, and every item with that title is selected.
            if (activity.getString(R.string.str_front_set).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                fronts.onOptionsItemSelected(menu.getItem(i));
            }
        }
        AppTestSupport.idle(300);
        return reopenSonos(activity);
    }

    private static CommonFragment reopenSonos(MainActivity activity) {
        // Pops the speaker screen if it is showing, so the smart front screen is on top again
        // before multiroom music is clicked. The result is null if the speaker screen did not
        // open.
        if (fragment(activity, "showSonos") != null) {
            activity.getSupportFragmentManager().popBackStack();
            AppTestSupport.idle(300);
        }
        click(fragment(activity, "showSmartFront"), activity.getString(R.string.str_multiroom_music));
        AppTestSupport.idle(500);
        return fragment(activity, "showSonos");
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
    }

    private static void confirm(MainActivity activity) {
        ((AlertDialog) dialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
    }

    private static boolean marked(CommonFragment fragment, String text) {
        // Builds each row afresh from the adapter and returns the checkmark visibility of the
        // first row containing the text; false when no row has it.
        ListView list = fragment.getPullToRefresh();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.texts(row).contains(text)) {
                return row.findViewById(R.id.checkmark).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    private static CommonFragment fragment(MainActivity activity, String tag) {
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the last row that shows the text (group headers come before their rows). */
    private static void click(CommonFragment fragment, String text) {
        ListView list = fragment.getPullToRefresh();
        // Searches backwards so a group header with the same text is skipped. When no row matches,
        // it throws with all the list texts, which shows what was listed instead.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppTestSupport.idle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppTestSupport.texts(list));
    }

    private static Scene scene(Switch music, int command) {
        // The scene is inserted first, so its id exists when the action is linked to it. The scene
        // gets the site of the speaker's gateway and one action with the given command on the
        // music switch.
        Scene scene = new Scene();
        scene.setTitle("Music " + command);
        scene.setSiteId(music.getGateway().getSiteId());
        ApplicationDataService.getInstance().insertScene(scene);
        Action action = new Action();
        action.setSceneId(scene.getId());
        action.setActionObjectId(music.getId());
        action.setCommand(command);
        ApplicationDataService.getInstance().insertAction(action);
        return scene;
    }
}
