/*
 * Declares the server side of message sync. It opens an iterator over server messages filtered by
 * date and type in a chosen order, uploads and downloads message attachments, deletes messages by
 * id, and reads message counts and stats. Most operations also take a pause listener, a test flag
 * and a guid, and all of them report failures as MessageException.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestorePauseHandler;

import java.util.Date;
import java.util.List;

public interface ServerMessageStore {

    MessageIterator openIterator(
            PauseListener listener, boolean test, Date date, List<MessageType> types, String guid,
            RestorePauseHandler restorePauseHandler, RestoreOrder order)
            throws MessageException;

    String[] uploadAttachments(List<Message> messages, PauseListener pauseListener, boolean test,
                               String guid) throws MessageException;

    void deleteMessages(List<String> messageIds, PauseListener pauseListener, boolean test,
                       String guid) throws MessageException;

    boolean downloadAttachments(Message message, CancelHandler cancelHandler, PauseListener listener,
                                      boolean test, String guid,
                                      RestorePauseHandler restorePauseHandler)
                                throws MessageException;

    MessagesCounts getMessagesCounts() throws MessageException;

    MessagesStats getMessagesStats(String[] ids) throws MessageException;

    /**
     * Callers check hasNext before each next. next receives a cancel handler, which
     * ServerMessageStoreImpl checks before fetching.
     */
    interface MessageIterator {

        Message next(CancelHandler cancelHandler) throws MessageException;

        boolean hasNext() throws MessageException;
    }

    interface PauseListener {

        void onPause();
    }
}
