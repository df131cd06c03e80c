/*
 * Shared configuration that layers a fixed set of option values over the superclass defaults,
 * limits playable media to videos, and takes several answers from the PlayerInvocationManager
 * singleton. The constructor reads the auto-play option once into enabledFlag, which
 * isEntitlementRequired later returns. copyOptionsFrom merges another config into this one: each
 * flag can only be moved toward one fixed value and never back, each duration keeps the larger
 * value, and every feature id list is taken over. PartnerStandaloneConfig runs this class's
 * loadOptionsAndLocations before its own overrides.
 */
package com.altarel.IMP.configuration;

import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.RealTimesSDK.R;

import java.io.File;

/**
 * 
 * Base config setting
 * 
 */
public abstract class BaseConfig extends AppConfig {
	public BaseConfig(final String name) {
		super(name);
		
		// The option is read only once, here, so later changes to it never reach
		// isEntitlementRequired. A missing (null) option counts as true, and the cast needs any
		// stored value to be a Boolean, otherwise it throws ClassCastException.
		final PlayerInvocationManager manager = PlayerInvocationManager.getInstance();
		Boolean enabledFlag = (Boolean)manager.getOption("option_story_auto_play_mode");
		this.enabledFlag = enabledFlag == null ? true : enabledFlag.booleanValue();
	}

    // takes over the other config's premium settings, the larger durations and its feature ids
    public void copyOptionsFrom(AppConfig otherConfig) {
		// Flags move only one way. Flags that are set to true (all accounts non-free, very private
		// sharing, update prompt) are turned on when the other config has them on. The premium
		// flags are cleared when the other config has them off. In every other case this config
		// keeps its own value.
		if (otherConfig.areAllAccountsNonFree()) {
			setOption(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE, true);
		}

		if (!otherConfig.isWatermarkRemovalPremium()) {
			setOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION, false);
		}
		
		if (otherConfig.isVeryPrivateSharing()) {
			setOption(ConfigurationOptions.VERY_PRIVATE_SHARING, true);
		}
		
		if (!otherConfig.areTransitionsPremium()) {
			setOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS, false);
		}
		
		if (!otherConfig.areFiltersPremium()) {
			setOption(ConfigurationOptions.ARE_FILTERS_PREMIUM, false);
		}
		
		if (!otherConfig.areFeaturedTracksPremium()) {
			setOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS, false);
		}
		
		if (otherConfig.showsUpdatePromptOnPremiumTrigger()) {
			setOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER, true);
		}

		// Each duration ends up as the larger of the two. For example, own 30 with other 45 gives
		// 45, while own 30 with other 20 keeps 30.
		cachedDuration = getCachedDuration() < otherConfig.getCachedDuration() ? otherConfig.getCachedDuration() : cachedDuration;

		cachedDefaultDuration = getCachedDefaultDuration() < otherConfig.getCachedDefaultDuration() ? otherConfig.getCachedDefaultDuration() : cachedDefaultDuration;

		fixedDuration = getFixedDuration() < otherConfig.getFixedDuration() ? otherConfig.getFixedDuration() : fixedDuration;

		// Every feature id list is replaced unconditionally with what the other config's getter
		// returns, whatever this config held before.
		defaultFeatureIds = otherConfig.getFeatureIds();
		fullPurchaseFeatureIds = otherConfig.getFullPurchaseFeatureIds();
		customFeatureIds = otherConfig.getCustomFeatureIds();
		standardFeatureIds = otherConfig.getStandardFeatureIds();
		basicFeatureIds = otherConfig.getBasicFeatureIds();

		freeFeatureIds = otherConfig.getFreeFeatureIds();
		storyFeatureIds = otherConfig.getStoryFeatureIds();
		storageFeatureIds = otherConfig.getStorageFeatureIds();
		cloudFeatureIds = otherConfig.getCloudFeatureIds();
		limitedFeatureIds = otherConfig.getLimitedFeatureIds();
		unlimitedFeatureIds = otherConfig.getUnlimitedFeatureIds();
	}
	
	@Override
	protected void loadOptionsAndLocations() {
		// Superclass options load first, so for any key set both there and here, the value below
		// is the later write.
		super.loadOptionsAndLocations();
		setOption(ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT, true);
		setOption(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS, true);
		setOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU, false);
		setOption(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS, false);
		setOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER, false);
		setOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO, true);
		setOption(ConfigurationOptions.CONTENT_FILTER_ADD_MORE_BUTTON_ENABLED, false);
		setOption(ConfigurationOptions.SCENE_EDITING_ENABLED, false);
		setOption(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE, true);
		setOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, true);
		setOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING, true);
		setOption(ConfigurationOptions.STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY, true);
		setOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING, true);
		setOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC, true);
		setOption(ConfigurationOptions.DISMISS_PLAYER_ON_CREATED_ALBUM, true);
		setOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP, true);
		setOption(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER, true);
		setOption(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP, true);
		setOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG, false);
		setOption(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN, true);
	}
	
	@Override
	public boolean isMediaItemAllowed(MediaItem item) {
		// An item qualifies only when it is both a video and local, so a remote video or a local
		// non-video item is rejected.
		return item.isVideo() && item.isLocal();
	}
	
	@Override
	public boolean isGroupAllowed(RealTimesGroup group) {
		// A group qualifies when at least one item is a video, and the loop stops at the first
		// one. An empty group yields false.
		boolean allowed = false;
		for (MediaItem item : group.getItems()) {
			if (item.isVideo()) {
				allowed = true;
				break;
			}
		}
		
		return allowed;
	}

    @Override
    public String getCurrentUserName() {
    	// The account label wins. Only a null label falls back to the caller MDN, so an empty
    	// label is returned as it is.
    	String userName = AccountManager2.getCurrentUserLabel();
    	if (userName == null) {
    		userName = getCallerMdn();
    	}
    	
    	return userName;
    }
    
    @Override
	public File getVoiceNarrationsDirectory(boolean createIfAbsent) {
		PlayerInvocationManager manager = PlayerInvocationManager.getInstance();
    	// The directory comes straight from the invocation option under this key, and the cast
    	// needs the stored value to be a File or null.
    	return (File)manager.getOption("option_story_media_directory");
	}
	
	@Override
	public int getPurchasedStoryTitleId() {
		return R.string.expired_premium_story_title;
	}

	@Override
	public int getEnforcePurchaseTitleId() {
		return R.string.expired_premium_story_body;
	}
	
	@Override
	public String getStorySavedMessage() {
		return AppContext.getInstance().getResources().getString(R.string.story_saved_on_device);
	}
	
	@Override
	public boolean shouldEnforcePlaybackDuration(RealTimesGroup group) {
		// Returns true when the option is on or the group is ad hoc. Because
		// loadOptionsAndLocations sets the option to false, only ad hoc groups trigger it unless
		// the option is changed later.
		return getOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG) || group.isAdHocRtGroup();
	}
	
	@Override
	public boolean isEntitlementRequired() {
		return enabledFlag;
	}
}
