/*
 * Base callback that receives provider information and share replies from CloudHandler on its
 * background thread.
 */
package com.minonia.cloud.sdk;

public interface CloudInterfaceCallback {
    void onMediaProviderInformation(MediaProviderInformation mediaProviderInformation);
    void onShare(Share share);
}
