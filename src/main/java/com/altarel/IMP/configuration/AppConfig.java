package com.altarel.IMP.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.ex.chips.RecipientEntry;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.altarel.IMP.activity.gallery.PostrollPopupInfo;
import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.eventtracker.MixpanelTweaks;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
  This is the main base class of application configuration.
  
  The default implementation is DefaultConfig, all other configurations must derive from this class directly of indirectly
  overriding the desired elements.
 */
public abstract class AppConfig extends PreferencesStore
	{
	protected boolean enabledFlag;

	public String getVoiceNarrationsDirectoryName()
		{
		return getLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME);
		}
	//-------------------------------------------------------------------------

	public String getExternalAppsSharingDirectoryName()
		{
		return getLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME);
		}
	//-------------------------------------------------------------------------

	public String getDownloadedImageDirectoryName()
		{
		return getLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME);
		}
	//-------------------------------------------------------------------------

	public String getDefaultExportDirectoryName()
		{
		return getLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME);
		}
	//-------------------------------------------------------------------------

	/**
	 * @param create - whether the directory is created when missing
	 * @return the directory, or null if it is not a directory
	 */
	public File getVoiceNarrationsDirectory(boolean create)
		{
		// The voice narration, external sharing and downloaded image directories sit under shared
		// external storage. The cache and download directories further down live in the app's
		// private files directory instead.
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		File directory = new File(externalStorageDirectory, getLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		// The result of mkdirs is ignored, so a failed creation is caught only by this isDirectory
		// check. Three cases give null: a failed creation, a missing directory when create is
		// false, and a path that exists as a plain file.
		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getExternalAppsSharingDirectory(boolean create)
		{
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		File directory = new File(externalStorageDirectory, getLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getDownloadedImageDirectory(boolean create)
		{
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		File directory = new File(externalStorageDirectory, getLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getRtaDownloadDirectory(Context context, boolean create)
		{
		// This is under the app's private files directory, so it is removed together with the app
		// data.
		File filesDir = context.getFilesDir();
		File directory = new File(filesDir, getLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getAssetCacheDirectory(Context context, boolean create)
		{
		File filesDir = context.getFilesDir();
		File directory = new File(filesDir, getLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getTransientDeviceDownloadDirectory(Context context, boolean create)
		{
		File filesDir = context.getFilesDir();
		File directory = new File(filesDir, getLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getFilesDirectory(Context context, boolean create)
		{
		// The create flag is ignored, and the files directory is returned as it is.
		return context.getFilesDir();
		}
	//-------------------------------------------------------------------------

	public File getCurationCacheDirectory(Context context, boolean create)
		{
		File filesDir = context.getFilesDir();
		File directory = new File(filesDir, getLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getPersistentImageCacheDirectory(Context context, boolean create)
		{
		File filesDir = context.getFilesDir();
		File directory = new File(filesDir, getLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME));

		if (create)
			{
			directory.mkdirs();
			}

		return directory.isDirectory() ? directory : null;
		}
	//-------------------------------------------------------------------------

	public File getInternalStorageDirectory(Context context, boolean create)
		{
		// The create flag is ignored, and the result is the same as getFilesDirectory.
		return context.getFilesDir();
		}
	//-------------------------------------------------------------------------

	public File getExternalMoviesDirectory(Context context, boolean create)
		{
		// getExternalFilesDir returns null when external storage is not available. The create flag
		// is ignored.
		return context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		}
	//-------------------------------------------------------------------------

	public File getCacheDirectory(Context context, boolean create)
		{
		// The create flag is ignored.
		return context.getCacheDir();
		}
	//-------------------------------------------------------------------------

	public boolean isOptionF() { return true; }

	public boolean isOptionG() { return true; }

	public boolean isOptionH() { return true; }

	public boolean isOptionI() { return true; }

	public boolean isOptionJ() { return true; }

	public boolean isOptionK() { return true; }

	public boolean isOptionL() { return true; }

	public boolean isOptionM() { return true; }

	public void showActionsForGroup(RealTimesGroup group, Activity activity)
		{
		ActionManager.getInstance().playRealTimesGroup(group, activity);
		}
	//-------------------------------------------------------------------------

	public void runIfPresent(Runnable runnable)
		{
		if (runnable != null)
			{
			runnable.run();
			}
		}
	//-------------------------------------------------------------------------

	public boolean isOptionN() { return false; }

	public boolean isOptionO() { return true; }

	public boolean isOptionP() { return true; }

    public String getOptionalString() { return null; }
    
    public PostrollPopupInfo getPopupInfo(Context context)
    { return null; }

	// prefix for all keys in prefernces, must be unique
	private final String keyPrefix;

	private final Map<ConfigurationOptions, Boolean> optionValues;

	private final Map<StorageLocations, String> locationPaths;

	protected long cachedDuration = 0, cachedDefaultDuration = 0, fixedDuration = 40000;
	
	protected int[] defaultFeatureIds;

	protected int[] fullPurchaseFeatureIds;
	protected int[] customFeatureIds;
	protected int[] standardFeatureIds;
	protected int[] basicFeatureIds;
	protected int[] freeFeatureIds;
	protected int[] storyFeatureIds;
	protected int[] storageFeatureIds;
	protected int[] cloudFeatureIds;

	protected int[] limitedFeatureIds;
	protected int[] unlimitedFeatureIds;
	

	protected enum StorageLocations
		{
		ASSET_CACHE_DIRECTORY_NAME,
		TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME,
		RTA_DOWNLOAD_DIRECTORY_NAME,
		DYNAMIC_ASSET_CACHE_DIRECTORY_NAME,
		CURATION_CACHE_DIRECTORY_NAME,
		PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME,
		VOICE_NARRATIONS_DIRECTORY_NAME,
		EXTERNAL_APPS_SHARING_DIRECTORY_NAME,
		DOWNLOADED_IMAGE_DIRECTORY_NAME,
		DEFAULT_EXPORT_DIRECTORY_NAME
		}

	/**
	 *	The identifiers used for option flags of the configuration
	 */
	protected enum ConfigurationOptions
		{
		SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT,
		ALLOW_STORY_SAVE,
		SEND_RESULT_ON_PLAYER_DISMISS,
		ALLOW_PUBLISH_TO_CLOUD,
		ALLOW_REALTIMES_SAVE_MENU,
		SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS,
		SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER,
		SAVE_REALTIMES_EXPORTS_TO_VIDEO,
		CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED,
		SCENE_EDITING_ENABLED,
		OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE,
		USER_HAS_TO_ENABLE_SHARING,
		USE_EXTERNAL_NARRATION_FILE_NAMING,
		STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY,
		ENFORCE_ACCOUNT_TYPE_CHECKING,						// whether the SDK enforces AccountType restrictions
		CREATING_ALBUMS_BY_SDK_SPEC,
		DISMISS_PLAYER_ON_CREATED_ALBUM,
		KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP,
		SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER,
		KEEP_TRACK_OF_CASTED_RT_GROUP,
		SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG, 
		SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN,
		VERY_PRIVATE_SHARING,
		SHOULD_DISPLAY_ALBUM_CREATED_TOAST, // should toast be shown when an album is created
		IS_WATERMARK_REMOVAL_PREMIUM_OPTION,
		ARE_FEATURED_TRACKS_PREMIUM_OPTIONS,
		ARE_TRANSITIONS_PREMIUM_OPTIONS,
		ALLOW_SAVE_REALTIMES_AS_VIDEO,
		ALLOW_UPLOAD_TO_CLOUD,
		SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER,
		SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO,
		SHOULD_DISPLAY_KDDI_CONTACT_BUTTONS,
		SHOULD_SHOW_PROFILE_COMPLETION,
		ARE_FILTERS_PREMIUM,
		ARE_ALL_ACCOUNTS_NON_FREE,
		CAN_UNLINK_KDDI_ACCOUNT,
		USER_CAN_CANCEL_PROFILE_COMPLETION,
		SHOULD_OFFER_AUTOBACKUP,
		CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME,
		CAN_SAVE_STORY_TO_LOCAL_DB,							// controls 'save story' action and visibility
		IS_FIRST_AND_LAST_NAME_REQUIRED,
		IS_REAL_STORAGE_ALLOWED,
		SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR,
		IS_WATERMARK_ENABLED,
		DOES_SHARING_REDUCE_CLOUD_STORAGE,
		IS_CHROMECAST_ENABLED
		}

	/**
	 * Constructor
	 *
	 * @param keyPrefix - used to save preferences.  should be unique to a configuration instance
	 */
	protected AppConfig(String keyPrefix)
		{
		// Order matters here. Both maps must exist before loadOptionsAndLocations fills them. The
		// feature arrays below come from overridable factory methods, which run before subclass
		// fields are initialized, so an override should build its array without reading subclass
		// state.
		this.keyPrefix = keyPrefix;
		optionValues = new HashMap<ConfigurationOptions, Boolean>(ConfigurationOptions.values().length);
		locationPaths = new HashMap<StorageLocations, String>(StorageLocations.values().length);
		loadOptionsAndLocations();

		defaultFeatureIds = getDefaultFeatureStrings();
		fullPurchaseFeatureIds = getFullPurchaseFeatureStrings();
		customFeatureIds = getCustomFeatureStrings();
		standardFeatureIds = getStandardFeatureStrings();
		basicFeatureIds = getBasicFeatureStrings();
		freeFeatureIds = getFreeFeatureStrings();
		storyFeatureIds = getStoryFeatureStrings();
		storageFeatureIds = getStorageFeatureStrings();
		cloudFeatureIds = getCloudFeatureStrings();
		limitedFeatureIds = getLimitedFeatureStrings();
		unlimitedFeatureIds = getUnlimitedFeatureStrings();
		}
	//-------------------------------------------------------------------------

	/**
	 *	@return true if the user's account type is FREE
	 */
	public boolean isFreeAccount()
		{
		return (DeviceHelper.getCurrentAccountType() == User.AccountType.FREE);
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the unlimited premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getUnlimitedFeatureStrings()
		{
		return new int[] 
			{
				R.string.purchase_flow_unlimited_cloud_storage,
				R.string.purchase_flow_unlimited_length_realtimes, 
				R.string.purchase_flow_get_all_filters,
				R.string.purchase_flow_full_hd_quality_on_any_device, 
				R.string.purchase_flow_family_accounts_unlimited_for_up_to_4_users
			};
		}
	//-------------------------------------------------------------------------

    /**
	 *	A factory method that by default creates the limited premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getLimitedFeatureStrings()
		{
		return new int[] 
           {	
			   R.string.purchase_flow_25GB_of_storage, R.string.purchase_flow_unlimited_length_realtimes, 
			   R.string.purchase_flow_customize_stories_music_effects, R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------	

	/**
	 *	A factory method that by default creates the cloud storage ids
	 *
	 *	@return an array containing the ids of the cloud storage features
	 */
	protected int[] getCloudFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_25GB_of_cloud_storage_for_your,
			   R.string.purchase_flow_full_hd_quality_on_any_device,
			   R.string.purchase_flow_plus_more_premium_features
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the storage ids
	 *
	 *	@return an array containing the ids of the storage features
	 */
	protected int[] getStorageFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_25GB_of_storage, R.string.purchase_flow_full_hd_on_any_device,
			   R.string.purchase_flow_plus_more_premium_features
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the story ids
	 *
	 *	@return an array containing the ids of the story features
	 */
	protected int[] getStoryFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_25GB_of_cloud_storage_for_your, R.string.purchase_flow_unlimited_length_realtimes,
			   R.string.purchase_flow_customize_stories, R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the free premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getFreeFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_unlimited_cloud_storage,
			   R.string.purchase_flow_unlimited_length_realtimes, 
			   R.string.purchase_flow_get_all_filters,
			   R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------

	protected int[] getBasicFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_unlimited_cloud_storage, R.string.purchase_flow_unlimited_length_realtimes,
			   R.string.purchase_flow_get_all_filters, R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the standard premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getStandardFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_unlimited_cloud_storage, R.string.purchase_flow_unlimited_length_realtimes, 
			   R.string.purchase_flow_get_all_filters, R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the custom premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getCustomFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_25GB_of_cloud_storage_for_your, R.string.purchase_flow_unlimited_length_realtimes,
			   R.string.purchase_flow_customize_stories, R.string.purchase_flow_full_hd_quality_on_any_device
           };
		}
	//-------------------------------------------------------------------------

	/**
	 *	A factory method that by default creates the full purchase premium ids
	 *
	 *	@return an array containing the ids of the premium features
	 */
	protected int[] getFullPurchaseFeatureStrings()
		{
		return new int[] 
           {
			   R.string.purchase_flow_unlimited_cloud_storage, 
			   R.string.purchase_flow_unlimited_length_realtimes, 
			   R.string.purchase_flow_get_all_filters, 
			   R.string.purchase_flow_full_hd_quality_on_any_device, 
			   R.string.purchase_flow_family_accounts_unlimited_for_up_to_4_users
           };
		}
	//-------------------------------------------------------------------------

	/**
	 * A factory method that by default retuns null, this function creates the
	 * feature ID array
	 * 
	 * @return an array containing the ids of the premium features
	 */
	protected int[] getDefaultFeatureStrings()
		{
		return null;
		}
	//-------------------------------------------------------------------------

	protected long computeDefaultDuration()
		{
		long durationMS;

		// 20 seconds for Japan.
		
		if (IMPUtil.isJapanCarrier())
		{
			durationMS = 20000;
		}
		else
		{
			long durationSec = MixpanelTweaks.getFreeStoryDurationLimitSec();

			// Fall back to 30 seconds when the configured limit is below 10 seconds.

			if (durationSec < 10)
			{
				durationSec = 30;
			}

			// Worked numbers: a limit of 5 s is raised to 30 s, giving 30000 ms. A limit of 10 s
			// stays and gives 10000 ms. A limit of 45 s gives 45000 ms. Every result from this
			// method is therefore at least 10000 ms.
			durationMS = durationSec * 1000;
		}

		return durationMS;
		}
	//-------------------------------------------------------------------------

	/**
	 * Sets the value of a configuration option.
	 **/
	protected final synchronized void setOption(ConfigurationOptions u, Boolean v)
		{
		// This is the way to replace a default copied from DefaultConfig. A null value is stored
		// as given and makes a later getOption for that option throw.
		optionValues.put(u, v);
		}
	//-------------------------------------------------------------------------

	protected final synchronized boolean getOption(ConfigurationOptions u)
		{
		// The stored Boolean is unboxed here. Reading an option that was never set, or was set to
		// null, throws NullPointerException. Every option read therefore has to be present,
		// normally through the copy taken from DefaultConfig in loadOptionsAndLocations.
		return optionValues.get(u).booleanValue();
		}
	//-------------------------------------------------------------------------

	protected final synchronized void setLocation(StorageLocations l, String v)
		{
		locationPaths.put(l, v);
		}
	//-------------------------------------------------------------------------

	protected final synchronized String getLocation(StorageLocations l)
		{
		// Returns null for a location that was never set. The directory getters pass that straight
		// to new File(parent, child), which throws NullPointerException for a null child.
		return locationPaths.get(l);
		}
	//-------------------------------------------------------------------------

	protected void loadOptionsAndLocations()
		{
		// This runs inside the AppConfig constructor, before any subclass field initializer or
		// constructor body, so an override cannot rely on subclass fields. DefaultConfig is itself
		// an AppConfig, so constructing it here runs the AppConfig constructor again.
		Map<ConfigurationOptions, Boolean> options = new DefaultConfig().copyOptions();

		for (ConfigurationOptions u : options.keySet())
			{
			// The values come from fresh maps returned by copyOptions and copyLocations. Later
			// setOption or setLocation calls on this instance never change the DefaultConfig
			// values, and the reverse also holds.
			setOption(u, options.get(u));
			}

		Map<StorageLocations, String> locations = new DefaultConfig().copyLocations();

		for (StorageLocations l : locations.keySet())
			{
			setLocation(l, locations.get(l));
			}
		}
	//-------------------------------------------------------------------------

	protected Map<ConfigurationOptions, Boolean> copyOptions()
		{
		return new HashMap<ConfigurationOptions, Boolean>(optionValues);
		}
	//-------------------------------------------------------------------------

	protected Map<StorageLocations, String> copyLocations()
		{
		return new HashMap<StorageLocations, String>(locationPaths);
		}
	//-------------------------------------------------------------------------

	public boolean isGroupAllowed(RealTimesGroup group)
		{
		return true;
		}
	//-------------------------------------------------------------------------

	/**
	 * 
	 * @return string ids of all possible premium features
	 */
	public int[] getFeatureIds()
		{
		// This is null unless a subclass overrides getDefaultFeatureStrings.
		return defaultFeatureIds;
		}
	//-------------------------------------------------------------------------

	public boolean isLineInstalled()
		{
		Intent intent = new Intent();
		intent.setPackage("jp.naver.line.android");
		return IMPUtil.canHandleIntent(intent);
		}
	//-------------------------------------------------------------------------

	public boolean canShareWithUser(User u)
		{
		// u must not be null. Sharing needs both a non-empty token and a linked account.
		return  IMPUtil.isNonEmpty(u.getToken()) && u.isLinked();
		}
	//-------------------------------------------------------------------------

	public String getRecipientAddress(RecipientEntry ent)
		{
		return ent.getDestination();
		}
	//-------------------------------------------------------------------------

	public boolean isDeviceTablet()
		{
		return DeviceClassifier.getInstance().isTablet();
		}
	//-------------------------------------------------------------------------
	
	/**
	 * 
	 * @param instagram
	 * @return name of water mark image
	 */
	public Object getWatermarkImageName(boolean instagram)
		{
            return instagram ? "icn_watermark_encode_instagram.png" : "icn_watermark_encode.png";
		}
	//-------------------------------------------------------------------------

	public int[] getSharingFeatureIds()
		{
		return ShareController.SHARE_ORDER;
		}
	//-------------------------------------------------------------------------

	public int[] getFullPurchaseFeatureIds()
		{
		// Every feature getter returns the array built once in the constructor, not a copy. A
		// caller that writes into it changes it for every later caller.
		return fullPurchaseFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getCustomFeatureIds()
		{
		return customFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getStandardFeatureIds()
		{
		return standardFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getBasicFeatureIds()
		{
		return basicFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getFreeFeatureIds()
		{
		return freeFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getStoryFeatureIds()
		{
		return storyFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getStorageFeatureIds()
		{
		return storageFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getCloudFeatureIds()
		{
		return cloudFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getLimitedFeatureIds()
		{
		return limitedFeatureIds;
		}
	//-------------------------------------------------------------------------

	public int[] getUnlimitedFeatureIds()
		{
		return unlimitedFeatureIds;
		}
	//-------------------------------------------------------------------------
	
	/**
	 * Give deriving classes access to the generated MediaItemUrl and give them a chance to set certain attributes before
	 * being given over for rendering
	 * 
	 * @NOTE empty implementation because the derived appconfig classes might need access
	 * 
	 * @param mediaItem - the MediaItem that the returned links correspond to
     * @param modifiedUrl - the media url associated with the item, relevant for non-gallery items that start out as images
     * @param thumbUrl - the thumbnail url associated with the item, store the image thumbnail for use in export
	 */
	public void onMediaItemUrls(MediaItem mediaItem, URL modifiedUrl, URL thumbUrl) {}

    public long getFixedDuration() { return fixedDuration; }

    /**
	 * Returns the duration when the user is FREE
	 */
	public long getCachedDuration()
		{
		// FIXME: this value could be computed more than once, but that's OK
		if (cachedDuration == 0)
			{
			// Zero marks the value as not yet computed. The base computeDefaultDuration never
			// returns less than 10000, so the value is cached after the first call. An override
			// returning 0 would be recomputed on every call. Once cached, later changes to the
			// tracker limit or the carrier are not picked up.
			cachedDuration = computeDefaultDuration();
			}
		return cachedDuration;
		}
	//-------------------------------------------------------------------------

	/**
	 * Returns the currently active story length limitation for Free users
	 */
	public long getCachedDefaultDuration()
		{
		// FIXME: this value could be computed more than once, but that's OK
		if (cachedDefaultDuration == 0)
			{
            // Unlike getCachedDuration, this ignores the tracker setting. It gives 20000 on a
            // Japanese carrier and 30000 otherwise.
            cachedDefaultDuration = (IMPUtil.isJapanCarrier()) ? 20000 : 30000;
			}
		return cachedDefaultDuration;
		}
	//-------------------------------------------------------------------------

            public String getNullString()
            {
                return null;
            }
            
	public URL getPostrollVideoUrl()
		{
		URL url;

		String currentLocale = Locale.getDefault().getLanguage();

		// Only the language code is compared, so every English locale, for example en_GB, gets the
		// plain file. All other languages get the _loc file.
		if ("en".equals(currentLocale) == true)
			{
			url = new URL("asset://video?p=rt_postroll_v2.mp4");
			}
		else
			{
			url = new URL("asset://video?p=rt_postroll_v2_loc.mp4");
			}

		return url;
		}
	//-------------------------------------------------------------------------

            public String getEmptyString()
            {
                return "";
            }
            
	public int getPurchasedStoryTitleId()
		{
		return R.string.purchased_story;
		}
	//-------------------------------------------------------------------------

	public int getEnforcePurchaseTitleId()
		{
		return R.string.enforce_purchase_title;
		}
	//-------------------------------------------------------------------------

	public void runDirectly(Runnable runnable)
		{
		// Unlike runIfPresent, a null runnable throws NullPointerException here.
		runnable.run();
		}
	//-------------------------------------------------------------------------

	public boolean isViewEnabled(View view)
		{
		return false;
		}
	//-------------------------------------------------------------------------

	public String getStorySavedMessage()
		{
		return AppContext.getInstance().getResources().getString(R.string.story_saved);
		}
	//-------------------------------------------------------------------------

	public String getCurrentUserName()
		{
		return DeviceHelper.getCurrentUserLabel();
		}
	//-------------------------------------------------------------------------

	public boolean isMediaItemAllowed(MediaItem item)
		{
		return true;
		}
	//-------------------------------------------------------------------------
	
	public boolean shouldEnforcePlaybackDuration(RealTimesGroup g)
		{
		// This implementation does not use the group argument; the result depends only on the
		// option.
		return getOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG);
		}
		
	//-------------------------------------------------------------------------
	
    public boolean isCurrentUserFree()
        {
		User user = null;
		Device device;

		// the user of device 8, if that device is known
		if (DeviceManager.getInstance() != null)
			{
			device = DeviceManager.getInstance().getFirstDeviceWithFlags(8);
			}
		else
			{
			device = null;
			}

		if (device != null)
			{
			user = device.getUser();
			}

		// The result is false when there is no DeviceManager, no device 8, or no user on it. Only
		// a present user that reports isFree gives true.
		return user != null && user.isFree();
    	}
    //-------------------------------------------------------------------------
    
    public Object getWatermarkDrawableId()
        {
        return R.drawable.icn_watermark;
    	}
    //-------------------------------------------------------------------------

    public boolean doesSharingReduceCloudStorage()
		{
		return getOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE);
		}

    public boolean canShowShareViewMessageFrame()
        {
        return getOption(ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME);
    	}
    //-------------------------------------------------------------------------
    
    public boolean isVeryPrivateSharing()
	    {
	    return getOption(ConfigurationOptions.VERY_PRIVATE_SHARING);
		}
	//-------------------------------------------------------------------------

    public boolean areTransitionsPremium()
	    {
	    return getOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS);
		}
	//-------------------------------------------------------------------------

    /**
     * @return true if the user can cancel the profile completion flow
     */
    public boolean canUserCancelProfileCompletion()
    {
        return getOption(ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION);
    }
    //-------------------------------------------------------------------------

    public boolean canUnlinkCarrierAccount()
    {
        return getOption(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT);
    }

    public boolean areAllAccountsNonFree()
    {
        return getOption(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE);
    }

    public boolean areFiltersPremium()
    {
        return getOption(ConfigurationOptions.ARE_FILTERS_PREMIUM);
    }

	//-------------------------------------------------------------------------

    public boolean shouldMatchAddressBook()
    {
        return getOption(ConfigurationOptions.SHOULD_MATCH_ADDRESS_BOOK_AGAINST_CONTACTS_INFO);
	}
    //-------------------------------------------------------------------------
    
    public boolean shouldRegisterContactManagerObserver()
        {
        return getOption(ConfigurationOptions.SHOULD_REGISTER_CONTACT_MANAGER_OBSERVER);
    	}
    //-------------------------------------------------------------------------
    
	/**
	 * @return whether featured tracks are premium options
	 */

	public boolean areFeaturedTracksPremium()
		{
		return getOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS);
		}

	//-------------------------------------------------------------------------

	public boolean isWatermarkRemovalPremium()
		{
		return getOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION);
		}
	//-------------------------------------------------------------------------

	public boolean shouldShowContextInPlayer()
		{
		return getOption(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN);
		}
	//-------------------------------------------------------------------------

	public boolean keepTrackOfInitiallyResolvedGroup()
		{
		return getOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP);
		}
	//-------------------------------------------------------------------------

	public boolean canCreateAlbumsBySdkSpec()
		{
		return getOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC);
		}
	//-------------------------------------------------------------------------

	public boolean isAccountTypeCheckingEnforced()
		{
		return getOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING);
		}
	//-------------------------------------------------------------------------

	public boolean usesExternalNarrationFileNaming()
		{
		return getOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING);
		}
	//-------------------------------------------------------------------------

	public boolean isSharingEnabledByUser()
		{
		// This returns USER_HAS_TO_ENABLE_SHARING. True means sharing needs the confirmation
		// recorded by confirmSharing.
		return getOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING);
		}
	//-------------------------------------------------------------------------

	public boolean overridesUnknownToFreeAccount()
		{
		return getOption(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE);
		}
	//-------------------------------------------------------------------------

	public boolean isContentFilterAddMoreEnabled()
		{
		return getOption(ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED);
		}
	//-------------------------------------------------------------------------

	public boolean canSaveRealTimesExportsToVideo()
		{
		return getOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO);
		}
	//-------------------------------------------------------------------------
	
	/**
	 * @return true if the SDK prompts the user to update when a premium option is triggered, false otherwise.
	 */
	
	public boolean showsUpdatePromptOnPremiumTrigger()
		{
		return getOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER);
		}

	//-------------------------------------------------------------------------

	/**
	 * @return true if the SDK displays a save dialog when the user presses the back key, false otherwise.
	 */

	public boolean showsSaveDialogOnBackKey()
		{
		return getOption(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS);
		}

	//-------------------------------------------------------------------------

	public boolean allowsRealTimesSaveMenu()
		{
		return getOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU);
		}
	//-------------------------------------------------------------------------

	public boolean sendsResultOnPlayerDismiss()
		{
		return getOption(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS);
		}
	//-------------------------------------------------------------------------

	public boolean shouldQuitAppFromVideoPresenter()
		{
		return getOption(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER);
		}
	//-------------------------------------------------------------------------

	public boolean shouldReturnResultOnNewIntent()
		{
		return getOption(ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT);
		}
	//-------------------------------------------------------------------------

	public boolean keepTrackOfCastedGroup()
		{
		return getOption(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP);
		}
	//-------------------------------------------------------------------------

	public boolean canSaveStoryToLocalDb()
		{
		return getOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB);
		}
	//-------------------------------------------------------------------------

	public boolean shouldTerminateOnSdkError()
		{
		return getOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR);
		}
	//-------------------------------------------------------------------------

	public boolean isChromecastEnabled()
		{
		return getOption(ConfigurationOptions.IS_CHROMECAST_ENABLED);
		}
	//-------------------------------------------------------------------------

	/**
	 * Sets the sharing confirmation flag.
	 */

	public void confirmSharing()
		{
		if (isSharingEnabledByUser() == true)
			{
			// The key is keyPrefix followed by SharingConfirmed; for example, prefix "abc" gives
			// "abcSharingConfirmed". This is why the prefix has to be unique per configuration.
			// When the option is off, nothing is written.
			String key = String.format("%sSharingConfirmed", keyPrefix);
			putBoolean(key, true);
			}
		}
	//-------------------------------------------------------------------------

	public boolean isSharingConfirmed()
		{
		boolean confirmed = true;

		// When USER_HAS_TO_ENABLE_SHARING is off, sharing counts as confirmed without reading the
		// preference. When it is on, the result stays false until confirmSharing has run for this
		// prefix.
		if (isSharingEnabledByUser() == true)
			{
			String key = String.format("%sSharingConfirmed", keyPrefix);
			confirmed = getBoolean(key, false);
			}

		return confirmed;
		}
	//-------------------------------------------------------------------------

	/**
	 * @return whether the user's entitlement has been revoked on our system
	 */

	public static boolean isUnlimitedEntitlementRevoked()
		{
		// The static preference keys carry no keyPrefix, so every configuration reads and writes
		// the same value.
		String key = "unlimited_entitlement_revoked";

		return getBoolean(key, false);
		}
	//-------------------------------------------------------------------------

	public static boolean didUserLoginInServiceMode()
		{
		return getBoolean("user_performed_login_while_in_service_mode", false);
		}
	//-------------------------------------------------------------------------
	
	/**
	 * Adds an external identifier (unique user ID on the caller app) for the current user.
	 * 
	 * @param partnerId - identifier for the user on the app
	 * or empty if not present
	 */
	
	public static void addExternalUserIdentifier(String partnerId)
		{
		// Ids rejected by DeviceHelper.isNotEmpty leave the stored list untouched.
		if (DeviceHelper.isNotEmpty(partnerId) == true)
			{
			Set<String> identifiers = getExternalUserIdentifiers();

			if (identifiers.size() == 0)
				{
				putString("PublicSDK.External_User_Identifiers", partnerId);
				}
			else
				{
				// The whole list is rewritten: the existing ids in set iteration order, then the
				// new id. For example, stored "a,b" plus "c" gives "a,b,c" or "b,a,c". The new id
				// is appended even if it is already stored; the repeat disappears when read back
				// as a set. An id containing a comma is read back as several ids.
				StringBuilder sb = new StringBuilder();

				for (String id : identifiers)
					{
					sb.append(id).append(",");
					}

				partnerId = sb.append(partnerId).toString();
				putString("PublicSDK.External_User_Identifiers", partnerId);
				}
			}
		}
	//-------------------------------------------------------------------------
	
	/**
	 * Retrieves the external user identifiers (unique user IDs on the caller app)
	 * stored for the current user.
	 * 
	 * @return a set, which may be empty, that represents all unique partner ids ever submitted
	 * for the current user on this device
	 */
	
	public static Set<String> getExternalUserIdentifiers()
		{
		String identifiers = getString("PublicSDK.External_User_Identifiers", "");
		// An empty string must map to an empty set, because "".split(",") yields one empty element
		// that would count as an identifier. The set also collapses duplicates, so an id stored
		// twice is returned once.
		return ("".equals(identifiers) ? new HashSet<String>() : new HashSet<String>(Arrays.asList(identifiers.split(","))));
		}
	//-------------------------------------------------------------------------
	
		/**
	 * Stores the log level chosen for a TagLogger tag, so that it survives a restart.
	 */
	public static void setTagLevel(String tag, int level)
		{
		putLong("TagLogger.level." + tag, level);
		}
	//-------------------------------------------------------------------------

	/**
	 * The stored log level of a TagLogger tag, or defaultLevel when none was stored.
	 */
	public static long getTagLevel(String tag, int defaultLevel)
		{
		return getLong("TagLogger.level." + tag, defaultLevel);
		}
	//-------------------------------------------------------------------------

/**
	 * @return - the MDN passed in by the calling app that needs
	 * to get aliased to our guid
	 */
	
	public static String getCallerMdn()
		{
		return getString("SDK_Caller.Verizon.MDN", null); 
		}
	//-------------------------------------------------------------------------
	
	/**
	 * @return true if the MDN passed in by the calling app has been aliased to our guid
	 */
	
	public static boolean hasCallerMdnBeenAliased()
		{
		return getBoolean("SDK_Caller.Verizon.MDN.has_been_aliased_to_guid", false);
		}
	//-------------------------------------------------------------------------

	/**
	 * Records that the MDN passed in by the calling app has been aliased to our guid.
	 */
	public static void markCallerMdnAliased()
		{
		putBoolean("SDK_Caller.Verizon.MDN.has_been_aliased_to_guid", true);
		}
	//-------------------------------------------------------------------------
	
	/**
	 * Allow the SDK client to verify if the current instance of the content player 
	 * has been invoked by the device with the given partner_id.
	 * 
	 * Note: This method is meaningless if there is no RealTimesContentPlayer instance in the view hierarchy.
	 * 
	 * @return true if the current instance has been invoked by any device with the given partner id.
	 */
	
	public static boolean isSdkCallerMarked(String partnerId)
		{
		// String.format turns a null partnerId into "SDK_Caller_null", so a null id checks one
		// shared key.
		String key = String.format("SDK_Caller_%s", partnerId);
		boolean flag = getBoolean(key, false);

		return flag;
		}
	//-------------------------------------------------------------------------

	/**
	 * Allows the SDK client to Mark this instance of RealTimes' content player as
	 * having been created by the device identified by its partner id.
	 * 
	 *  Note: This method is meaningless if there is no RealTimesContentPlayer instance in the view hierarchy.
	 *  
	 * @param partnerId
	 */
	public static void markSdkCaller(String partnerId)
		{
		// This must build the same key as isSdkCallerMarked, or a mark made here is never found
		// there.
		String key = String.format("SDK_Caller_%s", partnerId);
		putBoolean(key, true);
		}
	//-------------------------------------------------------------------------
	
	/**
	 * Call this to show the presenter for the RealTimesGroup.
	 * 
	 * @param g - an up-to-date RealTimesGroup item
	 * @param listener - the presenter page set on the controller
	 * 
	 * @return always true
	 */
	
	public boolean showPresenterForGroup(RealTimesGroup g, final RealTimesPresenterPage listener)
		{
		boolean success = true;

		// The premium flag is set before either branch, so both the reload path and the save path
		// work on a group flagged as premium.
		g.setPremiumFlag(true);
		MediaActionViewController controller = new MediaActionViewController();
		controller.setShowToastOnComplete(false);
		controller.setListener(listener);
		
		// A saved group is reloaded into the controller and the action is performed directly. An
		// unsaved group goes through saveAsStory, with the same controller passed along.
		if (g.isSavedRealTimesGroup() == true)
			{
			controller.reloadSelection(new Selection(g), null);
			controller.performAction(37);
			}
		else
			{
            ActionManager.getInstance().saveAsStory(g, g.getTitle(), controller);
			}
			
		// success is never changed, so the result is true whichever branch ran.
		return success;
		}
	//-------------------------------------------------------------------------

	/**
	 * 
	 * @return whether a free user uses a group that has premium options or the premium flag set
	 */
	
	public boolean isNonFreeGroupForFreeUser(RealTimesGroup g)
		{
            // Only the FREE account type counts. For any other account type the result is false
            // without looking at the group.
            return  DeviceHelper.getCurrentAccountType() == User.AccountType.FREE
                    && (g.hasNonFreeOptionsSet() || g.getPremiumFlag());
    	}
    //-------------------------------------------------------------------------
    
    /**
	 * Displays the information popup shown before the user saves a premium story.
	 * 
	 * @param handler - receives the result of the popup
	 */
	
	public void showSaveConfirmation(ViewController.PresentationCompletionHandler handler)
		{
		Activity activity = AppContext.getInstance().getActivity();
		Resources resources = activity.getResources();
		// The duration text is formatted on every call. It needs a current activity in AppContext,
		// whose resources supply the message.
		String maxDuration = Theme.formatConfiguredDurationSeconds();

		String message = resources.getString(R.string.premium_story_save_as_info_2, maxDuration);

		AlertDialogController.showListAlertMixed(R.string.purchased_story, message, R.string.text_continue, R.string.cancel, null, handler);
		}
	//-------------------------------------------------------------------------

	/**
	 * Displays the information popup shown before the user shares a premium story.
	 * 
	 * @param handler - receives the result of the popup
	 */
	
	public void showShareConfirmation(ViewController.PresentationCompletionHandler handler)
		{
		AlertDialogController.showListAlertRes(R.string.purchased_story, R.string.premium_story_share_info, R.string.ok, R.string.cancel, null, handler);
		}
	//-------------------------------------------------------------------------

	public void onStart()
		{
		}
	//-------------------------------------------------------------------------

	/**
	 * In-app offers are not allowed when the SDK was invoked by the partner
	 * identified by ParentPartnerId.Verizon.
	 */

	public boolean isOfferAllowed(Offer[] offers)
		{
		boolean result = true;

		// Offers are inspected only when the Verizon partner has been marked as caller; otherwise
		// the result is true without looking at the array. When the caller is marked, a single
		// in-app offer rejects the whole array, an empty array is allowed, and a null array throws
		// NullPointerException.
		if (isSdkCallerMarked(IMPUtil.ParentPartnerId.Verizon.toString()) == true)
			{
			for (Offer offer : offers)
				{
				if (offer.getType() == Offer.IN_APP_TYPE)
					{
					result = false;
					break;
					}
				}
			}

		return result;
		}
	//-------------------------------------------------------------------------

	public JSONObject getCarrierInfo()
		{
		TelephonyManager manager = (TelephonyManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject carrierInfo = null;

		// Without a ready SIM, no carrier fields are read and null is returned.
		if (manager.getSimState() == TelephonyManager.SIM_STATE_READY)
			{
			carrierInfo = new JSONObject();

			try
				{
				carrierInfo.put("carrier_name", IMPUtil.getSimOperatorName());
				carrierInfo.put("mcc", IMPUtil.getCarrierMcc());
				carrierInfo.put("mnc", IMPUtil.getCarrierMnc());
				}
			catch (JSONException e)
				{
				// A failed put discards the partly filled object, so callers get either all three
				// fields or null.
				carrierInfo = null;
				TagLogger.debug("RP-CarrierInfo", "Carrier info JSON could not be filled");
				}
			}

		return carrierInfo;
		}
	//-------------------------------------------------------------------------

	public boolean isWatermarkEnabled()
		{
		return getOption(ConfigurationOptions.IS_WATERMARK_ENABLED);
		}
	//-------------------------------------------------------------------------

	public boolean isParticipantPresent(ShareParticipant participant)
		{
		return (participant != null);
		}
	//-------------------------------------------------------------------------

	public int getOne()
		{
		return 1;
		}
	//-------------------------------------------------------------------------

	public boolean isFirstAndLastNameRequired()
		{
		return getOption(ConfigurationOptions.IS_FIRST_AND_LAST_NAME_REQUIRED);
		}
	//-------------------------------------------------------------------------

	public boolean isRealStorageAllowed()
		{
		return getOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED);
		}
	//-------------------------------------------------------------------------

	public abstract boolean isEntitlementRequired();
	//-------------------------------------------------------------------------

	/**
	 * Starts the purchase of the premium monthly offer.
	 *
	 * @param purchaseListener the listener for the purchase call
	 *
	 */
	public void applyPurchaseOffer(PurchaseFlow.PurchaseListener purchaseListener)
		{
		GooglePlayPurchaseFlow purchaseFlow = GooglePlayPurchaseFlow.getInstance();
		purchaseFlow.startPurchase(purchaseFlow.getPremiumMonthlyOffer(), purchaseListener);
		}
	//-------------------------------------------------------------------------

	/**
	 * Gets the product name of the premium monthly offer.
	 */
	public String getPurchaseProductName()
		{
            GooglePlayPurchaseFlow purchaseFlow = GooglePlayPurchaseFlow.getInstance();
		return purchaseFlow.getPremiumMonthlyOffer().getSku();
		}
	//-------------------------------------------------------------------------

	/**
	 * Returns the name of the supported product.
	 */
	public abstract String getProductName();
	//-------------------------------------------------------------------------

	public abstract boolean isSupportedAccount();
	//-------------------------------------------------------------------------

	public abstract boolean isStorageSupported();
	//-------------------------------------------------------------------------

	/**
	 * Gets a list of sample audio URLs useful for the media picker
	 */
	public ArrayList<String> getSampleAudioUrls()
		{
            // The four sample lists each hold a single entry and line up by position. A new list
            // is built on every call, so callers may modify it.
            ArrayList<String> audioUrls = new ArrayList<String>();

            audioUrls.add("asset://audio?p=rt_breakfast_ukulele.m4a");

            return audioUrls;
		}
	//-------------------------------------------------------------------------

	/**
	 * Gets some sample track titles useful in the media picker
	 */
	public List<String> getSampleTrackTitles()
		{
            List<String> audioTitles = new ArrayList<String>();

            audioTitles.add("Breakfast Ukulele");

            return audioTitles;
		}
	//-------------------------------------------------------------------------

	/**
	 * Gets some sample artist names useful in the media picker
	 */
	public List<String> getSampleArtists()
		{
            List<String> audioArtists = new ArrayList<String>();

            audioArtists.add("Cuttlefish Music");

            return audioArtists;
		}
	//-------------------------------------------------------------------------

	/**
	 * Gets some sample artwork for useful in the media picker
	 */
	public List<Integer> getSampleArtworkIds()
		{
            List<Integer> audioArtworks = new ArrayList<Integer>();

            audioArtworks.add(Integer.valueOf(R.drawable.artwork_breakfast_ukulele));

            return audioArtworks;
		}
	//-------------------------------------------------------------------------

	/**
	 * @return true if the sample track is enabled 
	 */
	public boolean isSampleEnabled()
		{
		return false;
		}
	//-------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------
	// What the player's screens may offer; a partner configuration turns them off.

	public boolean isOptionT() { return true; }

	public boolean isEditEnabled() { return true; }

	public boolean isMenuEnabled() { return true; }

	public boolean isShareEnabled() { return true; }

	public boolean isSaveEnabled() { return true; }

	public boolean isSaveOverwriteEnabled() { return true; }

	public boolean isSaveRetryEnabled() { return true; }

	public boolean isEditScenesEnabled() { return true; }

	public boolean isThemeOptionsEnabled() { return true; }

	public boolean isCoachmarkEnabled() { return true; }

	public boolean isWatermarkClickable() { return isWatermarkEnabled(); }

	public boolean isFilterContentAllowed() { return true; }

	public boolean isFilterMusicAllowed() { return true; }

	public boolean isConfigAllowed() { return true; }

	public boolean isTitleAllowed() { return true; }

	public boolean isConfigButtonsVisible() { return true; }

	public boolean isSharePickerEnabled() { return true; }

	public boolean isTwitterEnabled() { return true; }

	public boolean isProfileOptInEnabled() { return true; }

	public boolean isPremiumEnabled() { return true; }

	public boolean isPremiumEnforced() { return isEntitlementRequired(); }

	public boolean isReshareOwnerOnly() { return false; }

	public boolean shouldShowPreparationSpinner() { return true; }

	public boolean isPartnerInfoDisabled() { return getPartnerId() == null; }

	public boolean isUserAllowed(User user) { return user != null; }

	/** the share options in the order the share screen lists them (ShareOption types) */
	public int[] getShareOrder() { return new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10 }; }

	/** the surface an export previews onto; none unless a partner shows one */
	public Object getPreviewTarget(boolean showProgressUi) { return null; }

	/** factor applied to network timeouts */
	public int getTimeoutMultiplier() { return 1; }

	/** the partner the player runs for: the configuration's product name */
	public String getPartner() { return getProductName(); }

	/** the partner id the SDK caller was marked with, if any */
	public String getPartnerId()
		{
		Set<String> ids = getExternalUserIdentifiers();
		return ids == null || ids.isEmpty() ? null : ids.iterator().next();
		}

	public static boolean isServerPlanEnabled() { return false; }

	public void onPremiumFlagCleared()
		{
		TagLogger.debug("RP-Config", "premium flag cleared");
		}

	public String getAppCachePath() { return AppContext.getInstance().getApplicationContext().getCacheDir().getPath(); }

	public String getAppDataPath() { return AppContext.getInstance().getApplicationContext().getFilesDir().getParent(); }

	public String getAppTempPath() { return getCacheDirectory(AppContext.getInstance().getApplicationContext(), false).getPath() + "/tmp"; }

	/** a user who is not signed in is told that an upgrade needs the cloud account first */
	public void showUpgradeFlow(Activity activity, ViewController.PresentationCompletionHandler handler)
		{
		AlertDialogController.showSingleButtonAlertRes(R.string.upgrade, R.string.purchase_flow_to_upgrade_your_account, R.string.ok, handler);
		}

	/** asks the user to sign in before going on */
	public void presentSignIn(Activity activity, ViewController.PresentationCompletionHandler handler)
		{
		showPrompt(activity, handler);
		}

	/** the sign-in prompt: an alert whose answer goes to the handler */
	public void showPrompt(Activity activity, ViewController.PresentationCompletionHandler handler)
		{
		AlertDialogController.showSingleButtonAlertRes(R.string.cloud_signin, R.string.sharing_disabled_not_signed_in, R.string.ok, handler);
		}
}
