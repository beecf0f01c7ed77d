/*
 * Builds and drives a small home-screen widget that runs a scene or acts on a switch when tapped,
 * and redraws itself when the app reports data changes. createRemoteViews adds a per-widget
 * background chosen in SceneAppWidgetConfigureActivity, reading the same preferences file and key
 * prefixes that activity writes. onReceive handles three custom broadcast actions, reloading app
 * data first in each branch. Only a scene run that pushed at least one command makes the widget
 * blink. Every intent then goes on to the superclass.
 */
package ch.feller.common.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.ToggleButtonClickListener;

import java.util.List;

public class SceneAppWidget extends AppWidget {

    @Override
    protected RemoteViews createRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String entity, long itemId)
    {
        // Let the superclass create its remote views first
        RemoteViews remoteViews = super.createRemoteViews(context, appWidgetManager, appWidgetId, entity, itemId);

        // Update background depending on the theme
        SharedPreferences preferences = context.getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0);
        // The key is the prefix plus the widget id, e.g. widget 42 reads "blacktheme_42"; a widget
        // never configured gets false and so the bright background.
        boolean blackTheme = preferences.getBoolean(SceneAppWidgetConfigureActivity.PREF_BLACK_THEME_KEY + appWidgetId, false);
        remoteViews.setInt(R.id.center_button, "setBackgroundResource", blackTheme ? R.drawable.appwidget_dark_bg_clickable : R.drawable.appwidget_bg_clickable);

        return remoteViews;
    }

    @Override
    protected int getLayoutId()
    {
        // Single-cell layout; its center_button is the view whose background createRemoteViews
        // swaps.
        return R.layout.app_widget_small;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Stays false unless the scene branch pushes at least one command; the switch and
        // data-changed branches never set it.
        boolean blink = false;

        SharedPreferences preferences = context.getSharedPreferences(SceneAppWidgetConfigureActivity.PREFS_NAME, 0);

        if (intent.getAction().equals("ch.feller.common.widget.SCENE_SELECTION"))
        {
            // Re-init data because the app might not be running
            initData(context);

            // Id of the scene to run; 0 when the extra is missing.
            long itemId = intent.getLongExtra("itemId", 0);

            blink = false;

            // Execute all actions associated to the scene
            List<Action> actionList = dataService.getActionsForScene(itemId);
            for (Action action : actionList)
            {
                // Actions without a target object are skipped, since room and gateway are read
                // from it.
                if (action.getActionObject() == null) { continue; }

                Room room = action.getActionObject().getRoom();
                Gateway gateway = action.getActionObject().getGateway();

                // A room is required: an action whose object has no room is never sent, while a
                // missing gateway counts as enabled.
                boolean roomEnabled = (room != null) && (room.getAccessible() > 0);
                // Example: gateway active 1 and room accessible 2 push the command; gateway active
                // 0 skips it even for an accessible room.
                boolean gatewayEnabled = (gateway == null) || (gateway.getActive() == 1);

                // Do not push commands for disabled rooms and gateways
                if (roomEnabled && gatewayEnabled)
                {
                    SynchronizationManager.sharedInstance().pushCommand(action);
                    blink = true;
                }
            }
        }
        else if (intent.getAction().equals("ch.feller.common.widget.SWITCH_SELECTION"))
        {
            // Re-init data because the app might not be running
            initData(context);

            long itemId = intent.getLongExtra("itemId", 0);

            Switch switchObj = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (switchObj != null)
            {
                // Type 1 switches are toggled right away by reusing the toggle listener with a
                // null view; all other types open a detail screen instead.
                if (switchObj.getType() == 1)
                {
                    ToggleButtonClickListener listener = new ToggleButtonClickListener(itemId);
                    listener.onClick(null);
                }
                else
                {
                    // Start detail activity
                    Intent detailIntent = new Intent(context, WidgetDetailActivity.class);
                    // Required because a broadcast receiver context has no activity task to start
                    // into.
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    detailIntent.putExtra("entity", Entity.SWITCH.getValue());
                    detailIntent.putExtra("itemId", itemId);
                    context.startActivity(detailIntent);
                }
            }
        }
        else if (intent.getAction().equals("ch.feller.common.onDataChanged"))
        {
            // Re-init data because the app might not be running
            initData(context);

            // Check if the corresponding widget has changed
            String entity = intent.getStringExtra("entity");
            long itemId = intent.getLongExtra("itemId", 0);

            // Without an entity string no widget can be matched, so nothing is redrawn.
            if (entity != null)
            {
                // Find the app widgets for the entity
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

                for (int appWidgetId : appWidgetIds)
                {
                    // A widget is redrawn only when both its stored entity and item id equal the
                    // broadcast's; the default 0 for the id means an intent without itemId matches
                    // only widgets stored with id 0.
                    if (entity.equals(preferences.getString(SceneAppWidgetConfigureActivity.PREF_ENTITY_KEY + appWidgetId, ""))
                        && itemId == preferences.getLong(SceneAppWidgetConfigureActivity.PREF_ITEM_ID_KEY + appWidgetId, 0))
                    {
                        // It matched, update the corresponding widget
                        RemoteViews remoteViews = createRemoteViews(context, AppWidgetManager.getInstance(context), appWidgetId, entity, itemId);
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    }
                }
            }
        }

        if (blink)
        {
            // Blinking needs the widget id carried on the intent; a missing extra gives 0 and no
            // blink.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId > 0) { this.blink(context, appWidgetId); }
        }

        // Runs after the custom branches, so the standard widget broadcasts still reach the
        // superclass.
        super.onReceive(context, intent);
    }
}
