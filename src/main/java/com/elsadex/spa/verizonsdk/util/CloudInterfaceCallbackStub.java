package com.elsadex.spa.verizonsdk.util;

import com.minonia.cloud.sdk.CloudInterfaceCallbackv2;
import com.minonia.cloud.sdk.MediaProviderInformation;
import com.minonia.cloud.sdk.Share;

/**
 * Abstract implementation for the CloudInterfaceCallbackv2 interface.
 * <br>Subclasses will be able to implement only the needed methods referred to<br>
 * the interface.<br>
 *<br>
 **/
public abstract class CloudInterfaceCallbackStub implements CloudInterfaceCallbackv2 {
	//
	// Implement the interface methods.<br>
	// In addition onConnected and onDisconnected have been made final.<br>
	//
    @Override
    final public void onConnected() { }

    @Override
    final public void onDisconnected() { }

    @Override
    final public void onMediaProviderInformation(MediaProviderInformation mediaProviderInformation) { }

    /**
     * Subclasses override only the thumbnail and share events. The connection and
     * provider-information events are final and do nothing.
     */
    @Override
    public void onThumbnailReceived(String contentToken, String data) { }

    @Override
    public void onShare(Share dataObject) {}
}
