/*
 * Holds client configuration values. The constructor fills in defaults, and setters overwrite
 * them; many setters convert String input with Integer.parseInt, Float.parseFloat or
 * Converter.parseIntValue. Besides the per-instance fields, two static maps are shared by every
 * instance: eventLimits holds String values per event name, and limitValues holds the Integer
 * values that getMinEventLimit reads. Options and slide-show transitions are built in two steps:
 * setters stage a key and values, then putOption or putSlideShowTransition stores them in
 * insertion-ordered maps. Recipe lookups scan the recipe list by size and MIME type and fall back
 * to a configured or fixed name.
 */
package com.bridato.syncdrive.android.model.datalayer.api.sng.resp;

import com.bridato.syncdrive.android.model.cast.SlideShowTransition;
import com.bridato.syncdrive.android.model.configuration.CarrierDetails;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Recipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class Config {

    /**
     * addEntry appends to this list in call order and keeps duplicates.
     */
    private ArrayList<String> entryList;

    /**
     * Keyed by the staged transitionKey and filled only by putSlideShowTransition; the
     * LinkedHashMap keeps the order in which keys were first inserted.
     */
    private Map<String, SlideShowTransition> slideShowTransitions;

    private String rootFolder;

    private String uploadHost;

    private String downloadHost;

    private String primaryHost;

    private String primaryPort;

    private String secondaryHost;

    private String secondaryPort;

    private String tertiaryHost;

    private String tertiaryPort;

    private String backupHost;

    private int albumCoverSize;

    private int albumGridSize;

    private int mediaPreviewSize;

    /**
     * Kept as a String, unlike the other int sizes, with "125" as the constructor default.
     */
    private String thumbnailSize;

    private int contactPreviewSize;

    private int mediaListSize;

    private int shareLinkSize;

    private int syncBatchSize;

    private int backupIntervalMinutes;

    private int photoQualityPercent;

    private int videoQualityPercent;

    private String upgradeUrl;

    private String upgradeMessage;

    private int photoPageSize;

    private int videoPageSize;

    private int musicPageSize;

    private int documentPageSize;

    private int contactPageSize;

    private int maxUploadSize;

    private int maxDownloadSize;

    private int chunkSize;

    private int logEntryLimit;

    private int logFlushSize;

    private int maxRetries;

    private int threadCount;

    private String supportEmail;

    private String downloadFolder;

    private long cacheExpiryHours;

    private int storageWarningPercent;

    private int storageAlertPercent;

    private float compressionRatio;

    /**
     * The constructor creates this list again, and no setter replaces it, so it is never null.
     * addCarrierDetails appends to it, and getCarrierDetails returns this same list.
     */
    private List<CarrierDetails> carrierDetails = new ArrayList<CarrierDetails>();

    private String documentExtensions;

    private String audioExtensions;

    private long maxMediaSizeBytes;

    private String photoPrefix;

    private String videoPrefix;

    private String audioPrefix;

    private String documentPrefix;

    private String contactPrefix;

    private String albumPrefix;

    private String folderPrefix;

    private String otherPrefix;

    private String videoMimeType;

    private String audioMimeType;

    private String defaultRecipeName;

    /**
     * Replaced wholesale by setRecipes. findJpegRecipe, getVideoRecipeName and getAudioRecipeName
     * all iterate it, so it must be non-null when they run.
     */
    private List<Recipe> recipes;

    private int pageLimit;

    private boolean autoSyncEnabled;

    private String thumbnailPrefix;

    private String videoThumbnailPrefix;

    private String alternateUrl;

    private String demoVideoUrl;

    private String oauthUrl;

    private int maxDevices;

    private long connectTimeoutMs;

    private long retryBackoffSeconds;

    private String shareLinkPrefix;

    private String shareLinkSuffix;

    private String shareLinkHost;

    private long cacheMaxAgeMs;

    public final int getSearchPageSize() {
        return searchPageSize;
    }

    public final void setSearchPageSize(int searchPageSize) {
        this.searchPageSize = searchPageSize;
    }

    private int searchPageSize;

    public final boolean getShuffleEnabled() {
        return shuffleEnabled;
    }

    public final void setShuffleEnabled(boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
    }

    private boolean shuffleEnabled;

    private int maxConcurrentUploads;

    private int maxConcurrentDownloads;

    /**
     * Starts as the empty string rather than null, both here and in the constructor.
     */
    private String accountId = "";

    private final Converter converter;

    /**
     * getUpgradeUrl consults this with the key "upgrade.url" on every call.
     */
    private final DebugProperties debugProperties;

    private String lastSyncId;

    private int photoBatchSize;

    private int hoursBetweenSyncs;

    private int videoBatchSize;

    private int musicBatchSize;

    private int documentBatchSize;

    /**
     * optionKey and optionValue stage one entry for putOption. They are not cleared after the put,
     * so calling putOption again without new setter calls writes the same pair again.
     */
    private String optionKey;

    private String optionValue;

    /**
     * transitionKey, transitionEffect and transitionDuration stage one transition for
     * putSlideShowTransition and are likewise left set afterwards.
     */
    private String transitionKey;

    private String transitionEffect;

    private String transitionDuration;

    /**
     * Gets no constructor default, so it reads 0 until setLastSyncTime is called.
     */
    private long lastSyncTime;

    private Map<String, String> optionMap;

    /**
     * uploadBatchSize, downloadBatchSize and the two retry limits below get no constructor default
     * and read 0 until their setters run.
     */
    private int uploadBatchSize;

    private int downloadBatchSize;

    private int uploadRetryLimit;

    private int downloadRetryLimit;

    private long minChunkBytes;

    /**
     * Static, so every Config instance shares it. Only putEventLimit writes it and only
     * getMinEventLimit reads it; it is separate from the String-valued eventLimits map.
     */
    private static final HashMap<String, Integer> limitValues = new HashMap<String, Integer>();

    /**
     * Creates the configuration with its default values.
     */
    @Inject
    public Config(Converter converter, DebugProperties properties) {
        super();
        rootFolder = "MyDrive";
        upgradeUrl = "http://upgrade.example/web/upgrade/upgrade.html";
        upgradeMessage = "";
        photoPageSize = 50;
        videoPageSize = 50;
        musicPageSize = 50;
        documentPageSize = 50;
        contactPageSize = 50;
        albumCoverSize = 50;
        albumGridSize = 40;
        mediaPreviewSize = 100;
        mediaListSize = 100;
        contactPreviewSize = 100;
        shareLinkSize = 20;
        syncBatchSize = 20;
        backupIntervalMinutes = 5;
        photoQualityPercent = 90;
        videoQualityPercent = 90;
        // 500 * 1024 * 1024 = 524288000 bytes, computed in int arithmetic within range and then
        // widened to long.
        maxMediaSizeBytes = 500 * 1024 * 1024;
        storageAlertPercent = 80;
        storageWarningPercent = 98;
        compressionRatio = .2F;
        // Replaces the list already created by the field initializer, so each instance starts with
        // an empty list.
        carrierDetails = new ArrayList<CarrierDetails>();
        videoMimeType = "video/mp4";
        audioMimeType = "audio/mpeg";
        audioExtensions = "aiff,aif,aifc,m4a,flac,mp3,mp2,ogv,oga,ogx,ogg,spx,wav,wma";
        documentExtensions = "csv,doc,docx,dot,htm,html,pdf,pps,ppt,pptx,ps,rtf,txt,wpd,"
                + "wps,wpt,xls,xlsx,xml";
        // 20 * 1024 * 1024 = 20971520 bytes; maxDownloadSize gets the same value, which is also
        // the starting minimum in getMinEventLimit.
        maxUploadSize = 20 * 1024 * 1024;
        maxDownloadSize = 20 * 1024 * 1024;
        // 350 * 1024 = 358400 bytes.
        chunkSize = 350 * 1024;
        threadCount = 2;
        supportEmail = "client_logs@mail.example";
        logEntryLimit = 1024;
        logFlushSize = 512;
        maxRetries = 3;
        // 20 * 1024 = 20480 bytes.
        minChunkBytes = 20 * 1024;
        downloadFolder = "CloudDownloads";
        photoPrefix = "";
        videoPrefix = "";
        audioPrefix = "";
        documentPrefix = "";
        contactPrefix = "";
        albumPrefix = "";
        folderPrefix = "";
        otherPrefix = "";
        // 7 * 24 = 168 hours, one week.
        cacheExpiryHours = 7 * 24;
        // connectionRetries and several other fields assigned below are declared further down the
        // class; Java lets the constructor write them regardless of declaration order.
        connectionRetries = 6;
        connectionTimeoutMs = 30000;
        // 8 * 3600 - 1 = 28799 seconds, one second short of eight hours; the next line gives 30 *
        // 60 = 1800 seconds.
        tokenExpirySeconds = 8 * 3600 - 1;
        sessionTimeoutSeconds = 30 * 60;
        recipes = new ArrayList<Recipe>();
        pageLimit = 120;
        autoSyncEnabled = true;
        thumbnailPrefix = "";
        videoThumbnailPrefix = "";
        syncTimeoutMs = 15203;
        uploadTimeoutMs = 383372;
        // 256 * 1000 = 256000, a decimal rather than a binary multiple; both chunk sizes below are
        // 320 * 8 = 2560.
        fileReadBufferBytes = 256 * 1000;
        uploadChunkBytes = 320 * 8;
        downloadChunkBytes = 320 * 8;
        pollIntervalMs = 60000;
        cacheEnabled = true;
        photoBatchSize = 50;
        hoursBetweenSyncs = 24;
        videoBatchSize = 50;
        musicBatchSize = 40;
        documentBatchSize = 30;
        lastSyncId = "-1";
        maxCacheEntries = 100;
        demoVideoUrl = "http://media.example/shared/apps/videos/"
                + "smartalbum_demo/smartalbum_demo.mp4";
        oauthUrl = "https://10.190.168.18:8080/oauth-apps/static/index.html#/";
        maxDevices = 1;
        queueSize = 20;
        connectTimeoutMs = 6000;
        retryBackoffSeconds = 15;
        shareLinkPrefix = "";
        shareLinkSuffix = "";
        shareLinkHost = "";
        // 2 * 24 * 60 * 60 * 1000 = 172800000 ms, two days; the product fits in int before
        // widening to long.
        cacheMaxAgeMs = 2 * 24 * 60 * 60 * 1000;
        maxAlbumItems = 12;
        maxPlaylistItems = 20;
        maxSyncAttempts = 3;
        // 4 * 60 * 60 * 1000 = 14400000 ms, four hours.
        refreshIntervalMs = 4 * 60 * 60 * 1000;
        backgroundSyncEnabled = true;
        maxConcurrentDownloads = 20;
        searchPageSize = 50;
        shuffleEnabled = true;
        maxConcurrentUploads = 3;
        accountId = "";
        thumbnailSize = "125";
        // Insertion-ordered maps keep options and transitions in the order they were first put.
        optionMap = new LinkedHashMap<String, String>();
        entryList = new ArrayList<String>();
        slideShowTransitions = new LinkedHashMap<String, SlideShowTransition>();
        // The collaborators are assigned last; none of the defaults above depend on them.
        this.converter = converter;
        this.debugProperties = properties;
    }

    /**
     * @return The accountId
     */
    public final String getAccountId() {
        return accountId;
    }

    /**
     * Sets the key for fetching an option value
     * 
     * @param optionKey
     *            The key for fetching an option value
     */
    public final void setOptionKey(String optionKey) {
        // Only stages the key; nothing reaches optionMap until putOption runs.
        this.optionKey = optionKey;
    }

    /**
     * Sets an option value
     * 
     * @param optionValue
     *            The option value for fetching
     */
    public final void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    /**
     * @param transitionKey
     *            The key used to determine slide show transition value
     */
    public final void setTransitionKey(String transitionKey) {
        // Staged for putSlideShowTransition; setting it alone changes no map.
        this.transitionKey = transitionKey;
    }

    /**
     * @param transitionEffect
     *            The effect of the sliding transitioning
     */
    public final void setTransitionEffect(String transitionEffect) {
        this.transitionEffect = transitionEffect;
    }

    /**
     * @param transitionDuration
     *            the duration for slide show transition
     */
    public final void setTransitionDuration(String transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    /**
     * @param accountId
     *            The accountId to set
     */
    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    private int queueSize;

    /**
     * A static map shared by all instances, built as an anonymous HashMap subclass whose instance
     * initializer puts twenty default entries. Values are decimal strings, and the static setters
     * below each overwrite one entry for every instance at once.
     */
    private static Map<String, String> eventLimits = new HashMap<String, String>() {
        {
            put("MULTI_FILE_DOWNLOAD", "25");
            put("SETTINGS_CHANGED", "5");
            put("HOMESCREEN_LAUNCH", "5");
            put("VIEW_PICTURE", "10");
            put("NEW_ALBUM", "10");
            put("ADD_PICTURE_TO_ALBUM", "5");
            put("VIDEO_PLAYBACK", "10");
            put("MUSIC_PLAYBACK", "10");
            put("MANUAL_SYNC_COMPLETED", "10");
            put("MANUAL_UPLOAD_MEDIA", "10");
            put("UPGRADE", "75");
            put("CLOUD_APP_INTERACTIONS", "10");
            put("SCHEDULED_BACKUP", "5");
            put("SETTINGS_OFF_TO_ON", "5");
            put("DELETE_CONTENT_FROM_CLOUD", "5");
            put("RESTORE", "50");
            put("CANCEL_DOWNLOAD", "0");
            put("STORAGE_DOWNGRADE", "0");
            put("UPGRADE_VIA_NOTIFICATION", "0");
            put("MANUAL_SYNC_INITIATED", "5");
        }
    };

    public static void setUpgradeEventLimit(String eventUsageReportLimit) {
        // This setter and the others like it store the string exactly as given, without parsing,
        // under one fixed event name; any entry not set again keeps its default.
        Config.eventLimits.put("UPGRADE", eventUsageReportLimit);
    }

    public static void setMultiFileDownloadLimit(String eventUsageReportLimit) {
        Config.eventLimits.put("MULTI_FILE_DOWNLOAD", eventUsageReportLimit);
    }

    public static void setCancelDownloadLimit(String eventUsageReportLimit) {
        Config.eventLimits.put("CANCEL_DOWNLOAD", eventUsageReportLimit);
    }

    public static void setSettingsChangedLimit(String settingsChanged2) {
        Config.eventLimits.put("SETTINGS_CHANGED", settingsChanged2);
    }

    public static void setHomescreenLaunchLimit(String homescreenLaunch2) {
        Config.eventLimits.put("HOMESCREEN_LAUNCH", homescreenLaunch2);
    }

    public static void setViewPictureLimit(String viewPicture2) {
        Config.eventLimits.put("VIEW_PICTURE", viewPicture2);
    }

    public static void setNewAlbumLimit(String s) {
        Config.eventLimits.put("NEW_ALBUM", s);
    }

    public static void setAddPictureToAlbumLimit(String s) {
        Config.eventLimits.put("ADD_PICTURE_TO_ALBUM", s);
    }

    public static void setVideoPlaybackLimit(String videoPlayback2) {
        Config.eventLimits.put("VIDEO_PLAYBACK", videoPlayback2);

    }

    public static void setMusicPlaybackLimit(String musicPlayback2) {
        Config.eventLimits.put("MUSIC_PLAYBACK", musicPlayback2);
    }

    public static void setManualSyncInitiatedLimit(String manualSyncInitiated2) {
        Config.eventLimits.put("MANUAL_SYNC_INITIATED", manualSyncInitiated2);
    }

    public static void setManualSyncCompletedLimit(String manualSyncCompleted2) {
        Config.eventLimits.put("MANUAL_SYNC_COMPLETED", manualSyncCompleted2);
    }

    public static void setManualUploadMediaLimit(String manualUpload2) {
        Config.eventLimits.put("MANUAL_UPLOAD_MEDIA", manualUpload2);

    }

    public static void setUpgradeViaNotificationLimit(String upgradeViaNotification2) {
        Config.eventLimits.put("UPGRADE_VIA_NOTIFICATION", upgradeViaNotification2);

    }

    public static void setStorageDowngradeLimit(String storageDowngrade2) {
        Config.eventLimits.put("STORAGE_DOWNGRADE", storageDowngrade2);

    }

    public static void setCloudAppInteractionsLimit(String s) {
        Config.eventLimits.put("CLOUD_APP_INTERACTIONS", s);
    }

    public static void setScheduledBackupLimit(String s) {
        Config.eventLimits.put("SCHEDULED_BACKUP", s);
    }

    public static void setSettingsOffToOnLimit(String s) {
        Config.eventLimits.put("SETTINGS_OFF_TO_ON", s);
    }

    public static void setDeleteContentFromCloudLimit(String s) {
        Config.eventLimits.put("DELETE_CONTENT_FROM_CLOUD", s);
    }

    public static void setRestoreLimit(String s) {
        Config.eventLimits.put("RESTORE", s);
    }

    /**
     * This is the helper method for retrieving the size of the thumbnail
     * 
     * @return The thumbnailSize
     */
    public final String getThumbnailSize() {
        return thumbnailSize;
    }

    public final void setThumbnailSize(String thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    /**
     * Gets the download folder path, ending with a slash
     * 
     * @return The downloadFolderPath
     */
    public final String getDownloadFolderPath() {
        // Appends the slash on every call, so the default "CloudDownloads" yields
        // "CloudDownloads/".
        return downloadFolder + "/";
    }

    /**
     * @param downloadFolder
     *            The downloadFolder to set
     */
    public final void setDownloadFolder(String downloadFolder) {
        // Store the folder name without a trailing slash, because getDownloadFolderPath always
        // adds one.
        this.downloadFolder = downloadFolder;
    }

    /**
     * @return The rootFolder
     */
    public final String getRootFolder() {
        return rootFolder;
    }

    /**
     * @param rootFolder
     *            The rootFolder to set
     */
    public final void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /**
     * @return The primaryHost
     */
    public final String getPrimaryHost() {
        // The constructor never sets hosts or ports, so this getter and the other host and port
        // getters return null until their setters run.
        return primaryHost;
    }

    public final void setPrimaryHost(String primaryHost) {
        this.primaryHost = primaryHost;
    }

    /**
     * @return The uploadHost
     */
    public final String getUploadHost() {
        return uploadHost;
    }

    public final void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public final String getDownloadHost() {
        return downloadHost;
    }

    public final void setDownloadHost(String downloadHost) {
        this.downloadHost = downloadHost;
    }

    public final String getPrimaryPort() {
        return primaryPort;
    }

    public final void setPrimaryPort(String primaryPort) {
        this.primaryPort = primaryPort;
    }

    public final String getSecondaryHost() {
        return secondaryHost;
    }

    public final void setSecondaryHost(String secondaryHost) {
        this.secondaryHost = secondaryHost;
    }

    public final String getTertiaryHost() {
        return tertiaryHost;
    }

    public final void setTertiaryHost(String tertiaryHost) {
        this.tertiaryHost = tertiaryHost;
    }

    public final String getSecondaryPort() {
        return secondaryPort;
    }

    public final void setSecondaryPort(String secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public final String getBackupHost() {
        return backupHost;
    }

    public final void setBackupHost(String backupHost) {
        this.backupHost = backupHost;
    }

    public final int getPhotoPageSize() {
        return photoPageSize;
    }

    public final void setPhotoPageSize(String photoPageSize) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text before
        // the assignment, so the previous value stays. The other page-size setters behave the
        // same.
        this.photoPageSize = Integer.parseInt(photoPageSize);
    }

    public final int getVideoPageSize() {
        return videoPageSize;
    }

    public final void setVideoPageSize(String videoPageSize) {
        this.videoPageSize = Integer.parseInt(videoPageSize);
    }

    public final int getMusicPageSize() {
        return musicPageSize;
    }

    public final void setMusicPageSize(String musicPageSize) {
        this.musicPageSize = Integer.parseInt(musicPageSize);
    }

    public final int getDocumentPageSize() {
        return documentPageSize;
    }

    public final void setDocumentPageSize(String documentPageSize) {
        this.documentPageSize = Integer.parseInt(documentPageSize);
    }

    public final int getContactPageSize() {
        return contactPageSize;
    }

    public final void setContactPageSize(String contactPageSize) {
        this.contactPageSize = Integer.parseInt(contactPageSize);
    }

    public final int getMaxUploadSize() {
        return maxUploadSize;
    }

    public final void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    public final int getChunkSize() {
        return chunkSize;
    }

    public final void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public final int getLogEntryLimit() {
        return logEntryLimit;
    }

    public final void setLogEntryLimit(int logEntryLimit) {
        this.logEntryLimit = logEntryLimit;
    }

    public final int getLogFlushSize() {
        return logFlushSize;
    }

    public final void setLogFlushSize(int logFlushSize) {
        this.logFlushSize = logFlushSize;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * @return The maxDownloadSize
     */
    public final int getMaxDownloadSize() {
        return maxDownloadSize;
    }

    /**
     * @param maxDownloadSize
     *            The maxDownloadSize to set
     */
    public final void setMaxDownloadSize(int maxDownloadSize) {
        this.maxDownloadSize = maxDownloadSize;
    }

    /**
     * Central email address to send log file
     * 
     * @return The supportEmail
     */
    public final String getSupportEmail() {
        return supportEmail;
    }

    /**
     * @param supportEmail
     *            The supportEmail to set
     */
    public final void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    /**
     * @return The threadCount
     */
    public final int getThreadCount() {
        return threadCount;
    }

    /**
     * @param threadCount
     *            The threadCount to set
     */
    public final void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Get Smallest event limit value from event limit HashMap
     * 
     * @param event
     *            The event
     * @return The maxDownloadSize by default if not found
     */
    public final int getMinEventLimit(String event) {
        // Starts from maxDownloadSize and lowers it to the smallest non-zero limit whose key
        // contains the event name; with no match, maxDownloadSize comes back unchanged.
        int minLimit = maxDownloadSize;
        // With no registered limits or a null event, the loop is skipped and maxDownloadSize is
        // returned.
        if (!limitValues.isEmpty() && event != null) {
            for (String key : limitValues.keySet()) {
                // Matching is by substring, not equality, and zero limits are skipped so zero
                // never wins. For example, take maxDownloadSize 20971520, limitValues
                // {"MANUAL_SYNC"=10, "SYNC_ALL"=0, "UPLOAD"=3} and event "SYNC". Both sync keys
                // match, SYNC_ALL is skipped as zero, UPLOAD does not contain SYNC, and the result
                // is 10.
                if (key.contains(event) && getEventLimit(key) != 0) {
                    // The value is read a second time; the key comes from keySet, so the lookup
                    // finds it.
                    int limit = getEventLimit(key);
                    if (limit < minLimit) {
                        minLimit = limit;
                    }
                }
            }
        }
        return minLimit;
    }

    /**
     * Put Limit values in event limit HashMap with Key and Value
     * 
     * @param key
     *            Key for Limit value
     * @param limit
     *            The event limit value
     */
    public static void putEventLimit(String key, int limit) {
        // Boxes the limit, so values stored here are never null when getEventLimit unboxes them. A
        // repeated key replaces its earlier value.
        limitValues.put(key, Integer.valueOf(limit));
    }

    /**
     * Get event limit value from event limit Map by Key
     * 
     * @param key
     *            Key for Limit value
     * @return The limit value from HashMap
     */
    private static int getEventLimit(String key) {
        // Unboxing throws NullPointerException when the key is absent; getMinEventLimit calls this
        // only with keys taken from the map itself.
        return limitValues.get(key).intValue();
    }

    /**
     * @return The albumCoverSize
     */
    public final int getAlbumCoverSize() {
        return albumCoverSize;
    }

    /**
     * @param albumCoverSize
     *            The albumCoverSize to set
     */
    public final void setAlbumCoverSize(String albumCoverSize) {
        // Converter.parseIntValue does the conversion here and in the following String size
        // setters, in place of Integer.parseInt.
        this.albumCoverSize = Converter.parseIntValue(albumCoverSize);
    }

    /**
     * @return The albumGridSize
     */
    public final int getAlbumGridSize() {
        return albumGridSize;
    }

    /**
     * @param albumGridSize
     *            The albumGridSize to set
     */
    public final void setAlbumGridSize(String albumGridSize) {
        this.albumGridSize = Converter.parseIntValue(albumGridSize);
    }

    /**
     * @return The mediaPreviewSize
     */
    public final int getMediaPreviewSize() {
        return mediaPreviewSize;
    }

    /**
     * @param mediaPreviewSize
     *            The mediaPreviewSize to set
     */
    public final void setMediaPreviewSize(String mediaPreviewSize) {
        this.mediaPreviewSize = Converter.parseIntValue(mediaPreviewSize);
    }

    /**
     * @return The mediaListSize
     */
    public final int getMediaListSize() {
        return mediaListSize;
    }

    /**
     * @param mediaListSize
     *            The mediaListSize to set
     */
    public final void setMediaListSize(String mediaListSize) {
        this.mediaListSize = Converter.parseIntValue(mediaListSize);
    }

    /**
     * @return The contactPreviewSize
     */
    public final int getContactPreviewSize() {
        return contactPreviewSize;
    }

    /**
     * @param contactPreviewSize
     *            The contactPreviewSize to set
     */
    public final void setContactPreviewSize(String contactPreviewSize) {
        this.contactPreviewSize = Converter.parseIntValue(contactPreviewSize);
    }

    /**
     * @return The shareLinkSize
     */
    public final int getShareLinkSize() {
        return shareLinkSize;
    }

    /**
     * @param shareLinkSize
     *            The shareLinkSize to set
     */
    public final void setShareLinkSize(String shareLinkSize) {
        this.shareLinkSize = Converter.parseIntValue(shareLinkSize);
    }

    /**
     * @return The syncBatchSize
     */
    public final int getSyncBatchSize() {
        return syncBatchSize;
    }

    /**
     * @param syncBatchSize
     *            The syncBatchSize to set
     */
    public final void setSyncBatchSize(String syncBatchSize) {
        this.syncBatchSize = Converter.parseIntValue(syncBatchSize);
    }

    /**
     * @return The backupIntervalMinutes
     */
    public final int getBackupIntervalMinutes() {
        return backupIntervalMinutes;
    }

    /**
     * @param backupIntervalMinutes
     *            The backupIntervalMinutes to set
     */
    public final void setBackupIntervalMinutes(String backupIntervalMinutes) {
        this.backupIntervalMinutes = Converter.parseIntValue(backupIntervalMinutes);
    }

    /**
     * @return The photoQualityPercent
     */
    public final int getPhotoQualityPercent() {
        return photoQualityPercent;
    }

    /**
     * @param photoQualityPercent
     *            The photoQualityPercent to set
     */
    public final void setPhotoQualityPercent(String photoQualityPercent) {
        this.photoQualityPercent = Converter.parseIntValue(photoQualityPercent);
    }

    /**
     * @return The videoQualityPercent
     */
    public final int getVideoQualityPercent() {
        return videoQualityPercent;
    }

    /**
     * @param videoQualityPercent
     *            The videoQualityPercent to set
     */
    public final void setVideoQualityPercent(String videoQualityPercent) {
        this.videoQualityPercent = Converter.parseIntValue(videoQualityPercent);
    }

    /**
     * @return The upgradeMessage
     */
    public final String getUpgradeMessage() {
        return upgradeMessage;
    }

    public final void setUpgradeMessage(String upgradeMessage) {
        this.upgradeMessage = upgradeMessage;
    }

    /**
     * @param defaultRecipeName
     *            The defaultRecipeName to set
     */
    public final void setDefaultRecipeName(String defaultRecipeName) {
        // Supplies the fallback for getVideoRecipeName only; getAudioRecipeName uses "MP3"
        // instead.
        this.defaultRecipeName = defaultRecipeName;
    }

    /**
     * Returns the first recipe in list order whose width and height equal the arguments and whose
     * MIME type is "image/jpeg", or null if none does. Entries with a null width, height or MIME
     * type are passed over before any unboxing. For example, a request for 200 by 200 against
     * [(200,200,"image/png"), (200,200,"image/jpeg")] skips the first entry and returns the
     * second.
     */
    public final Recipe findJpegRecipe(int width, int height) {
        for (Recipe recipe : recipes) {
            if (recipe.getWidth() == null || width != recipe.getWidth().intValue()
                    || recipe.getHeight() == null || height != recipe.getHeight().intValue()
                    || recipe.getMimeType() == null) {
                continue;
            }
            if ("image/jpeg".equals(recipe.getMimeType())) {
                return recipe;
            }
        }

        return null;
    }

    /**
     * @return The name of the recipe for the video mime type, or the default recipe name
     */
    public final String getVideoRecipeName() {
        // Compares against the current videoMimeType, "video/mp4" by default. The fallback
        // defaultRecipeName is null unless setDefaultRecipeName was called.
        for (Recipe recipe : recipes) {
            if (videoMimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        return defaultRecipeName;
    }

    /**
     * Runs the same search with audioMimeType, "audio/mpeg" by default, but falls back to the
     * fixed name "MP3" rather than a configured one.
     */
    public final String getAudioRecipeName() {
        for (Recipe recipe : recipes) {
            if (audioMimeType.equals(recipe.getMimeType())) {
                return recipe.getName();
            }
        }
        return "MP3";
    }

    public final void addCarrierDetails(CarrierDetails carrierDetails) {
        // Appends without checking for duplicates or null.
        this.carrierDetails.add(carrierDetails);
    }

    public final List<CarrierDetails> getCarrierDetails() {
        // Returns the live list, so callers that modify it change this configuration.
        return carrierDetails;
    }

    /**
     * @param maxMediaSizeBytes
     *            The maxMediaSizeBytes to set
     */
    public final void setMaxMediaSize(long maxMediaSizeBytes) {
        // Takes a long, unlike the int upload and download limits, so values above 2147483647
        // bytes can be stored.
        this.maxMediaSizeBytes = maxMediaSizeBytes;
    }

    /**
     * @param statusPercent
     *            The storageWarningPercent to set
     */
    public final void setStorageWarningPercent(int statusPercent) {
        // The warning and alert percentages are stored as given, with no range check and no check
        // on their order relative to each other.
        this.storageWarningPercent = statusPercent;
    }

    public final void setStorageAlertPercent(int statusPercent) {
        this.storageAlertPercent = statusPercent;
    }

    public final String getTertiaryPort() {
        return tertiaryPort;
    }

    public final void setTertiaryPort(String tertiaryPort) {
        this.tertiaryPort = tertiaryPort;
    }

    public final String getUpgradeUrl() {
        // Reads the debugProperties entry "upgrade.url" on each call, passing the stored
        // upgradeUrl as the second argument.
        return debugProperties.getString("upgrade.url", upgradeUrl);
    }

    public final void setUpgradeUrl(String upgradeUrl) {
        if (upgradeUrl.startsWith("http") == false) {
            upgradeUrl = "http://" + upgradeUrl;
        }
        this.upgradeUrl = upgradeUrl;
    }

    public final float getCompressionRatio() {
        return compressionRatio;
    }

    public final void setCompressionRatio(String compressionRatio) {
        // Float.parseFloat accepts forms such as "0.2" or ".2" and throws NumberFormatException on
        // non-numeric text, leaving the previous ratio in place.
        this.compressionRatio = Float.parseFloat(compressionRatio);
    }

    public final String getVideoMimeType() {
        return videoMimeType;
    }

    /**
     * @param videoMimeType
     *            The videoMimeType to set
     */
    public final void setVideoMimeType(String videoMimeType) {
        // Changing this changes which recipe getVideoRecipeName picks, since that lookup compares
        // against this field.
        this.videoMimeType = videoMimeType;
    }

    public final String getAudioMimeType() {
        return audioMimeType;
    }

    /**
     * @param audioMimeType
     *            The audioMimeType to set
     */
    public final void setAudioMimeType(String audioMimeType) {
        // Changing this changes which recipe getAudioRecipeName picks, since that lookup compares
        // against this field.
        this.audioMimeType = audioMimeType;
    }

    public final String getAudioExtensions() {
        return audioExtensions;
    }

    public final void setAudioExtensions(String audioExtensions) {
        // The default is one comma-separated string; this setter stores the value without
        // splitting or checking it, as does setDocumentExtensions.
        this.audioExtensions = audioExtensions;
    }

    public final String getDocumentExtensions() {
        return documentExtensions;
    }

    public final void setDocumentExtensions(String documentExtensions) {
        this.documentExtensions = documentExtensions;
    }

    public final long getMinChunkBytes() {
        return minChunkBytes;
    }

    /**
     * @param minChunkBytes
     *            The minChunkBytes to set
     */
    public final void setMinChunkBytes(long minChunkBytes) {
        this.minChunkBytes = minChunkBytes;
    }

    /**
     * @return The uploadBatchSize
     */
    public final int getUploadBatchSize() {
        return uploadBatchSize;
    }

    /**
     * @param uploadBatchSize
     *            The uploadBatchSize to set
     */
    public final void setUploadBatchSize(int uploadBatchSize) {
        this.uploadBatchSize = uploadBatchSize;
    }

    /**
     * @return The downloadBatchSize
     */
    public final int getDownloadBatchSize() {
        return downloadBatchSize;
    }

    /**
     * @param downloadBatchSize
     *            The downloadBatchSize to set
     */
    public final void setDownloadBatchSize(int downloadBatchSize) {
        this.downloadBatchSize = downloadBatchSize;
    }

    /**
     * @return The uploadRetryLimit
     */
    public final int getUploadRetryLimit() {
        return uploadRetryLimit;
    }

    /**
     * @param uploadRetryLimit
     *            The uploadRetryLimit to set
     */
    public final void setUploadRetryLimit(int uploadRetryLimit) {
        this.uploadRetryLimit = uploadRetryLimit;
    }

    /**
     * @return The downloadRetryLimit
     */
    public final int getDownloadRetryLimit() {
        return downloadRetryLimit;
    }

    /**
     * @param downloadRetryLimit
     *            The downloadRetryLimit to set
     */
    public final void setDownloadRetryLimit(int downloadRetryLimit) {
        this.downloadRetryLimit = downloadRetryLimit;
    }

    /**
     * @return The photoPrefix
     */
    public final String getPhotoPrefix() {
        return photoPrefix;
    }

    /**
     * @param photoPrefix
     *            The photoPrefix to set
     */
    public final void setPhotoPrefix(String photoPrefix) {
        this.photoPrefix = photoPrefix;
    }

    /**
     * @return The videoPrefix
     */
    public final String getVideoPrefix() {
        return videoPrefix;
    }

    /**
     * @param videoPrefix
     *            The videoPrefix to set
     */
    public final void setVideoPrefix(String videoPrefix) {
        this.videoPrefix = videoPrefix;
    }

    /**
     * @return The audioPrefix
     */
    public final String getAudioPrefix() {
        return audioPrefix;
    }

    /**
     * @param audioPrefix
     *            The audioPrefix to set
     */
    public final void setAudioPrefix(String audioPrefix) {
        this.audioPrefix = audioPrefix;
    }

    /**
     * @return The documentPrefix
     */
    public final String getDocumentPrefix() {
        return documentPrefix;
    }

    /**
     * @param documentPrefix
     *            The documentPrefix to set
     */
    public final void setDocumentPrefix(String documentPrefix) {
        this.documentPrefix = documentPrefix;
    }

    /**
     * @return The contactPrefix
     */
    public final String getContactPrefix() {
        return contactPrefix;
    }

    /**
     * @param contactPrefix
     *            The contactPrefix to set
     */
    public final void setContactPrefix(String contactPrefix) {
        this.contactPrefix = contactPrefix;
    }

    /**
     * @return The albumPrefix
     */
    public final String getAlbumPrefix() {
        return albumPrefix;
    }

    /**
     * @param albumPrefix
     *            The albumPrefix to set
     */
    public final void setAlbumPrefix(String albumPrefix) {
        this.albumPrefix = albumPrefix;
    }

    /**
     * @return The folderPrefix
     */
    public final String getFolderPrefix() {
        return folderPrefix;
    }

    /**
     * @param folderPrefix
     *            The folderPrefix to set
     */
    public final void setFolderPrefix(String folderPrefix) {
        this.folderPrefix = folderPrefix;
    }

    /**
     * @return The otherPrefix
     */
    public final String getOtherPrefix() {
        return otherPrefix;
    }

    /**
     * @param otherPrefix
     *            The otherPrefix to set
     */
    public final void setOtherPrefix(String otherPrefix) {
        this.otherPrefix = otherPrefix;
    }

    /**
     * @return The connectionRetries
     */
    public final int getConnectionRetries() {
        return connectionRetries;
    }

    /**
     * @param connectionRetries
     *            The connectionRetries to set
     */
    public final void setConnectionRetries(int connectionRetries) {
        this.connectionRetries = connectionRetries;
    }

    private int connectionRetries;

    /**
     * @return The connectionTimeoutMs
     */
    public final int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    /**
     * @param connectionTimeoutMs
     *            The connectionTimeoutMs to set
     */
    public final void setConnectionTimeoutMs(int connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    private int connectionTimeoutMs;

    private int tokenExpirySeconds;

    private int sessionTimeoutSeconds;

    /**
     * The constructor does not set this, so it starts at 0 until setRetryCount runs.
     */
    private int retryCount;

    /**
     * @return The sessionTimeoutSeconds
     */
    public final int getSessionTimeoutSeconds() {
        return sessionTimeoutSeconds;
    }

    /**
     * @param sessionTimeoutSeconds
     *            The sessionTimeoutSeconds to set
     */
    public final void setSessionTimeoutSeconds(int sessionTimeoutSeconds) {
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
    }

    /**
     * @return The retry count
     */
    public final int getRetryCount() {
        return retryCount;
    }

    /**
     * @param count
     *            The Retry count
     */
    public final void setRetryCount(int count) {
        this.retryCount = count;
    }

    /**
     * @return The tokenExpirySeconds
     */
    public final int getTokenExpirySeconds() {
        return tokenExpirySeconds;
    }

    /**
     * @param tokenExpirySeconds
     *            The tokenExpirySeconds to set
     */
    public final void setTokenExpirySeconds(int tokenExpirySeconds) {
        this.tokenExpirySeconds = tokenExpirySeconds;
    }

    /**
     * @param recipes
     *            The recipes to set
     */
    public final void setRecipes(List<Recipe> recipes) {
        // Stores the given list reference itself, so later changes to that list show up in the
        // recipe lookups; a null list makes those lookups throw NullPointerException.
        this.recipes = recipes;
    }

    /**
     * @return The cacheExpiryHours
     */
    public final long getCacheExpiryHours() {
        return cacheExpiryHours;
    }

    /**
     * @param cacheExpiryHours
     *            The cacheExpiryHours to set
     */
    public final void setCacheExpiryHours(long cacheExpiryHours) {
        this.cacheExpiryHours = cacheExpiryHours;
    }

    /**
     * @return The pageLimit
     */
    public final int getPageLimit() {
        return pageLimit;
    }

    /**
     * @param pageLimit
     *            The pageLimit to set
     */
    public final void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    /**
     * @return The lastSyncTime
     */
    public final long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * @param lastSyncTime
     *            The lastSyncTime to set
     */
    public final void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * @return The autoSyncEnabled
     */
    public final boolean getAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    /**
     * @param autoSyncEnabled
     *            The autoSyncEnabled to set
     */
    public final void setAutoSyncEnabled(boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    /**
     * @return The thumbnailPrefix
     */
    public final String getThumbnailPrefix() {
        return thumbnailPrefix;
    }

    /**
     * @return The eventLimits
     */
    public static Map<String, String> getEventLimits() {
        // Returns the shared static map itself; changes made through it affect every instance.
        return eventLimits;
    }

    /**
     * @param thumbnailPrefix
     *            The thumbnailPrefix to set
     */
    public final void setThumbnailPrefix(String thumbnailPrefix) {
        this.thumbnailPrefix = thumbnailPrefix;
    }

    /**
     * @return The videoThumbnailPrefix
     */
    public final String getVideoThumbnailPrefix() {
        return videoThumbnailPrefix;
    }

    /**
     * @param videoThumbnailPrefix
     *            The videoThumbnailPrefix to set
     */
    public final void setVideoThumbnailPrefix(String videoThumbnailPrefix) {
        this.videoThumbnailPrefix = videoThumbnailPrefix;
    }

    /**
     * @return The syncTimeoutMs
     */
    public final long getSyncTimeoutMs() {
        return syncTimeoutMs;
    }

    /**
     * @param syncTimeoutMs
     *            The syncTimeoutMs to set
     */
    public final void setSyncTimeoutMs(long syncTimeoutMs) {
        this.syncTimeoutMs = syncTimeoutMs;
    }

    private long syncTimeoutMs;

    /**
     * @return The uploadTimeoutMs
     */
    public final long getUploadTimeoutMs() {
        return uploadTimeoutMs;
    }

    /**
     * @param uploadTimeoutMs
     *            The uploadTimeoutMs to set
     */
    public final void setUploadTimeoutMs(long uploadTimeoutMs) {
        this.uploadTimeoutMs = uploadTimeoutMs;
    }

    private long uploadTimeoutMs;

    /**
     * @return The downloadChunkBytes
     */
    public final long getDownloadChunkBytes() {
        return downloadChunkBytes;
    }

    /**
     * @param downloadChunkBytes
     *            The downloadChunkBytes to set
     */
    public final void setDownloadChunkBytes(long downloadChunkBytes) {
        this.downloadChunkBytes = downloadChunkBytes;
    }

    /**
     * @return The uploadChunkBytes
     */
    public final long getUploadChunkBytes() {
        return uploadChunkBytes;
    }

    /**
     * @param uploadChunkBytes
     *            The uploadChunkBytes to set
     */
    public final void setUploadChunkBytes(long uploadChunkBytes) {
        this.uploadChunkBytes = uploadChunkBytes;
    }

    private long downloadChunkBytes;

    private long uploadChunkBytes;

    /**
     * @return The fileReadBufferBytes
     */
    public final long getFileReadBufferBytes() {
        return fileReadBufferBytes;
    }

    /**
     * @param fileReadBufferBytes
     *            The fileReadBufferBytes to set
     */
    public final void setFileReadBufferBytes(long fileReadBufferBytes) {
        this.fileReadBufferBytes = fileReadBufferBytes;
    }

    private long fileReadBufferBytes;

    /**
     * @return The pollIntervalMs
     */
    public final long getPollIntervalMs() {
        return pollIntervalMs;
    }

    /**
     * @param pollIntervalMs
     *            The pollIntervalMs to set
     */
    public final void setPollIntervalMs(long pollIntervalMs) {
        this.pollIntervalMs = pollIntervalMs;
    }

    private long pollIntervalMs;

    /**
     * @return The cacheEnabled
     */
    public final boolean getCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * @param cacheEnabled
     *            The cacheEnabled to set
     */
    public final void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    private boolean cacheEnabled;

    /**
     * @return The photoBatchSize
     */
    public final int getPhotoBatchSize() {
        return photoBatchSize;
    }

    /**
     * @param photoBatchSize
     *            The photoBatchSize to set
     */
    public final void setPhotoBatchSize(int photoBatchSize) {
        this.photoBatchSize = photoBatchSize;
    }

    /**
     * @return The hoursBetweenSyncs
     */
    public final int getHoursBetweenSyncs() {
        return hoursBetweenSyncs;
    }

    /**
     * @param hoursBetweenSyncs
     *            The hoursBetweenSyncs to set
     */
    public final void setHoursBetweenSyncs(int hoursBetweenSyncs) {
        this.hoursBetweenSyncs = hoursBetweenSyncs;
    }

    /**
     * @return The videoBatchSize
     */
    public final int getVideoBatchSize() {
        return videoBatchSize;
    }

    /**
     * @param videoBatchSize
     *            The videoBatchSize to set
     */
    public final void setVideoBatchSize(int videoBatchSize) {
        this.videoBatchSize = videoBatchSize;
    }

    /**
     * @return The musicBatchSize
     */
    public final int getMusicBatchSize() {
        return musicBatchSize;
    }

    /**
     * @param musicBatchSize
     *            The musicBatchSize to set
     */
    public final void setMusicBatchSize(int musicBatchSize) {
        this.musicBatchSize = musicBatchSize;
    }

    /**
     * @return The documentBatchSize
     */
    public final int getDocumentBatchSize() {
        return documentBatchSize;
    }

    /**
     * @param documentBatchSize
     *            The documentBatchSize to set
     */
    public final void setDocumentBatchSize(int documentBatchSize) {
        this.documentBatchSize = documentBatchSize;
    }

    /**
     * @return The lastSyncId
     */
    public final String getLastSyncId() {
        // Kept as a String; the constructor default is "-1".
        return lastSyncId;
    }

    /**
     * @param lastSyncId
     *            The lastSyncId to set
     */
    public final void setLastSyncId(String lastSyncId) {
        this.lastSyncId = lastSyncId;
    }

    /**
     * @return The queueSize
     */
    public final int getQueueSize() {
        return queueSize;
    }

    /**
     * @param queueSize
     *            The queueSize to set
     */
    public final void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    private int maxCacheEntries;

    /**
     * @return The maxCacheEntries
     */
    public final int getMaxCacheEntries() {
        return maxCacheEntries;
    }

    /**
     * @param maxCacheEntries
     *            The maxCacheEntries to set
     */
    public final void setMaxCacheEntries(int maxCacheEntries) {
        this.maxCacheEntries = maxCacheEntries;
    }

    /**
     * @return The alternateUrl
     */
    public final String getAlternateUrl() {
        return alternateUrl;
    }

    /**
     * @param alternateUrl
     *            The alternateUrl to set
     */
    public final void setAlternateUrl(String alternateUrl) {
        this.alternateUrl = alternateUrl;
    }

    /**
     * @return The oauthUrl
     */
    public final String getOauthUrl() {
        return oauthUrl;
    }

    /**
     * @return The demoVideoUrl
     */
    public final String getDemoVideoUrl() {
        return demoVideoUrl;
    }

    /**
     * @param demoVideoUrl
     *            The demoVideoUrl to set
     */
    public final void setDemoVideoUrl(String demoVideoUrl) {
        this.demoVideoUrl = demoVideoUrl;
    }

    /**
     * @param oauthUrl
     *            The oauthUrl to set
     */
    public final void setOauthUrl(String oauthUrl) {
        this.oauthUrl = oauthUrl;
    }

    /**
     * helpUrl, like alternateUrl, has no constructor default and stays null until its setter runs.
     */
    private String helpUrl;

    /**
     * @return The helpUrl
     */
    public final String getHelpUrl() {
        return helpUrl;
    }

    /**
     * @param helpUrl
     *            The helpUrl to set
     */
    public final void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    /**
     * @return The maxDevices
     */
    public final int getMaxDevices() {
        return maxDevices;
    }

    /**
     * @param maxDevices
     *            The maxDevices to set
     */
    public final void setMaxDevices(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    /**
     * @return The connectTimeoutMs
     */
    public final long getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    /**
     * @param connectTimeoutMs
     *            The connectTimeoutMs to set
     */
    public final void setConnectTimeoutMs(long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    /**
     * @return The retryBackoffSeconds
     */
    public final long getRetryBackoffSeconds() {
        return retryBackoffSeconds;
    }

    /**
     * @param retryBackoffSeconds
     *            The retryBackoffSeconds to set
     */
    public final void setRetryBackoffSeconds(long retryBackoffSeconds) {
        this.retryBackoffSeconds = retryBackoffSeconds;
    }

    /**
     * @return The shareLinkPrefix
     */
    public final String getShareLinkPrefix() {
        return shareLinkPrefix;
    }

    /**
     * @param shareLinkPrefix
     *            The shareLinkPrefix to set
     */
    public final void setShareLinkPrefix(String shareLinkPrefix) {
        this.shareLinkPrefix = shareLinkPrefix;
    }

    /**
     * @return The shareLinkSuffix
     */
    public final String getShareLinkSuffix() {
        return shareLinkSuffix;
    }

    /**
     * @param shareLinkSuffix
     *            The shareLinkSuffix to set
     */
    public final void setShareLinkSuffix(String shareLinkSuffix) {
        this.shareLinkSuffix = shareLinkSuffix;
    }

    /**
     * @return The shareLinkHost
     */
    public final String getShareLinkHost() {
        return shareLinkHost;
    }

    /**
     * @param shareLinkHost
     *            The shareLinkHost to set
     */
    public final void setShareLinkHost(String shareLinkHost) {
        this.shareLinkHost = shareLinkHost;
    }

    /**
     * @return The cacheMaxAgeMs
     */
    public final long getCacheMaxAgeMs() {
        return cacheMaxAgeMs;
    }

    /**
     * @param cacheMaxAgeMs
     *            The cacheMaxAgeMs to set
     */
    public final void setCacheMaxAgeMs(long cacheMaxAgeMs) {
        this.cacheMaxAgeMs = cacheMaxAgeMs;
    }

    /**
     * @param maxAlbumItems
     *            The maxAlbumItems to set
     */
    public final void setMaxAlbumItems(int maxAlbumItems) {
        this.maxAlbumItems = maxAlbumItems;
    }

    private int maxAlbumItems;

    /**
     * @return The maxAlbumItems
     */
    public final int getMaxAlbumItems() {
        return maxAlbumItems;
    }

    /**
     * @param maxPlaylistItems
     *            The maxPlaylistItems to set
     */
    public final void setMaxPlaylistItems(int maxPlaylistItems) {
        this.maxPlaylistItems = maxPlaylistItems;
    }

    private int maxPlaylistItems;

    /**
     * @return The maxPlaylistItems
     */
    public final int getMaxPlaylistItems() {
        return maxPlaylistItems;
    }

    /**
     * @param maxSyncAttempts
     *            The maxSyncAttempts to set
     */
    public final void setMaxSyncAttempts(int maxSyncAttempts) {
        this.maxSyncAttempts = maxSyncAttempts;
    }

    private int maxSyncAttempts;

    /**
     * @return The maxSyncAttempts
     */
    public final int getMaxSyncAttempts() {
        return maxSyncAttempts;
    }

    /**
     * @return The refreshIntervalMs
     */
    public final long getRefreshIntervalMs() {
        return refreshIntervalMs;
    }

    /**
     * @param refreshIntervalMs
     *            The refreshIntervalMs to set
     */
    public final void setRefreshIntervalMs(long refreshIntervalMs) {
        this.refreshIntervalMs = refreshIntervalMs;
    }

    private long refreshIntervalMs;

    /**
     * @param backgroundSync
     *            The backgroundSync to set
     */
    public final void setBackgroundSyncEnabled(boolean backgroundSync) {
        this.backgroundSyncEnabled = backgroundSync;
    }

    private boolean backgroundSyncEnabled;

    /**
     * @return The backgroundSyncEnabled
     */
    public final boolean getBackgroundSyncEnabled() {
        return backgroundSyncEnabled;
    }

    public final void putOption() {
        // Needs setOptionKey and setOptionValue first; if neither was called, a null key and value
        // are stored, which LinkedHashMap accepts. A key already present keeps its position and
        // takes the new value.
        optionMap.put(optionKey, optionValue);
    }

    public final void addEntry(String value) {
        // Appends in call order, keeping duplicates and nulls.
        entryList.add(value);
    }

    public final void putSlideShowTransition() {
        // Builds a new SlideShowTransition from the staged effect and duration on each call and
        // stores it under transitionKey, replacing any earlier transition for that key. Call the
        // three transition setters first; the staged values stay set afterwards.
        SlideShowTransition transition = new SlideShowTransition(transitionEffect,
                transitionDuration);
        slideShowTransitions.put(transitionKey, transition);
    }

    /**
     * @return The optionMap
     */
    public final Map<String, String> getOptionMap() {
        // optionMap, entryList and slideShowTransitions are returned as live references, so
        // callers see later puts and can modify the stored collections directly.
        return optionMap;
    }

    /**
     * @return The entryList
     */
    public final List<String> getEntryList() {
        return entryList;
    }

    public final Map<String, SlideShowTransition> getSlideShowTransitions() {
        return slideShowTransitions;
    }

    /**
     * @return The maxConcurrentUploads
     */
    public final int getMaxConcurrentUploads() {
        return maxConcurrentUploads;
    }

    /**
     * @param maxConcurrentUploads
     *            The maxConcurrentUploads to set
     */
    public final void setMaxConcurrentUploads(int maxConcurrentUploads) {
        this.maxConcurrentUploads = maxConcurrentUploads;
    }

    /**
     * @return The maxConcurrentDownloads
     */
    public final int getMaxConcurrentDownloads() {
        return maxConcurrentDownloads;
    }

    /**
     * @param maxConcurrentDownloads
     *            The maxConcurrentDownloads to set
     */
    public final void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        // No range check: zero or negative values are stored as given, as with the other int
        // setters.
        this.maxConcurrentDownloads = maxConcurrentDownloads;
    }
}
