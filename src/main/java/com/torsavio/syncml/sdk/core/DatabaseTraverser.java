/*
 * Lets the sync core walk the local records one at a time, with a single step back through rewind.
 * It also applies the server's adds, replaces and deletes in batches. It records status call
 * references and updates or commits the change snapshot.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.List;

interface DatabaseTraverser
{
    AggregatedDBItem nextRecord() throws DatabaseException, OperationCancelledException;
    AggregatedDBItem createItem(String luid, byte[] content, String mediaType, String recipient) throws DatabaseException;
    void saveStatus(String callref);
    boolean hasMore() throws DatabaseException, OperationCancelledException;
    void commitSnapshot();
    void addItems(List<AggregatedDBItem> items) throws DatabaseException;
    void replaceItems(List<AggregatedDBItem> items) throws DatabaseException;
    void deleteItems(List<AggregatedDBItem> items) throws DatabaseException;
    void updateSnapshot(String newToken) throws DatabaseException;
    /**
     * Makes the next nextRecord return the same record again.
     */
    void rewind();
}
