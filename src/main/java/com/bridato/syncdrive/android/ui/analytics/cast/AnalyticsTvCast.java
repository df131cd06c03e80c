/*
 * Sends screencast events through the injected Analytics: one for each connection attempt, and one
 * naming the device type for a successful connection.
 */
package com.bridato.syncdrive.android.ui.analytics.cast;

import com.minonia.android.analytics.Analytics;
import com.pelvatix.smartview.model.Device;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class AnalyticsTvCast {

    private final Analytics analytics;

    @Inject
    public AnalyticsTvCast(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Reports a successful screencast connection; only Tizen and Cast devices are reported.
     */
    public final void trackConnectionSuccess(Device device) {
        // Maps TIZEN and CAST to their enum names; any other type yields null, so nothing is sent.
        String providerId = device.getType() == Device.Type.TIZEN ? (Device.Type.TIZEN.toString() ) : device.getType() == Device.Type.CAST ? Device.Type.CAST.toString() : null;
        if (providerId != null) {
            Map<String, String> map = new HashMap<>();
            map.put("Device", providerId);
            analytics.trackEventWithParams("Screencast Connection Successful", map);
        }
    }

    public final void trackConnectionAttempt() {
        // No parameters go with the attempt event.
        analytics.trackEventWithParams("Screencast Connection Attempted", null);
    }
}
