/*
 * Builds one LoadRequestCall for each thumbnail load by pairing eight injected services with the
 * six values the caller supplies for that load. The factory keeps only providers, so no service is
 * resolved when the factory is built. Each create call resolves all eight, and the binding scope
 * behind each provider decides whether separate calls share an instance.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.gui.description.local.LocalThumbnailsFactory;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.LoadRequest;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates LoadRequestCall instances: the injected collaborators come from their providers on
 * each create call, the per-request values are passed straight through.
 */
public final class LoadRequestCallFactory {

    /**
     * Providers rather than instances, so resolving waits until a load actually needs a call.
     */
    private final Provider<ThreadUtils> threadUtilsProvider;
    private final Provider<LocalFileCache> localFileCacheProvider;
    private final Provider<LocalThumbnailsFactory> localThumbnailsFactoryProvider;
    private final Provider<OfflineModeManager> offlineModeManagerProvider;
    private final Provider<ThumbnailUtil> thumbnailUtilProvider;
    private final Provider<Context> contextProvider;
    private final Provider<Resources> resourcesProvider;
    private final Provider<Log> logProvider;

    /**
     * Only stores the providers and fetches nothing, so no service is touched before the first
     * create call.
     */
    @Inject
    public LoadRequestCallFactory(
            final Provider<ThreadUtils> threadUtilsProvider,
            final Provider<LocalFileCache> localFileCacheProvider,
            final Provider<LocalThumbnailsFactory> localThumbnailsFactoryProvider,
            final Provider<OfflineModeManager> offlineModeManagerProvider,
            final Provider<ThumbnailUtil> thumbnailUtilProvider,
            final Provider<Context> contextProvider,
            final Provider<Resources> resourcesProvider,
            final Provider<Log> logProvider) {
        this.threadUtilsProvider = threadUtilsProvider;
        this.localFileCacheProvider = localFileCacheProvider;
        this.localThumbnailsFactoryProvider = localThumbnailsFactoryProvider;
        this.offlineModeManagerProvider = offlineModeManagerProvider;
        this.thumbnailUtilProvider = thumbnailUtilProvider;
        this.contextProvider = contextProvider;
        this.resourcesProvider = resourcesProvider;
        this.logProvider = logProvider;
    }

    /**
     * The six arguments are the caller's own objects, passed by reference: the set of requests in
     * progress, the request, the cache directory, the RAM cache, the buffer pool and the download
     * manager. The call therefore works on the same set and caches as the caller, and changes made
     * by either are seen by both.
     */
    public final LoadRequestCall create(
            final Set<LoadRequest> activeRequests,
            final LoadRequest request,
            final String cacheDirectory,
            final RamBitmapCache ramBitmapCache,
            final ObjectPoolFactory<byte[]> bufferPool,
            final ThumbnailDownloadManager thumbnailDownloadManager) {
        // The eight services come first, in the order of the fields, then the six request values
        // in parameter order; this must follow the LoadRequestCall constructor's parameter order.
        return new LoadRequestCall(
                threadUtilsProvider.get(),
                localFileCacheProvider.get(),
                localThumbnailsFactoryProvider.get(),
                offlineModeManagerProvider.get(),
                thumbnailUtilProvider.get(),
                contextProvider.get(),
                resourcesProvider.get(),
                logProvider.get(),
                activeRequests,
                request,
                cacheDirectory,
                ramBitmapCache,
                bufferPool,
                thumbnailDownloadManager);
    }
}
