/*
 * Declares the operations a contacts store offers the sync layer: opening, closing and committing,
 * clearing, enumerating stored items one at a time, batched add, replace and delete of aggregated
 * items, filling a single item's fields by id, and reporting the total item count, maximum item
 * size, supported fields and whether dates are in UTC. The PID strings and the page-size key are
 * shared constants for its users.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;

import java.util.List;

/**
 * The PIDs are derived from this interface's name, e.g. ANDROID_CONTACTS_DAO_PID is
 * "com.torsavio.android.sync.glue.dao.AndroidDAO/pid" and the group one ends in "/grouppid".
 */
public interface AndroidDAO {
    public static final String ANDROID_CONTACTS_DAO_PID = AndroidDAO.class.getName() + "/pid";
    public static final String ANDROID_GROUPCONTACTS_DAO_PID = AndroidDAO.class.getName() + "/grouppid";
    /**
     * Only the key name is declared here; its value is supplied elsewhere.
     */
    public static final String PAGE_SIZE = "pageSize";

    public void add(List<AggregatedDBItem> items) throws DatabaseException;

    public void clear() throws DatabaseException;

    public void close();

    public void commit();

    public void delete(List<AggregatedDBItem> items) throws DatabaseException;

    public void fillDatabaseItemFields(DBItem item, String itemId) throws DatabaseException;

    public int getMaxItemSize();

    public AggregatedDBItem getNextDBItem() throws DatabaseException;

    public DBItem getNextDBItemUsingRawContactCursor() throws DatabaseException;

    public AggregatedDBItem getNextDBItemWithoutFields() throws DatabaseException;

    public List<DatabaseSupportedField> getSupportedFields();

    public int getTotalItems();

    public void initNativeEnum(boolean fetchFields, boolean useRawContactCursor) throws DatabaseException;

    public boolean isUsingUtcDates();

    public void open();

    public void replace(List<AggregatedDBItem> items) throws DatabaseException;

    public void updateSnapshotForTablet(String snapshot);
}
