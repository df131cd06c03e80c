/*
 * Holds a named, labelled relation between a primary and a secondary class table, and the join
 * table that links their rows. All fields are public and are set by the constructor.
 */
package com.altarel.IMP.medialibrary.sql;

/**
 * Describes a relation between two class tables through a join table.
 */
public final class RelationInfo {

    public String name;
    public String label;
    public ClassTable primary;
    public ClassTable secondary;
    public JoinTable join;

    // ======================================================================================================================
    public RelationInfo(String name, String label, ClassTable primary, ClassTable secondary, JoinTable join) {
        this.name = name;
        this.label = label;
        this.primary = primary;
        this.secondary = secondary;
        this.join = join;
    }
}
