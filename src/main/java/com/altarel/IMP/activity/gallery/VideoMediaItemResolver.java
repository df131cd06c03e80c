/*
 * Resolves a media item into a playable Uri and a player engine, and reports the result or an
 * error to a delegate. resolve() asks the MediaItem for a playable asset, capped at 400 in one 3G
 * case, and the MediaItem answers through mediaItemDidResolvePlayableAsset. That callback may send
 * new requests to the same callback until it succeeds or runs out of retries. On success it builds
 * the playback Uri, the resume position and any live-recording duration, computes a
 * VideoPlayerEngineInfo, then notifies the delegate; on failure it maps the exception to a
 * VideoPlayerException error type. doCleanUp clears the item and the delegate under the instance
 * lock, and the callback checks for that before acting.
 */
package com.altarel.IMP.activity.gallery;

import android.net.Uri;
import android.text.format.DateUtils;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.cloud.HttpClientURLFinder;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.Connectivity;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

public class VideoMediaItemResolver implements MediaItem.ResolveCallback {
    
    private static final String MARK = "VideoMediaItemResolver ";

    /**
     * Retry levels count attempts made in the callback: 0 is the first request, and cloud-device
     * errors retry while the level is below RETRY_LEVEL_MAX. Starting from 0, at most two retries
     * happen (levels 1 and 2) before the error is raised.
     */
    private static final int RETRY_LEVEL_INITIAL = 0;
    private static final int RETRY_LEVEL_1 = 2;
    private static final int RETRY_LEVEL_MAX = 2;
    
    /**
     * Converts second values from ResolvedAsset into milliseconds; as a double it keeps fractions
     * until the final int cast.
     */
    private static final double MILLISECOND_IN_SECOND = 1000;

    private static final int RETRY_LEVEL_FALLBACK = RETRY_LEVEL_1 - 1;

    public interface VideoMediaItemResolveDelegate {

        public void videoMediaItemResolverDidResolveItem(MediaItem mediaItem, Uri playUri, URL assetUrl, int requestCode, int lastPlayedPosition,
                                                         VideoPlayerEngineInfo engineVersion, VideoMediaItemResolver resolver);

        public void videoMediaItemResolverDidRaiseException(MediaItem mediaItem, VideoPlayerException exception, VideoMediaItemResolver resolver);
    }

    public enum EngineSelectionLevel {
        MainEngineSelection, AlternateEngineFallback, CloudFallback,
    }

    private MediaItem mMediaItem;

    private boolean mIsForVideoResume;

    /**
     * Raised only inside the callback and never reset, so one resolver's retry budget covers its
     * whole lifetime.
     */
    private int mRetryLevel;
    private EngineSelectionLevel mEngineSelectionLevel;

    /**
     * Time of the last cloud retry; it starts at 0, so the first retry never sleeps because the
     * elapsed time is far over two seconds.
     */
    private long mRetryStartTime;
    /**
     * Null until the first successful resolution at MainEngineSelection; the other levels reuse
     * this value.
     */
    private VideoPlayerEngineInfo mPlayerEngineInfo;

    private VideoMediaItemResolveDelegate mVideoMediaItemResolveDelegate;

    /**
     * Set only when the resolved request code is 3, together with mOverridenDuration in
     * milliseconds; otherwise they stay false and 0.
     */
    private boolean mIsLiveRecording;

    private int mOverridenDuration;

    private int mDeviceFilter;
    private URL mAssetUrl;
    private boolean mIsForChromeCast;
    private boolean mIsRetryAttempt;

    /**
     * Starts at MainEngineSelection with retry level 0; the device filter and Chromecast flag stay
     * 0 and false until their setters run, which must happen before resolve() for them to count.
     */
    public VideoMediaItemResolver(MediaItem mediaItem, long lastPlayPosition, boolean isForVideoResume,
            VideoMediaItemResolveDelegate videoMediaItemResolveDelegate) {
        mMediaItem = mediaItem;
        mIsForVideoResume = isForVideoResume;
        mEngineSelectionLevel = EngineSelectionLevel.MainEngineSelection;
        mVideoMediaItemResolveDelegate = videoMediaItemResolveDelegate;
    }

    /**
     * To be called in the case the VideoMediaItemResolver must be disposed.  No more calls are expected after this.
     */
    public void doCleanUp() {
        // Uses the same lock as the callback's reads, so the next check there sees the cleared
        // item and delegate.
        synchronized(this) {
            mMediaItem = null;
            mVideoMediaItemResolveDelegate = null;
        }
    }

