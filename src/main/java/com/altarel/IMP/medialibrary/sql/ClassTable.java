/*
 * Table for rows of one or more Java classes. Both constructors pass the name, columns and
 * constraint on to Table and keep the classes in an array, wrapping a single class in a
 * one-element array.
 */
package com.altarel.IMP.medialibrary.sql;

/**
 * A Table based on a Java class (usually an object).
 *
 */
public final class ClassTable extends Table {

    // Properties
    public Class<?>[] classes;

    // ======================================================================================================================
    public ClassTable(String tableName, Class<?> clazz, Column[] columns, String constraint) {
        super(tableName, columns, constraint);
        this.classes = new Class<?>[] {clazz};
    }

    // ======================================================================================================================
    public ClassTable(String tableName, Class<?>[] classes, Column[] columns, String constraint) {
        super(tableName, columns, constraint);
        this.classes = classes;
    }
}
