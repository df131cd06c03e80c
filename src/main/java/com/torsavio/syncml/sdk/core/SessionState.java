/*
 * Holds per-session state for a SyncML client exchange: message and command counters, the
 * credential scheme negotiated with the server, the transport request, and the sync databases
 * keyed by URI. The header status check drives authentication, switching to MD5 with the server
 * nonce on a challenge and dropping credentials after 212. Alert statuses adjust or drop
 * individual databases. Incoming add, replace and delete items are applied to the active database
 * in batches and turned into per-item results. When resume is enabled, the resume value and
 * per-database delayed maps are read from settings storage at setup and written back by
 * closeDatabases, which also commits and closes every database; prepareDatabases must run before
 * the alert, enumeration and item methods because they rely on the databases table.
 */
package com.torsavio.syncml.sdk.core;

import android.content.Context;

import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFullException;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.transport.NabRequest;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.minonia.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

public class SessionState {

  /**
   * Credential type used after the server challenges with a different type; it sends the two-round
   * MD5 digest over the nonce.
   */
  private static final String AUTHTYPE_MD5 = "syncml:auth-md5";

  /**
   * Default credential type; like the app token type, it sends base64 of "username:password".
   */
  private static final String AUTHTYPE_BASIC = "syncml:auth-basic";
  private static final String AUTHTYPE_APPTOKEN = "app_token";

  /**
   * Keys inside the SETTINGSNAME_STATE store: the resume int, and a prefix that is joined with a
   * database URI hash code to name each stored delayed map.
   */
  private static final String SETTINGSNAME_RESUME = "resume";
  private static final String SETTINGSNAME_DELAYEDMAP = "delayedMap";
  private static final String SETTINGSNAME_STATE = "SRSTATE";

  private final SyncSettings settings;
  private final Configuration configuration;
  private final Log log;
  /**
   * Passed to each SyncDatabase created for this session.
   */
  private String sessionId;

  /**
   * Message counter; nextMessageNumber increments it and resets commandCounter, so command numbers
   * restart at 1 in every message.
   */
  private int syncCounter;
  private int commandCounter;

  /**
   * An empty string means addAuthentication adds no credentials; checkHeaderStatus sets it after a
   * 212 status.
   */
  private String authType = AUTHTYPE_BASIC;

  /**
   * Server nonce as received in a challenge (base64 text), decoded and mixed into the MD5 digest.
   */
  private String nonce;

  /**
   * Created lazily by getNabRequest; checkHeaderStatus dereferences it, so getNabRequest must have
   * run first.
   */
  private NabRequest nabRequest;
  private boolean serverAccepted;

  /**
   * Keyed by database URI; null until prepareDatabases runs.
   */
  private Hashtable<String, SyncDatabase> databases;
  private SyncDatabase iteratedDatabase;
  /**
   * Walks the databases table in Hashtable order; iteratedDatabase is its current element, while
   * activeDatabase is the one item commands are applied to.
   */
  private Enumeration databaseEnumeration;
  private SyncDatabase activeDatabase;
  /**
   * Only assigned when resume is enabled, and every use is guarded by that same setting.
   */
  private SettingsStorage settingsStorage;
  /**
   * Zero leaves database modes as configured; any other value makes createSyncDatabase mark
   * databases as resumed, and 2 forces mode 204.
   */
  private int resumeState;

  // private final objects related to session management with handled exceptions logging
  private final Context context;
  private final ExceptionUtil exceptionUtil;
  private final SyncResult syncResult;

  /**
   * Makes closeDatabases commit and save state even when resume is off.
   */
  private boolean flushRequested;
  /**
   * Pending SyncML maps per database URI, persisted between sessions when resume is enabled.
   */
  private Hashtable<String, SyncMLMap> delayedMaps;

  private boolean itemsReported;
  private boolean finished;

  /**
   * Lets closeDatabases save database state without committing.
   */
  private boolean skipCommit;

