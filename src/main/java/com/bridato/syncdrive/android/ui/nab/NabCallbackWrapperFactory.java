package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;

import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates {@link NabCallbackWrapper} instances for {@link NabCallback} objects
 * using injected dependencies.
 */
public final class NabCallbackWrapperFactory {
    
    /**
     * Providers are held instead of instances so that lookup is deferred to each create call
     * rather than fixed at construction.
     */
    private final Provider<Handler> handlerProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    
    @Inject
    public NabCallbackWrapperFactory(Provider<Handler> handlerProvider,
            Provider<LooperUtils> looperUtilsProvider) {
        this.handlerProvider = handlerProvider;
        this.looperUtilsProvider = looperUtilsProvider;
    }
    
    /**
     * Creates an instance of {@code NabCallbackWrapper} and returns it.
     * @param callback the {@code NabCallback} that the wrapper instance
     *        acts as a "proxy" for.
     * @return a {@code NabCallbackWrapper} instance that is a "proxy" for
     *         the passed {@code NabCallback} instance.
     * @see NabCallbackWrapper#NabCallbackWrapper(Handler, LooperUtils, NabCallback)
     */
    public final NabCallbackWrapper create(NabCallback callback) {
        // Each call pulls a fresh Handler and LooperUtils from the providers, so whether wrappers
        // share them depends on how those types are bound.
        return new NabCallbackWrapper(handlerProvider.get(), looperUtilsProvider.get(), callback);
    }
}
