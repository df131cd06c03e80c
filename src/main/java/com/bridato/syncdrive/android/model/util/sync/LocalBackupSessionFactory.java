/*
 * Builds a LocalBackupSession on each create call by pulling a value from every provider at that
 * moment, rather than holding instances captured at injection. The caller supplies only the looper
 * and the flags. No provider is called in the constructor, so none of these dependencies is built
 * until the first create.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.os.Looper;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.os.MessengerFactory;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds a new LocalBackupSession on each call, with its dependencies fetched from their providers
 * at that moment; the caller gives the looper and the session flags.
 */
public class LocalBackupSessionFactory {
    /**
     * All nine providers stay unread until create; whether two sessions share an instance depends
     * on each binding's scope, not on this class.
     */
    private final Provider<Context> contextProvider;
    private final Provider<Log> logProvider;
    private final Provider<SyncUtils> syncUtilsProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<HandlerFactory> handlerFactoryProvider;
    private final Provider<RemoteBackupSessionFactory> remoteBackupSessionFactoryProvider;
    private final Provider<MessengerFactory> messengerFactoryProvider;
    private final Provider<PreferenceManager> preferenceManagerProvider;
    private final Provider<ApiConfigManager> apiConfigManagerProvider;

    @Inject
    public LocalBackupSessionFactory(Provider<Context> contextProvider, Provider<Log> logProvider,
                                     Provider<SyncUtils> syncUtilsProvider, Provider<LooperUtils> looperUtilsProvider,
                                     Provider<HandlerFactory> handlerFactoryProvider,
                                     Provider<RemoteBackupSessionFactory> remoteBackupSessionFactoryProvider,
                                     Provider<MessengerFactory> messengerFactoryProvider,
                                     Provider<PreferenceManager> preferenceManagerProvider,
                                     Provider<ApiConfigManager> apiConfigManagerProvider) {
        this.contextProvider = contextProvider;
        this.logProvider = logProvider;
        this.syncUtilsProvider = syncUtilsProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.handlerFactoryProvider = handlerFactoryProvider;
        this.remoteBackupSessionFactoryProvider = remoteBackupSessionFactoryProvider;
        this.messengerFactoryProvider = messengerFactoryProvider;
        this.preferenceManagerProvider = preferenceManagerProvider;
        this.apiConfigManagerProvider = apiConfigManagerProvider;
    }

    /**
     * Package-private, so only code in this package can build a session. The looper and flags go
     * in between the messenger factory and the preference manager, so reordering
     * LocalBackupSession's parameters must be matched here.
     */
    final LocalBackupSession create(Looper looper, int flags) {
        // Each get() runs in argument order on every call; with an unscoped binding, two sessions
        // receive separate dependency objects.
        return new LocalBackupSession(contextProvider.get(), logProvider.get(), syncUtilsProvider.get(),
                looperUtilsProvider.get(), handlerFactoryProvider.get(), remoteBackupSessionFactoryProvider.get(),
                messengerFactoryProvider.get(), looper, flags, preferenceManagerProvider.get(),
                apiConfigManagerProvider.get());
    }
}
