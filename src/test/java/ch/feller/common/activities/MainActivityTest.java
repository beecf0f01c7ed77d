package ch.feller.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartShowsDemoSiteConsumersOnHomePage() {
        MainActivity activity = AppTestSupport.start();

        assertTrue(ApplicationDataService.getInstance().getActiveSite().isDemoSite());
        assertEquals("showAllSwitches", activity.getSupportFragmentManager()
                .getBackStackEntryAt(activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
        List<String> home = AppTestSupport.texts(activity.findViewById(R.id.container));
        assertTrue(home.toString(), home.containsAll(List.of("Ceiling light", "Dimmer", "Blinds", "Kitchen light")));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.idle(500);
        List<String> drawer = AppTestSupport.texts(activity.findViewById(R.id.navigation_drawer));
        assertTrue(drawer.toString(), drawer.containsAll(List.of("Demo site", activity.getString(R.string.str_favorites), activity.getString(R.string.str_configuration))));
    }
}
