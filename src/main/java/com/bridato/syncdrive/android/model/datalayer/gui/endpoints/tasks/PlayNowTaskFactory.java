/*
 * Builds PlayNowTask instances, taking a fresh log and looper helper from their providers on each
 * create call. The PlayNowHandler provider itself is passed on, so the handler is obtained when
 * the task runs rather than when it is created.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates play now tasks.
 */
public class PlayNowTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<PlayNowHandler> handlerProvider;

    @Inject
    public PlayNowTaskFactory(final Provider<Log> logProvider,
                               final Provider<LooperUtils> looperUtilsProvider,
                               final Provider<PlayNowHandler> handlerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.handlerProvider = handlerProvider;
    }

    /**
     * aRequestType selects the operation in doInBackground; values outside 1 to 15 are only logged
     * as unsupported.
     */
    public final PlayNowTask create(final GuiCallback<Object> cb, final int aRequestType) {
        return new PlayNowTask(logProvider.get(),
                looperUtilsProvider.get(), handlerProvider, cb, aRequestType);
    }
}
