/*
 * Serializes an FFImage through a separate Gson limited to @Expose fields, then blanks the
 * thumbnail unless it is a remote address.
 */
package com.elsadex.libs.spa.utils;

import com.elsadex.libs.spa.FFImage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * The type Custom fujifilm image serializer.
 */
public class CustomFFImageSerializer implements JsonSerializer<FFImage> {

    /**
     * Using its own Gson instead of the context keeps this serializer from being called again on
     * the same object.
     */
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public JsonElement serialize(FFImage src, Type typeOfSrc, JsonSerializationContext context) {

        FFImage fi = src;

        JsonObject shallowObject = (JsonObject) gson.toJsonTree(src);

        // Only remote thumbnails are sent; local ones are blanked out
        if (!fi.getThumbnail().startsWith("http")) {
            shallowObject.remove("thumbnail");
            shallowObject.add("thumbnail", new JsonPrimitive(""));
        }

        return shallowObject;
    }
}
