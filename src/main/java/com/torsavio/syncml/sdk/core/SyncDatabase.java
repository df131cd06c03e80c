package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;

import java.util.Hashtable;
import java.util.List;

/**
 * Wraps one dataclass for a sync session: its database, the shared "groups" database, a traverser
 * over records and, for hierarchical databases, a client-to-server id map.
 */
public class SyncDatabase extends SyncSettings.SyncDataclass {

   private final String anchor;           /* snapshot of last anchor */
   private final String nextAnchor;       /* snapshot of next anchor */
   private int initialMode;
   private DatabaseTraverser traverser;
   private final Database database;
   private final Database groupDatabase;
   private Hashtable<String, String> idMap;

   public SyncDatabase(SyncSettings.SyncDataclass dataclass, DatabaseFactory factory,
         String account) throws ConfigurationException, DatabaseException {
      super(dataclass.getSyncMode(), dataclass.getName(),
            dataclass.getRemoteUri());

      // Both databases must be opened before the anchors are read below.
      database = factory.getDatabase(this.getName(), account);
      groupDatabase = factory.getDatabase("groups", account);

      // Anchors are read once here, so later changes in the database are not seen. commitAnchor
      // stores this snapshot of nextAnchor.
      anchor = database.getAnchor();
      nextAnchor = database.getNextAnchor();
      this.syncMode = dataclass.getSyncMode();
      // initialMode keeps the configured mode after setSyncMode changes syncMode.
      this.initialMode = syncMode;
      traverser = new FlatDatabaseTraverser(this, account);
      // idMap stays null for flat databases. addMapping and clearMapping then do nothing, and
      // getParentId uses only the item's source parent.
      if (database.supportsHierarchy()) {
         idMap = new Hashtable<String, String>();
      }
   }

   public final void setSyncMode(int syncMode) {
      this.syncMode = syncMode;
   }

   /**
    * Gets initial sync mode, before applying protocol logic.
    */
   public final int getInitialMode() {
      return initialMode;
   }

   /**
    * Sets initial sync mode value.
    */
   public final void setInitialMode(int mode) {
      initialMode = mode;
   }

   public final String getAnchor() {
      return anchor;
   }

   public final String getNextAnchor() {
      return nextAnchor;
   }

   public final void close() throws DatabaseException {
      database.close();
   }

   /**
    * The mode checks run first, so the traverser is not queried in those modes.
    */
   public final boolean hasNextRecord() throws DatabaseException,
         OperationCancelledException {
      // sync modes 205 and 204 send no records
      return !(205 == syncMode)
            && !(204 == syncMode)
            && traverser.hasMore();
   }

   final boolean isRefresh() {
      return 201 == syncMode
            || 205 == syncMode
            || 203 == syncMode;
   }

   public final AggregatedDBItem nextRecord() throws DatabaseException,
         OperationCancelledException {
      return traverser.nextRecord();
   }

   public final void rewind() {
      traverser.rewind();
   }

   public final void commitAnchor() throws DatabaseException {
      database.setAnchor(nextAnchor);
   }

   public final void saveStatusResult(SyncMLStatus status) {
      // A null or empty code is ignored. A non-numeric code makes parseInt throw
      // NumberFormatException.
      if (status.getStatusCode() != null && !status.getStatusCode().isEmpty()) {
         int code = Integer.parseInt(status.getStatusCode());
         // SyncML status codes counted as success
         if (200 == code
               || 201 == code
               || 211 == code) {
            traverser.saveStatus(status.getSourceRef());
         }
      }
   }

   public final void updateStatusResult(SyncMLStatus status)
         throws DatabaseException {
      if (status.getStatusCode() != null && !status.getStatusCode().isEmpty()) {
         int code = Integer.parseInt(status.getStatusCode());
         // Only 200 and 201 update the snapshot; 211 is saved by saveStatusResult but does not
         // update it.
         if (200 == code
               || 201 == code) {
            traverser.updateSnapshot(status.getSourceRef());
         }
      }
   }

   public final AggregatedDBItem createItem(String type, byte[] crc,
         String source, final String parent) throws DatabaseException {
      return traverser.createItem(type, crc, source, parent);
   }

