/*
 * Gson adapter that reads and writes KnxJsonDynamicDataResponseItemValue in both directions.
 * deserialize tries conversions in a fixed order, each in its own try, and returns the first that
 * does not throw. serialize switches on the recorded type to write a primitive, an array or an
 * object. KnxCommandSender registers this adapter to write values into request URLs.
 */
package ch.feller.common.communication.discovery.json.dynamic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class KnxJsonDynamicDataResponseItemValueDeserializer implements JsonDeserializer<KnxJsonDynamicDataResponseItemValue>, JsonSerializer<KnxJsonDynamicDataResponseItemValue> {
    @Override
    public KnxJsonDynamicDataResponseItemValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        KnxJsonDynamicDataResponseItemValue ret;

        // Any JSON number, or numeric string, succeeds here, so an integer reply such as 5 becomes
        // ValueTypeDouble. Gson also accepts a one-element array such as [2.5] here as a double.
        // The float and int attempts below are reached only if this one throws.
        try {
            double v = json.getAsDouble();
            ret = new KnxJsonDynamicDataResponseItemValue(v);
            return ret;
        }
        catch (Exception ex) {}

        try {
            float v = json.getAsFloat();
            ret = new KnxJsonDynamicDataResponseItemValue(v);
            return ret;
        }
        catch (Exception ex) {}

        try {
            int v = json.getAsInt();
            ret = new KnxJsonDynamicDataResponseItemValue(v);
            return ret;
        }
        catch (Exception ex) {}

        // A string that failed every numeric parse ends here. For a primitive string, Gson parses
        // it as a boolean, so "abc" becomes false.
        try {
            boolean v = json.getAsBoolean();
            ret = new KnxJsonDynamicDataResponseItemValue(v);
            return ret;
        }
        catch (Exception ex) {}

        // Every element must convert to float. One bad element throws, and the whole array falls
        // through to the object attempt.
        try {
            JsonArray array = json.getAsJsonArray();
            float[] values = new float[array.size()];
            for (int i = 0; i < array.size(); i++) {
                JsonElement a = array.get(i);
                float v = a.getAsFloat();
                values[i] = v;
            }

            ret = new KnxJsonDynamicDataResponseItemValue(values);
            return ret;
        }
        catch (Exception ex) {}

        // A fresh Gson with no adapters maps a JSON object onto ValueClassObject by its
        // SerializedName keys.
        try {
            Gson gson = new Gson();
            KnxJsonDynamicDataResponseItem.ValueClassObject obj = gson.fromJson(json, KnxJsonDynamicDataResponseItem.ValueClassObject.class);
            ret = new KnxJsonDynamicDataResponseItemValue(obj);
            return ret;
        }
        catch (Exception ex) { }

        // Reached only when all six attempts throw, for example for an array of two non-numeric
        // strings.
        return null;
    }

    @Override
    public JsonElement serialize(KnxJsonDynamicDataResponseItemValue value, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement ret;

        switch (value.getType()) {
            case ValueTypeBoolean:
                return new JsonPrimitive(value.getBoolValue());
            // A value read from an integer reply was stored as a double, so 5 is written back as
            // 5.0.
            case ValueTypeDouble:
                return new JsonPrimitive(value.getDoubleValue());
            case ValueTypeFloat:
                return new JsonPrimitive(value.getFloatValue());
            case ValueTypeFloatArray:
                ret = new JsonArray();
                for (float v : value.getFloatArrayValue()) {
                    ((JsonArray) ret).add(new JsonPrimitive(v));
                }
                return ret;
            case ValueTypeValueClassObject:
                // Written under the lowercase keys control, stepCode, code and scene, not the
                // capitalized keys the reader expects.
                ret = new JsonObject();
                ((JsonObject)ret).addProperty("control", value.getValueClassObject().getControl());
                ((JsonObject)ret).addProperty("stepCode", value.getValueClassObject().getStepCode());
                ((JsonObject)ret).addProperty("code", value.getValueClassObject().getCode());
                ((JsonObject)ret).addProperty("scene", value.getValueClassObject().getScene());
                return ret;
            // ValueTypeUnknown and any other unmatched type also land here and write intValue.
            case ValueTypeInt:
            default:
                return new JsonPrimitive(value.getIntValue());
        }
    }
}
