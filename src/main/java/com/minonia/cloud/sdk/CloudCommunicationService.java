/*
 * Binds to an external cloud app's service and exchanges Messenger messages with it, fanning the
 * replies out to registered callbacks. bindToCloud picks the target package and starts and binds
 * the service. onServiceConnected stores the service Messenger and, when there is no third party
 * token, sends an initial message (what 0) carrying the library version. Each request method
 * builds its message with createMessage, which attaches the api key and a new reply Messenger
 * whose CloudHandler runs on the shared HandlerThread. Requests made while not connected are
 * dropped with a warning.
 */
package com.minonia.cloud.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudCommunicationService implements ServiceConnection {
    /**
     * Copy-on-write so callbacks can be added or removed while CloudHandler iterates the list on
     * the handler thread.
     */
    List<CloudInterfaceCallback> callbacks = new CopyOnWriteArrayList<>();

    Context context;

    /**
     * True from onServiceConnected until a disconnect or destroy; bindToCloud does nothing while
     * it is set.
     */
    boolean bound;

    /**
     * Records that bindService was called, so destroy unbinds only when a binding exists; it is
     * set before the connection arrives, unlike bound.
     */
    private boolean bindRequested;

    /**
     * Copied into every outgoing message; a null value is still put into the bundle.
     */
    String apiKey;
    /**
     * When non-empty, it is added to each message and suppresses the initial message on connect.
     */
    String thirdPartyToken;

    /**
     * One background thread shared by every reply handler, so callbacks run off the main thread,
     * one at a time.
     */
    HandlerThread handlerThread;

    /**
     * Set on connect and cleared on disconnect; the request methods treat null as not connected.
     */
    Messenger serviceMessenger;
    /**
     * Replaced on each createMessage call; each sent message carries its own reply Messenger in
     * replyTo.
     */
    Messenger replyMessenger;

    public CloudCommunicationService(Context context) {
        this.context = context;
        handlerThread = new HandlerThread("IPCHandlerThread");
        handlerThread.start();
    }

    /**
     * Creates a reply Messenger backed by a CloudHandler and a new message for the given command,
     * carrying the api key and, if set, the third party token.
     *
     * @return the newly created message
     */
    private Message createMessage(int what) {
            // Each message gets its own CloudHandler, and all of them run on the same thread's
            // looper.
            replyMessenger = new Messenger(new CloudHandler(this, handlerThread));
            // Message.obtain takes a message from the pool; arg1 and arg2 are not used and are set
            // to 0.
            Message message = Message.obtain(null, what, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("api_key", apiKey);
            // An empty token is treated like null and left out of the bundle.
            if (thirdPartyToken != null && !thirdPartyToken.isEmpty()) {
                bundle.putString("third_party_token", thirdPartyToken);
            }
            message.setData(bundle);
            // The remote service answers through replyTo, which is how replies reach CloudHandler.
            message.replyTo = replyMessenger;

        return message;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("sdk.CloudCommSvc", "service is disconnected from cloud");
        // Clearing the messenger makes later requests return early instead of sending to a
        // disconnected service.
        serviceMessenger = null;
        bound = false;
        // Only callbacks that implement the v2 interface hear about connection changes; plain
        // callbacks get no notice.
        if (!callbacks.isEmpty()) {
            Log.d("sdk.CloudCommSvc", "service disconnected: let vendor know");
            for (CloudInterfaceCallback callback : callbacks) {
                if (callback instanceof CloudInterfaceCallbackv2) {
                    ((CloudInterfaceCallbackv2) callback).onDisconnected();
                }
            }
        }
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("sdk.CloudCommSvc", "service is connected to cloud");
        serviceMessenger = new Messenger(service);
        bound = true;
        // With a third party token set, the initial message is skipped, but the connect callbacks
        // still fire.
        if (thirdPartyToken == null || thirdPartyToken.isEmpty()) {
            try {
                Message msg = createMessage(0);
                // getData returns the bundle set in createMessage, so the version is added
                // alongside the api key.
                msg.getData().putInt("library_version", 2);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (!callbacks.isEmpty()) {
            Log.d("sdk.CloudCommSvc", "service connected: call callback");
            for (CloudInterfaceCallback callback : callbacks) {
                if (callback instanceof CloudInterfaceCallbackv2) {
                    ((CloudInterfaceCallbackv2) callback).onConnected();
                }
            }
        }
    }

    public final void destroy() {
        Log.d("sdk.CloudCommSvc", "destroy requested");
        // The flag guards unbindService, which throws for a connection that was never bound.
        if (bindRequested) {
            context.unbindService(this);
            bound = false;
            bindRequested = false;
        }
        // Once the thread has quit, there is no looper left for new reply handlers, so the
        // instance cannot be reused for requests.
        handlerThread.quit();
    }

    public final void addCallback(CloudInterfaceCallback callback) {
        callbacks.add(callback);
    }

    public final void removeCallback(CloudInterfaceCallback callback) {
        callbacks.remove(callback);
    }

    public final void bindToCloud() {
        Log.d("sdk.CloudCommSvc", "bindToCloud requested");
        // Repeated calls before the connection completes still pass this check, because bound is
        // set only on connect.
        if (!bound) {
            Intent intent = new Intent("com.minonia.cloudinterface.START");
            String cloudAppPackage = "com.v" + "ca" + "st" + "." + "me" + "dia" + "manage" + "r";
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(cloudAppPackage);
            String targetPackageName;
            // The cloud app is chosen only if its launch intent resolves to at least one activity;
            // otherwise the other package is targeted.
            if (launchIntent != null && context.getPackageManager().queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) { // cloud app is installed and launchable
                targetPackageName = cloudAppPackage;
            } else {
                targetPackageName = "com.norritix";
            }

                // Naming the package makes the START action resolve only within the chosen app.
                intent.setPackage(targetPackageName);
            // Starting the service as well as binding keeps it running independently of this
            // binding.
            context.startService(intent);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            // Set whether or not bindService succeeds, so destroy will still call unbindService.
            bindRequested = true;
        }
    }
    /**
     * Requests provider details (what 1000); the answer arrives later through
     * onMediaProviderInformation on the handler thread.
     */
    public final void getMediaProviderInformation() {
        try {
            Log.d("sdk.CloudCommSvc", "getMediaProviderInformation requested");
            if (serviceMessenger == null) {
                Log.w("sdk.CloudCommSvc", "not connected to cloud");
                return;
            }
            Message sendMsg = createMessage(1000);
            serviceMessenger.send(sendMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the selected content tokens (what 2000); the reply reaches onShare as a Share.
     */
    public final void getSharedMedia(ArrayList<String> tokens) {
        try {
            Log.d("sdk.CloudCommSvc", "getSharedMedia requested");
            if (serviceMessenger == null) {
                Log.w("sdk.CloudCommSvc", "not connected to cloud");
                return;
            }
            Message sendMsg = createMessage(2000);
            sendMsg.getData().putStringArrayList("selected_media_content_tokens", tokens);
            serviceMessenger.send(sendMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a thumbnail (what 4000); v2 callbacks get the token and a path through
     * onThumbnailReceived, and canCrop is sent under the square key.
     */
    public final void getThumbnail(String mediaContentToken, String checksum, boolean canCrop) {
        try {
            Log.d("sdk.CloudCommSvc", "getThumbnail requested : " + mediaContentToken);
            if (serviceMessenger == null) {
                Log.w("sdk.CloudCommSvc", "not connected to cloud");
                return;
            }
            Message sendMsg = createMessage(4000);
            Bundle data = sendMsg.getData();
            data.putString("thumbnail_token_key", mediaContentToken);
            data.putString("thumbnail_checksum_key", checksum);
            data.putBoolean("thumbnail_square_key", canCrop);
            serviceMessenger.send(sendMsg);
            Log.d("sdk.CloudCommSvc", "getThumbnail msg sent to cloud : " + mediaContentToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
