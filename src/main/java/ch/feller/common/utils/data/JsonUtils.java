/*
 * Loads JSON assets, first trying a variant named for the current system type (zeptrion or knx)
 * and then the generic file. Several parsed files are cached in static fields on first use and
 * kept for the life of the process. The remaining helpers read values from a view identifier's
 * "properties" object and from its nested "rowDictionary", giving null or false at any missing
 * level.
 */
package ch.feller.common.utils.data;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

public class JsonUtils {
    private static JsonObject functionTypes;
    private static JsonObject categories;
    private static JsonArray defaultScenes;
    private static ArrayList<String> symbolTitles;

    public JsonUtils() {
    }

    public static String loadJsonWithExactFileName(String aFileName) {
        String json = null;
        try {
            InputStream is = CommonApplication.getInstance().getAssets().open(aFileName);

            // available() is used as the full size of the asset, and a single read fills the
            // buffer; an IOException leaves the result null.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
        }

        return json;
    }

    public static String loadJson(String aFileName) {
        String json = null;
        if(CommonApplication.isZeptrion()) {
            // replaceFirst treats ".json" as a regular expression; for "json/Categories.json" the
            // first match is the extension, giving "json/Categories_zeptrion.json".
            json = loadJsonWithExactFileName(aFileName.replaceFirst(".json", "_zeptrion.json"));
        }
        else {
            json = loadJsonWithExactFileName(aFileName.replaceFirst(".json", "_knx.json"));
        }
        // Falls back to the generic name when the variant is missing or empty.
        if(json == null || json.length() == 0) {
            json = loadJsonWithExactFileName(aFileName);
        }
        return json;
    }

    public static JsonArray loadFromPlist(String aFileName) {
        JsonArray anArray = null;
        // Returns null when the top-level element is not an array.
        JsonElement anElement = new JsonParser().parse(JsonUtils.loadJson("json" + File.separator + aFileName + ".json"));
        if(anElement instanceof JsonArray) {
            anArray = (JsonArray) anElement;
        }
        return anArray;
    }

    public static JsonElement loadJsonFromAssets(String aFileName) {
        return new JsonParser().parse(JsonUtils.loadJson("json" + File.separator + aFileName + ".json"));
    }

    /**
     * Categories are loaded and cached on the first call. The lookup key is the category
     * lower-cased and then passed through StringUtils.capitalize; an unknown key gives null.
     */
    public static JsonObject settingsForCategory(String aCategory) {
        if(categories == null) {
            categories = (JsonObject)loadJsonFromAssets("Categories");
        }
        return categories.getAsJsonObject(StringUtils.capitalize(aCategory.toLowerCase()));
    }

    /**
     * Parsed once and then shared, so changes made by callers to the returned array persist for
     * later callers.
     */
    public static JsonArray defaultScenes() {
        if(defaultScenes == null) {
            defaultScenes = (JsonArray)loadJsonFromAssets("DefaultScenes");
        }
        return defaultScenes;
    }

    /**
     * The numeric function type is mapped to a key through the KNX switch types service, and the
     * key selects an entry in the cached FunctionTypes file; with no key the result is null.
     */
    public static JsonObject settingsForFunctionTypes(int aFunctionType) {
        if(functionTypes == null) {
            functionTypes = (JsonObject)loadJsonFromAssets("FunctionTypes");
        }
        String aKey = null;
        ApplicationDataService applicationDataService = ApplicationDataService.getInstance(CommonApplication.getInstance());
        aKey = applicationDataService.getSwitchTypesKnx().getTypeOfTheSwitch(aFunctionType);
        if(aKey != null) {
            return functionTypes.getAsJsonObject(aKey);
        }
        return null;
    }

    /**
     * On first call flattens the Symbols file, an array of groups each holding an "items" array
     * whose objects carry a "symbol" string, into a list; later calls reuse that list.
     */
    public static boolean isValidSymbol(String aSymbol) {
        if(symbolTitles == null) {
            symbolTitles = new ArrayList<>();
            JsonArray symbols = (JsonArray)loadJsonFromAssets("Symbols");
            Iterator<JsonElement> i = symbols.iterator();
            while (i.hasNext()) {
                JsonObject element = i.next().getAsJsonObject();
                JsonArray items = element.getAsJsonArray("items");
                Iterator<JsonElement> ii = items.iterator();
                while (ii.hasNext()) {
                    JsonObject item = ii.next().getAsJsonObject();
                    JsonPrimitive aTitle = item.getAsJsonPrimitive("symbol");
                    symbolTitles.add(aTitle.getAsString());
                }
            }
        }
        // A linear search over every symbol loaded from the file.
        if(symbolTitles.contains(aSymbol)) {
            return true;
        }
        return false;
    }

    /**
     * Base of the lookup chain below: a null view identifier or a missing "properties" object
     * yields null here.
     */
    public static JsonObject getProperties(JsonObject aViewIdentifier) {
        if(aViewIdentifier != null) {
            return aViewIdentifier.getAsJsonObject("properties");
        }
        return null;
    }

    public static JsonObject getRowDictionary(JsonObject aViewIdentifier) {
        JsonObject properties = getProperties(aViewIdentifier);
        if(properties != null) {
            return properties.getAsJsonObject("rowDictionary");
        }
        return null;
    }

    public static boolean getBooleanProperty(JsonObject aViewIdentifier, String aPropertyName) {
        JsonObject properties = getProperties(aViewIdentifier);
        if(properties != null) {
            // A missing property gives false rather than an error.
            JsonPrimitive aPrimitive = properties.getAsJsonPrimitive(aPropertyName);
            if(aPrimitive != null) {
                return aPrimitive.getAsBoolean();
            }
        }
        return false;
    }

    public static String getStringProperty(JsonObject aViewIdentifier, String aPropertyName) {
        JsonObject properties = getProperties(aViewIdentifier);
        if(properties != null) {
            JsonPrimitive aPrimitive = properties.getAsJsonPrimitive(aPropertyName);
            if(aPrimitive != null) {
                return aPrimitive.getAsString();
            }
        }
        return null;
    }

    public static boolean hasProperty(JsonObject aViewIdentifier, String aPropertyName) {
        JsonObject properties = getProperties(aViewIdentifier);
        // Gson's has() is true even when the key holds JSON null.
        if(properties != null && properties.has(aPropertyName)) {
            return true;
        }
        return false;
    }

    /**
     * Reads from "rowDictionary" inside "properties"; null when any level or the value is missing.
     */
    public static String getStringPropertyFromRowDictionary(JsonObject aViewIdentifier, String aPropertyName) {
        JsonObject rowDictionary = getRowDictionary(aViewIdentifier);
        if(rowDictionary != null) {
            JsonPrimitive aPrimitive = rowDictionary.getAsJsonPrimitive(aPropertyName);
            if(aPrimitive != null) {
                return aPrimitive.getAsString();
            }
        }
        return null;
    }

    public static boolean hasPropertyInRowDictionary(JsonObject aViewIdentifier, String aPropertyName) {
        JsonObject rowDictionary = getRowDictionary(aViewIdentifier);
        // False when either "properties" or "rowDictionary" is missing.
        if(rowDictionary != null) {
            return rowDictionary.has(aPropertyName);
        }
        return false;
    }
}
