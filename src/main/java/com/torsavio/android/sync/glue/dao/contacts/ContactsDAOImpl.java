/*
 * Reads and writes contacts in the Android contacts provider for a caller that works with
 * aggregated items, and keeps a snapshot linking each item's LUID to one cloud raw contact and to
 * raw contacts in other accounts. Reading goes through a paged contact cursor, or a paged
 * raw-contact cursor for modification-based reads. Writing goes through the add, replace and
 * delete methods, which turn items into ContentProviderOperations in one shared batch list and
 * apply it with applyBatch when it reaches a size cap and again at the end. Adds insert each raw
 * contact before its data rows and then join the new raw contacts with keep-together aggregation
 * exceptions; replaces merge the device's existing data rows with the server fields. Helpers share
 * mutable buffers (values, nameValues, orgValues, fExactMatch, serverPhotoBytes), so the order of
 * their calls matters.
 */
package com.torsavio.android.sync.glue.dao.contacts;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.BOBuilder;
import com.torsavio.android.sync.glue.dao.DAOUtil;
import com.torsavio.android.sync.glue.dao.OpsBuilder;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.dao.mapping.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao.mapping.DBMappingFields;
import com.torsavio.android.sync.glue.dao.mapping.MappingManager;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.dao.mapping.MappingRestriction;
import com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl;
import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.sync.glue.utils.AccountConstants;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.android.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItemImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the AndroidDAO contract; the other implemented interfaces supply constants such as
 * ANDROID_CONTACTS_DAO_PID, which the constructor uses to look up configuration.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ContactsDAOImpl implements AndroidDAO, DBMappingFields, AccountConstants,
                                        Params {

    /**
     * Cap on pending batch operations. isMaxBatchSize flushes before an item whose 1 + field count
     * would push the batch past it. delete(List) flushes once the batch holds at least this many,
     * and addToDeleteBatchAfterSizeCheck flushes only when it holds exactly this many.
     */
    private static final int MAX_QUERY_SIZE = 490;

    private static final String LOG_TAG = ContactsDAOImpl.class.getSimpleName();

    /**
     * Used by getPageSize when the service reference has no "pageSize" property.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * Key read from the "DocumentStore" preference store with default "true". Boolean.valueOf
     * yields true only for "true" in any letter case, and only then is the raw-contact cursor
     * created.
     */
    public static final String CLIENT_CHECK_ONLY_REAL_MODIFICATIONS = "client_check_only_real_modifications";

    private ContentResolver contentResolver;

    private DocumentStore documentStore;

    /**
     * Written by getFieldFromServer and read by replaceAndroidDataToDatabaseField straight after
     * that call, so it is only meaningful between those two steps.
     */
    private boolean fExactMatch;


    /**
     * Shared buffer for the provider row being built. Many helpers put into it and several clear
     * it, so call order matters: updateAccountNameAndType fills the account columns that
     * addToBatch then extends with sourceid and raw_contacts fields before building the insert.
     */
    private ContentValues values = new ContentValues();

    /**
     * Gathers structured-name columns from several fields so that one name row is inserted after
     * the field loop instead of one row per field.
     */
    private ContentValues nameValues = new ContentValues();

    /**
     * Same role as nameValues, for organization columns.
     */
    private ContentValues orgValues = new ContentValues();

    protected Log log;

    /**
     * Pages aggregated items for reading. It is also passed to mappingManager when device data
     * rows are read back during replace.
     */
    private ContactPagedCursor contactPagedCursor;

    /**
     * Created only when the preference check in the constructor passes; it stays null otherwise,
     * so every use other than getNextDBItemUsingRawContactCursor checks for null first.
     */
    private RawContactPagedCursor mRawContactPagedCursor;

    /**
     * Photo bytes taken from a "Cloud" item and carried to a later native item of the same
     * aggregated item, then reset to null. A native item only receives the photo when the Cloud
     * item comes before it in the list.
     */
    private byte[] serverPhotoBytes;

    private MappingManager mappingManager;
    private SupportedAccountsService accountsManager;
    SessionManager sessionManager;

    private Context context;

    /**
     * Passed in by the constructor but replaced by open(), and re-created lazily in add and
     * cleanContactsWithOnlyCloudAccount when it is null.
     */
    private SnapShot snapShot;

    /**
     * Computed once in the constructor. It changes photo handling, F1-NAB migration and which
     * items count as holding the cloud raw contact id.
     */
    private boolean isGEDDevice;

    /**
     * Pending operations that are applied together to the contacts provider.
     */
    private ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Maps the generic database fields to Android contact columns
     */
    private MappingProcessor mappingProcessor;

    /**
     * Native account used for writing contacts and groups
     */
    private AccountToSync writeAccount;

    /**
     * Date handling and the maximum item size both come straight from the mapping processor looked
     * up in the constructor.
     */
    @Override
    public boolean isUsingUtcDates() {
        return mappingProcessor.isUsingUtcDates();
    }

    @Override
    public int getMaxItemSize() {
        return mappingProcessor.getMaxItemSize();

    }


    /**
     * The order of steps matters: context and the other services must be looked up first, and
     * initMappingProcessor must run before either paged cursor is built because both receive
     * mappingProcessor.
     */
    public ContactsDAOImpl(BundleContext bundleContext, SnapShot snapShot) {
        context = (Context) bundleContext.getService(Context.class.getName());
        mappingManager = (MappingManager) bundleContext.getService(MappingManager.class.getName());
        sessionManager = (SessionManager) bundleContext.getService(SessionManager.class.getName());
        log = (Log) bundleContext.getService(Log.class.getName());
        documentStore = (DocumentStore) bundleContext.getService(DocumentStore.class.getName());
        // Evaluated once; later calls use the cached flag.
        isGEDDevice = Utils.isGedDevice(context);
        contentResolver = context.getContentResolver();
        initMappingProcessor(bundleContext);
        final ServiceReference contactDaoReference = bundleContext.getServiceReference(ANDROID_CONTACTS_DAO_PID);
        accountsManager = (SupportedAccountsService) bundleContext.getService(SupportedAccountsService.class.getName());
        // Resolved before the cursors are built because both take it; the configured "pageSize"
        // property wins, else DEFAULT_PAGE_SIZE.
        final int pageSize = getPageSize(contactDaoReference);
        boBuilder = new BOBuilder(contentResolver);
        contactPagedCursor = new ContactPagedCursor(mappingProcessor, mappingManager, log,
                this, pageSize, accountsManager.getSupportedAccounts(),
                context,accountsManager.getSupportedAccountsAsString());
        SharedPreferenceDocumentStore treasure = Treasure.open(context, "DocumentStore");
        // A missing entry yields "true", so the raw-contact cursor is created unless the stored
        // value is something other than "true".
        Boolean enableCheckMOdifications = Boolean.valueOf(treasure.getString(CLIENT_CHECK_ONLY_REAL_MODIFICATIONS, "true"));
        if (enableCheckMOdifications) {
            // Copies the supported accounts into a new map so removing "Cloud" below changes only
            // the map handed to the raw-contact cursor.
            Map<String, String> accountsTypes = new HashMap<String, String>();
            accountsTypes.putAll(accountsManager.getSupportedAccounts());
            // On phones the "Cloud" account is left out of the raw-contact cursor; on tablets it
            // stays in.
            if (!isTablet()) {
                accountsTypes.remove("Cloud");
            }
            mRawContactPagedCursor = new RawContactPagedCursor(mappingProcessor, mappingManager,
                                                            log, this, pageSize, accountsTypes, context,
                                                                null);
        }
        this.snapShot = snapShot;
        // exceptionUtil is final, so it has to be assigned here.
        exceptionUtil = ExceptionUtil.getInstance();

    }


    /**
     * Initialize association between generic fields and android fields
     */
    private void initMappingProcessor(BundleContext bundleContext) {
        mappingProcessor = (MappingProcessor) bundleContext.getService(MappingProcessor.class
                .getName());
        // Runs right after the lookup so the mapping tables are ready before any cursor or field
        // conversion uses them.
        DAOUtil.initializeMappingProcess(mappingProcessor);
    }

    /**
     * Clear Contacts
     */
    @Override
    public void clear() {
        // Deletes every raw contact that matches the paged cursor's account filter, then
        // invalidates the cursor so the next initNativeEnum reads the provider again.
        contentResolver.delete(CursorBuilder.rawContactDeleteUri(),
                contactPagedCursor.getAccountsWhereStatement(), null);
        contactPagedCursor.invalidate();
    }

    /**
     * Adds contact to contentValues Builder
     */
    private void addToBatchInsert(Uri contentUri, ContentValues values,
                                  String backRef) {
        // The string backRef is a raw contact id. CursorBuilder also gets whether the batch is
        // empty when this operation is about to become its first entry.
        ContentProviderOperation.Builder builder = null;
        builder = CursorBuilder.getContentProviderOperationForInsert(contentUri, values,
                backRef, batchOperations.isEmpty());
        batchOperations.add(builder.build());
    }

    /**
     * Ads Update Statements for the contentValues batch
     */
    private void addUpdateStatement(Uri baseUri, String fieldName,
                                    String value) {
        // Uses whatever the shared values buffer holds at this moment, so callers must have filled
        // it first; the row is selected by fieldName equal to value.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(baseUri);
        builder.withSelection(fieldName + "=?", new String[]{value});
        builder.withValues(values);
        batchOperations.add(builder.build());
    }

    /**
     * Removes a data row from the device
     */
    private void addDataDeleteStatement(String id) {
        // Removes one row of the Data table by its _id. It is queued, not applied at once.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
        builder.withSelection("_id=?", new String[]{id});
        batchOperations.add(builder.build());
    }

    /**
     * Copies every restriction column into values, including access-data ones, unlike
     * updateRestrictions and the sub-item loop, which skip those.
     */
    private void updateValuesWithRestriction(AndroidDBMappingItem2 mappingItem2) {
        if (mappingItem2.getRestrictions() != null) {
            for (MappingRestriction restriction : mappingItem2.getRestrictions()) {
                values.put(restriction.getColumnName(), restriction.getValue());
            }
        }
    }

    /**
     * Resets all three row buffers; called at the start of each item in addToReplaceBatch and
     * addFieldsToBatch and in close().
     */
    private void clearFields() {
        values.clear();
        nameValues.clear();
        orgValues.clear();
    }

    /**
     * For a composite mapping (for example an address with parts), each sub-field is mapped
     * relative to the parent field id; sub-fields with no mapping are skipped. A plain mapping
     * writes the field directly with the given modification code.
     */
    private void fillInValuesDependingOnComplexity(DataBaseField field,
                                                   AndroidDBMappingItem2 mappingItem2, int modification) {
        if (mappingItem2.hasSubItems()) {
            for (DataBaseField subDatabaseField : field.getSubFields()) {
                AndroidDBMappingItem2 addrMappingItem = mappingProcessor
                        .convertFieldIdToAndroidDBMappingItem(
                                subDatabaseField.getFieldId(), field.getFieldId());
                if (addrMappingItem != null) {
                    // Sub-fields are always written with modification code 0, so the code-6
                    // "data15" exception in addNativeField never applies here.
                    addNativeField(subDatabaseField, addrMappingItem, 0, null);
                    if (mappingItem2.getRestrictions() != null) {
                        for (MappingRestriction restriction : mappingItem2
                                .getRestrictions()) {
                            // Only restrictions that are not access data are copied; they are
                            // reapplied for each mapped sub-field, so the result is the same.
                            if (restriction.isAccessData() == false)
                                values.put(restriction.getColumnName(), restriction.getValue());
                        }
                    }
                }
            }
        } else {
            addNativeField(field, mappingItem2, modification, null);
        }
    }

    /**
     * Sets contactsDAO into focus, enables data to be read from the CP
     */
    @Override
    public void initNativeEnum(boolean supportsDelete, boolean isModificationBasedContacts) {
        // The raw-contact cursor is started only for modification-based reads when it exists and
        // is not yet initialized. Otherwise the contact cursor is started, if it is not yet
        // initialized, with a flag that is true only for reads that are not modification-based.
        if (isModificationBasedContacts && mRawContactPagedCursor != null &&
                !mRawContactPagedCursor.isInitialized()) {
            mRawContactPagedCursor.init();
        } else if (!contactPagedCursor.isInitialized()) {
            contactPagedCursor.init(!isModificationBasedContacts);
        }
    }

    /**
     * Returns the next aggregated item to be synced
     */
    @Override
    public AggregatedDBItem getNextDBItem() throws DatabaseException {
        // Each call moves the contact cursor forward, loading the next page when needed.
        return contactPagedCursor.getNextAggregatedDatabaseItem();
    }

	@Override
	public DBItem getNextDBItemUsingRawContactCursor() throws DatabaseException {
		// Valid only when the raw-contact cursor was created in the constructor.
		return mRawContactPagedCursor.getNextDatabaseItem();
	}

	/**
     * Returns the next aggregated item to be synced without its fields
     */
    @Override
    public AggregatedDBItem getNextDBItemWithoutFields() throws DatabaseException {
        return contactPagedCursor.getNextDatabaseItemWithoutFields();
    }

    /**
     * This method gets all fields for the item passed in the paramter
     */
    @Override
    public void fillDatabaseItemFields(DBItem dbItem, String aggregateId) throws DatabaseException {
        // Fields are filled by the contact cursor from dbItem alone; aggregateId plays no part.
        contactPagedCursor.fillDataBaseItemFields(dbItem);
    }

    @Override
    public void commit() {
        // Stores the current supported-accounts string under "supportedAccounts" in the
        // "Account_props" preference store.
        SharedPreferenceDocumentStore accountSupport = Treasure.open(context, "Account_props");
        accountSupport.putString("supportedAccounts", accountsManager.getSupportedAccountsAsString());
    }

    /**
     * Returns the list of supported fields
     */
    @Override
    public List<DatabaseSupportedField> getSupportedFields() {
        return DAOUtil.buildSupportedFields(mappingProcessor.getAllItems());
    }

    @Override
    public int getTotalItems() {
        return contactPagedCursor.getTotalItems();
    }


    @Override
    public void close() {
        // Dedupe runs first because it uses the shared batch list; the cursors are then
        // invalidated and the row buffers cleared, so the next session starts from a clean state.
        performLocalDedupe();
        contactPagedCursor.invalidate();
        if (mRawContactPagedCursor != null) {
            mRawContactPagedCursor.invalidate();
        }
        clearFields();
    }

    /*
     * Removing local duplicates from the device
     *
     */
    public void performLocalDedupe() {
        // Each raw contact id the snapshot lists as a duplicate is queued for deletion, flushing
        // as the cap is reached, and the remainder is applied at the end. Any failure is logged
        // and handed to ExceptionUtil instead of being thrown, so close() always goes on.
        List<String> duplicateContactsList = snapShot.getDuplicateRawContactIds();
        log.verboseFormat(LOG_TAG, " Duplicate Contact Size :" + (duplicateContactsList != null ? duplicateContactsList.size() :
                "size is null"));
        if (duplicateContactsList != null && !duplicateContactsList.isEmpty()) {
            try {
                for (String deleteContactId : duplicateContactsList) {
                    log.verboseFormat(LOG_TAG, "Deleting duplicate contact (raw contact id) : " + deleteContactId);
                    addToDeleteBatchAfterSizeCheck(deleteContactId);
                }
                executeDeleteBatch();
            } catch (Exception e) {
                log.warn(LOG_TAG, "exception during performLocalDedupe " + e.getMessage());
                ExceptionUtil.handleException(e, context);

            }

        }

    }



    @Override
    public void open() {
        // Replaces the snapshot with the shared instance and resolves the native account used for
        // group rows and for mapping the "F1-NAB" name.
        snapShot = DataSnapShotImpl.getInstance(context, log, documentStore);
        writeAccount = accountsManager.findNativeAccount();
    }

    protected void addNativeField(DataBaseField field,
                                  AndroidDBMappingItem2 mappingItem2, int modification, String rawContactId) {
        // A null field clears its column by putting null, except when the modification code is 6
        // and the column is "data15"; that column is then left out of values, so it keeps its
        // stored value.
        if (field == null) {
            if (6 == modification
                    && "data15".equals(mappingItem2.getDataColumnName())) {
                log.verboseFormat(LOG_TAG,
                        "addNativeField DataColumnName() is %s",
                        mappingItem2.getDataColumnName());
            } else {
                values.putNull(mappingItem2.getDataColumnName());
            }
        } else if ("vnd.android.cursor.item/group_membership".equals(mappingItem2.getMimeType())) {
            // Group membership does not go through values: it becomes separate insert operations,
            // one per group.
            insertToBatchForGroup(field, mappingItem2, rawContactId);
        } else{
            // All other types are converted into values by DAOUtil according to the field's type
            // and the modification code.
            DAOUtil.populateContentValuesBasedOnType(values, field,
                    mappingItem2, modification, log);
        }
    }

    /**
     * Inserting group memberships of a contact to native
     */
    protected void insertToBatchForGroup(DataBaseField field, AndroidDBMappingItem2 mappingItem2, String rawContactId) {
        // Only a non-empty multi-value list of group names has any effect, so an empty or missing
        // list leaves the existing memberships untouched.
        List<Object> groupList = null;
        if(field.getMultiValue()!= null)
            groupList = field.getMultiValue().getValues();
        if (groupList != null && !groupList.isEmpty() && "vnd.android.cursor.item/group_membership".equals(mappingItem2.getMimeType())) {
            Uri baseUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, mappingItem2.getTable());
            Uri.Builder dataBuilder = ContactsContract.Data.CONTENT_URI.buildUpon();
            ContentValues cValues = new ContentValues();
            // Existing memberships of this raw contact are deleted at once, outside the batch,
            // before the new ones are queued; they are gone even if the later batch fails.
            contentResolver.delete(dataBuilder.build(), "raw_contact_id=? and mimetype=?", new String[]{rawContactId, mappingItem2.getMimeType()});
            cValues.put("mimetype", mappingItem2.getMimeType());
            for (Object group : groupList) {
                // Each group name is turned into a group row id in writeAccount, and one
                // membership insert is queued per group.
                cValues.put(mappingItem2.getDataColumnName(), DAOUtil.getOrCreateGroupId(group.toString(), contentResolver, writeAccount));
                addToBatchInsert(baseUri,cValues, rawContactId);
            }
            // Clears the field's own group list, so a second call for the same field queues
            // nothing.
            groupList.clear();
            cValues.clear();
        }
    }


    /*
     * Merges one row of the device data cursor with the fields received from the server
     */
    public void replaceAndroidDataToDatabaseField(Cursor cursor, String table,
                                                  List<DataBaseField> fields, int modification, DBItem dbItem) {

        // Starts from an empty buffer because this method builds one provider row from one cursor
        // row.
        values.clear();
        String rawContactId = dbItem.getId();
        log.verboseFormat(LOG_TAG, "rawContactId = " + rawContactId);

        boolean serverFieldFound = false;
        boolean fMatch = true;

        String mimeType = MappingManager.getMimeType(cursor, table);

        // read data from Android field to Database fields and
        // it is possible to return a list of DatabaseFields in case of multiphones or multiaddr
        List<DataBaseField> dbFields = mappingManager.readAndroidDataToDatabaseField(cursor, mimeType, contactPagedCursor);
        if (!dbFields.isEmpty()) {
            AndroidDBMappingItem2 mappingItem2 = null;
            for (DataBaseField androidField : dbFields) {
                int fieldId = androidField.getFieldId();

                // Only the mapping of the last field survives the loop, and it is what
                // replaceDataColumns receives.
                mappingItem2 = mappingProcessor.convertFieldIdToAndroidDBMappingItem(fieldId);

                // The matching server field is removed from fields here, so after all device rows
                // are processed fields holds only server values with no device counterpart.
                DataBaseField deviceField = getFieldFromServer(androidField, fields);

                fillInContentValues(androidField, deviceField, modification, rawContactId);

                if (deviceField != null)
                    serverFieldFound = true;
                // Any field without an exact value match marks the whole row as changed.
                if (!fExactMatch)
                    fMatch = false;
            }

            // Data rows go through replaceDataColumns; rows from other tables are updated through
            // the raw contact row named by column 0, and only when something differs.
            if ("data".equals(table)) {
                replaceDataColumns(cursor, fields, modification, mappingItem2, mimeType, serverFieldFound,
                        fMatch, dbItem);
            } else if (!fMatch) {
                // Column 0 of the cursor is used as the raw contact _id.
                String rawContactRecordID = cursor.getString(0);
                addUpdateStatement(ContactsContract.RawContacts.CONTENT_URI,
                        ContactsContract.RawContacts._ID, rawContactRecordID);
            }
        }
    }

    /**
     * Method called only for data table
     */
    private void replaceDataColumns(Cursor cursor, List<DataBaseField> fields,
                                    int modification, AndroidDBMappingItem2 mappingItem2,
                                    String mimeType, boolean serverFieldFound, boolean fMatch, DBItem dbItem) {

        // An organization row is matched to the first server field with the organization type, not
        // by field id. That field is written and removed, and fMatch is forced false so the row is
        // updated.
        if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                .equals(mimeType)) {
            for (DataBaseField field : fields) {
                AndroidDBMappingItem2 orgMappingItem = mappingProcessor
                        .convertFieldIdToAndroidDBMappingItem(field.getFieldId());
                if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        .equals(orgMappingItem.getMimeType())) {
                    serverFieldFound = true;

                    fillInValuesDependingOnComplexity(field, orgMappingItem, modification);
                    // Removing from the list inside the for-each is followed at once by break, so
                    // the iteration does not continue.
                    fields.remove(field);
                    fMatch = false;
                    break;
                }
            }
        }

        if (serverFieldFound) {
            // A changed row with a server counterpart is updated in place by its _id; group
            // membership rows are skipped here because they are replaced by delete and insert
            // elsewhere.
            if (!fMatch && !ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
                String dataRecordID = cursor.getString(0);
                addUpdateStatement(ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data._ID, dataRecordID);
            }
        } else {
            if (mappingItem2 != null) {
                // With no server counterpart the device row is normally deleted, but a code-6
                // "data15" row is kept and only logged as an unchanged photo.
                if (6 == modification
                        && "data15".equals(mappingItem2.getDataColumnName())) {
                    log.verboseFormat(LOG_TAG, "Photo unchanged, do nothing");
                } else if ((!ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType) ||
                        "F1-NAB".equals(dbItem.getSourceAccountName()) ||
                        "Cloud".equals(dbItem.getSourceAccountName())) &&
                        (!"@gmail.com".equals(dbItem.getSourceAccountName()) || isGEDDevice ||
                        !ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType))) {
                    // This point is reached unless the row is a group membership of an account
                    // other than "F1-NAB" and "Cloud", or a photo row of an item whose source
                    // account name equals "@gmail.com" on a device that is not GED.
                    String dataRecordID = cursor.getString(0);
                    addDataDeleteStatement(dataRecordID);
                }
            }
        }
    }

    /**
     * Get the field from server.
     * There can be same fields but different value. In such a case we look for an
     * exact match. If not present we store the last mismatch
     */

    private DataBaseField getFieldFromServer(DataBaseField deviceField, List<DataBaseField> fields) {
        // Returns and removes the server field for a device field: the first one with the same id
        // and an equal value, else the last one with the same id, else null. Example: fields [id3
        // "x", id3 "y", id4] with device id3 "z" gives no exact match, so tmpIndex is 1 and "y" is
        // removed; with device value "x" the field at index 0 is removed and fExactMatch is set.
        fExactMatch = false;
        int foundIndex = -1;
        if (fields != null) {
            int tmpIndex = -1;
            for (foundIndex = 0; foundIndex < fields.size(); foundIndex++) {
                DataBaseField field = fields.get(foundIndex);
                if (field.getFieldId() == deviceField.getFieldId()) {
                    if (DAOUtil.compareFieldValues(deviceField, field, mappingProcessor)) {
                        fExactMatch = true;
                        break;
                    }
                    tmpIndex = foundIndex; // last field with the same id
                }
            }
            // When the loop ends without an exact match, foundIndex equals fields.size(), so it
            // must be replaced by tmpIndex, which stays -1 when no id matched.
            if (!(fExactMatch)) {
                // no exact match, use the last field with the same id if any
                foundIndex = tmpIndex;
            }
        }
        if (foundIndex >= 0 && fields != null) {
            return fields.remove(foundIndex);
        }
        return null;
    }

    private void fillInContentValues(DataBaseField dAndroidField, DataBaseField deviceField,
                                     int modification, String rawContactId) {
        // deviceField here is the server field from getFieldFromServer and may be null;
        // rawContactId is passed on so group membership rows can target the contact.
        AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                .convertFieldIdToAndroidDBMappingItem(dAndroidField.getFieldId());


        if (mappingItem2.hasSubItems()) {
            fillInSubItems(dAndroidField, deviceField);
        } else {
            addNativeField(deviceField, mappingItem2, modification, rawContactId);

        }
    }

    /**
     *
     *fills in the values with server fields
     */
    private void fillInSubItems(DataBaseField dAndroidField,
                                DataBaseField deviceField) {
        // A null server field leaves deviceSubFields null, so every sub-field present on the
        // device is cleared and no server value is added.
        List<DataBaseField> deviceSubFields = null;
        if (deviceField != null) {
            deviceSubFields = deviceField.getSubFields();
        }

        /*
         *  For each field from fields we look for similar
         *  field from device and if found we remove from the list
         * */
        addDeviceFields(dAndroidField, deviceSubFields, dAndroidField.getSubFields());
        // Device sub-fields are handled first and then every server sub-field is written again.
        // Example: device street and city, server city only: street is put as null, then city gets
        // the server value.
        addServerFields(dAndroidField, deviceSubFields);
    }

    /**
     * Adding rest of fields from server to ContentValue Builder for single item
     */
    private void addServerFields(DataBaseField dAndroidField,
                                 List<DataBaseField> deviceSubFields) {
        // Writes every server sub-field, overwriting any value the previous step put for the same
        // column.
        if (deviceSubFields != null) {
            for (DataBaseField field : deviceSubFields) {
                AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                        .convertFieldIdToAndroidDBMappingItem(field.getFieldId(),
                                dAndroidField.getFieldId());
                addNativeField(field, mappingItem2, 0, null);
            }
        }
    }

    /**
     * Adding the rest of the fields
     */
    private void addDeviceFields(DataBaseField dAndroidField,
                                 List<DataBaseField> androidSubFields,
                                 List<DataBaseField> deviceSubFields) {
        // The list parameters are named the other way round: this loops over the device row's own
        // sub-fields, and looks each up by id among the server sub-fields, so a missing one
        // reaches addNativeField as null and clears its column.
        if (!deviceSubFields.isEmpty()) {
            for (DataBaseField field : deviceSubFields) {
                AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                        .convertFieldIdToAndroidDBMappingItem(field.getFieldId(),
                                dAndroidField.getFieldId());

                DataBaseField innerField = DAOUtil.getDatabaseFieldById(
                        field.getFieldId(), androidSubFields);
                addNativeField(innerField, mappingItem2, 0, null);
            }
        }
    }

    public void debug(String message) {
        log.verboseFormat(LOG_TAG, message);
    }

    @Override
    public void replace(List<AggregatedDBItem> items) throws DatabaseException {
        // Items are replaced one at a time; each may apply its own batches.
        if (!items.isEmpty()) {
            for (AggregatedDBItem aggregatedDBItem : items) {
                replace(aggregatedDBItem);
            }
        }
    }

    /*
     * If luid is present then this is a replace
     */
    private void replace(AggregatedDBItem aggregatedDBItem) throws DatabaseException {
        // Only items whose LUID already exists in the snapshot are processed. Each source item is
        // sorted into add, update or modified lists by its account and by whether a raw contact id
        // is known for it; an item whose account is neither "Cloud" nor supported is dropped.
        List<DBItem> dbItems = aggregatedDBItem.getDataBaseItemList();
        String cloudRawContactId = null;
        HashMap<String, String> existingRecords = new HashMap<String, String>();
        List<DBItem> dbItemsToAdd = new ArrayList<DBItem>(2);
        List<DBItem> dbItemsToUpdate = new ArrayList<DBItem>(2);
        List<DBItem> dbItemsModified = new ArrayList<DBItem>(2);
        String luid = aggregatedDBItem.getLUID();
        if (snapShot.isExistingLUID(luid)) {
            snapShot.removeLuidFromForceSyncContacts(luid);
            // Stays true unless the Cloud contact has to be created. Existing sources are
            // force-merged into the new cloud contact only in that case.
            boolean abortBatchAdd = true;
            for (DBItem dbItem : dbItems) {
                String sourceAccount = getSourceAccountName(dbItem, luid);
                if (sourceAccount.equals("Cloud")) {
                    cloudRawContactId = snapShot.getMCIDFromAggregateSnapshot(luid);
                    // No cloud raw contact recorded for this LUID means the Cloud item must be
                    // inserted as a new raw contact.
                    if (cloudRawContactId == null || cloudRawContactId.isEmpty()) {
                        dbItemsToAdd.add(dbItem);
                        abortBatchAdd = false;
                    } else {
                        dbItem.setId(cloudRawContactId);
                        // Resets the carried photo before taking this Cloud item's photo, so a
                        // photo from an earlier aggregated item cannot leak in.
                        serverPhotoBytes = null;
                        if (dbItem.getPhotoField() != null) {
                            serverPhotoBytes = dbItem.getPhotoField().getBinaryValue();
                        }
                        dbItemsToUpdate.add(dbItem);
                    }
                } else if (accountsManager.getSupportedAccounts().containsKey(sourceAccount)) {
                    String sourceRawContactId = snapShot.getRawContactId(dbItem.getSourceId(), luid);
                    dbItem.setId(sourceRawContactId);
                    // Modification code 0 sends the item to the modified list without a provider
                    // write, but its raw contact id is still recorded for merging.
                    if (dbItem.modification() == 0) {
                        existingRecords.put(sourceAccount, sourceRawContactId);
                        dbItemsModified.add(dbItem);
                    } else {
                        if (sourceRawContactId == null || sourceRawContactId.isEmpty()) {
                            // A native item with no raw contact yet gets the Cloud photo, if one
                            // was carried, before it is queued for insert.
                            addPhotoToNativeIfExistsInCloud(dbItem);
                            serverPhotoBytes = null;
                            dbItemsToAdd.add(dbItem);
                        } else {
                            dbItemsToUpdate.add(dbItem);
                            existingRecords.put(sourceAccount, sourceRawContactId);
                        }
                    }
                }
            }
            addOrReplaceContacts(aggregatedDBItem, cloudRawContactId, existingRecords, abortBatchAdd, dbItemsToAdd,
                    dbItemsToUpdate, dbItemsModified);
        }
    }

    /**
     * Adds the photo received with the cloud contact to a native contact
     */
    private void addPhotoToNativeIfExistsInCloud(DBItem dbItem) {
        // The carried bytes are added as field 501 and set as the item's photo field, only for
        // "F1-NAB" items or on GED devices.
        if (("F1-NAB".equals(dbItem.getSourceAccountName()) || isGEDDevice) && serverPhotoBytes != null) {
            DataBaseFieldImpl dbPhotoField = new DataBaseFieldImpl(501, serverPhotoBytes);
            dbItem.getFields().add(dbPhotoField);
            dbItem.setPhotoField(dbPhotoField);
        }
    }
    /**
     * Gets the source account name and validates if its F1-NAB account
     */
    private String getSourceAccountName(DBItem dbItem, String luid) throws DatabaseException {
        // A missing account name is an error on phones, while on tablets the item is treated as
        // "Cloud" and renamed so later steps see that name.
        String sourceAccount = dbItem.getSourceAccountName();
        if (sourceAccount == null) {
            if (!isTablet()) {
                throw new DatabaseException("Contact cannot be added without Cloud Contact",
                        luid + "_" + dbItem.getId());
            }
            sourceAccount = "Cloud";
            dbItem.setSourceAccountName(sourceAccount);
        }
        // On GED devices "F1-NAB" items may move to the Google account name from the session, and
        // the item's possibly new name is returned. Elsewhere "F1-NAB" maps to the native write
        // account, but the item keeps its old name.
        if (isGEDDevice && "F1-NAB".equals(sourceAccount)) {
            migrateF1_NABToGoogleAccount(dbItem, luid);
            sourceAccount = dbItem.getSourceAccountName();
        } else if (sourceAccount.equals("F1-NAB")) {
            sourceAccount = getNativeWriteAccount();
        }
        return sourceAccount;
    }
    /**
     * Adds Native contacts and updates the contentvalues batch values
     */
    protected void addOrReplaceContacts(AggregatedDBItem aggregatedDBItem, String cloudRawContactId,
                                        HashMap<String, String> existingRecords, boolean abortBatchAdd,
                                        List<DBItem> dbItemsToAdd, List<DBItem> dbItemsToUpdate,
                                        List<DBItem> dbItemsModified) throws DatabaseException {
        // New raw contacts are created first, so that a cloud contact id exists before updates run
        // and before sources are merged and recorded.
        String cloudContactId = add(dbItemsToAdd, dbItemsToUpdate, dbItemsModified,
                cloudRawContactId, aggregatedDBItem.getLUID());
        if (cloudContactId == null || cloudContactId.isEmpty()) {
            throw new DatabaseException("Contact cannot be added without Cloud Contact",
                    aggregatedDBItem.getId());
        }
        // dbItemsModified is passed only to pick the cloud raw contact id for photo handling; its
        // items are not rewritten.
        replaceDataBaseItems(dbItemsModified, dbItemsToUpdate);
        String luid = aggregatedDBItem.getLUID();
        aggregatedDBItem.setId(luid);
        // Existing source contacts are joined to the cloud contact only when the cloud contact was
        // created in this call.
        if (!abortBatchAdd && !existingRecords.isEmpty()) {
            forceMergeToExistingSource(cloudContactId, existingRecords);
        }
        try {
            // One bucket is shared across the three lists so a source id repeated anywhere in the
            // aggregated item is renamed.
            Set<String> duplicatesBucket = new HashSet<String>();
            updateSourceSnapshot(dbItemsToAdd, cloudContactId, luid, false, duplicatesBucket, true, -1);
            updateSourceSnapshot(dbItemsToUpdate, cloudContactId, luid, false, duplicatesBucket, false, -1);
            // Only modified items are recorded as modified and carry the aggregated photo status;
            // the other two lists pass -1.
            updateSourceSnapshot(dbItemsModified, cloudContactId, luid, true, duplicatesBucket, false,
                    aggregatedDBItem.getPhotoStatus());

            // Snapshot failures are logged and handled, not thrown, so the provider writes above
            // are kept even when the snapshot is left incomplete.
            snapShot.updateAggregateSnapShot(luid, cloudContactId);
            snapShot.removeSuccessLuid(luid);
        } catch (DataSnapshotException e) {
            log.warn(LOG_TAG, "exception during addOrReplaceContacts " + e.getMessage());
            ExceptionUtil.handleException(e, context);
        }
    }

    private void updateSourceSnapshot(List<DBItem> dbItemsToAdd, String cloudContactId,
                                      String luid, boolean modified, Set<String> duplicatesBucket,
                                      boolean newContact, int photoState) throws DataSnapshotException {
        if (!dbItemsToAdd.isEmpty()) {
            for (DBItem dbItem : dbItemsToAdd) {
                // Cloud items are left out because the cloud contact is recorded at aggregate
                // level by updateAggregateSnapShot.
                if (!dbItem.getSourceAccountName().equals("Cloud")) {
                    verifyAndModifySourceIdIfSameAsOtherSource(duplicatesBucket, dbItem);
                    snapShot.updateSourceLevelSnapShot(dbItem, cloudContactId, luid, modified, newContact,
                            photoState);
                }
            }
        }
    }

    private void replaceDataBaseItems(List<DBItem> dbItemsUpdated, List<DBItem> dbItemsToUpdate)
            throws DatabaseException {
        // Builds one replace batch over all update items and flushes it when the next item would
        // pass MAX_QUERY_SIZE. If a flush yields no results the method returns and skips the
        // version update.
        batchOperations.clear();
        int listSize = dbItemsToUpdate.size();
        List<String> syncSourceList = new ArrayList<String>();
        for (int index = 0; index < listSize; index++) {
            if (isMaxBatchSize(dbItemsToUpdate.get(index)) &&
                    !getExecuteBatchResult(index - 1, "replace")) {
                return;
            }
            // The same cloud raw contact id is resolved for every item; it only affects photo
            // handling for Cloud items.
            String cloudRawContactId = getRawContactId(dbItemsUpdated, dbItemsToUpdate);
            DBItem dbItem = dbItemsToUpdate.get(index);
            addContactPhotoToDbItem(dbItem, cloudRawContactId);
            // Ids of non-Cloud items are collected so their provider versions can be recorded
            // after the batch succeeds.
            if (!dbItem.getSourceAccountName().equals("Cloud")) {
                syncSourceList.add(dbItem.getId());
            }
            addToReplaceBatch(dbItem);
        }
        // Versions are read only after the last batch succeeded or when nothing was left to apply.
        if ((batchOperations.isEmpty() || getExecuteBatchResult(listSize, "replace")) && !syncSourceList.isEmpty()) {
            updateVersionForContact(syncSourceList);
        }
    }

    /**
     * pos only appears in the log line. The batch is cleared only after a successful apply; a
     * provider failure is rethrown with this message and the batch is left as it was.
     */
    private boolean getExecuteBatchResult(int pos, String logMessage) throws DatabaseException {
        boolean executed = false;
        try {
            ContentProviderResult[] batchResults = executeBatch(pos);
            batchOperations.clear();
            executed = batchResults != null;
        } catch (DatabaseException e) {
            throw new DatabaseException("Contacts2DAOImpl:Unable to " + logMessage +
                    " item in Batch ", e);
        }
        return executed;
    }


    /**
     * The native account's raw contact is preferred, then the first account name containing
     * "google", then one containing "yahoo"; only when none exists are all sources merged. Which
     * name is first depends on HashMap order.
     */
    private void forceMergeToExistingSource(String cloudContactId, HashMap<String, String> existingRecords) {
        AccountToSync nativeAccountToSync = accountsManager.findNativeAccount();
        if (nativeAccountToSync != null && existingRecords.containsKey(nativeAccountToSync.getName())) {
            forceMergeTwoContacts(existingRecords.get(nativeAccountToSync.getName()), cloudContactId);
        } else {
            Set<String> accountNames = existingRecords.keySet();
            if (!forceMerge(cloudContactId, existingRecords, accountNames, "google")
                    && !forceMerge(cloudContactId, existingRecords, accountNames, "yahoo")) {
                for (Map.Entry<String, String> entry : existingRecords.entrySet()) {
                    forceMergeTwoContacts(entry.getValue(), cloudContactId);
                }
            }
        }
    }

    /**
     * Merges at most one account: the first name, in key-set order, that contains accountName.
     */
    private boolean forceMerge(String cloudContactId, HashMap<String, String> existingRecords,
                               Set<String> accountNames, String accountName) {
        boolean isMatchFound = false;
        for (String name : accountNames) {
            if (name.contains(accountName)) {
                forceMergeTwoContacts(existingRecords.get(name), cloudContactId);
                isMatchFound = true;
                break;
            }
        }
        return isMatchFound;
    }
    /**
     * Adding a fresh batch of items to the device
     */
    @Override
    public void add(List<AggregatedDBItem> items) throws DatabaseException {
        // Every item gets a freshly generated LUID even when nothing is inserted for it.
        Set<String> forceSyncLocalUids = null;
        for (AggregatedDBItem item : items) {
            String luid = snapShot.getNextGeneratedLuid();
            item.setLUID(luid);
            List<DBItem> dbItemsToAdd = item.getDataBaseItemList();
            // Items are inserted only when at least one source item has a content checksum not
            // seen before.
            if (isAddContact(dbItemsToAdd, luid)) {
                String cloudContactId = add(dbItemsToAdd, null, null, null, luid);
                if (cloudContactId != null && !cloudContactId.isEmpty()) {
                    // The item id becomes the cloud raw contact id and the aggregate snapshot
                    // links it to the new LUID.
                    item.setId(cloudContactId);
                    snapShot.updateAggregateSnapShot(luid, cloudContactId);
                }
            } else {
                if (forceSyncLocalUids == null) {
                    forceSyncLocalUids = new HashSet<String>();
                }
                forceSyncLocalUids.add(luid);
            }
        }
        // LUIDs of items that were all duplicates are handed to the snapshot together, once per
        // call.
        if (forceSyncLocalUids != null) {
            log.verboseFormat(LOG_TAG, " Dedupe updateLuidsToBeDeleted :: " + forceSyncLocalUids);
            snapShot.updateLuidsToBeDeleted(forceSyncLocalUids);
            forceSyncLocalUids.clear();
        }
    }

    /**
     * Returns true when at least one checked item is new. Items whose key is already known are
     * removed from dbItems and their LUID is marked for force sync. On phones, items from "Cloud"
     * are not checked and stay in the list.
     */
    private boolean isAddContact(List<DBItem> dbItems, String luid) {
        List<DBItem> duplicateItems = null;
        boolean abortAdd = false;
        for (DBItem dbItem : dbItems) {
            if (isTablet() || dbItem.getSourceAccountName() == null || !dbItem.getSourceAccountName().equals("Cloud")) {
                long crc = 0;
                try {
                    // If the checksum fails it stays 0, so the key becomes "0" followed by the
                    // account name.
                    crc = snapShot.calculateCRC(dbItem);
                } catch (DataSnapshotException e) {
                    log.verboseWithThrowable(LOG_TAG, "Snapshot exception when calculating crc : ", e);
                    ExceptionUtil.handleException(e, context);

                }
                if (isGEDDevice) {
                    if ("F1-NAB".equals(dbItem.getSourceAccountName())) {
                        migrateF1_NABToGoogleAccount(dbItem, luid);
                    }
                }
                // The key joins the checksum and the account name, so the same content in two
                // accounts is not a duplicate. Example: checksum 12345 with "Cloud" gives
                // "12345Cloud".
                String key = crc + dbItem.getSourceAccountName();
                log.verboseFormat(LOG_TAG, "Dedupe contact CRC is : " + key);
                if (!snapShot.getCRCList().contains(key)) {
                    abortAdd = true;
                    snapShot.updateCRCList(key);
                } else {
                    if (duplicateItems == null) {
                        duplicateItems = new ArrayList<DBItem>();
                    }
                    duplicateItems.add(dbItem);
                    snapShot.addLuidToForceSyncContacts(luid);
                    log.verboseFormat(LOG_TAG, "Dedupe  forceSyncLuid : " + luid);
                }
            }
        }
        if (duplicateItems != null && !duplicateItems.isEmpty()) {
            // Duplicates are removed after the loop, since removing during the for-each would
            // break the iteration.
            dbItems.removeAll(duplicateItems);
            duplicateItems.clear();
        }
        return abortAdd;
    }

    private void migrateF1_NABToGoogleAccount(DBItem dbItem, String luid) {
        // With no Google account name in the session the item is left unchanged and not marked for
        // force sync.
        String googleAccountName = sessionManager.getString("ged_Account_Name", null);
        log.verboseFormat(LOG_TAG, " GED :: GED_ACCOUNT_NAME " + googleAccountName);
        if (googleAccountName != null && googleAccountName != null) {
            snapShot.addLuidToForceSyncContacts(luid);
            dbItem.setSourceAccountName(googleAccountName);
        }
    }

    private ArrayList<ContentProviderResult> addToBatchOrRemoveItemsForSourcesNotSupported(
            List<DBItem> dbItemsToAdd, List<DBItem> dbItemsToUpdate, List<DBItem> dbItemsModified)
            throws DatabaseException {
        // Results from every flush are appended in order, so the caller can pair them with the
        // remaining items. Unsupported items are removed from dbItemsToAdd here, which keeps that
        // list aligned with the results.
        ArrayList<ContentProviderResult> contentProviderResults = new ArrayList<ContentProviderResult>();
        if (dbItemsToAdd != null && !dbItemsToAdd.isEmpty()) {
            String cloudRawContactId = getRawContactId(dbItemsToUpdate, dbItemsModified);
            Iterator<DBItem> iterator = dbItemsToAdd.iterator();
            while (iterator.hasNext()) {
                DBItem dbItem = iterator.next();
                // Photos are moved between Cloud and native items only on phones.
                if (!isTablet()) {
                    addContactPhotoToDbItem(dbItem, cloudRawContactId);
                }
                // This also fills values with the account columns that the following addToBatch
                // relies on, so values must not be cleared between the two calls.
                if (isUnSupportedAccountType(dbItem)) {
                    iterator.remove();
                    continue;
                }
                // The pending batch is applied before this item is queued, so all of the item's
                // raw contact and data operations end up in the same batch.
                if (isMaxBatchSize(dbItem)) {
                    ContentProviderResult[] resultsAdd = executeBatch(dbItemsToAdd.size());
                    Collections.addAll(contentProviderResults, resultsAdd);
                    batchOperations.clear();
                    debug("Results size :" + contentProviderResults.size());
                }
                addToBatch(dbItem);
            }
            // Whatever is still pending is applied here; if nothing was queued the result list
            // stays empty.
            if (!batchOperations.isEmpty()) {
                ContentProviderResult[] resultsAdd = executeBatch(dbItemsToAdd.size());
                Collections.addAll(contentProviderResults, resultsAdd);
                batchOperations.clear();
                debug("Results size :" + contentProviderResults.size());

            }
        }
        return contentProviderResults;
    }

    /**
     * Clears the row buffer and then writes the account columns into it; the return value is true
     * when the item's account cannot be written.
     */
    private boolean isUnSupportedAccountType(DBItem dbItem) throws DatabaseException {
        values.clear();
        return updateAccountNameAndType(dbItem);
    }

    /**
     * A Cloud item with a photo stores it for later native items; one without a photo may pick up
     * the device photo. A native item on "F1-NAB" or GED takes the carried photo and then clears
     * it.
     */
    private void addContactPhotoToDbItem(DBItem dbItem, String cloudRawContactId) {
        if (dbItem.getSourceAccountName().equals("Cloud")) {
            if (dbItem.getPhotoField() != null) {
                serverPhotoBytes = dbItem.getPhotoField().getBinaryValue();
            } else {
                if (cloudRawContactId != null) {
                    addContactPhotoToCloudDbItem
                            (dbItem, cloudRawContactId);
                }
            }
        } else if (("F1-NAB".equals(dbItem.getSourceAccountName()) || isGEDDevice)) {
            addContactPhotoToNativeDbItem(dbItem, serverPhotoBytes);
            serverPhotoBytes = null;
        }
    }

    /*
     * Adds a new  sync item info DB
     */
    private String add(List<DBItem> dbItemsToAdd, List<DBItem> dbItemsToUpdate, List<DBItem> dbItemsModified,
                       String cloudRawContactId, String luid) throws DatabaseException {
        // cloudRawContactId is null on a fresh add, and then the first inserted "Cloud" item
        // becomes the cloud contact.
        String cloudContactId = cloudRawContactId;
        batchOperations.clear();
        List<String> listOfNewContactIds = new ArrayList<String>();
        List<ContentProviderResult> listOfResults = addToBatchOrRemoveItemsForSourcesNotSupported(dbItemsToAdd,
                dbItemsToUpdate, dbItemsModified);
        // Having items to add but no results at all is treated as a failed batch.
        if (dbItemsToAdd != null && !dbItemsToAdd.isEmpty() &&
                (listOfResults == null || listOfResults.isEmpty())) {
            throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", luid);
        }
        // New raw contact ids are taken from result URIs whose path contains "raw_contacts", in
        // batch order.
        findRawContactId((ArrayList<ContentProviderResult>) listOfResults, listOfNewContactIds);
        if (dbItemsToAdd != null && !dbItemsToAdd.isEmpty()) {
            for (int i = 0; i < dbItemsToAdd.size(); i++) {
                DBItem dbItem = dbItemsToAdd.get(i);
                // Pairs item i with the i-th new raw contact id, which assumes each remaining item
                // produced exactly one such result, in order.
                String contactId = listOfNewContactIds.get(i);
                dbItem.setId(contactId);
                if (cloudContactId == null && dbItem.getSourceAccountName() != null
                        && dbItem.getSourceAccountName().equals("Cloud")) {
                    // On phones a Cloud contact added alone, with nothing to update or modify, is
                    // saved in the snapshot's contact id list.
                    if (1 == dbItemsToAdd.size() && (dbItemsToUpdate == null || dbItemsToUpdate.isEmpty()) &&
                            (dbItemsModified == null || dbItemsModified.isEmpty()) && !isTablet()) {
                        if (snapShot == null) {
                            snapShot = DataSnapShotImpl.getInstance(context, log, documentStore);
                        }
                        snapShot.saveContactId(dbItem.getId());
                    }
                    cloudContactId = contactId;
                }
            }
        }
        // Without a LUID the cloud contact id is used in the exception message.
        if (luid == null) {
            luid = cloudContactId;
        }
        if (cloudContactId == null || cloudContactId.isEmpty()) {
            throw new DatabaseException("Contact cannot be added without Cloud Contact", luid);
        }

        // Tablets only record sources in the snapshot, while phones also force-merge each new
        // source raw contact into the cloud contact.
        if (isTablet()) {
            updateSourceIdAndSnapshotTablet(dbItemsToAdd, cloudContactId, luid);
        } else {
            mergeAllSourcesToCloud(dbItemsToAdd, cloudContactId, luid);
        }
        return cloudContactId;
    }

    /**
     * Only snapshot photo state 5 counts as changed.
     */
    private boolean isContactPhotoChanged(String rawContactId) {
        boolean isChanged;
        int photoState = snapShot.getContactPhotoState(rawContactId);
        switch (photoState) {
            case 5:
                isChanged = true;
                break;
            default:
                isChanged = false;
                break;
        }
        return isChanged;
    }

    private void mergeAllSourcesToCloud(List<DBItem> dbItemsToAdd, String cloudContactId, String luid) {
        Set<String> duplicatesBucket = new HashSet<String>();
        for (DBItem dbItem : dbItemsToAdd) {
            // The cloud raw contact itself is skipped; each other new raw contact is kept together
            // with it and then recorded as a source.
            if (!dbItem.getId().equals(cloudContactId)) {
                forceMergeTwoContacts(cloudContactId, dbItem.getId());
                try {
                    verifyAndModifySourceIdIfSameAsOtherSource(duplicatesBucket, dbItem);
                    snapShot.updateSourceLevelSnapShot(dbItem, cloudContactId, luid, false, false, -1);
                } catch (DataSnapshotException e) {
                    log.warn(LOG_TAG, "exception during mergeAllSourcesToCloud " + e.getMessage());
                    ExceptionUtil.handleException(e, context);
                }
            }
        }
    }

    /**
     * Records every added item as a source of the cloud contact without merging, including the
     * Cloud item itself.
     */
    private void updateSourceIdAndSnapshotTablet(List<DBItem> dbItemsToAdd, String cloudRawContactId,
                                                 String luid) {
        Set<String> duplicatesBucket = new HashSet<String>();
        for (DBItem dbItem : dbItemsToAdd) {
            try {
                verifyAndModifySourceIdIfSameAsOtherSource(duplicatesBucket, dbItem);
                snapShot.updateSourceLevelSnapShot(dbItem, cloudRawContactId, luid, false, false, -1);
            } catch (DataSnapshotException e) {
                log.warn(LOG_TAG, "exception during updateSourceIdAndSnapshotTablet " + e.getMessage());
                ExceptionUtil.handleException(e, context);
            }
        }
    }

    @Override
    public void updateSnapshotForTablet(String luid) {
        snapShot.updateSourceLevelSnapShotForTablet(luid);
    }

    /**
     * The first item with a given source id keeps it; later ones get their raw contact id plus
     * "a". Example: a second item with source id "77" and id "1203" becomes "1203a".
     */
    private void verifyAndModifySourceIdIfSameAsOtherSource(Set<String> duplicatesBucket, DBItem dbItem) {
        String sourceId = dbItem.getSourceId();
        if (!duplicatesBucket.contains(sourceId)) {
            duplicatesBucket.add(sourceId);
        } else {
            dbItem.setSourceId(dbItem.getId() + "a");
        }
    }


    /**
     * For code 6 with a changed photo state, the provider's current photo is added as field 501
     * when present; the code then becomes 2 whether or not a photo was found.
     */
    private void addContactPhotoToCloudDbItem(DBItem dbItem, String cloudRawContactId) {
        if (6 == dbItem.modification() && isContactPhotoChanged(cloudRawContactId)) {
            byte[] rawContactPhoto = ContactPhotoHandler.getRawContactPhoto(cloudRawContactId, contentResolver);
            if (rawContactPhoto != null && rawContactPhoto.length > 0) {
                DataBaseFieldImpl dbPhotoField = new DataBaseFieldImpl(501,
                        rawContactPhoto);
                dbItem.getFields().add(dbPhotoField);
            }
            dbItem.setModification(2);
        }
    }

    /**
     * Without bytes, a code-8 item is switched to code 6.
     */
    private void addContactPhotoToNativeDbItem(DBItem dbItem, byte[] photoBytes) {
        if (photoBytes != null && photoBytes.length > 0) {
            DataBaseFieldImpl dbPhotoField = new DataBaseFieldImpl(501,
                    photoBytes);
            dbItem.getFields().add(dbPhotoField);
            dbItem.setPhotoField(dbPhotoField);
        } else {
            if (8 == dbItem.modification()) {
                dbItem.setModification(6);
            }
        }
    }

    /**
     * Modified and updated lists are searched in that order for an item holding the cloud raw
     * contact id.
     */
    private String getRawContactId(List<DBItem> dbItemsUpdated, List<DBItem> dbItemsModified) {
        DBItem contactItem = findContactItemWithRawContactId(dbItemsUpdated);
        if (contactItem == null) {
            contactItem = findContactItemWithRawContactId(dbItemsModified);
        }
        return contactItem != null ? contactItem.getId() : null;
    }

    private DBItem findContactItemWithRawContactId(List<DBItem> updatedContacts) {
        if (updatedContacts != null && !updatedContacts.isEmpty()) {
            for (DBItem dbItem : updatedContacts) {
                // Any named item qualifies on GED devices and tablets; on other devices it must be
                // "F1-NAB".
                if ((dbItem.getSourceAccountName() != null) &&
                        ("F1-NAB".equals(dbItem.getSourceAccountName()) || isGEDDevice || isTablet())) {
                    return dbItem;
                }
            }
        }
        return null;
    }

    /*
     * Forces the provider to keep the two raw contacts aggregated together
     */
    private void forceMergeTwoContacts(String existingRawContactId, String newRawContactId) {
        // Applied at once in its own batch, separate from batchOperations; TYPE_KEEP_TOGETHER
        // makes the provider aggregate the two raw contacts into one contact.
        ArrayList<ContentProviderOperation> mergeOperationsBatch = new ArrayList<ContentProviderOperation>();
        mergeOperationsBatch.add(ContentProviderOperation.
                newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI).
                withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER).
                withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, existingRawContactId).
                withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, newRawContactId).
                build());

        // Failures are only printed, so a failed merge does not stop the caller.
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, mergeOperationsBatch);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /*
     * Determines if the batch size has reached max
     */
    private boolean isMaxBatchSize(DBItem dbItem) {
        // Counts one raw contact operation plus one per field. Example: 12 fields and 480 pending
        // operations give 13 + 480 = 493 > 490, so true; with 477 pending the total is 490, which
        // is not over.
        int fieldSize =  1 ;
        if (dbItem.getFields() != null) {
            fieldSize += dbItem.getFields().size();
        }
        if (MAX_QUERY_SIZE < fieldSize + batchOperations.size()) {
            return true;
        }
        return false;
    }

    /*
     * Executes the contact batch
     */
    private ContentProviderResult[] executeBatch(int totalItems) throws DatabaseException {
        // Applies batchOperations without clearing it; totalItems only feeds the log line.
        // Provider errors are wrapped in DatabaseException.
        ContentProviderResult[] batchResults;
        try {
            long time = System.currentTimeMillis();
            debug("ContentResolver.applyBatch() : batch size :" + batchOperations.size());
            batchResults = contentResolver.applyBatch(ContactsContract.AUTHORITY, batchOperations);

            debug("ContentResolver.applyBatch() : query=,contacts="
                    + totalItems + ",time="
                    + (System.currentTimeMillis() - time) + " ms");

        } catch (RemoteException e) {
            throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
        } catch (OperationApplicationException e) {
            throw new DatabaseException("Contacts2DAOimpl:Unable to Execute Batch ", e);
        }

        return batchResults;
    }

    private List<String> findRawContactId(ArrayList<ContentProviderResult> results,
                                          List<String> list) {
        for (ContentProviderResult res : results) {
            if (res.uri != null
                    && res.uri.getPath().contains("raw_contacts")) {
                list.add(Long.toString(ContentUris.parseId(res.uri)));
            }

        }
        return list;
    }

    /**
     * Static, so every instance shares the counter that keeps sourceid values distinct within one
     * millisecond.
     */
    static int srcIdIncr;

    private boolean addToBatch(DBItem dbItem) {
        // Builds the raw contact insert from the account columns already in values plus sourceid
        // and raw_contacts fields, then queues the item's data rows pointing back at it.
        long time = System.currentTimeMillis();
        // srcID
        if (!dbItem.getSourceAccountName().contains("@gmail.com")) {
            // Once the counter passes 999 it restarts at 0. Example: time 1000 with counter 5
            // gives "1005", and the counter becomes 6.
            if (999 < srcIdIncr) {
                srcIdIncr = 0;
            }
            values.put("sourceid", Long.toString(System.currentTimeMillis()
                    + srcIdIncr++));
        }
        // The index the raw contact insert will occupy, used as the back reference for every data
        // row of this item. Example: with 20 pending operations the insert lands at index 20.
        int size = batchOperations.size();
        List<DataBaseField> fields = dbItem.getFields();
        for (DataBaseField dAndroidField : fields) {
            int fieldId = dAndroidField.getFieldId();
            AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                    .convertFieldIdToAndroidDBMappingItem(fieldId);
            if (mappingItem2 == null)
                continue;
            // Only raw_contacts fields go into the raw contact row here; data fields are handled
            // by addFieldsToBatch.
            if ("raw_contacts".equals(mappingItem2.getTable())) {
                updateRestrictions(mappingItem2);
                fillInValuesDependingOnComplexity(dAndroidField, mappingItem2, dbItem.modification());
            }
        }
        batchOperations.add(OpsBuilder.buildAddOpForContacts(values));
        addFieldsToBatch(dbItem, size);
        debug("addToBatch():FieldMapping: "
                + (System.currentTimeMillis() - time) + " ms");

        return true;
    }

    /**
     * Copies only restrictions that are not access data into values.
     */
    private void updateRestrictions(AndroidDBMappingItem2 mappingItem2) {
        if (mappingItem2.getRestrictions() != null) {
            for (MappingRestriction restriction : mappingItem2
                    .getRestrictions()) {
                if (restriction.isAccessData() == false) {
                    values.put(restriction.getColumnName(), restriction.getValue());
                }
            }
        }
    }

    /**
     * getting account name and type from the dbitem
     * This method fetch the account name and type for pushing data to device
     *
     * @return true if the account of the item is not supported
     */
    private boolean updateAccountNameAndType(DBItem dbItem) throws DatabaseException {
        // Writes account_type and account_name into values for writable accounts and returns true,
        // leaving values without account columns, when the account is neither "Cloud" nor
        // supported.
        boolean isUnSupportedAccountType = true;
        String sourceAccountName = dbItem.getSourceAccountName();
        Map<String, String> supportedAccounts = accountsManager.getSupportedAccounts();
        String accountName = null;
        if (sourceAccountName != null) {
            accountName = sourceAccountName;
            // "F1-NAB" is written under the native write account's name.
            if (accountName.equals("F1-NAB")) {
                accountName = getNativeWriteAccount();
            }
        } else if (isTablet()) {
            dbItem.setSourceAccountName("Cloud");
            accountName = "Cloud";
        } else {
            throw new DatabaseException("Cannot add contact. No correct accounts found");
        }
        if (accountName.equals("Cloud")) {
            log.verboseFormat(LOG_TAG, "Write Account Name : %s", accountName);
            // The Cloud account uses one fixed account type and the account name "Cloud".
            values.put("account_type", "com.brinotix.mediamanager.account");
            values.put("account_name", "Cloud");
            isUnSupportedAccountType = false;
        } else if (supportedAccounts.containsKey(accountName)) {
            log.verboseFormat(LOG_TAG, "Write Account Name : %s", accountName);
            values.put("account_type", supportedAccounts.get(accountName));
            values.put("account_name", accountName);
            isUnSupportedAccountType = false;
        }
        return isUnSupportedAccountType;
    }

    private void addToDeleteBatch(String id) {
        long time = System.currentTimeMillis();
        // Built without the sync-adapter parameter, so the provider handles it as a normal delete
        // of that raw contact _id.
        Uri uri = RawContacts.CONTENT_URI.buildUpon().build();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(uri);
        builder.withSelection(getDeleteQuerySelection(),
                new String[]{id});
        batchOperations.add(builder.build());
        debug("addToDeleteBatch():FieldMapping: "
                + (System.currentTimeMillis() - time) + " ms");
    }

    private String getDeleteQuerySelection() {
        return RawContacts._ID + " = ? ";
    }

    /*
     * Raw contact fields are added as updates, data fields as new inserts
     */
    private void addToReplaceBatch(DBItem dbItem) {

        // Rebuilds one raw contact in place: raw_contacts fields become update operations,
        // matching device data rows are updated or deleted, and server fields with no device row
        // are inserted as new rows.
        Uri baseUri;
        clearFields();

        // Resets the mapping manager's per-type counters so numbering starts fresh for this
        // contact.
        mappingManager.clearTypesCounter();

        String rawContactId = dbItem.getId();

        log.verboseFormat(LOG_TAG, "addToReplaceBatch rawContactId = " + rawContactId);

        // Works on a copy because matching device rows remove server fields from this list while
        // the item's own field list must stay intact.
        List<DataBaseField> fields = new ArrayList<DataBaseField>(dbItem.getFields());
        updateDBItemWithDatabaseFields(dbItem, rawContactId, fields);

        // After the merge above, this loop only sees server fields that matched no device row.
        for (DataBaseField dbField : fields) {
            values.clear();

            int fieldId = dbField.getFieldId();
            AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                    .convertFieldIdToAndroidDBMappingItem(fieldId);
            if (mappingItem2 == null)
                continue;

            baseUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                    mappingItem2.getTable());

            if ("raw_contacts".equals(mappingItem2.getTable())) {
                // raw_contacts fields are written only when the raw contact id is known.
                if (rawContactId != null) {

                    if (mappingItem2.getRestrictions() != null) {
                        for (MappingRestriction restriction : mappingItem2.getRestrictions()) {
                            if (restriction.isAccessData() == false) {
                                values.put(restriction.getColumnName(), restriction.getValue());
                            }
                        }
                    }

                    fillInValuesDependingOnComplexity(dbField,
                            mappingItem2, dbItem.modification());

                    batchOperations.add(OpsBuilder
                            .buildUpdateOpForContacts(values, rawContactId,
                                    mappingItem2.getTable()));
                }
            }
            if ("data".equals(mappingItem2.getTable())) {
                String rawContactRowId;
                // group memberships are replaced only for F1-NAB and Cloud contacts
                if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mappingItem2.getMimeType())) {
                    // Group memberships are rewritten only for "F1-NAB" and "Cloud" items: the old
                    // rows are deleted at once and one insert is queued per group.
                    if (dbItem.getSourceAccountName().equals("F1-NAB") || dbItem.getSourceAccountName().equals("Cloud")) {
                        rawContactRowId = rawContactId;
                        Uri.Builder dataBuilder = ContactsContract.Data.CONTENT_URI.buildUpon();
                        ContentValues cValues = new ContentValues();
                        contentResolver.delete(dataBuilder.build(), "raw_contact_id=? and mimetype=?", new String[]{rawContactRowId, mappingItem2.getMimeType()});
                        cValues.put("mimetype", mappingItem2.getMimeType());
                        // get list of groups
                        List<Object> groups = dbField.getMultiValue().getValues();
                        for (Object group : groups) {
                            cValues.put(mappingItem2.getDataColumnName(), DAOUtil.getOrCreateGroupId(group.toString(), contentResolver, writeAccount));
                            addToBatchInsert(baseUri, cValues, rawContactRowId);
                        }

                        cValues.clear();

                    }
                } else {
                    values.put("mimetype", mappingItem2.getMimeType());

                    updateValuesWithRestriction(mappingItem2);
                    fillInValuesDependingOnComplexity(dbField,
                            mappingItem2, dbItem.modification());

                    // Name and organization columns are held back so one row of each is inserted
                    // after the loop.
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mappingItem2.getMimeType())) {
                        nameValues.putAll(values);
                        values.clear();
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                            .equals(mappingItem2.getMimeType())) {
                        orgValues.putAll(values);
                        values.clear();
                    } else {
                        addToBatchInsert(baseUri, values, rawContactId);
                    }
                }
            }

        }
        // The name and organization rows are queued last, after all other rows of this contact.
        values.clear();
        if (nameValues.size() > 0) {
            addToBatchInsert(Data.CONTENT_URI, nameValues,
                    rawContactId);
        }
        if (orgValues.size() > 0) {
            addToBatchInsert(Data.CONTENT_URI, orgValues,
                    rawContactId);
        }
    }

    private void updateDBItemWithDatabaseFields(DBItem dbItem,
                                                String rawContactId, List<DataBaseField> fields) {
        // Resets the group flag before reading so group membership rows are processed again for
        // this contact.
        mappingManager.resetGroupProcessedFlag();
        Cursor cursor = CursorBuilder.getDataCursor(rawContactId,
                mappingProcessor, contentResolver);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The table name passed is "data", the last path segment of Data.CONTENT_URI,
                    // which sends every row to replaceDataColumns.
                    replaceAndroidDataToDatabaseField(cursor, Data.CONTENT_URI.buildUpon()
                            .build().getLastPathSegment(), fields,
                            dbItem.modification(), dbItem);
                }
            }
        } finally {

            // The cursor is closed in finally so an exception while merging rows does not leak it.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queues the data rows of a new raw contact, each pointing back at the raw contact insert at
     * backReferenceIndex in the same batch.
     */
    private void addFieldsToBatch(DBItem dbItem, int backReferenceIndex) {
        clearFields();

        List<DataBaseField> fields = dbItem.getFields();

        mappingManager.clearTypesCounter();
        int versionAdjust = 0;
        for (DataBaseField dbField : fields) {
            int fieldId = dbField.getFieldId();
            // Adjustments from each field are carried along and OR-ed into the initial contact
            // version when the item's version is set after the loop.
            versionAdjust = mappingManager.getVersionAdjustment(versionAdjust, dbField, fieldId);
            AndroidDBMappingItem2 mappingItem2 = mappingProcessor
                    .convertFieldIdToAndroidDBMappingItem(fieldId);
            if (mappingItem2 == null)
                continue;

            Uri baseUri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                    mappingItem2.getTable());

            if ("data".equals(mappingItem2.getTable())) {
                values.put("mimetype", mappingItem2.getMimeType());

                updateValuesWithRestriction(mappingItem2);
                if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mappingItem2.getMimeType())) {
                    // Group rows of accounts other than "F1-NAB" and "Cloud" are skipped.
                    if (!dbItem.getSourceAccountName().equals("F1-NAB") && !dbItem.getSourceAccountName().equals("Cloud")) {
                        continue;
                    }
                    List<Object> groups = dbField.getMultiValue().getValues();

                    for (Object group : groups) {
                        values.put(mappingItem2.getDataColumnName(),
                                DAOUtil.getOrCreateGroupId(group.toString(), contentResolver, writeAccount));
                        addToBatchInsert(baseUri, values, backReferenceIndex);
                    }
                    values.clear();
                } else {
                    fillInValuesDependingOnComplexity(dbField,
                            mappingItem2, dbItem.modification());
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mappingItem2.getMimeType())) {
                        nameValues.putAll(values);
                        values.clear();
                    }
                    else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mappingItem2.getMimeType())) {
                        orgValues.putAll(values);
                        values.clear();
                    } else {
                        addToBatchInsert(baseUri, values, backReferenceIndex);
                    }
                }
            }
            // Cleared after every field so no columns carry over into the next field's row.
            values.clear();
        }

        if (nameValues.size() > 0) {
            addToBatchInsert(Data.CONTENT_URI, nameValues,
                    backReferenceIndex);
        }
        if (orgValues.size() > 0) {
            addToBatchInsert(Data.CONTENT_URI, orgValues,
                    backReferenceIndex);
        }

        ((DatabaseItemImpl) dbItem).setVersion(mappingProcessor.getInitialContactVersion() | versionAdjust);
    }

    private void addToBatchInsert(Uri contentUri, ContentValues values,
                                  int backRef) {
        ContentProviderOperation.Builder builder = null;
        builder = ContentProviderOperation.newInsert(contentUri).withValues(
                values);
        // The raw contact id of each data row comes from the result of the operation at index
        // backRef in the same applyBatch call.
        builder.withValueBackReference(Data.RAW_CONTACT_ID, backRef);
        batchOperations.add(builder.build());
    }

    /**
     * Set only in the constructor; the handlers above call ExceptionUtil statically.
     */
    private final ExceptionUtil exceptionUtil;

    /*
     * If already mapped to android then delete else ignore
     */
    @Override
    public void delete(List<AggregatedDBItem> aggregatedList) throws DatabaseException {
        // Each item's raw contacts are queued for deletion, and snapshot entries are dropped only
        // after a batch applies; a flush that yields no results ends the call.
        batchOperations.clear();
        ArrayList<String> cloudIdLuidList = new ArrayList<String>();
        ArrayList<String> rawContactIdsLuidList = new ArrayList<String>();
        for (AggregatedDBItem aggregatedItem : aggregatedList) {
            // The batch is flushed when it holds at least MAX_QUERY_SIZE operations, before the
            // next item is added. Snapshot entries are removed only after a batch has been
            // applied.
            if (MAX_QUERY_SIZE <= batchOperations.size()) {
                if (!batchOperations.isEmpty()) {
                    if (!getExecuteBatchResult(batchOperations.size(), "delete")) {
                        return;
                    }
                    deleteIdsFromSnapshots(cloudIdLuidList, rawContactIdsLuidList);
                }
                batchOperations.clear();
            }
            delete(aggregatedItem, cloudIdLuidList, rawContactIdsLuidList);
        }
        // The remainder is applied, and the snapshot updated, only when something is pending.
        if (!batchOperations.isEmpty() && getExecuteBatchResult(batchOperations.size(), "delete")) {
            deleteIdsFromSnapshots(cloudIdLuidList, rawContactIdsLuidList);
        }
    }

    public void delete(AggregatedDBItem item, List<String> cloudIdLuidList, List<String> rawContactIdsLuidList) throws
            DatabaseException {
        // LUIDs missing from the snapshot are skipped, since no device contact is linked to them.
        String aggregatedItemId = item.getLUID();
        if (snapShot.isExistingLUID(aggregatedItemId)) {
            String cloudId = snapShot.getMCIDFromAggregateSnapshot(aggregatedItemId);
            List<String> rawContactIds = snapShot.getAllRawContactsIdsBasedOnLuid(aggregatedItemId);
            // On tablets with no recorded sources only the cloud raw contact is deleted; elsewhere
            // the sources and the cloud contact are deleted together, and a phone item with no
            // recorded sources queues nothing.
            if (isTablet() && rawContactIds == null) {
                List<String> contactIds = new ArrayList<String>();
                contactIds.add(cloudId);
                addToBatchOrExecuteDelete(contactIds, rawContactIdsLuidList);
            } else if (rawContactIds != null) {
                rawContactIds.add(cloudId);
                addToBatchOrExecuteDelete(rawContactIds, rawContactIdsLuidList);
            }

            // The cloud id is recorded even when no delete was queued, so its aggregate entry is
            // removed on the next snapshot update.
            cloudIdLuidList.add(cloudId);
        }
    }


    private void deleteIdsFromSnapshots(List<String> cloudIdLuidList, List<String> rawContactIdsLuidList) {
        // Aggregate entries are removed first, taking each cloud id out of the raw id list so the
        // second loop removes only source entries.
        try {
            for (String cloudId : cloudIdLuidList) {
                snapShot.deleteFromAggregate(cloudId);
                rawContactIdsLuidList.remove(cloudId);
                snapShot.removeFromSingleCloudContactIds(cloudId);
            }
            for (String rawId : rawContactIdsLuidList) {
                snapShot.deleteFromSource(rawId);
                snapShot.deleteRawContactsFromSourceMap(rawId);
            }
        } catch (DataSnapshotException e) {
            log.warn(LOG_TAG, "exception during deleteIdsFromSnapshots " + e.getMessage());
            ExceptionUtil.handleException(e, context);
        }
    }

    private void addToBatchOrExecuteDelete(List<String> rawContactIds, List<String> rawContactIdsLuidList) throws DatabaseException {
        // Each raw contact id is queued and recorded for later snapshot cleanup, with no size
        // check of its own.
        for (String rawContactId : rawContactIds) {
            addToDeleteBatch(rawContactId);
            rawContactIdsLuidList.add(rawContactId);
        }
    }


    private int getPageSize(final ServiceReference contactDaoReference) {
        // A missing reference or property falls back to DEFAULT_PAGE_SIZE.
        if (contactDaoReference != null) {
            final Integer configPageSize = (Integer) contactDaoReference.getProperty("pageSize");
            if (configPageSize != null) {
                return configPageSize;
            }
        }
        return DEFAULT_PAGE_SIZE;
    }

    public String getNativeWriteAccount() {
        // Before open() has set writeAccount, the native account is looked up on every call.
        return writeAccount == null ? accountsManager.findNativeAccount().getName() : writeAccount.getName();
    }

    /**
     * Used only to decide when the batch of cloud deletes must be flushed.
     */
    private BOBuilder boBuilder;

    /*
     * Add contacts to delete batch
     */
    private void addToDeleteCloudBatch(String id) {
        Uri uri = RawContacts.CONTENT_URI.buildUpon().build();
        // The sync-adapter flag makes the provider remove the raw contact outright instead of only
        // marking it deleted.
        uri = uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString())
                .build();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(uri);
        builder.withSelection("_id=?", new String[]{id});
        batchOperations.add(builder.build());
    }

    /**
     * On phones, deletes cloud-account raw contacts that are the only raw contact of their
     * contact, unless the snapshot lists them as single cloud contacts, and records the deleted
     * ids in the snapshot.
     */
    public void cleanContactsWithOnlyCloudAccount() {
        String accountType = "com.brinotix.mediamanager.account";
        if (!isTablet()) {
            Cursor cloudCur =
                    CursorBuilder.getContactIdsOfCloudContacts(contentResolver, accountType);
            Set<String> rawContactsDeleted = new HashSet<String>();
            int cloud_batch_count = 0;
            try {
                while (cloudCur != null && cloudCur.moveToNext()) {
                    final String contactId = String.valueOf(cloudCur.getInt(cloudCur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
                    Cursor cloudContactsData = CursorBuilder.getRawContactIdsWithCloud(contentResolver, contactId);
                    try {
                        // Exactly one raw contact row for the contact means the cloud raw contact
                        // has no other source beside it.
                        if (cloudContactsData != null && 1 == cloudContactsData.getCount()) {
                            cloudContactsData.moveToNext();
                            String id = String.valueOf(cloudContactsData.getInt(0));
                            if (snapShot == null) {
                                snapShot = DataSnapShotImpl.getInstance(context, log, documentStore);
                            }
                            if (!snapShot.getSingleCloudContactIds().contains(id)) {
                                // A failed flush is logged and the loop goes on; the counter is
                                // only reset when the flush succeeds.
                                if (boBuilder.isMaxBatchSize(1, batchOperations.size())) {
                                    try {
                                        executeBatch(cloud_batch_count);
                                        cloud_batch_count = 0;
                                        batchOperations.clear();
                                    } catch (DatabaseException e) {
                                        e.printStackTrace();
                                        log.verboseWithThrowable(LOG_TAG, " Exception when deleting cloud contacts", e);

                                    }
                                }
                                addToDeleteCloudBatch(id);
                                rawContactsDeleted.add(id);
                                cloud_batch_count++;
                            }
                        }
                    } catch (Exception excep) {
                        log.verboseWithThrowable(LOG_TAG, " Exception when deleting cloud contacts (inside)", excep);
                        ExceptionUtil.handleException(excep, context);
                    } finally {
                        closeCursor(cloudContactsData);
                    }
                }
            } catch (Exception e) {
                log.verboseWithThrowable(LOG_TAG, " Exception when deleting cloud contacts (inside)", e);
                ExceptionUtil.handleException(e, context);
            } finally {
                closeCursor(cloudCur);
            }
            // Ids are recorded as queued for delete, even when a later flush fails.
            if (!rawContactsDeleted.isEmpty()) {
                snapShot.setCloudRawContactIdForDelete(rawContactsDeleted);
            }
            try {
                if (!batchOperations.isEmpty()) {
                    executeBatch(cloud_batch_count);
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
                log.verboseWithThrowable(LOG_TAG, " Exception when deleting cloud contacts (outside)", e);

            } finally {
                // The batch is cleared in finally so a failed delete cannot leave operations
                // behind for the next caller.
                batchOperations.clear();
            }
        }
    }

    private void closeCursor(Cursor cursor) {
        try {
            // Errors while closing are ignored.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean isTablet() {
        // Read from the session each time, defaulting to false, so phone behaviour applies when
        // the flag is unset.
        return sessionManager.
                getBoolean("device_tablet_type", false);
    }

    public void cleanNativeDeletedContacts() {
        // A null selection means there is nothing to delete.
        String deleteSelection = CursorBuilder.getNativeContactsDeleteQuery(mappingProcessor.getWriteAccounts());
        if (deleteSelection == null)
            return;
        Uri resourceUri = RawContacts.CONTENT_URI.buildUpon().build();
        // Deletes as sync adapter, so matching rows are removed at once.
        resourceUri = resourceUri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString())
                .build();
        contentResolver.delete(resourceUri, deleteSelection, null);
    }

    public void addToDeleteBatchAfterSizeCheck(String id) throws DatabaseException {
        // Flushes only at exactly MAX_QUERY_SIZE pending operations; if the flush yields no
        // results, the id is not queued.
        if (MAX_QUERY_SIZE == batchOperations.size()) {
            if (!batchOperations.isEmpty()) {
                if (!getExecuteBatchResult(batchOperations.size(), "delete")) {
                    return;
                }
            }
            batchOperations.clear();
        }
        addToDeleteBatch(id);
    }

    public void executeDeleteBatch() throws DatabaseException {
        if (!batchOperations.isEmpty()) {
            // The batch is cleared only after a successful apply.
            if (getExecuteBatchResult(batchOperations.size(), "delete")) {
                batchOperations.clear();
            }
        }
    }

    /**
     * Stores the current version of each raw contact in the snapshot's intermediate cache
     */
    private void updateVersionForContact(List<String> rawContactIdsList) {
        // Reads each raw contact's current version and stores it in the snapshot's intermediate
        // cache.
        Cursor cursor = null;
        try {
            for (String rawContactId : rawContactIdsList) {
                cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.VERSION}, RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int versionIndex = cursor.getColumnIndex(RawContacts.VERSION);
                    int version = cursor.getInt(versionIndex);
                    snapShot.updateVersionIntermediateCache(rawContactId, version);
                }
                // Each cursor is closed inside the loop; the finally block closes the last one if
                // an exception cut the loop short.
                closeCursor(cursor);

            }
        } catch (Exception e) {
            log.warn(LOG_TAG, "exception during updateVersionForContact " + e.getMessage());
            ExceptionUtil.handleException(e, context);

        } finally {
            closeCursor(cursor);
        }

    }
}
