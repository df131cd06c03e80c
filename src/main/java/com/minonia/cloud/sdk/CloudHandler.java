/*
 * Receives replies from the cloud service on the HandlerThread's looper and routes each one, by
 * its what code, to the callbacks registered on the owning CloudCommunicationService. The service
 * is referenced weakly, so once it has been collected, replies are only logged. Bundle contents
 * are unparcelled with the service context's class loader so that the SDK's Parcelable types can
 * be rebuilt.
 */
package com.minonia.cloud.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

class CloudHandler extends Handler {
    /**
     * Weak so outstanding reply handlers do not keep the service alive.
     */
    WeakReference<CloudCommunicationService> serviceRef;

    public CloudHandler(CloudCommunicationService service, HandlerThread handlerThread) {
        // Using the thread's looper means handleMessage, and every callback it calls, runs on that
        // background thread rather than the main thread.
        super(handlerThread.getLooper());
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        if (serviceRef != null) {
            CloudCommunicationService cloudCommunicationService = serviceRef.get();
            if (cloudCommunicationService != null) {
                List<CloudInterfaceCallback> callbacks = cloudCommunicationService.callbacks;
                Bundle data = msg.getData();
                // Without the app's class loader, getParcelable could not rebuild SDK classes such
                // as MediaProviderInformation or Share.
                data.setClassLoader(cloudCommunicationService.context.getClassLoader());
                switch (msg.what) {
                    case 0:
                        // read but not passed on to any callback
                        if (!callbacks.isEmpty()) {
                            for (CloudInterfaceCallback callback : callbacks) {
                                data.getString("third_party_token");
                            }
                        }
                        break;
                    case 1000:
                        // Every callback gets the object read from the same bundle; a missing key
                        // yields null.
                        if (!callbacks.isEmpty()) {
                            Log.d("sdk.CloudHandler", "MediaProviderInformation response");
                            for (CloudInterfaceCallback callback : callbacks) {
                                callback.onMediaProviderInformation((MediaProviderInformation) (
                                        data.getParcelable("media_provider_information")));
                            }
                        }
                        break;
                    case 2000:
                        // The parcelled Share is cast directly, so a missing key passes null to
                        // onShare.
                        if (!callbacks.isEmpty()) {
                            Log.d("sdk.CloudHandler", "Share response");
                            for (CloudInterfaceCallback callback : callbacks) {
                                callback.onShare((Share) data.getParcelable("share"));
                            }
                        }
                        break;
                    case 3000:
                        // read but not passed on to any callback
                        if (!callbacks.isEmpty()) {
                            for (CloudInterfaceCallback callback : callbacks) {
                                data.getParcelable("customer");
                            }
                        }
                        break;
                    case 4000:
                        // Both values are read before the emptiness check; the token is passed
                        // back so a caller can match the reply to its getThumbnail request.
                        String path = data.getString("thumbnail_uri_key");
                        String token = data.getString("thumbnail_token_key");
                        if (!callbacks.isEmpty()) {
                            Log.d("sdk.CloudHandler", "Thumbnail response : " + token);
                            for (CloudInterfaceCallback callback : callbacks) {
                                // Plain callbacks are skipped, because only the v2 interface
                                // defines the thumbnail method.
                                if (callback instanceof CloudInterfaceCallbackv2) {
                                    ((CloudInterfaceCallbackv2) callback).onThumbnailReceived(token, path);
                                }
                            }
                        }
                        break;
                    default:
                        // An unknown code throws on the handler thread, and an uncaught exception
                        // there crashes the app by default.
                        throw new UnsupportedOperationException("The message " + msg.what +
                                " is not supported");
                }
                // Returning here keeps the log below for the case where the service reference is
                // gone.
                return;
            }
        }
        Log.d("sdk.CloudHandler", "weakRef to CloudCommunicationService is null so no response can be sent");
    }
}
