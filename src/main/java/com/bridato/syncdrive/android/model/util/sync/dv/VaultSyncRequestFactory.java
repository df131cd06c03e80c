/*
 * Builds VaultSyncRequest objects, taking the manager, handler and context from their providers on
 * each create call and passing the caller's listener and timeout through unchanged.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.Context;
import android.os.Handler;

import javax.inject.Inject;
import javax.inject.Provider;

public class VaultSyncRequestFactory {

    private final Provider<VaultSyncManager> vaultSyncManagerProvider;
    private final Provider<Handler> handlerProvider;
    private final Provider<Context> contextProvider;

    @Inject
    public VaultSyncRequestFactory(Provider<VaultSyncManager> vaultSyncManagerProvider,
                                   Provider<Handler> handlerProvider,
                                   Provider<Context> contextProvider) {
        this.vaultSyncManagerProvider = vaultSyncManagerProvider;
        this.handlerProvider = handlerProvider;
        this.contextProvider = contextProvider;
    }

    /**
     * Each call returns a new single-use request, and its timeout in milliseconds only starts
     * counting when start succeeds.
     */
    public final VaultSyncRequest create(final VaultSyncRequest.Listener listener, final long timeoutMillis) {
        return new VaultSyncRequest(vaultSyncManagerProvider.get(), handlerProvider.get(), contextProvider.get(),
                listener, timeoutMillis);
    }
}