   public final void addItems(List<AggregatedDBItem> list)
         throws DatabaseException {
      traverser.addItems(list);
   }

   public final void replaceItems(List<AggregatedDBItem> list)
         throws DatabaseException {
      traverser.replaceItems(list);
   }

   public final void deleteItems(List<AggregatedDBItem> list)
         throws DatabaseException {
      traverser.deleteItems(list);
   }

   public final void commitSnapshot() {
      traverser.commitSnapshot();
   }

   public final void reset() throws DatabaseException {
      // Data is cleared only in mode 205, and before reset and clearCloudContacts run.
      if (205 == this.getSyncMode()) {
         database.clear();
      }
      database.reset();
      database.clearCloudContacts();
   }

   public final boolean isFieldLevel() {
      return database.supportsFieldLevel();
   }

   public final boolean isPhotoState() {
      return database.supportsPhotoState();
   }

   public final List<ContentType> getContentTypes() {
      return database.getContentTypes();
   }

   public final int getMaxItemSize() {
      return database.getMaxItemSize();
   }

   public final List<SupportedField> getSupportedFields(ContentType key)
         throws DatabaseException {
      // The mime type must not be null. Other types return null, so callers must check for it.
      if (key.getMimeType().equals("text/x-vcard")) {
         return database.getSupportedFields(key);
      } else if (key.getMimeType().equals("text/x-f1-mobilecontactgroup")) {
         return groupDatabase.getSupportedFields(key);
      } else {
         return null;
      }
   }

   public final boolean isHierarchy() {
      return database.supportsHierarchy();
   }

   public final void addMapping(final String clientId, final String serverId) {
      if (idMap != null) {
         idMap.put(clientId, serverId);
      }
   }

   public final void clearMapping() {
      if (idMap != null) {
         idMap.clear();
      }
   }

   public final String getParentId(final SyncMLItem item) {
      String parentId = null;
      // An explicit source parent wins. Otherwise the id map is looked up by target URI, and the
      // result is null when neither is present.
      if (item.getSourceParent() != null) {
         parentId = item.getSourceParent();
      } else if (idMap != null && item.getParentUri() != null) {
         parentId = idMap.get(item.getParentUri());
      }
      return parentId;
   }

   final Database getDatabase() {
      return database;
   }

   final Database getGroupDatabase() {
      return groupDatabase;
   }

   private int syncType;

   /**
    * The database's URI on this side, which the server's commands name as their target: its name.
    */
   public final String getUri() {
      return getName();
   }

   /**
    * The DevInf SourceRef of the database: its URI.
    */
   public final String getSourceRef() {
      return getUri();
   }

   /**
    * Every record is sent, not only the changed ones (slow sync, refresh from client).
    */
   public final boolean isSlowSync() {
      return 201 == syncMode || 203 == syncMode;
   }

   /**
    * A last anchor exists, so the changes since then can be sent (two-way fast sync).
    */
   public final boolean canFastSync() {
      return anchor != null && !anchor.isEmpty();
   }

   public final int getSyncType() {
      return syncType;
   }

   public final void setSyncType(int syncType) {
      this.syncType = syncType;
   }

   final Database getContactDatabase() {
      return database;
   }

   /**
    * The server's ids are mapped to the local ids of parents (hierarchical databases only).
    */
   public final boolean needsMapping() {
      return idMap != null;
   }

   public final String resolveParent(final SyncMLItem item) {
      return getParentId(item);
   }

   /**
    * Makes the session's next anchor the last one.
    */
   public final void commit() throws DatabaseException {
      commitAnchor();
   }

   /**
    * Keeps the snapshot of what was synchronized, which the next fast sync compares against.
    */
   public final void saveState() {
      commitSnapshot();
   }

   /**
    * Items are sent whole: the client does not split large objects (MoreData).
    */
   public final boolean isSupportLargeObjects() {
      return false;
   }

   /**
    * Field values are kept as the server sends them.
    */
   public final boolean isNoTruncate() {
      return true;
   }

   /**
    * The number of changes the server announces in its Sync is taken.
    */
   public final boolean isSupportNumberOfChanges() {
      return true;
   }
}
