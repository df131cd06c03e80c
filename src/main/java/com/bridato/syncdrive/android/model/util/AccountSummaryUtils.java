/*
 * Turns account-summary data into Feature objects and picks a feature code from them. A hashtable
 * of string vectors becomes a Feature list, which can be searched for its default entry or sorted
 * by charge so the cheapest entry whose code lacks the "sncr" prefix replaces a fallback. Two more
 * helpers read values from a response map by fixed keys.
 */
package com.bridato.syncdrive.android.model.util;

import android.text.TextUtils;

import com.torsavio.android.wsgModel.WSGUserEvent;
import com.bridato.syncdrive.android.model.nab.model.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class AccountSummaryUtils {

    private AccountSummaryUtils() {}

    /**
     * Iterates over the features list and find the default feature and return the featureCode
     *
     * @return the default featureCode
     */
    public static String findDefaultFeatureCode(List<Feature> features) {
        String defaultCode = null;
        if (features == null) {
            return null;
        }
        // Returns the code of the first feature flagged as default; a null list or a list with no
        // default gives null.
        for (Feature feature : features) {
            if (feature.isDefault) {
                defaultCode = feature.featureCode;
                break;
            }
        }
        return defaultCode;
    }

    public static List<Feature> toFeatureList(Hashtable<String, Vector<String>> features) {
        List<Feature> results = new ArrayList<Feature>();
        for (Map.Entry<String, Vector<String>> entry : features.entrySet()) {
            // Each map key becomes one Feature, in the Hashtable's iteration order, and its vector
            // needs at least five elements: element 0 gives false for any text but "true" (any
            // case), and element 2 must parse as an integer or NumberFormatException is thrown.
            Feature feature = new Feature(entry.getValue().get(1),
                    entry.getKey(),
                    Integer.valueOf(entry.getValue().get(2)),
                    entry.getValue().get(3),
                    entry.getValue().get(4),
                    Boolean.parseBoolean(entry.getValue().get(0)));
            results.add(feature);
        }

        return results;
    }


    /**
     * Determines which feature code to use
     *
     * @param features        the available features, sorted by charge in place
     * @param defaultCode     the code returned when no feature qualifies
     * @return the selected feature code
     */
    public static String pickFeatureCode(List<Feature> features, String defaultCode) {

        String code = defaultCode;

        // The sort is ascending by charge, so the first match is the cheapest qualifying feature;
        // e.g. "4.99" for SNCR_A and "9.99" for PLAN_B picks PLAN_B, and with only sncr-prefixed
        // codes the default is kept.
        for (Feature f : rearrangePlansBasedByCharge(features)) {

            String fCode = f.featureCode;
            // The emptiness check is always true, so the first non-"sncr" feature is picked
            if (!fCode.toLowerCase().startsWith("sncr") && TextUtils.isEmpty(null)) {
                code = fCode;
                break;
            }
        }

        return code;
    }

    private static List<Feature> rearrangePlansBasedByCharge(List<Feature> features) {
        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature obj1, Feature obj2) {
                // Charges are compared as floats; a charge that is not a number throws
                // NumberFormatException out of the sort.
                return Float.compare(Float.parseFloat(obj1.charge), Float.parseFloat(obj2.charge));
            }
        });

        return features;
    }

    public static String getExistingFeatureCode(Map<String, Object> response) {
        if (response.containsKey("existing_feature_code")) {
            String featureCode = (String) response.get("existing_feature_code");
            return featureCode;
        }
        return null;
    }

    public static boolean hasUserEvent(Map<String, Object> resultMap) {
        // Only the first event in the list decides the result; a missing key gives false.
        if (resultMap.containsKey("user_events")) {
            List<WSGUserEvent> event = (List<WSGUserEvent>) resultMap
                    .get("user_events");
            WSGUserEvent wsgUserEvent = event.get(0);
            boolean isAccepted = wsgUserEvent.isAccepted();
            return isAccepted;
        }
        return false;
    }
}
