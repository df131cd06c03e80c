/*
 * Sends a "Promo Card Click" analytics event recording a Dismiss button click on the promo card,
 * with the card name fixed in the event parameters.
 */
package com.bridato.syncdrive.android.model.analytics;

import com.minonia.android.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsPromoCard {

    Analytics analytics;

    @Inject
    public AnalyticsPromoCard(Analytics analytics) {
        this.analytics = analytics;
    }

    public final void reportDismissClick() {
        final Map<String, String> localyticsParams = new HashMap<String, String>();
        localyticsParams.put("Card", "AOL");
        localyticsParams.put("Button Clicked", "Dismiss");
        analytics.trackEventWithParams("Promo Card Click", localyticsParams);
    }
}
