/*
 * Moves contact groups between the sync database items and the Android Groups table. Reads go
 * through ContactGroupsCursor: initNativeEnum prepares it, then getNextDBItem hands out items one
 * at a time. Writes from add, replace and delete build ContentProviderOperation batches, and
 * BOBuilder runs a batch whenever it reports the size limit. After each write, the snapshot
 * records each group's CRC under its native id. open() must run before add, because it loads the
 * snapshot and the write account. One ContentValues object from the bundle context is cleared and
 * refilled for every add or replace operation.
 */
package com.torsavio.android.sync.glue.dao.groups;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.BOBuilder;
import com.torsavio.android.sync.glue.dao.OpsBuilder;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl;
import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.sync.glue.utils.AccountConstants;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class GroupsDAOImpl implements AndroidDAO, AccountConstants {
  Context fAndroidContext;

  private ContentResolver contentResolver;
  Log log;
  private ContentValues contentValues;
  /**
   * Set by open() from the native account lookup; while it is null, add fails with a
   * DatabaseException.
   */
  private AccountToSync fWriteAccount;
  private DocumentStore documentStore;
  /**
   * Source of group items for enumeration; invalidated after clear() and close() so the next pass
   * re-reads the table.
   */
  private ContactGroupsCursor fGroupCursor;  
  private SupportedAccountsService accountsManager;
  private BOBuilder boBuilder;
  private SnapShot snapshot;
  /**
   * Version stamped on every item passed to add().
   */
  private static final int INITIAL_GROUP_VERSION = 1;

  /**
   * Looks up each collaborator from the bundle context by class name. The mapping processor is
   * initialized here only if it is not already; a failed init is printed and construction goes on.
   */
  public GroupsDAOImpl(BundleContext context, SnapShot snapshotInstance) {
    fAndroidContext = (Context) context.getService(Context.class.getName());
    contentResolver = fAndroidContext.getContentResolver();
    documentStore = (DocumentStore) context.getService(DocumentStore.class.getName());
    this.log = (Log) context.getService(Log.class.getName());
    MappingProcessor mappingProcessor = (MappingProcessor) context.getService(MappingProcessor.class.getName());
    contentValues = (ContentValues) context.getService(ContentValues.class.getName());
    if (!mappingProcessor.isMappingProcessorInitialized()) {
      try {
        mappingProcessor.init();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    fGroupCursor = new ContactGroupsCursor(mappingProcessor, contentResolver);
    boBuilder = new BOBuilder(contentResolver);
    accountsManager = (SupportedAccountsService)context.getService(SupportedAccountsService.class.getName());
    // Placeholder until open() replaces it with the shared snapshot instance.
    snapshot = snapshotInstance;
  }

  @Override
  public void clear() throws DatabaseException {
    Uri uri = ContactsContract.Groups.CONTENT_URI;
    Uri.Builder builder = uri.buildUpon();
    // Deletes only the group rows matched by the cursor's account filter, then invalidates the
    // cursor so stale rows are not enumerated.
    contentResolver.delete(builder.build(), fGroupCursor.getAccountsWhereStatement(), null);
    fGroupCursor.invalidate();
  }

  @Override
  public void close() {
    snapshot = null;
    fGroupCursor.invalidate();
    
  }

  @Override
  public void commit() {

  }

  @Override
  public void updateSnapshotForTablet(String type) {

  }

  @Override
  public AggregatedDBItem getNextDBItem() throws DatabaseException {
    return fGroupCursor.getNextDatabaseItem();
  }

  @Override
  public AggregatedDBItem getNextDBItemWithoutFields() throws DatabaseException {
    return null;
  }

  @Override
  public DBItem getNextDBItemUsingRawContactCursor() throws DatabaseException {
    return null;
  }

  @Override
  public int getTotalItems() {
    return fGroupCursor.getTotalItems();
  }

  @Override
  public void initNativeEnum(boolean unusedParm, boolean isRefresh) throws DatabaseException {
    fGroupCursor.init(isRefresh);
    
  }

  @Override
  public boolean isUsingUtcDates() {
    return false;
  }

  @Override
  public void open() {
    // Both the snapshot and the write account are fetched here, so add() and the snapshot updates
    // depend on open() having been called.
    snapshot = DataSnapShotImpl.getInstance(fAndroidContext, log, documentStore);
    fWriteAccount = this.accountsManager.findNativeAccount();
  }

  private void addItemToBatch(DBItem item, ArrayList<ContentProviderOperation> ops) throws DatabaseException {
    if (fWriteAccount == null) {
      throw new DatabaseException("Cannot add Groups. No correct accounts found");
    }
    ops.add(OpsBuilder.buildAddOpForGroups(buildContentValuesForAdd(item)));
    
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  private void addToReplaceBatch(DBItem item, ArrayList<ContentProviderOperation> ops) {
    // strip the one-character LUID prefix to get the native group id
    String id = item.getSourceId().substring(1);
    // A source id made of the prefix alone leaves an empty id, so no update operation is queued
    // for that item.
    if (!TextUtils.isEmpty(id)) {
      ContentValues cv= buildContentValuesForReplace(item);
      ops.add(OpsBuilder.buildUpdateOpForGroups(cv, id));
    }
  }
  /**
   * A replace rewrites only the group title; account, visibility and source id are left unchanged.
   */
  private ContentValues buildContentValuesForReplace(DBItem item) {
    contentValues.clear();
    contentValues.put(Groups.TITLE, getGroupTitle(item));
    return contentValues;
  }
  @Override
  public void add(List<AggregatedDBItem> items) throws DatabaseException {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ArrayList<String> ids = null;
    int totalItems = items.size();
    for (int i = 0; i < totalItems; i++) {
      AggregatedDBItem item = items.get(i);
      DBItem dbItem = item.getDataBaseItemList().get(0);
      if (executeBatchIfMaxReached(dbItem.getFields().size(), ops)) {
        ids = boBuilder.executeBatch("add", ops, ids);
        ops.clear();
      }
      addItemToBatch(dbItem, ops);
      dbItem.setVersion(INITIAL_GROUP_VERSION);
    }
    if (!ops.isEmpty()) {
      ids = boBuilder.executeBatch("add", ops, ids);
      ops.clear();
    }
    // Runs even when the list is empty; with no ids it changes nothing.
    updateSnapshotAfterAdd(items, ids, totalItems);
  }

  /**
   * Matches ids to items by position, so ids must hold at least one entry per item in the same
   * order. For native id 42, the LUID becomes "g42" and the id "42". A snapshot error on one item
   * is printed and the loop moves on.
   */
  private void updateSnapshotAfterAdd(List<AggregatedDBItem> items, ArrayList<String> ids, int totalItems) {
    if ((ids != null)
        && (!ids.isEmpty())) {
      for (int i = 0; i < totalItems; i++) {
        AggregatedDBItem item = items.get(i);
        item.setLUID("g" + ids.get(i));
        item.setId(ids.get(i));
        DBItem dbItem = item.getDataBaseItemList().get(0);
        dbItem.setId(ids.get(i));
        try {
          snapshot.updateGroupCrc(dbItem);
          // The CRC read back from dbItem after updateGroupCrc is stored as a string under the
          // group id.
          snapshot.updateGroupSnaphot(item.getId(), String.valueOf(dbItem.getCrc()));
          snapshot.cacheGroupItem(item.getId());
        } catch (DataSnapshotException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void delete(List<AggregatedDBItem> items) throws DatabaseException {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    int totalItems = items.size();
    for (int i = 0; i < totalItems; i++) {
      AggregatedDBItem item = items.get(i);
      if (executeBatchIfMaxReached(totalItems, ops)) {
        boBuilder.executeBatch("delete", ops, null);
        ops.clear();
      }
      addToDeleteBatch(item, ops);

    }
    if (!ops.isEmpty()) {
      boBuilder.executeBatch("delete", ops, null);
      ops.clear();
    }
    updateSnapshotAfterDelete(items, totalItems); 
  }

  private void updateSnapshotAfterDelete(List<AggregatedDBItem> items, int totalItems) {
    for (int i = 0; i < totalItems; i++) {
      AggregatedDBItem item = items.get(i);
      // Drops the one-character prefix, e.g. "g42" gives "42", which is the key used in the
      // snapshot.
      String id = item.getLUID().substring(1);
      item.setId(id);
      try {
        snapshot.deleteFromGroup(id);
      } catch (DataSnapshotException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void replace(List<AggregatedDBItem> items) throws DatabaseException {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    int totalItems = items.size();
    for (int i = 0; i < totalItems; i++) {
      AggregatedDBItem item = items.get(i);
      DBItem dbItem = item.getDataBaseItemList().get(0);
      // Copies the LUID into the source id so addToReplaceBatch can derive the native id from it.
      dbItem.setSourceId(item.getLUID());
      if (executeBatchIfMaxReached(dbItem.getFields().size(), ops)) {
        boBuilder.executeBatch("replace", ops, null);
        ops.clear();
      }
      addToReplaceBatch(dbItem, ops);
    }
    if (!ops.isEmpty()) {
      boBuilder.executeBatch("replace", ops, null);
      ops.clear();
    }
    updateSnapshotAfterReplace(items, totalItems);
  }

  /**
   * Recomputes and stores the CRC for every replaced item, including any that got no update
   * operation.
   */
  private void updateSnapshotAfterReplace(List<AggregatedDBItem> items, int totalItems) {
    for (int i = 0; i < totalItems; i++) {
      AggregatedDBItem item = items.get(i);
      String id = item.getLUID().substring(1);
      item.setId(id);
      DBItem dbItem = item.getDataBaseItemList().get(0);
      dbItem.setId(id);
      try {
        snapshot.updateGroupCrc(dbItem);
        snapshot.updateGroupSnaphot(id, String.valueOf(dbItem.getCrc()));
        snapshot.cacheGroupItem(id);
      } catch (DataSnapshotException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Only asks BOBuilder whether the batch is full for the given count and current batch size; the
   * caller does the flushing.
   */
  private boolean executeBatchIfMaxReached(int totalItems, ArrayList<ContentProviderOperation> ops) {
    return boBuilder.isMaxBatchSize(totalItems, ops.size());
  }

  @Override
  public void fillDatabaseItemFields(DBItem item, String value) throws DatabaseException {

  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  private void addToDeleteBatch(AggregatedDBItem item, ArrayList<ContentProviderOperation> ops) {
    ops.add(OpsBuilder.buildDeleteOpForGroups(item.getLUID().substring(1)));
  }

  @Override
  public int getMaxItemSize() {
    return 0;
  }

  @Override
  public List<DatabaseSupportedField> getSupportedFields() {
    List<DatabaseSupportedField> supportedFields = new ArrayList<DatabaseSupportedField>();
    DatabaseSupportedField field = new DatabaseSupportedField(503, 32, 1,
        true);
    supportedFields.add(field);
    return supportedFields;
  }

  /**
   * The source id is the current time in milliseconds written in base 36; for example, 1000 ms
   * becomes "rs". New groups are created visible in the write account.
   */
  private ContentValues buildContentValuesForAdd(DBItem item) {
    contentValues.clear();
    contentValues.put(Groups.ACCOUNT_TYPE, fWriteAccount.getType());
    contentValues.put(Groups.ACCOUNT_NAME, fWriteAccount.getName());  
    contentValues.put(Groups.SOURCE_ID, Long.toString(System.currentTimeMillis(), 36));
    contentValues.put(Groups.TITLE, getGroupTitle(item));    
    contentValues.put(Groups.GROUP_VISIBLE, "1");
    return contentValues;
  }

  /**
   * Returns the value of the first type-503 field, or null when the item has none; that null is
   * then stored as the title.
   */
  private String getGroupTitle(DBItem item) {
    for (DataBaseField field : item.getFields()) {
      // 503 is the group field type
      if (503 == field.getFieldType()) {
        return field.getValue();
      }
    }
    return null;
  }

}
