/*
 * Links two tables through a table that holds a pair of INTEGER key columns, an optional ZINDEX
 * column and any extra columns, with a unique constraint over the pair. The constructor builds the
 * column array itself instead of taking one from the caller. columnFor maps a linked table,
 * compared by identity, to the key column that refers to it.
 */
package com.altarel.IMP.medialibrary.sql;

/**
 * A join table between two specific classed tables.
 *
 */
public final class JoinTable extends Table {

    // Properties
    private String leftColumn;
    private Table leftTable;
    private String rightColumn;
    private Table rightTable;

    // ======================================================================================================================
    public JoinTable(String tableName, String inLeftColumn, Table inLeftTable, String inRightColumn, Table inRightTable, boolean includeZIndex) {
        this(tableName, inLeftColumn, inLeftTable, inRightColumn, inRightTable, null, includeZIndex);
    }

    // ======================================================================================================================
    public JoinTable(String tableName, String inLeftColumn, Table inLeftTable, String inRightColumn, Table inRightTable, Column[] otherColumns, boolean includeZIndex) {
        super(tableName);
        this.leftColumn = inLeftColumn;
        this.leftTable = inLeftTable;
        this.rightColumn = inRightColumn;
        this.rightTable = inRightTable;

        // Count expected columns
        int columnCount = 2;
        columnCount += includeZIndex ? 1 : 0;

        int otherCount = 0;
        if (otherColumns != null) {
            otherCount = otherColumns.length;
            columnCount = columnCount + otherCount;
        }

        this.columns = new Column[columnCount];
        this.columns[0] = new Column(inLeftColumn, "INTEGER");
        this.columns[1] = new Column(inRightColumn, "INTEGER");

        int i = 2;
        if (includeZIndex) {
            this.columns[i++] = new Column("ZINDEX","integer");
        }

        if (otherCount > 0) {
            int j = 0;
            // Fills the slots left after the keys and the optional ZINDEX, so j walks every extra
            // column in its given order.
            while (columnCount > i) {
                this.columns[i++] = otherColumns[j++];
            }
        }

        // ON CONFLICT REPLACE makes an insert of an existing left/right pair replace the old row
        // instead of failing.
        this.constraint = "UNIQUE (" + inLeftColumn + "," + inRightColumn + ") ON CONFLICT REPLACE";
    }

    // ======================================================================================================================
    public final String columnFor(Table otherTable) {
        // Tables are compared by reference, so an equal but distinct Table gets null. When both
        // sides are the same table, the left column wins.
        if (otherTable == leftTable) {
            return this.leftColumn;
        } else if (otherTable == rightTable) {
            return this.rightColumn;
        }

        return null;
    }

    // ======================================================================================================================
    public final String getRightColumn() {
        return this.rightColumn;
    }

    // ======================================================================================================================
    public final String getLeftColumn() {
        return this.leftColumn;
    }

}
