/*
 * Creates org.json values: a JSONObject parsed from text, an empty JSONObject, or an empty
 * JSONArray.
 */
package com.minonia.mockable.org.json;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class JSONObjectFactory {
    /**
     * Unlike the other wrappers, this constructor is package-private.
     */
    @Inject
    JSONObjectFactory() {
    }

    /**
     * Text that is not a valid JSON object throws JSONException.
     */
    public static JSONObject createJSONObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static JSONObject createEmptyJSONObject() throws JSONException {
        return new JSONObject();
    }

    public static JSONArray createJSONArray() throws JSONException {
        return new JSONArray();
    }
}