  /**
   * When resume is enabled, opens the state store and loads the stored resume value, defaulting to
   * 0; the store stays open until closeDatabases closes it. A failure to open is fatal to the
   * session.
   */
  SessionState(SyncSettings settings, Configuration configuration, Log log, String sessionId,
                  Context context, SyncResult syncResult) throws SynchronizationException {
    this.settings = settings;
    this.configuration = configuration;
    this.log = log;
    this.sessionId = sessionId;
    this.context = context;
    this.syncResult = syncResult;
    if (this.settings.isResumeEnabled()) {
      settingsStorage = configuration.getSettings();
      try {
        settingsStorage.open(SETTINGSNAME_STATE);
        resumeState = ((StorableInt) settingsStorage
            .get(SETTINGSNAME_RESUME, new StorableInt(0))).getValue();
      } catch (SettingsStorageException e) {
        throw new SynchronizationException("failed to open sessionManagement state", e);
      }
    }
    exceptionUtil = ExceptionUtil.getInstance();
  }

  /**
   * Takes the absolute value of the low 32 bits of the current time in milliseconds; 0 is bumped
   * to 1 so the id is never "0".
   */
  static String generateId() {
    int id = Math.abs((int) System.currentTimeMillis());
    if (id == 0) {
      id++;
    }

    return Integer.toString(id);
  }

  /**
   * Example: after message 1 used two commands, this returns 2 and the next nextCommandNumber
   * returns 1.
   */
  final int nextMessageNumber() {
    commandCounter = 0;
    return ++syncCounter;
  }

  public final int nextCommandNumber() {
    return ++commandCounter;
  }

  /**
   * Adds a credential to the header unless authType is empty; the basic and app token types send
   * base64 of "username:password", the MD5 type sends base64 of computeMd5Digest.
   */
  public final void addAuthentication(SyncMLHeader header) {
    if (!authType.equals("")) {
      SyncMLCred cred = new SyncMLCred();
      // getBytes uses the platform default charset.
      byte[] usernameB = (settings.getUsername() + ":" + settings.getPassword()).getBytes();
      cred.setType(authType);
      cred.setFormat("b64");
      switch (authType) {
        case AUTHTYPE_BASIC:
        case AUTHTYPE_APPTOKEN:
          usernameB = Base64.encode(usernameB);
          String usernameSt = new String(usernameB);
          cred.setData(usernameSt);
          header.setCred(cred);
          break;

        case AUTHTYPE_MD5:
          byte[] usernameMd5B = computeMd5Digest(usernameB);
          String usernameMd5St = new String(Base64.encode(usernameMd5B));
          cred.setData(usernameMd5St);
          header.setCred(cred);
          break;

        default:
          throw new IllegalStateException("unknown authentication type");
      }
    }
  }

  /**
   * Two-round digest: the MD5 of "username:password" is base64-encoded, followed by ':' and the
   * decoded nonce bytes, and that whole buffer is hashed again. Without a nonce the second round
   * covers only the encoded hash and the colon. The raw digest is returned and base64-encoded by
   * the caller.
   */
  private byte[] computeMd5Digest(byte[] usernameB) {
    MD5Digest md5 = new MD5Digest();
    md5.update(usernameB, 0, usernameB.length);

    byte[] hash = new byte[md5.getDigestSize()];
    // BouncyCastle's doFinal also resets the digest, so the same instance can run the second
    // round.
    md5.doFinal(hash, 0);
    hash = Base64.encode(hash);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      baos.write(hash);
    } catch (IOException e) {
      // nothing we can do
    }
    baos.write(':');
    if (nonce != null) {
      try {
        Base64.decode(nonce, baos);
      } catch (IOException e) {
        // nothing we can do
      }
    }

    hash = baos.toByteArray();
    md5.update(hash, 0, hash.length);

