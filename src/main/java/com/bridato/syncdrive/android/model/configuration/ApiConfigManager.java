package com.bridato.syncdrive.android.model.configuration;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bridato.syncdrive.android.model.datalayer.snc.FeatureFlag;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.util.Recipe;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The configuration the cloud calls are built from. Server addresses, the carrier and its content
 * switches come from the snc configuration (SncConfiguration); the names of the storage server's
 * paths, parameters and media types are the storage API's; limits and timings are the client's
 * defaults, each of which the debug properties file may replace under the method's name.
 */
@Singleton
public class ApiConfigManager {

    /**
     * Told when a reload of the snc configuration replaced the configuration files.
     */
    public interface ApiConfigManagerChangeListener {
        void onConfigChanged(ConfigChangedType configChangedType);
    }

    private static final String TAG = "ApiConfigManager";

    /** The storage API's XML media types. */
    private static final String DV_CONTENT_TYPE_V110 = "application/vnd.bridato.dv-1.10+xml";
    private static final String DV_CONTENT_TYPE_V111 = "application/vnd.bridato.dv-1.11+xml";

    /**
     * The SDK level of this handset, handed to the message stores.
     */
    public final int sdkVersion = Build.VERSION.SDK_INT;

    private final Log log;
    private final SncConfiguration sncConfiguration;
    private final FeatureFlag featureFlag;
    private final DebugProperties debugProperties;
    private final List<ApiConfigManagerChangeListener> changeListeners = new ArrayList<>();

    private volatile ApplicationState applicationState = ApplicationState.STARTING;
    private volatile boolean loggedOut;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private volatile ConfigChangedType lastConfigChangedType;
    private int thumbnailPoolSize = -1;

