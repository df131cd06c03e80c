/*
 * Declares three Mixpanel tweaks with defaults and derives a per-user free story duration limit
 * that can only grow. The limit is stored in AppConfig under a key built from the current user
 * label and is compared with the tweak value on each read.
 */
package com.altarel.IMP.eventtracker;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.TagLogger;

public class MixpanelTweaks {
    public static Tweak<Long> freeStoryDurationLimit = MixpanelAPI.longTweak("Free story duration limit in seconds", 30L);
    public static Tweak<Boolean> showAutobackupAtFirstRun = MixpanelAPI.booleanTweak("Show autobackup at first run", false);
    public static Tweak<String> firstRunScenario = MixpanelAPI.stringTweak("First run scenario", "");

    private static String freeStoryDurationLimitKey = "MixpanelTweeks.freeStoryDurationLimit.%s";

    public static void ensureLoaded() {
        // calling this forces the static tweaks above to be initialized
    }

    public static long getFreeStoryDurationLimitSec() {
        // Returns the larger of the stored per-user limit and the tweak value,
        // storing the tweak value when it is the larger one.
        String currentUserLabel = AccountManager2.getCurrentUserLabel();

        // For example, label "abc" gives the key "MixpanelTweeks.freeStoryDurationLimit.abc"; with
        // nothing stored, the user limit reads as 30.
        String userLimitKey = String.format(freeStoryDurationLimitKey, currentUserLabel);
        long userLimit = AppConfig.getLong(userLimitKey, 30L);

        long mixpanelLimit = MixpanelTweaks.freeStoryDurationLimit.get();

        long longerLimit;

        // Example: stored 30 and tweak 60 stores and returns 60; a later tweak of 20 still returns
        // the stored 60.
        if (mixpanelLimit > userLimit) {
            AppConfig.putLong(userLimitKey, mixpanelLimit);
            longerLimit = mixpanelLimit;
        } else {
            longerLimit = userLimit;
        }

        TagLogger.debug("RP-Mixpanel", "MixpanelTweeks.getFreeStoryDurationLimitSec() - " + longerLimit);
        return longerLimit;
    }

    /**
     * Reads the three tweaks fresh on each call, so the summary reflects their current values.
     */
    public static String getTweaksSummary(){
        return "FREE_STORY_DURATION_LIMIT_IN_SECONDS: " + MixpanelTweaks.freeStoryDurationLimit.get() +
                " SHOW_AUTOBACKUP_AT_FIRST_RUN: " + MixpanelTweaks.showAutobackupAtFirstRun.get()+
                " FIRST_RUN_SCENARIO: " + MixpanelTweaks.firstRunScenario.get();

    }
}
