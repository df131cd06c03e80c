/*
 * Presents featured tracks from the cloud as a device that transfers and supports nothing itself,
 * answering property queries with an asset URL rebuilt on a configured base path. A refresh
 * fetches the track listing page by page, applies its deleted items and groups to MediaLibrary,
 * and persists the server time of the last successful update in AppConfig. Base path, renewal date
 * and update times are static and read through class-synchronized methods, so all instances share
 * them. Each property lookup first runs a due check, and possibly a full sync, on the calling
 * thread, while enabling the device starts the same work on a new thread.
 */
package com.altarel.IMP.device.cloud;

import android.content.Context;
import android.os.SystemClock;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.imagemanager.ImageBucket;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.NotificationCenter;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpEntity;

public class FeaturedTracksDevice extends Device {
    
    /**
     * Static settings loaded from AppConfig by loadSettings and shared by every instance; access
     * goes through class-level synchronized methods.
     */
    private static String basePath;
    private static long expiryDate;
    private static long renewalDate;
    private static long lastUpdateTime;
    private static long elapsedAtUpdate;
    
    /**
     * Set by resolveDownloadUrl and handed to property callbacks; null means the latest URL
     * resolution raised nothing.
     */
    Exception lastError = null;

    /**
     * Guarded by closeLock and checked by syncFeaturedTracks before and after the network fetch,
     * so a device closed mid-refresh applies no changes.
     */
    private boolean closed;
    private final Object closeLock = new Object();
    
    /**
     * Held for a whole sync, so a background refresh and a lazy refresh on another thread never
     * fetch and reconcile at the same time.
     */
    private final Object refreshLock = new Object();
    
    private CloudDevice cloudDevice = null;
    
    public FeaturedTracksDevice(Context context, CloudDevice cloudDevice) {
        // Passes "RTACloud" as the device names, and refreshFeatured and queryProperties look the
        // device up by that name.
        super(context, 64, "RTACloud", "RTACloud", 3);
        this.cloudDevice = cloudDevice;
        
        // call load settings
        loadSettings();
    }
    
    @Override
    protected boolean canTransferPhoto(MediaItem photo)
    {
        return false;
    }

    @Override
    protected boolean canTransferVideo(MediaItem video)
    {
        return false;
    }

    @Override
    protected boolean canTransferAudio(MediaItem video)
    {
        return false;
    }

    @Override
    public boolean supportsItem(MediaItem item)
    {
        return false;
    }

    @Override
    public boolean supportsEntity(MediaEntity entity)
    {
        return false;
    }

    @Override
    public void fetchItemProperties(MediaItem item, int properties, boolean fastOnly, PropertiesProgressCallback callback)
    {
        if (callback != null) 
        {
            
            // Building the map also runs the lazy refresh check and may block while a sync runs;
            // the result is reported together with the latest resolution error.
            HashMap<MediaProperty, Object> values = buildPropertyMap(item);

            callback.onPropertiesProgress(this, values, false, 2, getLastError());
        }
    }

    @Override
    public void fetchMediaProperties( final MediaItem mediaItem, int type, HashMap<MediaProperty, Object> properties, boolean fastOnly, final PropertiesCallback callback )
    {
        if (callback != null) 
        {
            
            HashMap<MediaProperty, Object> values = buildPropertyMap(mediaItem);

            // Reports cloudDevice, not this device, as the source of the properties.
            callback.onPropertiesResult(cloudDevice, values, false, getLastError());
        }
    }
    
    @Override
    public boolean canTransferEntity(MediaEntity entity) { return false; }
    
    @Override
    public void close() throws IOException
    {
        super.close();
        
        synchronized (closeLock) 
        {
            // Once set, any sync in progress returns at its next closed check without touching
            // MediaLibrary.
            closed = true;
        }
    }
    
    @Override
    public ImageBucket createThumbnailRequest(URL url, int width, int height, boolean fastOnly)
    {
        return CloudArtwork.getImageBucketForTargetSize(
            url, width, height, 
            false, null, getType(), getIdentifier(), !fastOnly);
    }

    private boolean isClosed()
    {
        synchronized (closeLock) 
        {
            return closed;
        }
    }
    
    /**
     * Both values are compared against server time. A last update at 1,000,000 ms keeps this not
     * due until server time passes 87,400,000, even if the renewal date is long past. With nothing
     * stored both values read 0, so the first check is due.
     */
    boolean isRefreshDue()
    {
        long now = HttpClientBase.getServerTime();
                
        // due once the renewal date has passed and the last update is older than a day
        if (getRenewalDate() < now && 
            getLastUpdateTime() + 86400000L < now)
        {
            return true;
        } 
        else 
        { 
            // not yet time
            return false;
        }
    }
    
    /**
     * Re-read at construction and after each successful fetch, so values changed in AppConfig take
     * effect at those points; missing keys give null and 0.
     */
    private static synchronized void loadSettings()
    {
        basePath = AppConfig.getString("featured_track_base_path", null);
        expiryDate = AppConfig.getLong("featured_track_expiry_date", 0L);
        renewalDate = AppConfig.getLong("featured_tracks_recommended_renewal_date", 0L);
    }
    
