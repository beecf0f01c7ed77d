/*
 * Base home-screen widget provider that shows one scene or one switch per widget instance, using
 * per-widget keys in a shared preferences file, such as widget_entity_42 and widget_item_id_42 for
 * widget id 42. onUpdate converts an older list of scene ids into these keys and finds the item
 * again by title or by gateway serial and address when its stored id no longer resolves. It then
 * has createRemoteViews build the views; subclasses supply the layout through getLayoutId and may
 * extend createRemoteViews. Every entry point calls initData first, so that the data service
 * exists and is loaded before any lookup by id.
 */
package ch.feller.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.data.StringUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public abstract class AppWidget extends AppWidgetProvider {
    /**
     * Height above which the higher-resolution symbol bitmap is requested; it is compared with the
     * heights read from the widget options.
     */
    protected static int WIDGET_HEIGHT_FOR_USING_HIGH_RESOLUTION_SYMBOL = 90;
    /**
     * Wait before the first blink step and the interval between later steps, in milliseconds as
     * passed to Handler.postDelayed.
     */
    protected static int WIDGET_BLINK_DELAY = 100;
    protected static int WIDGET_BLINK_PERIOD = 100;

    /**
     * Broadcast actions set on the widget's own pending intents; the subclass receiver matches
     * them again in onReceive.
     */
    public static final String WIDGET_LEFT_BUTTON_CLICK = "ch.feller.common.widget.LEFT_BUTTON_CLICK";
    public static final String WIDGET_RIGHT_BUTTON_CLICK = "ch.feller.common.widget.RIGHT_BUTTON_CLICK";
    public static final String SCENE_SELECTION = "ch.feller.common.widget.SCENE_SELECTION";
    public static final String SWITCH_SELECTION = "ch.feller.common.widget.SWITCH_SELECTION";

    /**
     * Cached service reference, set by initData and cleared in onDisabled; most lookups call
     * ApplicationDataService.getInstance() directly instead.
     */
    protected ApplicationDataService dataService;



    /**
     * Creates the singleton with the given context only when no instance exists yet, and loads
     * data only when it is not already loaded, so repeated calls are cheap.
     */
    protected void initData(Context applicationContext) {
        dataService = ApplicationDataService.getInstance();
        if (dataService == null) {
            dataService = ApplicationDataService.getInstance(applicationContext);
        }
        if (!dataService.isLoaded()) {
            dataService.loadData();
        }
    }

    /**
     * Partial update that changes only the visibility of the symbol and the title, leaving the
     * rest of the rendered widget as it is.
     */
    private void hideSymbolText(Context appContext, int appWidgetId) {
        RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.app_widget_small);
        views.setViewVisibility(R.id.toggle_button, View.INVISIBLE);
        views.setViewVisibility(R.id.item_title, View.INVISIBLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * Counterpart of hideSymbolText; blink alternates between the two.
     */
    private void showSymbolText(Context appContext, int appWidgetId) {
        RemoteViews views = new RemoteViews(appContext.getPackageName(), R.layout.app_widget_small);
        views.setViewVisibility(R.id.toggle_button, View.VISIBLE);
        views.setViewVisibility(R.id.item_title, View.VISIBLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void onEnabled(Context context){}

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences settings;
        // All widget state for every subclass lives in this single preferences file, opened with
        // mode 0 (private).
        settings = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Called once per widget, but after the first load isLoaded is true and the later
            // calls do nothing more.
            initData(context);

            int appWidgetId = appWidgetIds[i];
            String entity = null;
            long itemId = 0L;

            // The older format stores a JSON array of scene ids. Only the first id is kept; it is
            // written as the entity, item id and title keys, and the array key is then removed so
            // the conversion runs only once. For example, "[7,9]" stores item id 7, plus the title
            // of scene 7 if that scene exists.
            String sceneIdsJson = settings.getString("scene_ids_" + appWidgetId, null);
            if (sceneIdsJson != null) {
                JsonParser parser = new JsonParser();
                JsonArray sceneIdIds = parser.parse(sceneIdsJson).getAsJsonArray();
                if (sceneIdIds.size() > 0) {
                    long sceneId = sceneIdIds.get(0).getAsLong();
                    Scene foundScene = ApplicationDataService.getInstance().getSceneById(sceneId);
                    if (foundScene != null) {
                        // The title is saved as a fallback, so the scene can be found again by
                        // title if its id no longer resolves.
                        settings.edit().putString("widget_title_" + appWidgetId, foundScene.getTitle()).apply();
                    }
                    settings.edit().putString("widget_entity_" + appWidgetId, Entity.SCENE.getValue()).apply();
                    settings.edit().putLong("widget_item_id_" + appWidgetId, sceneId).apply();
                }
                // The array key is removed even when the array is empty, so an empty list is
                // dropped without writing any entity keys.
                settings.edit().remove("scene_ids_" + appWidgetId).apply();

            }

            // With no stored entity, entity stays null and itemId stays 0, and createRemoteViews
            // renders the empty state.
            entity = settings.getString("widget_entity_" + appWidgetId, null);
            itemId = settings.getLong("widget_item_id_" + appWidgetId, 0L);

            if (entity != null && entity.equals(Entity.SCENE.getValue())) {
                Scene scene = ApplicationDataService.getInstance().getSceneById(itemId);
                // If the stored id does not resolve, the first scene whose title equals the stored
                // title is used, and its id is saved so the next update finds it directly.
                if (scene == null) {
                    String title = settings.getString("widget_title_" + appWidgetId, null);
                    if (title != null) {
                        for (Scene s : ApplicationDataService.getInstance().getAllScenes()) {
                            if (s.getTitle().equals(title)) {
                                scene = s;
                                break;
                            }
                        }
                    }
                    if (scene != null) {
                        itemId = scene.getId();
                        settings.edit().putLong("widget_item_id_" + appWidgetId, itemId).apply();
                    }
                }

            } else if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
                Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
                if (aSwitch == null) {
                    // This fallback key holds the gateway serial number and the switch address
                    // joined by ":::"; for example, "S:::A" gives serial S and address A. Any
                    // other number of parts is ignored.
                    String address = settings.getString("widget_address_" + appWidgetId, null);
                    if (address != null) {
                        String[] parts = address.split(":::");
                        if (parts.length == 2) {
                            Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(parts[0]);
                            if (gateway != null) {
                                aSwitch = ApplicationDataService.getInstance().getSwitchByGatewayAndAddress(gateway, parts[1]);
                            }
                        }
                    }
                    if (aSwitch != null) {
                        itemId = aSwitch.getId();
                        settings.edit().putLong("widget_item_id_" + appWidgetId, itemId).apply();
                    }
                }

            }
            // entity and itemId are passed on even when no item was found; createRemoteViews then
            // finds nothing and shows the placeholder text.
            RemoteViews remoteViews = createRemoteViews(context, appWidgetManager, appWidgetId, entity, itemId);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Sent once, after every widget id has been rendered.
        ContextUtils.sendBroadcast("ch.feller.common.onWidgetsChanged", context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            SharedPreferences settings = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);
            // Only the per-widget theme flag is removed for each deleted id.
            settings.edit().remove("blacktheme_" + appWidgetId).apply();
        }
        ContextUtils.sendBroadcast("ch.feller.common.onWidgetsChanged", context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed; initData fetches the service
        // again on the next use.
        dataService = null;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        int orientation = context.getResources().getConfiguration().orientation;

        // A resize only renders again from the stored keys; unlike onUpdate, there is no
        // conversion or fallback lookup here.
        initData(context);

        // find entity with appWidgetId in settings
        SharedPreferences settings = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);
        String entity = settings.getString("widget_entity_" + appWidgetId, null);
        long itemId = settings.getLong("widget_item_id_" + appWidgetId, 0L);
        RemoteViews remoteViews = createRemoteViews(context, AppWidgetManager.getInstance(context), appWidgetId, entity, itemId);

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    protected abstract int getLayoutId();

    /**
     * Builds the complete views for one widget. It takes the size from the widget options, runs a
     * content branch for SceneAppWidget or AppWidgetLarge, then applies a tinted symbol and a
     * size-scaled title. Any other subclass matches neither branch, so noItems stays true and it
     * renders with no symbol and no title.
     */
    protected RemoteViews createRemoteViews(Context context, AppWidgetManager appWidgetManager,
                                            int appWidgetId, String entity, long itemId) {
        int width;
        boolean noItems = true;
        Bitmap iconBitmap;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId());

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        int widthMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int heightMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Landscape uses maximum width with minimum height, and portrait uses minimum width with
        // maximum height, which gives the size that applies in the current orientation.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = heightMin;
        } else {
            width = widthMin;
        }

        // For example, a height of 110 selects the high-resolution symbol, while 90 does not,
        // because the test is strictly greater.
        boolean useHighResolutionSymbol = height > WIDGET_HEIGHT_FOR_USING_HIGH_RESOLUTION_SYMBOL;

        // Exact class comparison, so a subclass of SceneAppWidget would not take this branch.
        if (this.getClass().equals(SceneAppWidget.class)) {
            // Adjusting widget layout with if widget width larger than its height.
            if (width > height) {
                // Pads the longer side by half the difference at each end so the content area is
                // square; width 200 and height 120 give 40 on the left and 40 on the right.
                int paddingSizeDiff = (width - height) / 2;
                remoteViews.setViewPadding(R.id.widget_main, paddingSizeDiff, 0, paddingSizeDiff, 0);
            } else {
                int paddingSizeDiff = (height - width) / 2;
                remoteViews.setViewPadding(R.id.widget_main, 0, paddingSizeDiff, 0, paddingSizeDiff);
            }
        }

        // With no stored flag, the light theme is used.
        boolean isBlackTheme = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0).getBoolean("blacktheme_" + appWidgetId, false);
        // When true, the symbol and title are tinted red further down; on panels the switch branch
        // sets it again from the switch state.
        boolean grayColorTheme = !isBlackTheme;
        String widgetIconCode = null;
        String widgetTitle = null;

        if (this.getClass().equals(SceneAppWidget.class)) {
            if (entity != null && entity.equals(Entity.SCENE.getValue())) {
                Scene scene = ApplicationDataService.getInstance().getSceneById(itemId);
                if (scene != null) {
                    // Visibility is refreshed before the hidden check; a hidden scene leaves
                    // noItems true, so the no-scenes text is shown.
                    ApplicationDataService.getInstance().updateSceneVisibility(scene);
                    if (!scene.isHidden()) {
                        noItems = false;
                        widgetIconCode = scene.getSymbol();
                        widgetTitle = scene.getTitle();

                        Intent onClick = new Intent(context, this.getClass());
                        onClick.setAction(SCENE_SELECTION);
                        onClick.putExtra("itemId", scene.getId());
                        onClick.putExtra("appWidgetId", appWidgetId);

                        // The widget id is the request code, so each widget keeps its own pending
                        // intent, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.widget_main, pendingIntent);
                    }
                }
            } else {
                noItems = true;
            }
            if (noItems) {
                // Empty state: the symbol is cleared and a placeholder title is shown, white on
                // the black theme and red otherwise.
                remoteViews.setImageViewBitmap(R.id.toggle_button, null);
                remoteViews.setTextViewText(R.id.item_title, context.getString(R.string.str_no_scenes));
                remoteViews.setTextColor(R.id.item_title, context.getResources().getColor(isBlackTheme ? R.color.WHITE : R.color.fellerRed));
            }

        } else if (this.getClass().equals(AppWidgetLarge.class)) {
            if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
                Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
                // A switch is shown only when its gateway exists and getActive() returns 1;
                // otherwise the no-consumers text is shown.
                if (aSwitch != null && aSwitch.getGateway() != null && aSwitch.getGateway().getActive() == 1) {
                    noItems = false;
                    widgetIconCode = aSwitch.getSymbol();
                    widgetTitle = aSwitch.getTitle();

                    Intent onClick = new Intent(context, this.getClass());
                    onClick.setAction(SWITCH_SELECTION);
                    onClick.putExtra("itemId", itemId);
                    onClick.putExtra("appWidgetId", appWidgetId);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.center_button, pendingIntent);

                    // On panels the symbol colour reflects the current switch state
                    if (NetworkUtils.isPanel()) {
                        // On panels the tint is red when the target value (types 1, 2 and 3) or
                        // the RGB value (type 4) is above zero, and the theme color when it is
                        // zero or below; other types keep the choice based on the theme.
                        if (aSwitch.getType() == 1 || aSwitch.getType() == 3 || aSwitch.getType() == 2) {
                            grayColorTheme = aSwitch.getTargetValue() > 0;
                        } else {
                            if (aSwitch.getType() == 4) {
                                grayColorTheme = aSwitch.getRgbSwitchValue() > 0;
                            }
                        }
                    }
                }
            } else {
                noItems = true;
            }
            if (noItems) {
                remoteViews.setImageViewBitmap(R.id.toggle_button, null);
                remoteViews.setTextViewText(R.id.item_title, context.getString(R.string.str_no_consumers));
                remoteViews.setTextColor(R.id.item_title, context.getResources().getColor(isBlackTheme ? R.color.WHITE : R.color.fellerRed));
            }
        }

        // The base color is white on the black theme and gray otherwise, but it becomes red
        // whenever grayColorTheme is true, so without a panel override a light-theme widget is
        // always red and a black-theme one white.
        int color = ContextCompat.getColor(context, isBlackTheme ? R.color.fellerWhite : R.color.fellerGray);
        if (grayColorTheme) {
            color = ContextCompat.getColor(context, R.color.fellerRed);
        }
        // The symbol is drawn only for a found item that has a symbol code; otherwise any earlier
        // image is cleared.
        if (!noItems && widgetIconCode != null) {
            iconBitmap = GraphicsUtils.getTintedIconBitmap(widgetIconCode, color, context, useHighResolutionSymbol);
            remoteViews.setImageViewBitmap(R.id.toggle_button, iconBitmap);
        } else {
            remoteViews.setImageViewBitmap(R.id.toggle_button, null);
        }

        if (!noItems && widgetTitle != null) {
            String newTitle = StringUtils.getStringResourceByName(widgetTitle, context);
            remoteViews.setTextViewText(R.id.item_title, newTitle);
            remoteViews.setTextColor(R.id.item_title, color);
            // Text size grows with height: a height of 180 gives 180/18+8 = 18sp, and any height
            // below 90 stays at the 12sp floor.
            remoteViews.setTextViewTextSize(R.id.item_title, TypedValue.COMPLEX_UNIT_SP, Math.max(12, (height / 18) + 8));
        }

        return remoteViews;
    }

    /**
     * Chains six posts, each scheduled from the previous one. After WIDGET_BLINK_DELAY it hides,
     * then shows, hides, shows, hides and shows at WIDGET_BLINK_PERIOD intervals. With the
     * defaults the last show lands about 600 ms after the call, so the widget always ends visible.
     * Handler() binds to the calling thread's Looper, so the caller must run on a thread that has
     * one.
     */
    protected void blink(final Context applicationContext, final int widgetId) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideSymbolText(applicationContext, widgetId);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showSymbolText(applicationContext, widgetId);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                hideSymbolText(applicationContext, widgetId);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showSymbolText(applicationContext, widgetId);
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                hideSymbolText(applicationContext, widgetId);
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        showSymbolText(applicationContext, widgetId);
                                                    }
                                                }, WIDGET_BLINK_PERIOD);
                                            }
                                        }, WIDGET_BLINK_PERIOD);
                                    }
                                }, WIDGET_BLINK_PERIOD);
                            }
                        }, WIDGET_BLINK_PERIOD);

                    }
                }, WIDGET_BLINK_PERIOD);

            }
        }, WIDGET_BLINK_DELAY);

    }
}
