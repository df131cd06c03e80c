/*
 * Builds DownloadFileAction objects for a given group ID, drawing each collaborator from an
 * injected Provider at the moment create is called rather than when the factory itself is built.
 * The injection binding creates the factory with seventeen Providers, which the constructor stores
 * unchanged. create resolves sixteen of them and passes the ThumbnailCacheManager Provider through
 * unresolved, so the action can obtain that object itself. Because resolution happens per call,
 * whether two actions share an instance depends on how each Provider is bound, not on this class.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;
import android.view.WindowManager;

import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.TypeRecognizationUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.gui.activities.DownloadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers.NotificationHandlerFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class DownloadFileActionFactory {
    /**
     * Providers rather than instances, kept final so one factory can serve many create calls; each
     * get() may return a new or a shared object depending on its binding.
     */
    private final Provider<Log> logProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<TypeRecognizationUtils> typeRecognizationUtilsProvider;
    private final Provider<DownloadDescriptionItemHolder> downloadDescriptionItemHolderProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<DownloadQueue> downloadQueueProvider;
    private final Provider<DataStorage> dataStorageProvider;
    private final Provider<FileDownloadController> fileDownloadControllerProvider;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    private final Provider<NetworkSwitchingDialogs> networkSwitchingDialogsProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<NotificationHandlerFactory> notificationHandlerFactoryProvider;
    private final Provider<DownloadStatusActivityUtils> downloadStatusActivityUtilsProvider;
    private final Provider<Context> contextProvider;
    private final Provider<AnalyticsRestore> analyticsRestoreProvider;
    private final Provider<WindowManager> windowManagerProvider;
    private final Provider<Appenrich> appenrichProvider;

    /**
     * This is the constructor the injection binding calls, with parameters in the same order the
     * binding passes them. It only stores the Providers and resolves none of them, so building a
     * factory creates no collaborator yet.
     */
    @Inject
    public DownloadFileActionFactory(Provider<Log> logProvider, Provider<Converter> converterProvider,
                                     Provider<TypeRecognizationUtils> typeRecognizationUtilsProvider,
                                     Provider<DownloadDescriptionItemHolder> downloadDescriptionItemHolderProvider,
                                     Provider<ApiConfigManager> apiConfigManagerProvider,
                                     Provider<DownloadQueue> downloadQueueProvider, Provider<DataStorage> dataStorageProvider,
                                     Provider<FileDownloadController> fileDownloadControllerProvider,
                                     Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                                     Provider<NetworkSwitchingDialogs> networkSwitchingDialogsProvider,
                                     Provider<ToastFactory> toastFactoryProvider,
                                     Provider<NotificationHandlerFactory> notificationHandlerFactoryProvider,
                                     Provider<DownloadStatusActivityUtils> downloadStatusActivityUtilsProvider,
                                     Provider<Context> contextProvider, Provider<AnalyticsRestore> analyticsRestoreProvider,
                                     Provider<WindowManager> windowManagerProvider, Provider<Appenrich> appenrichProvider) {
        this.logProvider = logProvider;
        this.converterProvider = converterProvider;
        this.typeRecognizationUtilsProvider = typeRecognizationUtilsProvider;
        this.downloadDescriptionItemHolderProvider = downloadDescriptionItemHolderProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.downloadQueueProvider = downloadQueueProvider;
        this.dataStorageProvider = dataStorageProvider;
        this.fileDownloadControllerProvider = fileDownloadControllerProvider;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.networkSwitchingDialogsProvider = networkSwitchingDialogsProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.notificationHandlerFactoryProvider = notificationHandlerFactoryProvider;
        this.downloadStatusActivityUtilsProvider = downloadStatusActivityUtilsProvider;
        this.contextProvider = contextProvider;
        this.analyticsRestoreProvider = analyticsRestoreProvider;
        this.windowManagerProvider = windowManagerProvider;
        this.appenrichProvider = appenrichProvider;
    }

    /**
     * Java evaluates the arguments left to right, so the Providers are resolved in parameter order
     * and groupID is appended last; for example, create(7) resolves one object from each of
     * sixteen Providers and passes 7 through unchanged. thumbnailCacheManagerProvider is handed
     * over as the Provider itself, so DownloadFileAction decides when to resolve it. An exception
     * thrown by any Provider propagates out of create, and no action is returned.
     */
    public final DownloadFileAction create(long groupID) {
        return new DownloadFileAction(logProvider.get(), converterProvider.get(), typeRecognizationUtilsProvider.get(),
                downloadDescriptionItemHolderProvider.get(), apiConfigManagerProvider.get(), downloadQueueProvider.get(),
                dataStorageProvider.get(), fileDownloadControllerProvider.get(), thumbnailCacheManagerProvider,
                networkSwitchingDialogsProvider.get(), toastFactoryProvider.get(), notificationHandlerFactoryProvider.get(),
                downloadStatusActivityUtilsProvider.get(), contextProvider.get(), analyticsRestoreProvider.get(),
                windowManagerProvider.get(), appenrichProvider.get(), groupID);
    }
}
