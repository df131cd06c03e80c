package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Network monitor is a singleton class responsible for tracking the network 
 * status. First of all, to avoid running a BroadcastReceiver and its Handler
 * in the background for the entire application lifetime, this class's resource 
 * allocation/release API must be used. Users of the singleton-instance of this
 * class should call acquire() to obain a reference and release() to release
 * it. When the reference count goes to zero the monitor will be stopped and
 * all resources will be release. 
 */

public final class NetworkMonitor2 {
	
    private static NetworkMonitor2 instance;

	/**
	 * The application context is used so the registered receiver does not keep a caller's Activity
	 * alive.
	 */
	public static synchronized void acquire(Context context) {
	    if (refCount == 0) {
	    	instance = new NetworkMonitor2(context.getApplicationContext());
	    }
	    
	    refCount++;
	}

	/**
	 * Returns null before the first acquire and after the last release.
	 */
	public static NetworkMonitor2 getInstance() {
	    return instance;
	}
	
	/**
	 * At zero the receiver and thread are stopped and the instance is dropped. An IOException from
	 * stop is ignored.
	 */
	public static synchronized void release() {
	    if (--refCount <= 0) {
            if (instance != null) {
                try {
                	instance.stop();
                } catch (IOException ignored) {}
            }
	    	instance = null;
	    }
	}

    /**
     * Determines whether a Network Info reference is of one of the
     * mobile connection types (mobile, MMS, SUPL, DUN, HIPRI).
     * 
     * @param info the network info reference
     * @return true if the connection is allowed, false otherwise
     */
	
	public static boolean isAllowedType(NetworkInfo info) {
    	// info must not be null.
    	switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
 		    	return true;
			
			default:
				return false;
    	}
	}
    
    /*
     * Private references 
     */

	private static int refCount = 0;	
	private ConnectivityReceiver receiver;
	private HandlerThread thread;
	private Handler handler;
	private Context context;
    private String networkType;
    

    /** 
     * Constructs an instance of this class.
     */
    
    private NetworkMonitor2(Context context) {
    	this.context = context;
        receiver = new ConnectivityReceiver();
        // Broadcasts are delivered on this thread rather than the main thread. This means
        // onConnectivityChanged and its notifications run here.
        thread = new HandlerThread("NetworkManager");
        thread.start();
        handler = new Handler(thread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        this.context.registerReceiver(receiver, filter, null, handler);
    }

    /**
     * Stops the network monitor. This method should be called before dropping
     * the last reference to the network monitor instance.
     */

    public final void stop() throws IOException {
        // The receiver is unregistered before the thread quits, so no further broadcasts are
        // queued on its looper.
        context.unregisterReceiver(receiver);
        thread.quit();

        thread = null;
        receiver = null;
        handler = null;
    }

    /**
     * Determines whether there is an internet connection. This method uses an
     * http request to Google and blocks the caller for a moment. 
     */
	
    public final boolean isInternetAvailable() {
        // This blocks on network I/O, so call it off the main thread.
        return isUrlReachable("http://www.google.com");
	}

    public final boolean isUrlReachable(String urlStr) {
        boolean urlAvailable = false;

        // Without an active connection, no request is made and the result is false.
        if (isConnected()) {
            HttpURLConnection urlc = null;

            try {
                urlc = (HttpURLConnection) new URL(urlStr).openConnection();
                // Only the connect step is bounded here, to 1000 ms. No read timeout is set for
                // the response.
                urlc.setConnectTimeout(1000);
                urlc.connect();
                // Any status other than 200, or any exception, counts as unreachable.
                urlAvailable = urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                // intentionally ignore
            } finally {
                if (urlc != null) {
                    // The connection is released whether or not a response was read.
                    urlc.disconnect();
                }
            }
        }

        return urlAvailable;
    }

    /**
     * Determines whether there is a network connection.
     * 
     * @return true if there is a connection, false otherwise
     */
	
    public final boolean isConnected() {
    	boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null && connectivity.getActiveNetworkInfo() != null) {
        	connected = connectivity.getActiveNetworkInfo().isConnected();
        }
        return connected;
    }

    public final boolean isWifiConnected() {
    	boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo ni = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null) {
            	connected = ni.isConnected();
            }
        }
        return connected;
    }

    public final boolean isMobileConnected() {
    	boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo ni = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null) {
            	connected = ni.isConnected();
            }
        }
        return connected;
    }

    public final boolean isEthernetConnected() {
    	boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo ni = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (ni != null) {
            	connected = ni.isConnected();
            }
        }
        return connected;
    }
    
    /**
     * Returns the current network type: the type name, or the subtype name
     * for mobile connections. 
     * 
     * @return network type if connected, null otherwise
     */
    
    public final String getNetworkType() {
    	return networkType;
    }

    /**
     * Handles connectivity changes.
     */

	private void onConnectivityChanged(Intent intent) {
	    // A missing extra leaves info null. The resulting exception is caught and printed by the
	    // receiver.
	    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    if (info.isConnected()) {
	    	String type = info.getTypeName();
	    	TagLogger.debug("RP-Application", "Network connected: " + type + " (" + info.getSubtypeName() + ")");
	        // Mobile connections report the subtype name, for example "LTE". Other connections
	        // report the type name, for example "WIFI".
	        if (type.equalsIgnoreCase("mobile")) {
	            networkType = info.getSubtypeName();
	        } else {
	        	networkType = type;
	        }
	    	// NotificationCenter must have been acquired, or this throws and the receiver catches
	    	// it. userInfo is the NetworkInfo and source is this monitor.
	    	NotificationCenter.getInstance().postNotification(NOTIFICATION_CONNECTED, info, this);
	    } else {
	    	TagLogger.debug("RP-Application", "Network disconnected: " + info.getTypeName());
	    	NotificationCenter.getInstance().postNotification(NOTIFICATION_DISCONNECTED, info, this);
	        // This is cleared only after posting, so disconnect observers still see the previous
	        // type while they handle the notification.
	        networkType = null;
	    }
	}
	
	/*
     * Private Classes are here
     */

	private class ConnectivityReceiver extends BroadcastReceiver {  
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent == null || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        	return;
	        }
	        
	        // Exceptions are caught here so a failure while handling a change does not escape
	        // onReceive.
	        try {
	        	onConnectivityChanged(intent);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}

    public static final String NOTIFICATION_CONNECTED = "com.altarel.nm.didConnect";
    public static final String NOTIFICATION_DISCONNECTED = "com.altarel.nm.didDisconnect";
}
