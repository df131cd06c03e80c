/*
 * Gathers four counts in the background and reports them together as one MMCountData to a
 * ListGuiCallback. loadCounts takes the local counts from the message manager's pending counts and
 * the cloud counts from the count handler. Any exception is stored, and the whole result is
 * dropped, so onPostExecute sends onError rather than partial data. Unlike the other tasks here,
 * it has no generated factory, so callers construct it with every dependency themselves.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * AsyncTask that loads local and cloud message and call counts
 *
 */
public class MMCountTask extends AsyncTask<Void, Void, MMCountTask.MMCountData> {

    private ListGuiCallback<MMCountData> callback;

    private final MessageManager messageManager;
    private final MMCountHandler countHandler;

    private Exception error;
    /**
     * True from onPreExecute until the end of onPostExecute; no accessor exposes it.
     */
    private boolean running;

    public MMCountTask(Log log, LooperUtils looperUtils, MessageManager messageManager,
            MMCountHandler countHandler, ListGuiCallback<MMCountData> callback) {
        super(log, looperUtils);
        this.callback = callback;
        this.messageManager = messageManager;
        this.countHandler = countHandler;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected MMCountData doInBackground(Void... params) {
        return loadCounts();
    }

    @Override
    protected void onPostExecute(MMCountData result) {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(error);
            }
        } else {
            mLog.error("MMCountTask", "callback is null");
        }
        running = false;
    }

    private MMCountData loadCounts() {
        MMCountData result = null;
        try {
            result = new MMCountData();
            result.localCall = messageManager.getPendingCount(MessageType.CALL);
            // Local messages add the pending SMS and MMS counts, while calls are counted
            // separately.
            result.localMm = messageManager.getPendingCount(MessageType.SMS)
                    + messageManager.getPendingCount(MessageType.MMS);
            MessagesCounts messagesCounts = countHandler.getMessagesCounts();
            // For example, 3 MMS and 5 SMS in the cloud give cloudMm 8.
            result.cloudMm = messagesCounts.getMms() + messagesCounts.getSms();
            result.cloudCall = messagesCounts.getCall();
        } catch (Exception ex) {
               error = ex;
               // Clearing the half-filled object ensures a failure part way through is reported as
               // onError, never as partial counts.
               result = null;
        }
        return result;
    }

    /**
     * Plain holder with public mutable fields; an int field that is never set stays 0.
     */
    public static class MMCountData {
        public int cloudMm;
        public int localMm;
        public int localCall;
        public int cloudCall;

        @Override
        public String toString() {
            return "cloud{mm: " + cloudMm + " call: " + cloudCall + "}"
                    + ", local{mm: " + localMm + ", call: " + localCall + "}";
        }
    }
}
