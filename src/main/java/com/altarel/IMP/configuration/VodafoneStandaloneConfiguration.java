/*
 * Sets up the SDK for a standalone build of a second carrier partner with most features turned
 * off. The base options are loaded and then overridden, and the listed option checks return false.
 * No group is allowed, offers are refused, and presenting a group does nothing. Media URLs go
 * through the generic remote device builder instead of a partner one. A bundled postroll video and
 * popup are supplied, and the popup's confirm action opens the installed player or starts the
 * player session's view intent, depending on whether the player was installed when the popup was
 * built.
 */
package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.altarel.IMP.activity.gallery.PostrollPopupInfo;
import com.altarel.IMP.activity.gallery.RealTimesPresenterPage;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.PlayerInvocationManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration object for Vodafone Standalone.
 */
public class VodafoneStandaloneConfiguration extends BaseConfig {

    public VodafoneStandaloneConfiguration() {
        super("Vodafone_Standalone");
    }

    @Override
    protected void loadOptionsAndLocations() {
        super.loadOptionsAndLocations();

        // Base options load first, so these false values override the base settings for the same
        // keys.
        setOption(AppConfig.ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, false);
        setOption(AppConfig.ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, false);
        setOption(AppConfig.ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, false);
        setOption(AppConfig.ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR,false);
        setOption(AppConfig.ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE,false);
        setOption(AppConfig.ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING,false);
        setOption(AppConfig.ConfigurationOptions.IS_CHROMECAST_ENABLED, false);

        // These are relative names. The two directory getters below resolve theirs under the
        // internal files directory.
        setLocation(AppConfig.StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cached_assets");
        setLocation(AppConfig.StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "RTSDK/transient_cache");
        setLocation(AppConfig.StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "RTSDK/FeaturedTrackDownloads");
        setLocation(AppConfig.StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cache_dir_dynamic_assets");
        setLocation(AppConfig.StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "RTSDK/curation");
        setLocation(AppConfig.StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "RTSDK/images");
        setLocation(AppConfig.StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RTSDK/Narrations/");
        setLocation(AppConfig.StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RTSDK/Sharing/");
        setLocation(AppConfig.StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RTSDK/Images/");
        setLocation(AppConfig.StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RTSDK/Uploads");
    }

    /**
     * Each of the option checks from here to isOptionT returns a fixed false, whatever the state.
     */
    @Override
    public boolean isOptionP() {
        return false;
    }

    @Override
    public boolean isOptionO() {
        return false;
    }

    /**
     * Every group is refused, whatever its content.
     */
    @Override
    public boolean isGroupAllowed(RealTimesGroup group) {
        return false;
    }

    @Override
    public boolean isOptionG() {
        return false;
    }

    @Override
    public boolean isOptionF() {
        return false;
    }

    @Override
    public boolean isOptionH() {
        return false;
    }

    @Override
    public boolean isOptionI() {
        return false;
    }

    @Override
    public boolean isOptionK() {
        return false;
    }

    @Override
    public boolean isOptionJ() {
        return false;
    }

    @Override
    public boolean isOptionL() {
        return false;
    }

    @Override
    public boolean isOptionM() {
        return false;
    }

    @Override
    public boolean isOptionT() {
        return false;
    }

    @Override
    public String getProductName() {
        return "Vodafone_Standalone";
    }

    @Override
    public String getEmptyString() {
        return EventTracker.Partner.VODAFONE_STANDALONE.getName();
    }

    @Override
    public boolean showPresenterForGroup(final RealTimesGroup group, final RealTimesPresenterPage page) {
        // Does nothing and returns false, and it leaves the group's premium flag as it was, unlike
        // the partner configurations, which set it.
        return false;
    }

    @Override
    public boolean isNonFreeGroupForFreeUser(RealTimesGroup group) {
        // Only the premium flag decides. Nothing in this class sets it, so the result depends on
        // how the group was built elsewhere.
        return group.getPremiumFlag();
    }

    @Override
    public boolean isOfferAllowed(Offer[] offer) {
        // Refuses every offer array, including an empty one.
        return false;
    }

    @Override
    public int getOne() {
        return 2;
    }

    @Override
    public ArrayList<String> getSampleAudioUrls() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("asset://audio?p=" + "rt_breakfast_ukulele.m4a");
        return list;
    }

    @Override
    public List<String> getSampleTrackTitles() {
        List<String> list = new ArrayList<String>();
        list.add("Breakfast Ukulele");
        return list;
    }

    @Override
    public List<String> getSampleArtists() {
        List<String> list = new ArrayList<>();
        list.add("Cuttlefish Music");
        return list;
    }

    @Override
    public List<Integer> getSampleArtworkIds() {
        List<Integer> list = new ArrayList<>();
        list.add(R.drawable.artwork_breakfast_ukulele);
        return list;
    }

    /**
     * Gets the postroll video url.
     *
     * @return the postroll video url
     */
    @Override
    public URL getPostrollVideoUrl() {
        // A new URL object pointing at a bundled video asset is returned on each call.
        return new URL("asset://video?p=rt_postroll_vf.mp4");
    }

    @Override
    public PostrollPopupInfo getPopupInfo(final Context context) {

        Resources resources = context.getResources();
        // Checked once while the info is built. The confirm runnable reuses this captured value,
        // so installing or removing the player afterwards does not change which intent fires.
        final boolean installed = StoryPlayer.isPlayerInstalled(context);

        String title = resources.getString(R.string.vf_postroll_title);
        String message;

        if (installed) {
            message = resources.getString(R.string.vf_postroll_message_installed);
        } else {
            message = resources.getString(R.string.vf_postroll_message_not_install);
        }

        String cancelActionText = resources.getString(R.string.not_now);
        // For example, installed true gives the launch text and the installed message, and false
        // gives the download text and the not-installed message.
        String confirmActionText = resources.getString(installed ? R.string.launch : R.string.action_download);

        return new PostrollPopupInfo()
                .setTitle(title)
                .setMessage(message)
                .setCancelActionText(cancelActionText)
                .setConfirmActionText(confirmActionText)
                .setConfirmActionRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent;
                        if (installed) {
                            PlayerInvocationManager playerSession = PlayerInvocationManager.getInstance();
                            // For an installed player, the permissions intent gets its data set to
                            // the app's link URI. Otherwise the view intent is built from the
                            // captured context.
                            intent = playerSession.createPermissionsIntent();
                            intent.setData(Uri.parse("realtimes://open/default"));
                        } else {
                            PlayerInvocationManager playerSession = PlayerInvocationManager.getInstance();
                            intent = playerSession.createViewIntent(context);
                        }
                        // The context captured when the info was built starts the chosen intent.
                        context.startActivity(intent);
                    }
                });
    }

    @Override
    public Object getWatermarkDrawableId() {
        // The drawable resource id is returned boxed as an Object.
        return R.drawable.icn_watermark_vf;
    }

    @Override
    public void onMediaItemUrls(MediaItem item, URL assetUrl, URL artworkUrl) {
        //Set the base url for the media item.
        item.setAssetUrl(GenericRemoteDevice.buildGenericUrl(assetUrl));

        //Set the base artwork url for the media item.
        if (artworkUrl != null) {
            item.setArtworkUrl(GenericRemoteDevice.buildGenericUrl(artworkUrl));
        }

        // Uses the generic device id, in step with the generic URL builder above, unlike the
        // partner configurations' device id.
        item.setDeviceID("GENERIC_REMOTE_DEV");
    }

    @Override
    public File getDownloadedImageDirectory(boolean allowCreate) {
        // Returns null unless a directory exists at the resolved path after the optional mkdirs. A
        // failed mkdirs or a plain file at the path also gives null.
        File internalStorage = AppContext.getInstance().getFilesDir();

        File directory = new File(internalStorage, getLocation(AppConfig.StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));

        if (allowCreate) {
            directory.mkdirs();
        }

        if (!directory.isDirectory()) {
            return null;
        }

        return directory;
    }

    @Override
    public File getVoiceNarrationsDirectory(boolean allowCreate) {
        // Same rules as the image directory: resolved under internal storage, and null when no
        // directory ends up there.
        File internalStorage = AppContext.getInstance().getFilesDir();
        File directory = new File(internalStorage, getLocation(AppConfig.StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));

        if (allowCreate) {
            directory.mkdirs();
        }

        if (!directory.isDirectory()) {
            return null;
        }

        return directory;
    }

    @Override
    public boolean isSupportedAccount() {
        // Account and storage support both report false for this build.
        return false;
    }

    @Override
    public boolean isStorageSupported() {
        return false;
    }
}
