/*
 * Builds LocalDocumentsTask objects from injected providers. The providers are held unresolved,
 * and each create call asks them for the log, looper helper and document handler at that moment.
 * It then adds the callback passed in by the caller.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class LocalDocumentsTaskFactory {
    private final Provider<Log>  logProvider;
    private final Provider<LooperUtils>  looperUtilsProvider;
    private final Provider<LocalDocumentsHandler> localDocumentsHandlerProvider;


    @Inject
    public LocalDocumentsTaskFactory(Provider<Log> logProvider,
            Provider<LooperUtils> looperUtilsProvider,
            Provider<LocalDocumentsHandler> localDocumentsHandlerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.localDocumentsHandlerProvider = localDocumentsHandlerProvider;
    }

    /**
     * The callback may be null; the task then logs an error instead of reporting.
     */
    public final LocalDocumentsTask create(ListGuiCallback<Boolean> callback) {
        return new LocalDocumentsTask(logProvider.get(), looperUtilsProvider.get(),
                localDocumentsHandlerProvider.get(), callback);
    }
}
