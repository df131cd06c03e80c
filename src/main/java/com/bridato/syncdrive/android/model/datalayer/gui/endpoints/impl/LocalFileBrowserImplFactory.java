/*
 * Creates LocalFileBrowserImpl objects by combining seven injected providers with two per-call
 * values, the cancel handler and the photos flag. Six of the providers are resolved during create.
 * The ExcludePathsHelper provider is handed over as is, so the browser decides when, or whether,
 * to obtain that helper.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.ContentResolver;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds LocalFileBrowserImpl instances (the factory its @AutoFactory annotation names): the
 * provided dependencies come from their providers on each create call.
 */
public class LocalFileBrowserImplFactory {
    /**
     * The factory's own constructor resolves none of these providers; each one is consulted only
     * when create runs.
     */
    private final Provider<Log> logProvider;
    private final Provider<ContentResolver> contentResolverProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<TypeRecognized> typeRecognizedProvider;
    private final Provider<Storage> storageProvider;
    private final Provider<DataStorage> dataStorageProvider;
    private final Provider<ExcludePathsHelper> excludePathsHelperProvider;

    @Inject
    public LocalFileBrowserImplFactory(Provider<Log> logProvider, Provider<ContentResolver> contentResolverProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider, Provider<TypeRecognized> typeRecognizedProvider,
            Provider<Storage> storageProvider, Provider<DataStorage> dataStorageProvider,
            Provider<ExcludePathsHelper> excludePathsHelperProvider) {
        this.logProvider = logProvider;
        this.contentResolverProvider = contentResolverProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.typeRecognizedProvider = typeRecognizedProvider;
        this.storageProvider = storageProvider;
        this.dataStorageProvider = dataStorageProvider;
        this.excludePathsHelperProvider = excludePathsHelperProvider;
    }

    /**
     * Each browser carries its own cancel handler and photos flag, and nothing is cached between
     * calls.
     */
    public LocalFileBrowserImpl create(CancelHandler cancelHandler, boolean isPhotos) {
        // The arguments follow the constructor's order; the ExcludePathsHelper provider goes in
        // without get(), so a helper taken from it later reflects the binding at that time, not at
        // create.
        return new LocalFileBrowserImpl(logProvider.get(), contentResolverProvider.get(),
                apiConfigManagerProvider.get(), typeRecognizedProvider.get(), storageProvider.get(),
                dataStorageProvider.get(), excludePathsHelperProvider, cancelHandler, isPhotos);
    }
}
