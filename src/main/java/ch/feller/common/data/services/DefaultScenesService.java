/*
 * Reads the default scenes JSON through the inherited loadJson, parses it with Gson into a list of
 * Scene objects and keeps that list for getDefaultScenes, which returns null until loadData has
 * run.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.Scene;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DefaultScenesService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<Scene> defaultScenes;

    public DefaultScenesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_DEFAULT_SCENES);

        Gson gson = new GsonBuilder()
                .create();

        // Set to an empty list first, so a parse failure leaves callers with an empty list instead
        // of null or data from an earlier load.
        defaultScenes = new ArrayList<>();
        Type listType = new TypeToken<List<Scene>>() {
        }.getType();
        try {
            defaultScenes = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "DefaultScenesService: parsing JSON caused " + e.getMessage());
        }
    }

    public ArrayList<Scene> getDefaultScenes() {
        return defaultScenes;
    }

}
