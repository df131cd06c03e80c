package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * Responsible for
 * <ul>
 * <li>Fetching message stats from server.</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
@AutoFactory
public class MessageStatsTask extends AsyncTask {

    private final ServerMessageStore messageStore;
    private final GuiCallback<MessagesStats> callback;
    private final String[] queries;
    private Exception exception;
    private boolean running;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadStats();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread after loadStats. A null stats object goes to onError with whatever
        // loadStats stored. A missing callback is only logged.
        MessagesStats templateResult = (MessagesStats) result;

        if (callback != null) {
            if (templateResult != null) {
                callback.onResult(templateResult);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.error("MessageStatsTask", "callback is null");
        }

        running = false;
    }

    /**
     * Default constructor.
     * 
     * @param log          Instance of {@link Log} to report issues.
     * @param looperUtils  Instance of {@link LooperUtils} to work with UI thread.
     * @param messageStore Server message store to read the stats from.
     * @param aQuery       Queries passed to the message store, copied if not null.
     * @param cb           Callback for the result.
     */
    public MessageStatsTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided ServerMessageStore messageStore, String[] aQuery,
            GuiCallback<MessagesStats> cb) {
        super(log, looperUtils);
        this.messageStore = messageStore;
        this.callback = cb;
        // The array is read later on the worker thread, so a private copy keeps later changes by
        // the caller out of the query. Null is passed on to getMessagesStats unchanged.
        if (aQuery != null) {
            this.queries = aQuery.clone();
        } else {
            this.queries = null;
        }
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    /**
     * Returns whatever the store returns. Any exception, runtime ones included, is kept in
     * exception instead of leaving the worker thread.
     */
    private MessagesStats loadStats() {
        MessagesStats messagesStats = null;
        try {
            messagesStats = messageStore.getMessagesStats(this.queries);
        } catch (Exception aE) {
            exception = aE;
        }
        return messagesStats;
    }
}
