/*
 * Builds NetworkImageResourceLoader instances: each create call takes the configuration, log and
 * EXIF reader from their injected providers and combines them with the downloader and bitmap
 * recycler supplied by the caller.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/* package */ class NetworkImageResourceLoaderFactory {

    /**
     * Providers are held instead of values so get runs at each create rather than once at
     * injection.
     */
    private final Provider<ThumbnailCachingConfig> thumbnailCachingConfigProvider;
    private final Provider<Log> logProvider;
    private final Provider<Exif> exifProvider;

    @Inject
    NetworkImageResourceLoaderFactory(Provider<ThumbnailCachingConfig> thumbnailCachingConfigProvider,
                                      Provider<Log> logProvider,
                                      Provider<Exif> exifProvider) {
        this.thumbnailCachingConfigProvider = thumbnailCachingConfigProvider;
        this.logProvider = logProvider;
        this.exifProvider = exifProvider;
    }

    /**
     * Arguments follow the loader constructor order: injected values first, caller values last.
     */
    final NetworkImageResourceLoader create(ThumbnailCacheManager.Downloader downloader, BitmapRecyclar bitmapRecyclar) {
        return new NetworkImageResourceLoader(thumbnailCachingConfigProvider.get(),
                                              logProvider.get(),
                                              exifProvider.get(),
                                              downloader,
                                              bitmapRecyclar);
    }

}
