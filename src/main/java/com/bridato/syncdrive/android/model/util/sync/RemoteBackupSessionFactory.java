/*
 * Builds RemoteBackupSession instances, pulling a MessageUtils and a Log from their providers on
 * each create call; the caller gives the messenger and session type.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.os.Messenger;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.MessageUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class RemoteBackupSessionFactory {
    private final Provider<MessageUtils> messageUtilsProvider;
    private final Provider<Log> logProvider;

    @Inject
    public RemoteBackupSessionFactory(Provider<MessageUtils> messageUtilsProvider, Provider<Log> logProvider) {
        this.messageUtilsProvider = messageUtilsProvider;
        this.logProvider = logProvider;
    }

    /**
     * Passes the arguments in the constructor's order: the two provided values first, then the
     * messenger and the type.
     */
    public final RemoteBackupSession create(final Messenger messenger, int type) {
        return new RemoteBackupSession(messageUtilsProvider.get(), logProvider.get(), messenger, type);
    }
}
