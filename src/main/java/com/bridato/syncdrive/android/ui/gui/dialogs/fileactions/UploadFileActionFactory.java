/*
 * Holds Providers for the twenty-eight collaborators of UploadFileAction and offers three create
 * overloads. Each overload resolves all twenty-eight providers in the same order and then appends
 * its own arguments: a Context, then optionally silent, then optionally allowMobileUpload. The
 * number of trailing arguments picks which UploadFileAction constructor runs. This factory
 * supplies no value for a flag that an overload leaves out. It keeps no state besides the
 * providers and no reference to the actions it builds.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.NotificationManager;
import android.content.Context;
import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncState;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.UploadStatusActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.NetworkSwitchingDialogs;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.NotificationFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.PendingIntentFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a UploadFileAction (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class UploadFileActionFactory {

    /**
     * The twenty-eight provider fields are listed in the same order as the constructor parameters
     * and the arguments of each create call; keeping the three in step makes an added collaborator
     * easy to place.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<SyncUtils> syncUtilsProvider;
    private final Provider<PreferencesEndPoint> preferencesEndPointProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<NotificationUtils> notificationUtilsProvider;
    private final Provider<PreferenceManager> preferenceManagerProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<SyncState> syncStateProvider;
    private final Provider<UploadQueue> uploadQueueProvider;
    /**
     * Supplies the platform android.app.NotificationManager, separate from the project's
     * NotificationUtils and NotificationFactory providers.
     */
    private final Provider<NotificationManager> notificationManagerProvider;
    private final Provider<LocalDescriptionHelper> localDescriptionHelperProvider;
    private final Provider<UploadStatusUiUpdater> uploadStatusUiUpdaterProvider;
    private final Provider<LocalDataEndPoint> localDataEndPointProvider;
    private final Provider<StorageMeterTaskFactory> storageMeterTaskFactoryProvider;
    private final Provider<FileDownloadController> fileDownloadControllerProvider;
    /**
     * Supplies a WifiStatusProvider; the doubled word comes from the type name, which already ends
     * in Provider.
     */
    private final Provider<WifiStatusProvider> wifiStatusProviderProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<WifiConnectionStateListener> wifiConnectionStateListenerProvider;
    private final Provider<WarningFactory> warningFactoryProvider;
    private final Provider<UploadStatusActivityUtils> uploadStatusActivityUtilsProvider;
    private final Provider<NetworkSwitchingDialogs> networkSwitchingDialogsProvider;
    private final Provider<PackageSignatureHelper> packageSignatureHelperProvider;
    /**
     * Supplies an ActivityRuntimeState from the activities package, although the action is built
     * from a Context, not an Activity.
     */
    private final Provider<ActivityRuntimeState> activityRuntimeStateProvider;
    private final Provider<Appenrich> appenrichProvider;
    private final Provider<IntentStrings> intentStringsProvider;
    private final Provider<NotificationFactory> notificationFactoryProvider;
    /**
     * The last collaborator; in every overload the caller's arguments come after the value this
     * provider yields.
     */
    private final Provider<PendingIntentFactory> pendingIntentFactoryProvider;

    /**
     * Receives one Provider per collaborator from the injector. None is resolved here, so building
     * the factory costs nothing until an action is created.
     */
    @Inject
    public UploadFileActionFactory(Provider<Log> logProvider,
            Provider<LooperUtils> looperUtilsProvider,
            Provider<SyncUtils> syncUtilsProvider,
            Provider<PreferencesEndPoint> preferencesEndPointProvider,
            Provider<Converter> converterProvider,
            Provider<NotificationUtils> notificationUtilsProvider,
            Provider<PreferenceManager> preferenceManagerProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<SyncState> syncStateProvider,
            Provider<UploadQueue> uploadQueueProvider,
            Provider<NotificationManager> notificationManagerProvider,
            Provider<LocalDescriptionHelper> localDescriptionHelperProvider,
            Provider<UploadStatusUiUpdater> uploadStatusUiUpdaterProvider,
            Provider<LocalDataEndPoint> localDataEndPointProvider,
            Provider<StorageMeterTaskFactory> storageMeterTaskFactoryProvider,
            Provider<FileDownloadController> fileDownloadControllerProvider,
            Provider<WifiStatusProvider> wifiStatusProviderProvider,
            Provider<ToastFactory> toastFactoryProvider,
            Provider<WifiConnectionStateListener> wifiConnectionStateListenerProvider,
            Provider<WarningFactory> warningFactoryProvider,
            Provider<UploadStatusActivityUtils> uploadStatusActivityUtilsProvider,
            Provider<NetworkSwitchingDialogs> networkSwitchingDialogsProvider,
            Provider<PackageSignatureHelper> packageSignatureHelperProvider,
            Provider<ActivityRuntimeState> activityRuntimeStateProvider,
            Provider<Appenrich> appenrichProvider,
            Provider<IntentStrings> intentStringsProvider,
            Provider<NotificationFactory> notificationFactoryProvider,
            Provider<PendingIntentFactory> pendingIntentFactoryProvider) {
        // Plain field copies in parameter order; no argument is checked for null here.
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.syncUtilsProvider = syncUtilsProvider;
        this.preferencesEndPointProvider = preferencesEndPointProvider;
        this.converterProvider = converterProvider;
        this.notificationUtilsProvider = notificationUtilsProvider;
        this.preferenceManagerProvider = preferenceManagerProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.syncStateProvider = syncStateProvider;
        this.uploadQueueProvider = uploadQueueProvider;
        this.notificationManagerProvider = notificationManagerProvider;
        this.localDescriptionHelperProvider = localDescriptionHelperProvider;
        this.uploadStatusUiUpdaterProvider = uploadStatusUiUpdaterProvider;
        this.localDataEndPointProvider = localDataEndPointProvider;
        this.storageMeterTaskFactoryProvider = storageMeterTaskFactoryProvider;
        this.fileDownloadControllerProvider = fileDownloadControllerProvider;
        this.wifiStatusProviderProvider = wifiStatusProviderProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.wifiConnectionStateListenerProvider = wifiConnectionStateListenerProvider;
        this.warningFactoryProvider = warningFactoryProvider;
        this.uploadStatusActivityUtilsProvider = uploadStatusActivityUtilsProvider;
        this.networkSwitchingDialogsProvider = networkSwitchingDialogsProvider;
        this.packageSignatureHelperProvider = packageSignatureHelperProvider;
        this.activityRuntimeStateProvider = activityRuntimeStateProvider;
        this.appenrichProvider = appenrichProvider;
        this.intentStringsProvider = intentStringsProvider;
        this.notificationFactoryProvider = notificationFactoryProvider;
        this.pendingIntentFactoryProvider = pendingIntentFactoryProvider;
    }

    /**
     * Builds an action from the twenty-eight resolved collaborators plus the Context only, and
     * calls the UploadFileAction constructor that takes neither flag. Every call resolves every
     * provider again, so a binding without a scope yields a new object per action.
     */
    public UploadFileAction create(Context context) {
        return new UploadFileAction(logProvider.get(),
                looperUtilsProvider.get(),
                syncUtilsProvider.get(),
                preferencesEndPointProvider.get(),
                converterProvider.get(),
                notificationUtilsProvider.get(),
                preferenceManagerProvider.get(),
                apiConfigManagerProvider.get(),
                syncStateProvider.get(),
                uploadQueueProvider.get(),
                notificationManagerProvider.get(),
                localDescriptionHelperProvider.get(),
                uploadStatusUiUpdaterProvider.get(),
                localDataEndPointProvider.get(),
                storageMeterTaskFactoryProvider.get(),
                fileDownloadControllerProvider.get(),
                wifiStatusProviderProvider.get(),
                toastFactoryProvider.get(),
                wifiConnectionStateListenerProvider.get(),
                warningFactoryProvider.get(),
                uploadStatusActivityUtilsProvider.get(),
                networkSwitchingDialogsProvider.get(),
                packageSignatureHelperProvider.get(),
                activityRuntimeStateProvider.get(),
                appenrichProvider.get(),
                intentStringsProvider.get(),
                notificationFactoryProvider.get(),
                pendingIntentFactoryProvider.get(),
                context);
    }

    /**
     * Same resolution as the one-argument overload, with silent passed as the thirtieth
     * constructor argument; allowMobileUpload is not passed, so the two-flag constructor is not
     * the one called.
     */
    public UploadFileAction create(Context context, boolean silent) {
        return new UploadFileAction(logProvider.get(),
                looperUtilsProvider.get(),
                syncUtilsProvider.get(),
                preferencesEndPointProvider.get(),
                converterProvider.get(),
                notificationUtilsProvider.get(),
                preferenceManagerProvider.get(),
                apiConfigManagerProvider.get(),
                syncStateProvider.get(),
                uploadQueueProvider.get(),
                notificationManagerProvider.get(),
                localDescriptionHelperProvider.get(),
                uploadStatusUiUpdaterProvider.get(),
                localDataEndPointProvider.get(),
                storageMeterTaskFactoryProvider.get(),
                fileDownloadControllerProvider.get(),
                wifiStatusProviderProvider.get(),
                toastFactoryProvider.get(),
                wifiConnectionStateListenerProvider.get(),
                warningFactoryProvider.get(),
                uploadStatusActivityUtilsProvider.get(),
                networkSwitchingDialogsProvider.get(),
                packageSignatureHelperProvider.get(),
                activityRuntimeStateProvider.get(),
                appenrichProvider.get(),
                intentStringsProvider.get(),
                notificationFactoryProvider.get(),
                pendingIntentFactoryProvider.get(),
                context,
                silent);
    }

    /**
     * The fullest overload: the twenty-eight collaborators, then context, silent and
     * allowMobileUpload, for thirty-one arguments in all. Swapping silent and allowMobileUpload
     * would still compile because both are boolean, so the order must follow the UploadFileAction
     * constructor exactly.
     */
    public UploadFileAction create(Context context, boolean silent, boolean allowMobileUpload) {
        return new UploadFileAction(logProvider.get(),
                looperUtilsProvider.get(),
                syncUtilsProvider.get(),
                preferencesEndPointProvider.get(),
                converterProvider.get(),
                notificationUtilsProvider.get(),
                preferenceManagerProvider.get(),
                apiConfigManagerProvider.get(),
                syncStateProvider.get(),
                uploadQueueProvider.get(),
                notificationManagerProvider.get(),
                localDescriptionHelperProvider.get(),
                uploadStatusUiUpdaterProvider.get(),
                localDataEndPointProvider.get(),
                storageMeterTaskFactoryProvider.get(),
                fileDownloadControllerProvider.get(),
                wifiStatusProviderProvider.get(),
                toastFactoryProvider.get(),
                wifiConnectionStateListenerProvider.get(),
                warningFactoryProvider.get(),
                uploadStatusActivityUtilsProvider.get(),
                networkSwitchingDialogsProvider.get(),
                packageSignatureHelperProvider.get(),
                activityRuntimeStateProvider.get(),
                appenrichProvider.get(),
                intentStringsProvider.get(),
                notificationFactoryProvider.get(),
                pendingIntentFactoryProvider.get(),
                context,
                silent,
                allowMobileUpload);
    }
}
