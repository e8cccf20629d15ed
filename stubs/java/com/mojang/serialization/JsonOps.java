// Stand-in: a plain replacement for DataFixerUpper's JsonOps, reading and writing gson elements.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    public JsonElement createLongList(long[] values) {
        JsonArray array = new JsonArray();
        for (long value : values) array.add(value);
        return array;
    }

    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a json array: " + input);
        List<JsonElement> out = new ArrayList<>(array.size());
        array.forEach(out::add);
        return DataResult.success(out);
    }

    /**
     * Rejects boolean elements, though getNumberValue reads a boolean as 1 or 0; DataFixerUpper's
     * long-stream reading checks each element through getNumberValue and so takes booleans too.
     */
    public DataResult<long[]> getLongList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return DataResult.error(() -> "Not a json array: " + input);
        long[] out = new long[array.size()];
        for (int i = 0; i < out.length; i++) {
            if (!(array.get(i) instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                return DataResult.error(() -> "Not a number list: " + input);
            }
            out[i] = primitive.getAsLong();
        }
        return DataResult.success(out);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a json object: " + input);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        object.entrySet().forEach(entry -> out.put(entry.getKey(), entry.getValue()));
        return DataResult.success(out);
    }
}
