package com.elsadex.spa.verizonsdk.util;

import android.util.Log;

import com.elsadex.spa.verizonsdk.listeners.ShareCreationListener;
import com.minonia.cloud.sdk.CloudCommunicationService;
import com.minonia.cloud.sdk.Share;
import com.minonia.cloud.sdk.ShareInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Class to carry out the creation of new share and attach listeners to be notified with the result
 * 
 */
public class ShareCreator extends CloudInterfaceCallbackStub {
    /**
     * The semaphore is static, so it gates every instance. A second ShareCreator blocks in its
     * constructor until the first has received its share.
     */
    private static Semaphore semaphore = new Semaphore(1);
    private LinkedList<ShareCreationListener> listeners;
    private Map<String, ShareInfo> shares;
    private CloudCommunicationService service;

    @Override
    public final synchronized void onShare(Share dataObject)  {
        if ( dataObject != null)
        {
            shares = dataObject.getShares();

            // The permit is released before listeners are notified, so a listener can build the
            // next ShareCreator without blocking.
            service.removeCallback(this);
            semaphore.release();
            notifyListeners();
        }
        else
        {
            // A null share still unregisters, releases the permit and notifies listeners, with
            // shares left unchanged, which is null if never set.
            Log.e("app.photoservice", "Share is NULL when getting a share.");
            service.removeCallback(this);
            semaphore.release();
            notifyListeners();
        }
    }

    /**
     * Initiate the receiver registering it with the service to process the messages
     *
     * @param communicationService
     */
    public ShareCreator(CloudCommunicationService communicationService) {
    	service = communicationService;
        listeners = new LinkedList<ShareCreationListener>();
        try {
            // This blocks the constructing thread. If the wait is interrupted, the trace is
            // printed and the callback is still registered.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        service.addCallback(this);
    }

    /**
     * Initial point of the class to carry out share creation when required
     * 
     * @param urls
     * 			The list of urls for which the share is required
     */
    public final void createShare(ArrayList<String> urls) {
    	// The result arrives later through onShare, so listeners added after that point miss it.
    	service.getSharedMedia(urls);
    }

    /**
     * Add a listener for the event when the result of the the creation is published
     * 
     * @param listener
     * 				The listener for the event
     */
    public final void addListener(ShareCreationListener listener)  {
        listeners.add(listener); 
    }
    
    private void notifyListeners() {
        for (ShareCreationListener listener : listeners) {
        	listener.onShareCreated(shares);
        }
    }
}
