/*
 * Wraps a cast device so callers can read its name, id and address without null checks; each
 * getter returns null when no device was given. Equality and hashing go by device id, so two
 * wrappers around the same receiver match in sets and maps.
 */
package com.altarel.IMP.chromecast;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;

public class CastDeviceInfo {
	
	private CastDevice device;
	
    public CastDeviceInfo(CastDevice device) {
        this.device = device;

    }
    
    public String getFriendlyName() {
    	return device != null  ? device.getFriendlyName() : null;
    }
    
    public String getDeviceId() {
    	return device != null ? device.getDeviceId() : null;
    }

    public InetAddress getIpAddress() {
    	return device != null ? device.getIpAddress() : null;
    }
    
	@Override
	public boolean equals(Object o) {
		if (o instanceof CastDeviceInfo) {
			CastDeviceInfo other = (CastDeviceInfo) o;
			// Two different wrappers are equal only when the other's id is non-null and equals
			// this one's.
			return other == this || (other.getDeviceId() != null && other.getDeviceId().equals(getDeviceId()));
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return device != null ? getDeviceId().hashCode() : 0;
	}
	
	public CastDevice getCastDevice() {
		return device;
	}
}
