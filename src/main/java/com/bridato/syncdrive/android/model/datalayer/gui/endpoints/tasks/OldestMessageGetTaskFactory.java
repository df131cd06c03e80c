/*
 * Builds OldestMessageGetTask instances: each create call draws a log, a looper helper and a
 * server message store from the injected providers, and passes the caller's callback through.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates message get task
 * 
 */
public class OldestMessageGetTaskFactory {
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<ServerMessageStore> messageStoreProvider;

    @Inject
    public OldestMessageGetTaskFactory(final Provider<Log> logProvider,
                                   final Provider<LooperUtils> looperUtilsProvider,
                                   final Provider<ServerMessageStore> messageStoreProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.messageStoreProvider = messageStoreProvider;
    }

    /**
     * A null callback is accepted; the task then logs an error in onPostExecute rather than
     * delivering a result.
     */
    public final OldestMessageGetTask create(GuiCallback<Message> responseCallback) {
        return new OldestMessageGetTask(logProvider.get(), looperUtilsProvider.get(), messageStoreProvider.get(), responseCallback);
    }
}
