/*
 * Builds one ThumbnailDownloadManager per create call. Each dependency is pulled fresh from its
 * injected Provider and combined with the caller's bitmap cache and recycler, which vary per
 * caller and so cannot come from injection. The downloaders and ThumbnailUtil providers are
 * queried, but their results are discarded.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Factory to allow ThumbnailDownloadManager to be constructed with non complex dependencies. These cannot be injected
 * directly as the constructor contain constructor parameters
 */
class ThumbnailDownloadManagerFactory {
    private final Provider<Log> logProvider;
    private final Provider<ThumbnailCachingConfig> cachingConfigProvider;
    private final Provider<ApiConfigManager> apiConfigProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<DownloadRequestCallFactory> downloadRequestCallFactoryProvider;
    private final Provider<ThumbnailCacheManager.Downloaders> downloadersProvider;
    private final Provider<ThumbnailUtil> thumbnailUtilProvider;

    @Inject
    ThumbnailDownloadManagerFactory(Provider<Log> logProvider,
                                    Provider<ApiConfigManager> apiConfigProvider,
                                    Provider<ThumbnailCachingConfig> cachingConfigProvider,
                                    Provider<ThumbnailCacheManager.Downloaders> downloadersProvider,
                                    Provider<LooperUtils> looperUtilsProvider,
                                    Provider<ThumbnailUtil> thumbnailUtilProvider,
                                    Provider<DownloadRequestCallFactory> downloadRequestCallFactoryProvider) {
        this.logProvider = logProvider;
        this.apiConfigProvider = apiConfigProvider;
        this.cachingConfigProvider = cachingConfigProvider;
        this.downloadersProvider = downloadersProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.thumbnailUtilProvider = thumbnailUtilProvider;
        this.downloadRequestCallFactoryProvider = downloadRequestCallFactoryProvider;
    }

    final ThumbnailDownloadManager create(BitmapCache bitmapCache, BitmapRecyclar bitmapRecyclar){
        // Providers are queried on each create, so each manager gets whatever instance the
        // injector supplies at that moment.
        Log log = logProvider.get();
        ApiConfigManager apiConfigManager = apiConfigProvider.get();
        ThumbnailCachingConfig cachingConfig = cachingConfigProvider.get();
        // resolved, but not handed to the manager
        downloadersProvider.get();
        LooperUtils looperUtils = looperUtilsProvider.get();
        // Same as the downloaders lookup: the result is thrown away.
        thumbnailUtilProvider.get();
        DownloadRequestCallFactory downloadRequestCallFactory = downloadRequestCallFactoryProvider.get();
        // bitmapCache and bitmapRecyclar are passed through unchanged from the caller.
        return new ThumbnailDownloadManager(log, apiConfigManager, cachingConfig, looperUtils,
                downloadRequestCallFactory, bitmapCache, bitmapRecyclar);
    }
}
