/*
 * Builds Gson instances that all share one configuration: nulls are written, NaN and infinities
 * are allowed, dates use the ISO 8601 pattern, and an optional filter keeps only @Expose fields.
 * The nested ArraySerializer is registered for Object[]. On write, it serializes each element by
 * its runtime class. On read, it picks each element's type from the JSON shape. Both directions
 * keep null elements as nulls in place.
 */
package com.lorrenix.core.comm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lorrenix.core.util.DateUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Translate to JSON
 * JSON implementation of GSON, using JSON notation to represent the data
 *
 */
public class GsonSerializer {

    public static Gson createGson() {
        return createGson(false);
    }
    
    public static Gson createGson(boolean serializeOnlyExposed) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        // Without this, Gson rejects NaN and infinite doubles with an exception instead of writing
        // them.
        gsonBuilder.serializeSpecialFloatingPointValues(); // -infinity, NaN, +infinity
        gsonBuilder.serializeNulls(); // (!= normal behavior!)
        if (serializeOnlyExposed) { // only fields annotated with @Expose
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        }
        // Matches the exact type Object[] only, so typed arrays such as String[] keep Gson's
        // default handling.
        gsonBuilder.registerTypeAdapter(Object[].class, new ArraySerializer()); // correction for arbitrary datatype arrays (== dynamic properties)
        gsonBuilder.setDateFormat(DateUtil.ISO8601_PATTERN); // ISO 8601 pattern
        
        return gsonBuilder.create();
    }

    /**
     * Serializes and deserializes arrays of arbitrary element types.
     */
    static class ArraySerializer implements JsonSerializer<Object[]>, JsonDeserializer<Object[]> {
    
        public JsonElement serialize(Object[] src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) { // null array becomes JsonNull
                return new JsonNull();
            }
            JsonArray result = new JsonArray();
            for (Object el : src) {
                if (el == null) {
                    result.add(new JsonNull()); // null element becomes JsonNull
                } else {
                    // Using el.getClass() instead of Object lets subclass fields be written, e.g.
                    // an Integer 5 becomes the JSON number 5.
                    result.add(context.serialize(el, el.getClass()));
                }
            }
            return result;
        }

        public Object[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Fails if the element is not a JSON array; the result has exactly one slot per
            // element.
            JsonArray array = json.getAsJsonArray();
            Object[] result = new Object[array.size()];

            int tally = 0;
            for (JsonElement childElement : array) {
                Object value;
                if (childElement == null || childElement.isJsonNull()) {
                    value = null;
                } else {
                    Type type = null;
                    if (childElement.isJsonArray()) { // try to determine best matching type
                        // Nested arrays come back through this same adapter, so decoding recurses
                        // to any depth.
                        type = Object[].class;
                    } else if (childElement.isJsonObject()) {
                        // Gson decodes a JSON object requested as Object into a generic Map, not
                        // into any domain class.
                        type = Object.class;
                    } else if (childElement.isJsonPrimitive()) {
                        JsonPrimitive primitive = childElement.getAsJsonPrimitive();
                        if (primitive.isBoolean()) {
                            type = Boolean.class;
                        } else if (primitive.isNumber()) {
                            type = Number.class;
                        } else if (primitive.isString()) {
                            type = String.class;
                        }
                    }
                    value = context.deserialize(childElement, type);

                    // Nested arrays end up as ArrayList instances, so for [1,[2,3]] the slot at
                    // index 1 holds a two-element list rather than an Object[].
                    if (value instanceof Object[]) {
                        // Avoid "java.lang.ArrayStoreException"
                        value = new ArrayList<>(Arrays.asList((Object[]) value));
                    }
                }
                // The tally advances once per element, including nulls, so the positions match the
                // JSON order.
                result[tally] = value;
                tally++;
            }
            return result;
        }
    }
}
