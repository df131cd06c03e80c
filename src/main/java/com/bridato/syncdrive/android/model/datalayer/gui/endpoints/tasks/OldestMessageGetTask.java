/*
 * Searches the server message store, oldest first and off the main thread, for the first entry
 * typed SMS or MMS. findOldestMessage opens an iterator, skips null entries and entries of any
 * other type, and stops at the first match. onPostExecute sends that message to onResult, or the
 * stored exception to onError when none was found. With a null callback the outcome is only logged
 * as an error.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.bridato.syncdrive.android.model.util.sync.mm.RestoreOrder;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.UUID;

/**
 * Finds and returns the oldest SMS or MMS message on the server
 * <ul>
 * <li>Fetching oldest {@link Message}</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
@AutoFactory
public class OldestMessageGetTask extends AsyncTask {

    private final ServerMessageStore messageStore;
    private final GuiCallback<Message> callback;
    /**
     * Holds a MessageException thrown while opening or walking the iterator; it stays null when
     * the store simply has no SMS or MMS, so onError can receive null.
     */
    private Exception exception;
    /**
     * Set true in onPreExecute and back to false at the end of onPostExecute.
     */
    private boolean running;

    @Override
    protected Object doInBackground(Object[] params) {
        return findOldestMessage();
    }

    @Override
    protected void onPostExecute(Object result) {
        Message templateResult = (Message) result;

        if (callback != null) {
            if (templateResult != null) {
                callback.onResult(templateResult);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.error("OldestMessageGetTask", "callback is null");
        }

        running = false;
    }

    /**
     * Default constructor.
     * 
     * @param log Instance of {@link Log} to report issues.
     * @param looperUtils Instance of {@link LooperUtils} to work with UI thread.
     * @param messageStore Server message store to iterate.
     * @param responseCallback Callback for the result.
     */
    public OldestMessageGetTask(@Provided Log log, @Provided LooperUtils looperUtils,
                                @Provided ServerMessageStore messageStore, GuiCallback<Message> responseCallback) {
        super(log, looperUtils);
        this.messageStore = messageStore;
        this.callback = responseCallback;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    private Message findOldestMessage() {
        mLog.verboseFormat("OldestMessageGetTask", "searchForOldestMessage");
        Message result = null;
        // A new random UUID string is made for every search and passed to openIterator, so each
        // search uses its own identifier.
        final String uuidString = UUID.randomUUID().toString();
        try {
            ServerMessageStore.MessageIterator iterator =
                    this.messageStore.openIterator(null, true, null, null, uuidString, null, RestoreOrder.OLDEST_FIRST);
            while (iterator.hasNext()) {
                Message msg = iterator.next(null);
                String type = msg != null ? msg.getType() : null;
                // Compares the type string with the string forms of MessageType.SMS and
                // MessageType.MMS. Example: an iterator yielding null, an entry of another type,
                // then an SMS logs "not message" twice and returns the SMS.
                boolean isSmsMms = msg != null ? MessageType.SMS.toString().equals(type)
                        || MessageType.MMS.toString().equals(type) : false;
                if (isSmsMms) {
                    mLog.verboseFormat("OldestMessageGetTask", "searchForOldestMessage found sent: %s; received: %s", msg
                            .getSent(), msg.getReceived());
                    result = msg;
                    // Stopping at the first match returns the oldest SMS or MMS without reading
                    // the rest of the iterator.
                    break;
                }
                mLog.verboseFormat("OldestMessageGetTask", "searchForOldestMessage: not message");
            }
        } catch (MessageException e) {
            // The result stays null on failure, so onPostExecute reports this exception through
            // onError.
            exception = e;
            mLog.verboseFormat("OldestMessageGetTask", "searchForOldestMessage exception: %s", e.toString());
        }
        return result;
    }
}
