/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.torsavio.syncml.sdk.database;

public final class AndroidContactDBFields {
}
