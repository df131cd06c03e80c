/*
 * Configuration tied to the PlayerInvocationManager. On construction it registers the invocation's
 * subscriber token as an external user identifier, unless the caller MDN has already been aliased.
 * Media URLs are rewritten for a generic remote device, the empty string is the invocation's API
 * key, and accounts are unsupported while storage is supported.
 */
package com.altarel.IMP.configuration;

import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.URL;

public final class PublicSdkConfig extends BaseConfig {
	public PublicSdkConfig() {
		super("PublicSDK");
		
		final boolean hasBeenAliased = hasCallerMdnBeenAliased();
		final PlayerInvocationManager manager = PlayerInvocationManager.getInstance();

		final String maybeMdn = manager.getSubscriberToken();
		// This needs both no existing alias and a non-empty token. Otherwise the constructor does
		// nothing beyond BaseConfig's setup.
		if (!hasBeenAliased && AccountManager2.isNotEmpty(maybeMdn)) {
			addExternalUserIdentifier(maybeMdn);
			
			// without a signed-in cloud user the subscriber token becomes the tracked identity
			if (!AccountManager2.isCloudUserLoggedIn()) {
				final EventTracker tracker = EventTracker.getInstance();
				if (tracker != null) {
					tracker.setUserIdentity(maybeMdn);
				}
			}
		}
	}

	@Override
	public void onMediaItemUrls(MediaItem item, URL assetUrl, URL artworkUrl) {
		item.setAssetUrl(GenericRemoteDevice.buildGenericUrl(assetUrl));
		if (artworkUrl != null) {
			item.setArtworkUrl(GenericRemoteDevice.buildGenericUrl(artworkUrl));
		}
		item.setDeviceID("GENERIC_REMOTE_DEV");
	}
	
	@Override
	public String getEmptyString() {
		return PlayerInvocationManager.getInstance().getApiKey();
	}

	@Override
	public String getProductName() {
		return "PublicSDK";
	}
	
	@Override
	public boolean isSupportedAccount() {
		return false;
	}

	@Override
	public boolean isStorageSupported() {
		return true;
	}
}
