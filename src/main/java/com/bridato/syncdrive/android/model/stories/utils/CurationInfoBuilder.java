/*
 * Turns a JSON curation record into a CurationInfo for a photo or a video. buildCurationInfo first
 * reads the fields shared by both kinds: iqs as a float, ver as text and the optional npf flag. It
 * then branches on the item's media type. Photos add a signature and two scores, and videos add an
 * array of per-segment scores decoded with Gson. Every path that cannot build a result returns
 * null, including null input, a missing required key, an empty nds, a video without scs and any
 * other media type.
 */
package com.bridato.syncdrive.android.model.stories.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.VideoSegmentScore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.util.FloatUtil;
import com.minonia.mockable.com.real.realtimes.SignatureFactory;
import com.minonia.mockable.org.json.JSONObjectFactory;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a {@link CurationInfo} for a media item from its serialized JSON curation data.
 */
public class CurationInfoBuilder {
    private static final String logTag = CurationInfoBuilder.class.getSimpleName();
    private final JSONObjectFactory jsonObjectFactory;
    private final SignatureFactory signatureFactory;
    private final FloatUtil floatUtil;
    private Log log;

    @Inject
    public CurationInfoBuilder(JSONObjectFactory jsonObjectFactory, SignatureFactory signatureFactory, FloatUtil floatUtil, Log log) {
        this.jsonObjectFactory = jsonObjectFactory;
        this.signatureFactory = signatureFactory;
        this.floatUtil = floatUtil;
        this.log  = log;
    }



    public final CurationInfo buildCurationInfo(String curationInfo, final MediaItem mediaItem){
        // Null input skips parsing and falls through to the final return null.
        if (curationInfo!=null) {
            try {
                final JSONObject rootJsonObject  = JSONObjectFactory.createJSONObject(curationInfo);
                // getString throws JSONException when iqs is missing, and the catch below turns
                // that into a null result. If parseFloat rejects the text with
                // NumberFormatException, a subclass of IllegalArgumentException, the second catch
                // logs it and the method also returns null.
                final float iqs = FloatUtil.parseFloat(rootJsonObject.getString("iqs"));
                final String version = rootJsonObject.getString("ver");
                final boolean npf;
                if(rootJsonObject.has("npf")) {
                     // Boolean.valueOf yields true only for the text true in any letter case, so
                     // values like yes or 1 give false.
                     npf = (Boolean.valueOf(rootJsonObject.getString("npf")));
                } else {
                     npf = false;
                }
                if(MediaType.PHOTO == mediaItem.getMediaType()){
                    // When nds is absent the signature is built from null, but an nds that is
                    // present and empty aborts with null.
                    String serializableSignature = null;
                    if(rootJsonObject.has("nds")) {
                         serializableSignature = rootJsonObject.getString("nds");
                        if(TextUtils.isEmpty(serializableSignature)){
                              return null;
                        }
                    }

                    final Signature signature = SignatureFactory.createSignature(serializableSignature);
                    final float srcScore = FloatUtil.parseFloat(rootJsonObject.getString("ss"));
                    final String fds = rootJsonObject.getString("fds");
                    final float normalizedFdsScore;
                    // An empty fds or the literal text null counts as no score and becomes 0
                    // rather than being handed to parseFloat.
                    if(TextUtils.isEmpty(fds) || "null".equalsIgnoreCase(fds)) {
                        normalizedFdsScore = 0;
                    }   else {
                        normalizedFdsScore = FloatUtil.parseFloat(fds);
                    }
                    return new CurationInfo(signature, iqs, srcScore, normalizedFdsScore, version, npf);
                }else if(MediaType.VIDEO == mediaItem.getMediaType()){
                    if(rootJsonObject.has("scs")) {
                        JSONArray segmentScores = rootJsonObject.getJSONArray("scs");
                        final VideoSegmentScore[] videoSegmentScores = new VideoSegmentScore[segmentScores.length()];
                        for (int j = 0; j < segmentScores.length(); ++j) {
                            // Each array element is itself a JSON string that Gson decodes into
                            // one VideoSegmentScore. A null decode leaves that slot null, so the
                            // array length always matches the length of scs.
                            String scoreString = (String) segmentScores.get(j);
                            VideoSegmentScore score = new Gson().fromJson(scoreString, VideoSegmentScore.class);
                            if(score != null) {
                                videoSegmentScores[j] = score;
                            }
                        }
                        return new CurationInfo(iqs, videoSegmentScores, version, npf);
                    }
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                log.verboseWithThrowable(logTag, "IllegalArgumentException:", e);
            }
        }
        return null;
    }


}