    public VideoPlayerEngineInfo getEngineInfo() {
        return mPlayerEngineInfo;
    }

    public boolean getIsLiveRecording() {
        return mIsLiveRecording;
    }

    public int getOverridenDuration() {
        return mOverridenDuration;
    }

    /**
     * CloudFallback makes retries request device filter 8. Any level other than
     * MainEngineSelection makes the next success reuse the existing engine info instead of
     * computing a new one.
     */
    public void setEngineSelectionLevel(EngineSelectionLevel engineSelectionLevel) {
        mEngineSelectionLevel = engineSelectionLevel;
    }

    public EngineSelectionLevel getEngineSelectionLevel() {
        return mEngineSelectionLevel;
    }

    /**
     * Resolve URL request
     */
    public void resolve() {
        
        // With the default fields (no retry, filter 0, not Chromecast) the cap is -1 unless the
        // matching item sits on a device of type 8 without multi-rate support and the network is
        // 3G.
        int bitrate = getAdditionalBitrateCap(mIsRetryAttempt, mDeviceFilter, mIsForChromeCast);

        TagLogger.debug("RP-Gallery", MARK + "Resolving asset for bitrate:" + bitrate);

        // mMediaItem is dereferenced without a check, so doCleanUp must not have run; the answer
        // arrives through mediaItemDidResolvePlayableAsset.
        mMediaItem.resolvePlayableAsset(bitrate, mDeviceFilter, mIsForChromeCast, this);
    }
    
