/*
 * Gson deserializer that reads an Integer from a JSON boolean, number or numeric string, giving 0
 * when the text is not a number.
 */
package ch.feller.common.activities;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class IntegerTypeAdapter implements JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1 : 0;
        }
        try {
            // Parsing as double first also accepts "3.7", which the cast truncates to 3.
            return (int) Double.parseDouble(primitive.getAsString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
