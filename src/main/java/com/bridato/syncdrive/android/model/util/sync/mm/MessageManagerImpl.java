package com.bridato.syncdrive.android.model.util.sync.mm;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestorePauseHandler;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The message backup and restore over the handset's stores (one per {@link MessageType}), the
 * server's message store and, per type, the store of the client/server id pairs.
 * <p>
 * Backup: the handset's messages whose client id has no pair yet are imported in pages of the
 * type's import page size; each id the server answers is kept as a pair. Restore: the server's
 * messages of the types (since a date, newest first) are written to the handset unless a pair or
 * a matching handset message shows they are there already; their attachments are downloaded first.
 * Both run in the returned FutureTask; a cancel (interrupt) ends them with a CancellationException
 * between two messages. Client ids are kept without the type letter the stores put before the ids
 * they insert ("s12" is kept as "12", the handset row id).
 */
@Singleton
public class MessageManagerImpl implements MessageManager {

    private static final String TAG = "MessageManagerImpl";

    private final Map<MessageType, MessageTypeParameters> parameters;

    private final ServerMessageStore serverMessageStore;

    private final Log log;

    @Inject
    public MessageManagerImpl(Map<MessageType, MessageTypeParameters> parameters,
            ServerMessageStore serverMessageStore, Log log) {
        this.parameters = parameters;
        this.serverMessageStore = serverMessageStore;
        this.log = log;
    }

    /**
     * Whether at least one message of the type has been backed up (has a client/server pair).
     */
    @Override
    public final boolean isBackedUp(MessageType type) throws MessageException {
        return !getBackedUpClientIds(type).isEmpty();
    }

    /**
     * Whether the handset holds messages of the type (restored or its own).
     */
    @Override
    public final boolean isRestored(MessageType type) throws MessageException {
        return 0 < parametersOf(type).getClientMessageStore().getCount(true);
    }

