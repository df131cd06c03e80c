package com.bridato.syncdrive.android.model.util.sync.dv.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Builds one query of the vault database: a table and the where clauses added to it, each with
 * its arguments; the clauses are joined with AND, each in parentheses. One builder a query.
 */
public class SelectionBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    @Inject
    public SelectionBuilder() {
    }

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /** Adds a clause; an empty one adds nothing (and must come without arguments). */
    public SelectionBuilder where(String clause, String... args) {
        if (TextUtils.isEmpty(clause)) {
            if (args != null && args.length > 0) {
                throw new IllegalArgumentException("arguments given for an empty selection");
            }
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(clause).append(')');
        if (args != null) {
            Collections.addAll(selectionArgs, args);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return queryWithGroupBy(db, columns, null, null, orderBy, null);
    }

    public Cursor queryWithGroupBy(SQLiteDatabase db, String[] columns, String groupBy, String having,
            String orderBy, String limit) {
        if (table == null) {
            throw new IllegalStateException("no table to query");
        }
        return db.query(table, columns, selection.length() == 0 ? null : selection.toString(),
                selectionArgs.toArray(new String[0]), groupBy, having, orderBy, limit);
    }
}
