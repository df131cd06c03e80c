package com.garvevo.mobilesdk.publisher.vast.cache;

import android.app.IntentService;
import android.content.Intent;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

/**
 * Fills the video ad cache when the device is back on line. No video ad is configured in this
 * app, so there is nothing to fetch: it only logs that it ran.
 */
public class VastCachingService extends IntentService {
    private static final SDKLogger logger = SDKLogger.getLogger(VastCachingService.class);

    public VastCachingService() {
        super("VastCachingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.debug("Video ad cache: no video ad configurations to cache");
    }
}