    /**
     * Receives every resolvePlayableAsset answer this class asks for, including its own retries,
     * so it can run several times per resolve(). Each run either sends a new request and returns,
     * or ends with at most one delegate call.
     */
    @Override
    public void mediaItemDidResolvePlayableAsset(MediaItem mediaItem,
            MediaItem.ResolvedAsset resolvedAsset, Exception e) {
    
        TagLogger.debug("RP-Gallery", MARK + "media item resolved on thread: " + Thread.currentThread() + " at level: " + mRetryLevel);

        // nothing to do if the resolver was canceled in the meantime
        if (isResolverCanceled()) {
            return;
        }

        URL url = resolvedAsset.getUrl();
        int requestCode = -1;
        int deliveryType = -1;
        int deviceType = mediaItem.getDevice().getType();
        
        // Only the first answer can take this branch. Setting the level to 1 keeps the branch from
        // repeating and leaves one cloud retry below (level 1 to 2).
        if (mRetryLevel == RETRY_LEVEL_INITIAL && url == null && e instanceof HttpClientURLFinder.NoMatchingProfileException) {
            // default 400 it's too small to find anything, set level 1 (no cap)
            mRetryLevel = RETRY_LEVEL_1 - 1;
            
            // At CloudFallback the retry asks for filter 8, otherwise -1. The cap is recomputed as
            // a retry, which always yields -1.
            int filter = mEngineSelectionLevel == EngineSelectionLevel.CloudFallback ? 8 : -1;
            int bitrate;
            MediaItem item;
            // doCleanUp may clear the item concurrently; getAdditionalBitrateCap also dereferences
            // mMediaItem, so it runs inside the same lock.
            synchronized (this) {
                item = mMediaItem;
                if (item == null) {
                    return;
                }
                bitrate = getAdditionalBitrateCap(true, filter, mIsForChromeCast);
            }
            TagLogger.info("RP-Gallery", MARK + "No matching profile encountered. Retrying with bitrate:" + bitrate);
            item.resolvePlayableAsset(bitrate, filter, mIsForChromeCast, this);
            return;

        } else if (url == null && e != null && !(e instanceof HttpClientURLFinder.HlsNotReadyException) && !(e instanceof DeviceException) && deviceType == 8) {
            
            long elapsed = System.currentTimeMillis() - mRetryStartTime;
            
            TagLogger.error("RP-Gallery", MARK + "Retry number " + mRetryLevel + " for " + e);
    
            if (mRetryLevel < RETRY_LEVEL_MAX) {
                // have to sleep if the previous try was too fast
                // normally, this will not be the case
                if (elapsed < 2 * DateUtils.SECOND_IN_MILLIS) {
                    try {
                        Thread.sleep(2 * DateUtils.SECOND_IN_MILLIS);
                    } catch (InterruptedException e1) {
                    }
                }
    
                // check once more before the next use of mMediaItem
                MediaItem item;
                synchronized (this) {
                    item = mMediaItem;
                }
                // If cleanup ran meanwhile, nothing is requested and the callback returns without
                // notifying anyone.
                if (item != null) {
                    mRetryStartTime = System.currentTimeMillis();
                    mRetryLevel++;
    
                    // Retries always ask without a bitrate cap (-1).
                    int filter = mEngineSelectionLevel == EngineSelectionLevel.CloudFallback ? 8 : -1;
    
                    // retry
                    item.resolvePlayableAsset(-1, filter, mIsForChromeCast, this);
                }
                // Returns even when canceled; only at the maximum level does control fall through
                // to raise an error.
                return;
            }
        }
        
        // Falls back to the item's own asset URL when resolution gave none, so the error path
        // still records one.
        if (url != null)
        {
            mAssetUrl=url;
        }
        else
        {
            mAssetUrl=mediaItem.getAssetUrl();
        }

        if (url == null) {

            // A no-matching-profile error with status 406 and a DeviceException with status 412
            // both become ERROR_LEGAL_FORMAT_NOT_AVAILABLE_GENERAL; other DeviceExceptions and the
            // remaining null-url cases become ERROR_GENERAL.
            if (e instanceof HttpClientURLFinder.NoMatchingProfileException &&
                ((HttpClientURLFinder.NoMatchingProfileException) e).getStatusCode() == 406) {
                raiseError(new VideoPlayerException(e.getMessage(), e, VideoPlayerException.ERROR_LEGAL_FORMAT_NOT_AVAILABLE_GENERAL));

            } else if (e instanceof HttpClientURLFinder.HlsNotReadyException) {

                HttpClientURLFinder.HlsNotReadyException hlsNotReady = (HttpClientURLFinder.HlsNotReadyException) e;

                // The server's retry time travels as a Long in the exception's extras.
                raiseError(new VideoPlayerException("Cloud server reports HLS not ready",  e, VideoPlayerException.ERROR_HLS_NOT_READY, Long.valueOf(hlsNotReady.getRetryTime())));

            } else if (e instanceof DeviceException) {
                if (((DeviceException)e).getStatusCode() == 412) {
                    // Device errors pass only the message, with no cause.
                    raiseError(new VideoPlayerException(e.getMessage(), null, VideoPlayerException.ERROR_LEGAL_FORMAT_NOT_AVAILABLE_GENERAL));
                } else {
                    raiseError(new VideoPlayerException(e.getMessage(), null, VideoPlayerException.ERROR_GENERAL));
                }

            } else {
                raiseError(new VideoPlayerException("Resolved asset url is null.", e, VideoPlayerException.ERROR_GENERAL));
            }

        } else {
            Uri playbackUrl = null;
            if (url.isFile())
            {
                // Uri.parse does no escaping, so the path is escaped first
                String escapedUrlPath = Uri.encode(url.getPath(), "/");

                if (escapedUrlPath.startsWith("/")){
                    playbackUrl = Uri.parse("file://localhost" + escapedUrlPath);
                }
                else{
                    playbackUrl = Uri.parse("file://localhost/" + escapedUrlPath);
                }
            }
            else
            {
                playbackUrl=Uri.parse(url.toString());
            }

            mAssetUrl = url;

            TagLogger.debug("RP-Gallery", MARK + "media item resolved to url = " + playbackUrl);

            int lastPlayedPosition = 0;
            // Example: a last played position of 12.5 seconds becomes 12500 ms; without resume,
            // playback starts at 0.
            if (mIsForVideoResume) {
                // set the resume position (in milliseconds)
                lastPlayedPosition = (int) (resolvedAsset.getLastPlayedPosition() * MILLISECOND_IN_SECOND);
                TagLogger.debug("RP-Gallery", MARK + "resuming playback at " + lastPlayedPosition);
            } else {
                TagLogger.debug("RP-Gallery", MARK + "starting new playback.");
            }

            requestCode = resolvedAsset.getRequestCode();
            deliveryType = requestCode;

            // live recording (3) is played as HLS (1)
            if (requestCode == 3)
            {
                // Example: a playback duration of 90.2 seconds is stored as 90200 ms.
                mIsLiveRecording = true;
                mOverridenDuration = (int)(resolvedAsset.getPlaybackDuration() * MILLISECOND_IN_SECOND);
                TagLogger.debug("RP-Gallery", MARK + "using live recording, setting duration to " + mOverridenDuration);
                deliveryType = 1;
            }

            // video delivery event tracker
            EventTracker.getInstance().trackVideoDelivery(mediaItem, resolvedAsset);

            // the resolver can be canceled at this moment, when the processing is done on medialibrary
            // in this case we don't want to finish the engine startup, and don't want to invoke the
            // delegate
            synchronized (this) {
                // doCleanUp clears the item and the delegate together, so a non-null delegate here
                // also means mMediaItem was still set for engine initialization.
                if (mVideoMediaItemResolveDelegate == null) {
                    TagLogger.debug("RP-Gallery", MARK + " canceled!");
                    return;
                }
            }
           
            finishEngineInitialization(mEngineSelectionLevel, deliveryType, resolvedAsset, mediaItem.getDevice());

            VideoMediaItemResolveDelegate videoMediaItemResolveDelegate;
            // Read again because doCleanUp may run during engine initialization; the delegate is
            // then called outside the lock.
            synchronized (this) {
                videoMediaItemResolveDelegate = mVideoMediaItemResolveDelegate;
            }

            if (videoMediaItemResolveDelegate != null) {
                videoMediaItemResolveDelegate.videoMediaItemResolverDidResolveItem(mMediaItem, playbackUrl, mAssetUrl, deliveryType,
                                                                                   lastPlayedPosition, mPlayerEngineInfo, this);
            }
        }
    }

