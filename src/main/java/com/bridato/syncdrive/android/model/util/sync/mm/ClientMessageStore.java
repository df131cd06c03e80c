/*
 * Declares operations over stored messages: counting them, Android Cursor queries for all rows or
 * by server id, turning a Cursor row into a Message, inserting, clearing, looking up a message's
 * server id, and listing ids since a message within a time window.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.database.Cursor;

import com.bridato.lcc.mm.model.Message;

import java.util.List;

public interface ClientMessageStore
{
    String getServerId(Message message) throws MessageException;

    int getCount(boolean includeNewMessages) throws MessageException;

    Cursor queryAll();

    Cursor queryByServerId(String serverId);

    Message messageFromCursor(Cursor cursor) throws MessageException;

    String insertMessage(Message message) throws MessageException;

    void clear() throws MessageException;

    /**
     * Iterator over message ids.
     */
    interface MessageIdIterator
    {
    }

    List<String> getIdsSince(Message message, long timeWindow) throws MessageException;
}
