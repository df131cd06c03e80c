/* Stand-in for the Support Library's mediarouter-v7 (not served by any registry): routes to the stand-in Cast TVs of standin.tv.StandInTv. */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.tv.StandInTv;

/**
 * The routes media can play on: this device (the default route) and the Cast TVs on the network.
 * An active scan reports each TV as a route added; selecting a route tells the callbacks which
 * route was left and which was taken. Callbacks come on the main thread.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static MediaRouter instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final RouteInfo defaultRoute = new RouteInfo("default", "Phone", new Bundle(), true);
    private final Map<StandInTv, RouteInfo> tvRoutes = new LinkedHashMap<>();
    private final List<Object> remoteControlClients = new ArrayList<>();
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
        if ((flags & (CALLBACK_FLAG_PERFORM_ACTIVE_SCAN | CALLBACK_FLAG_REQUEST_DISCOVERY)) != 0) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.CAST)) {
                        if (!callbacks.contains(callback)) {
                            return;
                        }
                        callback.onRouteAdded(MediaRouter.this, routeOf(tv));
                    }
                }
            });
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The default route and a route for each Cast TV now on the network. */
    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        routes.add(defaultRoute);
        for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.CAST)) {
            routes.add(routeOf(tv));
        }
        return routes;
    }

    /** Whether a route other than the default one is there (the selector asks for Cast TVs). */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        return !StandInTv.onNetwork(StandInTv.Kind.CAST).isEmpty();
    }

    private RouteInfo routeOf(StandInTv tv) {
        synchronized (tvRoutes) {
            RouteInfo route = tvRoutes.get(tv);
            if (route == null) {
                Bundle extras = new Bundle();
                new CastDevice(tv).putInBundle(extras);
                route = new RouteInfo(tv.getId(), tv.getName(), extras, false);
                tvRoutes.put(tv, route);
            }
            return route;
        }
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public void selectRoute(final RouteInfo route) {
        final RouteInfo previous = selected;
        if (route == previous) {
            return;
        }
        selected = route;
        for (final Callback callback : new ArrayList<>(callbacks)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRouteUnselected(MediaRouter.this, previous);
                    callback.onRouteSelected(MediaRouter.this, route);
                }
            });
        }
    }

    /** A lock-screen remote control client that follows the selected route. */
    public void addRemoteControlClient(Object remoteControlClient) {
        if (!remoteControlClients.contains(remoteControlClient)) {
            remoteControlClients.add(remoteControlClient);
        }
    }

    public void removeRemoteControlClient(Object remoteControlClient) {
        remoteControlClients.remove(remoteControlClient);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String id;
        private final String name;
        private final Bundle extras;
        private final boolean isDefault;

        RouteInfo(String id, String name, Bundle extras, boolean isDefault) {
            this.id = id;
            this.name = name;
            this.extras = extras;
            this.isDefault = isDefault;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return isDefault;
        }

        /** The TV's model; none for this device or a TV that left the network. */
        public String getDescription() {
            for (StandInTv tv : StandInTv.onNetwork(StandInTv.Kind.CAST)) {
                if (tv.getId().equals(id)) {
                    return tv.getModel();
                }
            }
            return null;
        }

        public boolean isSelected() {
            return instance != null && instance.selected == this;
        }
    }
}
