package com.altarel.IMP.device;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.cloud.CloudParticipant;
import com.altarel.IMP.device.cloud.HttpClientBase;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageBucket;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.AppEnvironment;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for a source and/or endpoint of media.
 */
public abstract class Device implements Closeable {

    private int type;
    private String identifier;
    private String name;
    /**
     * Guarded by stateLock, not by the instance lock that most other accessors use.
     */
    private int state;
    /**
     * Written under userLock, which setUser takes while holding the instance lock.
     */
    private volatile User user;
    private InetAddress address = null;
    private int connectionState;
    private Object stateLock;
    private Object userLock;
    private Context context;
    private boolean refreshing;
    protected String subtitle = null;
    /**
     * Created on the first non-null setExtra and guarded by the instance lock.
     */
    private HashMap<String, Object> extras;
    private URL url = null;
    private String alias = null;

    public interface CompletionCallback {
        void onComplete(Device device, Exception ex);
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onStart(){
    }

    public void onProgress(int progress){
    }

    public interface UploadCallback {
        void onUploadResult(Device device,
                            HashMap<String, Object> props, Exception ex);
    }

    public interface ErrorCallback {
        void onFinished(Device device, Exception ex);
    }

    public interface PropertiesCallback {
        void onPropertiesResult(Device device,
                                HashMap<MediaProperty, Object> props,
                                boolean fromCache, Exception ex);
    }

    public interface PropertiesProgressCallback {
        void onPropertiesProgress(Device device,
                                HashMap<MediaProperty, Object> props,
                                boolean fromCache, int state, Exception ex);
    }

    public interface UrlCallback {
        void onUrlResult(URL url, Exception ex);
    }

