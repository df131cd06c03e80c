/*
 * Creates DownloadConfigTask instances whose injected dependencies are pulled from Providers and
 * whose Handler is chosen by the caller. Each Provider is queried on every create call, so whether
 * tasks share a Log, LooperUtils, updater or manager depends on how those bindings are scoped.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.os.Handler;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class DownloadConfigTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;

    private final Provider<ApiConfigUpdater> apiConfigUpdaterProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;

    @Inject
    public DownloadConfigTaskFactory(final Provider<Log> log,
                                     final Provider<LooperUtils> looperUtils,
                                     final Provider<ApiConfigUpdater> apiConfigUpdaterProvider,
                                     final Provider<ApiConfigManager> apiConfigManagerProvider) {
        logProvider = log;
        looperUtilsProvider = looperUtils;

        this.apiConfigUpdaterProvider = apiConfigUpdaterProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
    }

    public DownloadConfigTask create(final Handler handler) {
        // Arguments follow the constructor order: log, looperUtils, updater, manager, then
        // handler. A null handler is passed through unchanged and makes the task send no messages.
        return new DownloadConfigTask(logProvider.get(), looperUtilsProvider.get(), apiConfigUpdaterProvider.get(), apiConfigManagerProvider.get(), handler);
    }
}
