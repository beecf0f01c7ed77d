package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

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
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class KnxTimersTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    private static Scheduler listed(ApplicationDataService data) {
        List<Scheduler> all = data.getAvailableSchedulers(data.getActiveSiteId());
        return all.isEmpty() ? null : all.get(0);
    }

    /** Taps the view that opens the time picker and sets the time, as a user does. */
    private static void pickTime(MainActivity activity, View opener, int hour, int minute) {
        opener.performClick();
        AppTestSupport.idle(500);
        AlertDialog dialog = UiSteps.dialog(activity, "TimePickerDialogFragment");
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(500);
    }

    @Test
    public void timerIsCreatedDisabledListedEnabledEditedAndDeletedOnTheGateway() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        ApplicationDataService data = ApplicationDataService.getInstance();
        UiSteps.drawer(activity, activity.getString(R.string.str_schedulers));
        AppTestSupport.waitFor(() -> gateway.fellerRequests.contains("GET timers/values"), 30000);
        AppTestSupport.idle(500);
        ScreenTaps.add(activity);
        ScreenTaps.tapRow(activity, activity.getString(R.string.str_consumers));
        ScreenTaps.tapRow(activity, "Light");
        ScreenTaps.menu(activity, R.id.menu_apply);
        pickTime(activity, ScreenTaps.top(activity).getView().findViewById(R.id.add_item), 7, 5);
        activity.findViewById(R.id.sat_checkbox).performClick();
        activity.findViewById(R.id.sun_checkbox).performClick();
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.timers.size() == 1, 30000);
        JsonObject trigger = gateway.timers.get("1").getAsJsonObject("configuration").getAsJsonObject("trigger");
        assertEquals("Mon,Tue,Wed,Thu,Fri", trigger.get("every").getAsString());
        assertEquals("07:05", trigger.get("at").getAsString());
        assertTrue(gateway.timers.get("1").toString().contains("\"values\":[{\"id\":14,\"value\":false}]"));

        AppTestSupport.idle(500);
        Scheduler scheduler = listed(data);
        scheduler.setEnabled(false);
        SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler, true);
        AppTestSupport.waitFor(() -> !gateway.timers.get("1").get("value").getAsBoolean(), 30000);
        assertEquals("PUT timers/1 { \"value\": false }", gateway.fellerRequests.get(gateway.fellerRequests.size() - 1));
        assertEquals(1, gateway.timers.size());

        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        AppTestSupport.waitFor(() -> listed(data) != null && listed(data).getId() != scheduler.getId(), 30000);
        Scheduler read = listed(data);
        assertEquals("1", read.getActions().get(0).getKey());
        assertEquals(31, read.getDays());
        assertEquals(7, read.getEvents().get(0).getSwitchTimeHours());
        assertFalse(read.isEnabled());

        SynchronizationManager.sharedInstance().requestSchedulerMode(1);
        AppTestSupport.waitFor(() -> gateway.timers.get("1").get("value").getAsBoolean(), 30000);
        AppTestSupport.idle(500);
        ScreenTaps.tapRow(activity, activity.getString(R.string.str_scheduler));
        View row = AppTestSupport.find(activity.findViewById(R.id.container), "07:05");
        while (row.findViewById(R.id.toggle_button_1) == null) row = (View) row.getParent();
        pickTime(activity, row.findViewById(R.id.toggle_button_1), 8, 5);
        ScreenTaps.menu(activity, R.id.menu_apply);
        AppTestSupport.waitFor(() -> gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).startsWith("PUT timers/1 {\""), 30000);
        assertEquals(1, gateway.timers.size());
        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        AppTestSupport.waitFor(() -> listed(data) != null && !listed(data).getEvents().isEmpty() && listed(data).getEvents().get(0).getSwitchTimeHours() == 8, 30000);

        SynchronizationManager.sharedInstance().requestDeleteScheduler(listed(data));
        AppTestSupport.waitFor(() -> gateway.timers.isEmpty(), 30000);
    }
}
