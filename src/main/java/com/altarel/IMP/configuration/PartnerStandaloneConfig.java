/*
 * Configuration that starts from BaseConfig's options and then turns off local story saving, real
 * storage, casting, the album toast, termination on invocation errors and sharing's effect on
 * cloud storage. It also moves every storage location under an RTSDK/ prefix. Narration and
 * downloaded-image directories are resolved inside the app's private files directory instead of
 * through invocation options. Menus, sign-in, cloud sync, sharing and offers are switched off by
 * fixed return values. The samples describe a single bundled track, and sync errors appear as a
 * feature-unavailable alert.
 */
package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PartnerStandaloneConfig extends BaseConfig {

	public PartnerStandaloneConfig() {
		super("SKT_Standalone");
	}

	@Override
	protected void loadOptionsAndLocations() {
		// BaseConfig's options load first and these override them. USER_HAS_TO_ENABLE_SHARING here
		// reverses the true value that BaseConfig sets.
		super.loadOptionsAndLocations();

		setOption(ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, false);
		setOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, false);
		setOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, false);
		setOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR, false);
		setOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE, false);
		setOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, false);
		setOption(ConfigurationOptions.IS_CHROMECAST_ENABLED, false);

		// Every location shares the RTSDK/ prefix. The narration and image entries are resolved
		// against the app files directory by the two directory getters below.
		setLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cached_assets");
		setLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "RTSDK/transient_cache");
		setLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "RTSDK/FeaturedTrackDownloads");
		setLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cache_dir_dynamic_assets");
		setLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "RTSDK/curation");
		setLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "RTSDK/images");
		setLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RTSDK/Narrations/");
		setLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RTSDK/Sharing/");
		setLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RTSDK/Images/");
		setLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RTSDK/Uploads");
	}

	@Override
	public boolean isStorageSupported() {
		return false;
	}

	@Override
	public boolean isSupportedAccount() {
		return false;
	}

	@Override
	public String getEmptyString() {
		// Returns the partner's tracker name instead of a string derived from the account.
		return EventTracker.Partner.SKT_STANDALONE.getName();
	}

	@Override
	public String getProductName() {
		return "SKT_Standalone";
	}

	@Override
	public List<String> getSampleTrackTitles() {
		// Each sample list holds exactly one entry for the same bundled track: its title here,
		// then its artist, artwork resource and audio asset URL below.
		List<String> result = new ArrayList<String>();
		result.add("Breakfast Ukulele");
		return result;
	}

	@Override
	public List<String> getSampleArtists() {
		List<String> result = new ArrayList<String>();
		result.add("Cuttlefish Music");
		return result;
	}

	@Override
	public List<Integer> getSampleArtworkIds() {
		List<Integer> sampleArtworkIds = new ArrayList<Integer>();
		sampleArtworkIds.add(R.drawable.artwork_breakfast_ukulele);

		return sampleArtworkIds;
	}

	@Override
	public void onMediaItemUrls(MediaItem item, URL assetUrl, URL artworkUrl) {
		// The asset URL is always rewritten through the generic remote builder, and the artwork
		// URL is rewritten only when present, so a null one leaves the item's artwork untouched.
		// The item is then tagged with a fixed device ID.
		item.setAssetUrl(GenericRemoteDevice.buildGenericUrl(assetUrl));
		if (artworkUrl != null) {
			item.setArtworkUrl(GenericRemoteDevice.buildGenericUrl(artworkUrl));
		}
		item.setDeviceID("GENERIC_REMOTE_DEV");
	}

	@Override
	public ArrayList<String> getSampleAudioUrls() {
		ArrayList<String> sampleAudioUrls = new ArrayList<String>();
		sampleAudioUrls.add("asset://audio?p=rt_breakfast_ukulele.m4a");

		return sampleAudioUrls;
	}

	@Override
	public boolean isOfferAllowed(Offer[] offers) {
		// No offer is allowed, whatever array is passed, including null or empty.
		return false;
	}

	@Override
	public boolean isFreeAccount() {
		return false;
	}

	@Override
	public int getOne() {
		return 2;
	}

	@Override
	public boolean isNonFreeGroupForFreeUser(RealTimesGroup group) {
		// Non-free status for a free user depends only on the group's premium flag, even though
		// isFreeAccount above always reports false.
		return group.getPremiumFlag();
	}

		public boolean isStandaloneSku() {
		// These are fixed answers with no state: this build hides these menus and the sign-in
		// prompt, and disables social sharing, cloud sync and device linking.
		return true;
	}

		public boolean hidesCloudMenu() {
		return true;
	}

		public boolean hidesAccountMenu() {
		return true;
	}

		public boolean hidesUpgradeMenu() {
			return true;
	}

		public boolean hidesBackupMenu() {
		return true;
	}

		public boolean hidesStorageMenu() {
		return true;
	}

		public boolean hidesSignInPrompt() {
		return true;
	}

		public boolean isSocialSharingEnabled() {
		return false;
	}

		public boolean isCloudSyncEnabled() {
		return false;
	}

		public boolean isDeviceLinkingEnabled() {
		return false;
	}

	@Override
	public boolean shouldEnforcePlaybackDuration(RealTimesGroup group) {
		// Playback duration is never enforced, which replaces BaseConfig's option-or-ad-hoc rule.
		return false;
	}

	@Override
	public boolean showPresenterForGroup(RealTimesGroup group,
			RealTimesPresenterPage callerPage) {
		// No group opens the presenter, from any caller page.
		return false;
	}

	@Override
	public File getVoiceNarrationsDirectory(boolean create) {
		// The path is built as filesDir/RTSDK/Narrations/. mkdirs runs only when create is true
		// and its result isn't checked, so the isDirectory test decides. A directory that is
		// absent (with create false) or that could not be made yields null.
		File baseDirectory = AppContext.getInstance().getFilesDir();
		File narrationDirectory = new File(baseDirectory, getLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));
		if (create) {
			narrationDirectory.mkdirs();
		}
		if (!narrationDirectory.isDirectory()) {
			return null;
		}
		
		return narrationDirectory;
	}

	@Override
	public File getDownloadedImageDirectory(boolean create) {
		File parentDirectory = AppContext.getInstance().getFilesDir();
		
		// Follows the same pattern as the narrations directory, under RTSDK/Images/, and returns
		// null unless the directory exists after the optional mkdirs.
		File downloadsDirectory = new File(parentDirectory, getLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));
		if (create) {
			downloadsDirectory.mkdirs();
		}
		
		if (!downloadsDirectory.isDirectory()) {
			return null;
		}
			
		return downloadsDirectory;
	}

	@Override
	public void showSyncError(Context context, ViewController.PresentationCompletionHandler handler)
	{
		// Strings come from the passed context's resources. The caller's handler goes straight to
		// the confirm alert, so it receives the dialog's completion unchanged.
		Resources resources = context.getResources();
		AlertDialogController.showConfirmAlert(
		        resources.getString(R.string.feature_unavailable_title),
		        resources.getString(R.string.feature_unavailable_message),
		        resources.getString(R.string.ok),
		        handler);
	}

	@Override
	public void showSyncErrorWithCallback(Context context, final PurchaseViewController.PurchaseViewListener listener)
	{
		Resources resources = context.getResources();
		// Adapts the dialog completion to the purchase listener. The dialog's return code is
		// discarded and the listener always receives 2. A null listener is allowed, in which case
		// nothing is reported.
		ViewController.PresentationCompletionHandler pch = new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int returnCode) {
				if (listener != null) {
					listener.purchaseViewDidFinish(2);
				}
			}
		};

		AlertDialogController.showConfirmAlert(
				resources.getString(R.string.feature_unavailable_title),
				resources.getString(R.string.feature_unavailable_message),
				resources.getString(R.string.ok),
				pch);
	}
}
