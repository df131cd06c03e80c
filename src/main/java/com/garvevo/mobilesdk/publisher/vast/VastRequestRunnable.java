/*
 * Runs one VAST request as a SafeRunnable: it creates a VastRequester, sets its redirect limit
 * from configuration, then requests url.
 */
package com.garvevo.mobilesdk.publisher.vast;

import com.garvevo.mobilesdk.publisher.threading.SafeRunnable;
import com.garvevo.mobilesdk.publisher.vast.request.VastRequester;

class VastRequestRunnable extends SafeRunnable {
    BaseVideoConfiguration configuration;
    String url;

    @Override
    public final void performRequest() {
        // Any exception, including one from an unset configuration, is caught and ignored.
        try {
            VastRequester requester = new VastRequester();
            requester.setMaxRedirects(configuration.getMaxRedirects());
            requester.request(url);
        } catch (Exception e) {
        }
    }
}
