/*
 * Builds one JSON object of view identifiers from a base file and, for the Zeptrion variant, lays
 * a second file over it key by key.
 */
package ch.feller.common.data.services;

import android.content.Context;

import ch.feller.common.CommonApplication;
import ch.feller.common.data.CommonDataService;
import ch.feller.common.data.CommonJsonServiceInterface;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class ViewControlIdentifiersService extends CommonDataService implements CommonJsonServiceInterface {

    private JsonObject viewIdentifiers;

    public ViewControlIdentifiersService(Context context) {
        super(context);
    }

    @Override
    public void loadData() {
        new GsonBuilder()
                .create();

        this.loadJsonWithExactFileName(CommonApplication.JSON_VIEW_CONTROLLER_IDENTIFIERS);
        JsonParser parser = new JsonParser();
        // The root must be a JSON object, or this cast throws; the base is parsed here, before the
        // second load, whose result is read from the same json field.
        viewIdentifiers = (JsonObject) parser.parse(json);

        if (CommonApplication.isZeptrion()) {
            this.loadJson(CommonApplication.JSON_VIEW_CONTROLLER_IDENTIFIERS);
            JsonObject overrides = (JsonObject) parser.parse(json);
            // Only top-level keys merge: add replaces a key's whole value, so base {"A":..,"B":..}
            // with override {"B":x} keeps A unchanged and makes B exactly x.
            for (Map.Entry<String, JsonElement> override : overrides.entrySet()) {
                viewIdentifiers.add(override.getKey(), override.getValue());
            }
        }
    }

    public JsonObject getViewIdentifiers() {
        return viewIdentifiers;
    }
}
