/*
 * Returns the Database for a name and source account, or throws.
 */
package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

public interface DatabaseFactory {

   Database getDatabase(String name, String sourceAccount)
         throws ConfigurationException, DatabaseException;
}
