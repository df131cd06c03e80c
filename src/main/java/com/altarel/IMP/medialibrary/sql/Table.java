/*
 * Base for table descriptions, holding the name, the column array and the constraint text. The
 * name-only constructor leaves the columns and the constraint for a subclass to fill in. toString
 * lists the columns on one indented line, for example TABLE (t) { a TEXT 0, b INTEGER 1 };
 */
package com.altarel.IMP.medialibrary.sql;

public abstract class Table {

    public String tableName;
    public Column[] columns;
    public String constraint;

    protected Table(String tableName, Column[] columns, String constraint) {
        this(tableName);
        this.columns = columns;
        this.constraint = constraint;
    }

    protected Table(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TABLE (");
        sb.append(tableName);
        sb.append(") {\n   ");

        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            sb.append(column.toString());

            if (i < columns.length - 1) {
                sb.append(", ");
            }
        }

        sb.append("\n};");

        return sb.toString();
    }
}
