/*
 * Checks reading timer jobs from a device into schedulers, writing them back, and showing one
 * consumer's events for the next seven days. readJobs fills the device's job table, starts the app
 * and waits for requestGetAllSchedulers to call back. The tests then read schedulers from
 * ApplicationDataService or from the events screen. Each job row holds time, days, action, on and
 * id values, and the summary assertions show that rows sharing an id form one scheduler. The
 * tall-screen qualifier gives the events list room for all seven days, so the text search can find
 * them.
 */
package ch.feller.common.communication.zeptrion;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import ch.feller.common.model.AstroTimes;
import stubs.ZeptrionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ZeptrionSchedulerTest {
    /**
     * Both channels are in room Living, and the jobs' actions refer to them.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.12", "--serial", "20001102",
            "--ch1", "Lamp,Living,1", "--ch2", "Desk,Living,1");
    /**
     * Set by readJobs; used by the screen test.
     */
    private MainActivity activity;

    @After
    public void stopDevice() {
        device.stop();
    }

    /** Job A: Mon and Sun, both lamps on; job B: sunset + 24 min (firmware 01.08.19+ form); jobs C-F: weekdays, desk off, presence simulation. */
    private void readJobs() throws Exception {
        // Days value 41 hex, which the summary shows as 65 (0x41).
        device.jobs[0] = new String[]{"0730", "41", "2200", "1", "Ab"};
        device.jobs[1] = new String[]{"8712", "41", "2200", "9", "Ab"};
        // Four rows for j = 2 to 5. The time is built as "0" + (j + 4) + "00", giving 0600 to
        // 0900, and every row uses days 1f hex, shown as 31.
        for (int j = 2; j < 6; j++) device.jobs[j] = new String[]{"0" + (j + 4) + "00", "1f", "0100", "3", "Cd"};
        activity = AppTestSupport.startWithDevices(device);
        // An array, so the callback lambda can set the flag.
        boolean[] done = {false};
        ((ZeptrionSynchronizationManager) SynchronizationManager.sharedInstance())
                .requestGetAllSchedulers(ApplicationDataService.getInstance().getActiveSite(), (success, error) -> done[0] = true);
        AppTestSupport.waitFor(() -> done[0], 10000);
    }

    /**
     * Formats key, days, type, enabled and action titles, then each event as
     * job@hours:minutes=command, so one string covers a whole scheduler.
     */
    private static String summary(Scheduler scheduler) {
        StringBuilder sb = new StringBuilder(scheduler.getKey() + " " + scheduler.getDays() + " " + scheduler.getType() + " " + scheduler.isEnabled() + " ["
                + ApplicationDataService.getInstance().stringWithActionObjectsForScheduler(scheduler) + "]");
        for (SchedulerEvent e : scheduler.getEvents()) sb.append(" ").append(e.getJob()).append("@").append(e.getSwitchTimeHours()).append(":").append(e.getSwitchTimeMinutes()).append("=").append(e.getCommand());
        return sb.toString();
    }

    @Test
    public void packedJobsAreReadIntoSchedulersAndSentBackInRequestsClosedPast150Characters() throws Exception {
        readJobs();
        List<Scheduler> schedulers = ApplicationDataService.getInstance().getAvailableSchedulers();
        assertEquals(2, schedulers.size());
        // Job 2 keeps -2 as its hour and 24 as its minutes, which is how the astro event is held
        // in the scheduler.
        assertEquals("Ab 65 1 true [Lamp, Desk] 1@7:30=2 2@-2:24=2", summary(schedulers.get(0)));
        assertEquals("Cd 31 2 true [Desk] 3@6:0=1 4@7:0=1 5@8:0=1 6@9:0=1", summary(schedulers.get(1)));

        // Writes every scheduler back. The device records each POST body.
        SynchronizationManager.sharedInstance().requestUpdateScheduler(null, false);
        // Six jobs must go out in two posts. The first closes after job 4, once it has grown past
        // 150 characters, and the second holds jobs 5 and 6.
        AppTestSupport.waitFor(() -> device.schedulerPosts.size() == 2, 10000);
        // The astro event is sent as a clock time. AstroTimes computes it for a null date, and the
        // expected text uses its hour and minute.
        AstroTimes.DateComponents sunset = AstroTimes.timeComponentsForAstroHourMinuteDate(-2, 24, null);
        assertEquals("tm1=0730&day1=41&act1=2200&on1=1&id1=Ab"
                + String.format("&tm2=%02d%02d&day2=41&act2=2200&on2=9&id2=Ab", sunset.getHour(), sunset.getMinute())
                + "&tm3=0600&day3=1f&act3=0100&on3=3&id3=Cd&tm4=0700&day4=1f&act4=0100&on4=3&id4=Cd", device.schedulerPosts.get(0));
        assertEquals("tm5=0800&day5=1f&act5=0100&on5=3&id5=Cd&tm6=0900&day6=1f&act6=0100&on6=3&id6=Cd", device.schedulerPosts.get(1));

        // a timer with no events yet, last in the list, holds nothing back
        Scheduler empty = new Scheduler();
        empty.setSiteId(ApplicationDataService.getInstance().getActiveSiteId());
        ApplicationDataService.getInstance().insertScheduler(empty);
        device.schedulerPosts.clear();
        SynchronizationManager.sharedInstance().requestUpdateScheduler(null, false);
        AppTestSupport.waitFor(() -> device.schedulerPosts.size() == 2, 10000);
        assertEquals("tm5=0800&day5=1f&act5=0100&on5=3&id5=Cd&tm6=0900&day6=1f&act6=0100&on6=3&id6=Cd", device.schedulerPosts.get(1));
    }

    @Test
    public void consumerShowsItsTimerEventsOfTheNextSevenDays() throws Exception {
        readJobs();
        // Waits for the consumer list before navigating into Lamp and then into its timer events.
        AppTestSupport.waitFor(() -> AppTestSupport.find(activity.findViewById(R.id.container), "Lamp") != null, 20000);
        AppTestSupport.click(activity.findViewById(R.id.container), "Lamp");
        AppTestSupport.idle(500);
        AppTestSupport.click(activity.findViewById(R.id.container), activity.getString(R.string.str_timer_events));
        AppTestSupport.idle(500);

        List<String> expected = new ArrayList<>();
        // Builds the expected texts for today and the next six days. Each day has a header. Monday
        // and Sunday, from job A, get the 07:30 event and the sunset event with its range label,
        // each On; other days get the no-events text and an empty cell.
        for (int d = 0; d < 7; d++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, d);
            // Day 0 is labelled with the today string; the other days use weekday name and date in
            // the default locale.
            expected.add(d == 0 ? activity.getString(R.string.str_today) : new SimpleDateFormat("EEEE, dd.MM.").format(day.getTime()));
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                AstroTimes.DateComponents sunset = AstroTimes.timeComponentsForAstroHourMinuteDate(-2, 24, day.getTime());
                expected.addAll(List.of("07:30", "On", String.format("%02d:%02d", sunset.getHour(), sunset.getMinute()),
                        AstroTimes.rangeStringForHourMinute(-2, 24, true), "On"));
            } else {
                expected.addAll(List.of(activity.getString(R.string.str_no_events), ""));
            }
        }
        List<String> texts = AppTestSupport.texts(activity.getSupportFragmentManager().findFragmentByTag("showSwitchEvents").getView());
        // Compares only the span from the first expected header to the last expected text, so
        // other texts on the screen are ignored.
        assertEquals(expected, texts.subList(texts.indexOf(expected.get(0)), texts.lastIndexOf(expected.get(expected.size() - 1)) + 1));
    }
}
