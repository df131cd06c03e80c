package com.bridato.syncdrive.android.model.util.sync.mm;

import android.database.Cursor;

import com.bridato.lcc.mm.model.Message;

import java.util.List;

/**
 * Local message store. Every data method may throw MessageException except the two cursor queries.
 */
public interface ClientMessageStore
{
    String getServerId(Message message) throws MessageException;

    int getCount(boolean paramBoolean) throws MessageException;

    Cursor queryAll();

    Cursor queryByServerId(String paramString);

    Message messageFromCursor(Cursor paramCursor) throws MessageException;

    String insertMessage(Message paramMessage) throws MessageException;

    void clear() throws MessageException;

    /**
     * Iterator over message ids.
     */
    interface MessageIdIterator
    {
    }

    List<String> getIdsSince(Message paramMessage, long paramLong) throws MessageException;
}
