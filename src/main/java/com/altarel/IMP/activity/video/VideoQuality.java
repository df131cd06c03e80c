package com.altarel.IMP.activity.video;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.CloudUploadTranscodeTransfer;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;

/**
 * Enum to represent various levels of video quality supported by the application.
 */
public enum VideoQuality {
    /**
     * Declaration order is the quality ranking: chooseLowerQuality compares ordinals, so adding or
     * reordering constants changes every clamp. Keep new tiers in ascending order.
     */
    LOW,             // below 200p
    STANDARD,        // Standard-Def (SD)
    ENHANCED,        // Enhanced-Def (ED)
    HD720,           // High-Def (HD) 720p
    HD1080,          // High-Def (HD) 1080p
    HD4K,            // 4K Ultra High-Def (UHD)
    HD8K,            // 8K Ultra High-Def (UHD)
    /**
     * UNKNOWN must stay last. Its ordinal is then the highest, so chooseLowerQuality(x, UNKNOWN)
     * returns x, and knownValues() relies on there being exactly one UNKNOWN.
     */
    UNKNOWN;         // Invalid/unknown video quality

    // Video frame dimensions and bitrates allocated for different levels of video qualities
    private static final int DIMENSION_200 = 200;
    private static final int DIMENSION_360 = 360;
    private static final int DIMENSION_480 = 480;
    private static final int DIMENSION_720 = 720;
    private static final int DIMENSION_1080 = 1080;
    private static final int DIMENSION_2160 = 2160;
    private static final int DIMENSION_4320 = 4320;
    private static final int BITRATE_ENHANCED_TRESHOLD = 2621440;

    /**
     * Returns a string representing the user-friendly name of the video quality level.
     */
    @Override
    public final String toString() {
        // This resolves strings through the application context on every call, so that context
        // must be available. UNKNOWN renders as an empty string.
        Resources resources = AppContext.getInstance().getResources();

        switch (this) {
            case LOW:
                return resources.getString(R.string.video_quality_low);

            case STANDARD:
                return resources.getString(R.string.video_quality_standard);

            case ENHANCED:
                return resources.getString(R.string.video_quality_enhanced);

            case HD720:
                return resources.getString(R.string.video_quality_hd720);

            case HD1080:
                return resources.getString(R.string.video_quality_hd1080);

            case HD4K:
                return resources.getString(R.string.video_quality_hd4k);

            case HD8K:
                return resources.getString(R.string.video_quality_hd8K);

            default:
                return "";
        }
    }

    /**
     * Returns the estimated item size for this video quality.
     *
     * @param item the media item.
     * @return the estimated item size.
     */
    public final long getSizeEstimateInBytes(MediaItem item) {
        // This goes through toProfile, so HD4K, HD8K and UNKNOWN are estimated with the NOCOMPRESS
        // profile.
        return CloudUploadTranscodeTransfer.estimateTranscodedSize(item, toProfile());
    }

    /**
     * Returns the video quality to be used for uploading a given item.
     *
     * @param item the media item.
     * @return the video quality to be used for uploading.
     */
    public static VideoQuality getUploadQualityFromSettings(MediaItem item) {
        // The profile comes from the current upload settings and is then clamped to the item's
        // native quality.
        HelixVideoTranscoder.Profile profile = CloudUploadTranscodeTransfer.createProfile();

        return fromProfile(item, profile);
    }

    /**
     * Returns the corresponding video quality for this profile. The returned video quality
     * is clamped so that it is not greater than the given item's native video quality.
     *
     * @param item the item.
     * @param profile the profile.
     * @return the video quality.
     */
    public static VideoQuality fromProfile(MediaItem item, HelixVideoTranscoder.Profile profile) {
        // Get the native quality of the item, and use it as the maximum permissible quality
        VideoQuality quality = fromMediaItem(item);

        VideoQuality profileQuality;
        switch (profile) {
            case STANDARD:
                profileQuality = STANDARD;
                // The profile caps the native quality. A 640x360 camera item below the bitrate
                // threshold is STANDARD, so an HD720 profile still yields STANDARD.
                quality = chooseLowerQuality(profileQuality, quality);
                break;

            case ENHANCED:
                profileQuality = ENHANCED;
                quality = chooseLowerQuality(profileQuality, quality);
                break;

            case HD720:
                profileQuality = HD720;
                quality = chooseLowerQuality(profileQuality, quality);
                break;

            case HD1080P:
                profileQuality = HD1080;
                quality = chooseLowerQuality(profileQuality, quality);
                break;

            // The result may be UNKNOWN if the item's dimensions are zero.
            case NOCOMPRESS:
                // Use the native quality as-is
                break;

            default:
                // Any profile not listed above yields UNKNOWN, even when the item's native quality
                // is known.
                quality = UNKNOWN;
                break;
        }

        return quality;
    }

