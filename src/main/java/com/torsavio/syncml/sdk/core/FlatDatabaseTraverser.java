/*
 * Walks two local stores as one flat stream, all group records first and then all vCard records.
 * On a slow sync it reads every record; otherwise it reads only the modified ones. Every public
 * entry point reaches ensureInitialized first, through the getters or directly, which builds the
 * enumerations and the status buffer on first use. Items the server sends are routed to the group
 * or vCard list by media type, and batches go to each list's DAO operation after the loop.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.ItemList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

class FlatDatabaseTraverser implements DatabaseTraverser
{
    /**
     * Hold the lists returned by the last applyOperation for groups and vCards. Both are reset to
     * null at the start of each call.
     */
    List<AggregatedDBItem> groupResults;
    List<AggregatedDBItem> vcardResults;
    private ByteArrayOutputStream statusBuffer;
    /**
     * Set by rewind; while it is set, nextRecord returns currentItem again without advancing.
     */
    private boolean rewound;
    private AggregatedDBItem currentItem;
    private ItemList vcardItems;
    private ItemList groupItems;
    private DatabaseEnumeration vcardEnumeration;
    private DatabaseEnumeration groupEnumeration;
    /**
     * Starts true, and turns false for good once the group enumeration runs dry or there is no
     * group database.
     */
    private boolean readingGroups;
    private final SyncDatabase database;
    /**
     * Passed to ItemList.items so that both enumerations see the same filtered set.
     */
    private String filterKey;

    public FlatDatabaseTraverser(SyncDatabase database, String filterKey)
    {
        this.readingGroups = true;
        this.database = database;
        this.filterKey = filterKey;
    }

    /**
     * Latches the switch from groups to vCards here, so nextRecord must come after a hasMore call
     * to read from the right enumeration. A pending rewind counts as more, because the current
     * item will be returned again.
     */
    public final boolean hasMore() throws DatabaseException,
            OperationCancelledException
    {
        ensureInitialized();

        if (readingGroups)
        {
            readingGroups = groupEnumeration.hasMoreElements();
        }

        return readingGroups || rewound || vcardEnumeration.hasMoreElements();
    }

    public final AggregatedDBItem nextRecord() throws DatabaseException,
            OperationCancelledException
    {
        ensureInitialized();

        // After a rewind, skipping the fetch hands back the same item. The flag is then cleared,
        // so only one step back is possible.
        if (!rewound)
        {
                try
                {
                    if (readingGroups)
                    {
                        currentItem = groupEnumeration.nextElement();
                    }
                    else
                    {
                        currentItem = vcardEnumeration.nextElement();
                    }
                }
                catch (Exception exception)
                {
                    // currentItem keeps its previous value
                }
        }

        rewound = false;

        return currentItem;
    }

    /**
     * Calling it twice without a nextRecord in between throws IllegalStateException.
     */
    public final void rewind()
    {
        if (rewound)
        {
            throw new IllegalStateException(
                    "rewindToPreviousRecord is called twice");
        }

        rewound = true;
    }

    /**
     * Safe to call repeatedly: each list is built only while still null. The group-database check
     * runs on every call.
     */
    private void ensureInitialized() throws DatabaseException
    {
        if (statusBuffer == null)
        {
            statusBuffer = new ByteArrayOutputStream();
        }

        if (database.getGroupDatabase() == null)
        {
            readingGroups = false;
        }

        if (groupItems == null && database.getGroupDatabase() != null)
        {
            // A slow sync takes all records, and a normal sync takes only the modified ones.
            groupItems = database.isSlowSync() ? database.getGroupDatabase()
                    .getRecords() : database.getGroupDatabase().getModifiedRecords();
            groupEnumeration = groupItems.items(filterKey);
        }

        if (vcardItems == null)
        {
            vcardItems = database.isSlowSync() ? database.getContactDatabase()
                    .getRecords() : database.getContactDatabase().getModifiedRecords();
            vcardEnumeration = vcardItems.items(filterKey);
            // Clears any rewind made before the vCard list existed.
            rewound = false;
        }
    }

    private ItemList getVcardItems() throws DatabaseException
    {
        ensureInitialized();

        return vcardItems;
    }

    private ItemList getGroupItems() throws DatabaseException
    {
        ensureInitialized();

        return groupItems;
    }

    /**
     * Commits only the contact store's snapshot and passes the slow-sync flag.
     */
    public final void commitSnapshot()
    {
        database.getContactDatabase().commitSnapshot(database.isSlowSync());
    }

    /**
     * A null callref is ignored.
     */
    public final void saveStatus(String callref)
    {
        if (callref != null)
        {
            // The buffer exists only after ensureInitialized has run, so this throws if no other
            // traverser method has been called yet.
            if (statusBuffer == null)
            {
                throw new IllegalStateException("status hashtable is null");
            }

            try
            {
                DataOutputStream dataOutputStream = new DataOutputStream(
                        statusBuffer);
                // Each callref is appended in writeUTF form, as a length prefix followed by
                // modified UTF-8, so the buffer holds a sequence of them.
                dataOutputStream.writeUTF(callref);
            }
            catch (IOException ioexception)
            {
                throw new RuntimeException("Failed to save status: " + ioexception);
            }
        }
    }

    public final AggregatedDBItem createItem(String luid, byte[] content, String mediaType, String recipient) throws DatabaseException
    {
        AggregatedDBItem items = null;

        // Only the group media type goes to the group list; every other type, vCard or not, is
        // created in the vCard list.
        if (mediaType.equals("text/x-f1-mobilecontactgroup"))
        {
            items = this.getGroupItems().create(luid, content, mediaType, recipient);
        }
        else
        {
            items = this.getVcardItems().create(luid, content, mediaType, recipient);
        }

        return items;

    }

    public final void addItems(List<AggregatedDBItem> items) throws DatabaseException
    {
        applyOperation(items, 1);
    }


    public final void replaceItems(List<AggregatedDBItem> items) throws DatabaseException
    {
        applyOperation(items, 2);
    }

    public final void deleteItems(List<AggregatedDBItem> items) throws DatabaseException
    {
        applyOperation(items, 3);
    }

    /**
     * Command 1 is add, 2 is replace and 3 is delete. The same number is passed on to
     * performDAOOperation. Items whose type is neither group nor vCard are skipped.
     */
    private void applyOperation(List<AggregatedDBItem> items, int command) throws DatabaseException
    {
        this.groupResults = null;
        this.vcardResults = null;

        for (AggregatedDBItem dbItem : items)
        {
            switch (command)
            {
                case 1:
                    if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup"))
                    {
                        // Each matching item replaces the stored list with the one returned for
                        // it, so the batch below gets the list from the last group item.
                        this.groupResults = this.getGroupItems().add(dbItem);
                    }
                    else if (dbItem.getContentType().equals("text/x-vcard"))
                    {
                        this.vcardResults = this.getVcardItems().add(dbItem);
                    }
                    break;
                case 2:
                    if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup"))
                    {
                        this.groupResults = this.getGroupItems().replace(dbItem);
                    }
                    else if (dbItem.getContentType().equals("text/x-vcard"))
                    {
                        this.vcardResults = this.getVcardItems().replace(dbItem);
                    }
                    break;
                case 3:
                    if (dbItem.getContentType().equals("text/x-f1-mobilecontactgroup"))
                    {
                        this.groupResults = this.getGroupItems().delete(dbItem);
                    }
                    else if (dbItem.getContentType().equals("text/x-vcard"))
                    {
                        this.vcardResults = this.getVcardItems().delete(dbItem);
                    }
                    break;
            }
        }
        // A null or empty list means no batch call, so a run with no items of a type makes no DAO
        // call for it. Groups are handled before vCards.
        if (this.groupResults != null && !this.groupResults.isEmpty())
        {
            this.getGroupItems().performDAOOperation(this.groupResults, command, "text/x-f1-mobilecontactgroup");
        }
        if (this.vcardResults != null && !this.vcardResults.isEmpty())
        {
            this.getVcardItems().performDAOOperation(this.vcardResults, command, "text/x-vcard");
        }
    }


    /**
     * Only the vCard list's snapshot is updated with the new token.
     */
    public final void updateSnapshot(String token) throws DatabaseException
    {
        this.getVcardItems().updateSnapshotForTablet(token);
    }


}
