/*
 * Builds RetrieveDetailsAction objects for a given Activity and holds providers for the action's
 * injected dependencies. create resolves most providers at call time, so each action gets whatever
 * instances the graph supplies then. The endpoint provider itself is passed on, so the action can
 * request a new endpoint on each execute.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates {@link RetrieveDetailsAction} instances with their provided dependencies.
 */
public class RetrieveDetailsActionFactory {

    private final Provider<Log> logProvider;
    private final Provider<Analytics> analyticsProvider;
    private final Provider<TypeRecognized> typeRecognizedProvider;
    private final Provider<DialogFactory> dialogFactoryProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<CsDaoOperation> daoOperationProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;
    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    /**
     * Receives providers, not instances, and only stores them, so constructing the factory creates
     * none of the dependencies.
     */
    @Inject
    public RetrieveDetailsActionFactory(
            Provider<Log> logProvider, Provider<TypeRecognized> typeRecognizedProvider, Provider<ApiConfigManager> apiConfigManagerProvider,
            Provider<RemoteDataEndPoint> remoteEndPointProvider,
            Provider<DialogFactory> dialogFactoryProvider,
            Provider<Converter> converterProvider,
            Provider<CsDaoOperation> daoOperationProvider,
            Provider<Analytics> analyticsProvider

    ) {

        this.logProvider = logProvider;
        this.typeRecognizedProvider = typeRecognizedProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
        this.converterProvider = converterProvider;
        this.daoOperationProvider = daoOperationProvider;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Only the Activity varies per call; each call builds a new action.
     */
    public final RetrieveDetailsAction create(Activity activity) {

        // Argument order follows the action constructor: log, type recognizer, config manager,
        // endpoint provider, dialog factory, converter, DAO, analytics, then the Activity.
        return new RetrieveDetailsAction(logProvider.get(), typeRecognizedProvider.get(),
                apiConfigManagerProvider.get(), remoteEndPointProvider, dialogFactoryProvider.get(),
                converterProvider.get(),
                daoOperationProvider.get(), analyticsProvider.get(), activity);
    }
}
