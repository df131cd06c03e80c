/*
 * Holds the playback engine chosen for a resolved asset, plus the device, bitrate and a codec
 * summary used in logs. getPlayerEngine builds each instance by checking, in order, the Chromecast
 * flag, an HLS request code of 1, the media-store bit of the local file location, and finally the
 * container and codecs. getEngine then returns the main or fallback engine for the resolver's
 * EngineSelectionLevel, and toString renders the same choice for logging.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.os.Build;

import com.altarel.IMP.activity.gallery.VideoMediaItemResolver.EngineSelectionLevel;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.TagLogger;

public class VideoPlayerEngineInfo {

    private static final String MARK = "VideoPlayerEngineInfo ";

    private Device mResolvedDevice;

    /**
     * getPlayerEngine sets the main engine, the fallback engine and the cloud flag together
     * through setEngines in every branch.
     */
    private int mEngine;
    private int mFallbackEngine;
    private boolean mCloudFallback;

    private String mCodecInfo;
    private int mBitrate;
    public static final int PLAYER_ENGINE_SYSTEM = 0;
    public static final int PLAYER_ENGINE_CHROME_CAST = 1;
    public static final int PLAYER_ENGINE_SYSTEM_HLS_SPECIAL = 2;
    private boolean mIsHLS;

    public void setEngines(int engine, int fallBackEngine, boolean cloudFallback) {
        mEngine = engine;
        mFallbackEngine = fallBackEngine;
        mCloudFallback = cloudFallback;
    }

    /**
     * Any level other than MainEngineSelection, CloudFallback included, returns the fallback
     * engine.
     */
    public int getEngine(EngineSelectionLevel engineSelectionLevel) {

        if (engineSelectionLevel == EngineSelectionLevel.MainEngineSelection) {
            return mEngine;
        } else {
            return mFallbackEngine;
        }
    }

    /**
     * Always false for instances from getPlayerEngine, because each branch there passes the same
     * engine twice.
     */
    public boolean hasAlternateFallback() {
        return mEngine != mFallbackEngine;
    }

    public boolean shouldFallbackToCloud() {
        return mCloudFallback;
    }

    /**
     * Renders device->ENGINE: codec: bitrate, for example name->NATIVE-HLS: : 1500 for an HLS
     * asset with no codec info; mResolvedDevice must be set.
     */
    public String toString(EngineSelectionLevel engineSelectionLevel) {

        StringBuilder b = new StringBuilder();

        b.append(mResolvedDevice.getName()).append("->");

        b.append(engineToString(getEngine(engineSelectionLevel)));

        b.append(": ").append(mCodecInfo != null ? mCodecInfo : "").append(": ").append(mBitrate);

        return b.toString();
    }

    private String engineToString(int engine) {

        String s;

        switch (engine) {
            case PLAYER_ENGINE_CHROME_CAST:
                s = "CHROME-CAST";
                break;
            case PLAYER_ENGINE_SYSTEM:
                // The system engine is labelled by the HLS flag; unknown engine codes become
                // ERROR.
                s = mIsHLS ? "NATIVE-HLS" : "NATIVE";
                break;
            case PLAYER_ENGINE_SYSTEM_HLS_SPECIAL:
                s = "NATIVE-SPEC";
                break;
            default:
                s = "ERROR";
                break;
        }

        return s;
    }

    /**
     * Compute (not retrieve) the player engine to use in playback of the passed asset.
     *
     * @return the player engine to use.
     */
    @SuppressLint("DefaultLocale")
    public static VideoPlayerEngineInfo getPlayerEngine(MediaItem.ResolvedAsset resolvedAsset, int requestCode, MediaItem mediaItem,
                                                        Device resolvedDevice, boolean isForChromeCast) {

        // Request code 1 means HLS delivery here; the resolver also passes 1 for live recordings
        // (code 3). Cloud fallback is enabled only in the media-store and container branches.
        VideoPlayerEngineInfo engine = new VideoPlayerEngineInfo();

        engine.mBitrate = resolvedAsset.getVideoBitrate();
        engine.mResolvedDevice = resolvedDevice ;
        // Chromecast takes precedence over every other check and disables cloud fallback.
        if (isForChromeCast) {
            engine.setEngines(PLAYER_ENGINE_CHROME_CAST, PLAYER_ENGINE_CHROME_CAST, false);

        } else if (requestCode == 1) {
            TagLogger.debug("RP-Gallery", MARK + "Media is delivered for HLS playback.");
            // TVs and the Asus Nexus 7 on API 18+ use the special HLS engine
            if (DeviceClassifier.getInstance().isTv()
                    || (Build.MANUFACTURER.toLowerCase().contains("asus") && Build.MODEL.toLowerCase().contains("nexus 7") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                // The Build strings are lower-cased with the default locale, which the
                // DefaultLocale suppression allows.
                engine.setEngines(PLAYER_ENGINE_SYSTEM_HLS_SPECIAL, PLAYER_ENGINE_SYSTEM_HLS_SPECIAL, false);
            } else {
                engine.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, false);
            }
            // Set only in this branch, so engineToString shows NATIVE-HLS only for HLS deliveries.
            engine.mIsHLS = true;

        } else if ((mediaItem.getLocalFileLocation() & 4) != 0) {
            // Example: a location value of 5 has bit 4 set and takes this branch; a value of 3
            // does not.
            TagLogger.debug("RP-Gallery", MARK + "Media is imported from media store - it can be played from native player (don't care about codecs).");
            // no format matching
            engine.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
            engine.mCodecInfo = "STORE";
        } else {
            // mCodecInfo is built as extension-video-audio from the MediaFormats names of the
            // asset's container and codec ids.
            int container = resolvedAsset.getContainerFileType();
            TagLogger.debug("RP-Gallery", MARK + "Media container type: " + MediaFormats.getMimeTypeForContainerId(container)
                    + "(" + container + ")");

            // evaluate the container extension
            engine.mCodecInfo = MediaFormats.getExtensionForContainerId(container);

            int videoCodec = resolvedAsset.getVideoCodecs();
            String videoCodecName = MediaFormats.getVideoCodecName(videoCodec);
            TagLogger.debug("RP-Gallery", MARK + "Video codec: " + videoCodecName + "(" + videoCodec + ")");
            engine.mCodecInfo += "-" + videoCodecName;

            int audioCodec = resolvedAsset.getAudioCodecs();
            String audioCodecName = MediaFormats.getAudioCodecName(audioCodec);
            TagLogger.debug("RP-Gallery", MARK + "Audio codec: " + audioCodecName + "(" + audioCodec + ")");
            engine.mCodecInfo += "-" + audioCodecName;

            // Every container value, listed or not, gets the system engine with cloud fallback
            // enabled.
            switch (container) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                    engine.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
                    break;
                default:
                    engine.setEngines(PLAYER_ENGINE_SYSTEM, PLAYER_ENGINE_SYSTEM, true);
                    break;
            }
        }

        return engine;
    }

    public boolean getIsHls() {
        return mIsHLS;
    }

    public Device getResolvedDevice()
    {
        return mResolvedDevice;
    }
}
