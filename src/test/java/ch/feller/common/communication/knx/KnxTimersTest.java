/*
 * Covers timers whose consumers sit on two gateways. Three timers are created through the
 * scheduler wizard: Light alone on the first gateway, Lamp alone on the second, and both together.
 * The Lamp timer is edited right after it is made. Light's timer is disabled, and everything is
 * then reloaded and checked field by field. Scheduler mode 1 must re-enable the disabled timer,
 * and each delete must remove the gateway timers only where that scheduler's consumers are.
 */
package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.ScreenTaps;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.data.Switch;
import nl.qbusict.cupboard.CupboardFactory;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class KnxTimersTest {
    /**
     * Either may stay null if setup fails part way, hence the separate null checks in the
     * teardown.
     */
    private KnxGatewayStandIn gateway, second;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        if (second != null) second.stop();
        AppTestSupport.reset();
    }

    /** The listed scheduler of those consumers, or null. */
    private static Scheduler listed(ApplicationDataService data, Switch... consumers) {
        // Matches by action object ids: the count must equal the number of consumers, and the
        // first and last consumer must be present. So listed(data, light) skips the two-action
        // scheduler, and listed(data, light, lamp) finds it whatever order its actions are in.
        // Consumers must not be empty, because consumers[0] is read.
        for (Scheduler s : data.getAvailableSchedulers(data.getActiveSiteId())) {
            List<Long> ids = new ArrayList<>();
            for (SchedulerAction a : s.getActions()) ids.add(a.getActionObjectId());
            if (ids.size() == consumers.length && ids.contains(consumers[0].getId()) && ids.contains(consumers[consumers.length - 1].getId())) return s;
        }
        return null;
    }

    /** Taps the view that opens the time picker and sets the time, as a user does. */
    private static void pickTime(MainActivity activity, View opener, int hour, int minute) {
        opener.performClick();
        AppTestSupport.idle(500);
        // The dialog is found by its fragment tag after the idle; the positive button applies the
        // time and closes it.
        AlertDialog dialog = UiSteps.dialog(activity, "TimePickerDialogFragment");
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(500);
    }

    /** Makes a timer for the consumers in the scheduler wizard, at that time on the days shown. */
    private static void create(MainActivity activity, int hour, int minute, String... consumers) {
        ScreenTaps.add(activity);
        ScreenTaps.tapRow(activity, activity.getString(R.string.str_consumers));
        for (String consumer : consumers) ScreenTaps.tapRow(activity, consumer);
        ScreenTaps.menu(activity, R.id.menu_apply);
        // Leaves the wizard on the days screen; callers may change days there and must press Apply
        // themselves.
        pickTime(activity, ScreenTaps.top(activity).getView().findViewById(R.id.add_item), hour, minute);
    }

    @Test
    public void timersOnEachGatewayAndOnBothAreCreatedEditedDisabledListedEnabledAndDeletedWhereTheirConsumersAre() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        second = KnxDiscoveryTest.addSecondGateway(activity);
        Switch light = KnxDiscoveryTest.sw(gateway, "Light"), lamp = KnxDiscoveryTest.sw(second, "Lamp");
        ApplicationDataService data = ApplicationDataService.getInstance();
        UiSteps.drawer(activity, activity.getString(R.string.str_schedulers));
        // Waits for the first timers fetch, so the timer counts checked later start from the
        // gateway's own list.
        AppTestSupport.waitFor(() -> gateway.fellerRequests.contains("GET timers/values"), 30000);
        AppTestSupport.idle(500);
        create(activity, 7, 5, "Light");
        // After these two clicks, the trigger asserted below lists only Mon to Fri.
        activity.findViewById(R.id.sat_checkbox).performClick();
        activity.findViewById(R.id.sun_checkbox).performClick();
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.timers.size() == 1, 30000);
        // Ids are kept per gateway: the first gateway's timers start at "1" and the second's at
        // "5", and later ones follow as "2" and "6".
        JsonObject trigger = gateway.timers.get("1").getAsJsonObject("configuration").getAsJsonObject("trigger");
        assertEquals("Mon,Tue,Wed,Thu,Fri", trigger.get("every").getAsString());
        assertEquals("07:05", trigger.get("at").getAsString());
        // Light's timer must carry id 14 with value false; Lamp's timer on the other gateway
        // carries id 20.
        assertTrue(gateway.timers.get("1").toString().contains("\"values\":[{\"id\":14,\"value\":false}]"));

        AppTestSupport.idle(500);
        create(activity, 6, 30, "Lamp");
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> second.timers.size() == 1, 30000);
        assertTrue(second.timers.get("5").toString().contains("\"values\":[{\"id\":20,\"value\":false}]"));
        // edited right after it was made: put to the gateway's timer, no second one
        AppTestSupport.idle(500);
        ScreenTaps.tapRow(activity, "Lamp");
        View row = AppTestSupport.find(activity.findViewById(R.id.container), "06:30");
        while (row.findViewById(R.id.toggle_button_1) == null) row = (View) row.getParent();
        pickTime(activity, row.findViewById(R.id.toggle_button_1), 7, 45);
        ScreenTaps.menu(activity, R.id.menu_apply);
        // An edit made right after creation must be a PUT to the existing timer "5"; both counts
        // staying at 1 shows that no second timer was made.
        AppTestSupport.waitFor(() -> second.fellerRequests.get(second.fellerRequests.size() - 1).startsWith("PUT timers/5 {\""), 30000);
        assertEquals("07:45", second.timers.get("5").getAsJsonObject("configuration").getAsJsonObject("trigger").get("at").getAsString());
        assertEquals(1, second.timers.size());
        assertEquals(1, gateway.timers.size());
        AppTestSupport.idle(500);
        activity.onBackPressed();
        // A timer for both consumers is split into one timer on each gateway, "2" and "6".
        create(activity, 20, 0, "Light", "Lamp");
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.timers.size() == 2 && second.timers.size() == 2, 30000);
        assertTrue(gateway.timers.get("2").toString().contains("\"values\":[{\"id\":14,\"value\":false}]"));
        assertTrue(second.timers.get("6").toString().contains("\"values\":[{\"id\":20,\"value\":false}]"));

        AppTestSupport.idle(500);
        Scheduler scheduler = listed(data, light);
        scheduler.setEnabled(false);
        // Only the first gateway's timer "1" holds Light, so the update must send just its value;
        // the Lamp timer "5" must stay enabled.
        SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler, true);
        AppTestSupport.waitFor(() -> !gateway.timers.get("1").get("value").getAsBoolean(), 30000);
        assertEquals("PUT timers/1 { \"value\": false }", gateway.fellerRequests.get(gateway.fellerRequests.size() - 1));
        assertTrue(second.timers.get("5").get("value").getAsBoolean());

        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        // Reloading gives new local ids, so the wait needs Light's scheduler with an id different
        // from before, Lamp's scheduler, and three schedulers in total.
        AppTestSupport.waitFor(() -> listed(data, light) != null && listed(data, light).getId() != scheduler.getId() && listed(data, lamp) != null
                && data.getAvailableSchedulers(data.getActiveSiteId()).size() == 3, 30000);
        Scheduler read = listed(data, light), readLamp = listed(data, lamp), both = listed(data, light, lamp);
        // The action key read back is the gateway's timer id. Days read as 31 for the Mon-to-Fri
        // trigger, the hour as 7, and the disabled state is kept. Lamp's minutes are the edited
        // 45.
        assertEquals("1", read.getActions().get(0).getKey());
        assertEquals(31, read.getDays());
        assertEquals(7, read.getEvents().get(0).getSwitchTimeHours());
        assertFalse(read.isEnabled());
        assertEquals("5", readLamp.getActions().get(0).getKey());
        assertEquals(45, readLamp.getEvents().get(0).getSwitchTimeMinutes());
        // The combined timer's event points to a scene holding both actions. Reading the event
        // back from the database checks that the scene id was stored, not only set on the object
        // in memory.
        assertEquals(2, data.getActionsForScene(both.getEvents().get(0).getSceneId()).size());
        SchedulerEvent saved = CupboardFactory.cupboard().withDatabase(data.getDb()).get(SchedulerEvent.class, both.getEvents().get(0).getId());
        assertEquals(both.getEvents().get(0).getSceneId(), saved.getSceneId());

        // Mode 1 must turn the disabled timer "1" back on.
        SynchronizationManager.sharedInstance().requestSchedulerMode(1);
        AppTestSupport.waitFor(() -> gateway.timers.get("1").get("value").getAsBoolean(), 30000);
        // Deleting the combined timer removes "2" and "6" and leaves one timer on each gateway.
        // Deleting Light's timer empties the first gateway and leaves the second untouched, and
        // only Lamp's delete empties the second.
        SynchronizationManager.sharedInstance().requestDeleteScheduler(both);
        AppTestSupport.waitFor(() -> gateway.timers.size() == 1 && second.timers.size() == 1, 30000);
        SynchronizationManager.sharedInstance().requestDeleteScheduler(read);
        AppTestSupport.waitFor(() -> gateway.timers.isEmpty(), 30000);
        assertEquals(1, second.timers.size());
        SynchronizationManager.sharedInstance().requestDeleteScheduler(readLamp);
        AppTestSupport.waitFor(() -> second.timers.isEmpty(), 30000);
    }
}
