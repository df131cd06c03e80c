/*
 * Keeps one provider per dependency of FavoriteAsyncTask and resolves all six when create is
 * called, so the factory can be built before those dependencies are needed. The caller's arguments
 * then follow, in the order the task's constructor takes them.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.UriBuilder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds a new FavoriteAsyncTask on each call, with its dependencies fetched from their providers then; the caller gives the items, whether they become favorites, and the callback.
 */
public class FavoriteAsyncTaskFactory {

    /**
     * Providers of the log and the looper helper, which the task passes to its AsyncTask base.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    /**
     * Providers of the operation factory, the executor, the authentication manager and the
     * converter, each read once per create.
     */
    private final Provider<DVOperationFactory> operationFactoryProvider;
    private final Provider<DvOperationExecutor> operationExecutorProvider;
    private final Provider<AuthenticationManager> authManagerProvider;
    private final Provider<Converter> converterProvider;

    /**
     * Only stores the providers; their get calls happen in create.
     */
    @Inject
    public FavoriteAsyncTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider, Provider<DVOperationFactory> operationFactoryProvider, Provider<DvOperationExecutor> operationExecutorProvider, Provider<AuthenticationManager> authManagerProvider, Provider<Converter> converterProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.operationFactoryProvider = operationFactoryProvider;
        this.operationExecutorProvider = operationExecutorProvider;
        this.authManagerProvider = authManagerProvider;
        this.converterProvider = converterProvider;
    }

    /**
     * The items, the favorite flag and the callback are passed through as given after the six
     * resolved dependencies. The argument order must match FavoriteAsyncTask's constructor.
     */
    public final FavoriteAsyncTask create(List<DescriptionItem> items, boolean favorite, GuiCallback callback) {
        return new FavoriteAsyncTask(logProvider.get(), looperUtilsProvider.get(), operationFactoryProvider.get(), operationExecutorProvider.get(), authManagerProvider.get(), converterProvider.get(), items, favorite, callback);
    }
}
