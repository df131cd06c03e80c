package com.bridato.syncdrive.android.ui.analytics;

import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Analytics of the connections screen (CloudContactsViewPager): which tab was opened, and whether
 * its data type was being backed up.
 */
public class AnalyticsConnections {

    private final Analytics analytics;

    @Inject
    public AnalyticsConnections(Analytics analytics) {
        this.analytics = analytics;
    }

    public final void trackEnabledTab(String adapterType) {
        trackTab(adapterType, "Enabled");
    }

    public final void trackDisabledTab(String adapterType) {
        trackTab(adapterType, "Disabled");
    }

    private void trackTab(String adapterType, String state) {
        Map<String, String> params = new HashMap<>();
        params.put("Tab", adapterType);
        params.put("Backup", state);
        analytics.trackEventWithParams("Connections Tab Viewed", params);
    }
}
