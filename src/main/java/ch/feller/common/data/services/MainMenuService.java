/*
 * Reads the main menu JSON through the inherited loadJson, parses it with Gson into a list of
 * MainMenu entries and exposes it via getMainMenuKnx, which returns null until loadData has run.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.menus.MainMenu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainMenuService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<MainMenu> simpleMenu;

    public MainMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_MAIN_MENU);

        Gson gson = new GsonBuilder()
                .create();

        // Pre-filled with an empty list so that when Gson throws, only a log line is written and
        // callers still get an empty menu rather than null.
        simpleMenu = new ArrayList<>();
        Type listType = new TypeToken<List<MainMenu>>() {
        }.getType();
        try {
            simpleMenu = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "MainMenuService: parsing JSON caused " + e.getMessage());
        }
    }

    public ArrayList<MainMenu> getMainMenuKnx() {
        return simpleMenu;
    }
}
