/* Stand-in for Google Play services Cast (not served by any registry): talks to the stand-in Cast TVs of standin.tv.StandInTv. */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    /** The route category of Cast devices that can run the given receiver app. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