    hash = new byte[md5.getDigestSize()];
    md5.doFinal(hash, 0);
    return hash;
  }

  /**
   * Built once from settings; later calls return the same object, so an authorization replaced by
   * checkHeaderStatus carries over to following messages.
   */
  final NabRequest getNabRequest() {
    if (nabRequest == null) {
      nabRequest = new NabRequest();
      nabRequest.setUrl(settings.getUrl());
      nabRequest.setAuthorization(settings.getAuthorization());
      nabRequest.setUserAgent(settings.getUserAgent());
      nabRequest.setHeaders(settings.getHeaders());
    }
    return nabRequest;
  }

  /**
   * Turns the server's header status into an outcome: listed error codes become a
   * SynchronizationException with a code, 200 and 212 mark the server as accepted, and any other
   * code is treated as a challenge if the status carries a credential. A challenge of the same
   * type as the one sent means the credentials were rejected; a different type switches to MD5
   * with the challenge data as nonce, used by the next addAuthentication.
   */
  final void checkHeaderStatus(SyncMLHeader header, SyncMLStatus status) throws
      SynchronizationException {
    // Server credentials in the header replace the request authorization for later messages.
    if (header.getCred() != null) {
      nabRequest.setAuthorization(header.getCred());
    }
    // A non-numeric code throws NumberFormatException.
    int statusCode = Integer.parseInt(status.getCode());
    if (101 == statusCode) {
      throw new SynchronizationException("server is busy", 8);
    } else if (410 == statusCode) {
      throw new SynchronizationException("expired", 10);
    } else if (418 == statusCode) {
      throw new SynchronizationException("item exists", 11);
    } else if (402 == statusCode) {
      throw new SynchronizationException("payment required", 12);
    } else if (500 == statusCode) {
      throw new SynchronizationException("server failure", 15);
    } else if (514 == statusCode) {
      throw new SynchronizationException("data sync failure", 16);
    } else if (425 == statusCode) {
      throw new SynchronizationException("permission denied", 13);
    } else if (401 == statusCode) {
      throw new SynchronizationException("unauthorized", 17);
    } else if (403 == statusCode) {
      throw new SynchronizationException("forbidden", 18);
    } else if (450 == statusCode) {
      throw new SynchronizationException("x-f1-mdn header missing", 5);
    } else if (451 == statusCode) {
      throw new SynchronizationException("sso unauthorized", 17);
    } else if (426 == statusCode) {
      throw new SynchronizationException("spc unreachable", 21);
    } else if (430 == statusCode) {
      throw new SynchronizationException("spc unreachable", 22);
    } else if (434 == statusCode) {
      throw new SynchronizationException("Nab Token Invalid", 434);
    } else if (433 == statusCode) {
      throw new SynchronizationException("Nab Token Invalid", 433);
    } else if (200 == statusCode || 212 == statusCode) {
      serverAccepted = true;
      if (212 == statusCode) {
        authType = "";
      }
    } else if (status.getCred() == null) {
      throw new SynchronizationException("unknown status for SyncHdr: " + statusCode, 6);
    } else if (status.getCred().getType().equals(authType)) {
      throw new SynchronizationException("authentication failed", 2);
    } else {
      authType = AUTHTYPE_MD5;
      nonce = status.getCred().getData();
    }
  }

  final boolean isServerAccepted() {
    return serverAccepted;
  }

  /**
   * Runs once; later calls do nothing while the table exists. A dataclass whose database cannot be
   * configured is logged, reported and skipped, so setup aborts only when none succeed. On success
   * the enumeration starts and its first database becomes active.
   */
  final void prepareDatabases() throws DatabaseException, ConfigurationException {
    if (databases == null) {
      databases = new Hashtable<>();

      for (SyncSettings.SyncDataclass dataclass : settings.getDataclasses()) {
        try {
          SyncDatabase database = createSyncDatabase(dataclass);

          databases.put(database.getUri(), database);
        } catch (ConfigurationException ce) {
          log.e("SessionState", "exception during preparedatabases" + ce.getMessage());
          ExceptionUtil.report(ce, context);
        }
      }

      if (databases.isEmpty()) {
        throw new ConfigurationException("no databases configured for sync");
      } else {
        databaseEnumeration = getDatabases();
        activeDatabase = advanceDatabase();
      }
    }
  }

  /**
   * Applies mode overrides in order: one-way-from-server when that setting is present, then the
   * resume overrides, which can change the mode again. On resume, state 2 forces mode 204;
   * otherwise a database that can fast sync and is not in mode 205 gets mode 200. It also loads
   * any delayed map stored under the prefix plus the URI hash code; a read error leaves that
   * database without one.
   */
  private SyncDatabase createSyncDatabase(SyncSettings.SyncDataclass dataclass)
          throws ConfigurationException, DatabaseException {
    SyncDatabase database = new SyncDatabase(dataclass, configuration
            .getDatabaseFactory(), sessionId);

    if (settings.getOneWayFromServer() != null) {
      database.setSyncMode(204);
      database.setSyncType(260);
      log.d("SessionState", "createSyncDatabase : Setting syncMode to ONEWAY_FROM_SERVER");
    }

    if (settings.isResumeEnabled() && resumeState != 0) {
      database.setSyncType(225);

      if (2 == resumeState) {
        database.setSyncMode(204);
        log.d("SessionState", "createSyncDatabase : Setting syncMode to ONEWAY_FROM_SERVER");
      } else if (database.canFastSync() && 205 != database.getSyncMode()) {
        database.setSyncMode(200);
        log.d("SessionState", "createSyncDatabase : Setting syncMode to FASTSYNC");
      }
      if (delayedMaps == null) {
        delayedMaps = new Hashtable<>();
      }
      try {
        SyncMLMap syncMLMap = ((StorableSyncMLMap) settingsStorage.
                get(SETTINGSNAME_DELAYEDMAP + database.getUri().hashCode(),
                new StorableSyncMLMap(null))).getSyncMap();
        // Only non-null maps are kept, so a URI without a stored map has no entry.
        if (syncMLMap != null) delayedMaps.put(database.getUri(), syncMLMap);
      } catch (SettingsStorageException sse) {
        // do nothing
      }
    }

    return database;
  }

  /**
   * Returns a new enumeration over the current table on each call, or null before
   * prepareDatabases.
   */
  public final Enumeration getDatabases() {
    return databases != null ? databases.elements() : null;
  }

  /**
   * Does nothing before prepareDatabases. Saves the resume value, then for each database commits
   * (unless skipCommit) and saves state when a flush was requested or resume is on, and rewrites
   * its stored delayed map. Database errors are only logged and reported, so close is still
   * attempted for every database. The state store is closed last.
   */
  public final void closeDatabases() {
    if (getDatabases() != null) {
      if (settings.isResumeEnabled()) {
        try {
          settingsStorage.set(SETTINGSNAME_RESUME, new StorableInt(resumeState));
        } catch (SettingsStorageException sse) {
          // do nothing
        }
      }
      Enumeration dbs = getDatabases();
      while (dbs.hasMoreElements()) {
        SyncDatabase db = (SyncDatabase) dbs.nextElement();
        try {
          if (flushRequested || settings.isResumeEnabled()) {
            if (!skipCommit) {
              db.commit();
            }
            db.saveState();
          }
          if (settings.isResumeEnabled() && delayedMaps != null) {
            try {
              // The old entry is deleted first, so a database whose map was removed this session
              // leaves nothing stored.
              settingsStorage.delete(SETTINGSNAME_DELAYEDMAP + db.getUri().hashCode());
              SyncMLMap map = delayedMaps.get(db.getUri());
              if (map != null) {
                StorableSyncMLMap m = new StorableSyncMLMap(map);
                settingsStorage.set(SETTINGSNAME_DELAYEDMAP + db.getUri().hashCode(), m);
              }
            } catch (SettingsStorageException sse) {
              // ignore
            }
          }
        } catch (DatabaseException de) {
          log.e("SessionState", "exception during close" + de.getMessage());
          ExceptionUtil.report(de, context);
        }
        try {
          db.close();
        } catch (DatabaseException dbe) {
          log.e("SessionState", "exception during db close" + dbe.getMessage());
          ExceptionUtil.report(dbe, context);
        }
      }
      if (settings.isResumeEnabled()) {
        try {
          settingsStorage.close();
        } catch (SettingsStorageException sse) {
          // nothing to do
        }
      }
    }
  }

  /**
   * An unknown source URI is a runtime error. 508 switches the database to mode 201 and discards
   * its delayed map; 410 discards the map, removes the database, advances the enumeration and
   * closes the database; 200 leaves it unchanged; any other code is an error.
   */
  final void processAlertStatus(SyncMLStatus status) {
    SyncDatabase database = databases.get(status.getSourceUri());
    if (database == null) {
      throw new RuntimeException("database not supported: " + status.getSourceUri());
    }

    int statusCode = Integer.parseInt(status.getCode());
    if (508 == statusCode) {
      log.d("SessionState", "processAlertStatus : Setting syncMode to SML_ALERT_SLOWSYNC_BY_CL");
      database.setSyncMode(201);
      if (settings.isResumeEnabled() && delayedMaps != null) {
        delayedMaps.remove(database.getUri());
      }
    } else if (410 == statusCode) {
      if (settings.isResumeEnabled() && delayedMaps != null) {
        delayedMaps.remove(database.getUri());
      }
      databases.remove(status.getSourceUri());
      // The next enumerated database becomes active, or null when none remain.
      activeDatabase = advanceDatabase();
      try {
        database.close();
      } catch (DatabaseException dbe) {
        log.e("SessionState", "exception during db close " + dbe.getMessage());
        ExceptionUtil.report(dbe, context);
      }
    } else if (200 != statusCode) {
      throw new IllegalStateException("unknown status for Alert: " + status.getCode());
    }
  }

  final SyncDatabase getActiveDatabase() {
    return activeDatabase;
  }

  /**
   * A URI that is not in the table also leaves activeDatabase null.
   */
  final void setActiveDatabase(String sourceUri) {
    if (sourceUri != null) {
      activeDatabase = databases.get(sourceUri);
    } else {
      activeDatabase = null;
    }
  }

  final SyncDatabase getIteratedDatabase() {
    return iteratedDatabase;
  }

  /**
   * Returns null once the enumeration is exhausted.
   */
  final SyncDatabase advanceDatabase() {
    iteratedDatabase = null;

    if (databaseEnumeration.hasMoreElements()) {
      iteratedDatabase = (SyncDatabase) databaseEnumeration.nextElement();
    }

    return iteratedDatabase;
  }

  /**
   * Each item becomes a new database item with no id and a resolved parent; items whose creation
   * fails are logged and left out of both lists, which keeps the lists index-aligned for
   * buildResults. The created items are then added in one batch, whose outcome gives the fallback
   * status: 510 after success or a general error, 420 when the database is full.
   */
  final List<ModificationResult> processItemAdds(List<SyncMLItem> items) {
    List<AggregatedDBItem> dbItems = new ArrayList<>();
    List<SyncMLItem> createdItems = new ArrayList<>();

    for (SyncMLItem xmlItem : items) {
      try {
        dbItems.add(activeDatabase.createItem(null, xmlItem.getData(),
                                                          xmlItem.getContentType(), activeDatabase.resolveParent
                                                          (xmlItem)));
        createdItems.add(xmlItem);
      } catch (DatabaseException dbe) {
        log.e("SessionState", "exception during processItemAdds " + dbe.getMessage());
        syncResult.setError(true);
        ExceptionUtil.report(dbe, context);
      }
    }
    int overallStatus;
    try {
      activeDatabase.addItems(dbItems);
      overallStatus = 510;
    } catch (DatabaseFullException dfe) {
      overallStatus = 420;
    } catch (DatabaseException dbe) {
      syncResult.setError(true);
      overallStatus = 510;
      ExceptionUtil.report(dbe, context);
    }
    List<ModificationResult> results = buildResults(createdItems, overallStatus, dbItems);
    dbItems.clear();
    return results;
  }

  /**
   * Pairs each database item with the SyncML item at the same index. An item that received a
   * non-blank local id gets status 201 and that id as remote id; the others get the batch status.
   * For example, after a successful batch where one item got id "12" and another got none, the
   * results are 201 and 510. When the database needs mapping, each command name is mapped to the
   * result's remote id.
   */
  private List<ModificationResult> buildResults(List<SyncMLItem> items, int overallStatus,
      List<AggregatedDBItem> dbItems) {
    List<ModificationResult> results = new ArrayList<>();
    for (int i = 0, size = dbItems.size(); i < size; i++) {
      AggregatedDBItem dbItem = dbItems.get(i);
      SyncMLItem xmlItem = items.get(i);
      ModificationResult result = new ModificationResult();
      if (dbItem.getLUID() != null && !dbItem.getLUID().trim().isEmpty()) {
        result.setRemoteId(dbItem.getLUID());
        result.setStatusCode(201);
      } else {
        result.setStatusCode(overallStatus);
      }

      if (activeDatabase.needsMapping()) {
        activeDatabase.addMapping(xmlItem.getCommandName(), result.getRemoteId());
      }
      results.add(result);
    }
    return results;
  }

  /**
   * Builds id-only items, choosing the group content type when the local id contains "g" and the
   * vCard type otherwise, deletes them in one batch and builds results from the batch status.
   * Items that fail to build are logged and skipped.
   */
  final List<ModificationResult> processItemDeletes(List<SyncMLItem> items) {
    List<AggregatedDBItem> dbItems = new ArrayList<>();

    for (SyncMLItem xmlItem : items) {
      try {
        if (xmlItem.getLuid().contains("g")) {
          dbItems.add(activeDatabase.createItem(xmlItem.getLuid(), null,
                                                            "text/x-f1-mobilecontactgroup",
                                                            xmlItem.getSourceParent()));
        } else {
          dbItems.add(activeDatabase.createItem(xmlItem.getLuid(), null, "text/x-vcard",
                                                            xmlItem.getSourceParent()));
        }
      } catch (DatabaseException dbe) {
        syncResult.setError(true);
        log.e("SessionState", "exception during processItemDeletes " + dbe.getMessage());
        ExceptionUtil.report(dbe, context);
      }
    }

    int overallStatus = executeBatch(510, dbItems, 4);
    List<ModificationResult> results = ClientCoreUtil.createDeleteResults(
                                                                   overallStatus, dbItems);
    dbItems.clear();
    return results;
  }

  /**
   * Runs replace (3) or delete (4) on the active database; any other type does nothing and returns
   * the given status. A missing item yields 404, a full database 420, and other database errors
   * 510 after logging and flagging the sync result.
   */
  private int executeBatch(int overallStatus, List<AggregatedDBItem> items, int batchType) {

    try {
      switch (batchType) {
        case 3:
          activeDatabase.replaceItems(items);
          break;
        case 4:
          activeDatabase.deleteItems(items);
          break;
        default:
          break;
      }

      return overallStatus;
    } catch (ItemNotFoundException infe) {
      return 404;
    } catch (DatabaseFullException dfe) {
      return 420;
    } catch (DatabaseException ex) {
      overallStatus = 510;
      log.e("SessionState", "exception during executeBatch type :" + batchType + " ,"
              + ex.getMessage());
      syncResult.setError(true);
      ExceptionUtil.report(ex, context);
    }
    return overallStatus;
  }

  /**
   * Same flow as processItemDeletes, but items carry their data and content type and are replaced
   * in one batch with 510 as the fallback status.
   */
  final List<ModificationResult> processItemReplaces(List<SyncMLItem> items) {
    List<AggregatedDBItem> dbItems = new ArrayList<>();

    for (SyncMLItem xmlItem : items) {
      try {
        dbItems.add(activeDatabase.createItem(xmlItem.getLuid(), xmlItem.getData(),
                                                          xmlItem.getContentType(),
                                                          xmlItem.getSourceParent()));
      } catch (DatabaseException dbe) {
        log.e("SessionState", "exception during processItemReplaces " + dbe.getMessage());
        syncResult.setError(true);
        ExceptionUtil.report(dbe, context);

      }
    }
    int overallStatus = 510;
    overallStatus = executeBatch(overallStatus, dbItems, 3);
    List<ModificationResult> results = ClientCoreUtil.createReplaceResults(
                                                                    overallStatus, dbItems);
    dbItems.clear();
    return results;
  }

  /**
   * Written back to the settings store by closeDatabases when resume is enabled.
   */
  final void setResumeState(int resumeState) {
    this.resumeState = resumeState;
  }

  final int getResumeState() {
    return resumeState;
  }

  final void requestFlush() {
    flushRequested = true;
  }

  final boolean isFlushRequested() {
    return flushRequested;
  }

  /**
   * Returns the field itself, so changes by the caller are what closeDatabases persists.
   */
  final Hashtable<String, SyncMLMap> getDelayedMaps() {
    return delayedMaps;
  }

  final void setDelayedMaps(Hashtable<String, SyncMLMap> delayedMaps) {
    this.delayedMaps = delayedMaps;
  }

  final boolean isItemsReported() {
    return itemsReported;
  }

  final void markItemsReported() {
    itemsReported = true;
  }

  final boolean isFinished() {
    return finished;
  }

  final void markFinished() {
    finished = true;
  }

  final boolean isSkipCommit() {
    return skipCommit;
  }

  final void markSkipCommit() {
    skipCommit = true;
  }

}
