/*
 * Builds LogOutTask instances by hand, one per create call. The constructor only stores one
 * Provider per dependency, and every create resolves them at that moment, so nothing is obtained
 * from the graph until a task is actually made. The three-argument create delegates to the
 * four-argument one with noNabReset set to true, leaving a single construction path. The
 * cancel-all upload and download providers are handed to the task unresolved, so the task itself
 * decides when, and how often, to get those objects.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.ServiceUnavailableHandler;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.CancelAllUploadTask;
import com.bridato.syncdrive.android.model.util.TimerManager;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a LogOutTask for a context (the factory that LogOutTask's @AutoFactory names; no
 * annotation processing runs here): the @Provided arguments come from the graph at each create.
 */
public class LogOutTaskFactory {

    /**
     * Each field holds a Provider, not an instance; get() is called only inside create, so the
     * graph's scoping decides whether a new task receives a shared object or a fresh one.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<TimerManager> timerManagerProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<AuthenticationStorage> authenticationStorageProvider;
    private final Provider<IntentActivityManager> intentActivityManagerProvider;
    private final Provider<VaultSyncManager> vaultSyncManagerProvider;
    private final Provider<UploadQueue> uploadQueueProvider;
    /**
     * This and the download provider below reach LogOutTask as Providers themselves, never
     * resolved here.
     */
    private final Provider<CancelAllUploadTask> cancelUploadTaskProvider;
    private final Provider<CancelAllDownloadTask> cancelDownloadTaskProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<ServiceUnavailableHandler> serviceUnavailableHandlerProvider;
    private final Provider<NotificationCreator> notificationCreatorProvider;

    /**
     * Runs once, when the graph builds the factory; it stores the thirteen providers and resolves
     * none of them.
     */
    @Inject
    public LogOutTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider,
            Provider<TimerManager> timerManagerProvider, Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<AuthenticationStorage> authenticationStorageProvider,
            Provider<IntentActivityManager> intentActivityManagerProvider,
            Provider<VaultSyncManager> vaultSyncManagerProvider, Provider<UploadQueue> uploadQueueProvider,
            Provider<CancelAllUploadTask> cancelUploadTaskProvider,
            Provider<CancelAllDownloadTask> cancelDownloadTaskProvider, Provider<ToastFactory> toastFactoryProvider,
            Provider<ServiceUnavailableHandler> serviceUnavailableHandlerProvider,
            Provider<NotificationCreator> notificationCreatorProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.timerManagerProvider = timerManagerProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.authenticationStorageProvider = authenticationStorageProvider;
        this.intentActivityManagerProvider = intentActivityManagerProvider;
        this.vaultSyncManagerProvider = vaultSyncManagerProvider;
        this.uploadQueueProvider = uploadQueueProvider;
        this.cancelUploadTaskProvider = cancelUploadTaskProvider;
        this.cancelDownloadTaskProvider = cancelDownloadTaskProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.serviceUnavailableHandlerProvider = serviceUnavailableHandlerProvider;
        this.notificationCreatorProvider = notificationCreatorProvider;
    }

    /**
     * The NAB data is kept (noNabReset true).
     */
    public LogOutTask create(Context context, boolean clearHashTable, ResultReceiver resultReceiver) {
        // Delegating keeps one place that calls the constructor, so a new dependency only has to
        // be wired into the four-argument create.
        return create(context, clearHashTable, resultReceiver, true);
    }

    /**
     * clearHashTable, resultReceiver and noNabReset pass through unchanged; resultReceiver may be
     * null, as LogoutReceiver passes null.
     */
    public LogOutTask create(Context context, boolean clearHashTable, ResultReceiver resultReceiver,
            boolean noNabReset) {
        // Eleven providers are resolved with get() and the two cancel-task providers are passed as
        // they are, slotted after the upload queue; the order must match LogOutTask's constructor
        // exactly, with the caller's four values last.
        return new LogOutTask(logProvider.get(), looperUtilsProvider.get(), timerManagerProvider.get(),
                apiConfigManagerProvider.get(), authenticationStorageProvider.get(),
                intentActivityManagerProvider.get(), vaultSyncManagerProvider.get(), uploadQueueProvider.get(),
                cancelUploadTaskProvider, cancelDownloadTaskProvider, toastFactoryProvider.get(),
                serviceUnavailableHandlerProvider.get(), notificationCreatorProvider.get(), context,
                clearHashTable, resultReceiver, noNabReset);
    }
}
