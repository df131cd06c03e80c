/*
 * Builds MessageStatsTask instances: each create call draws a log, a looper helper and a server
 * message store from the injected providers, then passes the caller's query array and callback to
 * the task constructor, which clones a non-null array before keeping it.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates message stats task
 * 
 */
public class MessageStatsTaskFactory {
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<ServerMessageStore> messageStoreProvider;

    @Inject
    public MessageStatsTaskFactory(final Provider<Log> logProvider,
                                   final Provider<LooperUtils> looperUtilsProvider,
                                   final Provider<ServerMessageStore> messageStoreProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.messageStoreProvider = messageStoreProvider;
    }

    /**
     * Each call asks every provider again, so two tasks share a message store only when the
     * provider hands back the same instance.
     */
    public final MessageStatsTask create(String[] aQuery, GuiCallback<MessagesStats> cb) {
        return new MessageStatsTask(logProvider.get(), looperUtilsProvider.get(), messageStoreProvider.get(), aQuery, cb);
    }
}
