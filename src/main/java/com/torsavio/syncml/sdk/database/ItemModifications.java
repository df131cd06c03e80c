/*
 * Declares an empty interface with no methods or constants.
 */
package com.torsavio.syncml.sdk.database;

public interface ItemModifications {
}
