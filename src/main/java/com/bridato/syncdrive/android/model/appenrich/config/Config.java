/*
 * Sorted string map of config entries with typed accessors. Boolean flags are stored as "1" or "0"
 * and read as true only when the key is present with value "1". The rating screen state is stored
 * as its enum name. Setters return this so calls can be chained, as ConfigManager does before
 * writing the config back.
 */
package com.bridato.syncdrive.android.model.appenrich.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minonia.android.util.Log;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Key-value config with typed accessors
 *
 */
public class Config extends TreeMap<String, String> {

    public enum RatingScreenState {NONE, NOW_OR_LATER, CANCEL, RATED}

    private static final long serialVersionUID = -6805434257483543300L;

    /**
     * Each new config starts with hasRated set to "0".
     */
    public Config(Log log) {
        setHasRated(false);
    }

    public boolean hasRated() {
        // A missing key and any value other than "1", such as "true", both read as false.
        return containsKey("hasRated") && "1".equals(get("hasRated"));
    }

    public Config setHasRated(boolean hasRated) {
        this.put("hasRated", hasRated ? "1" : "0");
        return this;
    }

    public boolean getDontIncrementEventScores() {
        return containsKey("dontIncrementEventScores") && "1".equals(get("dontIncrementEventScores"));
    }

    public Config setDontIncrementEventScores(boolean dontIncrementEventScores) {
        this.put("dontIncrementEventScores", dontIncrementEventScores ? "1" : "0");
        return this;
    }

    public String getRatingLogic() {
        // Returns null when the key was never set.
        return get("ratingLogic");
    }

    public Config setRatingLogic(String value) {
        this.put("ratingLogic", value);
        return this;
    }

    public Config setLastUpdateTime(long value) {
        // Stored as decimal text, so 1500 becomes "1500".
        this.put("lastUpdateTime", String.valueOf(value));
        return this;
    }

    public Config setAppVersionWhenLastRated(String version) {
        this.put("appVersionWhenLastRated", version);
        return this;
    }

    public RatingScreenState getRatingScreenState() {
        // A missing key gives NONE. A stored string that is not an exact enum constant name makes
        // valueOf throw IllegalArgumentException.
        return containsKey("ratingScreenState") ?
                RatingScreenState.valueOf(get("ratingScreenState")) : RatingScreenState.NONE;
    }

    public Config setRatingScreenState(RatingScreenState value) {
        this.put("ratingScreenState", value.name());
        return this;
    }

    public boolean hasDeviceInfoSent() {
        return containsKey("hasDeviceInfoSent") && "1".equals(get("hasDeviceInfoSent"));
    }

    public Config setDeviceInfoSent(boolean hasDeviceInfoSent) {
        this.put("hasDeviceInfoSent", hasDeviceInfoSent ? "1" : "0");
        return this;
    }

    public boolean isReAuthRequired() {
        return containsKey("reAuthRequired") && "1".equals(get("reAuthRequired"));
    }

    public Config setReAuthRequired(boolean isReAuthRequired) {
        this.put("reAuthRequired", isReAuthRequired ? "1" : "0");
        return this;
    }

    /**
     * These factory helpers build a new LinkedHashMap, a Type describing Map<String, Integer>, and
     * a Gson instance on each call.
     */
    LinkedHashMap createLinkedHashMapObject() {
        return new LinkedHashMap();
    }
    Type createMapTypeObject() {
        return new TypeToken<Map<String, Integer>>() {}.getType();
    }

    Gson createGsonObject() {
        return new Gson();
    }

    public String getFeedbackMessageToResend() {
        return get("feedbackMessage");
    }

    public Config setFeedbackMessageToResend(String value) {
        this.put("feedbackMessage", value);
        return this;
    }
    public Config removeFeedbackMessageToResend() {
        // Stores an empty string rather than deleting the key, so getFeedbackMessageToResend then
        // returns "" rather than null.
        this.put("feedbackMessage", "");
        return this;
    }

    public boolean isTaskQueueFileDeleted() {
        return containsKey("taskQueueFileDeleted") && "1".equals(get("taskQueueFileDeleted"));
    }

    public Config setTaskQueueFileDeleted(boolean value) {
        this.put("taskQueueFileDeleted", value ? "1" : "0");
        return this;
    }
}
