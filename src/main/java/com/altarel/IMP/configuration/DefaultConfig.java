/*
 * Default configuration that sets every option and storage location itself, without calling the
 * superclass loader. BaseConfig also sets 20 of these keys, and 18 of them take the opposite value
 * here. Result returning, SDK album handling and account-type checks are off, while save menus,
 * scene editing and the premium flags for watermark, tracks, filters and transitions are on. The
 * casting option is chosen at load time from the device's manufacturer and model and from the
 * build's version suffix. Entitlement is always required, and the empty string is looked up per
 * signed-in account.
 */
package com.altarel.IMP.configuration;

import android.os.Build;

import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.util.AppEnvironment;

/**
 * 
 * The default config setting
 * 
 */
public class DefaultConfig extends AppConfig {
	public DefaultConfig() {
		super("Default");
	}

	@Override
	protected void loadOptionsAndLocations() {
		setOption(ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT, false);
		setOption(ConfigurationOptions.ALLOW_STORY_SAVE, true);
		setOption(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS, false);
		setOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU, true);
		setOption(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS, true);
		setOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER, false);
		setOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO, false);
		setOption(ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED, true);
		setOption(ConfigurationOptions.SCENE_EDITING_ENABLED, true);
		setOption(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE, false);
		setOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, false);
		setOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING, false);
		setOption(ConfigurationOptions.STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY, true);
		setOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING, false);
		setOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC, false);
		setOption(ConfigurationOptions.DISMISS_PLAYER_ON_CREATED_ALBUM, false);
		setOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP, false);
		setOption(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER, false);
		setOption(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP, false);
		setOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG, true);
		setOption(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN, false);
		setOption(ConfigurationOptions.VERY_PRIVATE_SHARING, false);
		setOption(ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, true);
		setOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION, true);
		setOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS, true);
		setOption(ConfigurationOptions.ALLOW_SAVE_REALTIMES_AS_VIDEO, false);
		setOption(ConfigurationOptions.ALLOW_UPLOAD_TO_CLOUD, true);
		setOption(ConfigurationOptions.SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER, false);
		setOption(ConfigurationOptions.SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS, false);
		setOption(ConfigurationOptions.ARE_FILTERS_PREMIUM, true);
		setOption(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE, false);
		setOption(ConfigurationOptions.SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO, false);
		setOption(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT, false);
		setOption(ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION, true);
		setOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS, true);
		setOption(ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME, true);
		setOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, true);
		setOption(ConfigurationOptions.SHOULD_OFFER_AUTOBACKUP, true);
		setOption(ConfigurationOptions.SHOULD_SHOW_PROFILE_COMPLETION, false);
		setOption(ConfigurationOptions.IS_FIRST_AND_LAST_NAME_REQUIRED, false);
		setOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, true);
		setOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR, true);
		setOption(ConfigurationOptions.IS_WATERMARK_ENABLED, true);
		setOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE, true);
		
		// Both values are lowercased and trimmed, so the match ignores case and surrounding
		// spaces. For example, a model reported as " AFTxyz " becomes "aftxyz" and matches the
		// prefix.
		final String manufacturer = Build.MANUFACTURER.toLowerCase().trim();
		final String model = Build.MODEL.toLowerCase().trim();
		// Casting is turned off for that one manufacturer's models with the "aft" prefix, and for
		// any special build whatever the device.
		if ((manufacturer.equals("amazon") && model.startsWith("aft")) ||
				isSpecialBuild()) {
			setOption(ConfigurationOptions.IS_CHROMECAST_ENABLED, false);
		} else {
			setOption(ConfigurationOptions.IS_CHROMECAST_ENABLED, true);
		}

		// Location values are relative names. Some are nested paths with a trailing slash, others
		// are single names, and one contains a space.
		setLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "cached_assets");
		setLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "transient_cache");
		setLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "FeaturedTrackDownloads");
		setLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "cache_dir_dynamic_assets");
		setLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "curation");
		setLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "images");
		setLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RealPlayer/Narrations/");
		setLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RealPlayer/Sharing/");
		setLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RealPlayer/Images/");
		setLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RealTimes Uploads");
	}

	@Override
	public boolean isSupportedAccount() {
		// These are fixed answers: accounts are unsupported, storage is supported, and entitlement
		// is required no matter what any invocation option says.
		return false;
	}

	@Override
	public boolean isStorageSupported() {
		return true;
	}

	@Override
	public boolean isEntitlementRequired() {
		return true;
	}

	@Override
	public String getProductName() {
		return null;
	}
	
	@Override
	public String getEmptyString() {
		// The result stays empty when no user label exists. Otherwise it is the stored string
		// under the label joined directly to the suffix, defaulting to empty. For example, label
		// "user1" looks up "user1partner_affiliation".
		String emptyString = "";
		
		String cloudAccount = AccountManager2.getCurrentUserLabel();
		if (cloudAccount != null) {
			emptyString = getString(cloudAccount + "partner_affiliation", "");
		}
		
		return emptyString;
	}
	
	public static boolean isSpecialBuild() {
		// Does an exact, case-sensitive comparison of the version suffix with a fixed literal. It
		// is static, so it needs no config instance.
		return AppEnvironment.getVersionSuffix().equals("nk");
	}
}
