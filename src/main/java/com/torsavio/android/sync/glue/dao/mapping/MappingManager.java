/*
 * Converts rows of Android contact cursors into SyncML database fields, using the mapping items
 * that MappingProcessor supplies for each table or MIME type. readAndroidDataToDatabaseField walks
 * those items, and readNextField keeps an item only when its column has a value, its restrictions
 * match and its per-item limit allows it. Items with sub items become one composite field, and
 * group memberships come from a separate provider query. Per-item counters, the group-processed
 * flag and the group id list persist across calls until clearTypesCounter, resetGroupProcessedFlag
 * or clearGroupIds runs. start must run first, because it supplies the resolver, processor and
 * log.
 */
package com.torsavio.android.sync.glue.dao.mapping;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.glue.dao.DAOUtil;
import com.torsavio.android.sync.glue.dao.contacts.ContactPagedCursor;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;
import com.torsavio.syncml.sdk.datacodecs.versit.CollectionType;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class MappingManager implements BundleActivator {
    private ContentResolver contentResolver;

    /**
     * Counts fields already produced per mapping item. Keys are compared by instance identity, so
     * two distinct but equal items are counted separately.
     */
    private IdentityHashMap<AndroidDBMappingItem2, Integer> fTypesCounter = new IdentityHashMap<AndroidDBMappingItem2, Integer>();

    private Log log;

    private List<String> groupIds;

    private MappingProcessor mappingProcessor;

    private boolean isGroupProcessed = false;

    public static String getMimeType(Cursor data, String tableName) {
        // raw_contacts rows carry no MIME type column, so null is returned for them; any other
        // table's cursor is expected to have the MIME type at DATA_TABLE_MIME_TYPE_COLUMN.
        return "raw_contacts".equals(tableName) ? null : data.getString(MappingProcessor.DATA_TABLE_MIME_TYPE_COLUMN);
    }

    public com.torsavio.syncml.sdk.database.DataBaseField readNextField(Cursor data,
            AndroidDBMappingItem2 mappingItem2, String table) {
        DataBaseField resultField = null;
        // checkItemRestrictions is true only when the item has a value and every restriction
        // matches; otherwise null is returned.
        if (checkItemRestrictions(data, mappingItem2)) {
            int fieldId = mappingItem2.getId();

            // An id of -1 marks an unmapped item, and a limit of -1 also blocks the item, via
            // isDatabaseFieldLimitReached.
            if (-1 != fieldId && !isDatabaseFieldLimitReached(mappingItem2)) {
                if (mappingItem2.hasSubItems()) {
                    resultField = ConstructItemWithSubItems(data, mappingItem2, table, fieldId);

                } else if (502 == fieldId) {
                    // group memberships are read only once per contact
                    if (!isGroupProcessed) {
                        // Set before the query, so a contact whose groups yield no field is still
                        // not queried again until resetGroupProcessedFlag is called.
                        isGroupProcessed = true;
                        resultField = ConstructDataGroups(data, mappingItem2);
                    }

                } else {
                    // Counted before construction, so a value that DAOUtil turns into null still
                    // uses up one slot of the item's limit.
                    incrementTypeCount(mappingItem2);
                    resultField = DAOUtil.constructDataBaseField(log, fieldId, data, mappingItem2);
                }
            }
        }

        return resultField;
    }

    private boolean checkItemRestrictions(Cursor data, AndroidDBMappingItem2 mappingItem2) {
        boolean result = true;

        // Both helpers return true on failure: an empty value or a mismatched restriction rejects
        // the item.
        if (checkForSubItems(data, mappingItem2) || checkForRestrictions(data, mappingItem2)) {
            result = false;
        }

        return result;
    }

    /**
     * @return true if the item has no value in the cursor (items that own sub items are never empty here).
     */
    private boolean checkForSubItems(Cursor data, AndroidDBMappingItem2 mappingItem2) {
        boolean result = false;

        // An item that owns sub items and is not itself a sub item skips the emptiness check,
        // because its value comes from its sub items.
        if (mappingItem2.isSubItem() || !mappingItem2.hasSubItems()) {
            if (mappingItem2.getMimeType() != null
                    && mappingItem2.getMimeType().equals("vnd.android.cursor.item/photo")) {
                // Photo data is binary, so emptiness means a null blob rather than an empty
                // string.
                result = data.getBlob(mappingItem2.getColumnIndex()) == null;
            } else {
                result = LangUtils.isNullOrEmpty(data.getString(mappingItem2.getColumnIndex()));
            }
        }

        return result;
    }

    public void resetGroupProcessedFlag() {
        isGroupProcessed = false;
    }

    private boolean checkForRestrictions(Cursor data, AndroidDBMappingItem2 mappingItem2) {

        if (mappingItem2.getRestrictions() != null) {

            for (MappingRestriction restriction : mappingItem2.getRestrictions()) {

                // Restrictions marked as access data are not checked against this cursor and never
                // reject the item.
                if (!restriction.isAccessData()) {

                    String restrictionValue = data.getString(restriction.getColumnIndex());

                    // A null expected value requires a null column; for example, expected null
                    // with column "1" rejects, and expected "1" with column null also rejects.
                    if ((null != restriction.getValue() && !restriction.getValue().equals(restrictionValue))
                            || (null == restriction.getValue() && null != restrictionValue)) {

                        return true;

                    }
                }
            }
        }

        return false;
    }

    private boolean isDatabaseFieldLimitReached(AndroidDBMappingItem2 mappingItem2) {
        boolean result;
        int limit = mappingItem2.getLimit();
        // Limit -1 means the item is never read, 0 means unlimited, and any other value caps the
        // count: with limit 2 the third occurrence is refused, because the count has reached 2.
        if (-1 == limit) {
            result = true;
        } else if (0 == limit) {
            result = false;
        } else {
            Integer fieldId = fTypesCounter.get(mappingItem2);
            result = fieldId != null && fieldId >= limit;
        }

        return result;
    }

    private DataBaseField ConstructItemWithSubItems(Cursor data, AndroidDBMappingItem2 mappingItem2, String table,
            int fieldId) {
        // The table argument is passed on as the MIME type for the sub item lookup.
        DataBaseField resultField = ConstructDataFieldWithSubfields(data, table, fieldId);
        incrementTypeCount(mappingItem2);
        return resultField;
    }

    private DataBaseField ConstructDataFieldWithSubfields(Cursor data, String mimeType, int fieldId) {
        DataBaseField dataField = null;

        if (mappingProcessor.isComplexMimetype(mimeType)) {

            List<AndroidDBMappingItem2> subItems = mappingProcessor.getSubItems(mimeType, fieldId);
            for (AndroidDBMappingItem2 subItem : subItems) {
                // Sub item counters restart for each composite field, so their limits apply within
                // one parent field rather than across the contact.
                fTypesCounter.remove(subItem);
            }

            List<DataBaseField> fieldSubItems = new ArrayList<DataBaseField>();

            for (AndroidDBMappingItem2 subItem : subItems) {
                if (checkItemRestrictions(data, subItem)) {
                    int subItemId = subItem.getId();
                    // Sub items go through the same id and limit checks as top-level items, but a
                    // null sub field still counts toward its limit.
                    if (-1 != subItemId && !isDatabaseFieldLimitReached(subItem)) {
                        DataBaseField subItemField = DAOUtil.constructDataBaseField(log, subItemId, data, subItem);
                        if (subItemField != null) {
                            fieldSubItems.add(subItemField);
                        }
                        incrementTypeCount(subItem);
                    }
                }
            }

            // A composite field with no usable sub fields is dropped and null is returned.
            if (!fieldSubItems.isEmpty()) {
                dataField = new DataBaseFieldImpl(fieldId, fieldSubItems);
            }
        }
        return dataField;
    }

    public List<DataBaseField> readAndroidDataToDatabaseField(Cursor data, String tableName,
            ContactPagedCursor pagedCursor) {

        List<DataBaseField> imageDataBaseFields = new ArrayList<DataBaseField>();
        List<AndroidDBMappingItem2> items = mappingProcessor.getItems(tableName);

        if (items != null) {

            for (AndroidDBMappingItem2 item : items) {
                boolean isAndroidContactInternal = true;

                if (502 == item.getId()) {
                    // The paged cursor receives the same list that this method is still filling,
                    // so fields added later in the loop are visible through it.
                    pagedCursor.setDataBaseFieldsList(imageDataBaseFields);

                    // Group membership is read only when the account type is null or the one
                    // listed type; for other accounts the 502 item is skipped.
                    if (pagedCursor.getAccountType() == null || pagedCursor.getAccountType().equals("F1-NAB")) {
                        isAndroidContactInternal = true;

                    } else {
                        isAndroidContactInternal = false;
                    }
                }

                if (isAndroidContactInternal) {
                    DataBaseField field = readNextField(data, item, tableName);
                    if (field != null) {
                        imageDataBaseFields.add(field);
                    }
                }
            }
        }

        return imageDataBaseFields;
    }

    private List<String> getAllGroupMembershipIds(Cursor groupCursor) {
        List<String> result = new ArrayList<String>();
        while (groupCursor.moveToNext()) {
            // Column 0 is the only projected column, DATA1, which holds the group row id of each
            // membership row.
            result.add(String.valueOf(groupCursor.getInt(0)));
        }

        return result;
    }

    private DataBaseField ConstructDataGroups(Cursor data, AndroidDBMappingItem2 mappingItem2) {
        Cursor groupCursor = null;
        try {
            int contactRawId = data.getInt(MappingProcessor.DATA_TABLE_RAW_CONTACT_ID_COLUMN);
            // Selects the group membership rows of the same raw contact that the current data row
            // belongs to.
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND "
                    + ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
            groupCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.DATA1 }, selection, new String[] {
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(contactRawId) }, null);
            List<String> groupMembershipIds = getAllGroupMembershipIds(groupCursor);
            List<Object> fields = null;

            if (null != groupMembershipIds && !groupMembershipIds.isEmpty()) {
                // Stores the list reference itself, replacing any earlier ids rather than
                // appending to them.
                addGroupId(groupMembershipIds);
                fields = DAOUtil.getGroupNameById(groupMembershipIds, contentResolver);
            }

            if ((null != fields) && !fields.isEmpty()) {
                CollectionType type = new CollectionType(fields);
                DataBaseFieldImpl field = new DataBaseFieldImpl(502, type);
                // The group item is counted only when a non-empty name list produced a field.
                incrementTypeCount(mappingItem2);
                return field;
            }

        } catch (IllegalArgumentException ignored) {

        } finally {
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        return null;
    }

    private void incrementTypeCount(AndroidDBMappingItem2 mappingItem2) {
        Integer count = fTypesCounter.get(mappingItem2);
        if (null == count) {
            count = 0;
        }

        count++;
        fTypesCounter.put(mappingItem2, count);
    }

    public void clearTypesCounter() {
        fTypesCounter.clear();
    }

    public int getVersionAdjustment(int version, DataBaseField field, int type) {
        int result = version;
        // Flags are ORed into the version, so both can be set: version 5 with both types true
        // becomes 0x60000005.
        if (86 == type && Boolean.TRUE.toString().equals(field.getStringValue())) {
            result |= 0x40000000; // set bit 30 to 1
        }

        if (87 == type && Boolean.TRUE.toString().equals(field.getStringValue())) {
            result |= 0x20000000; // set bit 29 to 1
        }

        return result;
    }

    public void addGroupId(List<String> groupId) {
        groupIds = groupId;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void clearGroupIds() {
        if (groupIds != null && !groupIds.isEmpty()) {
            // Clears the stored list in place, so any reference previously returned by getGroupIds
            // is emptied too.
            groupIds.clear();
        }
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // Services are looked up by class name; every reading method depends on these fields being
        // set here first.
        Context androidContext = (Context) context.getService(Context.class.getName());
        contentResolver = androidContext.getContentResolver();
        mappingProcessor = (MappingProcessor) context.getService(MappingProcessor.class.getName());
        log = (Log) context.getService(Log.class.getName());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
