/* Stand-in for the Support Library's mediarouter-v7 (not served by any registry): routes to the stand-in Cast TVs of standin.tv.StandInTv. */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

import standin.tv.StandInTv;

/**
 * The routes media can play on: this device (the default route) and the Cast TVs on the network.
 * An active scan reports each TV as a route added; callbacks come on the main thread.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;

    private static MediaRouter instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final RouteInfo defaultRoute = new RouteInfo("Phone", new Bundle());
    private RouteInfo selected = defaultRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
        callbacks.add(callback);
        if ((flags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.CAST)) {
                        if (!callbacks.contains(callback)) {
                            return;
                        }
                        Bundle extras = new Bundle();
                        new CastDevice(tv).putInBundle(extras);
                        callback.onRouteAdded(MediaRouter.this, new RouteInfo(tv.getName(), extras));
                    }
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public void selectRoute(RouteInfo route) {
        selected = route;
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String name;
        private final Bundle extras;

        RouteInfo(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
