/*
 * Creates SyncUtilsTask objects by combining eight injected dependencies with the callback and
 * initialAuth flag the caller gives for each task. Dependencies are resolved through providers
 * only inside create, never in the constructor, so each task gets whatever the bindings yield at
 * that call.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds SyncUtilsTask instances (the factory its @AutoFactory annotation names): the provided
 * dependencies come from their providers on each create call.
 */
public class SyncUtilsTaskFactory {
    /**
     * Kept unread until create; whether repeated calls share an instance is decided by each
     * binding's scope.
     */
    private final Provider<Log> logProvider;
    private final Provider<SyncServiceChecker> checkerProvider;
    private final Provider<PreferencesEndPoint> preferencesProvider;
    private final Provider<ApiConfigUpdater> apiConfigUpdaterProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<AuthenticationManager> authenticationManagerProvider;
    private final Provider<SyncState> syncStateProvider;
    private final Provider<LooperUtils> looperUtilsProvider;

    @Inject
    public SyncUtilsTaskFactory(Provider<Log> logProvider, Provider<SyncServiceChecker> checkerProvider,
            Provider<PreferencesEndPoint> preferencesProvider, Provider<ApiConfigUpdater> apiConfigUpdaterProvider,
            Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<AuthenticationManager> authenticationManagerProvider, Provider<SyncState> syncStateProvider,
            Provider<LooperUtils> looperUtilsProvider) {
        this.logProvider = logProvider;
        this.checkerProvider = checkerProvider;
        this.preferencesProvider = preferencesProvider;
        this.apiConfigUpdaterProvider = apiConfigUpdaterProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.authenticationManagerProvider = authenticationManagerProvider;
        this.syncStateProvider = syncStateProvider;
        this.looperUtilsProvider = looperUtilsProvider;
    }

    /**
     * The callback and initialAuth follow the eight provided values unchanged; a null callback is
     * not checked here and reaches the task as is.
     */
    public SyncUtilsTask create(AbstractGuiCallback<Boolean> callback, boolean initialAuth) {
        // Providers are read in argument order on each call, so with unscoped bindings no two
        // tasks share these dependency instances.
        return new SyncUtilsTask(logProvider.get(), checkerProvider.get(), preferencesProvider.get(),
                apiConfigUpdaterProvider.get(), apiConfigManagerProvider.get(), authenticationManagerProvider.get(),
                syncStateProvider.get(), looperUtilsProvider.get(), callback, initialAuth);
    }
}
