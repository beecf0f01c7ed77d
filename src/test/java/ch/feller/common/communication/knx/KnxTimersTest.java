package ch.feller.common.communication.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerAction;
import ch.feller.common.data.SchedulerEvent;
import stubs.KnxGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnxTimersTest {
    private KnxGatewayStandIn gateway;

    @After
    public void stop() throws Exception {
        if (gateway != null) gateway.stop();
        AppTestSupport.reset();
    }

    private static Scheduler listed(ApplicationDataService data) {
        for (Scheduler s : data.getAvailableSchedulers(data.getActiveSiteId())) if ("morning1".equals(s.getKey())) return s;
        return null;
    }

    @Test
    public void timerIsCreatedDisabledListedEnabledEditedAndDeletedOnTheGateway() throws Exception {
        gateway = new KnxGatewayStandIn();
        MainActivity activity = KnxDiscoveryTest.discoverSynced(gateway);
        ApplicationDataService data = ApplicationDataService.getInstance();
        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        AppTestSupport.waitFor(() -> gateway.fellerRequests.contains("GET timers/values"), 30000);
        AppTestSupport.idle(500);
        Gateway g = data.getGatewayBySerialNumber("00 c5 10 20 30 40");
        Scheduler scheduler = new Scheduler();
        scheduler.setKey("morning1");
        scheduler.setSiteId(data.getActiveSiteId());
        scheduler.setDays(1 | 16);
        scheduler.setEnabled(true);
        data.insertScheduler(scheduler);
        Scene scene = new Scene();
        data.insertScene(scene);
        Action action = new Action();
        action.setActionObjectId(data.getSwitchByGatewayAndAddress(g, gateway.function("Light").address + "").getId());
        action.setCommand(1);
        action.setSceneId(scene.getId());
        data.insertAction(action);
        SchedulerEvent event = new SchedulerEvent();
        event.setKey("ev1");
        event.setSwitchTimeHours(7);
        event.setSwitchTimeMinutes(5);
        event.setSceneId(scene.getId());
        event.setCommand(1);
        event.setSchedulerId(scheduler.getId());
        data.insertSchedulerEvent(event);
        SchedulerAction timed = new SchedulerAction();
        timed.setActionObjectId(action.getActionObjectId());
        timed.setSchedulerId(scheduler.getId());
        data.insertSchedulerAction(timed);

        SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler, false);
        AppTestSupport.waitFor(() -> gateway.timers.size() == 1, 30000);
        JsonObject trigger = gateway.timers.get("1").getAsJsonObject("configuration").getAsJsonObject("trigger");
        assertEquals("Mon,Fri", trigger.get("every").getAsString());
        assertEquals("07:05", trigger.get("at").getAsString());

        AppTestSupport.idle(500);
        scheduler.setEnabled(false);
        SynchronizationManager.sharedInstance().requestUpdateScheduler(scheduler, true);
        AppTestSupport.waitFor(() -> !gateway.timers.get("1").get("value").getAsBoolean(), 30000);
        assertEquals("PUT timers/1 { \"value\": false }", gateway.fellerRequests.get(gateway.fellerRequests.size() - 1));
        assertEquals(1, gateway.timers.size());

        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        AppTestSupport.waitFor(() -> listed(data) != null && listed(data).getId() != scheduler.getId(), 30000);
        Scheduler read = listed(data);
        assertEquals("1", read.getActions().get(0).getKey());
        assertEquals(1 | 16, read.getDays());
        assertEquals(7, read.getEvents().get(0).getSwitchTimeHours());
        assertFalse(read.isEnabled());

        SynchronizationManager.sharedInstance().requestSchedulerMode(1);
        AppTestSupport.waitFor(() -> gateway.timers.get("1").get("value").getAsBoolean(), 30000);

        SchedulerEvent moved = read.getEvents().get(0);
        moved.setSwitchTimeHours(8);
        data.updateSchedulerEvent(moved);
        SynchronizationManager.sharedInstance().requestUpdateScheduler(read, false);
        AppTestSupport.waitFor(() -> gateway.fellerRequests.get(gateway.fellerRequests.size() - 1).startsWith("PUT timers/1 {\""), 30000);
        assertEquals(1, gateway.timers.size());
        SynchronizationManager.sharedInstance().requestGetAllSchedulers(data.getActiveSite());
        AppTestSupport.waitFor(() -> listed(data) != null && !listed(data).getEvents().isEmpty() && listed(data).getEvents().get(0).getSwitchTimeHours() == 8, 30000);

        SynchronizationManager.sharedInstance().requestDeleteScheduler(listed(data));
        AppTestSupport.waitFor(() -> gateway.timers.isEmpty(), 30000);
    }
}
