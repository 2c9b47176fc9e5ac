package com.dalsaria.tts.base.component;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认Gson类
 */
public class GsonConverter {

    /**
     * The holder class delays creating Gson until first use. The JVM makes that initialization
     * thread-safe, and the single Gson instance is shared by every call.
     */
    private static class GsonHolder {
        private static final Gson GSON = new Gson();
    }


    /**
     * Gson returns null for null input instead of throwing.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonIOException, JsonSyntaxException {
        return GsonHolder.GSON.fromJson(json, classOfT);
    }

    /**
     * Use this with a TypeToken type for generic targets. The cast to T is unchecked, so a
     * mismatch shows up later as a ClassCastException where the value is used.
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        return GsonHolder.GSON.fromJson(json, typeOfT);
    }

    /**
     * Top-level JSON must be an array, or getAsJsonArray throws IllegalStateException. An empty
     * array gives an empty list, and element order is kept.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        JsonArray array = new JsonParser().parse(json).getAsJsonArray();
        // Sized to the element count, so the list never has to grow.
        List<T> lst = new ArrayList<>(array.size());
        for (final JsonElement elem : array) {
            // Each element is converted on its own through the shared Gson instance, and a
            // malformed element aborts the whole list.
            lst.add(GsonHolder.GSON.fromJson(elem, cls));
        }
        return lst;
    }

    /**
     * Deserializes the JSON read from the specified reader into an object of the specified type.
     *
     * @throws JsonSyntaxException if json is not a valid representation for an object of type
     */
    public static <T> T fromJson(JsonReader reader, Type typeOfT) throws JsonIOException, JsonSyntaxException {
        return GsonHolder.GSON.fromJson(reader, typeOfT);
    }

    /**
     * Deserializes the JSON read from the specified reader into an object of the specified class.
     *
     * @throws JsonSyntaxException if json is not a valid representation for an object of type
     * @throws JsonIOException     if there was a problem reading from the Reader
     */
    public static <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException, JsonIOException {
        return GsonHolder.GSON.fromJson(json, classOfT);
    }

    /**
     * Deserializes the JSON read from the specified reader into an object of the specified type.
     *
     * @throws JsonSyntaxException if json is not a valid representation for an object of type
     * @throws JsonIOException     if there was a problem reading from the Reader
     */
    public static <T> T fromJson(Reader json, Type typeOfT) throws JsonIOException, JsonSyntaxException {
        return GsonHolder.GSON.fromJson(json, typeOfT);
    }


    /**
     * Returns the Gson serialization of an object.
     *
     * @param src the object for which Json representation is to be created
     * @return Json representation of {@code src}.
     */
    public static String toJson(Object src) {
        return GsonHolder.GSON.toJson(src);
    }

    /**
     * @param typeOfT The specific genericized type of src. You can obtain
     *                this type by using the {@link com.google.gson.reflect.TypeToken} class. For example,
     *                to get the type for {@code Collection<Foo>}, you should use:
     *                {@code
     *                Type typeOfT = new TypeToken<Collection<Foo>>(){}.getType();
     *                }
     * @return Json representation of {@code src}.
     */
    public static String toJson(Object src, Type typeOfT) {
        // Pass the declared generic type here, because the runtime class loses type arguments.
        return GsonHolder.GSON.toJson(src, typeOfT);
    }


}