    /**
     * The handset's messages of the type that have not been backed up yet.
     */
    @Override
    public final int getPendingCount(MessageType type) throws MessageException {
        Cursor cursor = parametersOf(type).getClientMessageStore()
                .queryByServerId(toSqlList(getBackedUpClientIds(type)));
        if (cursor == null) {
            throw new MessageException("No cursor for the pending " + type + " messages");
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The listener hears the counts backed up so far as (call logs, messages), the two counts the
     * backup's caller keeps apart; the task answers whether every pending message was imported.
     */
    @Override
    public final FutureTask<Boolean> startBackup(final MessageBackupListener listener,
            final boolean allowMobileData, final List<MessageType> messageTypes, final String txid) {
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return runBackup(listener, allowMobileData, messageTypes, txid);
            }
        });
    }

    /**
     * The planned total is assetCount, or, where that is 0, avgAssetSize (the call log restore
     * passes its count there).
     */
    @Override
    public final FutureTask<Boolean> startRestore(MessageRestoreListener listener, boolean allowMobileData,
            List<MessageType> messageTypes, String txid, int avgAssetSize, int assetCount, Date sinceDate) {
        RestorePauseable pauseable = new RestorePauseable(listener, allowMobileData, messageTypes, txid,
                0 != assetCount ? assetCount : avgAssetSize, sinceDate);
        final RestoreCallable callable = new RestoreCallable(this, pauseable);
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return (Boolean) callable.call();
            }
        });
    }

    /**
     * Reports the message a restore waits to download before its next attempt.
     */
    final void sendMessageDetailsWithPause(Message message) throws MessageException {
        if (message == null) {
            throw new MessageException("No message in restore");
        }
        log.verboseFormat(TAG, "restore waits before the next attempt for message %s (%s)", message.getId(),
                message.getType());
    }

    private boolean runBackup(MessageBackupListener listener, boolean allowMobileData, List<MessageType> messageTypes,
            String txid) throws MessageException {
        listener.onBackupStarted();
        int calls = 0;
        int messages = 0;
        boolean complete = true;
        for (MessageType type : messageTypes) {
            MessageTypeParameters typeParameters = parametersOf(type);
            ClientMessageStore clientStore = typeParameters.getClientMessageStore();
            MessageStateStore stateStore = typeParameters.getMessageStateStore();
            Cursor cursor = clientStore.queryByServerId(toSqlList(getBackedUpClientIds(type)));
            if (cursor == null) {
                throw new MessageException("No cursor for the pending " + type + " messages");
            }
            try {
                int pageSize = Math.max(1, typeParameters.getImportPageSize());
                List<Message> page = new ArrayList<Message>();
                boolean more = cursor.moveToFirst();
                while (more) {
                    checkCancelled();
                    page.add(clientStore.messageFromCursor(cursor));
                    more = cursor.moveToNext();
                    if (page.size() == pageSize || (!more && !page.isEmpty())) {
                        int pending = page.size();
                        String[] serverIds = serverMessageStore.uploadAttachments(page, null, allowMobileData, txid);
                        // The store drops a message whose attachment failed; the ids follow the
                        // messages left in the page.
                        ArrayList<MessageState> states = new ArrayList<MessageState>();
                        for (int i = 0; serverIds != null && i < serverIds.length && i < page.size(); i++) {
                            if (serverIds[i] != null) {
                                states.add(new MessageState(page.get(i).getId(), serverIds[i]));
                            }
                        }
                        stateStore.insertAll(states);
                        complete &= states.size() == pending;
                        if (MessageType.CALL == type) {
                            calls += states.size();
                        } else {
                            messages += states.size();
                        }
                        page.clear();
                        listener.onBackupProgress(calls, messages);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        listener.onBackupComplete(calls, messages);
        return complete;
    }

    private List<String> getBackedUpClientIds(MessageType type) {
        List<String> ids = new ArrayList<String>();
        Cursor cursor = parametersOf(type).getMessageStateStore().queryClientIds();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(0)) {
                        ids.add(cursor.getString(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    private MessageTypeParameters parametersOf(MessageType type) {
        MessageTypeParameters typeParameters = parameters.get(type);
        if (typeParameters == null) {
            throw new IllegalArgumentException("No message store for " + type);
        }
        return typeParameters;
    }

    /**
     * "('1','2')", the form the stores append to "_id NOT IN"; empty for no ids.
     */
    private static String toSqlList(List<String> ids) {
        if (ids.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(DatabaseUtils.sqlEscapeString(ids.get(i)));
        }
        return sb.append(')').toString();
    }

    /**
     * The handset row id of a client id a store answered ("s12" gives "12").
     */
    private static String toRowId(String clientId) {
        return clientId == null ? null : clientId.replaceFirst("^[a-z]", "");
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * One restore: its listener, its choices, and its pause state. Nothing in the app holds a
     * restore, so it reads as not paused; a cancel is an interrupt of the restoring thread.
     */
    final class RestorePauseable implements RestorePauseHandler, CancelHandler {

        final MessageManagerImpl messageManager = MessageManagerImpl.this;

        /**
         * The message being restored (index 0), for the pause report.
         */
        final Message[] messages = new Message[1];

        private final MessageRestoreListener listener;
        private final boolean allowMobileData;
        private final List<MessageType> messageTypes;
        private final String txid;
        private final int plannedTotal;
        private final Date sinceDate;
        private final Object pauseState = new Object();

        RestorePauseable(MessageRestoreListener listener, boolean allowMobileData, List<MessageType> messageTypes,
                String txid, int plannedTotal, Date sinceDate) {
            this.listener = listener;
            this.allowMobileData = allowMobileData;
            this.messageTypes = messageTypes;
            this.txid = txid;
            this.plannedTotal = plannedTotal;
            this.sinceDate = sinceDate;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public void pause() {
            listener.onRestorePaused();
        }

        @Override
        public Object getPauseState() {
            return pauseState;
        }

        @Override
        public boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }

        Boolean runRestore() throws MessageException {
            listener.onRestoreStarted();
            listener.onRestoreTotal(plannedTotal);
            Producer producer = new Producer(this);
            ServerMessageStore.MessageIterator iterator = serverMessageStore.openIterator(
                    new ProducerPauseListener(producer), allowMobileData, sinceDate, messageTypes, txid, this,
                    RestoreOrder.NEWEST_FIRST);
            int done = 0;
            Date first = null;
            Date last = null;
            while (iterator.hasNext()) {
                checkCancelled();
                Message message = iterator.next(this);
                if (message == null) {
                    continue;
                }
                messages[0] = message;
                restoreMessage(message);
                done++;
                Date date = MessageDirection.OUT.toString().equalsIgnoreCase(message.getDirection())
                        ? message.getSent() : message.getReceived();
                if (date != null) {
                    first = first == null || date.before(first) ? date : first;
                    last = last == null || date.after(last) ? date : last;
                }
                listener.onRestoreProgress(Math.max(0, plannedTotal - done), Math.max(plannedTotal, done), done, 1);
            }
            listener.onRestoreDates(first, last, sinceDate);
            listener.onRestoreComplete();
            return Boolean.TRUE;
        }

        private void restoreMessage(Message message) throws MessageException {
            MessageType type = MessageType.valueOf(message.getType().toUpperCase());
            MessageTypeParameters typeParameters = parametersOf(type);
            MessageStateStore stateStore = typeParameters.getMessageStateStore();
            ClientMessageStore clientStore = typeParameters.getClientMessageStore();
            List<String> matches = clientStore.getIdsSince(message, 0L);
            String clientId;
            if (matches != null && !matches.isEmpty()) {
                if (stateStore.findByServerId(message.getId()) != null) {
                    return;
                }
                clientId = matches.get(0);
            } else {
                if (!serverMessageStore.downloadAttachments(message, this, new ProducerPauseListener(new Producer(this)),
                        allowMobileData, txid, this)) {
                    throw new CancellationException();
                }
                clientId = clientStore.insertMessage(message);
            }
            stateStore.insert(new MessageState(toRowId(clientId), message.getId()));
        }

        /**
         * Hands the server's messages to the restore; its pause listener reports the message
         * waiting.
         */
        final class Producer {

            final RestorePauseable restorePauseable;

            Producer(RestorePauseable restorePauseable) {
                this.restorePauseable = restorePauseable;
            }
        }
    }
}
