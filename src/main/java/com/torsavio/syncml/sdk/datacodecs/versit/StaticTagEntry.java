package com.torsavio.syncml.sdk.datacodecs.versit;

/**
 * One entry of a codec's property table: the vCard property name (tag), the database field type
 * it maps to, the field types of its sub-fields (N, ADR ...), the parameters that tell it from the
 * other entries of the same tag, and its encoding flags.
 */
public final class StaticTagEntry {

    private final String tag;

    private final int fieldType;

    private final int[] subFieldTypes;

    private final String[] params;

    private final int encoding;

    public StaticTagEntry(String tag, int fieldType, int[] subFieldTypes, String[] params, int encoding) {
        this.tag = tag;
        this.fieldType = fieldType;
        this.subFieldTypes = subFieldTypes;
        this.params = params;
        this.encoding = encoding;
    }

    public String getTag() {
        return tag;
    }

    public int getFieldType() {
        return fieldType;
    }

    public int[] getSubFieldTypes() {
        return subFieldTypes;
    }

    public String[] getParams() {
        return params;
    }

    public int getEncoding() {
        return encoding;
    }
}
