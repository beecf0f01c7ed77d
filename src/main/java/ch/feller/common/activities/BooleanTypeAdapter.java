/*
 * Gson deserializer that reads a Boolean from a JSON number or string, so flags sent as 0/1, "1"
 * or "true"/"false" all map to one type.
 */
package ch.feller.common.activities;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class BooleanTypeAdapter implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // Any nonzero number is true, e.g. 2 or 0.5.
            return primitive.getAsDouble() != 0;
        }
        String value = primitive.getAsString().trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
