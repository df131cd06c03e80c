/*
 * Builds BackgroundLocalTaskHandler instances by combining injected Log, LooperUtils and
 * PlayNowHandler providers with the request listener and model request each caller passes to
 * create.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class BackgroundLocalTaskHandlerFactory {

    /**
     * Log and LooperUtils are resolved once per create call, so each handler keeps the instances
     * it was given.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    /**
     * Passed on unresolved; the handler calls get() only when a task fetches a page.
     */
    private final Provider<PlayNowHandler> playNowHandlerProvider;

    @Inject
    public BackgroundLocalTaskHandlerFactory(Provider<Log> logProvider,
            Provider<LooperUtils> looperUtilsProvider,
            Provider<PlayNowHandler> playNowHandlerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.playNowHandlerProvider = playNowHandlerProvider;
    }

    public final BackgroundLocalTaskHandler create(
            final OnRequestDoneListener<DescriptionContainer<DescriptionItem>,
                    LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> requestDoneListener,
            final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>,
                    LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> modelRequest) {
        // Argument order follows the handler constructor: log, looperUtils, then the
        // PlayNowHandler provider, listener and request; listener and request are passed as given,
        // null included.
        return new BackgroundLocalTaskHandler(logProvider.get(), looperUtilsProvider.get(),
                playNowHandlerProvider, requestDoneListener, modelRequest);
    }
}
