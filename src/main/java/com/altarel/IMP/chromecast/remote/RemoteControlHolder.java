package com.altarel.IMP.chromecast.remote;

import android.app.PendingIntent;
import android.media.RemoteControlClient;
import android.support.v7.media.MediaRouter;

/**
 * Holds the lock-screen remote control client of a cast session and hands it to the media router,
 * so the route's volume and transport controls follow the session.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHolder {
	private final RemoteControlClient client;

	public RemoteControlHolder(PendingIntent mediaButtonIntent) {
		client = new RemoteControlClient(mediaButtonIntent);
	}

	public static Class<?> getClientClass(ClassLoader loader) throws ClassNotFoundException {
		return loader.loadClass("android.media.RemoteControlClient");
	}

	public Object getClient() {
		return client;
	}

	public void addToMediaRouter(MediaRouter router) {
		router.addRemoteControlClient(client);
	}

	public void removeFromMediaRouter(MediaRouter router) {
		router.removeRemoteControlClient(client);
	}

	public void setTransportControlFlags(int flags) {
		client.setTransportControlFlags(flags);
	}

	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
		return client.editMetadata(startEmpty);
	}
}
