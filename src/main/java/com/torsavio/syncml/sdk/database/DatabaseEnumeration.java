/*
 * Yields AggregatedDBItem records one at a time; nextElement may throw any Exception.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.OperationCancelledException;

public interface DatabaseEnumeration {


   boolean hasMoreElements() throws DatabaseException, OperationCancelledException;

   AggregatedDBItem nextElement() throws Exception;
}