    /**
     * Returns the lower of the 2 given video qualities.
     *
     * @param quality1 video quality 1.
     * @param quality2 video quality 2.
     * @return  the lower of video quality 1 and video quality 2.
     */
    public static VideoQuality chooseLowerQuality(VideoQuality quality1, VideoQuality quality2) {
        // Ties return quality2. This is an ordinal comparison only, and neither argument may be
        // null.
        return (quality1.compareTo(quality2) >= 0) ? quality2 : quality1;
    }

    /**
     * Returns the corresponding video quality for this item.
     *
     * @param item a media item for which a video quality will be reported.
     * @return  the corresponding video quality.
     */
    public static VideoQuality fromMediaItem(MediaItem item) {
        VideoQuality ret;
        String itemAssetSource = item.getAssetSource();

        // Only this asset source takes bitrate into account. Every other source is rated by frame
        // size alone.
        if ("android_camera".equals(itemAssetSource)) {
            // this is a camera item
            int frameWidth = item.getVideoWidth();
            int frameHeight = item.getVideoHeight();
            long bitrate = getBitrate(item);
            ret = fromCameraItem(frameWidth, frameHeight, bitrate);
        } else {
            // this is a non-camera item
            int frameWidth = item.getVideoWidth();
            int frameHeight = item.getVideoHeight();

            ret = fromNonCameraItem(frameWidth, frameHeight);
        }

        return ret;
    }

    private static long getBitrate(MediaItem item) {
        long containerBitrate = item.getContainerBitrate();
        long averageBitrate = item.getAverageBitrate();

        // The container bitrate is preferred. Only an exact zero falls back to the average
        // bitrate.
        long bitrate =
            (containerBitrate == 0) ?
            averageBitrate :
            containerBitrate;
        return bitrate;
    }

    private static VideoQuality fromCameraItem(int frameWidth, int frameHeight, long bitrate) {
        VideoQuality result = UNKNOWN;
        // Tiers use the shorter side, so orientation does not matter: 1920x1080 and 1080x1920 both
        // rate HD1080.
        int frameWidthHeightMin = Math.min(frameWidth, frameHeight);
        int frameWidthHeightMax = Math.max(frameWidth, frameHeight);

        // A zero in either dimension gives UNKNOWN before any tier check.
        if (frameWidthHeightMin == 0) {
            // unknown/invalid quality
            result = UNKNOWN;
        } else if (frameWidthHeightMin < DIMENSION_200) {
            result = LOW;
        } else if (frameWidthHeightMin >= DIMENSION_200 &&
            frameWidthHeightMin < DIMENSION_360) {
            result = STANDARD;
        } else if (frameWidthHeightMin >= DIMENSION_360 &&
            frameWidthHeightMin < DIMENSION_480) {
            // With a short side of 360-479, ENHANCED needs a long side of at least 480 and a
            // bitrate at or above the threshold. For example, 640x360 qualifies when its bitrate
            // is high enough, while 400x400 is always STANDARD.
            result = (frameWidthHeightMax >= DIMENSION_480) ?
                (bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD) :
                    STANDARD;
        } else if (frameWidthHeightMin >= DIMENSION_480 &&
            frameWidthHeightMin < DIMENSION_720) {
            // At 480-719 the tier depends on bitrate alone, so 720x480 below the threshold is
            // STANDARD.
            result = (bitrate >= BITRATE_ENHANCED_TRESHOLD ? ENHANCED : STANDARD);
        } else if (frameWidthHeightMin >= DIMENSION_720 &&
            frameWidthHeightMin < DIMENSION_1080) {
            result = HD720;
        } else if (frameWidthHeightMin >= DIMENSION_1080 &&
            frameWidthHeightMin < DIMENSION_2160) {
            result = HD1080;
        } else if (frameWidthHeightMin >= DIMENSION_2160 &&
            frameWidthHeightMin < DIMENSION_4320) {
            result = HD4K;
        } else if (frameWidthHeightMin >= DIMENSION_4320) {
            result = HD8K;
        }

        return result;
    }


