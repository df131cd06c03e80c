package com.altarel.IMP.mediaserver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.altarel.IMP.chromecast.ChromeController;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Decides when to stop the media server. A shutdown timer fires after 60 s without a new request,
 * and a 6 s destroy timer delays the stop while touch() keeps being called. A partial wake lock is
 * held from startLongTimeout until the short timeout or stopTimeouts.
 */
public class ServerShutdownManager implements com.altarel.util.NotificationObserver
{
	private java.util.Timer _shutdownTimer = null;
	private java.util.Timer _destroyTimer = null;
	private boolean _timeoutDisabled = false;
	private boolean _active = false;
	private Set<ResourceKey> _recentRequests = new HashSet<ResourceKey>();
	private long _lastRequestTime = new Date().getTime();
	private long _lastTouchTime = new Date().getTime();
	private PowerManager.WakeLock _wakeLock;

	
	public ServerShutdownManager()
	{
	      _timeoutDisabled = false;
	      
		  com.altarel.util.NotificationCenter.acquire();
		  com.altarel.util.NotificationCenter.getInstance().addObserver(this,
			           "cloud.user.did.sign.out");
		  NotificationCenter.getInstance().addObserver(this, 
				   "com.altarel.nm.didDisconnect");
		  	//wake lock
		  _wakeLock = ((PowerManager) AppContext.getInstance().
		                getBaseContext().getSystemService(Context.POWER_SERVICE)).
		                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");
	}	
	/**
	 * Marks the server as recently used, which delays destroying it.
	 */
	public void touch(){
		_lastTouchTime = new Date().getTime();
	}
	
	/**
	 * Check if touch() was called within the destroy wait time
	 */
	private boolean isRecentlyTouched(){
		// The touch window is 6 s (6 * 1000 ms), which is the same length as the destroy timer.
		return (new Date().getTime()) - _lastTouchTime < 6 * 1000 * 1;
	}
	
	/**
	 * Call to attempt an HTTP request. New requests are recorded with the
	 * manager and, when the request is allowed, restart the request timeout.
	 */

	public synchronized boolean allowRequest(String route, boolean newRequest)
	{
	    boolean result = false;
	    
	    long now = (new Date().getTime());
	    ResourceKey requestKey = new ResourceKey(route, now);

        // While inactive, every new request records its route. Once active, only routes already
        // recorded are allowed (see below).
        if (!_active && newRequest){
            if (!_recentRequests.contains(requestKey)) {
                _recentRequests.add(requestKey);
            }
            else{
                // HashSet.add keeps an existing equal element, so remove it first to store the key
                // made with the current time.
                _recentRequests.remove(requestKey);
                _recentRequests.add(requestKey);
            }
        }
        if (!_active || _recentRequests.contains(requestKey)){
            if(_active && _recentRequests.contains(requestKey) && newRequest){
                _recentRequests.remove(requestKey);
                _recentRequests.add(requestKey);
            }
            // When active, a request passes only if the last new request was within 60 s. Requests
            // that are not new never refresh _lastRequestTime.
            if(!_active || !hasRequestExpired()){
                if(newRequest)
                _lastRequestTime = now;
                result = true;
            }
		}
	    return result;
	}
	
	private boolean hasRequestExpired(){
		return timeSinceLastRequest() > 60 * 1000 * 1;
	}
	
	private long timeSinceLastRequest(){
		return new Date().getTime() - _lastRequestTime;
	}
	
	/**
	 * Get the amount of time remaining until the server idle timer expires
	 * 
	 * @return remaining time, in milliseconds
	 */
	
	private long remainingTimeout()
	{
		// With the timeout disabled this always returns a full 60 s, so the timer keeps
		// rescheduling instead of shutting down.
		return _timeoutDisabled ? 60 * 1000 * 1 : 60 * 1000 * 1 - timeSinceLastRequest();
	}
	
	/**
	 * Re-checks the idle time when the shutdown timer fires and reschedules
	 * the timer until the server has been idle long enough
	 */
	
