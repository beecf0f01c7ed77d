/*
 * Loads the functions menu JSON into a list of FunctionsMenu groups and maps a function value to
 * its default symbol. getItems reads and parses the file again on every call, and
 * defaultSymbolForFunction works on whatever list the most recent load left in the field.
 */
package ch.feller.common.data.services;

import android.content.Context;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;
import ch.feller.common.data.functionsMenu.FunctionsMenu;
import ch.feller.common.data.functionsMenu.FunctionsMenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FunctionsMenuService extends CommonDataService implements CommonJsonServiceInterface {

    private ArrayList<FunctionsMenu> items;

    public FunctionsMenuService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        this.loadJson(CommonApplication.JSON_FUNCTIONS_MENU);

        Gson gson = new GsonBuilder()
                .create();

        items = new ArrayList<>();
        Type listType = new TypeToken<List<FunctionsMenu>>() {
        }.getType();
        try {
            items = gson.fromJson(json, listType);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "FunctionsMenuService: parsing JSON caused " + e.getMessage());
        }
    }

    public ArrayList<FunctionsMenu> getItems() {
        this.loadData();
        return items;
    }

    /**
     * Searches only the first group's items, and the first item whose value equals the function
     * wins; if nothing is loaded yet, the function is null, or no item matches, the fixed fallback
     * symbol is returned.
     */
    public String defaultSymbolForFunction(String function) {
        if (items == null || function == null) {
            return "1409_Licht";
        }
        for (FunctionsMenuItem item : items.get(0).getItems()) {
            if (function.equals(item.getValue())) {
                return item.getSymbol();
            }
        }
        return "1409_Licht";
    }
}
