/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.common.api;

/** An API a GoogleApiClient can be built with, with its options' type. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