	private synchronized void rescheduleTimeout()
	{
		// Cleared first because startShutdownTimer only schedules when this field is null. This
		// runs on the Timer's own thread.
		_shutdownTimer = null;
		if (_active)
		{
			if (timeSinceLastRequest() >= 60 * 1000 * 1 && !_timeoutDisabled)
			{
				shutdownIfIdle();
			}
			else
			{
				TagLogger.info("RP-MediaServer", "New timer started with remaining time: " + remainingTimeout() / 1000.0);
					
				pruneRecentRequests();
				startShutdownTimer();
			}					
		}
	}
	
	/**
	 * Remove all requests from list that are long expired
	 */
	
	private synchronized void pruneRecentRequests()
	{
	    // Null after dispose().
	    if (_recentRequests != null) {
    		long now = new Date().getTime();
    
    		Iterator<ResourceKey> iterator = _recentRequests.iterator();
    		while (iterator.hasNext())
    		{
    			ResourceKey request = iterator.next();
    			// Drops keys whose id, read as a millisecond time, is more than 60 s old.
    			if (now - request.getId() > 60 * 1000 * 1)
    				iterator.remove();
    		}
	    }
	}
	
	/**
	 * Stops the media server, unless it was touched recently, in which case
	 * the destroy timer is started instead.
	 */

	private synchronized void shutdownIfIdle()
	{
		if(!isRecentlyTouched()){
		    
			MediaServerManager instance = MediaServerManager.peekInstance();
			// An active server is always stopped. An inactive one is stopped only when network
			// sharing is off.
			if((instance != null && (_active || !instance.isNetworkSharingEnabled())))
				instance.stop();
		}
		else{
			startDestroyTimer();
		}
	}
	

	private synchronized void startShutdownTimer()
	{
		TagLogger.debug("RP-MediaServer", "Starting shutdown timer");
			
		long delay = remainingTimeout();
		// A delay of zero or less means 60 s have already passed, so the server shuts down right
		// away.
		if (delay > 0)
		{
			// Only one shutdown timer is pending at a time. Later calls do nothing until it fires
			// or is cancelled.
			if (_shutdownTimer == null)
			{
				_shutdownTimer = new java.util.Timer();
				_shutdownTimer.schedule(new java.util.TimerTask()
					{
						@Override
						public void run()
						{
							rescheduleTimeout();
						}
					}, delay);
			
			}
		}
		else
		{
			shutdownIfIdle();
		}
	}
	
	public synchronized void resetRequestTimers()	{
		_lastRequestTime = new Date().getTime();
		_lastTouchTime = new Date().getTime();
		if(_shutdownTimer != null){
			_shutdownTimer.cancel();
			_shutdownTimer = null;
		}
	}
	
	/**
	 * Starts the destroy timer, or shuts down right away if the server is already idle
	 */
	private void startDestroyTimer(){
		if (timeSinceLastRequest() > 60 * 1000 * 1 && !isRecentlyTouched())
		{
			TagLogger.debug("RP-MediaServer", "Destroying server");
					
			shutdownIfIdle();
		}
		else	
		{
			// The dying flag stays set while the destroy timer is pending. It is cleared when the
			// timer fires or in cancelDestroyTimer.
			if(MediaServerManager.peekInstance() != null)
				MediaServerManager.peekInstance().setDying(true);
			// This field is cleared when the timer fires or in cancelDestroyTimer, so while a timer
			// is pending no new one is scheduled.
			if (_destroyTimer == null)
			{
				_destroyTimer = new java.util.Timer();
				_destroyTimer.schedule(new java.util.TimerTask()
					{
						@Override
						public void run()
						{
							if(MediaServerManager.peekInstance() != null)
								MediaServerManager.peekInstance().setDying(false);
							TagLogger.debug("RP-MediaServer", "Destroying server because destroy timer finished");
							_destroyTimer = null;
							shutdownIfIdle();
						}
					}, 6 * 1000 * 1);
			
			}
		}
	}
	
	public void cancelDestroyTimer()
	{			
		TagLogger.debug("RP-MediaServer", "Canceling destroy timer");
		
		// Refreshing both times keeps the next idle check from finding the server already expired.
		_lastRequestTime = new Date().getTime();
		_lastTouchTime = new Date().getTime();
		if(MediaServerManager.peekInstance() != null)
			MediaServerManager.peekInstance().setDying(false);
		if (_destroyTimer != null)
		{
			_destroyTimer.cancel();
			_destroyTimer = null;
		}
	}


