/*
 * Builds BackupAdapter instances for injection and resolves each dependency from its Provider when
 * create() runs rather than at construction. Every call to create() therefore gets whatever
 * instances the providers hand out at that moment and returns a new adapter.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class BackupAdapterFactory {
    private final Provider<Context> contextProvider;
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<LocalBackupSessionFactory> sessionFactoryProvider;

    @Inject
    public BackupAdapterFactory(Provider<Context> contextProvider, Provider<Log> logProvider,
                                Provider<LooperUtils> looperUtilsProvider,
                                Provider<LocalBackupSessionFactory> sessionFactoryProvider) {
        this.contextProvider = contextProvider;
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.sessionFactoryProvider = sessionFactoryProvider;
    }

    /**
     * Argument order must match the BackupAdapter constructor: context, log, looper utilities,
     * then session factory.
     */
    public final BackupAdapter create() {
        return new BackupAdapter(contextProvider.get(), logProvider.get(), looperUtilsProvider.get(), sessionFactoryProvider.get());
    }
}
