/*
 * Static helpers that move contact data between provider rows and sync-engine fields, guided by
 * mapping items. constructDataBaseField reads a cursor column into a DataBaseField according to
 * the item's value type, and populateContentValuesBasedOnType writes a field back into
 * ContentValues using the matching format. Further helpers compare two fields with rules chosen by
 * field id, build the supported-field list with its parent and child ids, and look up group titles
 * by id or find or create a group by name.
 */
package com.torsavio.android.sync.glue.dao;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.format.Time;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.sync.glue.dao.mapping.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.android.sync.glue.utils.DateFormatUtils;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DAOUtil {
    public static final String LOG_TAG = "ContactsDAO";

    private DAOUtil() {
    }

    /**
     * Collects, in collection order, the ids of sub items whose parent id equals the parent's id;
     * the array is empty when there are none.
     */
    static int[] getChildren(AndroidDBMappingItem2 parent, Collection<AndroidDBMappingItem2> collection) {
        ArrayList<AndroidDBMappingItem2> subItems = new ArrayList<AndroidDBMappingItem2>();
        for (AndroidDBMappingItem2 androidDBMappingItem2 : collection) {
            if (!androidDBMappingItem2.isSubItem() || parent.getId() != androidDBMappingItem2.getParentId()) continue;
            subItems.add(androidDBMappingItem2);
        }
        int[] children = new int[subItems.size()];
        for (int i = 0; i < subItems.size(); ++i) {
            children[i] = subItems.get(i).getId();
        }
        return children;
    }

    /**
     * Picks the read per value type. A DATE_LONG conversion that throws is only printed, and null
     * is returned; an unknown type throws IllegalArgumentException.
     */
    public static DataBaseField constructDataBaseField(Log log, int fieldId, Cursor cursor, AndroidDBMappingItem2 mappingItem) {
        DataBaseFieldImpl dataBaseField = null;
        String stringValue = null;
        // Binary and long-date columns are not read as strings; stringValue feeds only the three
        // string-based date parsers.
        if (AndroidDBMappingItem2.VALUE_TYPE_BINARY != mappingItem.getValueType() && AndroidDBMappingItem2.VALUE_TYPE_DATE_LONG != mappingItem.getValueType()) {
            stringValue = cursor.getString(mappingItem.getColumnIndex());
        }
        switch (mappingItem.getValueType()) {
            case AndroidDBMappingItem2.VALUE_TYPE_STRING: {
                // Empty text becomes null here, so an empty column gives a field with a null
                // value.
                String stringValue1 = DAOUtil.handleValueForStringType(cursor, mappingItem);
                dataBaseField = new DataBaseFieldImpl(fieldId, stringValue1);
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_BOOLEAN: {
                // Only "1" counts as true; null, "0" or any other text gives "FALSE". Locale.US
                // keeps the uppercase letters the same in every locale.
                Boolean booleanValue = "1".equals(cursor.getString(mappingItem.getColumnIndex()));
                dataBaseField = new DataBaseFieldImpl(fieldId, booleanValue.toString().toUpperCase(Locale.US));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_3339: {
                dataBaseField = new DataBaseFieldImpl(fieldId, DateFormatUtils.getValueforDateType3339(stringValue));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_SAMSUNG: {
                dataBaseField = new DataBaseFieldImpl(fieldId, DateFormatUtils.getValueForDateTypeSamsung(log,stringValue));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_LONG: {
                try {
                    Long longValue = cursor.getLong(mappingItem.getColumnIndex());
                    VersitDate versitDate = new VersitDate(longValue, true);
                    dataBaseField = new DataBaseFieldImpl(fieldId, versitDate);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_YYYYMMDD: {
                dataBaseField = new DataBaseFieldImpl(fieldId, DateFormatUtils.getValueForDateTypeYYYYMMDD(stringValue));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_BINARY: {
                dataBaseField = new DataBaseFieldImpl(fieldId, cursor.getBlob(mappingItem.getColumnIndex()));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY: {
                dataBaseField = new DataBaseFieldImpl(fieldId, DateFormatUtils.getValueForDateTypeMMDDYYYY(stringValue));
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported value type: " + mappingItem.getValueType());
            }
        }
        return dataBaseField;
    }

    @TargetApi(value = Build.VERSION_CODES.CUPCAKE)
    private static Time calculateTimeFromZone(DataBaseField dataBaseField) {
        TimeZone timeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
        long millis = dataBaseField.getDateValue().getTime();
        Time time = new Time(timeZone.getID());
        time.set(millis);
        time.gmtoff = timeZone.getOffset(millis) / 1000;
        return time;
    }

    /**
     * Returns the first field with the given id, or null when the list is null or has no such
     * field.
     */
    public static DataBaseField getDatabaseFieldById(int fieldId, List<DataBaseField> dataBaseFields) {
        if (null != dataBaseFields) {
            for (DataBaseField dataBaseField : dataBaseFields) {
                if (fieldId != dataBaseField.getId()) continue;
                return dataBaseField;
            }
        }
        return null;
    }

    /**
     * Chooses the rule by field: fields whose mapping item has sub items compare sub fields; id
     * 501 compares byte arrays; ids 7 and 12 compare dates; id 502 compares list values; every
     * other field compares string values. In each rule two nulls count as equal.
     */
    public static boolean compareFieldValues(DataBaseField dataBaseField1, DataBaseField dataBaseField2, MappingProcessor mappingProcessor) {
        boolean result = false;
        if (mappingProcessor.convertFieldIdToAndroidDBMappingItem(dataBaseField2.getId(), 0).hasSubItems()) {
            List<DataBaseField> subFields2 = dataBaseField2.getSubFields();
            List<DataBaseField> subFields1 = dataBaseField1.getSubFields();
            // False when either sub-field list is null or the two lists differ in size.
            if (null != subFields1 && null != subFields2 && subFields1.size() == subFields2.size()) {
                int matchCount = 0;
                for (DataBaseField subField : subFields2) {
                    boolean foundSubField = false;
                    for (DataBaseField otherSubField : subFields1) {
                        // A sub field counts as found when some sub field in the other list has
                        // the same id and an equal value, null matching null; order does not
                        // matter.
                        if (otherSubField.getId() != subField.getId() || (subField.getValue() == null ? otherSubField.getValue() != null : !subField.getValue().equals(otherSubField.getValue()))) continue;
                        foundSubField = true;
                    }
                    // Stops at the first sub field with no match, so matchCount falls short and
                    // the result is false.
                    if (!foundSubField) break;
                    ++matchCount;
                }
                result = matchCount == subFields2.size();
            }
        } else if (501 == dataBaseField1.getId()) {
            if (null == dataBaseField2.getBinaryValue()) {
                result = null == dataBaseField1.getBinaryValue();
            } else {
                result = Arrays.equals(dataBaseField2.getBinaryValue(), dataBaseField1.getBinaryValue());
            }
        } else if (7 == dataBaseField1.getId() || 12 == dataBaseField1.getId()) {
            if (null == dataBaseField2.getDateValue()) {
                result = null == dataBaseField1.getDateValue();
            } else {
                result = dataBaseField2.getDateValue().equals(dataBaseField1.getDateValue());
            }
        } else if (502 == dataBaseField1.getId()) {
            List<Object> group1;
            List<Object> group2;
            if (dataBaseField1.getListValue() != null) {
                group1 = dataBaseField1.getListValue().getValues();
            } else {
                group1 = null;
            }
            if (dataBaseField2.getListValue() != null) {
                group2 = dataBaseField2.getListValue().getValues();
            } else {
                group2 = null;
            }
            // Both lists must exist and have the same size, and every entry of group2 must be
            // contained in group1; order is ignored.
            if (group1 != null && group2 != null && group1.size() == group2.size()) {
                int matchCount = 0;
                for (int index = 0; index < group2.size(); ++index) {
                    if (!group1.contains(group2.get(index))) break;
                    ++matchCount;
                }
                result = matchCount == group2.size();
            }
        } else if (null == dataBaseField2.getValue()) {
            result = null == dataBaseField1.getValue();
        } else {
            result = dataBaseField2.getValue().equals(dataBaseField1.getValue());
        }
        return result;
    }

    @TargetApi(value = Build.VERSION_CODES.ECLAIR)
    public static List<Object> getGroupNameById(List groupIds, ContentResolver contentResolver) {
        ArrayList<Object> groupsIDs = new ArrayList<Object>();
        if (groupIds.isEmpty()) {
            return groupsIDs;
        }
        try {
            Cursor cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"title"}, DAOUtil.buildGroupSelection(groupIds.size()), (String[])groupIds.toArray(new String[groupIds.size()]), null);
            if (null != cursor) {
                try {
                    while (cursor.moveToNext()) {
                        groupsIDs.add(cursor.getString(0));
                    }

                } finally {
                    cursor.close();
                }
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            return null;
        }
        return groupsIDs;
    }

    /**
     * Example: count 2 gives "_id = ?  OR _id = ? "; count 0 gives "".
     */
    private static String buildGroupSelection(int count) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                stringBuilder.append(" OR ");
            }
            stringBuilder.append("_id");
            stringBuilder.append(" = ? ");
        }
        return stringBuilder.toString();
    }

    @TargetApi(value = Build.VERSION_CODES.ECLAIR)
    public static long getOrCreateGroupId(String groupName, ContentResolver contentResolver, AccountToSync accountToGroup) {
        Cursor cursor = CursorBuilder.getGroupCursorForGroupName(contentResolver, groupName);
        try {
            if (cursor != null && cursor.moveToNext()) {
                long existingGroupId = cursor.getLong(0);
                return existingGroupId;
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("account_name", accountToGroup.getName());
            contentValues.put("account_type", accountToGroup.getType());
            contentValues.put("group_visible", "1");
            contentValues.put("title", groupName);
            long newGroupId = ContentUris.parseId(contentResolver.insert(ContactsContract.Groups.CONTENT_URI, contentValues));
            return newGroupId;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A top-level item with no children becomes a field with an empty child array, and an item
     * with children becomes a field that lists its sub-item ids. A sub item with no children of
     * its own is not listed separately.
     */
    public static List<DatabaseSupportedField> buildSupportedFields(Collection<AndroidDBMappingItem2> androidDBMappingItems) {
        ArrayList<DatabaseSupportedField> supportedFields = new ArrayList<DatabaseSupportedField>();
        for (AndroidDBMappingItem2 androidDBMappingItem2 : androidDBMappingItems) {
            if (androidDBMappingItem2.isNotSubItem() && !androidDBMappingItem2.hasSubItems()) {
                supportedFields.add(new DatabaseSupportedField(androidDBMappingItem2.getId(), new int[0], 0, androidDBMappingItem2.getLimit(), true));
            }
            if (!androidDBMappingItem2.hasSubItems()) continue;
            int[] children = DAOUtil.getChildren(androidDBMappingItem2, androidDBMappingItems);
            supportedFields.add(new DatabaseSupportedField(androidDBMappingItem2.getId(), children, 0, androidDBMappingItem2.getLimit(), true));
        }
        return supportedFields;
    }

    /**
     * Example: 1990-03-14 with "yyyy-MM-dd" gives "1990-03-14", while a date in 1650 gives
     * "--03-14", keeping only month and day.
     */
    private static void formatDatePostDefaultCheck(VersitDate parsedValue, ContentValues contentValues, AndroidDBMappingItem2 mappingItem,String dateformat) {
        String formattedValue;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedValue);
        // The year 1650 marks a date stored without a year
        if (1650 == calendar.get(Calendar.YEAR)) {
            formattedValue = DateFormatUtils.getSimpelDateFormat("--MM-dd", true).format(parsedValue);
        } else {
            formattedValue = DateFormatUtils.getSimpelDateFormat(dateformat, true).format(parsedValue);
        }
        contentValues.put(mappingItem.getDataColumnName(), formattedValue);
    }

    static String handleValueForStringType(Cursor contactCursor, AndroidDBMappingItem2 mappingItem) {
        String value = contactCursor.getString(mappingItem.getColumnIndex());
        if (LangUtils.isNullOrEmpty(value)) {
            value = null;
        }
        return value;
    }


    @TargetApi(value = Build.VERSION_CODES.CUPCAKE)
    public static void populateContentValuesBasedOnType(ContentValues contentValues, DataBaseField dataBaseField, AndroidDBMappingItem2 mappingItem, int actionType, Log log) {
        switch (mappingItem.getValueType()) {
            case AndroidDBMappingItem2.VALUE_TYPE_STRING: {
                contentValues.put(mappingItem.getDataColumnName(), dataBaseField.getValue());
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_BOOLEAN: {
                String value = "true".equalsIgnoreCase(dataBaseField.getValue()) ? "1" : "0";
                contentValues.put(mappingItem.getDataColumnName(), value);
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_3339: {
                Time valueTime = DAOUtil.calculateTimeFromZone(dataBaseField);
                contentValues.put(mappingItem.getDataColumnName(), valueTime.format3339(false));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_SAMSUNG: {
                DAOUtil.formatDatePostDefaultCheck(dataBaseField.getDateValue(), contentValues, mappingItem, "yyyy-MM-dd");
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_LONG: {
                contentValues.put(mappingItem.getDataColumnName(), Long.valueOf(dataBaseField.getDateValue().getTime()));
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_YYYYMMDD: {
                DAOUtil.formatDatePostDefaultCheck(dataBaseField.getDateValue(), contentValues, mappingItem, "yyyyMMdd");
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_BINARY: {
                log.verboseFormat(LOG_TAG, "modification is %d, dataField id is %d", actionType, dataBaseField.getId());
                // For action type 6 with field 501, the binary column is left out of contentValues
                // entirely.
                if (6 == actionType && 501 == dataBaseField.getId()) {
                    log.verboseFormat(LOG_TAG, "addNativeField :: dataField.getId() == 501 ");
                    break;
                }
                contentValues.put(mappingItem.getDataColumnName(), dataBaseField.getBinaryValue());
                break;
            }
            case AndroidDBMappingItem2.VALUE_TYPE_DATE_MMDDYYYY: {
                DAOUtil.formatDatePostDefaultCheck(dataBaseField.getDateValue(), contentValues, mappingItem, "MM/dd/yyyy");
                break;
            }
            default: {
                throw new IllegalArgumentException("unsupported value type: " + mappingItem.getValueType());
            }
        }
    }

    /**
     * A failing init is only printed, and the method returns normally.
     */
    public static void initializeMappingProcess(MappingProcessor mappingProcessor) {
        if (!mappingProcessor.isMappingProcessorInitialized()) {
            try {
                mappingProcessor.init();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
