/*
 * Applies a choice picked from a selection list to the data item it belongs to, then leaves the
 * screen. The item is taken from the tapped view's BelongItemTag, and a CommonMenuItem passed to
 * the constructor overrides that tag. The entity string decides the action: update a switch,
 * scene, room, network or scheduler through ApplicationDataService, or write key and value into
 * default SharedPreferences. Data changes are announced with a local broadcast so that other
 * screens reload.
 */
package ch.feller.common.listeners;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Network;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Scheduler;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.tags.BelongItemTag;
import ch.feller.common.utils.data.ContextUtils;
import ch.feller.common.utils.graphics.ViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

public class BelongItemClickListener implements View.OnClickListener {

    //region Privates

    private String key;
    /**
     * The value is applied under key. Its meaning depends on key and entity, and it can be parsed
     * as an int or boolean below.
     */
    private String value;
    private CommonMenuItem item;

    private CommonFragment fragment;
    private MainActivity activity;

    //endregion

    //region Constructor

    public BelongItemClickListener(CommonFragment aFragment,
                                   String key,
                                   String value) {
        this.fragment = aFragment;
        this.activity = aFragment.getMainActivity();
        this.key = key;
        this.value = value;
    }

    public BelongItemClickListener(CommonFragment aFragment,
                                   CommonMenuItem aCommonMenuItem,
                                   String key,
                                   String value) {
        this.fragment = aFragment;
        this.activity = aFragment.getMainActivity();
        this.item = aCommonMenuItem;
        this.key = key;
        this.value = value;
    }

    //endregion

    //region On Click Listener

    public void onClick(View theView) {
        // The keyboard is closed before the screen is left.
        ViewUtils.closeKeyboard(activity);

        String anEntity = null;
        long anItemId = 0;
        String aSymbol = null;

        BelongItemTag belongItemTag = (BelongItemTag) theView.getTag();
        if (belongItemTag != null) {
            anEntity = belongItemTag.getEntity();
            anItemId = belongItemTag.getItemId();
            aSymbol = belongItemTag.getSymbolValue();
        }

        // When both sources exist, the menu item wins over the view tag.
        if (item != null) {
            anEntity = item.getEntity();
            anItemId = item.getItemId();
            aSymbol = item.getSymbol();
        }

        //SWITCH -> used for changing Switch Type, symbol and group
        if (anEntity != null && anEntity.equals(Entity.SWITCH.getValue())) {
            Switch aSwitch = ApplicationDataService.getInstance().getSwitchById(anItemId);

            if (aSwitch != null) {
                // Type changes are not written locally. They are pushed as command 10002 with the
                // new value as parameter, and the switch is then saved unchanged by the update
                // below.
                if (key.equals("type")) {
                    int switchCommand = 10002;

                    Action action = new Action(aSwitch,
                            switchCommand);
                    action.setParameter(value);
                    SynchronizationManager.sharedInstance().pushCommand(action);
                } else if (key.equals("symbol")) {
                    if (aSymbol != null) {
                        // Zeptrion sends the new symbol to the gateway as command 10003 instead of
                        // setting it on the local switch.
                        if (CommonApplication.isZeptrion()) {
                            // for zeptrion we need to send the setter to the gateway:
                            Action action = new Action(aSwitch, 10003);
                            action.setParameter(aSymbol);
                            SynchronizationManager.sharedInstance().pushCommand(action);
                        } else {
                            aSwitch.setSymbol(aSymbol);
                        }
                    }
                } else if (key.equals("group") && value != null) {
                    aSwitch.setGroup(value);
                }

                // The switch is saved, and the screen left, only when it exists. A missing switch
                // leaves the screen open.
                ApplicationDataService.getInstance().updateSwitch(aSwitch);

                if (fragment != null)
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
                            anEntity,
                            anItemId,
                            fragment.getMainActivity());

                activity.onBackPressed();
            }
        }

