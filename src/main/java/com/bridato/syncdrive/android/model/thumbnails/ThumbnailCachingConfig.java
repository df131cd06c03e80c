package com.bridato.syncdrive.android.model.thumbnails;

import android.content.Context;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class for common operations with cache size.
 * 
 */
@Singleton
public class ThumbnailCachingConfig {

    private final ApiConfigManager apiConfig;

    private final DeviceProperties deviceProperties;

    private final WindowManager windowManager;

    /**
     * @return 1/16 from the MAX_MEMORY
     */
    static int getDefaultCacheSize() {
        // Division happens before the cast, e.g. 268,435,456 bytes gives 16,777,216.
        return (int)Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE);
    }

    @Inject
    public ThumbnailCachingConfig(final ApiConfigManager apiConfig, final DeviceProperties deviceProperties,
            final WindowManager windowManager) {
        this.apiConfig = apiConfig;
        this.deviceProperties = deviceProperties;
        this.windowManager = windowManager;
    }

    /**
     * 70% of the configured pool, e.g. 30 gives 21. The default is 20 when the value is not
     * positive.
     */
    final int getMaxBitmapCount() {
        int pool = apiConfig.getPendingIntB();
        if (0 < pool) {
            return (int)((double)pool * 0.7);
        }
        return 20;
    }

    /**
     * Five entries per pool unit, e.g. 30 gives 150, which is also the default.
     */
    final int getMaxEntryCount() {
        int pool = apiConfig.getPendingIntB();
        int maxEntryCount = 150;
        if (0 < pool) {
            maxEntryCount = 5 * pool;
        }
        return maxEntryCount;
    }

    /**
     * Writes the same setting that both counts above read.
     */
    final void setMaxCacheSize(final int maxSize) {
        apiConfig.setPendingIntB(maxSize);
    }

    public final int getDiskCacheSize() {
        return apiConfig.getCarrierIndex();
    }

    public final int getDiskCacheLimit() {
        return apiConfig.getCarrierSubIndex();
    }

    /**
     * @param context
     *            to calculate thumbnail size
     * @param screenWidthId
     *            id of the dimension resource to read
     * @return the dimension's size, but at least the device's thumbnail width
     */
    public final int getThumbnailSize(final Context context, final int screenWidthId) {
        int minSize = deviceProperties.getThumbnailWidth();
        int thumbSize = (int)context.getResources().getDimension(screenWidthId);
        // Never smaller than the device thumbnail width.
        return thumbSize < minSize ? minSize : thumbSize;
    }

    public final int getDeviceCategory() {
        return deviceProperties.getThumbnailHeight();
    }
}