    @Inject
    public ApiConfigManager(Log log, SncConfiguration sncConfiguration, FeatureFlag featureFlag,
            DebugProperties debugProperties) {
        this.log = log;
        this.sncConfiguration = sncConfiguration;
        this.featureFlag = featureFlag;
        this.debugProperties = debugProperties;
        sncConfiguration.addChangeListener(new SncConfiguration.SncConfigurationChangeListener() {
            @Override
            public void onConfigChanged(ConfigChangedType type) {
                lastConfigChangedType = type;
                notifyChangeListeners(type);
            }
        });
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // ---- change listeners

    public final void addChangeListener(ApiConfigManagerChangeListener listener) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.add(listener);
            }
        }
    }

    public final void removeChangeListener(ApiConfigManagerChangeListener listener) {
        synchronized (changeListeners) {
            changeListeners.remove(listener);
        }
    }

    private void notifyChangeListeners(ConfigChangedType type) {
        List<ApiConfigManagerChangeListener> listeners;
        synchronized (changeListeners) {
            listeners = new ArrayList<>(changeListeners);
        }
        for (ApiConfigManagerChangeListener listener : listeners) {
            listener.onConfigChanged(type);
        }
    }

    // ---- the snc configuration

    /**
     * Reloads the configuration files already downloaded; false when none could be read.
     */
    public final boolean applyDefaults() {
        return sncConfiguration.load();
    }

    /**
     * Loads the downloaded configuration when it is not loaded yet. Returns true when it is
     * loaded afterwards.
     */
    public final boolean tryStartService() {
        if (!sncConfiguration.isReady()) {
            sncConfiguration.load();
        }
        return sncConfiguration.isReady();
    }

    /**
     * Selects the account's carrier again from the carriers loaded. Returns false when no carrier
     * matches the account's opco.
     */
    public final boolean updateCarrierDetails() {
        sncConfiguration.selectCarrier(null);
        return -1 != sncConfiguration.getSelectedCarrierIndex();
    }

    public final List<CarrierDetails> getCarrierList() {
        return sncConfiguration.getCarrierDetailsList();
    }

    /**
     * The width of the thumbnails the app asks for and makes, as the application set it.
     */
    public final int getCarrierIndex() {
        return thumbnailWidth;
    }

    /**
     * The height of the thumbnails the app asks for and makes, as the application set it.
     */
    public final int getCarrierSubIndex() {
        return thumbnailHeight;
    }

    public final void setThumbnailWidth(int thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }

    public final void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    /**
     * The selected carrier (the first while none is selected), or null before the carriers file is loaded.
     */
    public final CarrierDetails getCarrierDetails() {
        List<CarrierDetails> carriers = sncConfiguration.getCarrierDetailsList();
        int index = sncConfiguration.getSelectedCarrierIndex();
        if (carriers == null || carriers.isEmpty()) {
            return null;
        }
        // no carrier selected (the "default" opco) or an index out of range: the first one, as
        // ApiConfigUpdater falls back to it
        return index < 0 || index >= carriers.size() ? carriers.get(0) : carriers.get(index);
    }

    /**
     * The opco of the account, whose configuration is asked for by name.
     */
    public final String getFeatureString() {
        return sncConfiguration.getOpcoKey();
    }

    /**
     * The account's own configuration address (the atp token's location URI), or null before
     * the first sign-in; without it the "default" configuration is used.
     */
    public final String getConfigStringAn() {
        return sncConfiguration.getLocationUri();
    }

    public final String getSncLocationUri() {
        return sncConfiguration.getLocationUri();
    }

    /** The help page's address, from the snc configuration (HelpActivity). */
    public final String getHelpUrl() {
        return sncConfiguration.getHelpUrl();
    }

    /**
     * The authentication (atp) server, ending in '/': the handset configuration's OAuth address,
     * else (or with fromCarrier) the carrier's atpUrl.
     */
    public final String getAtpAddress(boolean fromCarrier) {
        String address = fromCarrier ? null : sncConfiguration.getOauthUrl();
        if (TextUtils.isEmpty(address)) {
            CarrierDetails carrier = getCarrierDetails();
            address = carrier == null ? null : carrier.getAtpUrl();
        }
        return address;
    }

    /** The carrier's service name at the authentication server (the carriers file's service). */
    public final String getCurrentCarrierValue() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier == null ? null : carrier.getUploadUrl();
    }

    /** The identifier the authentication server knows this application by. */
    public final String getStoredUserValue() {
        return debugProperties.getString("applicationIdentifier", sncConfiguration.getAppName());
    }

    /**
     * True once the downloaded configuration is loaded.
     */
    public final boolean isConfigFlagG() {
        return sncConfiguration.isReady();
    }

    // ---- server addresses, each ending in '/'

    /** The storage (dv) server. */
    public final String getServerHost() {
        return sncConfiguration.getPrimaryUrl();
    }

    /** The storage server's extensions (playlists, folders by repository path). */
    public final String getConfigStringO() {
        return sncConfiguration.getPrimaryUrl();
    }

    // ---- the carrier's content switches

    public final boolean isPhotosEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isPhotosEnabled();
    }

    public final boolean isVideosEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isVideosEnabled();
    }

    public final boolean isMusicEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isMusicEnabled();
    }

    public final boolean isDocumentsEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isDocumentsEnabled();
    }

    public final boolean isContactsEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isContactsEnabled();
    }

    public final boolean isMessagesEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isMessagesEnabled();
    }

    public final boolean isCallsEnabled() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier != null && carrier.isCallsEnabled();
    }

    // ---- feature flags (the carriers file's, or the debug properties')

    public final boolean isFeatureFlagOn(String name) {
        return featureFlag.getFlag(name);
    }

    public final boolean isFlashBackEnabled() {
        return featureFlag.getFlag("flashBack");
    }

    public final boolean isPremiumCloudStorageEnabled() {
        return featureFlag.getFlag("premiumCloudStorage");
    }

    public final boolean isResourceFlagEnabled() {
        return featureFlag.getFlag("secondaryStorage");
    }

    public final boolean isClientRecoveryEnabled() {
        return featureFlag.getFlag("clientRecovery");
    }

    public final boolean isFullSyncBigRepo() {
        return featureFlag.getFlag("fullSyncBigRepo");
    }

    public final boolean isDvAccountInactive() {
        return featureFlag.getFlag("dvAccountInactive");
    }

    public final boolean isBackupUseSyncAdapter() {
        return featureFlag.getFlag("backupUseSyncAdapter");
    }

    /** Whether the contacts account is named after the provisioned number rather than the device's. */
    public final boolean isResourceFlagJ() {
        return featureFlag.getFlag("resourceFlagJ");
    }

    /** Whether the restore notification is offered after sign-in (HuxServiceHelper). */
    public final boolean isResourceFlagF() {
        return featureFlag.getFlag("resourceFlagF");
    }

    /** Whether the account signs in by its CID, which leaves the selects eligibility and push out. */
    public final boolean isCidAuthType() {
        return featureFlag.getFlag("cidAuthType");
    }

    /** The carrier's backup schedule ("day", "night" or "hourly"), the carriers file's whenToBackup. */
    public final String getWhenToBackup() {
        CarrierDetails carrier = getCarrierDetails();
        return carrier == null ? null : carrier.getSyncFrequency();
    }

    /** The feature code of the account's plan: the configuration's sizes are read again for it. */
    public final void setConfigStringD(String featureCode) {
        sncConfiguration.setExistingFeatureCode(featureCode);
    }

    /** The Tizen TV receiver application the slide show casts to (the smart TV app's address). */
    public final String getConfigStringAR() {
        return sncConfiguration.getSmartTvAppUrl();
    }

    /** The Cast receiver application id the slide show casts to. */
    public final String getConfigStringAS() {
        return sncConfiguration.getChromecastAppId();
    }

    public final boolean isInDebugMode() {
        return debugProperties.getBoolean("debug.mode", false);
    }

    // ---- application state

    public final ApplicationState getApplicationState() {
        return applicationState;
    }

    public final void setApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public final boolean isLoggedOut() {
        return loggedOut;
    }

    public final void setLoggedOut(boolean loggedOut) {
        this.loggedOut = loggedOut;
    }

    /**
     * Whether the app is up in the foreground (its state RUNNING), where a failed sign-in may show
     * the retry dialog (the authentication manager logs it as appForeground).
     */
    public final boolean isLogoutPending() {
        return ApplicationState.RUNNING == applicationState;
    }

    // ---- the storage API's paths, parameters and media types

    public final String getUserPathPrefix() {
        return "user/";
    }

    public final String getRepositoryBasePath() {
        return "/repository/";
    }

    public final String getFolderPathSuffix() {
        return "/folder";
    }

    public final String getFilePathPrefix() {
        return "/file/";
    }

    public final String getFilePathSuffix() {
        return "/file";
    }

    public final String getFilesPathSegment() {
        return "files";
    }

    public final String getUsagePathSuffix() {
        return "/usage";
    }

    public final String getPlaylistPathPrefix() {
        return "/playlist/";
    }

    public final String getPlaylistPathSuffix() {
        return "/playlist";
    }

    public final String getPlaylistItemsPath() {
        return "/playlist/";
    }

    /**
     * The storage server, under which thumbnails and alternates are asked for by content token.
     */
    public final String getApiVersion() {
        return sncConfiguration.getPrimaryUrl();
    }

    /**
     * The name of the alternate (the streamable rendition) asked for a movie.
     */
    public final String getRemoteBaseUrl() {
        return "video";
    }

    public final String getContentParam() {
        return "content";
    }

    public final String getSharePathParam() {
        return "uri";
    }

    public final String getThumbnailWidthParam() {
        return "tw";
    }

    public final String getThumbnailHeightParam() {
        return "th";
    }

    public final String getPathParam() {
        return "path";
    }

    public final String getRepositoryPathParam() {
        return "path";
    }

    public final String getPurgeParam() {
        return "purge";
    }

    public final String getStartParam() {
        return "start";
    }

    public final String getCountParam() {
        return "count";
    }

    public final String getSortParam() {
        return "sort";
    }

    public final String getShowDeletedParam() {
        return "showDeleted";
    }

    public final String getHideExpiredParam() {
        return "hideExpired";
    }

    public final String getVersionUidParam() {
        return "versionUid";
    }

    public final String getTypeParam() {
        return "type";
    }

    public final String getNameParam() {
        return "name";
    }

    public final String getSizeParam() {
        return "size";
    }

    public final String getChecksumParam() {
        return "checksum";
    }

    public final String getContentTokenParam() {
        return "contentToken";
    }

    public final String getFilesParam() {
        return "files";
    }

    public final String getFileParam() {
        return "file";
    }

    public final String getFileNameParam() {
        return "name";
    }

    public final String getFilenameParam() {
        return "filename";
    }

    public final String getParentPathParam() {
        return "parentPath";
    }

    public final String getSystemAttributeParam() {
        return "systemAttribute";
    }

    public final String getClientAttributeParam() {
        return "clientAttribute";
    }

    public final String getMimeTypeHeader() {
        return "Mime-Type";
    }

    public final String getXmlnsAttribute() {
        return "xmlns";
    }

    public final String getDvNamespaceUri() {
        return "http://dv.bridato.com/ns/1.0";
    }

    /**
     * The multipart name of uploaded content that is not an XML description.
     */
    public final String getDefaultHashValue() {
        return "file";
    }

    public final String getAcceptHeader() {
        return "Accept";
    }

    public final String getContentTypeHeader() {
        return "Content-Type";
    }

    public final String getIfNoneMatchHeader() {
        return "If-None-Match";
    }

    public final String getIfModifiedSinceHeader() {
        return "If-Modified-Since";
    }

    public final String getEtagHeader() {
        return "ETag";
    }

    public final String getContentLengthHeader() {
        return "Content-Length";
    }

    public final String getTransferEncodingHeader() {
        return "Transfer-Encoding";
    }

    public final String getNwbHeader() {
        return "Authorization";
    }

    public final String getContentTypeV110() {
        return DV_CONTENT_TYPE_V110;
    }

    public final String getContentTypeV111() {
        return DV_CONTENT_TYPE_V111;
    }

    /**
     * The media type of a playlist's content.
     */
    public final String getPlaylistContentType() {
        return "application/vnd.bridato.dvext-1.0+xml";
    }

    /**
     * The repository the handset's files go to.
     */
    public final String getPreferredServerUrl() {
        return debugProperties.getString("repository.name", "SyncDrive");
    }

    /**
     * The folder under which the handset's files are kept in the repository; the repository's
     * root unless the debug properties name one.
     */
    public final String getSessionToken() {
        return debugProperties.getString("repository.root", "");
    }

    /**
     * The media type of a file, from its extension; application/octet-stream when unknown.
     */
    public final String getMimeTypeForFile(String extension, File file) {
        String type = null;
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        }
        if (type == null) {
            log.verboseFormat(TAG, "no mime type for %s", file);
            type = "application/octet-stream";
        }
        return type;
    }

    // ---- limits and timings

    private int value(String name, int deflt) {
        return debugProperties.getInt(name, deflt);
    }

    public final int getMaxAttempts() {
        return value("maxAttempts", 3);
    }

    public final int getRetryAfterMs() {
        return value("retryAfterMs", 2000);
    }

    public final int getTimeoutMillis() {
        return value("timeoutMillis", 1000);
    }

    public final int getDefaultTimeoutSeconds() {
        return value("defaultTimeoutSeconds", 30);
    }

    public final int getFileCreateJobPollCount() {
        return value("fileCreateJobPollCount", 10);
    }

    public final int getMaxDeviceFolderCreates() {
        return value("maxDeviceFolderCreates", 5);
    }

    public final int getMinChunkSizeKb() {
        return value("minChunkSizeKb", 64);
    }

    public final int getMaxChunkSizeKb() {
        return value("maxChunkSizeKb", 1024);
    }

    public final int getUploadThreadCount() {
        return value("uploadThreadCount", 2);
    }

    public final int getTransferThresholdKb() {
        return value("transferThresholdKb", 1024);
    }

    /** Free space, in KB, that a download must leave on the device. */
    public final int getConfigIntM() {
        return value("configIntM", 10240);
    }

    /** Largest upload over a mobile network, in KB. */
    public final long getConfigLongR() {
        return value("configLongR", 20480);
    }

    /** How many items a local scan hands on at once. */
    public final int getConfigIntBg() {
        return value("configIntBg", 50);
    }

    /** How many MMS are read at once. */
    public final int getConfigIntAg() {
        return value("configIntAg", 50);
    }

    /** The comma-separated extensions of the documents shown from the device. */
    public final String getConfigStringU() {
        return debugProperties.getString("configStringU", "pdf,doc,docx,xls,xlsx,ppt,pptx,txt,rtf");
    }

    /** The MIME type movies are offered to players under. */
    public final String getConfigStringS2() {
        return debugProperties.getString("configStringS2", "video/*");
    }

    /** The side, in pixels, of a song's album art in the lists. */
    public final int getPendingIntA() {
        return value("pendingIntA", 256);
    }

    /**
     * The date the cloud gives an item whose date is not known (a date equal to it counts as
     * unset), in milliseconds since the epoch.
     */
    public final long getBaseDateMillis() {
        return value("baseDateMillis", 0);
    }

    /** The extensions the vault sync files as documents (media type 4): the configuration's document extensions. */
    public final String getMediaExtensions() {
        return debugProperties.getString("mediaExtensions", getDocumentExtensions());
    }

    public final int getFileMetadataBatchSize() {
        return value("fileMetadataBatchSize", 50);
    }

    public final long getFallbackTimelineDate() {
        return debugProperties.getInt("fallbackTimelineDate", 0);
    }

    public final int getMessageListPageSize() {
        return value("messageListPageSize", 100);
    }

    public final int getSmsMessageLimit() {
        return value("smsMessageLimit", 500);
    }

    public final int getMessageMaxAttempts() {
        return value("messageMaxAttempts", 3);
    }

    public final int getMessageRetryDelay() {
        return value("messageRetryDelay", 2000);
    }

    public final int getRecoveryBatchSize() {
        return value("recoveryBatchSize", 50);
    }

    public final int getRecoveryMaxAttempts() {
        return value("recoveryMaxAttempts", 3);
    }

    public final int getRecoveryRetryDelay() {
        return value("recoveryRetryDelay", 2000);
    }

    public final int getMaxRecoveryRetries() {
        return value("maxRecoveryRetries", 3);
    }

    public final float getMinimumBatteryLevel() {
        return value("minimumBatteryLevel", 15);
    }

    public final int getSyncTimerConfig() {
        return value("syncTimerConfig", 1);
    }

    public final int getSyncTimerLowerBound() {
        return value("syncTimerLowerBound", 0);
    }

    public final int getSyncTimerUpperBound() {
        return value("syncTimerUpperBound", 3600);
    }

    public final int getScheduleSyncFailureIntervalHours() {
        return value("scheduleSyncFailureIntervalHours", 24);
    }

    public final int getRandomizationConfigDays() {
        return value("randomizationConfigDays", 7);
    }

    /** Hours between two reports of a failed scheduled contacts sync. */
    public final int getConfigIntAB() {
        return value("configIntAB", 24);
    }

    /** Hours the contacts engine waits before syncing the Google source after the first sync. */
    public final int getGoogleSourceDelayHours() {
        return value("googleSourceDelayHours", 0);
    }

    /** How many contacts deleted at once make the contacts engine ask the user first. */
    public final int getContactsDeleteNotificationThreshold() {
        return value("contactsDeleteNotificationThreshold", 20);
    }

    public final long getCarrierHoursInMillis() {
        return value("carrierHours", 24) * 3600000L;
    }

    public final int getPremiumStorageAlarmDelay() {
        return value("premiumStorageAlarmDelay", 7);
    }

    public final int getStoryAlarmStartHour() {
        return value("storyAlarmStartHour", 9);
    }

    public final int getStoryAlarmEndHour() {
        return value("storyAlarmEndHour", 21);
    }

    public final int getStoryAlarmDelayDays() {
        return value("storyAlarmDelayDays", 7);
    }

    // ---- which device folders each kind of media is taken from (comma-separated path rules)

    public final String getPicturesIncludeRules() {
        return debugProperties.getString("picturesIncludeRules", "");
    }

    public final String getPicturesExcludeRules() {
        return debugProperties.getString("picturesExcludeRules", "");
    }

    public final String getVideosIncludeRules() {
        return debugProperties.getString("videosIncludeRules", "");
    }

    public final String getVideosExcludeRules() {
        return debugProperties.getString("videosExcludeRules", "");
    }

    public final String getMusicIncludeRules() {
        return debugProperties.getString("musicIncludeRules", "");
    }

    public final String getMusicExcludeRules() {
        return debugProperties.getString("musicExcludeRules", "");
    }

    public final String getDocumentsIncludeRules() {
        return debugProperties.getString("documentsIncludeRules", "");
    }

    public final String getDocumentsExcludeRules() {
        return debugProperties.getString("documentsExcludeRules", "");
    }

    // ---- the description items, thumbnails and shares

    /** The side, in pixels, of a thumbnail asked for at the largest size. */
    public final int getThumbnailMaxSize() {
        return value("thumbnailMaxSize", 320);
    }

    /** The carrier's thumbnail rendition for the thumbnail size the application set, or null. */
    public final Recipe getRecipe() {
        return sncConfiguration.getRecipe(thumbnailWidth, thumbnailHeight);
    }

    /** The name of the alternate (the streamable rendition) asked for a song. */
    public final String getRemoteBaseUrlSecondary() {
        String name = sncConfiguration.getAudioRecipeName();
        return TextUtils.isEmpty(name) ? "audio" : name;
    }

    /** The width asked for a movie's rendition (the carrier's default width). */
    public final String getVideoWidth() {
        String width = sncConfiguration.getDefaultWidth();
        return debugProperties.getString("videoWidth", width != null ? width : "");
    }

    public final int getAlbumArtSize() {
        int size = sncConfiguration.getAlbumCoverSize();
        return value("albumArtSize", 0 < size ? size : 300);
    }

    public final int getPreviewWidth() {
        int size = sncConfiguration.getMediaPreviewSize();
        return value("previewWidth", 0 < size ? size : 1024);
    }

    public final int getPreviewHeight() {
        int size = sncConfiguration.getMediaPreviewSize();
        return value("previewHeight", 0 < size ? size : 1024);
    }

    /** Movies up to this size, in KB, can be played from the cloud. */
    public final long getMaxVideoSizeKb() {
        return value("maxVideoSizeKb", 2097152);
    }

    /** Files up to this size, in KB, can be uploaded (the configuration's upload limit). */
    public final int getMaxUploadFileSize() {
        return sncConfiguration.getMaxUploadSize() / 1024;
    }

    /** Files up to this size, in KB, are downloaded to the device (the configuration's download limit). */
    public final int getMaxFileSizeKb() {
        return sncConfiguration.getMaxDownloadSize() / 1024;
    }

    /** Whether the count of new shares is kept up to date in the background. */
    public final boolean isResourceFlagC() {
        return featureFlag.getFlag("shareStateUpdate");
    }

    /** What the last reload of the configuration changed; null before one. */
    public final ConfigChangedType getConfigChangedType() {
        return lastConfigChangedType;
    }

    /** The comma-separated extensions of songs. */
    public final String getSongExtensions() {
        String extensions = sncConfiguration.getAudioExtensions();
        return TextUtils.isEmpty(extensions) ? "mp3,m4a,aac,wav,wma,ogg,flac,amr" : extensions;
    }

    /** The comma-separated extensions of documents. */
    public final String getDocumentExtensions() {
        String extensions = sncConfiguration.getDocumentExtensions();
        return TextUtils.isEmpty(extensions) ? getConfigStringU() : extensions;
    }

    /** The pool the thumbnail cache is sized from; not positive until set or configured. */
    public final int getPendingIntB() {
        return 0 < thumbnailPoolSize ? thumbnailPoolSize : value("thumbnailPoolSize", sncConfiguration.getMaxCacheEntries());
    }

    public final void setPendingIntB(int poolSize) {
        thumbnailPoolSize = poolSize;
    }

    /** The artwork a song is cast with when it has none of its own. */
    public final String getConfigStringAT() { return sncConfiguration.getDefaultMusicArtworkUrl(); }

    /**
     * The print service's base URL and, after '?', its API key (debug property printServiceUrl, which
     * points it at this machine); the print SDK splits it there.
     */
    public final String getDefaultTitle() { return debugProperties.getString("printServiceUrl", "https://webservices.prints.example/preview?apikey="); }

    /** The largest file, in KB, a story takes a picture or video from. */
    public final int getConfigIntQ() {
        return value("configIntQ", 20480);
    }

    /** Keeps the snc location the authentication answered, which the next configuration load uses. */
    public final void setCarrierConfigValue(String sncLocationUri) {
        sncConfiguration.setLocationUri(sncLocationUri);
    }

    /** The media store's kind of the thumbnail read for a local picture (MINI_KIND). */
    public final int getPendingIntC() {
        return value("pictureThumbnailKind", 1);
    }

    /** The name of the media store's kind of the thumbnail read for a local video. */
    public final String getStoredStringValue() {
        if (thumbnailKind != null) {
            return thumbnailKind;
        }
        return debugProperties.getString("videoThumbnailKind", "MINI_KIND");
    }

    // ---- the pages and queries of the lists

    private int pageSize(String name, int configured, int deflt) {
        return value(name, 0 < configured ? configured : deflt);
    }

    public final int getDefaultPageSize() {
        return pageSize("defaultPageSize", sncConfiguration.getDefaultPageLimit(), 50);
    }

    public final int getPicturePageSize() {
        return pageSize("picturePageSize", sncConfiguration.getPhotoPageSize(), 100);
    }

    public final int getMoviePageSize() {
        return pageSize("moviePageSize", sncConfiguration.getVideoPageSize(), 50);
    }

    public final int getMusicPageSize() {
        return pageSize("musicPageSize", sncConfiguration.getMusicPageSize(), 100);
    }

    public final int getDocumentPageSize() {
        return pageSize("documentPageSize", sncConfiguration.getDocumentPageSize(), 50);
    }

    public final int getRecentPageSize() {
        return value("recentPageSize", getDefaultPageSize());
    }

    public final int getAllPageSize() {
        return value("allPageSize", getDefaultPageSize());
    }

    /** The search query's operators and title field. */
    public final String getAndOperator() {
        return " AND ";
    }

    public final String getOrOperator() {
        return " OR ";
    }

    public final String getTitleParam() {
        return "title";
    }

    /**
     * The name with the extension of its kind added when it has none ("PICTURE" .jpg, "MOVIE"
     * .mp4, "SONG" .mp3); other kinds and names with an extension stay as they are.
     */
    public static String appendExtensionIfMissing(String name, String typeOfItem) {
        if (name == null || typeOfItem == null) {
            return name;
        }
        int slash = name.lastIndexOf('/');
        if (name.lastIndexOf('.') > slash) {
            return name;
        }
        if (typeOfItem.startsWith("PICTURE")) {
            return name + ".jpg";
        } else if (typeOfItem.startsWith("MOVIE")) {
            return name + ".mp4";
        } else if (typeOfItem.startsWith("SONG")) {
            return name + ".mp3";
        }
        return name;
    }

    // ---- the message, object and share services' addresses (the handset configuration's)

    /** The message service (mmUrl), with its trailing slash. */
    public final String getServerProtocol() {
        return sncConfiguration.getSecondaryHostUrl();
    }

    /** The object service (osgUrl), with its trailing slash. */
    public final String getServerPath() {
        return sncConfiguration.getTertiaryHostUrl();
    }

    /** The share service (csUrl), with its trailing slash. */
    public final String getConfigStringI() {
        return sncConfiguration.getBackupUrl();
    }

    /** The size of the parts an object is uploaded in. */
    public final int getChunkUploadSize() {
        int size = sncConfiguration.getChunkSize();
        return value("chunkUploadSize", 0 < size ? size : 1048576);
    }

    // ---- analytics

    /** The analytics app key: the app's configured one unless the debug properties name another. */
    public final String getAnalyticsKey(String analyticsConfig) {
        return debugProperties.getString("analyticsKey", analyticsConfig);
    }

    /** The analytics test key the debug properties may set; null otherwise. */
    public final String getAnalyticsTestKey() {
        return debugProperties.getString("analyticsTestKey", null);
    }

    // ---- switches and sizes the ui fragments read (feature flags and debug properties, as above)

    public final boolean isGovtAccountAlertEnabled() {
        return featureFlag.getFlag("govtAccountAlert");
    }

    public final boolean isLegacyShareEnabled() {
        return featureFlag.getFlag("legacyShare");
    }

    /** Sharing by a public link. */
    public final boolean isShareLinkEnabled() {
        return featureFlag.getFlag("shareLink");
    }

    public final boolean isContactsDvOpted() {
        return featureFlag.getFlag("contactsDvOpted");
    }

    public final boolean isContactsOnlyEnabled() {
        return featureFlag.getFlag("contactsOnly");
    }

    public final boolean isExternalContactsSync() {
        return featureFlag.getFlag("externalContactsSync");
    }

    public final boolean isGridViewEnabled() {
        return featureFlag.getFlag("gridView");
    }

    public final boolean isNabSettingsEnabled() {
        return featureFlag.getFlag("nabSettings");
    }

    public final boolean isNewSharesEnabled() {
        return featureFlag.getFlag("newShares");
    }

    public final boolean isPromoCardEnabled() {
        return featureFlag.getFlag("promoCard");
    }

    public final boolean isProvisionedMdnEnabled() {
        return featureFlag.getFlag("provisionedMdn");
    }

    /** Restore speed estimates, bytes a second. */
    public final int getMediaRestoreRate() {
        return value("mediaRestoreRate", 1048576);
    }

    public final int getMessageRestoreRate() {
        return value("messageRestoreRate", 10240);
    }

    /** Estimated sizes of one message or call log entry, in bytes. */
    public final int getMmsSize() {
        return value("mmsSize", 300000);
    }

    public final int getSmsSize() {
        return value("smsSize", 1000);
    }

    public final int getCallLogSize() {
        return value("callLogSize", 500);
    }

    /** The minimum battery level as a fraction (0.15 for 15%). */
    public final float getBatteryThreshold() {
        return getMinimumBatteryLevel() / 100f;
    }

    public final int getDiagnosticExpiryHours() {
        return value("diagnosticExpiryHours", 24);
    }

    // ---- the ui's switches and addresses (settings, sign-up, cast, print shop)

    /** Whether the print shop is offered (its launcher icon follows it). */
    public final boolean isFujiPrintServiceEnabled() { return featureFlag.getFlag("fujiPrintService"); }

    /** Whether the media (dv) account is signed out while contacts stay provisioned. */
    public final boolean isDvAccountLoggedOut() { return featureFlag.getFlag("dvAccountLoggedOut"); }

    /** Whether casting to a smart TV is offered: a TV receiver application is configured. */
    public final boolean isSmartTvEnabled() { return !TextUtils.isEmpty(getConfigStringAR()); }

    /** Whether a content kind is selected for backup before the user chooses (the carrier's default). */
    public final boolean isPhotosSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isPhotosSelected(); }

    public final boolean isVideosSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isVideosSelected(); }

    public final boolean isMusicSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isMusicSelected(); }

    public final boolean isDocumentsSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isDocumentsSelected(); }

    public final boolean isMessagesSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isMessagesSelected(); }

    public final boolean isCallsSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isCallsSelected(); }

    public final boolean isContactsSelectedDefault() { CarrierDetails c = getCarrierDetails(); return c != null && c.isContactsSelected(); }

    /** The base address of the slide show's background songs. */
    public final String getConfigStringAV() { return sncConfiguration.getSlideShowMusicUrl(); }

    /** The slide show's transitions by key, from the configuration. */
    public final java.util.Map<String, com.bridato.syncdrive.android.model.cast.SlideShowTransition> getSlideShowTransitions() { return sncConfiguration.getSlideShowTransitions(); }

    /** The slide show's background songs (name to file), from the configuration. */
    public final java.util.Map<String, String> getConfigMapAW() { return sncConfiguration.getOptionMap(); }

    /** Whether sharing is offered (the carrier's sharing switch). */
    public final boolean isShareFeatureEnabled() { CarrierDetails c = getCarrierDetails(); return c != null && c.isSharingEnabled(); }

    /** Whether sharing is held back for this account. */
    public final boolean isShareRestricted() { return featureFlag.getFlag("shareRestricted"); }

    /** Marks a start that does not carry a previous session's logout. */
    public final void markCleanLaunch() { loggedOut = false; }

    /** The terms of service page. */
    public final String getConfigStringK() { return sncConfiguration.getTAndCAddr(); }

    /** The privacy policy page. */
    public final String getConfigStringL() { return sncConfiguration.getPrivacyPolicyUrl(); }

    /** Whether turning a content kind off during sign-up asks the user first. */
    public final boolean isDataClassAlertEnabled() { return featureFlag.getFlag("dataClassAlert"); }

    /** The text shown when the sign-up promotion cannot be loaded. */
    public final String getErrorMessage() { return debugProperties.getString("promoErrorMessage", ""); }

    /** Whether a contact's number is dialled as a parsed "tel:" string. */
    public final boolean shouldParseDialUri() { return featureFlag.getFlag("parseDialUri"); }

    /** Whether the sign-in screens may rotate (else they keep to portrait). */
    public final boolean isRotationEnabled() { return featureFlag.getFlag("rotationEnabled"); }

    /** Whether the back key goes to the settings screen's listener. */
    public final boolean isBackKeyEnabled() { return featureFlag.getFlag("backKeyEnabled"); }

    /** Whether settings shows the storage bar while the account is deactivated. */
    public final boolean isQuotaShownWhenDeactivated() { return featureFlag.getFlag("quotaShownWhenDeactivated"); }

    /** Where the client logs are mailed. */
    public final String getClientLoggingEmailRecipient() { return sncConfiguration.getSupportEmail(); }

    /** Whether this application is the named client (its identifier at the authentication server). */
    public final boolean isClientType(String type) { return type != null && type.equalsIgnoreCase(getStoredUserValue()); }

    /** Whether sign-up hides its Wi-Fi login link. */
    public final boolean isWifiLoginLinkDisabled() { return featureFlag.getFlag("wifiLoginLinkDisabled"); }

    // ---- the ui widgets' and helpers' switches, limits and addresses

    /** Whether the share menu items of the shares screen show (with the share state switch, isResourceFlagC). */
    public final boolean isResourceFlagD() { return featureFlag.getFlag("resourceFlagD"); }

    /** Whether a restore may be limited to a time range. */
    public final boolean isRestoreTimeRangeEnabled() { return featureFlag.getFlag("restoreTimeRange"); }

    /** Whether the home carousel wraps one page before its ends. */
    public final boolean isCarouselEarlyWrapEnabled() { return featureFlag.getFlag("carouselEarlyWrap"); }

    /** The home carousel's time on a page, ms. */
    public final long getCarouselAutoScrollInterval() { return value("carouselAutoScrollInterval", 5000); }

    /** How many failed items one upload request takes before it stops. */
    public final int getMaxUploadErrors() { return value("maxUploadErrors", 10); }

    /** The most items one print shop order takes. */
    public final int getPrintShopMaxItemCount() { return value("printShopMaxItemCount", 100); }

    /** The page of the apps that use the cloud, the client configuration's alternateUrl; it ends in the query separator ("...?"). */
    public final String getConfigStringAK() { return debugProperties.getString("appsUsingCloudUrl", sncConfiguration.getAlternateUrl()); }

    /** A value of the client configuration's promo card (its dismiss interval, days ...), or null; a debug property overrides it. */
    public final String getPromoCardValue(String key) { return sncConfiguration.getPromoCardConfig().getValue(key); }

    /** The SAML sign-in page and the page it answers on, paths on the contacts server; the page's timeout, ms (the carrier's). */
    public final String getSamlLoginUrlPath() { CarrierDetails c = getCarrierDetails(); return c == null ? "" : c.getLoginPath(); }

    public final String getSamlResponseUrlPath() { CarrierDetails c = getCarrierDetails(); return c == null ? "" : c.getSsoPath(); }

    public final long getSamlTimeoutValue() { CarrierDetails c = getCarrierDetails(); return c == null ? 0 : c.getSamlTimeoutValue(); }

    // ---- the application's start values and the launcher screens' switches (SyncDrive,
    // SyncDriveModule and the gui activities; feature flags and debug properties, as above)

    private volatile boolean suspended;
    private volatile boolean appExiting;
    private volatile boolean active = true;
    private int pixelSize;
    private int progressType;
    private int screenWidth;
    private int screenHeight;
    private String formattedDeviceId;
    private String applicationName;
    private String deviceDescription;
    private volatile String thumbnailKind;
    private java.lang.ref.WeakReference<android.app.Activity> currentActivity;

    /** Whether a tap on the transfer screens' paused row resumes it (UploadDownloadStatusActivity reads it). */
    public volatile boolean pauseClickEnabled;

    public final void setPixelSize(int pixelSize) { this.pixelSize = pixelSize; }

    public final void setFormattedDeviceId(String formattedDeviceId) { this.formattedDeviceId = formattedDeviceId; }

    /** The file id type progress is reported with (3, 1 or 2; SyncDrive picks it from its resources). */
    public final void setProgressType(int progressType) { this.progressType = progressType; }

    /** The thumbnail kind the application picked (MICRO_KIND, MINI_KIND, FULL_SCREEN_KIND); getStoredStringValue answers it. */
    public final void setStoredStringValue(String thumbnailKind) { this.thumbnailKind = thumbnailKind; }

    public final void setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; }

    public final int getScreenWidth() { return screenWidth; }

    public final void setScreenHeight(int screenHeight) { this.screenHeight = screenHeight; }

    public final int getScreenHeight() { return screenHeight; }

    public final void setApplicationName(String applicationName) { this.applicationName = applicationName; }

    public final void setDeviceDescription(String deviceDescription) { this.deviceDescription = deviceDescription; }

    /** Tells the change listeners that values of the given kind changed (SyncDrive: NATIVE once its values are set). */
    public final void notifyConfigChanged(ConfigChangedType type) { notifyChangeListeners(type); }

    /** Reloads the configuration files already downloaded (SyncDrive, once logged in). */
    public final boolean reloadSncConfig() { return applyDefaults(); }

    /** Loads the downloaded configuration unless loaded (the splash screen, at each start). */
    public final boolean refreshApiConfig() { return tryStartService(); }

    public final void setSuspended(boolean suspended) { this.suspended = suspended; }

    public final boolean isSuspended() { return suspended; }

    public final void setAppExiting(boolean appExiting) { this.appExiting = appExiting; }

    /** False while a share-to-upload screen holds the app (OneTouchUploadActivity). */
    public final void setActive(boolean active) { this.active = active; }

    public final boolean isActive() { return active; }

    /** Forgets the account's state on a reset (SyncDrive.resetApplicationData): logged out, no screen, not suspended. */
    public final void resetAccountState() { loggedOut = true; suspended = false; currentActivity = null; }

    /** The screen that registered last (the splash screen); null once it is gone. */
    public final void registerActivity(android.app.Activity activity) { currentActivity = new java.lang.ref.WeakReference<>(activity); }

    public final android.app.Activity getCurrentActivity() { return currentActivity == null ? null : currentActivity.get(); }

    /** The user the stored records belong to (the authentication server's identifier of the application). */
    public final String getUserUid() { return getStoredUserValue(); }

    /** Re-reads the configuration the default repository is created from (SyncDrive.createDefaultRepository). */
    public final boolean initRepositoryConfig() { return tryStartService(); }

    public final boolean isNotEnoughSpaceDialogEnabled() { return !featureFlag.getFlag("notEnoughSpaceDialogDisabled"); }

    public final boolean isInitLoginEnabled() { return featureFlag.getFlag("initLogin"); }

    public final boolean isHuxContentCheckEnabled() { return featureFlag.getFlag("huxContentCheck"); }

    public final boolean isMarshmallowSupportEnabled() { return !featureFlag.getFlag("marshmallowSupportDisabled"); }

    /** The backup tabs (call logs, messages) show even where their type is off. */
    public final boolean isBackupActionForced() { return featureFlag.getFlag("backupActionForced"); }

    public final boolean isTabLayoutHidden() { return featureFlag.getFlag("tabLayoutHidden"); }

    public final boolean isReducedTabSet() { return featureFlag.getFlag("reducedTabSet"); }

    public final boolean isExtendedTabSet() { return featureFlag.getFlag("extendedTabSet"); }

    public final boolean isShareWithMeEnabled() { return !featureFlag.getFlag("shareWithMeDisabled"); }

    public final boolean isDefaultShareEnabled() { return !featureFlag.getFlag("defaultShareDisabled"); }

    public final boolean isAlternateShareEnabled() { return featureFlag.getFlag("alternateShare"); }

    public final boolean isActionbarUnderlineRequired() { return featureFlag.getFlag("actionbarUnderline"); }

    public final boolean isAppenrichEnabled() { return featureFlag.getFlag("appenrich"); }

    /** Whether the app's analytics upload the device's details too. */
    public final boolean isAppenrichDeviceInfoEnabled() { return featureFlag.getFlag("appenrichDeviceInfo"); }

    /** The demo video the stories' demo screen plays. */
    public final String getConfigStringAL() { return sncConfiguration.getDemoVideoUrl(); }

    /** Whether the story screen shows a single story only (GridActivity). */
    public final boolean cC() { return featureFlag.getFlag("singleStory"); }

    /** Fragment transactions are run at once after a commit on this platform (CloudContactsViewPager). */
    public static boolean shouldExecutePendingTransactions() { return !isMarshmallowOrLater(); }

    /** How long, ms, the item detail screen may stay in the background before the app restarts. */
    public final long getDetailScreenTimeout() { return value("detailScreenTimeout", 1800000); }

    /** Videos this large, KB, or larger are streamed instead of downloaded first. */
    public final long getLargeFileThresholdKb() { return value("largeFileThresholdKb", 51200); }

    /** The largest picture, bytes, previewed from its small copy first. */
    public final long getSmallAutopreviewMaxSize() { return value("smallAutopreviewMaxSize", 1048576); }

    /** The space, KB, the free space warnings of transfers take as the least left. */
    public final long getStorageKb() { return value("storageKb", 102400); }

    /** The smart rating's threshold of app events. */
    public final int getRatingThreshold() { return value("ratingThreshold", 5); }

    /** The app events SyncDrive counts for the rating (trackAppEvents), each scoring toward the prompt. */
    private static final String[] RATING_EVENTS = {"MULTI_FILE_DOWNLOAD", "SETTINGS_CHANGED",
            "HOMESCREEN_LAUNCH", "VIEW_PICTURE", "NEW_ALBUM", "ADD_PICTURE_TO_ALBUM",
            "VIDEO_PLAYBACK", "MUSIC_PLAYBACK", "MANUAL_SYNC_COMPLETED", "MANUAL_UPLOAD_MEDIA",
            "UPGRADE", "CLOUD_APP_INTERACTIONS", "SCHEDULED_BACKUP", "SETTINGS_OFF_TO_ON",
            "DELETE_CONTENT_FROM_CLOUD", "RESTORE", "CANCEL_DOWNLOAD",
            "STORAGE_DOWNGRADE", "UPGRADE_VIA_NOTIFICATION", "MANUAL_SYNC_INITIATED"};

    /**
     * The rating screen's configuration (key, value), for the rating config manager: the threshold and
     * each event's weight (debug property "rating.EVENT", 1 unless set).
     */
    public final java.util.Map<String, String> getRatingConfiguration() {
        java.util.Map<String, String> config = new java.util.HashMap<>();
        config.put("ratingThreshold", String.valueOf(getRatingThreshold()));
        for (String event : RATING_EVENTS) {
            config.put(event, String.valueOf(value("rating." + event, 1)));
        }
        return config;
    }

    /** The session id the app's analytics report under; null uses the token's. */
    public final String getAppenrichSessionId() { return debugProperties.getString("appenrichSessionId", null); }

    /** The crash reports' address. */
    public final String getAcraConfiguration() { return debugProperties.getString("acraReportUrl", ""); }

    /** The appenrich key; "default" until one is configured. */
    public final String getApiKey() { return debugProperties.getString("appenrichApiKey", getDefaultToken()); }

    public static String getDefaultToken() { return "default"; }

    /** Pages of the message stores' imports and deletes (SyncDriveModule's message type parameters). */
    public final int getSmsImportPageSize() { return value("smsImportPageSize", 100); }

    public final int getSmsDeletePageSize() { return value("smsDeletePageSize", 100); }

    public final int getMmsImportPageSize() { return value("mmsImportPageSize", 20); }

    public final int getMmsDeletePageSize() { return value("mmsDeletePageSize", 20); }

    public final int getCallImportPageSize() { return value("callImportPageSize", 100); }

    public final int getCallDeletePageSize() { return value("callDeletePageSize", 100); }
}
