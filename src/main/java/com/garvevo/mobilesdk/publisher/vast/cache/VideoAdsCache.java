/*
 * Holds only a private static logger for this class and declares nothing else.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public class VideoAdsCache {

    private static final SDKLogger logger = SDKLogger.getLogger(VideoAdsCache.class);

}