        //SCENE
        if (anEntity != null && anEntity.equals(Entity.SCENE.getValue())) {
            Scene aScene = ApplicationDataService.getInstance().getSceneById(anItemId);
            if (aScene != null) {
                // The symbol is assigned even when it is null. The screen is left even if the
                // scene was not found.
                aScene.setSymbol(aSymbol);

                ApplicationDataService.getInstance().updateScene(aScene);

                if (fragment != null)
                    ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
                            anEntity,
                            anItemId,
                            fragment.getMainActivity());

                // The changed scene is sent for synchronisation only when remote scenes are in
                // use.
                if (ApplicationDataService.getInstance().hasRemoteScenes())
                    SynchronizationManager.sharedInstance().requestUpdateScene(aScene);
            }
            activity.onBackPressed();
        }

        //ROOM
        if (anEntity != null && anEntity.equals(Entity.ROOM.getValue())) {
            Room aRoom = ApplicationDataService.getInstance().getRoomById(anItemId);
            if (aRoom != null) {
                // A null symbol leaves the room's current symbol unchanged.
                if (aSymbol != null) {
                    aRoom.setSymbol(aSymbol);
                }

                long roomId = ApplicationDataService.getInstance().updateRoom(aRoom);

                // The broadcast is sent only when updateRoom returns a positive value.
                if (roomId > 0) {
                    if (fragment != null)
                        ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
                                anEntity,
                                anItemId,
                                fragment.getMainActivity());
                }

                // go back after 100ms
                final Handler handler = new Handler();
                // Going back is delayed by 100 ms and runs on the Looper of the thread that
                // created the Handler, normally the main thread for a click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                    }
                }, 100);
            }
        }

        //NETWORK
        if (anEntity != null && anEntity.equals(Entity.NETWORK.getValue())) {
            Network aNetwork = ApplicationDataService.getInstance().getNetworkById(anItemId);
            if (aNetwork != null) {
                try {
                    //STORE CREDENTIALS
                    if (key.equals("storeCredentials")) {
                        // Integer.valueOf throws on a null or non-numeric value. The catch below
                        // logs it, and the screen still closes afterwards.
                        aNetwork.setStoreCredentials(Integer.valueOf(value));

                        // Turning credential storage off clears the stored SSID password for this
                        // network title.
                        if (aNetwork.getStoreCredentials() == 0)
                            SettingsManager.setPassword(null, "SsidPassword", aNetwork.getTitle());
                    }

                    //ENCRYPTION
                    if (key.equals("encryption")) {
                        aNetwork.setEncryption(Integer.valueOf(value));
                    }

                    long networkId = ApplicationDataService.getInstance().updateNetwork(aNetwork);
                    if (networkId > 0) {
                        if (fragment != null)
                            ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged",
                                    anEntity,
                                    anItemId,
                                    fragment.getMainActivity());
                    }
                } catch (Exception theException) {
                    Log.e(CommonApplication.LOG_TAG, "Exception in setting " + key + " for " + aNetwork + ": " + theException.toString());
                }

                // go back after 100ms
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                    }
                }, 100);
            }
        }

        //SCHEDULER
        if (anEntity != null && anEntity.equals(Entity.SCHEDULER.getValue())) {
            Scheduler aScheduler = ApplicationDataService.getInstance().getSchedulerById(anItemId);
            // The scheduler is re-saved unchanged and the screen left.
            ApplicationDataService.getInstance().updateScheduler(aScheduler);

            activity.onBackPressed();
        }

        //SHARED PREFERENCES
        if (anEntity != null && anEntity.equals("boolean")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // Boolean.valueOf gives true only for "true" in any letter case, and anything else
            // stores false. The sidebar is rebuilt so that the new setting shows at once.
            preferences.edit().putBoolean(key, Boolean.valueOf(value)).apply();
            activity.populateSidebarMenu();
            activity.onBackPressed();
        }

        if (anEntity != null && anEntity.equals("int")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // The value must parse as an int: nothing here catches NumberFormatException.
            preferences.edit().putInt(key, Integer.valueOf(value)).apply();
            activity.populateSidebarMenu();
            activity.onBackPressed();
        }

        if (anEntity != null && anEntity.equals("string")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // The string is stored as is, null included.
            preferences.edit().putString(key, value).apply();
            activity.populateSidebarMenu();
            activity.onBackPressed();
        }
    }

    //endregion

    //region Getters / Setters

    public void setKey(String key) {
        // The key and value setters let one listener be reused for another choice before the next
        // click.
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    //endregion
}
