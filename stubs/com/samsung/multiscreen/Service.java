/* Stand-in for the Samsung MultiScreen SDK (not served by any registry): talks to the stand-in TVs of standin.tv.StandInTv. */
package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import standin.tv.StandInTv;

/** A TV found on the network. */
public class Service {
    private final StandInTv tv;

    Service(StandInTv tv) {
        this.tv = tv;
    }

    /** A search for TVs on the network. */
    public static Search search(Context context) {
        return new Search();
    }

    public String getId() {
        return tv.getId();
    }

    public String getName() {
        return tv.getName();
    }

    /** The TV's device description. */
    public void getDeviceInfo(final Result<Device> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (tv.isOnNetwork()) {
                    result.onSuccess(new Device(tv.getModel()));
                } else {
                    result.onError(new Error(404, "TV not reachable"));
                }
            }
        });
    }

    /** A web app on the TV, by its address. */
    public Application createApplication(Uri uri, String channelId) {
        return new Application(tv, uri.toString(), channelId);
    }

    /** An installed app on the TV, by its id. */
    public Application createApplication(String appId, String channelId) {
        return new Application(tv, appId, channelId);
    }

    @Override
    public String toString() {
        return "Service(" + tv.getId() + ", " + tv.getName() + ")";
    }
}
