/*
 * Walks the device contacts one contact at a time and turns each contact's raw contacts into
 * aggregated sync items. An ordered cursor of contact ids drives the walk. For a window of
 * pageSize positions in it, three page cursors (contacts, raw contacts, data) are queried with the
 * first and last id of the window, and the adjust methods move them forward together so that all
 * point at the same contact. currentIndex and pageEndIndex record where the id cursor stands
 * relative to that window, and a new page is built once the walk passes it or the raw contact
 * cursor runs out. init must run before items are read; invalidate closes every cursor and ends
 * the walk.
 */
package com.torsavio.android.sync.glue.dao.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.sync.glue.dao.mapping.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao.mapping.MappingManager;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.database.AndroidAggregatedDBItem;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItemImpl;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements cursors needed to fetch android system contacts from DDB to lib-syncml. To execute queries on
 * the raw contact and data tables, this class uses the concept of an active page: the raw contact and data records
 * are read for a small range of contact ids at a time.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ContactPagedCursor implements Params {

    /**
     * Supplies the projections for the raw contact and data queries and the mapping items for each
     * mime type; the constructor also reads from it whether favourites and voicemail are
     * supported.
     */
    protected MappingProcessor mappingProcessor;

    /**
     * Contact ids in walk order, one row per contact. Its position moves together with
     * currentIndex, and a null value means init has not run or the walk has ended.
     */
    private Cursor contactIdCursor;

    /**
     * Data rows of the active page. Column 1 is compared with the contact id of the contact page
     * cursor and column 2 with a raw contact id.
     */
    protected Cursor fDataActivePageCursor;

    /**
     * Raw contact rows of the active page, read by position: column 0 is the raw contact id, 1 the
     * version, 2 the account name and 3 the owning contact id.
     */
    protected Cursor fRawContactActivePageCursor;

    /**
     * Contact rows of the active page; column 0 holds the contact id that the other page cursors
     * are aligned to.
     */
    private Cursor contactActivePageCursor;

    /**
     * Row count of contactIdCursor, taken in init and reset to 0 by invalidateActivePage.
     */
    private int contactCount;

    /**
     * Position in contactIdCursor of the contact being read; it is -1 before the first read.
     */
    private int currentIndex;

    protected int pageSize;

    /**
     * Last contactIdCursor position covered by the active page, or -1 when there is no page, so
     * the next read always builds one.
     */
    private int pageEndIndex;

    protected ContactsDAOImpl dao;

    /**
     * Added into an item's version when the raw contact is set to send to voicemail, so a change
     * to that flag changes the version.
     */
    public static final int VERSION_ADJUSTMENT_VOICEMAIL = 1 << 29;

    protected Log log;

    /**
     * Added into an item's version when the raw contact is starred.
     */
    public static final int VERSION_ADJUSTMENT_FAVORITE = 1 << 30;

    /**
     * Where statement for the supported account types without the "Cloud" key; init stores it in
     * the document store.
     */
    private String supportedAccountsWithoutCloud;

    protected String supportedAccountsAsString;

    protected MappingManager mappingManager;

    private static final String LOG_TAG = ContactPagedCursor.class.getSimpleName();

    protected ContentResolver contentResolver;

    /**
     * Where statement for all supported account types; it becomes the range selection of the raw
     * contact and data page queries.
     */
    protected String contactsWhereStatement;

    /**
     * Source account name of the item whose fields are being read; populateDataTable checks it to
     * decide whether mapping item 502 is read.
     */
    protected String accountType;

    protected boolean voiceMailSupported = false;

    protected boolean favouriteSupported = false;

    private List<DataBaseField> dataBaseFieldsList;

    Context ctx;

    /**
     * On tablets, native write account rows keep their own name, Cloud raw contacts are added to
     * the item, and mapping item 502 is always read.
     */
    private boolean isTablet;

    /**
     * Ids collected by createGoogleGroupAssociationList; it is null until init runs and again
     * after invalidate.
     */
    private Set<String> mgoogleGroupAssociation;

    public ContactPagedCursor(MappingProcessor mapProcessor, MappingManager mappingManager, Log log,
            ContactsDAOImpl dao, int pageSize, Map<String, String> supportedTypes, Context contextx,
            String supportedAccountsString) {
        mappingProcessor = mapProcessor;
        // Favourite and voicemail bits are only added to versions when the mapping processor has
        // an item for field 86 or 87 respectively.
        favouriteSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(86) != null;
        voiceMailSupported = mappingProcessor.convertFieldIdToAndroidDBMappingItem(87) != null;
        this.dao = dao;
        this.pageSize = pageSize;
        this.log = log;
        isTablet = dao.isTablet();
        supportedAccountsAsString = supportedAccountsString;
        // Built from a copy of supportedTypes, so removing "Cloud" does not change the caller's
        // map.
        supportedAccountsWithoutCloud = constructWhereStatementWithoutCloud(supportedTypes);
        contactsWhereStatement = CursorBuilder.getContactsWhereStatement(supportedTypes);
        this.ctx = contextx;
        contentResolver = contextx.getContentResolver();
        this.mappingManager = mappingManager;
    }

    /**
     * Opens the "DocumentStore" preference store each time it is called; nothing is cached.
     */
    private SharedPreferenceDocumentStore getContactPreferences(Context context) {
        return Treasure.open(context, "DocumentStore");
    }

    /**
     * Make sure you have called init, before making calls to read contacts
     */
    public void init(boolean isTwoWay) {
        // Both where statements are saved under fixed keys on every init, before any contact is
        // read.
        getContactPreferences(ctx).putString("whereStmtSupportedAccountWithoutCloud", supportedAccountsWithoutCloud);
        getContactPreferences(ctx).putString("whereStmtSupportedAccountTypes", contactsWhereStatement);
        // The cleanup calls run before the contact id cursor is queried, so the cursor is read
        // after any rows they remove.
        if (isTwoWay) {
            cleanCloudContacts();
        }
        cleanNativeDeletedContacts();
        // Closes cursors from an earlier walk and sets the indices to -1, so the first read builds
        // a fresh page.
        invalidate();
        contactIdCursor = CursorBuilder.createContactsCursor(contentResolver);
        contactCount = contactIdCursor.getCount();
        // Must run here because getNextDatabaseItem checks Gmail accounts against this set.
        createGoogleGroupAssociationList();
    }

    /**
     * This where statement when supported accounts type excludes cloud account.
     */
    private String constructWhereStatementWithoutCloud(Map<String, String> supportedAccounts) {
        Map<String, String> supportedAccountTypesWithoutCloud = new HashMap<String, String>();
        supportedAccountTypesWithoutCloud.putAll(supportedAccounts);
        supportedAccountTypesWithoutCloud.remove("Cloud");
        return CursorBuilder.getContactsWhereStatement(supportedAccountTypesWithoutCloud);
    }

    /**
     * False after invalidate, which nulls contactIdCursor; getTotalItems uses this to decide
     * whether to run init again.
     */
    public boolean isInitialized() {
        return (contactIdCursor != null);
    }

    /**
     * With both indices at -1, the next call to moveActivePageToCurrentContact sees currentIndex
     * above pageEndIndex and builds a new page. contactIdCursor is left open.
     */
    public void invalidateActivePage() {
        currentIndex = -1;
        pageEndIndex = -1;
        contactCount = 0;
        closeCursor(contactActivePageCursor);
        closeCursor(fRawContactActivePageCursor);
        closeCursor(fDataActivePageCursor);
    }

    /**
     * Closes the page cursors and the id cursor, then drops every reference. After this, the next
     * item read returns null until init runs again.
     */
    public void invalidate() {
        invalidateActivePage();
        closeCursor(contactIdCursor);
        nullifyCursorReferences();
        mgoogleGroupAssociation = null;
    }

    private void nullifyCursorReferences() {
        contactActivePageCursor = null;
        fRawContactActivePageCursor = null;
        fDataActivePageCursor = null;
        contactIdCursor = null;
    }

    /**
     * Close failures are printed and swallowed, so invalidation always goes on to the next cursor.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false once currentIndex reaches contactCount. Otherwise it either builds a new page
     * or aligns the existing page cursors to contactID, and returns whether a raw contact row is
     * now ready.
     */
    private boolean moveActivePageToCurrentContact(int contactID) throws DatabaseException {
        boolean result = false;
        if (currentIndex < contactCount) {

            // A new page is needed once the walk passes the window. For example, with pageSize 50
            // the first read moves currentIndex from -1 to 0, which is above -1, so positions 0 to
            // 49 are loaded.
            if (currentIndex > pageEndIndex) {
                adjustPageIndex();
                if (contactCount > currentIndex) {
                    // Puts the id cursor back on currentIndex. After a page skip it may have been
                    // left elsewhere.
                    contactIdCursor.moveToPosition(currentIndex);
                }
            } else {
                if (contactActivePageCursor != null) {
                    // Inside the window with a page open, only the page cursors move; nothing is
                    // queried.
                    return moveToNextItem(contactID);
                }
            }
            log.verboseFormat(LOG_TAG, "creating active page: currentIndex is %d ,pageEndIndex is %d", currentIndex,
                    pageEndIndex);
            result = initalizeContactAndDataCursors();
        }
        return result;
    }

    /**
     * Reads the first and last contact id of the window, then queries the contact, raw contact and
     * data pages for that range. Returns false when the contact page is empty, which ends the
     * walk. An empty raw contact page makes it skip to the following window instead.
     */
    private boolean initalizeContactAndDataCursors() throws DatabaseException {
        boolean result = false;
        String[] contactIDBounds = getContactIdsForPageRange(contactIdCursor);
        // getContactIdsForPageRange leaves the id cursor on pageEndIndex, so it is put back on
        // currentIndex for the next moveToNext.
        moveCursor(contactIdCursor, currentIndex);
        closeCursor(contactActivePageCursor);
        contactActivePageCursor = CursorBuilder.getActiveContactPageCursor(contactIDBounds, contentResolver);
        if (contactActivePageCursor != null && contactActivePageCursor.moveToNext()) {
            closeCursor(fRawContactActivePageCursor);
            fRawContactActivePageCursor = CursorBuilder.getActiveRawContactCursor(contactIDBounds,
                    mappingProcessor.getRawContactsProjection(), contentResolver,
                    CursorBuilder.getSelectionForRange(contactsWhereStatement));
            closeCursor(fDataActivePageCursor);
            fDataActivePageCursor = CursorBuilder.getActiveDataCursor(contactIDBounds, mappingProcessor.getDataProjection(),
                    contentResolver, CursorBuilder.getSelectionForRange(contactsWhereStatement));
            if (fDataActivePageCursor != null) {
                // Puts the data cursor on its first row, because adjustDataCursor and
                // populateDataTable read the current row without moving first.
                fDataActivePageCursor.moveToNext();
            }
            if (fRawContactActivePageCursor != null && fRawContactActivePageCursor.getCount() > 0
                    && fRawContactActivePageCursor.moveToNext()) {
                // Aligns the raw contact cursor to the first contact id of the window.
                adjustRawContactCursor(Integer.parseInt(contactIDBounds[0]));
                result = true;
            } else {
                // No raw contacts match the supported accounts in this window, so the next window
                // is tried.
                result = invalidateActivePageAndCreateNewActivePage();
            }
        }
        return result;
    }

    /**
     * Returns the ids at currentIndex and pageEndIndex as strings. It throws DatabaseException if
     * the id cursor cannot reach pageEndIndex.
     */
    private String[] getContactIdsForPageRange(Cursor contactIdCursor) throws DatabaseException {
        String startContactId = contactIdCursor.getString(0);
        moveCurrentPageToEnd();
        String endContactId = contactIdCursor.getString(0);
        return new String[] {
                startContactId, endContactId
        };
    }

    private void moveCursor(Cursor contactIdCursor, int contactPageOrdinal) {
        contactIdCursor.moveToPosition(contactPageOrdinal);
    }

    private void moveCurrentPageToEnd() throws DatabaseException {
        if (!contactIdCursor.moveToPosition(pageEndIndex)) {
            throw new DatabaseException("Cannot create active page: firstIndex=" + currentIndex + ", lastIndex="
                    + pageEndIndex);
        }
    }

    private boolean invalidateActivePageAndCreateNewActivePage() throws DatabaseException {

        // For example, with pageEndIndex 49 the walk resumes at position 50. Because 50 is above
        // 49, the call builds a new page rather than moving within this one.
        currentIndex = pageEndIndex + 1;
        return moveActivePageToCurrentContact(pageEndIndex + 1);
    }

    private void moveContactActiveCursorAndDataCursor(int contactId, int rawContactId) throws DatabaseException {
        // Moves the contact page cursor, the id cursor and the data cursor, in that order, to the
        // contact that owns the current raw contact row.
        int adjustedContactId = adjustContactActiveCursor(contactId);
        adjustContactCursor(adjustedContactId);
        adjustDataCursor(rawContactId);
    }

    /**
     * Aligns the contact page cursor to contactID, or to the next larger id it holds. Then the raw
     * contact cursor follows, and then the data cursor follows the raw contact that is found.
     */
    private boolean moveToNextItem(int contactID) throws DatabaseException {
        boolean result = false;
        log.verboseFormat(LOG_TAG, "<<ContactId before adjustContactActiveCursor :" + contactID, new Object[] {});

        contactID = adjustContactActiveCursor(contactID);

        log.verboseFormat(LOG_TAG, "<<ContactId after adjustContactActiveCursor :" + contactID, new Object[] {});

        if (adjustRawContactCursor(contactID)) {
            adjustDataCursor(fRawContactActivePageCursor.getInt(0));
            result = true;
        }

        return result;
    }

    /*
     * Moves the cursor pointing to contact ids such that it is consistent with the given contact id.
     */
    private int adjustContactCursor(int contactID) throws DatabaseException {
        boolean result = false;
        log.verboseFormat(LOG_TAG, " adjustContactCursor contact with id=" + contactID, new Object[] {});
        // currentIndex is increased with every step so that page bookkeeping follows the id
        // cursor. Running past the last row leads to a DatabaseException.
        for (; !contactIdCursor.isAfterLast(); contactIdCursor.moveToNext(), currentIndex++) {
            // contactIDCusor id is less than contactId
            if (contactIdCursor.getInt(0) < contactID) {
                continue;
            }
            // The id cursor has no row for contactID, so the next larger id is used and the raw
            // contact cursor is realigned to it.
            if (contactIdCursor.getInt(0) > contactID) {
                contactID = contactIdCursor.getInt(0);
                adjustRawContactCursor(contactID);
            }
            result = true;
            break;
        }
        if (!result) {
            log.verboseFormat(LOG_TAG, "<<Ignore Invalid contact ( id = " + contactID + " )", new Object[] {});
            throw new DatabaseException("Invalid contact with id=" + contactID);
        }
        return contactID;
    }

    /*
     * Moves the active page contact cursor to the given contact id or the next larger one, keeping the raw contact
     * cursor in step when the id changes.
     */
    private int adjustContactActiveCursor(int contactID) throws DatabaseException {
        boolean result = false;
        // Returns the id it stops on. If the page cursor runs out before reaching contactID, it
        // throws DatabaseException.
        for (; !contactActivePageCursor.isAfterLast(); contactActivePageCursor.moveToNext()) {
            int rawContactContactId = contactActivePageCursor.getInt(0);
            // contactActivePageCursor id is less than contactId
            log.verboseFormat(LOG_TAG, " adjust contactActivePageCursor contact Id : " + rawContactContactId
                    + " <> Contact Id : " + contactID, new Object[] {});
            if (rawContactContactId < contactID) {
                continue;
            }
            if (rawContactContactId > contactID) {
                adjustRawContactCursor(rawContactContactId);
                contactID = rawContactContactId;
            }
            result = true;
            break;
        }
        if (!result) {
            log.verboseFormat(LOG_TAG, "<<Ignore Invalid contact ( id = " + contactID + " )", new Object[] {});
            throw new DatabaseException("Invalid contact with id=" + contactID);
        }
        return contactID;
    }

    /*
     * Moves the raw contact cursor so that it is consistent with the given contact id, creating a new active page
     * when the cursor is exhausted.
     */
    private boolean adjustRawContactCursor(int contactID) throws DatabaseException {
        // Returns true when the raw contact cursor rests on a row owned by contactID or a later
        // contact. When the cursor is exhausted, it returns whatever building the next page
        // returns.
        boolean result = true;

        if (fRawContactActivePageCursor.isAfterLast()) {
            result = invalidateActivePageAndCreateNewActivePage();
        } else if (fRawContactActivePageCursor.isBeforeFirst()) {
            throw new DatabaseException("Invalid cursor state");
        } else {

            // Column 3 is the contact id that owns the raw contact row.
            int rawContactContactId = fRawContactActivePageCursor.getInt(3);
            // Contact activePageCursor id is less than contactId
            if (contactID < rawContactContactId) {
                log.verboseFormat(LOG_TAG, "contactId : %d is less than rawContact contactID : %d ", contactID,
                        rawContactContactId);
                moveContactActiveCursorAndDataCursor(rawContactContactId, fRawContactActivePageCursor.getInt(0));
            } else if (contactID > rawContactContactId) {
                log.verboseFormat(LOG_TAG, "contactId : %d is greater than rawContact contactID : %d ", contactID,
                        rawContactContactId);
                // A DatabaseException from building the next page propagates, so the enumeration
                // does not end early and report the remaining contacts as deleted.
                fRawContactActivePageCursor.moveToNext();
                result = adjustRawContactCursor(contactID);
            }
        }
        return result;
    }

    /**
     * Moves forward until it reaches the data row of rawContactID or the first row of a later
     * contact, whichever comes first. It may end past the last row.
     */
    private void adjustDataCursor(int rawContactID) {
        for (; !fDataActivePageCursor.isAfterLast(); fDataActivePageCursor.moveToNext()) {
            if (fDataActivePageCursor.getInt(1) > contactActivePageCursor.getInt(0)) {
                break;
            }
            if (fDataActivePageCursor.getInt(2) == rawContactID) {
                break;
            }
        }
    }

    private void adjustPageIndex() {
        // pageEndIndex = currentIndex + pageSize - 1, capped at the last position. For example,
        // currentIndex 100, pageSize 50 and contactCount 120 give 149, which is capped to 119.
        pageEndIndex = currentIndex + pageSize;
        pageEndIndex--;
        if (pageEndIndex >= contactCount) {
            pageEndIndex = contactCount;
            pageEndIndex--;
        }
    }

    /**
     * Builds one DBItem from the current raw contact row and does not move the cursor. It returns
     * null when the cursor is past its last row.
     */
    private DBItem getNextDatabaseItem(boolean readData) throws DatabaseException {
        DBItem item = null;
        if (fRawContactActivePageCursor != null && !fRawContactActivePageCursor.isAfterLast()) {
            // Despite its name, this holds the raw contact id from column 0. It becomes the item
            // id and is the key for the data rows.
            int contactId = fRawContactActivePageCursor.getInt(0);
            item = new DatabaseItemImpl();
            String accountName = fRawContactActivePageCursor.getString(2);

            if (accountName != null) {
                // On phones, rows of the native write account are reported under the account name
                // "F1-NAB".
                if (accountName.equals(dao.getNativeWriteAccount()) && !isTablet) {
                    accountName = "F1-NAB";

                } else {
                    if (accountName.contains("@gmail.com")) {
                        if (!isActualGoogleContact(contactId)) {
                            // The returned item has no source account name and no fields, so
                            // buildRawDataItemForContact does not add it.
                            return item;
                        }
                    }
                }
                item.setSourceAccountName(accountName);
            } else {
                throw new DatabaseException("Account name cannot be null for contact : " + contactId);
            }

            // Sets the id, version and content type first. Fields are only read when readData is
            // true.
            initializeContactItem(contactId, item);
            if (readData) {
                addDataFieldsToContactItem(contactId, item, true);
            }
        }
        return item;

    }

    protected boolean isActualGoogleContact(int contactId) {
        return mgoogleGroupAssociation.contains(String.valueOf(contactId));
    }

    private void addDataFieldsToContactItem(int contactId, DBItem item, boolean readAll) {
        // Type counters are cleared for each item, so counts do not carry over from the previous
        // item.
        mappingManager.clearTypesCounter();
        accountType = item.getSourceAccountName();
        List<DataBaseField> dataBaseFields;
        // readAll reads the raw contact columns from the current row. Otherwise the cursor steps
        // back one row first, as fillDataBaseItemFields is called after the builder has moved past
        // the item's row.
        if (readAll) {
            String accountType = MappingManager.getMimeType(fRawContactActivePageCursor, "raw_contacts");
            dataBaseFields = mappingManager.readAndroidDataToDatabaseField(fRawContactActivePageCursor, accountType,
                    this);
        } else {
            dataBaseFields = readRawContactsColumnsByAdjustingCursor();
        }
        dataBaseFields.addAll(populateDataTable(contactId));
        // Fields come from the raw contact row first and the data rows second; a default name is
        // then appended if needed.
        Utils.appendDefaultNameIfNeeded(dataBaseFields);

        item.setFields(dataBaseFields);
        item.setGroupIds(mappingManager.getGroupIds());
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * Reads every consecutive data row whose column 2 equals contactId, starting at the current
     * row, and leaves the cursor on the first row that does not match. Group ids and the group
     * processed flag are reset first, so only this item's groups are collected.
     */
    protected List<DataBaseField> populateDataTable(int contactId) {
        mappingManager.clearGroupIds();
        mappingManager.resetGroupProcessedFlag();
        List<DataBaseField> dataBaseFields = new ArrayList<DataBaseField>();
        while (!fDataActivePageCursor.isAfterLast() && fDataActivePageCursor.getInt(2) == contactId) {
            String accountType = MappingManager.getMimeType(fDataActivePageCursor, "data");
            List<AndroidDBMappingItem2> mappingItems = mappingProcessor.getItems(accountType);
            if (mappingItems != null) {
                for (AndroidDBMappingItem2 mappingItem : mappingItems) {
                    boolean addNabGroups = true;
                    // Mapping item 502 is only read when the current account is "F1-NAB" or on
                    // tablets. this.accountType must already be set, which
                    // addDataFieldsToContactItem does.
                    if (502 == mappingItem.getId()) {
                        dataBaseFieldsList = dataBaseFields;
                        if (this.accountType.equals("F1-NAB") || isTablet) {

                        } else {
                            addNabGroups = false;
                        }
                    }
                    if (addNabGroups) {
                        DataBaseField field = mappingManager.readNextField(fDataActivePageCursor, mappingItem,
                                accountType);
                        if (field != null) {
                            dataBaseFields.add(field);
                        }
                    }
                }
            }
            fDataActivePageCursor.moveToNext();
        }
        return dataBaseFields;
    }

    private List<DataBaseField> readRawContactsColumnsByAdjustingCursor() {
        // Steps back to the row just read. It then moves forward again so the cursor ends where it
        // started.
        if (!fRawContactActivePageCursor.isBeforeFirst()) {
            fRawContactActivePageCursor.moveToPrevious();
        }
        String accountType = MappingManager.getMimeType(fRawContactActivePageCursor, "raw_contacts");
        List<DataBaseField> listDBFields = mappingManager.readAndroidDataToDatabaseField(fRawContactActivePageCursor,
                accountType, this);
        if (!fRawContactActivePageCursor.isAfterLast()) {
            fRawContactActivePageCursor.moveToNext();
        }
        return listDBFields;
    }

    private void initializeContactItem(int contactId, DBItem item) {
         item.setContentType("text/x-vcard");
        // The version is column 1 plus the flag bits. For example, version 7 on a starred raw
        // contact gives 7 + 2^30 = 1073741831.
        int contentVersion = fRawContactActivePageCursor.getInt(1);
        contentVersion = contentVersion + adjustRawContactVersion(fRawContactActivePageCursor);
        item.setId(Utils.intToString(contactId));
        item.setVersion(contentVersion);
    }

    /**
     * Collects the ids of the data rows that have a group association.
     */
    protected void createGoogleGroupAssociationList() {
        // The set is rebuilt on every init. It holds the _ID of each returned data row whose DATA1
        // value is not null.
        mgoogleGroupAssociation = new HashSet<String>();

        Cursor data = CursorBuilder.createTempDataCursorForGroupAssociation(contentResolver);
        if (data != null && data.moveToFirst()) {
            do {
                if (null != data.getString((data.getColumnIndex(ContactsContract.Data.DATA1)))) {
                    mgoogleGroupAssociation.add(String.valueOf(data.getInt(data
                            .getColumnIndex(ContactsContract.Data._ID))));
                }

            } while (data.moveToNext());
        }
        // Closed here because the cursor is only needed while the set is filled.
        if (data != null) {
            data.close();
        }
    }

    /**
     * Returns the next contact with every raw contact's fields read, or null once the walk ends.
     */
    public AggregatedDBItem getNextAggregatedDatabaseItem() throws DatabaseException {
        return prepareAggregatedDataBaseItem(true);
    }

    /**
     * Same walk as getNextAggregatedDatabaseItem, but items carry only their id, version and
     * account, without fields.
     */
    public AggregatedDBItem getNextDatabaseItemWithoutFields() throws DatabaseException {
        return prepareAggregatedDataBaseItem(false);
    }

    private AggregatedDBItem prepareAggregatedDataBaseItem(boolean readData) throws DatabaseException {
        AggregatedDBItem item = null;
        // End of the id cursor, or no init: everything is closed and null is returned, and later
        // calls keep returning null until init runs again.
        if (contactIdCursor == null || !contactIdCursor.moveToNext()) {
            invalidate();
            return null;
        }
        // currentIndex must increase in step with moveToNext, or the page window would go out of
        // step with the id cursor.
        currentIndex++;

        if (moveActivePageToCurrentContact(contactIdCursor.getInt(0))) {
            int contactID = contactActivePageCursor.getInt(0);
            item = buildRawDataItemForContact(readData, contactID);
            // An item can come back with an empty list, for example a phone contact whose only raw
            // contact is in Cloud. Such an item gets neither content type nor account types.
            if (item != null && !item.getDataBaseItemList().isEmpty()) {
                item.setContentType("text/x-vcard");
                item.setSupportedAccountTypes(supportedAccountsAsString);
            }
        } else {
            // No raw contact row could be reached, so the walk ends and this call returns null.
            invalidate();
        }
        return item;
    }

    /**
     * Collects consecutive raw contact rows owned by contactID into one aggregated item, moving
     * the raw contact cursor past each of them. Returns null if the first row belongs to another
     * contact.
     */
    private AggregatedDBItem buildRawDataItemForContact(boolean readData, int contactID) throws DatabaseException {
        AggregatedDBItem item = null;
        while (rawContactMatchesContact(contactID)) {
            DBItem dbItem = getNextDatabaseItem(readData);
            if (dbItem != null) {
                if (item == null) {
                    item = new AndroidAggregatedDBItem();
                }
                if (dbItem.getSourceAccountName() != null) {
                    // On phones a Cloud raw contact is not added; its id only becomes the
                    // aggregated item's id. On tablets every raw contact is added, and the item id
                    // follows the last one added.
                    if (!"Cloud".equals(dbItem.getSourceAccountName()) || isTablet) {
                        if (isTablet) {
                            item.setId(dbItem.getId());
                        }
                        item.addToDataBaseItemList(dbItem);
                    } else {
                        item.setId(dbItem.getId());
                    }
                }
            }
            // Moves past the row even when the item was skipped, so the loop always ends.
            fRawContactActivePageCursor.moveToNext();
        }
        return item;
    }

    private boolean rawContactMatchesContact(int contactID) {
        return !fRawContactActivePageCursor.isAfterLast()
                && fRawContactActivePageCursor.getInt(3) == contactID;
    }

    /**
     * The item's id must be a numeric raw contact id, and the raw contact cursor must stand one
     * row past that item's row.
     */
    public void fillDataBaseItemFields(DBItem item) {
        int rawContactID = Integer.parseInt(item.getId());
        adjustDataCursor(rawContactID);
        addDataFieldsToContactItem(rawContactID, item, false);
    }

    /**
     * Returns only the flag bits, so the caller adds them to the version. For example, starred and
     * voicemail together give 2^30 | 2^29 = 1610612736.
     */
    protected int adjustRawContactVersion(Cursor rawContactCursor) {
        int bitmaskVersion = 0;
        if (favouriteSupported) {
            int isFavourite = rawContactCursor.getInt(rawContactCursor.getColumnIndexOrThrow(RawContacts.STARRED));
            if (isFavourite != 0)
                bitmaskVersion |= ContactPagedCursor.VERSION_ADJUSTMENT_FAVORITE;
        }
        if (voiceMailSupported) {
            int isVoiceMail = rawContactCursor.getInt(rawContactCursor
                    .getColumnIndexOrThrow(RawContacts.SEND_TO_VOICEMAIL));
            if (isVoiceMail != 0)
                bitmaskVersion |= ContactPagedCursor.VERSION_ADJUSTMENT_VOICEMAIL;
        }
        return bitmaskVersion;
    }

    /**
     * Returns the number of rows in the contact id cursor, initializing it first if needed.
     */
    public int getTotalItems() {
        // After a walk has ended, invalidate has nulled the cursor, so this runs init(false)
        // again, including the native deleted cleanup and a new page reset.
        if (!isInitialized()) {
            init(false);
        }
        return contactCount;
    }

    protected String getAccountsWhereStatement() {
        return contactsWhereStatement;
    }

    private void cleanCloudContacts() {
        dao.cleanContactsWithOnlyCloudAccount();
    }
    
    private void cleanNativeDeletedContacts() {
       dao.cleanNativeDeletedContacts();
 
    }

    /**
     * This setter and populateDataTable both assign dataBaseFieldsList, which populateDataTable
     * points at its current field list when it reaches item 502.
     */
    public void setDataBaseFieldsList(List<DataBaseField> dataBaseFieldsList) {
        this.dataBaseFieldsList = dataBaseFieldsList;
    }

}
