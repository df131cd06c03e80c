/*
 * Builds NabSyncServiceHandler instances, taking every dependency from its Provider at the moment
 * of each create call rather than when the factory is built. The four create methods match the
 * handler's four public constructors, one each, and differ in which listener the handler reports
 * to and which dependencies it receives.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.utils.NabContactsUtil;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class NabSyncServiceHandlerFactory {

    private final Provider<Context> contextProvider;

    private final Provider<Log> logProvider;

    private final Provider<LooperUtils> looperUtilsProvider;

    private final Provider<SyncManagerClientHelperFactory> syncManagerClientHelperFactoryProvider;

    private final Provider<NabContactsUtil> nabContactsUtilsProvider;

    @Inject
    public NabSyncServiceHandlerFactory(Provider<Context> contextProvider,
                                        Provider<Log> logProvider,
                                        Provider<LooperUtils> looperUtilsProvider,
                                        Provider<SyncManagerClientHelperFactory> syncManagerClientHelperFactoryProvider,
                                        Provider<NabContactsUtil> nabContactsUtilsProvider) {
        this.contextProvider = contextProvider;
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.syncManagerClientHelperFactoryProvider = syncManagerClientHelperFactoryProvider;
        this.nabContactsUtilsProvider = nabContactsUtilsProvider;
    }

    /**
     * The only variant that supplies a NabContactsUtil and a NabResultHandler; the others leave
     * both null in the handler.
     */
    public NabSyncServiceHandler create(NabResultHandler nabResultHandler) {
        return new NabSyncServiceHandler(contextProvider.get(), logProvider.get(), looperUtilsProvider.get(),
                syncManagerClientHelperFactoryProvider.get(),
                nabContactsUtilsProvider.get(), nabResultHandler);
    }

    /**
     * typeNewCallback decides whether failures and default-action results go to the callback or to
     * the result handler, which these variants leave null.
     */
    public NabSyncServiceHandler create(NabCallback callback, boolean typeNewCallback){
        return new NabSyncServiceHandler(contextProvider.get(), logProvider.get(), looperUtilsProvider.get(),
                syncManagerClientHelperFactoryProvider.get(), callback, typeNewCallback);
    }

    /**
     * Same as the variant above with typeNewCallback true.
     */
    public NabSyncServiceHandler create(NabCallback mcallback){
        return new NabSyncServiceHandler(contextProvider.get(), logProvider.get(),
                looperUtilsProvider.get(), syncManagerClientHelperFactoryProvider.get(), mcallback);
    }

    /**
     * The context provider is not used, so the handler's sync-manager helper is created with a
     * null context.
     */
    public NabSyncServiceHandler create(){
        return new NabSyncServiceHandler(logProvider.get(), looperUtilsProvider.get(),
                syncManagerClientHelperFactoryProvider.get());
    }
}