    /**
     * Constructs a Device object.
     *
     * @param type       the type (repo type) of the media filter
     * @param identifier the unique identifier for the device
     * @param name       the user friendly name for the device
     */
    protected Device(Context context, int type, String identifier, String name, int state) {
        super();

        // type and state are not checked. Only identifier, name and context must be non-null.
        if (identifier == null || name == null || context == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.type = type;
        this.identifier = identifier;
        this.name = name;
        this.state = state;
        stateLock = new Object();
        userLock = new Object();
    }

    /**
     * Returns the type (repo type) of the device.
     *
     * @return the media filter type
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns the unique identifier of the device.
     *
     * @return the identifier
     */
    public final String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the user-friendly name of the device.
     *
     * @return the device name
     */
    public String getName() {
        return name;
    }


    /**
     * Gets whether the device has connectivity to the host.
     *
     * @return the current state value
     */
    public final int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Returns the User which this Device belongs to
     *
     * @return device's user
     */
    public final User getUser() {
        synchronized (userLock) {
            return user;
        }
    }

    public final String getAccountID() { User u = getUser(); return (u != null) ? u.getUserId() : null; }

    /**
     * Sets the user for the device
     *
     */
    protected synchronized void setUser(User user) {
        synchronized (userLock) {
            this.user = user;
        }
    }


    public final synchronized InetAddress getAddress() {
        return address;
    }

    public final synchronized int getConnectionState() {
        return connectionState;
    }

    public final Context getContext() {
        return context;
    }

    public synchronized Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    /**
     * Storing null into a map that has not been created yet returns early without allocating it. A
     * null value stored into an existing map is kept as a null entry.
     */
    public void setExtra(Object value, String key) {
        Object previous;

        synchronized (this) {
            if (extras == null && value == null) {
                return;
            }

            if (extras == null) {
                extras = new HashMap<String, Object>();
            }

            previous = extras.put(key, value);
        }

        // onExtraChanged fires only when the new value differs from the previous one by equals,
        // and it runs outside the lock. For example, null to null or "a" to "a" gives no callback,
        // while "a" to null does.
        if ((previous != null && !previous.equals(value)) || (value != null
                && !value.equals(previous))) {
            onExtraChanged(value, key);
        }
    }

    public void fetchDetails(Map<String, Object> options,  ErrorCallback callback) {
    }

    protected void onExtraChanged(Object found, String key) {
    }

    /**
     * Closes this device; throws IOException on failure to close.
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * Returns a boolean value telling whether the device is capable of
     * handling the provided media.
     *
     * @param item the item to support
     * @return true if the device supports the client, false otherwise
     */
    public abstract boolean supportsItem(MediaItem item);


    /**
     * Returns a boolean value telling whether the device is capable of
     * handling the provided media.
     *
     * @param entity the entity to support
     * @return true if the device supports the client, false otherwise
     */
    public abstract boolean supportsEntity(MediaEntity entity);

    public abstract boolean canTransferEntity(MediaEntity entity);

    public final synchronized boolean isRefreshing() {
        return refreshing;
    }

    public final void setRefreshing(boolean refreshing) {
        boolean post = false;

        // Posts "dev.refreshingStateDidChange" only on a real transition, and does so outside the
        // lock.
        synchronized (this) {
            if (this.refreshing != refreshing) {
                post = true;
            }

            this.refreshing = refreshing;
        }

        if (post) {
            NotificationCenter.getInstance().postNotification("dev.refreshingStateDidChange", null, this);
        }
    }

    public final boolean canTransfer(MediaEntity entity) {
        // A null entity, or one that is not a photo, video, audio item or RealTimesGroup, gives
        // false. The photo, video and audio branches cast to MediaItem, so those entities must be
        // MediaItems.
        if (entity != null) {
            if (entity.isPhoto()) {
                return canTransferPhoto((MediaItem) entity);

            } else if (entity.isVideo()) {
                return canTransferVideo((MediaItem) entity);

            } else if (entity.isAudio()) {
                return canTransferAudio((MediaItem) entity);

            } else if (entity.isRealTimesGroup()) {
                // A RealTimesGroup is answered by enqueueAll on its items. The base enqueueAll
                // throws UnsupportedOperationException, so devices that accept groups must
                // override it.
                return enqueueAll(((RealTimesGroup) entity).getItems());
            }
        }

        return false;
    }

    /**
     * Determines whether the device can transfer the provided image.
     *
     * @param image the image to query
     * @return true if the image can be transferred to the device
     */
    protected abstract boolean canTransferPhoto(MediaItem image);


    /**
     * Determines whether the device can transfer the provided audio.
     *
     * @param audio the audio to query
     * @return true if the audio can be transferred to the device
     */
    protected abstract boolean canTransferAudio(MediaItem audio);


    /**
     * Determines whether the device can transfer the provided video.
     *
     * @param video the video to query
     * @return true if the video can be transferred to the device
     */
    protected abstract boolean canTransferVideo(MediaItem video);

    public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException {
        return TransferManager.getInstance()
                .enqueue(this, item);
    }

    public Transfer createTranscodeTransfer(MediaItem item,
                                                   HelixVideoTranscoder.Profile profile)
            throws NotEnoughStorageException {
        // Always throws. Devices that support transcoding must override this.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a boolean value telling whether the device supports all the given items
     *
     * @param items list of items to enqueue
     * @return true if the device supports the items, false otherwise
     */
    public boolean enqueueAll(List<MediaItem> items) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the local File for a device, if the device stores
     * items locally on the file system
     *
     * @param createDirectory If true, create the device directory
     **/
    public File getLocalFile(boolean createDirectory) {
        // Null means the device keeps no files locally, so callers must handle null.
        return null;
    }

    /**
     * Removes the provided item from the device.
     *
     * @param item     the item to remove
     * @param props    the optional removal properties
     * @param callback the callback to call when complete
     */
    public void removeItem(MediaItem item, HashMap<String, Object> props, CompletionCallback callback) {
        // Delegates to removeEntity, so overriding removeEntity covers item removal too.
        removeEntity(item, props, callback);
    }


    /**
     * Removes the provided entity from the device.
     *
     * @param entity   the entity to remove
     * @param props    the optional removal properties
     * @param callback the callback to call when complete
     */
    public void removeEntity(MediaEntity entity, HashMap<String, Object> props,
                             CompletionCallback callback) {
        Exception error = null;

        // The base removal only passes a one-element list to MediaLibrary.updateEntities. Any
        // exception is handed to the callback instead of being thrown, and the callback runs on
        // the calling thread.
        ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>(1);
        entities.add(entity);

        try {
            MediaLibrary.getInstance().updateEntities(entities);

        } catch (Exception e) {
            error = e;
        }

        if (callback != null) {
            callback.onComplete(this, error);
        }
    }


    /**
     * Returns a boolean value telling whether the device supports the
     * given URL
     *
     * @param streamUrl the stream url to check
     * @return true if the url is supported, false otherwise
     */
    public boolean isUrlSupported(URL streamUrl) {
        return false;
    }

    /**
     * Refreshes the specified media entity.
     *
     * @param entity   the entity to refresh
     * @param callback the optional completion callback
     */
    public void refreshEntity(MediaEntity entity,
                              CompletionCallback callback) {
        if (callback != null) {
            callback.onComplete(this, null);
        }
    }


    /**
     * Uploads the specified entity to device.
     *
     * @param entity    the entity to upload
     * @param recipient the recipients of the upload
     * @param message   the message sent with the upload
     * @param token     the token sent with the upload
     * @param props     the upload properties
     * @param shareType the kind of share
     * @param callback  the callback to call when complete
     */
    public void uploadEntity(MediaEntity entity,
                             List<CloudParticipant> recipient,
                             String message,
                             String token,
                             HashMap<String, Object> props,
                             int shareType,
                             UploadCallback callback) {
        // The lack of support is reported through the callback, not thrown. With a null callback
        // the call does nothing.
        if (callback != null) {
            callback.onUploadResult(this, null,
                    new UnsupportedOperationException());
        }
    }

    /**
     * Removes previously enabled sharing for the specific item.
     *
     * @param entity   The entity to remove from sharing
     * @param callback the optional callback to call when complete.
     */
    public void unshareEntity(MediaEntity entity,
                              CompletionCallback callback) {
        if (callback != null) {
            callback.onComplete(this, new UnsupportedOperationException());
        }
    }

    /**
     * Populates an item instance with the given media properties.
     *
     * @param item              the item to populate
     * @param required          the requested properties
     * @param requireProperties whether this call is for processing "require_properties"
     * @param callback the callback to call when complete
     */
    public void fetchItemProperties(MediaItem item,
                                    int required,
                                    boolean requireProperties,
                                    PropertiesProgressCallback callback) {
        // The base reports state 0 with null properties, fromCache false and no error.
        if (callback != null) {
            callback.onPropertiesProgress(this, null, false, 0, null);
        }
    }

    /**
     * Populates a media object property map with the given properties.
     *
     * @param item              the media object whose properties are requested
     * @param required          the requested properties
     * @param props             the map to populate with the requested properties
     * @param requireProperties whether this call is for processing "require_properties"
     * @param callback          the callback to call when complete
     */
    public void fetchMediaProperties(MediaItem item, int required,
                                     HashMap<MediaProperty, Object> props,
                                     boolean requireProperties,
                                     PropertiesCallback callback) {
        if (callback != null) {
            callback.onPropertiesResult(this, null, false, null);
        }
    }

    /**
     * Forces update of the cached property values for a media object.
     *
     * @param item              the media object whose properties are requested
     * @param required          the requested properties
     * @param props             the map to populate with the requested properties
     * @param requireProperties whether this call is for processing "require_properties"
     * @param callback          the callback to call when complete
     */
    public void refreshMediaProperties(MediaItem item, int required,
                                       HashMap<MediaProperty, Object> props,
                                       boolean requireProperties,
                                       PropertiesCallback callback) {
        // The base version does no separate refresh and behaves exactly like fetchMediaProperties.
        fetchMediaProperties(item, required, props, requireProperties,
                callback);
    }

    /**
     * Records playback of a media entity.
     *
     * @param entity         the entity
     * @param lastPosition   playback position where playback stopped
     * @param incrementCount whether to update the play count of event
     * @param callback       the callback to call when complete
     */
    public void recordPlayback(MediaEntity entity, double lastPosition,
                               boolean incrementCount, CompletionCallback callback) {
        final MediaEntity MediaEntity = entity;
        final CompletionCallback finalCallback = callback;

        // Use the same time stamp for both
        Date date = new Date();

        // Group the changes until the entity is saved
        MediaEntity.beginChanges();

        // For a RealTimesGroup only the last-played date is set. lastPosition and incrementCount
        // have no effect on it.
        if (MediaEntity instanceof MediaItem) {
            ((MediaItem) MediaEntity).setLastPlayedDate(date);
            ((MediaItem) MediaEntity).setLastPlayedPosition(lastPosition);

            if (incrementCount) {
                int count = ((MediaItem) MediaEntity).getPlayCount();
                ((MediaItem) MediaEntity).setPlayCount(count + 1);
            }

        } else if (MediaEntity instanceof RealTimesGroup) {
            ((RealTimesGroup) MediaEntity).setLastPlayedDate(date);
        }

        MediaEntity.setLastModificationDate(date);

        // Save the entity
        MediaLibrary.getInstance().saveEntity(entity,
                new MediaSaveListener() {
                    @Override
                    public void mediaLibraryDidSave(MediaLibrary library,
                                                    Exception ex) {
                        MediaEntity.endChanges();

                        if (finalCallback != null) {
                            // The error is passed to the callback first and logged after. Without
                            // a callback, a failed save is neither reported nor logged.
                            if (ex == null) {
                                finalCallback.onComplete(Device.this, null);

                            } else {
                                finalCallback.onComplete(Device.this, ex);

                                TagLogger.errorWithStackTrace("RP-Device", "failed to update media item:", ex);
                            }
                        }
                    }
                });
    }

    /**
     * Returns a boolean value telling whether the device supports
     * resuming remote playback
     *
     * @return whether the device supports resume
     */
    public boolean supportsResume() {
        return false;
    }

    /**
     * Returns a boolean value if the give URL is streamable
     *
     * @param streamUrl the stream url to check
     * @return true if the device supports the url, false otherwise
     */
    public boolean isUrlStreamable(URL streamUrl) {
        return false;
    }

    /**
     * Returns a bucket configured for retrieving the image corresponding to the given URL
     *
     * @param url    URL of the image to retrieve; may be null
     * @param width  The desired width (if known)
     * @param height The desired height (if known)
     * @param crop   true if cropping is desired
     * @return thumbnail image bucket
     */
    public ImageBucket createThumbnailRequest(URL url, int width,
                                              int height, boolean crop) {
        // width, height and crop are ignored by the base implementation.
        return new ImageBucket(url, 0, true);
    }

    public boolean isTypeSupported(int type) {
        return false;
    }

    /**
     * Reconnects to the device; throws IOException on failure to
     * connect.
     */
    public void reconnect() throws IOException {
    }

    /**
     * Provides a url for streaming or downloading the specified entity to this device.
     *
     * @param entity   the entity to download
     * @param callback the callback to call when complete
     */
    public void fetchStreamUrl(MediaItem entity,
                               String route,
                               String requestType,
                               UrlCallback callback) {
        // The lack of support is reported through the callback with a null URL. With a null
        // callback the call does nothing.
        if (callback != null) {
            callback.onUrlResult(null,
                    new UnsupportedOperationException
                            ("Not supported for this device."));
        }
    }


    /**
     * Sets the connection state. Notifies observers when the state changes.
     *
     * @param state the new state
     */
    protected void setState(int state) {
        // Check if the state has changed and post update if so
        boolean post = false;
        int oldState = 0;

        // The notification is posted outside stateLock and only when the value actually changes.
        // Its payload is the previous state. Setting the same state twice posts once.
        synchronized (stateLock) {
            if (this.state != state) {
                oldState = this.state;
                this.state = state;
                post = true;
            }
        }

        if (post) {
            NotificationCenter.getInstance().postNotification("dev.state.change",
                    oldState, this);
        }
    }

    /**
     * Return the Device's url string
     *
     * @return the url as a string
     */
    public synchronized String getUrlString() {
        // setUrl must have been called first, because url starts out null.
        return url.toString();
    }

    /**
     * setUrl must have been called first, because url starts out null.
     */
    public synchronized String getBaseUrl() {
        return url.getHost();
    }

    public synchronized void setUrl(String urlString) {
        this.url = new URL(urlString);
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    /**************************************************************************
     * Bitrate
     *************************************************************************/

    protected static HashMap<Integer, Integer> maxBitrates =
            new HashMap<Integer, Integer>();

    /**
     * Gets the max bitrate to use when transcoding media to this
     * device. This will be initialized from user settings, defaulting
     * to a value that depends on the device type.
     *
     * @return the desired bitrate in kilobits/second
     */
    public static int getMaxBitrateForType(int type) {
        // Cloud type
        if (type == 8) {
            // For the cloud type (8), setMaxBitrateForType is called with defaultMaxBitrate(8)
            // only when the "is_cloud_rate_changed" lookup returns false, and that key is then
            // passed true. This runs before the cache lookup below, so the value it puts in
            // maxBitrates is the one returned.
            if(AppConfig.getBoolean("is_cloud_rate_changed", false) == false) {
                AppConfig.putBoolean("is_cloud_rate_changed", true);
                Device.setMaxBitrateForType(type, Device.defaultMaxBitrate(8));
            }
        }

        // Each type is looked up once and then served from maxBitrates. Only setMaxBitrateForType
        // replaces a cached entry.
        Integer bitrate = Device.maxBitrates.get(type);

        if (bitrate == null) {
            bitrate = (int) AppConfig.getLong("max_bitrate_for_device_type_" +
                    type, Device.defaultMaxBitrate(type));
            Device.maxBitrates.put(type, bitrate);
        }

        return bitrate;
    }


    private static int defaultMaxBitrate(int type) {
        boolean tvDevice = DeviceClassifier.getInstance().isTv();
        int defaultBitrate = -1;

        // Worked values: type 8 gives 800 on an NK build, otherwise 4900 on a TV and 2300
        // elsewhere. Types 128 and 256 give 4900 on a TV and 2300 elsewhere. Any other type logs a
        // warning and gives -1.
        switch (type) {
            case 8:
                defaultBitrate = AppEnvironment.isNkBuild() ? 800 :
                        (tvDevice ? 4900 : 2300);
                break;

            case 128:
            case 256:
                defaultBitrate = tvDevice ? 4900 : 2300;
                break;

            default:
                TagLogger.warn("RP-Device", "Cannot determine default max streaming " +
                        "bitrate for device type: " + type);
        }

        return defaultBitrate;
    }


    /**
     * Sets the max bitrate to use when transcoding media for this
     * device. This also persists the values in the Preferences system.
     *
     * @param bitrate the desired bitrate in kilobits/second
     */
    public static void setMaxBitrateForType(int type, int bitrate) {
        Device.maxBitrates.put(type, bitrate);
        AppConfig.putLong("max_bitrate_for_device_type_" + type, bitrate);
    }


    /**
     * Convenience method for getting this device's max supported bitrate.
     * Subclasses should override if they are to have a non-default bitrate.
     */
    public synchronized int getMaxBitrate() {
        return Device.getMaxBitrateForType(this.getType());
    }

    /**************************************************************************
     * Request Type and Headers
     *************************************************************************/
    public static HttpClientBase.RequestType getRequestTypeForType(int type) {
        switch (type) {
            case 8:
                return HttpClientBase.RequestType.DOWNLOAD_CLOUD_MP4;

            default:
                return HttpClientBase.RequestType.DOWNLOAD;
        }
    }


    public static HttpClientBase.RequestType getRequestTypeForFlags(int type,
                                                                    int flags) {
        // Flags are compared for exact equality, not as bits. For example, 32768 | 65536 matches
        // neither branch and gives DOWNLOAD.
        if (flags == 32768) {
            return getRequestTypeForType(type);

        } else if (flags == 65536) {
            return HttpClientBase.RequestType.DOWNLOAD_PHOTO;

        } else {
            return HttpClientBase.RequestType.DOWNLOAD;
        }
    }


    public static HttpClientBase.RequestType resolveRequestType(int type,
                                                                int flags, boolean defaultToBasicRequestType) {
        // When defaultToBasicRequestType is true, type and flags are ignored and the result is
        // always DOWNLOAD.
        return (defaultToBasicRequestType ? HttpClientBase.RequestType.DOWNLOAD :
                getRequestTypeForFlags(type, flags));
    }


    /**
     * Returns the request headers to use for the given URL. Subclasses
     * should override if they include custom headers.
     */
    public Map<String, String> getHeaders(URL url) {
        // A new mutable map is returned on each call, so callers may add to it.
        return new HashMap<String, String>();
    }


    /**************************************************************************
     * Multi-Rate Playback Support
     *************************************************************************/

    protected static HashMap<Integer, Boolean> multiRateByType =
            new HashMap<Integer, Boolean>();

    /**
     * Whether "multi-rate" playback (i.e. switching between different
     * resolution streams on the fly) is supported for this device. This
     * will be initialized from a saved user preference, defaulting to
     * "true" for Android 4.2 (JB MR1) and above. Amazon-brand devices
     * that are not TVs always report true.
     *
     * @return true if multi-rate playback is supported
     */
    public static boolean isMultiRateSupported(int type) {
        boolean isSupported = true;

        // Some known device models have multi-rate forced off,
        // the GT-I8190 has it forced on.
        if (!Build
                .MANUFACTURER
                .toLowerCase()
                .contains("amazon") ||
                DeviceClassifier.getInstance().isTv()) {
            // Model names are matched as substrings, so "Nexus 4" also matches any model name that
            // contains it. Some manufacturer checks compare lowercased text and others compare the
            // text exactly as given.
            if (((Build.MODEL.contains("Nexus 4") || Build.MODEL
                    .contains("Nexus 5"))
                    && Build.MANUFACTURER
                    .contains("LGE"))
                    ||
                    (Build.MODEL.contains("XT1053") && Build.MANUFACTURER.contains("motorola")) ||
                    ((Build.MODEL.contains("GT-I9505G") ||
                            Build.MODEL.contains("SCV32")) && Build
                            .MANUFACTURER
                            .toLowerCase()
                            .contains("samsung")) ||
                    (Build.MODEL.contains("KYY24") && Build
                            .MANUFACTURER
                            .toLowerCase()
                            .contains("kyocera")) ||
                    (Build.MODEL.contains("SHV33") && Build
                            .MANUFACTURER
                            .toLowerCase()
                            .contains("sharp")) ||
                    (Build.MODEL.contains("HWT31") && Build
                            .MANUFACTURER
                            .toLowerCase()
                            .contains("huawei"))
                    ) {
                Device.forceMultiRate(type, false);

            } else if (Build.MODEL.contains("GT-I8190") && Build.MANUFACTURER.contains("samsung")) {
                Device.forceMultiRate(type, true);
            }

            // The per-model force calls run first, so a value they store in multiRateByType is
            // what the lookup here returns.
            Boolean found = Device.multiRateByType.get(type);

            if (found == null) {
                int sdkInt = android.os.Build.VERSION.SDK_INT;
                // The default is true from API 17 (JELLY_BEAN_MR1) upward. It is only used when no
                // value is cached yet for this type.
                boolean defaultValue = sdkInt >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
                found = AppConfig.getBoolean("multi_rate_for_device_type_" + type, defaultValue);
                Device.multiRateByType.put(type, found);
            }

            isSupported = found;
        }

        return isSupported;
    }

    /**
     * Forces multi-rate playback (i.e. resolution switching), and
     * persists the value in the Preferences system.
     *
     * @param enable true to force enabling multi-rate support, false otherwise
     */
    public static void forceMultiRate(int type, boolean enable) {
        // setMultiRateForType is called only when the "is_multi_rate_forced_for_device_type_"
        // lookup for this type returns false. That key is then passed true.
        if (AppConfig.getBoolean("is_multi_rate_forced_for_device_type_" + type, false) == false) {
            AppConfig.putBoolean("is_multi_rate_forced_for_device_type_" + type, true);
            Device.setMultiRateForType(type, enable);
        }
    }

    /**
     * Sets whether to support multi-rate playback (i.e. resolution
     * switching) for this device. This also persists the value in the
     * Preferences system.
     *
     * @param enable true to enable multi-rate support, false otherwise
     */
    public static void setMultiRateForType(int type, boolean enable) {
        Device.multiRateByType.put(type, enable);
        AppConfig.putBoolean("multi_rate_for_device_type_" +
                type, enable);
    }

    /**************************************************************************
     * Debugging
     *************************************************************************/

    public synchronized String getDisplayId() {
        return getIdentifier();
    }


    @Override
    public String toString() {
        // Example output: "<id: abc, type: CLOUD, state: CONNECTED>".
        StringBuilder builder = new StringBuilder();

        builder.append("<id: ");
        builder.append(getIdentifier());
        builder.append(", type: ");
        builder.append(Device.getTypeName(getType()));
        builder.append(", state: ");
        builder.append(Device.getStateName(getState()));
        builder.append(">");

        return builder.toString();
    }


    /**
     * Types without a case, such as 128 and 256, print as "UNKNOWN".
     */
    protected static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "PRIMARY_LOCAL";
            case 2:
                return "SECONDARY_LOCAL";
            case 8:
                return "CLOUD";
            case 512:
                return "FACEBOOK";
            case 4096:
                return "TWITTER";
            case 8192:
                return "SCRATCHPAD";
            case 16384:
                return "APP_SANDBOX";
            case 32768:
                return "APP_TRANSIENT_SANDBOX";
            case 65536:
                return "GOOGLE";
            case 131072:
                return "DROPBOX";
            case 262144:
                return "VIVO";
            default:
                return "UNKNOWN";
        }
    }


    protected static String getStateName(int state) {
        switch (state) {
            case 0:
                return "DISCONNECTED";
            case 1:
                return "UNREACHABLE";
            case 2:
                return "REACHABLE";
            case 3:
                return "CONNECTED";
            default:
                return "UNKNOWN";
        }
    }
}
