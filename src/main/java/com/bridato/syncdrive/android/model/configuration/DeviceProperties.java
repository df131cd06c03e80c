/*
 * Declares the file and thumbnail cache sizes, thumbnail dimensions and qualities, and the
 * thumbnail swap switch that a device implementation supplies.
 */
package com.bridato.syncdrive.android.model.configuration;

public interface DeviceProperties {
    long getFileCacheSize();

    int getThumbnailWidth();

    int getThumbnailHeight();

    long getThumbnailCacheSize();

    boolean isThumbnailSwapEnabled();

    long getMaxFileCacheSize();

    int getMediumThumbnailQuality();

    int getLargeThumbnailQuality();
}
