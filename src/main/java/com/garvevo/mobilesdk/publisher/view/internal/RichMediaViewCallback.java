package com.garvevo.mobilesdk.publisher.view.internal;

/**
 * What the ad's script bridge may ask of the view showing the ad.
 */
public interface RichMediaViewCallback {
    void executeJavaScript(String script);
}
