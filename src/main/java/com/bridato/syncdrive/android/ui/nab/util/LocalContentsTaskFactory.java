/*
 * Builds LocalContentsTask instances, with injected providers supplying everything except the
 * completion handler. On each create call it resolves the log, looper utils, JsonStore and Context
 * at that moment. It hands over the LocalDescriptionChecker provider itself, and the task calls it
 * during its background work.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.ILocalContentsTaskCompleted;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class LocalContentsTaskFactory
{

    private final Provider<Log> logProvider;

    private final Provider<LooperUtils> looperUtilsProvider;

    /**
     * Kept as a Provider and passed on unresolved, unlike the other four.
     */
    private final Provider<LocalDescriptionChecker> localDescriptionCheckerProviderProvider;

    private final Provider<JsonStore> jsonStoreProvider;

    private final Provider<Context> contextProvider;


    @Inject
    public LocalContentsTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider,
                                        Provider<LocalDescriptionChecker> localDescriptionCheckerProviderProvider,
                                        Provider<JsonStore> jsonStoreProvider,
                                        Provider<Context> contextProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.localDescriptionCheckerProviderProvider = localDescriptionCheckerProviderProvider;
        this.jsonStoreProvider = jsonStoreProvider;
        this.contextProvider = contextProvider;
    }

    /**
     * Returns a LocalContentsTask instance
     */
    public LocalContentsTask create(ILocalContentsTaskCompleted localContentsTaskCompleted) {
        // Each call builds a new task; passing a null handler makes the task persist its size map
        // instead of delivering it.
        return new LocalContentsTask(logProvider.get(), looperUtilsProvider.get(), localDescriptionCheckerProviderProvider,
                jsonStoreProvider.get(), localContentsTaskCompleted, contextProvider.get());
    }
}
