/*
 * Holds three javax.inject providers, for Log, ThumbnailCacheManager and ThumbnailCachingConfig,
 * which are handed in once through its injected constructor. The shown code only stores them in
 * final fields and calls none of them.
 */
package com.bridato.syncdrive.android.ui.util;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class ThumbnailHelperFactory {

    private final Provider<Log> logProvider;

    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;

    private final Provider<ThumbnailCachingConfig> thumbnailCachingConfigProvider;

    /**
     * Stores the providers as given, without calling them.
     */
    @Inject
    public ThumbnailHelperFactory(Provider<Log> logProvider,
                                         Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                                         Provider<ThumbnailCachingConfig> thumbnailCachingConfigProvider) {
        this.logProvider = logProvider;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.thumbnailCachingConfigProvider = thumbnailCachingConfigProvider;
    }

}
