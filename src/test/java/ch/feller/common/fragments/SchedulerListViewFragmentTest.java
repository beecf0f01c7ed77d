/*
 * Drives the scheduler list screen through the app's UI against a local device object, then checks
 * both the schedulers the app stores and the requests the device received. start() launches the
 * app with one device, opens the navigation drawer and taps the schedulers entry. Each test must
 * call it first, because stopDevice() dereferences the device field after every test. The helpers
 * find views by their visible text: find() walks visible views depth-first and tap() clicks the
 * match or its list row. dialog(), top() and fragment() look up the current screens through the
 * support fragment manager's tags and back stack.
 */
package ch.feller.common.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.SchedulerEvent;
import stubs.ZeptrionStandIn;

/**
 * The 2000dp-tall screen lets list views lay out all their rows, since a ListView only creates
 * child views for rows that fit; find() can then reach rows further down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SchedulerListViewFragmentTest {
    private ZeptrionStandIn device;
    private MainActivity activity;

    /**
     * The drawer opens without animation, and the 300 ms idle lets its entries lay out before
     * tap() searches them. The second idle lets the scheduler list load. firmware becomes the
     * device's software version, which decides whether the screen opens at all (see the second
     * test).
     */
    private void start(String firmware) throws Exception {
        device = new ZeptrionStandIn("--addr", "127.0.0.11", "--serial", "20001101", "--sw", firmware, "--ch1", "Lamp,Living,1");
        activity = AppTestSupport.startWithDevices(device);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.idle(300);
        tap(activity.findViewById(R.id.navigation_drawer), activity.getString(R.string.str_schedulers));
        AppTestSupport.idle(500);
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void schedulerIsCreatedTransmittedReadBackEditedDisabledAndDeleted() throws Exception {
        start("01.08.00");
        // Creating a scheduler starts with choosing consumers: the lights category, then the Lamp
        // channel, confirmed with the apply menu item.
        fragment().getView().findViewById(R.id.add_item).performClick();
        AppTestSupport.idle(300);
        tap(view(), activity.getString(R.string.str_lights_zeptrion));
        AppTestSupport.idle(300);
        tap(view(), "Lamp");
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(300);
        // The first event is added at 07:30 without astro. Its row's value container then opens
        // the command dialog, where list position 1 is chosen.
        pickTime(fragment().getView().findViewById(R.id.add_item), 7, 30, false);
        ((View) find(view(), "07:30").getParent().getParent()).findViewById(R.id.value_container).performClick();
        AppTestSupport.idle(300);
        AlertDialog commands = dialog("RadioButtonsDialogFragment");
        commands.getListView().performItemClick(null, 1, 1);
        AppTestSupport.idle(300);
        // The second event, at 19:00, is added with the astro box ticked.
        pickTime(fragment().getView().findViewById(R.id.add_item), 19, 0, true);
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));

        // Saving pops back to the list, whose back-stack name is showSchedulers, and sends exactly
        // one scheduler request to the device.
        AppTestSupport.waitFor(() -> "showSchedulers".equals(top()) && device.schedulerPosts.size() == 1, 10000);
        Scheduler scheduler = ApplicationDataService.getInstance().getAvailableSchedulers().get(0);
        // This second event's switch-time hours are checked again after the refresh below, so
        // reading the device back must leave this value unchanged.
        SchedulerEvent astro = scheduler.getEvents().get(1);
        assertEquals(-2, astro.getSwitchTimeHours());
        // Each job row on the device ends with the scheduler key, which ties both jobs to the one
        // scheduler the app stored.
        assertArrayEquals(new String[]{"0730", "7f", "2000", "1", scheduler.getKey()}, device.jobs[0]);
        assertArrayEquals(new String[]{"1900", "7f", "1000", "9", scheduler.getKey()}, device.jobs[1]);

        // The first job is changed on the device itself, then the list is refreshed. The row
        // summary must show 07:45, and the count stays at 1, so the read-back merges into the
        // existing scheduler rather than adding a new one.
        device.jobs[0][0] = "0745";
        fragment().refresh();
        AppTestSupport.waitFor(() -> find(view(), "07:45 On \n19:00 Off ↓") != null, 10000);
        assertEquals(-2, astro.getSwitchTimeHours());
        assertEquals(1, ApplicationDataService.getInstance().getAvailableSchedulers().size());

        // Tapping the scheduler row opens it for editing. The 07:45 label serves as the time
        // picker opener; it is moved to 08:00, and applying sends a second request.
        tap(view(), "Scheduler");
        AppTestSupport.idle(300);
        pickTime(find(view(), "07:45"), 8, 0, false);
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.waitFor(() -> "showSchedulers".equals(top()) && device.schedulerPosts.size() == 2, 10000);
        assertEquals("0800", device.jobs[0][0]);

        // The toggle disables the scheduler with a third request carrying the body shown, and the
        // automation row then turns inactive.
        fragment().getView().findViewById(R.id.toggle_button_scheduler).performClick();
        AppTestSupport.waitFor(() -> device.schedulerPosts.size() == 3, 10000);
        assertEquals("on1=0&on2=8", device.schedulerPosts.get(2));
        AppTestSupport.waitFor(() -> !automation().isActivated(), 10000);
        // The automation row is re-enabled by raw down and up touches, so the row's own touch
        // handling decides the click. The device then reports mode 1, and the stored scheduler is
        // enabled.
        touch(automation(), MotionEvent.ACTION_DOWN);
        touch(automation(), MotionEvent.ACTION_UP);
        AppTestSupport.waitFor(() -> device.schedulerMode == 1, 10000);
        assertTrue(ApplicationDataService.getInstance().getAvailableSchedulers().get(0).isEnabled());

        // Edit mode shows the remove button, and its popup offers delete. The delete request is
        // expected as the fifth post, at index 4.
        fragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        AppTestSupport.idle(300);
        fragment().getView().findViewById(R.id.remove_button_container).performClick();
        AppTestSupport.idle(300);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), activity.getString(R.string.str_delete));
        AppTestSupport.waitFor(() -> ApplicationDataService.getInstance().getAvailableSchedulers().isEmpty(), 10000);
        assertEquals("act1=0000&on1=0&act2=0000&on2=0", device.schedulerPosts.get(4));
    }

    @Test
    public void deviceBelowFirmware010700KeepsSchedulersClosedWithAMessage() throws Exception {
        start("01.06.09");
        assertTrue(AppTestSupport.texts(dialog("SimpleDialogFragment").getWindow().getDecorView())
                .contains(activity.getString(R.string.str_msg_only_available_for_latest_firmware)));
        assertTrue(device.schedulerPosts.isEmpty());
    }

    /**
     * Climbs from the automation label to the first ancestor with the clickable_item id. It throws
     * if the label is missing or if no ancestor has that id.
     */
    private View automation() {
        View automation = find(view(), activity.getString(R.string.str_automation));
        while (automation.getId() != R.id.clickable_item) automation = (View) automation.getParent();
        return automation;
    }

    /**
     * Builds one event at coordinates (1, 1) with both times set to now and dispatches it from the
     * view downward. The event is recycled afterwards because obtain() takes it from a shared
     * pool.
     */
    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Fills the TimePicker dialog's hour, minute and astro box, then confirms with the positive
     * button. The idles make sure the dialog exists before it is looked up and is closed before
     * the caller goes on.
     */
    private void pickTime(View opener, int hour, int minute, boolean astro) {
        tap(opener);
        AppTestSupport.idle(300);
        AlertDialog dialog = dialog("TimePickerDialogFragment");
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        ((CheckBox) dialog.findViewById(R.id.astro_checkbox)).setChecked(astro);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(300);
    }

    /**
     * Throws if no fragment has this tag or if its dialog is not an AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * fragment() relies on each screen being added under the same string as tag and back-stack
     * name. This throws on an empty back stack.
     */
    private String top() {
        return activity.getSupportFragmentManager().getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    private CommonFragment fragment() {
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentByTag(top());
    }

    private View view() {
        return activity.findViewById(R.id.container);
    }

    /**
     * Matches the text exactly, searching children in index order. A view that is not VISIBLE cuts
     * off its whole subtree, and the first match wins.
     */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The failure message lists every text under root, which shows what the screen held instead.
     */
    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppTestSupport.texts(root));
        tap(v);
    }

    /** Clicks the view, or the list row it belongs to, as a tap on it would. */
    static void tap(View v) {
        // At each level the ListView check comes before the listener check. A label directly
        // inside a list row is clicked as a list item with its position and id. A clickable view
        // nested deeper wins over the row.
        for (; v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap");
    }
}
