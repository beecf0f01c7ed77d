/*
 * Configuration screen for the home-screen widgets, picking either a scene (for SceneAppWidget) or
 * a switch (for AppWidgetLarge) from one site, plus a bright or dark background. onCreate reads
 * the provider class to decide which grid to show, loads the sites, picks a starting site and
 * restores the saved scene choice. Both grids use single choice and clear each other, so at most
 * one item is selected across them. The apply menu sets shouldSave and calls finish. The
 * overridden finish writes the choice into shared preferences under key prefixes joined with the
 * widget id, refreshes every widget and then either returns a result or sends the user home.
 */
package ch.feller.common.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SceneAppWidgetConfigureActivity extends AppCompatActivity
{
    /**
     * Same file name the widget providers read, so the keys below must stay in sync with them.
     */
    public static final String PREFS_NAME = "ch.feller.common.widget.SceneAppWidget";

    /**
     * Every key is a prefix completed with the widget id, e.g. "widget_item_id_" + 17.
     */
    public static final String PREF_TITLE = "widget_title_";
    public static final String PREF_ADDRESS = "widget_address_";

    public static final String PREF_ENTITY_KEY = "widget_entity_";
    public static final String PREF_ITEM_ID_KEY = "widget_item_id_";
    public static final String PREF_BLACK_THEME_KEY = "blacktheme_";

    /**
     * Holds a JSON array of scene ids; this activity only reads it, to restore selections and the
     * initial site.
     */
    public static final String PREF_SCENE_IDS_KEY = "scene_ids_";

    /**
     * AppWidgetManager.INVALID_APPWIDGET_ID is 0, so an intent without extras leaves this invalid
     * and onCreate bails out.
     */
    private int widgetId = 0;
    /**
     * Set only by the apply menu item; finish writes preferences only when it is true.
     */
    boolean shouldSave = false;

    List<Site> allSites;
    Site selectedSite;

    private List<Scene> filteredScenes;
    private GridView sceneGridView;

    private List<Switch> filteredSwitches;
    private GridView switchGridView;

    private boolean blackTheme;

    private ApplicationDataService dataService;

    /**
     * Set from the provider class; the two tests compare against different class names, so at most
     * one can be true.
     */
    boolean hasScenes;
    boolean hasSwitches;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Set the failed result in case of "back" button
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // This runs the overridden finish with shouldSave false: nothing is saved, but widgets
            // are still refreshed and the calling-activity handling still happens.
            finish();
            return;
        }

        String providerClass = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId).provider.getClassName();

        hasScenes = providerClass.equals(SceneAppWidget.class.getName());
        hasSwitches = providerClass.equals(AppWidgetLarge.class.getName());

        // Must run before the grids get adapters, because it creates the filtered lists the
        // adapters read.
        loadData();

        setContentView(R.layout.scene_app_widget_configure);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            this.setSupportActionBar(toolbar);

            // Get toolbar title view to use custom font
            TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTextView.setText(R.string.str_widget_settings);
            GraphicsUtils.assignFont(toolbarTextView, GraphicsUtils.getHeaderFont(this));
        }


        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);

        // Select site for scene/switch
        String idString = preferences.getString(PREF_SCENE_IDS_KEY + widgetId, "[]");
        JsonElement jsonElement = new JsonParser().parse(idString);
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        if (jsonArray.size() > 0)
        {
            // Show the site of the first selected scene
            Scene scene = dataService.getSceneById(jsonArray.get(0).getAsLong());
            if (scene.getSite() != null)
            {
                selectedSite = scene.getSite();
            }
        }

        if (selectedSite == null)
        {
            // Try to automatically select the site of the connected wifi
            String wifiSsid = NetworkUtils.getCurrentSsid(this);

            for (Site currentSite : allSites)
            {
                // The first site whose SSIDs include the current network wins; sites are already
                // sorted, so ties go to the earlier site.
                if (currentSite.containsSsid(wifiSsid))
                {
                    selectedSite = currentSite;
                    break;
                }
            }
        }

        if (selectedSite == null && (allSites.size() > 0))
        {
            // Just select the first site
            selectedSite = allSites.get(0);
        }


        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.sites_radio_group);

        // Each button's id is its index in allSites, which lets the listeners use checkedId
        // directly as a list index, e.g. the third site has id 2.
        for (int index = 0; index < allSites.size(); index++)
        {
            Site site = allSites.get(index);

            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(StringUtils.getStringResourceByName(site.getTitle(), this));
            radioButton.setId(index);

            // Reference comparison: a site taken from a saved scene is checked only if it is the
            // same object held in allSites.
            if (site == selectedSite)
            {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }

        // If no button was checked, e.g. the scene's site object is not in the list, the first
        // site is checked; reading selectedSite back from the checked id keeps it an element of
        // allSites.
        if ((allSites.size() > 0))
        {
            if (radioGroup.getCheckedRadioButtonId() == -1)
            {
                radioGroup.check(0);
            }

            selectedSite = allSites.get(radioGroup.getCheckedRadioButtonId());
        }

        findViewById(R.id.sites_radio_group).setVisibility(allSites.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.site_list_empty).setVisibility(allSites.size() > 0 ? View.GONE : View.VISIBLE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Changing site refreshes the visible grid, which also clears any selection.
                selectedSite = allSites.get(checkedId);

                if (hasScenes)
                {
                    updateDisplayedScenes();
                }

                if (hasSwitches)
                {
                    updateDisplayedSwitches();
                }
            }
        });

        // Looked up even when scenes are hidden, because onCreateOptionsMenu and finish read its
        // checked items.
        sceneGridView = (GridView) findViewById(R.id.widget_scene_grid);
        if (hasScenes)
        {
            // Setup scene grid
            sceneGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            WidgetSceneGridAdapter sceneGridAdapter = new WidgetSceneGridAdapter(this);
            sceneGridView.setAdapter(sceneGridAdapter);

            sceneGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Notify that the menu can be updated
                    supportInvalidateOptionsMenu();

                    // Unselect switch
                    switchGridView.clearChoices();
                }
            });

            updateDisplayedScenes();
        }
        else
        {
            findViewById(R.id.section_scene).setVisibility(View.GONE);
        }

        switchGridView = (GridView) findViewById(R.id.widget_switch_grid);
        if (hasSwitches)
        {
            // Setup switch grid
            switchGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

            WidgetSwitchGridAdapter switchGridAdapter = new WidgetSwitchGridAdapter(this);
            switchGridView.setAdapter(switchGridAdapter);

            switchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Notify that the menu can be updated
                    supportInvalidateOptionsMenu();

                    // Unselect scene
                    sceneGridView.clearChoices();
                }
            });

            updateDisplayedSwitches();
        }
        else
        {
            findViewById(R.id.section_consumer).setVisibility(View.GONE);
        }

        // Background
        blackTheme = preferences.getBoolean(PREF_BLACK_THEME_KEY + widgetId, false);

        RadioGroup backgroundGroup = (RadioGroup) findViewById(R.id.background_radio_group);

        RadioButton brightRadioButton = new RadioButton(this);
        brightRadioButton.setText(this.getString(R.string.str_bright));
        // Resource ids are used so the listener can tell the dark button apart from the bright
        // one.
        brightRadioButton.setId(R.id.radio_bright);
        backgroundGroup.addView(brightRadioButton);

        RadioButton darkRadioButton = new RadioButton(this);
        darkRadioButton.setText(this.getString(R.string.str_dark));
        darkRadioButton.setId(R.id.radio_dark);
        backgroundGroup.addView(darkRadioButton);

        // Check saved theme
        if (blackTheme)
        {
            darkRadioButton.setChecked(true);
        }
        else
        {
            brightRadioButton.setChecked(true);
        }

        backgroundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                blackTheme = (checkedId == R.id.radio_dark);
            }
        });

        // Select scenes
        for (JsonElement element : jsonArray)
        {
            for (int i = 0; i < sceneGridView.getAdapter().getCount(); i++)
            {
                if (sceneGridView.getItemIdAtPosition(i) == element.getAsLong())
                {
                    sceneGridView.setItemChecked(i, true);
                    break;
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.widget_configuration, menu);

        // Apply is enabled only when the scene grid or switch grid has a checked item.
        menu.findItem(R.id.menu_apply).setEnabled((sceneGridView.getCheckedItemCount() + switchGridView.getCheckedItemCount()) > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_apply)
        {
            shouldSave = true;
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Goes straight to finish without setting shouldSave, so back cancels the configuration.
        finish();
    }

    @Override
    public void finish()
    {
        if (shouldSave)
        {
            // A checked scene takes priority; the switch grid is consulted only when no scene is
            // checked.
            long[] checkedItemIds = {};
            String entity = null;
            long itemId = 0;

            checkedItemIds = sceneGridView.getCheckedItemIds();
            if (checkedItemIds.length > 0)
            {
                entity = Entity.SCENE.getValue();
                itemId = checkedItemIds[0];
            }
            else
            {
                checkedItemIds = switchGridView.getCheckedItemIds();
                if (checkedItemIds.length > 0)
                {
                    entity = Entity.SWITCH.getValue();
                    itemId = checkedItemIds[0];
                }
            }

            if (entity != null)
            {
                // Each key is written through its own editor; apply stores asynchronously, in call
                // order.
                getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).edit().putString(PREF_ENTITY_KEY + widgetId, entity).apply();
                getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).edit().putLong(PREF_ITEM_ID_KEY + widgetId, itemId).apply();

                // Save gateway serial and protocol address to allow the update when switches are reinitialized
                if (entity.equals(Entity.SWITCH.getValue()))
                {
                    ApplicationDataService dataService = ApplicationDataService.getInstance();
                    Switch switchObj = dataService.getSwitchById(itemId);
                    Gateway gateway = switchObj.getGateway();

                    getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).edit().putString(PREF_ADDRESS + widgetId, gateway.getSerialNumber() + ":::" + switchObj.getAddress()).apply();
                }
                else if (entity.equals(Entity.SCENE.getValue()))
                {
                    ApplicationDataService dataService = ApplicationDataService.getInstance();
                    Scene scene = dataService.getSceneById(itemId);

                    getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).edit().putString(PREF_TITLE + widgetId, scene.getTitle()).apply();
                }
            }

            // Written on every save, independent of the entity branch above.
            getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0).edit().putBoolean(PREF_BLACK_THEME_KEY + widgetId, blackTheme).apply();
        }

        // Avoid scene widgets and rooms widget fighting to apply the correct data
        // Make sure that the last app widget to be launched has up to date data
        ApplicationDataService.getInstance().updateAllWidgets();

        // Move the application in background if not launched from the app to close it without confirmation dialog
        // Return to the app if launched from it for normal app closure flow
        String callingActivity = getCallingActivity() != null ? getCallingActivity().getClassName() : null;
        if (callingActivity == null)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
        else
        {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // RESULT_OK only after apply; a back press or the invalid-id exit returns
            // RESULT_CANCELED with the same widget id.
            setResult(shouldSave ? RESULT_OK : RESULT_CANCELED, resultValue);
        }

        super.finish();
    }

    /**
     * Uses the existing service if there is one, otherwise creates it with the given context, then
     * loads data once if not yet loaded.
     */
    private void initData(Context context)
    {
        dataService = ApplicationDataService.getInstance();
        if (dataService == null)
        {
            dataService = ApplicationDataService.getInstance(context);
        }
        if (!dataService.isLoaded())
        {
            dataService.loadData();
        }
    }

    private void loadData()
    {
        initData(this);

        // Load sites
        if (SettingsManager.getInstance().isDemoSiteShown())
        {
            // Demo sites are included only when the settings allow them.
            allSites = dataService.getAvailableSites();
        }
        else
        {
            allSites = dataService.getRealSites();
        }

        // Sorted by Site's own ordering, which fixes the radio button order and so the id-to-site
        // mapping.
        Collections.sort(allSites);

        // Empty lists give the adapters something to count before the first update replaces or
        // fills them.
        filteredScenes = new ArrayList<Scene>();
        filteredSwitches = new ArrayList<ch.feller.common.data.Switch>();
    }

    private void updateDisplayedScenes()
    {
        if (selectedSite != null)
        {
            // Replaces the list object; the adapter reads the field on each call, so it sees the
            // new list after notifyDataSetChanged.
            filteredScenes = dataService.getVisibleScenesForSite(selectedSite.getId());

            Collections.sort(filteredScenes, new Comparator<Scene>()
            {
                @Override
                public int compare(Scene lhs, Scene rhs)
                {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
        }
        else
        {
            filteredScenes.clear();
        }

        // Positions change with the site, so old checks would point at other scenes; clearing them
        // also disables apply.
        sceneGridView.clearChoices();
        ((BaseAdapter) sceneGridView.getAdapter()).notifyDataSetChanged();

        if (getSupportActionBar() != null)
        {
            // Rebuilds the menu so the apply item reflects the cleared selection.
            getSupportActionBar().invalidateOptionsMenu();
        }

        findViewById(R.id.widget_scene_grid).setVisibility(filteredScenes.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.scene_list_empty).setVisibility(filteredScenes.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void updateDisplayedSwitches()
    {
        // Unlike scenes, the same list object is cleared and refilled, so the switch grid is empty
        // whenever no site is selected.
        filteredSwitches.clear();

        if (selectedSite != null)
        {
            List<Switch> switchList = ApplicationDataService.getInstance().getAvailableSwitches(selectedSite);
            Collections.sort(switchList, new Comparator<ch.feller.common.data.Switch>()
            {
                @Override
                public int compare(Switch lhs, Switch rhs)
                {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });

            for (ch.feller.common.data.Switch switchObj : switchList)
            {
                // Add only switches supported in widget
                if (switchObj.getType() == 1
                        || switchObj.getType() == 2
                        || switchObj.getType() == 3
                        || switchObj.getType() == 4
                        || switchObj.getType() == 5
                        || switchObj.getType() == 6)
                {
                    filteredSwitches.add(switchObj);
                }
            }
        }

        switchGridView.clearChoices();
        ((BaseAdapter) switchGridView.getAdapter()).notifyDataSetChanged();

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().invalidateOptionsMenu();
        }

        findViewById(R.id.widget_switch_grid).setVisibility(filteredSwitches.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.switch_list_empty).setVisibility(filteredSwitches.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * An inner class to display the scenes that can be used by a widget
     */
    private class WidgetSceneGridAdapter extends BaseAdapter
    {
        private Context context;

        WidgetSceneGridAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Reads the activity's current filteredScenes field.
            return filteredScenes.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Positions past the end give null rather than throwing.
            if (i < filteredScenes.size())
            {
                return filteredScenes.get(i);
            }

            return null;
        }

        @Override
        public long getItemId(int i)
        {
            Scene scene = (Scene)getItem(i);
            if (scene != null)
            {
                // The scene id becomes the grid's item id, which finish reads through
                // getCheckedItemIds.
                return scene.getId();
            }

            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            // Required for getCheckedItemIds to return ids; without stable ids the list view does
            // not track checked ids.
            return true;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Reuses recycled cells; the item layout's root must be a SceneAppWidgetItem for
                // the cast below.
                convertView = View.inflate(context, R.layout.scene_app_widget_configure_item, null);
            }

            Scene scene = (Scene) getItem(i);
            SceneAppWidgetItem view = (SceneAppWidgetItem) convertView;
            view.setSymbol(scene.getSymbol());
            view.setTitle(scene.getTitle());
            // Symbol and title are set first because update reads them when building the icon and
            // text.
            view.update();
            return convertView;
        }
    }

    /**
     * An inner class to display the switches that can be used by a widget
     */
    private class WidgetSwitchGridAdapter extends BaseAdapter
    {
        private Context context;

        WidgetSwitchGridAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // Reads the activity's current filteredSwitches field.
            return filteredSwitches.size();
        }

        @Override
        public Object getItem(int i)
        {
            if (i < filteredSwitches.size())
            {
                return filteredSwitches.get(i);
            }

            return null;
        }

        @Override
        public long getItemId(int i)
        {
            Switch switchObj = (Switch)getItem(i);
            if (switchObj != null)
            {
                // The switch id becomes the grid item id; 0 marks a position with no switch.
                return switchObj.getId();
            }

            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            // Needed so finish can read the checked switch id through getCheckedItemIds.
            return true;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Switch cells use the same item layout as scenes.
                convertView = View.inflate(context, R.layout.scene_app_widget_configure_item, null);
            }

            Switch switchObj = (Switch) getItem(i);
            SceneAppWidgetItem view = (SceneAppWidgetItem) convertView;
            view.setSymbol(switchObj.getSymbol());
            view.setTitle(switchObj.getTitle());
            view.update();
            return convertView;
        }
    }
}