    /**
     * Tests only the delegate, since doCleanUp clears it together with the item.
     */
    private boolean isResolverCanceled() {

        boolean canceled;
        synchronized (this) {
            canceled = mVideoMediaItemResolveDelegate == null;
        }
        if (canceled) {
            TagLogger.debug("RP-Gallery", MARK + " canceled!");
        }
        return canceled;
    }

    /*
     * handle different errors
     */
    private void raiseError(VideoPlayerException e) {
        // Copies the delegate under the lock and calls it outside; after cleanup the error is
        // dropped without notice.
        VideoMediaItemResolveDelegate videoMediaItemResolveDelegate;
        synchronized (this) {
            videoMediaItemResolveDelegate = mVideoMediaItemResolveDelegate;
        }

        if (videoMediaItemResolveDelegate != null) {
            videoMediaItemResolveDelegate.videoMediaItemResolverDidRaiseException(mMediaItem, e, this);
        }
    }

    /**
     * Computes engine info only at MainEngineSelection. At other levels the earlier
     * mPlayerEngineInfo is kept, and it must exist because the log line below dereferences it.
     */
    private void finishEngineInitialization(EngineSelectionLevel engineSelectionLevel, int deliveryType, MediaItem.ResolvedAsset resolvedAsset,
                                            Device resolvedDevice) {

        TagLogger.debug("RP-Gallery", MARK + "Video player finishing initialization at " + engineSelectionLevel);

        if (engineSelectionLevel == EngineSelectionLevel.MainEngineSelection) {
            // evaluate the default engine
            mPlayerEngineInfo = VideoPlayerEngineInfo.getPlayerEngine(resolvedAsset, deliveryType, mMediaItem,
                                                                      resolvedDevice, mIsForChromeCast);

        }
        TagLogger.debug("RP-Gallery", MARK + "Using player engine = " + mPlayerEngineInfo.toString(engineSelectionLevel));
    }

    public void setDeviceFilter(int deviceFilter) {
        mDeviceFilter = deviceFilter;
    }

    public void setIsForChromeCast(boolean isForChromeCast)
    {
        mIsForChromeCast = isForChromeCast;
    }

    public boolean getIsForChromeCast()
    {
        return mIsForChromeCast;
    }

    /**
     * Returns 400 only for a first attempt whose matching item is on a device of type 8 without
     * multi-rate support while the network family is 3G. Every other case, including no matching
     * item, returns -1, meaning no cap. Dereferences mMediaItem, so cleanup must not have run.
     */
    private int getAdditionalBitrateCap(boolean isRetryAttempt, int deviceFilter, boolean isForChromeCast) {

        int bitrate = -1;
        MediaItem matching = mMediaItem.findItemOnDevice(isForChromeCast, deviceFilter);
        if (matching != null) {
            Device d = matching.getDevice(); 
            if (d.getType() == 8 && !Device.isMultiRateSupported(d.getType())) {
                if (Connectivity.getNetworkTypeFamily(AppContext.getInstance().getApplicationContext()) == Connectivity.NetworkTypeFamily.Type_3G
                        && !isRetryAttempt) {
                    bitrate = 400;
                }
            }
        }

        return bitrate;
    }

}
