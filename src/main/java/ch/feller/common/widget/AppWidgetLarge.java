/*
 * Switch widget with two action buttons. It adds to the base rendering a themed background, a pair
 * of button icons chosen by switch type and, on panels of non-Zeptrion builds, a progress bar for
 * the switch value. Its receiver passes left and right clicks to
 * IncreaseDecreaseButtonClickListener with a button code chosen by type and motion, renders
 * matching widgets again on a data-changed broadcast, and opens WidgetDetailActivity on a center
 * click. Every branch calls initData before it looks up the switch.
 */
package ch.feller.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.network.NetworkUtils;

public class AppWidgetLarge extends AppWidget {

    @Override
    protected int getLayoutId() {
        return R.layout.app_widget_large;
    }

    @Override
    protected RemoteViews createRemoteViews(Context context, AppWidgetManager appWidgetManager,
                                            int appWidgetId, String entity, long itemId) {
        // The base rendering runs first for the symbol, the title and the center click; this
        // method then adds the background, the side buttons and the bars on top.
        RemoteViews remoteViews = super.createRemoteViews(context, appWidgetManager, appWidgetId, entity, itemId);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        int heightMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Same height rule as the base: the minimum height in landscape and the maximum otherwise,
        // so the high-resolution choice matches the center symbol.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = heightMin;
        }

        boolean useHighResolutionSymbol = height > WIDGET_HEIGHT_FOR_USING_HIGH_RESOLUTION_SYMBOL;

        int color;

