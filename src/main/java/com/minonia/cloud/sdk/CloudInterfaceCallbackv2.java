/*
 * Extended callback that adds connection changes and thumbnail replies; only implementers of this
 * interface receive them.
 */
package com.minonia.cloud.sdk;

public interface CloudInterfaceCallbackv2 extends CloudInterfaceCallback {
    void onConnected();
    void onDisconnected();
    void onThumbnailReceived(String token, String path);
}
