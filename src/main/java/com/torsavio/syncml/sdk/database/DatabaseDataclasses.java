package com.torsavio.syncml.sdk.database;

/**
 * Supported dataclasses list.
 */
public interface DatabaseDataclasses {
}
