/*
 * Drives the rows of consumer lists with touch events and checks both the activated state of the
 * row buttons and the consumer values held by the data service. With a device on a local address,
 * taps and holds must reach the device's channels, and a press on the device must show in the app.
 * On the demo site the same gestures change only local values. The helpers find rows by their
 * child_title among the list's laid-out children. tap and hold send a down event, idle for the
 * given time, then send the end event.
 */
package ch.feller.common.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.ClickableItemTag;
import stubs.ZeptrionStandIn;

/** The consumer rows: on/off, dim, blinds, the device's push, the demo site and the row settings. */
@RunWith(RobolectricTestRunner.class)
public class FunctionViewAdapterTest {
    /**
     * Three channels in one room, each given as title, room and a number; channels[0] to
     * channels[2] on the device follow ch1 to ch3.
     */
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.3", "--serial", "20000003",
            "--ch1", "Lamp,Office,1", "--ch2", "Dim,Office,3", "--ch3", "Shade,Office,5");

    public static CommonFragment top(MainActivity activity) {
        // The fragment in the container is the screen shown now; callers re-read it after
        // navigation because it changes.
        return (CommonFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shown list row with this title, or null. */
    public static View row(MainActivity activity, String title) {
        ListView list = top(activity).getView().findViewById(R.id.pull_to_refresh);
        // Only laid-out children are searched, so a row scrolled off screen counts as absent and
        // row returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.child_title);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static View button(MainActivity activity, String title, int id) {
        return row(activity, title).findViewById(id);
    }

    public static void clickRow(MainActivity activity, String title) {
        ListView list = top(activity).getView().findViewById(R.id.pull_to_refresh);
        View row = row(activity, title);
        // The position comes from the list for that view; the id passed is always 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppTestSupport.idle(500);
    }

    public static void show(MainActivity activity, String identifier) {
        // Puts the fragment named by the identifier on screen, as a menu entry would.
        activity.getFragmentHelper().showFragment(new ClickableItemTag(null, identifier, false), false);
        AppTestSupport.idle(500);
    }

    /** A finger on the view for the given time. */
    public static void hold(View view, long ms) {
        hold(view, ms, MotionEvent.ACTION_UP);
    }

    /** As hold(), ending with the given action: ACTION_CANCEL when a parent takes the gesture. */
    static void hold(View view, long ms, int end) {
        long down = SystemClock.uptimeMillis();
        // The down and end events share the down time, so the view sees one gesture; both land at
        // (1,1) inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The idle makes the hold last: the tests treat 50 ms as a tap and 900 ms as a long press.
        AppTestSupport.idle(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), end, 1, 1, 0));
        // Lets the work triggered by the release run before the caller checks.
        AppTestSupport.idle(100);
    }

    public static void tap(View view) {
        hold(view, 50);
    }

    public static Switch consumer(String title) {
        // Searches all consumers in the data service, not only the shown ones, and returns the
        // first with the title.
        for (Switch s : ApplicationDataService.getInstance().getAvailableSwitches()) {
            if (s.getTitle().equals(title)) {
                return s;
            }
        }
        return null;
    }

    static boolean lit(MainActivity activity, String title, int id) {
        // This is false when the row is not laid out, so waitFor keeps polling instead of failing.
        return row(activity, title) != null && button(activity, title, id).isActivated();
    }

    @Test
    public void rowsSwitchDimAndMoveTheDeviceChannelsAndShowTheDeviceState() throws Exception {
        try {
            MainActivity activity = AppTestSupport.startWithDevices(device);
            // Waits up to 20 s for the device's consumers to appear, Shade being the last channel.
            AppTestSupport.waitFor(() -> row(activity, "Shade") != null, 20000);

            tap(button(activity, "Lamp", R.id.toggle_button_2));
            // Button 2 switches the lamp on: the channel value becomes 100, button 2 is activated
            // and button 1 is not.
            AppTestSupport.waitFor(() -> device.channels[0].val == 100 && lit(activity, "Lamp", R.id.toggle_button_2)
                    && !lit(activity, "Lamp", R.id.toggle_button_1), 10000);

            hold(button(activity, "Dim", R.id.toggle_button_2), 900);
            // Holding for 900 ms dims instead of switching: the device ends at 10 and the
            // consumer's target at 0.1f, which is that value over 100.
            AppTestSupport.waitFor(() -> device.channels[1].val == 10 && consumer("Dim").getTargetValue() == 0.1f
                    && lit(activity, "Dim", R.id.toggle_button_2), 10000);

            tap(button(activity, "Shade", R.id.toggle_button_2));
            AppTestSupport.waitFor(() -> device.channels[2].val == 100 && lit(activity, "Shade", R.id.toggle_button_2)
                    && !lit(activity, "Shade", R.id.toggle_button_1), 10000);
            hold(button(activity, "Shade", R.id.toggle_button_1), 900);
            // Holding button 1 moves the blind to 0, and neither button stays lit once the blind
            // has stopped.
            AppTestSupport.waitFor(() -> device.channels[2].val == 0 && !lit(activity, "Shade", R.id.toggle_button_1)
                    && !lit(activity, "Shade", R.id.toggle_button_2), 10000);
            // a hold that the list takes over stops the blind as a release does
            hold(button(activity, "Shade", R.id.toggle_button_1), 1500, MotionEvent.ACTION_CANCEL);
            // The position stays at 0 after the cancelled hold.
            AppTestSupport.waitFor(() -> device.channels[2].val == 0, 10000);

            // A press on the device's first channel, channels[0] here, reaches the app, which
            // lights the Lamp's off button without a tap in the app.
            device.press(1, "off");
            AppTestSupport.waitFor(() -> lit(activity, "Lamp", R.id.toggle_button_1) && !lit(activity, "Lamp", R.id.toggle_button_2), 10000);
        } finally {
            device.stop();
        }
    }

    @Test
    public void demoSiteRowsChangeTheConsumersLocallyFromHomeAndRoom() {
        MainActivity activity = AppTestSupport.start();

        // Without a device, the demo site changes the consumer's target at once, so no wait is
        // needed.
        tap(button(activity, "Ceiling light", R.id.toggle_button_2));
        assertEquals(1f, consumer("Ceiling light").getTargetValue(), 0);
        assertTrue(lit(activity, "Ceiling light", R.id.toggle_button_2));
        tap(button(activity, "Dimmer", R.id.toggle_button_1));
        assertEquals(0f, consumer("Dimmer").getTargetValue(), 0);
        assertTrue(lit(activity, "Dimmer", R.id.toggle_button_1));

        tap(button(activity, "Blinds", R.id.toggle_button_1));
        assertTrue(lit(activity, "Blinds", R.id.toggle_button_1));
        // Button 1 stays lit while the blind moves and goes dark when isUpDown falls back to 0,
        // which must happen within 8 s.
        AppTestSupport.waitFor(() -> consumer("Blinds").isUpDown() == 0 && !lit(activity, "Blinds", R.id.toggle_button_1), 8000);

        show(activity, "showRooms");
        clickRow(activity, activity.getString(R.string.str_kitchen));
        // The kitchen's room list shows only its own consumers.
        assertNull(row(activity, "Ceiling light"));
        tap(button(activity, "Kitchen light", R.id.toggle_button_2));
        assertTrue(consumer("Kitchen light").getTargetValue() == 1f && lit(activity, "Kitchen light", R.id.toggle_button_2));
    }

    @Test
    public void settingsGiveOneButtonRowsAndSwitchGestureControlOff() {
        MainActivity activity = AppTestSupport.start();
        // This is fetched before the settings change and checked after the first long press.
        View angleController = top(activity).getAngleController();
        // The emulated sensor manager gets an accelerometer before the long press that brings up
        // the angle controller.
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ListView list = top(activity).getView().findViewById(R.id.pull_to_refresh);
        // The long-click listener is called directly with the Dimmer row and its position.
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "Dimmer"), list.getPositionForView(row(activity, "Dimmer")), 0);
        assertEquals(View.VISIBLE, angleController.getVisibility());

        show(activity, "showSettings");
        // Choosing "1" gives dimmable lights one-button rows.
        choose(activity, R.string.str_dimmable_lights, "1");
        choose(activity, R.string.str_gesture_control, activity.getString(R.string.str_off));
        // The back presses leave the settings, so the consumer list is on top again before its
        // rows are read.
        activity.onBackPressed();
        activity.onBackPressed();
        AppTestSupport.idle(500);

        // Column 1 is hidden, leaving button 2 as the row's only button.
        assertEquals(View.GONE, button(activity, "Dimmer", R.id.toggle_column_1).getVisibility());
        tap(button(activity, "Dimmer", R.id.toggle_button_2));
        // With one button, the tap leaves the dimmer's target at 0 and button 2 unlit.
        assertEquals(0f, consumer("Dimmer").getTargetValue(), 0);
        assertFalse(lit(activity, "Dimmer", R.id.toggle_button_2));
        // Re-read because the fragment on top changed on the way to the settings and back.
        list = top(activity).getView().findViewById(R.id.pull_to_refresh);
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity, "Dimmer"), list.getPositionForView(row(activity, "Dimmer")), 0);
        // With gesture control off, the long press no longer shows the angle controller.
        assertEquals(View.GONE, top(activity).getAngleController().getVisibility());
    }

    /** Picks a value for a setting as the user does: its row, then the choice in the dialog. */
    private static void choose(MainActivity activity, int setting, String value) {
        clickRow(activity, activity.getString(setting));
        // The single-choice settings dialog is found under this fragment tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RadioButtonsDialogFragment")).getDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).toString().equals(value)) {
                // Child i stands for position i only while the dialog's list is unscrolled; every
                // choice whose text matches is clicked.
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        // Lets the chosen value be stored and the dialog close before the next step.
        AppTestSupport.idle(500);
    }
}
