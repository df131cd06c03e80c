/*
 * Describes one typed record field: an int type plus a payload of text, bytes, child fields, a
 * recurrence, a date or a collection. Implementations supply the seven abstract accessors, and
 * every default method forwards to one of them.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.datacodecs.versit.CollectionType;
import com.torsavio.syncml.sdk.utils.VersitDate;

import java.util.List;

public interface DataBaseField {

    int getType();

    String getText();

    byte[] getBytes();

    List<DataBaseField> getChildren();

    RecurrencePattern getRecurrence();

    VersitDate getDate();

    CollectionType getCollection();

    /**
     * getFieldId, getId, getFieldType and getKey all return getType unchanged.
     */
    default int getFieldId() {
        return getType();
    }

    default int getId() {
        return getType();
    }

    default int getFieldType() {
        return getType();
    }

    default int getKey() {
        return getType();
    }

    /**
     * getValue and getStringValue both return getText unchanged.
     */
    default String getValue() {
        return getText();
    }

    default String getStringValue() {
        return getText();
    }

    default byte[] getBinaryValue() {
        return getBytes();
    }

    default List<DataBaseField> getSubFields() {
        return getChildren();
    }

    default List<DataBaseField> getSubfields() {
        return getChildren();
    }

    default VersitDate getDateValue() {
        return getDate();
    }

    default RecurrencePattern getRecurrenceValue() {
        return getRecurrence();
    }

    default CollectionType getCollectionValue() {
        return getCollection();
    }

    /**
     * getListValue, getMultiValue and getValues also return getCollection, a CollectionType and
     * not a List.
     */
    default CollectionType getListValue() {
        return getCollection();
    }

    default CollectionType getMultiValue() {
        return getCollection();
    }

    default CollectionType getValues() {
        return getCollection();
    }

    /**
     * The field's value when it is a date, a recurrence or a collection, else null.
     */
    default Object getObjectValue() {
        // Checks run date, then recurrence, then collection, so a field holding both a date and a
        // collection yields the date; text, bytes and children are never returned.
        if (getDate() != null) {
            return getDate();
        }
        if (getRecurrence() != null) {
            return getRecurrence();
        }
        return getCollection();
    }
}
