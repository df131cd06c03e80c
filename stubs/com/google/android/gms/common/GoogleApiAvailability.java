/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.common;

import android.content.Context;

/** The stand-in Play services are always there and current. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return ConnectionResult.SUCCESS != errorCode;
    }
}
