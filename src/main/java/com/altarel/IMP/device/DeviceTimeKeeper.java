/*
 * Derives a running time per key from a stored base time plus the time elapsed since boot, so
 * wall-clock changes do not move it. A lazily created singleton serves callers until release
 * clears and drops it; an unknown key yields 0 and an error log.
 */
package com.altarel.IMP.device;

import android.os.SystemClock;

import com.altarel.IMP.device.cloud.CloudUtils;
import com.altarel.util.TagLogger;

import java.util.Date;
import java.util.HashMap;

/**
 * 
 * This is effectively a local proxy that relies on elapsed time since boot for incrementing
 * its representative time.
 * 
 */


public class DeviceTimeKeeper {
    private HashMap<String, TimeSnapshot> timeSnapshots;
	
	private static DeviceTimeKeeper instance = null;

	public static synchronized DeviceTimeKeeper getInstance() {
		if (instance == null) {
			instance = new DeviceTimeKeeper();
		}

		return instance;	
	}
	
	/**
	 * If no instance exists, getInstance creates one only to clear and drop it.
	 */
	public static synchronized void release()
	{
		try
		{
			DeviceTimeKeeper theInstance = DeviceTimeKeeper.getInstance();
			theInstance.clear();
			instance = null;
		}
		catch(Exception e)
		{
		}
	}
	
	DeviceTimeKeeper() {
        timeSnapshots = new HashMap<String, TimeSnapshot>();
	}

    public synchronized void clear() 
    {   
    	this.timeSnapshots.clear();
    }

    public synchronized String formatDeviceTime(String deviceTimeKey)
    {
        // An unknown key gives 0, so the epoch is formatted.
        Date deviceDate = new Date(getDeviceTimeFor(deviceTimeKey));
        return CloudUtils.formatHttpDate(deviceDate);
    }
    
	public synchronized long getDeviceTimeFor(String userId) {
		TimeSnapshot snapshot = null;
        if (this.timeSnapshots != null) {
		    snapshot = this.timeSnapshots.get(userId);
        }

		long toReturn = 0;

		if (snapshot != null) {
			toReturn = snapshot.currentTime();
		}
		else {
			TagLogger.error("RPDeviceTimeKeeper", "getDeviceTimeFor could not find device time for : " + userId);
		}

		return toReturn;
	}

    private class TimeSnapshot {
    	long startElapsed;
    	long baseTime;

    	public long currentTime() {
    		// Example: baseTime 1,000,000, startElapsed 5,000 and elapsedRealtime 8,000 give
    		// 1,003,000.
    		return (baseTime + (SystemClock.elapsedRealtime() - startElapsed));
    	}

    }
}
