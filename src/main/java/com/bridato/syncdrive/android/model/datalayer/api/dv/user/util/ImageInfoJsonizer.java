/*
 * Converts the curation data of a photo or video into a compact JSON string with short keys, and
 * reads a "Title" value back out of a JSON string. buildInfoJson picks the photo or video builder
 * from the media type, and each builder fills an empty JSON object and returns its text. Every
 * method returns null instead of throwing when JSON handling fails or there is nothing to build.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.util;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.VideoSegmentScore;
import com.minonia.mockable.org.json.JSONObjectFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for working with json objects containing curation information
 */
@Singleton
public class ImageInfoJsonizer {
    private final JSONObjectFactory jsonObjectFactory;

    @Inject
    public ImageInfoJsonizer(JSONObjectFactory jsonObjectFactory){
        super();
        this.jsonObjectFactory = jsonObjectFactory;
    }

    /**
     * Returns null for any media type other than PHOTO or VIDEO, including a null type.
     */
    public final String buildInfoJson(MediaType mediaTypeEnum, CurationInfo curationInfo) {
        String returnString = null;

        if (MediaType.PHOTO == mediaTypeEnum) {
            returnString = buildPhotoJson(curationInfo);
        } else if (MediaType.VIDEO == mediaTypeEnum) {
            returnString = buildVideoJson(curationInfo);
        }

        return returnString;
    }

    /**
     * Writes the score, version and non-personal flag, then one "scs" array entry for each scene
     * score. Each entry is serialized by Gson and added as a string, so the array holds quoted
     * JSON text rather than nested objects, for example "scs":["{...}","{...}"]. Returns null if a
     * JSONException is thrown.
     */
    private String buildVideoJson(CurationInfo curationInfo) {
        JSONObject jsonObj = null;
        String returnString = null;
        try {
            jsonObj = JSONObjectFactory.createEmptyJSONObject();
            jsonObj.put("iqs", curationInfo.getScore());
            jsonObj.put("ver", curationInfo.getVersion());
            jsonObj.put("npf",  curationInfo.isNonPersonal());

            VideoSegmentScore[] keyFrames = curationInfo.getSceneScores();
            JSONArray arr = JSONObjectFactory.createJSONArray();
            for(VideoSegmentScore frame : keyFrames) {
                Gson gson = new Gson();
                String frameJson = gson.toJson(frame);
                arr.put(frameJson);
            }
            jsonObj.put("scs", arr);

            returnString = jsonObj.toString();


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * Returns null when a JSONException occurs.
     */
    @Nullable
    private String buildPhotoJson(CurationInfo curationInfo) {
        String returnString = null;
        JSONObject jsonObj;
        try {
            jsonObj = JSONObjectFactory.createEmptyJSONObject();

            // "nds" is written only when a signature is present. The other five keys are always
            // written.
            if (null != curationInfo.getSignature()) {
                String encodedSignature = curationInfo.getSignature().getCompactString();
                jsonObj.put("nds", encodedSignature);
            }

            jsonObj.put("iqs", curationInfo.getScore());
            jsonObj.put("fds", curationInfo.getFacesScore());
            jsonObj.put("ss", curationInfo.getSharpness());
            jsonObj.put("ver", curationInfo.getVersion());
            jsonObj.put("npf", curationInfo.isNonPersonal());

            returnString = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * Returns null for null or empty input, for text that does not parse, and for an object
     * without a "Title" key.
     */
    public final String extractTitle(String jsonString) {
        String title = null;
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject jsonObject = JSONObjectFactory.createJSONObject(jsonString);
                if (jsonObject.has("Title")) {
                    title = jsonObject.getString("Title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return title;
    }

}
