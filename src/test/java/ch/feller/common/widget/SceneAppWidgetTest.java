/*
 * Tests the scene widget's configuration and refresh and provides bind, configure and title, which
 * AppWidgetLargeTest reuses. bind registers a provider and widget id with the shadow
 * AppWidgetManager. configure runs SceneAppWidgetConfigureActivity to choose site, item and dark
 * theme. title reads the text the widget shows now. The tests check the preferences stored per
 * widget id, that backing out stores nothing, and that a data change reaches the widget only after
 * the activity pauses.
 */
package ch.feller.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;

@RunWith(RobolectricTestRunner.class)
public class SceneAppWidgetTest {
    /**
     * Binds a new widget of the provider as a home screen does. Robolectric hands an explicit broadcast to every
     * manifest receiver whose filter takes its action, Android only to the named one: the other provider is dropped.
     */
    static ShadowAppWidgetManager bind(Class<? extends AppWidgetProvider> provider, int widgetId) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        widgets.addInstalledProvider(info);
        // The provider must be installed before its id can be bound.
        widgets.bindAppWidgetId(widgetId, info.provider);
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidget && !provider.isInstance(w.broadcastReceiver)) app.unregisterReceiver(w.broadcastReceiver);
        }
        return widgets;
    }

    /** Opens the configure screen for the widget, picks the site, the item and the dark background and applies. */
    static void configure(int widgetId, String site, String item, int grid) {
        // The intent carries the configure action and the widget id the activity saves under.
        ActivityController<SceneAppWidgetConfigureActivity> controller = Robolectric.buildActivity(SceneAppWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        SceneAppWidgetConfigureActivity configure = controller.get();
        ViewGroup sites = configure.findViewById(R.id.sites_radio_group);
        for (int i = 0; i < sites.getChildCount(); i++) {
            // Exact text match; if no site matches, no button is clicked.
            if (((RadioButton) sites.getChildAt(i)).getText().toString().equals(site)) sites.getChildAt(i).performClick();
        }
        GridView items = configure.findViewById(grid);
        for (int pos = 0; pos < items.getAdapter().getCount(); pos++) {
            // A fresh cell is inflated for each position only to read its title. The matching cell
            // is then passed to performItemClick.
            View cell = items.getAdapter().getView(pos, null, items);
            if (((TextView) cell.findViewById(R.id.item_title)).getText().toString().equals(item)) items.performItemClick(cell, pos, items.getItemIdAtPosition(pos));
        }
        // Saved as blacktheme_<id>, which the first test reads as true.
        configure.findViewById(R.id.radio_dark).performClick();
        shadowOf(configure).clickMenuItem(R.id.menu_apply);
        // The lifecycle is run to its end after apply, then the looper idles so the widget update
        // lands.
        controller.pause().stop().destroy();
        AppTestSupport.idle(300);
    }

    static String title(ShadowAppWidgetManager widgets, int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.item_title)).getText().toString();
    }

    private static Switch demoSwitch(String title) {
        // Uses the switch list without a site argument and throws AssertionError with the missing
        // title.
        for (Switch s : ApplicationDataService.getInstance().getAvailableSwitches()) if (s.getTitle().equals(title)) return s;
        throw new AssertionError(title);
    }

    @Test
    public void configuredSceneWidgetShowsTheDemoSceneAndRunsItOnTap() {
        MainActivity activity = AppTestSupport.start();
        ShadowAppWidgetManager widgets = bind(SceneAppWidget.class, 7);

        configure(7, "Demo site", "Comfort", R.id.widget_scene_grid);

        // The preferences file is named after SceneAppWidget, and each key ends in the widget id,
        // here 7.
        SharedPreferences prefs = activity.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);
        assertEquals("Scene", prefs.getString("widget_entity_7", null));
        assertTrue(prefs.getBoolean("blacktheme_7", false));
        assertEquals("Comfort", title(widgets, 7));
        // Ceiling light starts at 0. Tapping widget_main must run Comfort, leaving it at 1 and
        // Kitchen light at 0.
        assertEquals(0f, demoSwitch("Ceiling light").getTargetValue(), 0f);
        widgets.getViewFor(7).findViewById(R.id.widget_main).performClick();
        AppTestSupport.idle(500);
        assertEquals(1f, demoSwitch("Ceiling light").getTargetValue(), 0f);
        assertEquals(0f, demoSwitch("Kitchen light").getTargetValue(), 0f);
    }

    @Test
    public void leavingTheConfigurationWithBackSavesNothing() {
        MainActivity activity = AppTestSupport.start();
        ShadowAppWidgetManager widgets = bind(SceneAppWidget.class, 8);
        // Unlike configure, the intent has no configure action, only the widget id.
        ActivityController<SceneAppWidgetConfigureActivity> controller = Robolectric.buildActivity(SceneAppWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)).setup();
        GridView items = controller.get().findViewById(R.id.widget_scene_grid);
        // An item is picked first, so back has a real selection to discard.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getItemIdAtPosition(0));
        controller.get().onBackPressed();
        AppTestSupport.idle(300);

        // A canceled result, no stored entity, and the widget still shows the no-scenes text.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertFalse(activity.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0).contains("widget_entity_8"));
        assertEquals(activity.getString(R.string.str_no_scenes), title(widgets, 8));
    }

    @Test
    public void widgetsFollowTheDataWhenTheAppGoesToTheBackground() {
        MainActivity activity = AppTestSupport.start();
        ShadowAppWidgetManager widgets = bind(SceneAppWidget.class, 9);
        configure(9, "Demo site", "Comfort", R.id.widget_scene_grid);

        // The first scene is renamed while the activity is in front.
        Scene scene = ApplicationDataService.getInstance().getAllScenes().get(0);
        scene.setTitle("Evening");
        ApplicationDataService.getInstance().updateScene(scene);
        AppTestSupport.idle(300);
        // After 300 ms the widget still shows the old title, so the change is not pushed at once.
        assertEquals("Comfort", title(widgets, 9));

        // Pausing the activity is what brings the new title, within the 2500 ms idle.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        AppTestSupport.idle(2500);
        assertEquals("Evening", title(widgets, 9));
    }
}
