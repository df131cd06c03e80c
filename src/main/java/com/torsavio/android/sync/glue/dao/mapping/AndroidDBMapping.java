/*
 * Declares the read-only source of mapping configuration that links Android contact data to sync
 * database fields. It covers version numbers, default fields, per-MIME-type complexity, the
 * accounts to read from and write to, date handling, mapping items and an item size limit; each
 * getter may throw SyncPlatformServiceException.
 */
package com.torsavio.android.sync.glue.dao.mapping;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.syncml.sdk.database.DataBaseField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AndroidDBMapping {
  String XML_MAPPING_FILE = "xmlMappingFile";  
  /**
   * Built from this interface's fully qualified name followed by "/pid".
   */
  String PROPERTIES_PID = AndroidDBMapping.class.getName() + "/pid";
  
  public int getMappingInfoVersion() throws SyncPlatformServiceException;
  public int getInitialContactVersion() throws SyncPlatformServiceException;
  public Set<DataBaseField> getDefaultDatabaseFields() throws SyncPlatformServiceException;
  public Map<String, Boolean> getMimeTypesComplexity() throws SyncPlatformServiceException;
  public AccountToSync[] getWriteAccounts() throws SyncPlatformServiceException;
  public AccountToSync[] getReadAccounts() throws SyncPlatformServiceException;
  public boolean isUsingUtcDates() throws SyncPlatformServiceException;
  public List<AndroidDBMappingItem2> getMappingItems() throws SyncPlatformServiceException;
  public int getMaxItemSize() throws SyncPlatformServiceException;
}
