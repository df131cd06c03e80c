/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.tv.StandInTv;

/** A Cast TV, as a route's extras carry it. */
public class CastDevice {
    private static final String EXTRA_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final Map<String, CastDevice> known = new ConcurrentHashMap<>();

    private final StandInTv tv;

    public CastDevice(StandInTv tv) {
        this.tv = tv;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String id = extras == null ? null : extras.getString(EXTRA_ID);
        return id == null ? null : known.get(id);
    }

    public void putInBundle(Bundle extras) {
        known.put(tv.getId(), this);
        extras.putString(EXTRA_ID, tv.getId());
    }

    public String getDeviceId() {
        return tv.getId();
    }

    public String getFriendlyName() {
        return tv.getName();
    }

    /** The stand-in TVs run on this machine. */
    public InetAddress getIpAddress() {
        return InetAddress.getLoopbackAddress();
    }

    StandInTv getTv() {
        return tv;
    }
}
