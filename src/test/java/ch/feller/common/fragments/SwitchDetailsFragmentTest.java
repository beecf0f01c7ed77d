/*
 * Exercises the switch detail screen, the lights function pager and the favourites list with the
 * row, button, tap, hold and show helpers from FunctionViewAdapterTest. The first test drives a
 * device with two channels, Lamp and Dim, and checks the channel values and stored scenes the
 * device reports. The second runs on the demo site only and checks the consumers' state in the
 * app. A device object is built for every test instance, but only the first test uses it and stops
 * it, in its finally block.
 */
package ch.feller.common.fragments;

import static ch.feller.common.adapters.FunctionViewAdapterTest.button;
import static ch.feller.common.adapters.FunctionViewAdapterTest.clickRow;
import static ch.feller.common.adapters.FunctionViewAdapterTest.consumer;
import static ch.feller.common.adapters.FunctionViewAdapterTest.hold;
import static ch.feller.common.adapters.FunctionViewAdapterTest.row;
import static ch.feller.common.adapters.FunctionViewAdapterTest.show;
import static ch.feller.common.adapters.FunctionViewAdapterTest.tap;
import static ch.feller.common.adapters.FunctionViewAdapterTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import stubs.ZeptrionStandIn;

/** The detail screen, the function pager's S1 and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class SwitchDetailsFragmentTest {
    private final ZeptrionStandIn device = new ZeptrionStandIn("--addr", "127.0.0.4", "--serial", "20000004",
            "--ch1", "Lamp,Office,1", "--ch2", "Dim,Office,3");

    /**
     * Returns the direct parent of the pager label with this text, and that parent is the view
     * that gets tapped or held. It throws if no label matches.
     */
    private static View pagerItem(MainActivity activity, String title) {
        return (View) find(top(activity).getView().findViewById(R.id.view_pager), title).getParent();
    }

    /**
     * Unlike the scheduler test's search, this one ignores visibility, so hidden labels match too.
     * The search is depth-first, and the first match wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void detailScreenDimsAndFunctionPagerStoresAndRecallsS1OnTheDevice() throws Exception {
        // The finally block stops the device even when an assertion fails, since this class has no
        // @After method.
        try {
            MainActivity activity = AppTestSupport.startWithDevices(device);
            AppTestSupport.waitFor(() -> row(activity, "Dim") != null, 20000);
            clickRow(activity, "Dim");
            View details = top(activity).getView();
            // On drives the dimmer to 100. Holding Off for 900 ms must leave it at 90, with the
            // consumer's target value at 0.9, so 90 on the device reads as 0.9 in the app.
            tap(details.findViewById(R.id.on_button));
            AppTestSupport.waitFor(() -> device.channels[1].val == 100 && details.findViewById(R.id.on_button).isActivated(), 10000);
            hold(details.findViewById(R.id.off_button), 900);
            AppTestSupport.waitFor(() -> device.channels[1].val == 90 && consumer("Dim").getTargetValue() == 0.9f, 10000);
            activity.onBackPressed();

            show(activity, "showFunctions");
            clickRow(activity, activity.getString(R.string.str_lights));
            // Holding S1 stores the current values as the first scene: 90 for the dimmer and 0 for
            // the lamp, which this test never switched on.
            hold(pagerItem(activity, "S1"), 900);
            AppTestSupport.waitFor(() -> device.channels[1].scenes[0] == 90 && device.channels[0].scenes[0] == 0, 10000);
            // Off clears the dimmer and marks toggle 1 in its row. Tapping S1 then recalls the
            // stored 90 and marks toggle 2.
            tap(pagerItem(activity, activity.getString(R.string.str_off)));
            AppTestSupport.waitFor(() -> device.channels[1].val == 0 && button(activity, "Dim", R.id.toggle_button_1).isActivated(), 10000);
            tap(pagerItem(activity, "S1"));
            AppTestSupport.waitFor(() -> device.channels[1].val == 90 && button(activity, "Dim", R.id.toggle_button_2).isActivated(), 10000);
        } finally {
            device.stop();
        }
    }

    @Test
    public void demoDetailScreenMovesTheBlindsAndFavouritesAreStarredAddedAndRemoved() {
        // On the demo site, Up sets the blinds' up/down state to 1 and activates the button. The
        // star then makes Blinds a favourite.
        MainActivity activity = AppTestSupport.start();
        clickRow(activity, "Blinds");
        tap(top(activity).getView().findViewById(R.id.up_button));
        assertTrue(consumer("Blinds").isUpDown() == 1 && top(activity).getView().findViewById(R.id.up_button).isActivated());
        tap(top(activity).getView().findViewById(R.id.add_to_favorites));
        assertTrue(consumer("Blinds").isFavorite() && top(activity).getView().findViewById(R.id.add_to_favorites).isActivated());
        activity.onBackPressed();

        show(activity, "showFavorites");
        // The add list leaves out Blinds, which is already a favourite, so choosing Dimmer and
        // applying adds only the dimmer.
        top(activity).getView().findViewById(R.id.add_item).performClick();
        AppTestSupport.idle(500);
        assertNull(row(activity, "Blinds"));
        clickRow(activity, "Dimmer");
        top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
        AppTestSupport.idle(500);
        assertTrue(row(activity, "Blinds") != null && consumer("Dimmer").isFavorite());
        // Toggle 1 in the favourites row sets the dimmer's target value to 0.
        tap(button(activity, "Dimmer", R.id.toggle_button_1));
        assertEquals(0f, consumer("Dimmer").getTargetValue(), 0);

        top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        AppTestSupport.idle(500);
        // The remove button in edit mode opens a popup, and its first entry removes the favourite.
        // Blinds must stay a favourite.
        row(activity, "Dimmer").findViewById(R.id.remove_button_container).performClick();
        AppTestSupport.idle(300);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        AppTestSupport.idle(500);
        assertFalse(consumer("Dimmer").isFavorite());
        assertNull(row(activity, "Dimmer"));
        assertTrue(consumer("Blinds").isFavorite());
    }
}
