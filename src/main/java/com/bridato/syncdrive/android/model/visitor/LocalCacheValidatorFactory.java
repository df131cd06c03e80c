/*
 * Builds LocalCacheValidator instances from injected providers, so callers supply only a listener
 * and a view id. Each create call calls get on the log, thread utils, data storage and type
 * recognition providers. The thumbnail cache manager provider itself is passed on unresolved, and
 * the validator resolves it when it sends a request.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class LocalCacheValidatorFactory {
    private final Provider<Log> logProvider;
    private final Provider<ThreadUtils> threadUtilsProvider;
    private final Provider<DataStorage> dataStorageProvider;
    private final Provider<TypeRecognizationUtils> typeRecognizationProvider;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;

    /**
     * Only stores the providers and resolves none of them at construction time.
     */
    @Inject
    public LocalCacheValidatorFactory(Provider<Log> log,
            Provider<ThreadUtils> threadUtils,
            Provider<DataStorage> dataStorage,
            Provider<TypeRecognizationUtils> typeRecognizationUtils,
            Provider<ThumbnailCacheManager> thumbnailCacheManager) {
        logProvider = log;
        threadUtilsProvider = threadUtils;
        dataStorageProvider = dataStorage;
        typeRecognizationProvider = typeRecognizationUtils;
        thumbnailCacheManagerProvider = thumbnailCacheManager;
    }

    /**
     * The viewId becomes the validator's position and is passed back as the viewId of every
     * listener callback.
     */
    public final LocalCacheValidator create(LocalCacheValidator.LocalCacheValidatorListener l, int viewId) {
        return new LocalCacheValidator(logProvider.get(), threadUtilsProvider.get(),
                dataStorageProvider.get(), typeRecognizationProvider.get(),
                thumbnailCacheManagerProvider, l, viewId);
    }
}