	public synchronized void dispose()
	{
		com.altarel.util.NotificationCenter.getInstance().removeObserver(this,
			"cloud.user.did.sign.out");
		NotificationCenter.getInstance().removeObserver(this, 
				   "com.altarel.nm.didDisconnect");
		
		com.altarel.util.NotificationCenter.release();

		_recentRequests.clear();
		_recentRequests = null;

		  	//wake lock
		if ((_wakeLock != null) && _wakeLock.isHeld())
		{
			TagLogger.debug("RP-CloudDevice", "Releasing the wake lock");
	
			_wakeLock.release();
			_wakeLock = null;
		}

	}
	
    /**
     * @see com.altarel.util.NotificationObserver#handleNotification(java.lang.String, java.lang.Object, java.lang.Object)
     */
    @Override
    @SuppressLint("Wakelock")
	public void handleNotification(String notification, Object observed, Object info)
    {
    // Sign-out stops the server unless casting is enabled and a cast route is available.
    if (notification.equals("cloud.user.did.sign.out"))
    {
    	if (!ConfigManager2.getConfig().isChromecastEnabled() || !ChromeController.getInstance().isRouteAvailable())
    	{
    		MediaServerManager instance = MediaServerManager.peekInstance();
    		if(instance != null)
    		{
    			instance.stop();
    		}
    	}
    }
    else if (notification.equals("com.altarel.nm.didDisconnect") && MediaServerManager.isLocalNetwork((NetworkInfo) observed))
    {
    TagLogger.info("RP-MediaServer", "NOTIFICATION_WIFI_DISCONNECTED || NOTIFICATION_USER_DID_SIGN_OUT received");
    	MediaServerManager instance = MediaServerManager.peekInstance();
    	if(instance != null)
    		instance.stop();
    
    }
    }
    
    /* Starts shutdown timer with the long timeout*/
	public void startLongTimeout()
	{			
		TagLogger.info("RP-MediaServer", "Starting long timeout " + remainingTimeout() / 1000.0);
	
		_active = true;
		//wake lock
		if (_wakeLock != null)
		{
			TagLogger.debug("RP-CloudDevice", "Acquiring the wake lock");
			
			_wakeLock.acquire();
		}
		pruneRecentRequests();
		startShutdownTimer();
	}

	/* Starts destroy timer with the short timeout*/
	public void startShortTimeout()
	{
		TagLogger.debug("RP-MediaServer", "Starting short timeout " + (_timeoutDisabled ? 6 * 1000 * 1 : 6 * 1000 * 1) + " seconds");

		_active = true;

		//wake lock
		if ((_wakeLock != null) && _wakeLock.isHeld())
		{
			TagLogger.debug("RP-CloudDevice", "Releasing the wake lock");

			_wakeLock.release();
		}
		// Resetting the times first makes startDestroyTimer see a recent request, so it schedules
		// the 6 s timer instead of shutting down at once.
		resetRequestTimers();
		startDestroyTimer();
	}
	
	/* Stops destroy timer, shutdown timer and cancels and resets all request timers*/
	public void stopTimeouts()
	{
		_active = false;
	
		//wake lock
		if ((_wakeLock != null) && _wakeLock.isHeld())
		{
			TagLogger.debug("RP-CloudDevice", "Releasing the wake lock");

			_wakeLock.release();
		}
		cancelDestroyTimer();
		resetRequestTimers();
	}
	

	public synchronized boolean hasRecentRequest(String route) {
		// Prunes first so that routes older than 60 s report false.
		pruneRecentRequests();
        ResourceKey key = new ResourceKey(route, 0);
		return _recentRequests.contains(key);
	}
	
    /**
     * Changes only the flag; it does not touch the wake lock or the timers.
     */
    public void setActive(boolean b) {
        _active = b;
    }
    
    public void setTimeoutDisabled(boolean b) {
        _timeoutDisabled = b;
    }
}
