/*
 * Collects contact and contact-group items into two separate lists as the sync engine adds,
 * replaces or deletes them, and later sends one of those lists to the DAO as a single batch. add,
 * replace and delete only sort the item by content type, "text/x-vcard" into contacts and
 * "text/x-f1-mobilecontactgroup" into groups, and return that growing list. performDAOOperation
 * then passes a list to dao.add, replace or delete according to the operation code and clears the
 * list for the given content type. items() restarts the DAO's native enumeration before handing
 * back the enumeration given to the constructor.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.ItemList;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregated db item list for contacts and contact groups.
 */
public class AggregatedDBItemListImpl implements ItemList {

    private AndroidDAO dao;
    private DatabaseEnumeration databaseEnumeration;
    /**
     * These lists are the objects handed back by add, replace and delete, so a caller holding one
     * sees later additions and the clearing done after each batch.
     */
    List<AggregatedDBItem> groups = new ArrayList<AggregatedDBItem>();
    List<AggregatedDBItem> contacts = new ArrayList<AggregatedDBItem>();

    public AggregatedDBItemListImpl(AndroidDAO dao, DatabaseEnumeration enumeration) {
        this.dao = dao;
        databaseEnumeration = enumeration;
    }

    @Override
    public AggregatedDBItem create(String luid, byte[] binValue, String type, String id) throws DatabaseException {
        AggregatedDBItem dbItem = new AndroidAggregatedDBItem();
        if (null != type) {
            dbItem.setContentType(type);
        }
        // The content type is set first because setBinaryValue picks the decoder from the item's
        // content type.
        if (null != binValue) {
            dbItem.setBinaryValue(binValue);
        }
        if (null != luid) {
            dbItem.setLUID(luid);
        }
        return dbItem;
    }

    // returns an enumeration that will lazily cursor thru its returned objects
    @Override
    public DatabaseEnumeration items(final String type) throws DatabaseException {
        // The type argument is not consulted; every call restarts the DAO cursor and returns the
        // same enumeration object.
        dao.initNativeEnum(true, false);
        return databaseEnumeration;
    }

    @Override
    public List<AggregatedDBItem> add(AggregatedDBItem dbItem) throws DatabaseException {

        return extractGroupFromContact(dbItem);
    }

    // 1 = add, 2 = replace, 3 = delete
    private void doAppropriateOperation(List<AggregatedDBItem> items, int adOperation, String contentType) throws DatabaseException {
        // An empty list skips the DAO call, but the matching list is still cleared below.
        if (!items.isEmpty()) {
            switch (adOperation) {
            case 1:
                dao.add(items);
                break;
            case 2:
                dao.replace(items);
                break;
            case 3:
                dao.delete(items);
                break;
            // Codes other than 1, 2 and 3 reach the DAO with nothing, yet the list is still
            // cleared.
            default:
                break;
            }
        }
        // Clearing after every batch makes the next add, replace or delete start a fresh batch; a
        // content type matching neither constant leaves both lists as they are.
        clearAfterBatchOperation(contentType);
    }

    private void clearAfterBatchOperation(String type) {
        if (type.equals("text/x-vcard")) {
            contacts.clear();
        }

        if (type.equals("text/x-f1-mobilecontactgroup")) {
            groups.clear();
        }
    }

    private boolean isTypeGroup(AggregatedDBItem dbItem) {
        return dbItem.getContentType().equals("text/x-f1-mobilecontactgroup");
    }

    private boolean isTypeContact(AggregatedDBItem dbItem) {
        return dbItem.getContentType().equals("text/x-vcard");

    }

    @Override
    public List<AggregatedDBItem> replace(AggregatedDBItem dbItem) throws DatabaseException {

        // A null item gives null instead of a batch list.
        if (null != dbItem) {
            return extractGroupFromContact(dbItem);
        }
        return null;

    }

    @Override
    public void performDAOOperation(List<AggregatedDBItem> items, int adOperation, String contentType) throws DatabaseException {
        doAppropriateOperation(items, adOperation, contentType);

    }

    /**
     * Routes by content type and returns the list the item joined; an item of any other type is
     * not kept and the caller gets null.
     */
    private List<AggregatedDBItem> extractGroupFromContact(AggregatedDBItem dbItem) {
        if (isTypeContact(dbItem)) {
            contacts.add(dbItem);
            return contacts;
        } else if (isTypeGroup(dbItem)) {
            groups.add(dbItem);
            return groups;
        } else {
            return null;
        }

    }

    @Override
    public List<AggregatedDBItem> delete(AggregatedDBItem dbItem) throws DatabaseException {

        if (null != dbItem) {
            return extractGroupFromContact(dbItem);
        }
        return null;
    }

    @Override
    public void updateSnapshotForTablet(String CarrierID) {
        // Passes the carrier id straight to the DAO; nothing in the lists changes.
        dao.updateSnapshotForTablet(CarrierID);
        
    }

}
