package com.garvevo.mobilesdk.publisher.vast;

/**
 * How video ads are fetched: the number of VAST wrapper redirects followed.
 */
public class BaseVideoConfiguration {
    private int maxRedirects = 5;

    public final int getMaxRedirects() {
        return maxRedirects;
    }

    public final void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }
}
