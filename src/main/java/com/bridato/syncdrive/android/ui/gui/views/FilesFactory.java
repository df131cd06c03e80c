/*
 * Builds Files objects for a given PagingActivity by combining twelve injected providers with that
 * caller-supplied activity. The injector passes the providers in once through the @Inject
 * constructor. Each create call then asks eleven of them for an instance and hands over the
 * thumbnail cache manager's provider itself, so Files can fetch that dependency later. Whether
 * repeated create calls share instances depends on how each type is scoped in the injector, not on
 * this class.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.FileProviderHandler;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a Files (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class FilesFactory {

    /**
     * Providers are stored instead of instances, so each dependency is resolved when create runs
     * rather than when the factory is built.
     */
    private final Provider<Log> logProvider;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    private final Provider<TypeRecognized> typeRecognizedProvider;
    private final Provider<TypeRecognizationUtils> typeRecognizationUtilsProvider;
    private final Provider<AdHocDownloader> adHocDownloaderProvider;
    private final Provider<DynamicContextMenu> dynamicContextMenuProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<Analytics> analyticsProvider;
    private final Provider<FileProviderHandler> fileProviderHandlerProvider;

    /**
     * The injector calls this; it only stores the providers, so no dependency is obtained until
     * create is called.
     */
    @Inject
    public FilesFactory(Provider<Log> logProvider,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            Provider<TypeRecognized> typeRecognizedProvider,
            Provider<TypeRecognizationUtils> typeRecognizationUtilsProvider,
            Provider<AdHocDownloader> adHocDownloaderProvider,
            Provider<DynamicContextMenu> dynamicContextMenuProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<ToastFactory> toastFactoryProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<Converter> converterProvider,
            Provider<Analytics> analyticsProvider,
            Provider<FileProviderHandler> fileProviderHandlerProvider) {
        this.logProvider = logProvider;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.typeRecognizedProvider = typeRecognizedProvider;
        this.typeRecognizationUtilsProvider = typeRecognizationUtilsProvider;
        this.adHocDownloaderProvider = adHocDownloaderProvider;
        this.dynamicContextMenuProvider = dynamicContextMenuProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.converterProvider = converterProvider;
        this.analyticsProvider = analyticsProvider;
        this.fileProviderHandlerProvider = fileProviderHandlerProvider;
    }

    /**
     * Each call builds a new Files; the activity is the only argument that comes from the caller,
     * and it is passed last.
     */
    public Files create(PagingActivity pagingActivity) {
        // The argument order must match the Files constructor exactly. Eleven values are fetched
        // with get() once per call; thumbnailCacheManagerProvider goes in unresolved.
        return new Files(logProvider.get(),
                thumbnailCacheManagerProvider,
                typeRecognizedProvider.get(),
                typeRecognizationUtilsProvider.get(),
                adHocDownloaderProvider.get(),
                dynamicContextMenuProvider.get(),
                dialogFactoryProvider.get(),
                toastFactoryProvider.get(),
                apiConfigManagerProvider.get(),
                converterProvider.get(),
                analyticsProvider.get(),
                fileProviderHandlerProvider.get(),
                pagingActivity);
    }
}
