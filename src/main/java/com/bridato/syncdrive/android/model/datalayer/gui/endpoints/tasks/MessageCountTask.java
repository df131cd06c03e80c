/*
 * Fetches message counts from the server message store in the background and passes them to a
 * GuiCallback. queryCounts replaces any negative count with its absolute value, and on failure it
 * stores the exception and returns null. onPostExecute logs the SMS and MMS counts before calling
 * onResult, or calls onError with the stored exception. isRunning reports whether the task is
 * between onPreExecute and the end of onPostExecute.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

@AutoFactory
public class MessageCountTask extends AsyncTask<Void, Void, MessagesCounts> {
    private final ServerMessageStore messageStore;
    private final GuiCallback<MessagesCounts> callback;
    private Exception error;
    private boolean running;

    public MessageCountTask(@Provided Log log, @Provided LooperUtils looperUtils,
            @Provided ServerMessageStore messageStore,
            GuiCallback<MessagesCounts> callback) {
        super(log, looperUtils);
        this.messageStore = messageStore;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected MessagesCounts doInBackground(Void... params) {
        return queryCounts();
    }

    @Override
    protected void onPostExecute(MessagesCounts result) {
        if (callback != null) {
            if (result != null) {
                // Only the SMS and MMS counts are logged; call and total counts are not.
                mLog.verboseFormat("MessageCountTask", "smsCount: %d; mmsCount: %d",
                        result.getSms(), result.getMms());
                callback.onResult(result);
            } else {
                callback.onError(error);
            }
        } else {
            mLog.error("MessageCountTask", "callback is null");
        }
        running = false;
    }

    /**
     * The result starts at all zeros. If the store throws, the result is null and onError is
     * used. If the store returns null, the following set calls fail, the result
     * is null, and onError is used.
     */
    private MessagesCounts queryCounts() {
        // This zeroed object never reaches the callback: the store's object replaces it, or the
        // catch sets the result to null.
        MessagesCounts result = new MessagesCounts();
        result.setCall(0);
        result.setMms(0);
        result.setSms(0);
        result.setTotal(0);
        try {
            result = messageStore.getMessagesCounts();
            // A negative count becomes positive, for example -4 becomes 4; under Math.abs, the
            // smallest value of the type stays negative.
            result.setCall(Math.abs(result.getCall()));
            result.setMms(Math.abs(result.getMms()));
            result.setSms(Math.abs(result.getSms()));
            result.setTotal(Math.abs(result.getTotal()));
        } catch (Exception ex) {
            error = ex;
            result = null;
        }
        return result;
    }

    /**
     * Read from the thread that calls it; the flag is written only in onPreExecute and
     * onPostExecute.
     */
    public final boolean isRunning() {
        return running;
    }
}