    private static VideoQuality fromNonCameraItem(int frameWidth, int frameHeight) {
        VideoQuality result = UNKNOWN;
        int minFrameWidthHeight = Math.min(frameWidth, frameHeight);
        int maxFrameWidthHeight = Math.max(frameWidth, frameHeight);

        if (minFrameWidthHeight == 0) {
            // unknown/invalid quality item
            result = UNKNOWN;
        } else if (minFrameWidthHeight < DIMENSION_200) {
            // non-camera items whose smaller frame dimension is < 200p are rated as LOW
            result = LOW;
        } else if (minFrameWidthHeight >= DIMENSION_200 &&
            minFrameWidthHeight < DIMENSION_360) {
            // non-camera items whose smaller frame dimension is >= 200p but < 360p
            // are rated as STANDARD
            result = STANDARD;
        } else if (minFrameWidthHeight >= DIMENSION_360 &&
            minFrameWidthHeight < DIMENSION_480) {
            // Non-camera items have no bitrate check: 640x360 is ENHANCED and 400x400 is STANDARD.
            result = (maxFrameWidthHeight >= DIMENSION_480) ? ENHANCED : STANDARD;
        } else if (minFrameWidthHeight >= DIMENSION_480 &&
            minFrameWidthHeight < DIMENSION_720) {
            result = ENHANCED;
        } else if (minFrameWidthHeight >= DIMENSION_720 &&
            minFrameWidthHeight < DIMENSION_1080) {
            result = HD720;
        } else if (minFrameWidthHeight >= DIMENSION_1080 &&
            minFrameWidthHeight < DIMENSION_2160) {
            result = HD1080;
        } else if (minFrameWidthHeight >= DIMENSION_2160 &&
            minFrameWidthHeight < DIMENSION_4320) {
            result = HD4K;
        } else if (minFrameWidthHeight >= DIMENSION_4320) {
            result = HD8K;
        }

        return result;
    }

    /**
     * Return the valid VideoQuality values
     *  (ie, filters out the UNKNOWN quality).
     *
     * @return an array of valid VideoQuality values
     */
    public static VideoQuality[] knownValues() {
        VideoQuality[] allValues = values();
        // This sizes the array for exactly one filtered constant, so with eight constants it holds
        // seven. A second UNKNOWN-like value would leave a trailing null.
        VideoQuality[] knownValues = new VideoQuality[allValues.length - 1];

        int i = 0;
        for (VideoQuality q : allValues) {
            if (q != UNKNOWN) {
                knownValues[i++] = q;
            }
        }

        return knownValues;
    }

    /**
     * Returns the HelixVideoTranscoder.Profile to use for this video quality.
     *
     * @return the profile.
     */
    public final HelixVideoTranscoder.Profile toProfile() {
        HelixVideoTranscoder.Profile ret;

        switch (this) {
            // LOW has no profile of its own and shares STANDARD. HD4K, HD8K and UNKNOWN all map to
            // NOCOMPRESS, so fromProfile then keeps the native quality.
            case LOW:
                ret = HelixVideoTranscoder.Profile.STANDARD;
            break;

            case STANDARD:
                ret = HelixVideoTranscoder.Profile.STANDARD;
            break;

            case ENHANCED:
                ret = HelixVideoTranscoder.Profile.ENHANCED;
            break;

            case HD720:
                ret = HelixVideoTranscoder.Profile.HD720;
            break;

            case HD1080:
                ret = HelixVideoTranscoder.Profile.HD1080P;
            break;

            case HD4K:
            case HD8K:
            case UNKNOWN:
            default:
                ret = HelixVideoTranscoder.Profile.NOCOMPRESS;
            break;
        }

        return ret;
    }

    /**
     * Gets the VideoQuality icon drawable resource ID.
     *
     * @return the id.
     */
    public final int getImageId() {
        int ret;

        switch (this) {
            case LOW:
                // LOW and UNKNOWN have no icon and throw. knownValues() still includes LOW, so
                // callers must skip it before asking for an image.
                throw new IllegalArgumentException();

            case STANDARD:
                ret = R.drawable.icn_sd_xhdpi;
            break;

            case ENHANCED:
                ret = R.drawable.icn_ed_xhdpi;
            break;

            case HD720:
                ret = R.drawable.icn_hd1_xhdpi;
            break;

            case HD1080:
                ret = R.drawable.icn_hd2_xhdpi;
            break;

            case HD4K:
                ret = R.drawable.icn_uhd4k_xhdpi;
            break;

            case HD8K:
                ret = R.drawable.icn_uhd8k_xhdpi;
            break;

            case UNKNOWN:
            default:
                throw new IllegalArgumentException();
        }

        return ret;
    }
}
