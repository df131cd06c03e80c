/*
 * Declares storage for message states, each pairing a client id with a server id. It covers single
 * and bulk inserts, lookups by either id, deletion, clearing, a raw cursor of client ids, and
 * closing.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public interface MessageStateStore {

    void delete(MessageState messageState) throws MessageException;

    List<MessageState> findAllExcept(String clientIds);

    void clear() throws MessageException;

    boolean insert(MessageState messageState) throws MessageException;

    MessageState findByClientId(String clientId) throws MessageException;

    MessageState findByServerId(String serverId) throws MessageException;

    void insertAll(ArrayList<MessageState> messages) throws MessageException;

    Cursor queryClientIds();

    void close();

    public interface MessageStateIterator {
    }
}