    public static synchronized long getRenewalDate()
    {
        return renewalDate;
    }
    
    public static synchronized String getBasePath()
    {
        return basePath;
    }
    
    public static synchronized void saveLastUpdate(){
        
        // Uses server time, the same clock isRefreshDue compares against.
        lastUpdateTime = HttpClientBase.getServerTime();
        AppConfig.putLong("featured_track_last_update_intent", lastUpdateTime);
    }
    
    public static synchronized long getLastUpdateTime() 
    {
        // load last update time from app config
        lastUpdateTime = AppConfig.getLong("featured_track_last_update_intent", 0L);
        return lastUpdateTime;
    }
    
    public static synchronized void markUpdateTime()
    {
        // Uses the monotonic clock, which does not jump when the wall clock is changed.
        elapsedAtUpdate = SystemClock.elapsedRealtime();
    }
    
    /**
     * Fetches the full listing, reconciles this device's entries in MediaLibrary against the
     * listing's deleted items and groups, then records the update time. A failed fetch or
     * reconcile leaves the time unchanged, so the next due check tries again.
     */
    private void syncFeaturedTracks() 
    {
        
        CloudMediaParser parser = null;

        TagLogger.info("RP-RTACloud"
                , "getCloudFeaturedAudioTracks ++ DeviceID : " + getIdentifier());
        
        if (isClosed()) {
            return;
        }
        
        synchronized (refreshLock) {
        
            do {

                parser = fetchLibraryContent();
                
                // The fetch can take several requests, so a close during it is caught here before
                // MediaLibrary is changed.
                if (isClosed()) {
                    return;
                }


                if (parser != null) {

                    // apply changes to device
                    CloudLibraryState library = parser.getListing();

                    MediaLibrary ml = MediaLibrary.getInstance();

                    try{
                        
                        // clear all deleted items
                        ml.reconcileDeviceWithIdentifier(getIdentifier(), 
                                library.deletedItems,
                                library.deletedGroups,
                                null, // keepItems,
                                4,
                                null);        
                        
                        // mark last update time if the update was successful
                        saveLastUpdate();
                        
                        parser = null;
                        
                    } catch (Exception e) {

                        // The exception is logged without its detail, and the update time is not
                        // saved.
                        TagLogger.error("RP-RTACloud", "getCloudFeaturedAudioTracks interrupted for DeviceID : "
                                + getIdentifier());

                        parser = null;

                    }
                } else {
                    
                    TagLogger.info("RP-RTACloud", "getCloudFeaturedAudioTracks ERROR no parser found");
                }

                
                if (parser != null) {
                
                    // mark last update time if the update was successful
                    saveLastUpdate();
                }

            } while(false);
        
        } // refresh lock
        
        TagLogger.info("RP-RTACloud", "getCloudFeaturedAudioTracks -- DeviceID : " + getIdentifier());
        
    }
    
    /**
     * Returns a parser filled from all pages, or null when the first request fails or anything
     * throws. A non-OK status on a later page ends paging, but the partly filled parser is still
     * returned.
     */
    private CloudMediaParser fetchLibraryContent()
    {
        CloudMediaParser parser = null;
        
        // get library content
        String baseURL = CloudEnvironment.getCurrent().getMediaUrl();
        
        // A new client is built on each call against the current environment's media URL with the
        // "/v1" prefix.
        TracksHttpClient httpClient = new TracksHttpClient(baseURL, "/v1", cloudDevice.getType());
        HttpEntity entity = null;
        

        try {
            
            int statusCode = 0;

            // The first request passes -1 as its position, with a page size of 100.
            entity = httpClient.fetchTracks(-1, 100, getIdentifier());

            statusCode = httpClient.getStatusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {

                parser = new CloudLibraryStreamParser(cloudDevice, getIdentifier(), getType());
                parser.fromEntity(entity);
                
                // The added count serves as the total and the skipped count as the number already
                // fetched. If they report 250 and 100 and each page again reports its own size as
                // skipped, later requests ask for 100 items from position 100, then 50 from
                // position 200.
                int total = parser.getAddedCount();
                int fetched = parser.getSkippedCount();
                
                int remaining = total - fetched;
                
                // navigate through the remaining pages while requests succeed
                while (remaining > 0 && statusCode == HttpURLConnection.HTTP_OK)
                {
                    entity = httpClient.fetchTracks(fetched, Math.min(remaining, 100), getIdentifier());
                    statusCode = httpClient.getStatusCode();
                    
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        
                        parser.fromEntity(entity);
                        
                        fetched += parser.getSkippedCount(); 
                        
                        remaining = total - fetched;
                    }

                }


                // Settings are reloaded only after a successful first page, picking up a base path
                // or renewal date changed in AppConfig.
                loadSettings();
            } else {
                TagLogger.error("RP-CloudLibRefresh", 
                        "sendCloudFeaturedAudioTracksRequest ERROR when getting library content for Device  : " 
                                + getIdentifier()+ " with status " + statusCode);
                parser = null;
            }


        } catch (Exception e) {

            TagLogger.error("RP-CloudLibRefresh", "sendCloudFeaturedAudioTracksRequest ERROR: 0.5) refresh interrupted for Device  : "
                    + getIdentifier());

            parser = null;

        }
        
