/*
 * Checks that the drawer's configuration entry opens only with the password stored under
 * configurationPassword in the default shared preferences. A wrong password leaves showAllSwitches
 * on top, and the right one shows showConfiguration.
 */
package ch.feller.common.listeners;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.R;
import ch.feller.common.UiSteps;
import ch.feller.common.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ItemClickListenerTest {
    @Test
    public void configurationOpensOnlyWithTheConfigurationPassword() {
        MainActivity activity = AppTestSupport.start();
        // Stored after the app starts but before the drawer entry is used.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("configurationPassword", "4711").apply();

        enterPassword(activity, "1147");
        assertEquals("showAllSwitches", UiSteps.top(activity));
        enterPassword(activity, "4711");
        assertEquals("showConfiguration", UiSteps.top(activity));
    }

    /**
     * Opens the entry, types into EditTextDialogFragment's field and presses its positive button.
     */
    private static void enterPassword(MainActivity activity, String password) {
        UiSteps.drawer(activity, activity.getString(R.string.str_configuration));
        ((EditText) UiSteps.dialog(activity, "EditTextDialogFragment").findViewById(R.id.edit_text)).setText(password);
        UiSteps.press(activity, "EditTextDialogFragment", DialogInterface.BUTTON_POSITIVE);
    }
}