        boolean isBlackTheme = context.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0).getBoolean("blacktheme_" + appWidgetId, false);
        // The background and icon color follow the per-widget theme flag: white icons on the dark
        // background and black icons on the light one.
        remoteViews.setInt(R.id.widget_main, "setBackgroundResource", isBlackTheme ? R.drawable.appwidget_dark_bg_clickable : R.drawable.appwidget_bg_clickable);
        color = ContextCompat.getColor(context, isBlackTheme ? R.color.fellerWhite : R.color.fellerBlack);

        if (entity != null && entity.equals(Entity.SWITCH.getValue())) {
            Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            // On Zeptrion builds the left action goes to the left view; otherwise the two views
            // are swapped, so the left action appears on the right.
            int leftButton = CommonApplication.isZeptrion() ? R.id.left_button : R.id.right_button;
            int rightButton = CommonApplication.isZeptrion() ? R.id.right_button : R.id.left_button;
            if (aSwitch != null) {
                // Value bars are shown only on panels of non-Zeptrion builds.
                boolean indicateValue = (!CommonApplication.isZeptrion() && NetworkUtils.isPanel());
                // Types 5 and 6 get one icon pair and a vertical bar; all other types get the
                // second pair, and a horizontal bar only for types 3 and 4.
                if (aSwitch.getType() == 5 || aSwitch.getType() == 6) {
                    remoteViews.setImageViewBitmap(leftButton, GraphicsUtils.getTintedIconBitmap("1616_Endlage_Oben", color, context, useHighResolutionSymbol));
                    remoteViews.setImageViewBitmap(rightButton, GraphicsUtils.getTintedIconBitmap("1617_Endlage_Unten", color, context, useHighResolutionSymbol));
                    if (indicateValue) {
                        remoteViews.setViewVisibility(R.id.vertical_bar_frame, View.VISIBLE);
                        // The value is multiplied by 100 and truncated for the progress bar; for
                        // example, 0.456 becomes 45.
                        remoteViews.setInt(R.id.vertical_bar, "setProgress", (int) (aSwitch.getTargetValue() * 100));
                    }
                } else {
                    remoteViews.setImageViewBitmap(leftButton, GraphicsUtils.getTintedIconBitmap("1492_Ein", color, context, useHighResolutionSymbol));
                    remoteViews.setImageViewBitmap(rightButton, GraphicsUtils.getTintedIconBitmap("1493_Aus", color, context, useHighResolutionSymbol));
                    if (indicateValue) {
                        if (aSwitch.getType() == 3) {
                            remoteViews.setViewVisibility(R.id.horizontal_bar, View.VISIBLE);
                            remoteViews.setInt(R.id.horizontal_bar, "setProgress", (int) (aSwitch.getTargetValue() * 100));
                        } else if (aSwitch.getType() == 4) {
                            remoteViews.setViewVisibility(R.id.horizontal_bar, View.VISIBLE);
                            remoteViews.setInt(R.id.horizontal_bar, "setProgress", (int) (aSwitch.getRgbSwitchValue() * 100));
                        }
                    }
                }
                Intent onClick = new Intent(context, this.getClass());
                onClick.setAction(WIDGET_LEFT_BUTTON_CLICK);
                onClick.putExtra("itemId", itemId);
                onClick.putExtra("appWidgetId", appWidgetId);

                // Both buttons use the widget id as the request code but have different actions,
                // so the two pending intents stay separate and each widget keeps its own pair.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(leftButton, pendingIntent);

                onClick = new Intent(context, this.getClass());
                onClick.setAction(WIDGET_RIGHT_BUTTON_CLICK);
                onClick.putExtra("itemId", itemId);
                onClick.putExtra("appWidgetId", appWidgetId);

                pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, onClick, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(rightButton, pendingIntent);
            } else {
                // A stored id that does not resolve clears both button icons and sets no click
                // intents.
                remoteViews.setImageViewBitmap(leftButton, null);
                remoteViews.setImageViewBitmap(rightButton, null);
            }
        }

        return remoteViews;
    }

    @Override
    public void onReceive(final Context applicationContext, Intent intent) {
        SharedPreferences settings = applicationContext.getSharedPreferences("ch.feller.common.widget.SceneAppWidget", 0);

        if (intent.getAction().equals(WIDGET_LEFT_BUTTON_CLICK)) {
            initData(applicationContext);
            long itemId = intent.getLongExtra("itemId", 0L);
            Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            // The command is sent only for a found switch whose gateway getActive() returns 1 and
            // whose room getAccessible() is above zero.
            if (aSwitch != null && aSwitch.getGateway().getActive() == 1 && aSwitch.getRoom().getAccessible() > 0) {
                // For types 5 and 6 the button code depends on whether the switch is moving; other
                // types always send 3 from the left button and 4 from the right.
                if (aSwitch.getType() == 5 || aSwitch.getType() == 6) {
                    if (aSwitch.isMoving()) {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(3);
                    } else {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(8);
                    }
                } else {
                    new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(3);
                }
            }
        } else if (intent.getAction().equals(WIDGET_RIGHT_BUTTON_CLICK)) {
            initData(applicationContext);
            long itemId = intent.getLongExtra("itemId", 0L);
            Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (aSwitch != null && aSwitch.getGateway().getActive() == 1 && aSwitch.getRoom().getAccessible() > 0) {
                if (aSwitch.getType() == 5 || aSwitch.getType() == 6) {
                    if (aSwitch.isMoving()) {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(4);
                    } else {
                        new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(9);
                    }
                } else {
                    new IncreaseDecreaseButtonClickListener(itemId).handleClickForButton(4);
                }
            }
        } else if (intent.getAction().equals("ch.feller.common.onDataChanged")) {
            initData(applicationContext);
            String entity = intent.getStringExtra("entity");
            long itemId = intent.getLongExtra("itemId", 0L);
            if (entity != null) {
                ComponentName theWidget = new ComponentName(applicationContext, this.getClass());
                AppWidgetManager manager = AppWidgetManager.getInstance(applicationContext);
                int[] widgetIds = manager.getAppWidgetIds(theWidget);

                for (int widgetId : widgetIds) {
                    long switchId = settings.getLong("widget_item_id_" + widgetId, 0L);
                    if (switchId != 0L && (itemId == 0L || itemId == switchId)) {
                        if (entity.equals(settings.getString("widget_entity_" + widgetId, ""))) {
                            RemoteViews remoteViews = createRemoteViews(applicationContext, AppWidgetManager.getInstance(applicationContext), widgetId, entity, switchId);
                            AppWidgetManager.getInstance(applicationContext).updateAppWidget(widgetId, remoteViews);
                        }
                    }
                }
            }
        } else if (intent.getAction().equals(SWITCH_SELECTION)) {
            // Opens the detail screen for the tapped switch, under the same gateway and room
            // conditions as the button clicks.
            initData(applicationContext);
            long itemId = intent.getLongExtra("itemId", 0L);
            Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (aSwitch != null && aSwitch.getGateway().getActive() == 1 && aSwitch.getRoom().getAccessible() > 0) {
                Intent widgetDetailActivityIntent = new Intent(applicationContext, WidgetDetailActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver context rather than from an activity.
                widgetDetailActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                widgetDetailActivityIntent.putExtra("entity", Entity.SWITCH.getValue());
                widgetDetailActivityIntent.putExtra("itemId", itemId);
                applicationContext.startActivity(widgetDetailActivityIntent);
            }
        }
        // Always called last, including after the custom actions above.
        super.onReceive(applicationContext, intent);
    }
}
