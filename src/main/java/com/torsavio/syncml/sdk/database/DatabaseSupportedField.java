package com.torsavio.syncml.sdk.database;

/**
 * A field the device's database can store: its field type, the types of its sub-fields, its
 * encoding flags, how often it may occur in one item and whether the user may change it.
 */
public class DatabaseSupportedField {

    private final int fieldType;

    private final int[] subFieldTypes;

    private final int encoding;

    private final int maxOccurrences;

    private final boolean userModifiable;

    public DatabaseSupportedField(int fieldType, int[] subFieldTypes, int encoding, int maxOccurrences,
            boolean userModifiable) {
        this.fieldType = fieldType;
        this.subFieldTypes = subFieldTypes;
        this.encoding = encoding;
        this.maxOccurrences = maxOccurrences;
        this.userModifiable = userModifiable;
    }

    public DatabaseSupportedField(int fieldType, int encoding, int maxOccurrences, boolean userModifiable) {
        this(fieldType, new int[0], encoding, maxOccurrences, userModifiable);
    }

    public final int getFieldType() {
        return fieldType;
    }

    public final int[] getSubFieldTypes() {
        return subFieldTypes;
    }

    public final int getEncoding() {
        return encoding;
    }

    public final int getMaxOccurrences() {
        return maxOccurrences;
    }

    public final boolean isUserModifiable() {
        return userModifiable;
    }
}