        return parser;
    }
    
    private Exception getLastError()
    {
        return lastError;
    }
    
    private void setLastError( Exception error )
    {
        lastError = error;
    }
    
    @Override
    protected void onExtraChanged(Object value, String key) 
    {
        TagLogger.debug( "RP-RTACloud", "onPropertyValueDidChange  ++");
        
        // Only a change of "dev.prop.enabled" to Boolean.TRUE triggers work, and the refresh it
        // starts still obeys the due check.
        if (key.equals("dev.prop.enabled") && (Boolean.TRUE == value)) {
            refreshFeatured(false /* force will be false*/, true /* immediate will be true*/);
        }
        
        TagLogger.debug( "RP-RTACloud", "onPropertyValueDidChange  --");
    }
    
    // use it by scheduling activity
    private void scheduleRefresh(final boolean force, boolean immediate)
    {
        // The immediate path runs on a new thread and posts either "rtacloud.request.complete" or
        // "rtacloud.request.ignored" with this device as sender; the other path runs on the
        // caller's thread and posts nothing.
        if (immediate) 
        {
            new Thread(new Runnable(){
                @Override
                public void run(){
                    
                    if (isRefreshDue() || force) {
                        syncFeaturedTracks();
                        NotificationCenter.getInstance().postNotification("rtacloud.request.complete", null, FeaturedTracksDevice.this);
                    } else {
                        NotificationCenter.getInstance().postNotification("rtacloud.request.ignored", null, FeaturedTracksDevice.this);
                    }
                    
                }
            }).start();
        }
        else 
        {
            // check if refresh is due
            if (isRefreshDue() || force) {
                syncFeaturedTracks();
            }
        }
    }
    
    public static void refreshFeatured(boolean force, boolean immediate) 
    {
        // The cast expects the device found under "RTACloud" to be this class; with no such device
        // the call does nothing.
        FeaturedTracksDevice library = (FeaturedTracksDevice) DeviceManager.getInstance().getDeviceByName("RTACloud");    
            
            if (library != null) {
                library.scheduleRefresh(force, immediate);
            }
    }
    
    public static void refreshFeaturedLazily(boolean force)
    {
        refreshFeatured(force, false);
    }

    
    /*
     * properties that will be fetched as a result of the query to the item
     */
    private HashMap<MediaProperty, Object> buildPropertyMap(MediaItem mediaItem)
    {   
        // Resolving also triggers the lazy refresh, so building the map can include a full sync on
        // this thread.
        URL url = resolveDownloadUrl(mediaItem);
        
        HashMap<MediaProperty, Object> propertyMap = new HashMap<MediaProperty, Object>();
        propertyMap.put(MediaItem.assetUrl, url);

        return propertyMap;
    }

    public static void queryProperties(MediaItem mediaItem, HashMap<MediaProperty, Object> propertyMap, boolean fastOnly, final PropertiesCallback callback)
    {
        // Same lookup as refreshFeatured; with no device found, the callback is never called.
        FeaturedTracksDevice library = (FeaturedTracksDevice) DeviceManager.getInstance().getDeviceByName("RTACloud");

        if (library != null) {
            library.fetchMediaProperties(mediaItem, -1, propertyMap, fastOnly, callback);
        }

    }
    
    private URL resolveDownloadUrl(MediaItem mediaItem)
    {
        // Cleared first so an error from an earlier item is not reported for this one.
        setLastError(null);
        // Runs synchronously, so a due sync, which reloads settings, finishes before the base path
        // is read below.
        scheduleRefresh(false /*force be false*/, false /*immediate be false*/);
        
        URL url = null;

        try {
            
            String base = getBasePath();
            URL itemAssetPath = mediaItem.getAssetUrl();
            
            // With no base path or no asset URL the result is null, and lastError stays null.
            if( base!=null && !base.isEmpty() && itemAssetPath!=null )
            {
                URL urlBase = new URL(base); 
                
                // Takes scheme, host and port from the base and path, query and fragment from the
                // item, so only the server part of the item's URL is replaced.
                url = new URL( urlBase.getScheme(), urlBase.getHost(), urlBase.getPort(), 
                        itemAssetPath.getPath(), 
                        itemAssetPath.getQueryParams(), itemAssetPath.getFragment());
                
                TagLogger.debug("RP-RTACloud", 
                        "resolveDownloadURL track URL : " + url.toString());
            }

        } catch (Exception e) {

            // A malformed base URL or any other failure leaves url null and records the exception
            // for the callback.
            setLastError(e);
        } 
        
        return url;
    }


}
