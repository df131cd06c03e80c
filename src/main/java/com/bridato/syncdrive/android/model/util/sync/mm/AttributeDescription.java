package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * One column of the handset's message tables that travels with a message as an attribute: the
 * column, its type, the sync level from which it is sent, and the attribute's (short) name.
 */
public class AttributeDescription {

    /**
     * How the column is read from and written to the message tables.
     */
    public enum DBType {
        INT,
        LONG,
        STRING
    }

    public final String columnName;

    public final DBType dbType;

    public final int minSyncLevel;

    public final String attributeName;

    public AttributeDescription(String columnName, DBType dbType, int minSyncLevel, String attributeName) {
        this.columnName = columnName;
        this.dbType = dbType;
        this.minSyncLevel = minSyncLevel;
        this.attributeName = attributeName;
    }
}
