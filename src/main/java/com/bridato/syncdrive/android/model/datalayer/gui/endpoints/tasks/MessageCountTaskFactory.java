/*
 * Builds MessageCountTask objects from injected providers. The providers are held unresolved, and
 * each create call asks them for the log, looper helper and server message store at that moment.
 * It then adds the callback passed in by the caller.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class MessageCountTaskFactory {
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<ServerMessageStore> serverMessageStoreProvider;

    @Inject
    public MessageCountTaskFactory(
            Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider
            , Provider<ServerMessageStore> serverMessageStoreProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.serverMessageStoreProvider = serverMessageStoreProvider;
    }
    /**
     * The callback may be null; the task then logs an error instead of reporting counts.
     */
    public final MessageCountTask create(GuiCallback<MessagesCounts> callback) {
        return new MessageCountTask(
                logProvider.get(), looperUtilsProvider.get(), serverMessageStoreProvider.get(), callback
        );
    }
}
