/*
 * Reacts to media router changes. Added and removed routes are posted to NotificationCenter, and
 * an added route matching the saved route id reconnects to the saved session. Selecting a route
 * records its cast device, starts or restarts the media server and posts casting_device_changed.
 * Selecting the default route clears the device and posts the change with null.
 */
package com.altarel.IMP.chromecast;

import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastDevice;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.util.NotificationCenter;

import java.io.Closeable;
import java.io.IOException;

public class ChromecastRouteCallback extends MediaRouter.Callback implements Closeable {
	/**
	 * Cleared by close, by unselection and by selection of the default route.
	 */
	private CastDeviceInfo selectedDevice;
	
	@Override
	public void close() throws IOException {
		selectedDevice = null;

	}

	private void selectDevice(CastDeviceInfo device) {
		com.altarel.util.TagLogger.debug("RP-ChromeCast", "Device is available");
		
		// This is a reference comparison, and onRouteSelected builds a new wrapper each time. So
		// every non-default selection, even of the same receiver, restarts the server and posts
		// the change.
		if (selectedDevice != device) {
			
			selectedDevice = device;
			com.altarel.util.TagLogger.info("RP-ChromeCast", "Starting server because of chromecast!");
			com.altarel.IMP.mediaserver.MediaServerManager mediaServer = com.altarel.IMP.mediaserver.MediaServerManager.peekInstance();
			
			// With no server yet, one is created and started; otherwise the existing one is
			// restarted.
			if (mediaServer == null) {
				com.altarel.IMP.mediaserver.MediaServerManager.getInstance().start();
			} else {
				mediaServer.restart();
			}
			NotificationCenter.getInstance().postNotification("casting_device_changed", selectedDevice, this);
		}
	}
	
	@Override
	public void onRouteAdded(MediaRouter router, RouteInfo route) {
		super.onRouteAdded(router, route);

		try {
			com.altarel.util.TagLogger.debug("RP-ChromeCast", "A route has been added");
			NotificationCenter.getInstance().postNotification("cddco", route, this);

			String lastSourceRouteId = AppConfig.getString("prefs_key_route_id", null);
			String lastSessionId = AppConfig.getString("prefs_key_session_id", null);
			
			// reconnect to the last used session on its route
			if (lastSessionId != null && lastSourceRouteId != null && lastSourceRouteId.equals(route.getId())) {
				ChromeController.getInstance().connectToRoute(route, lastSessionId);
			}
			
		} catch (Exception e) {
			// Failures are logged, so one bad route does not break the callback.
			com.altarel.util.TagLogger.warn("RP-ChromeCast", "Could not reconnect to the last session on the added route", e);
		}
	}

	@Override
	public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		super.onRouteRemoved(router, route);

		try {
			com.altarel.util.TagLogger.debug("RP-ChromeCast", "A route has been removed");
			NotificationCenter.getInstance().postNotification("cddgo", route, this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onRouteSelected(MediaRouter router, RouteInfo route) {
		com.altarel.util.TagLogger.debug("RP-ChromeCast", "Route was selected");
		if (route == ChromeController.getInstance().getDefaultRoute()) {
			selectedDevice = null;
			NotificationCenter.getInstance().postNotification("casting_device_changed", selectedDevice, this);
		} else {
			CastDeviceInfo device = new CastDeviceInfo(CastDevice.getFromBundle(route.getExtras()));

			selectDevice(device);
		}
		
	}

	@Override
	public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		com.altarel.util.TagLogger.debug("RP-ChromeCast", "Session was closed!");
		// Only the field is cleared; unlike the default-route case, no change is posted.
		selectedDevice = null;
	}
	
}
