/*
 * Parses the demo sites JSON, read through the inherited loadJson, into a list of Site objects
 * that getDemoSitesKnx returns; until loadData has run the getter gives null.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.Site;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DemoSitesService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<Site> demoSitesKnx;

    public DemoSitesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_DEMO_SITES);

        Gson gson = new GsonBuilder()
                .create();

        // This empty list is the fallback if parsing throws; the catch only logs, so the getter
        // then yields it.
        demoSitesKnx = new ArrayList<>();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Site objects rather than untyped maps.
        Type listType = new TypeToken<List<Site>>() {
        }.getType();
        try {
            demoSitesKnx = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "DemoSitesService: parsing JSON caused " + e.getMessage());
        }

    }

    public ArrayList<Site> getDemoSitesKnx() {
        return demoSitesKnx;
    }
}
