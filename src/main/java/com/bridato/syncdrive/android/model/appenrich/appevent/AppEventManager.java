/*
 * Turns named events into running counters held by ParamsManager. recordEvent looks up the event's
 * weight in the config. Unless the config's dontIncrementEventScores flag is "1", it adds that
 * weight to sum[name] and total[ALL], and adds 1 to count[name]. The constructor seeds total[ALL]
 * with 0 when params exist but lack it. refreshCounts writes the current sum and count values back
 * for each name given.
 */
package com.bridato.syncdrive.android.model.appenrich.appevent;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.appenrich.config.Config;
import com.bridato.syncdrive.android.model.appenrich.config.ConfigManager;
import com.bridato.syncdrive.android.model.appenrich.param.Params;
import com.bridato.syncdrive.android.model.appenrich.param.ParamsManager;
import com.bridato.syncdrive.android.model.appenrich.utils.DateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Sums and stores raw events
 *
 */
@Singleton
public class AppEventManager {
    /**
     * Counter that accumulates the weight of each recorded event across all names.
     */
    private static final String TOTAL_SCORE_PARAM_NAME = "total[ALL]";
    private final ConfigManager configManager;
    private final ParamsManager paramsManager;


    @Inject
    public AppEventManager(ConfigManager configManager, ParamsManager paramsManager) {
        this.configManager = configManager;
        this.paramsManager = paramsManager;

        Params params = this.paramsManager.getParams();

        // Seeding is skipped when no params exist yet.
        if (params != null) {
            if (!params.containsKey(TOTAL_SCORE_PARAM_NAME)) {
                paramsManager.resetCounter(TOTAL_SCORE_PARAM_NAME, 0);
            }
        }
    }

    public final void refreshCounts(String... eventNames) {
        for (String eventName : eventNames) {
            // Store the current sum and count values again
            paramsManager.setParam(sumKey(eventName), paramsManager.getParams().get(sumKey(eventName)));
            paramsManager.setParam(countKey(eventName), paramsManager.getParams().get(countKey(eventName)));
        }
    }

    public final void recordEvent(String name) {

        long time = DateUtils.currentTime();

        Config config = configManager.getConfig();
        int weight = 0;
        if (config != null && config.containsKey(name)) {
            String weightStr = config.get(name);
            // A missing or empty weight string counts as 0, and any other non-numeric text makes
            // parseInt throw NumberFormatException. For example, a config entry "upload" mapped to
            // "5" gives weight 5.
            weight = Integer.parseInt(TextUtils.isEmpty(weightStr) ? "0" : weightStr);
        }

        AppEvent event = new AppEvent(name, time, weight);


        // With the flag set, the event is still weighed, but no counter changes.
        if (!configManager.getConfig().getDontIncrementEventScores()) {

            // Update total score and counts
            paramsManager.incrementParam(sumKey(event.getName()), event.getWeight());
            paramsManager.incrementParam(countKey(event.getName()), 1);
            paramsManager.incrementParam(TOTAL_SCORE_PARAM_NAME, event.getWeight());
        }
    }

    private static String sumKey(String eventName) {
        // For example, event name "upload" gives the key sum[upload], and countKey gives
        // count[upload].
        return "sum" + '[' + eventName + ']';
    }

    private static String countKey(String eventName) {
        return "count" + '[' + eventName + ']';
    }

}
