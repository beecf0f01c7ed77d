/*
 * Turns the settings menu JSON, read via the inherited loadJson, into a list of SettingsMenu
 * entries with Gson; getSettingsMenuKnx returns that list, or null if loadData was never called.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.menus.SettingsMenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingsMenuService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<SettingsMenu> settingsMenuKnx;

    public SettingsMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_SETTINGS_MENU);

        Gson gson = new GsonBuilder()
                .create();

        // This empty list survives when parsing throws, since the catch below only logs the
        // message.
        settingsMenuKnx = new ArrayList<>();
        // TypeToken captures List<SettingsMenu> as a runtime Type; Gson's default List
        // implementation is ArrayList, which is why the result fits this field.
        Type listType = new TypeToken<List<SettingsMenu>>() {
        }.getType();
        try {
            settingsMenuKnx = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "SettingsMenuService: parsing JSON caused " + e.getMessage());
        }
    }

    public ArrayList<SettingsMenu> getSettingsMenuKnx() {
        return settingsMenuKnx;
    }
}
