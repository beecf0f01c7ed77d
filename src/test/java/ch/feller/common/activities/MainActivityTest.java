/*
 * Starts MainActivity under Robolectric and checks what a user sees first. A fresh start creates
 * an active demo site, shows its consumers on the home list and fills the drawer. The second test
 * drives a single controller through background, foreground and a rotation. It checks the app's
 * broadcasts at each step and that the home list survives in the recreated activity.
 */
package ch.feller.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartShowsDemoSiteConsumersOnHomePage() {
        MainActivity activity = AppTestSupport.start();

        assertTrue(ApplicationDataService.getInstance().getActiveSite().isDemoSite());
        // Home is the topmost fragment on the back stack, whose entry is named "showAllSwitches".
        assertEquals("showAllSwitches", activity.getSupportFragmentManager()
                .getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
        List<String> home = AppTestSupport.texts(activity.findViewById(R.id.container));
        assertTrue(home.toString(), home.containsAll(List.of("Ceiling light", "Dimmer", "Blinds", "Kitchen light")));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation, and the idle lets it list its site and menu entries
        // before their texts are read.
        AppTestSupport.idle(500);
        List<String> drawer = AppTestSupport.texts(activity.findViewById(R.id.navigation_drawer));
        // Both menu entries are checked through their string resources, while the site entry shows
        // the demo site's title.
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Demo site", activity.getString(R.string.str_favorites), activity.getString(R.string.str_configuration))));
    }

    @Test
    public void backgroundForegroundAndRotationKeepTheHomePage() {
        ActivityController<MainActivity> controller = AppTestSupport.startController();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        controller.pause().stop();
        // The idle gives the app time to send its background broadcast; only the latest broadcast
        // is checked, so earlier ones don't matter.
        AppTestSupport.idle(2500);
        assertEquals(CommonApplication.INTENT_APP_BACKGROUND, app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1).getAction());
        controller.start().resume();
        AppTestSupport.idle(300);
        // Returning to the front makes the foreground broadcast the latest one.
        assertEquals(CommonApplication.INTENT_APP_FOREGROUND, app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1).getAction());

        // Copies the current configuration, so only the orientation changes.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity and returns the new instance, which must
        // restore the back stack and the home list itself.
        MainActivity rotated = controller.configurationChange(landscape).visible().get();
        AppTestSupport.idle(500);
        assertEquals("showAllSwitches", rotated.getSupportFragmentManager()
                .getBackStackEntryAt(rotated.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
        assertTrue(AppTestSupport.texts(rotated.findViewById(R.id.container)).toString(), AppTestSupport.texts(rotated.findViewById(R.id.container)).contains("Ceiling light"));
    }
}
