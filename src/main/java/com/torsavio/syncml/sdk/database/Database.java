package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.core.SupportedField;

import java.util.List;

public interface Database {

   /**
    * Opens database reference.
    *
    * @param name
    * @param sourceAccount
    * @throws DatabaseException
    */
   void open(String name, String sourceAccount) throws DatabaseException;

   /**
    * Gets records.
    */
   ItemList getRecords() throws DatabaseException;

   ItemList getModifiedRecords() throws DatabaseException;

   int getRecordsCount() throws DatabaseException;

   int getModifiedRecordsCount() throws DatabaseException;

   int getSyncedRecordsCount() throws DatabaseException;

   /**
    * SyncDatabase reads both anchors once when it is built, and later passes the next anchor to
    * setAnchor.
    */
   String getAnchor() throws DatabaseException;

   void setAnchor(String anchor) throws DatabaseException;

   /**
    * SyncDatabase calls clear only in sync mode 205, and before reset and clearCloudContacts.
    */
   void clear() throws DatabaseException;

   void clearCloudContacts() throws DatabaseException;

   /**
    * Unlike most methods here, commitSnapshot declares no checked exception.
    */
   void commitSnapshot(boolean isTwoWay);

   void reset() throws DatabaseException;

   /**
    * Closes database and all associated resources.
    */
   void close() throws DatabaseException;

   boolean supportsFieldLevel();

   boolean supportsPhotoState();

   boolean supportsHierarchy();

   List<ContentType> getContentTypes();

   int getMaxItemSize();

   /**
    * Gets a list of supported fields for the database.
    *
    * @throws DatabaseException
    */
   List<SupportedField> getSupportedFields(ContentType key) throws DatabaseException;

   String getNextAnchor() throws DatabaseException;
}
