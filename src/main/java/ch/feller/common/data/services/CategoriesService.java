/*
 * Loads the categories JSON resource through the inherited loadJson and turns it with Gson into
 * one Categories object, which getCategoriesKnx then hands out.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.categories.Categories;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CategoriesService extends CommonDataService implements CommonJsonServiceInterface {

    private Categories categoriesKnx;

    public CategoriesService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_CATEGORIES);

        Gson gson = new GsonBuilder()
                .create();

        // No default is set before parsing here, unlike the list services, so if Gson throws the
        // field keeps what it held before, null until the first successful load.
        try {
            categoriesKnx = gson.fromJson(json, Categories.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "CategoriesService: parsing JSON caused " + e.getMessage());
        }
    }

    public Categories getCategoriesKnx() {
        return categoriesKnx;
    }
}
