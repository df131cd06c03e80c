/*
 * A bound service that exposes a Messenger to SDK clients in other processes. onCreate starts a
 * dedicated HandlerThread and builds a CloudInterfaceServiceHandler from that thread's looper and
 * from the collaborators held by CloudInterfaceServiceHandlerFactory. onBind returns that
 * Messenger's binder, so all client messages are handled on the one background thread. onDestroy
 * stops the thread.
 */
package com.bridato.syncdrive.android.model.sdk;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Messenger;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;
import com.minonia.cloud.sdk.CloudInterface;

import javax.inject.Inject;

public class CloudInterfaceService extends InjectedService implements CloudInterface {
    private final static String TAG = CloudInterfaceService.class.getSimpleName();

    @Inject
    Log mLog;
    @Inject
    CloudInterfaceServiceHandlerFactory mCloudInterfaceServiceHandlerFactory;

    HandlerThread handlerThread;
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        mLog.verboseFormat(TAG, "onCreate");

        // The thread must be started before the handler is built, because the handler's
        // constructor takes the thread's looper.
        handlerThread = new HandlerThread("IPCHandlerThread_Cloud");
        handlerThread.start();
        messenger = new Messenger(new CloudInterfaceServiceHandler(
                this,
                mCloudInterfaceServiceHandlerFactory.mFile,
                mCloudInterfaceServiceHandlerFactory.mBundleFactory,
                mCloudInterfaceServiceHandlerFactory.mShareManager,
                mCloudInterfaceServiceHandlerFactory.mAuthenticationManager,
                mCloudInterfaceServiceHandlerFactory.mConverter,
                mCloudInterfaceServiceHandlerFactory.mRemoteShareTokenController,
                handlerThread,
                mCloudInterfaceServiceHandlerFactory.mTextUtils,
                mCloudInterfaceServiceHandlerFactory.mThumbnailBuilder,
                mCloudInterfaceServiceHandlerFactory.log));
    }

    @Override
    public IBinder onBind(Intent intent) {
        mLog.verboseFormat(TAG, "onBind");

        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (handlerThread != null) {
            // quit drops any messages still queued, so requests pending when the service is
            // destroyed get no reply.
            handlerThread.quit();
        }
        super.onDestroy();
    }

}
