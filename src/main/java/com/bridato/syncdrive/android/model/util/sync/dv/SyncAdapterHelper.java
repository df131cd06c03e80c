/*
 * Synchronizes a local SQLite vault database with the repositories the server lists for the
 * signed-in user, and broadcasts intents when a run starts, succeeds, fails, or has applied part
 * of a streamed full sync. performSync runs inside one transaction. It fetches the server's
 * repository list and drops local repositories the server no longer lists. For each server
 * repository it then skips it if its ETag matches the stored version, tries a delta sync from that
 * version, or clears it and runs a full sync. Both sync kinds end in processCommands, which
 * applies deletes, then folders, then files through one cached insert statement. Insert, delete
 * and update counts build up in the caller's SyncResult and become the broadcast extras.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.lcc.dv.model.Attribute;
import com.bridato.lcc.dv.model.Commands;
import com.bridato.lcc.dv.model.Delete;
import com.bridato.lcc.dv.model.File;
import com.bridato.lcc.dv.model.Files;
import com.bridato.lcc.dv.model.Repositories;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.lcc.dv.model.StoreFile;
import com.bridato.lcc.dv.model.StoreFolder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.atp.AtpAdditionalHttpParams;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.transport.xml.XmlFullSyncParser;
import com.bridato.syncdrive.android.model.util.ContentValuesBuilder;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultContract;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.bridato.syncdrive.android.model.util.sync.dv.recovery.SyncRecoveryHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.org.json.JSONObjectFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Marked as a singleton, so the lazily compiled insert statement and the configuration values read
 * in the constructor live as long as the one injected instance and are reused by every sync run
 * made through it.
 */
@Singleton
public class SyncAdapterHelper implements SystemAttributeKeys {

    /**
     * Key read from the incoming extras. Its presence also decides whether the request id is read
     * at all, and its long value is copied onto the started, succeeded and failed broadcasts.
     */
    static final String EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP = "vault_sync_requested_timestamp";

    /**
     * Set only on the started broadcast, to the wall-clock time just before the broadcast is sent.
     */
    static final String EXTRA_VAULT_SYNC_STARTED_TIMESTAMP = "vault_sync_started_timestamp";

    /**
     * Set on the succeeded, failed and partial broadcasts, including the success sent when there
     * is no user id.
     */
    static final String EXTRA_VAULT_SYNC_FINISHED_TIMESTAMP = "vault_sync_finished_timestamp";

    /**
     * On the succeeded broadcast this is inserts plus deletes plus updates for the whole run. On a
     * partial broadcast it is the growth of that same sum during one streamed batch.
     */
    static final String EXTRA_VAULT_SYNC_TOTAL_UPDATED_COUNT = "vault_sync_total_updated_count";

    /**
     * Carries the run's delete count on success, or only the deletes made by one streamed batch on
     * a partial broadcast.
     */
    static final String EXTRA_VAULT_SYNC_DELETED_COUNT = "vault_sync_deleted_count";

    /**
     * Only the failed broadcast carries this, and its value is the whole SyncResult with its error
     * counters and flags.
     */
    static final String EXTRA_VAULT_SYNC_ERROR_RESULT = "vault_sync_error_result";

    /**
     * Copied from the incoming extras onto the succeeded broadcast whenever extras exist, and
     * false when the key is missing.
     */
    static final String EXTRA_VAULT_SYNC_TO_REFRESH_UI = "vault_sync_to_refresh_ui";

    /**
     * Its value is read from the extras only when the requested-timestamp key is also present, so
     * otherwise null is put on the started, succeeded and failed broadcasts. Partial broadcasts
     * never carry it.
     */
    static final String EXTRA_VAULT_SYNC_REQUEST_ID = "vault_sunc_request_id";

    /**
     * Sent once at the very start of performSync, before the user id or database is checked.
     */
    static final String ACTION_VAULT_SYNC_STARTED = "com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED";

    /**
     * Sent at the end of a run whose transaction body finished, and also when there is no user id
     * and nothing is synced.
     */
    static final String ACTION_VAULT_SYNC_SUCCEED = "com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED";

    /**
     * Sent when performSync ends without success, including when the writable database is null.
     */
    static final String ACTION_VAULT_SYNC_FAILED = "com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED";

    /**
     * Sent from the streaming full-sync callback after each non-null batch of commands has been
     * written, so listeners can see progress before the run commits.
     */
    static final String ACTION_VAULT_SYNC_PARTIALLY_SUCCEED = "com.bridato.syncdrive.intent.action.VAULT_SYNC_PARTIALLY_SUCCEED";

    /**
     * Used to send every broadcast, including the partial ones from inside the full-sync callback.
     */
    final Context context;

    private final DvOperationExecutor operationExecutor;

    private final ContentResolver contentResolver;

    private final DVOperationFactory operationFactory;

    private final AuthenticationManager authenticationManager;

    final Log log;

    private final VaultDatabase vaultDatabase;

    private final VaultContract vaultContract;

    private final IntentFactory intentFactory;

    private final TextUtils textUtils;

    private final JSONObjectFactory jsonObjectFactory;

    /**
     * Largest number of paths sent in one metadata request by fetchMissingFields. The flush test
     * uses ==, so a value of zero or less never matches after an add, and all paths then go out in
     * the single final request.
     */
    private final int batchSize;

    /**
     * Built by splitting the configured string on commas with no trimming or case folding. Entries
     * must therefore match a file extension exactly, and "jpg, png" would yield " png" with its
     * leading space.
     */
    private final List<String> mediaExtensions;

    /**
     * Patterns tried in list order by parseTimelineDate. Filled once by initDateFormats, with
     * every entry set to UTC.
     */
    private List<SimpleDateFormat> timelineDateFormats;

    /**
     * Timeline date stored when the attribute is missing, cannot be parsed, or parses to zero or a
     * negative time.
     */
    private final long fallbackTimestamp;

    /**
     * Builds the streaming full-sync operation, which is used only when fullSyncEnabled is true.
     */
    private final FullSyncGetOperationFactory fullSyncGetOperationFactory;

    /**
     * Chooses between the single-response full sync (false) and the streaming full sync that
     * writes each batch as it arrives (true).
     */
    private boolean fullSyncEnabled;

    /**
     * Decides whether a delta sync that ends in the recovery status hands its repository to
     * syncRecoveryHelper, or only logs the request.
     */
    boolean clientRecoveryEnabled;

    private final SyncRecoveryHelper syncRecoveryHelper;

    /**
     * Compiled on the first insertFile call against the database passed to that call, then reused
     * for every later row. Each use clears its bindings first, so unset columns are written as
     * NULL.
     */
    private SQLiteStatement insertStatement;

    /**
     * Configuration is read once here, so the batch size, media extensions, fallback timeline date
     * and both flags stay fixed for the life of this instance.
     */
    @Inject
    public SyncAdapterHelper(Context context, DvOperationExecutor operationExecutor,
            ContentResolver contentResolver, DVOperationFactory operationFactory,
            AuthenticationManager authenticationManager, ApiConfigManager apiConfigManager,
            Log log, VaultDatabase vaultDatabase, VaultContract vaultContract,
            IntentFactory intentFactory, TextUtils textUtils,
            JSONObjectFactory jsonObjectFactory,
            FullSyncGetOperationFactory fullSyncGetOperationFactory, SyncRecoveryHelper syncRecoveryHelper) {

        this.context = context;
        this.operationExecutor = operationExecutor;
        this.contentResolver = contentResolver;
        this.operationFactory = operationFactory;
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.vaultDatabase = vaultDatabase;
        this.vaultContract = vaultContract;
        this.intentFactory = intentFactory;
        this.textUtils = textUtils;
        this.jsonObjectFactory = jsonObjectFactory;
        this.batchSize = apiConfigManager.getFileMetadataBatchSize();
        // For example, a configured value of "mp3,flac" gives a two-element list that insertFile
        // checks when a MIME type is neither image, video nor audio.
        this.mediaExtensions = Arrays.asList(apiConfigManager.getMediaExtensions().split(","));
        initDateFormats();
        fallbackTimestamp = apiConfigManager.getFallbackTimelineDate();
        this.fullSyncGetOperationFactory = fullSyncGetOperationFactory;
        fullSyncEnabled = apiConfigManager.isFullSyncBigRepo();
        clientRecoveryEnabled = apiConfigManager.isClientRecoveryEnabled();
        this.syncRecoveryHelper = syncRecoveryHelper;
    }

    /**
     * Runs one sync pass. It sends the started broadcast, then, inside a single transaction,
     * reconciles repositories, syncs each server repository, and fills in share permissions and
     * missing metadata. It closes with one succeeded or failed broadcast, chosen by whether the
     * transaction body reached its end. Errors inside the body are sorted into the SyncResult
     * counters rather than thrown.
     */
    public final void performSync(final Bundle extras, SyncResult syncResult) {
        log.verboseFormat("SyncAdapterHelper", "Beginning network synchronization");

        Intent intent = IntentFactory.createIntentWithAction(ACTION_VAULT_SYNC_STARTED);

        String syncRequestId = null;
        // The request id is taken only when the requested timestamp is present, so a caller that
        // sets the id without the timestamp still gets null on every broadcast.
        if (extras != null && extras.containsKey(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP)) {
            syncRequestId = extras.getString(EXTRA_VAULT_SYNC_REQUEST_ID);
            intent.putExtra(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP, extras.getLong(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP));
        }
        intent.putExtra(EXTRA_VAULT_SYNC_STARTED_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_VAULT_SYNC_REQUEST_ID, syncRequestId);
        context.sendBroadcast(intent);

        boolean succeed = false;
        // An empty or null user id skips the database entirely and goes to the no-user branch
        // below.
        if (!TextUtils.isEmpty(authenticationManager.getDvUserId())) {
            SQLiteDatabase vaultDatabase = this.vaultDatabase.getWritableDatabase();

            // A null database leaves succeed false, so the run ends with the failed broadcast even
            // though no exception was counted.
            if (vaultDatabase != null) {
                try {
                    log.verboseFormat("SyncAdapterHelper", "> beginTransaction");
                    // Everything the run writes, across all repositories, commits together at
                    // setTransactionSuccessful or is rolled back by the endTransaction in the
                    // finally block.
                    vaultDatabase.beginTransactionNonExclusive();

                    // Calls getAuthToken only when the user id or short-lived token is missing at
                    // this point. The outer check has already confirmed the user id was not empty.
                    if (null == authenticationManager.getDvUserId()
                            || null == authenticationManager.getShortLivedToken()) {
                        authenticationManager.getAuthToken();
                    }

                    final DvOperationExecutor.VaultLCCCallback callback = new DvOperationExecutor
                            .VaultLCCCallback();
                    LCCResponse response = operationExecutor.execute(callback,
                            operationFactory.getUserRepository(null, callback));

                    // Server repositories are read only from a Repositories body. Any other
                    // response yields null here.
                    List<Repository> serverRepositories = response != null && response.getBody() != null
                            && response.getBody() instanceof Repositories
                            ? ((Repositories)response.getBody()).getRepositories() : null;

                    // Local repositories are matched to server ones by name alone. A local
                    // repository whose name is missing from the server list is collected for
                    // removal.
                    List<LocalRepository> localRepositories = loadLocalRepositories(vaultDatabase);

                    List<LocalRepository> localRepositoriesToClear = new ArrayList<>();
                    for (LocalRepository localRepository : localRepositories) {
                        boolean isFound = false;
                        for (Repository serverRepository : serverRepositories) {
                            if (serverRepository.getName().equals(localRepository.getName())) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            localRepositoriesToClear.add(localRepository);
                        }
                    }
                    // Stale repositories are removed before the per-repository loop, so their
                    // files and rows are already gone when the server repositories are processed.
                    for (LocalRepository localRepository : localRepositoriesToClear) {
                        deleteLocalRepository(syncResult, vaultDatabase, localRepository);
                    }

                    for (Repository serverRepository : serverRepositories) {
                        log.verboseFormat("SyncAdapterHelper", "Processing server repository %s",
                                    serverRepository.getName());
                        String serverRepositoryName = serverRepository.getName();
                        // Looked up again by name inside the same transaction, so the loop sees
                        // any deletions made just above.
                        final LocalRepository localRepository = findLocalRepository(vaultDatabase,
                                serverRepositoryName);
                        if (localRepository != null) {
                            log.verboseFormat("SyncAdapterHelper", "Processing local repository %s",
                                    localRepository.getName());
                            // The stored version is the ETag header saved by the last delta or
                            // full sync. Equal non-null values mean the repository is skipped,
                            // including its permission and metadata steps, because continue jumps
                            // past them.
                            String repositoryETag = serverRepository.getETag();
                            String localRepositoryVersion = localRepository.getVersion();
                            log.verboseFormat("SyncAdapterHelper", "repositoryETag: %s; localRepositoryVersion: %s;",
                                    repositoryETag, localRepositoryVersion);
                            // Repository is unchanged on the server
                            if (repositoryETag != null && localRepositoryVersion != null
                                    && repositoryETag.equals(localRepositoryVersion)) {
                                continue;
                            }
                            // A null stored version, or a delta sync that returns false, leads to
                            // deleting the repository and its files and then running a full sync.
                            // Deleting first means the full sync starts from an empty file set and
                            // a fresh repository row.
                            if (localRepositoryVersion == null || !deltaSync(syncResult, vaultDatabase,
                                    serverRepositoryName,
                                    localRepository.getId(),
                                    localRepositoryVersion)) {
                                deleteLocalRepository(syncResult, vaultDatabase,
                                        localRepository);
                                fullSync(syncResult, vaultDatabase, serverRepositoryName);
                            }
                        } else {
                            // A repository the server lists but that has no local row gets a full
                            // sync directly.
                            fullSync(syncResult, vaultDatabase, serverRepositoryName);
                        }
                        log.verboseFormat("SyncAdapterHelper", "syncContentPermissions %s", serverRepositoryName);
                        // Sets the SHARE ordinal on file rows of this repository that have no
                        // permission data or have detail '1', as long as they are neither media
                        // type 2 nor 3, or are type 3 with a non-null duration that casts to 20000
                        // or less. For example, a type 3 row with duration "15000" qualifies,
                        // while one with "25000" or NULL does not, and type 2 rows never qualify.
                        vaultDatabase.update("file", new ContentValuesBuilder()
                                        .put("contentPermissions",
                                                ContentPermission.Permission.SHARE.ordinal()).build(),
                                "(file=1 AND repository=? "
                                        + "AND ((contentPermissions IS NULL AND contentPermissionsDetail IS NULL) OR (contentPermissionsDetail='1')))"
                                        + " AND ((mediaType!=2 AND mediaType!=3) OR (mediaType=3 "
                                        + "AND duration IS NOT NULL AND CAST(duration AS INTEGER)<=20000))",
                                new String[] {serverRepositoryName});

                        // Runs after the permission update, so rows just given SHARE with a NULL
                        // detail no longer match the permission part of its filter. They are
                        // refetched only if their checksum or content token is missing.
                        fetchMissingFields(vaultDatabase, serverRepositoryName);
                    }

                    // Marks the transaction for commit. The commit itself happens in
                    // endTransaction in the finally block, and the content observers are notified
                    // just before that commit.
                    vaultDatabase.setTransactionSuccessful();
                    contentResolver.notifyChange(vaultContract.getBaseUri(), null, false);

                    // Counts are read once every repository is processed, so they include deletes
                    // of stale repositories, full and delta syncs, and version updates.
                    final long inserted = syncResult.stats.numInserts;
                    final long deleted = syncResult.stats.numDeletes;
                    final long updated = syncResult.stats.numUpdates;
                    intent = new Intent(ACTION_VAULT_SYNC_SUCCEED);

                    if (extras != null) {
                        if (extras.containsKey(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP)) {
                            intent.putExtra(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP,
                                    extras.getLong(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP));
                        }
                        intent.putExtra(EXTRA_VAULT_SYNC_TO_REFRESH_UI,
                                extras.getBoolean(EXTRA_VAULT_SYNC_TO_REFRESH_UI));
                    }
                    // For example, 5 inserts, 2 deletes and 3 updates give a total of 10 and a
                    // deleted count of 2.
                    intent.putExtra(EXTRA_VAULT_SYNC_TOTAL_UPDATED_COUNT, (inserted + deleted + updated));
                    intent.putExtra(EXTRA_VAULT_SYNC_DELETED_COUNT, deleted);
                    intent.putExtra(EXTRA_VAULT_SYNC_FINISHED_TIMESTAMP,
                            System.currentTimeMillis());
                    // This is the only place in the transactional path that sets succeed, so any
                    // exception before it leads to the failed broadcast.
                    succeed = true;
                } catch (MalformedURLException e) {
                    log.verboseWithThrowable("SyncAdapterHelper", "Feed URL is malformed, %s", e);
                    // Counted as a parse error rather than an I/O error, so the SyncResult reports
                    // it under parse exceptions.
                    syncResult.stats.numParseExceptions++;
                } catch (IOException e) {
                    log.warn("SyncAdapterHelper", "Error reading from network: %s, %s", e.toString(), e);
                    syncResult.stats.numIoExceptions++;
                } catch (XmlPullParserException e) {
                    log.warn("SyncAdapterHelper", "Error parsing feed: %s, %s", e.toString(), e);
                    syncResult.stats.numParseExceptions++;
                } catch (ParseException e) {
                    log.warn("SyncAdapterHelper", "Error parsing feed: %s, %s", e.toString(), e);
                    syncResult.stats.numParseExceptions++;
                } catch (RemoteException | OperationApplicationException e) {
                    log.warn("SyncAdapterHelper", "Error updating database: %s, %s", e.toString(), e);
                    // Database-level failures set the flag instead of a counter, and the failed
                    // broadcast carries it in the SyncResult.
                    syncResult.databaseError = true;
                } catch (IllegalStateException e) {
                    // the transaction rolls back, so the run is reported as failed
                    log.warn("SyncAdapterHelper", "Sync interrupted: %s, %s", e.toString(), e);
                    succeed = false;
                } catch (Throwable e) {
                    log.warn("SyncAdapterHelper", "Error updating database: %s, %s", e.toString(), e);
                    e.printStackTrace();
                    syncResult.databaseError = true;
                } finally {
                    log.verboseFormat("SyncAdapterHelper", "> endTransaction");
                    // Guarded so endTransaction runs only while a transaction is open. Without
                    // setTransactionSuccessful having run, it rolls back every change of the run.
                    if (vaultDatabase.inTransaction()) {
                        vaultDatabase.endTransaction();
                    }
                }
            }
        } else {
            log.verboseFormat("SyncAdapterHelper", "userUid is empty, succeed");
            // With no user id nothing is synced and the run counts as a success. A succeeded
            // broadcast goes out, with the request id.
            intent = new Intent(ACTION_VAULT_SYNC_SUCCEED);
            intent.putExtra(EXTRA_VAULT_SYNC_FINISHED_TIMESTAMP, System.currentTimeMillis());
            succeed = true;
        }

        // Both outcomes attach the same request id, so a listener can pair the final broadcast
        // with its started broadcast.
        if (succeed) {
            intent.putExtra(EXTRA_VAULT_SYNC_REQUEST_ID, syncRequestId);
            context.sendBroadcast(intent);

            log.verboseFormat("SyncAdapterHelper", "Network synchronization succeed");
        } else {
            // A fresh intent is built here, so none of the success extras leak into the failure
            // broadcast.
            intent = new Intent(ACTION_VAULT_SYNC_FAILED);
            if (extras != null && extras.containsKey(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP)) {
                intent.putExtra(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP,
                        extras.getLong(EXTRA_VAULT_SYNC_REQUESTED_TIMESTAMP));
            }
            intent.putExtra(EXTRA_VAULT_SYNC_REQUEST_ID, syncRequestId);
            intent.putExtra(EXTRA_VAULT_SYNC_FINISHED_TIMESTAMP,
                    System.currentTimeMillis());
            // The whole SyncResult goes into the intent, so receivers can inspect the I/O, parse
            // and database-error fields set by the catch blocks.
            intent.putExtra(EXTRA_VAULT_SYNC_ERROR_RESULT, syncResult);
            context.sendBroadcast(intent);

            log.error("SyncAdapterHelper", "Network synchronization failed");
        }
    }

    /**
     * Finds this repository's file rows that lack a checksum or content token, or have no
     * permission data or a detail of 1. It rebuilds each path as parentPath + "/" + name and
     * requests metadata in batches of batchSize. With a batch size of 50 and 120 matching rows, it
     * sends requests of 50, 50 and then 20. A row named a.jpg under /Photos becomes /Photos/a.jpg.
     */
    private void fetchMissingFields(SQLiteDatabase database, String repositoryName) {
        Cursor fileCursor = null;
        try {
            fileCursor = database.query("file", new String [] {
                            "parentPath", "name"
                    },
                    "(file=1 AND repository=? "
                            + "AND (checksum IS NULL OR contentToken IS NULL OR ((contentPermissions IS NULL AND contentPermissionsDetail IS NULL) OR (contentPermissionsDetail=1))))",
                    new String [] {
                        repositoryName
                    }, null, null, null);
            // The cursor is read while updateFileMetadata writes to the same table. A failed batch
            // is logged and skipped there, so iteration carries on with the next paths.
            if (fileCursor != null) {
                log.verboseFormat("SyncAdapterHelper", "retrieveMissingFieldsFromServer: files to update = %d",
                        fileCursor.getCount());
                List<String> paths = new ArrayList<>();
                while (fileCursor.moveToNext()) {
                    paths.add(fileCursor.getString(0) + "/" + fileCursor.getString(1));
                    if (paths.size() == batchSize) {
                        updateFileMetadata(database, repositoryName, paths);
                        paths.clear();
                    }
                }
                // Sends the remainder that did not fill a whole batch. When the last batch was
                // exactly full, the list is empty and no extra request is made.
                if (!paths.isEmpty()) {
                    updateFileMetadata(database, repositoryName, paths);
                }
            }

        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }
    }

    /**
     * Requests metadata for one batch of paths and writes each returned file's checksum, content
     * token, permission and permission detail onto its row. Rows are matched by the repository,
     * parent path and name given in the response, not by the repositoryName argument. A missing
     * permission attribute writes NULL over any stored value. Any error, including an unknown
     * permission name rejected by valueOf, stops the rest of the batch and is only logged, while
     * rows already updated stay updated inside the open transaction.
     */
    private void updateFileMetadata(
            SQLiteDatabase database,
            String repositoryName,
            List<String> paths) {
        try {
            final String[] pathsArray = paths.toArray(new String[paths.size()]);
            final DvOperationExecutor.VaultLCCCallback callback = new DvOperationExecutor.VaultLCCCallback();
            final AtpAdditionalHttpParams additionalHttpParams = new AtpAdditionalHttpParams();
            // Adds an extra HTTP parameter to the request. The files in the response are then read
            // for the ContentPermissions and ContentPermissionsDetail attributes below.
            additionalHttpParams.addParam("X-Vault-Response-Transformation",
                    "fileMetadataGetContentPermission");
            LCCResponse response = operationExecutor.execute(callback,
                    operationFactory.downloadFile(repositoryName,
                            pathsArray,
                            null,
                            false,
                            additionalHttpParams,
                            callback));

            Files files = response != null && response.getBody() != null && response.getBody() instanceof Files
                    ? (Files)response.getBody() : null;
            if (files != null) {
                // Permission names are mapped to enum ordinals through valueOf, so the stored
                // integers follow the declaration order of the Permission and Detail enums.
                for (File file : (Vector<File>) files.getFiles()) {
                    final String repositoryUid = file.getRepository();
                    final String parentPath = file.getParentPath();
                    final String fileName = file.getName();
                    final String checksum = file.getChecksum();
                    final String contentToken = file.getContentToken();
                    final String contentPermissions = findFileAttribute(file, "ContentPermissions");
                    final String contentPermissionsDetail = findFileAttribute(file,
                            "ContentPermissionsDetail");
                    database.update("file", new ContentValuesBuilder()
                            .put("contentPermissions", contentPermissions != null ? ContentPermission.Permission.valueOf(contentPermissions).ordinal() : null)
                            .put("contentPermissionsDetail", contentPermissionsDetail != null ? ContentPermission.Detail.valueOf(contentPermissionsDetail).ordinal() : null)
                            .put("checksum", checksum)
                            .put("contentToken", contentToken).build()
                            , "repository=? AND parentPath=? AND name=?", new String [] {
                                    repositoryUid, parentPath, fileName
                            });
                }
            }
        } catch(Throwable e) {
            log.verboseWithThrowable("SyncAdapterHelper", e.getMessage(), e);
        }
    }

    /**
     * Inserts a repository row holding only its name, replacing a conflicting row if there is one,
     * and counts one insert. It then loads the content. A return of -1 means the insert failed and
     * nothing is fetched. The result of applyFullSync is ignored, so a repository whose full sync
     * produced no commands keeps a row with no version and is cleared and fully synced again on
     * the next run.
     */
    private void fullSync(SyncResult syncResult, SQLiteDatabase vaultDatabase, String repositoryName)
            throws Throwable {
        log.verboseFormat("SyncAdapterHelper", "fullSync: %s", repositoryName);
        final long repositoryId = vaultDatabase.insertWithOnConflict(
                "repository", null, new ContentValuesBuilder()
                        .put("name", repositoryName).build(),
                SQLiteDatabase.CONFLICT_REPLACE);
        if (-1 != repositoryId) {
            syncResult.stats.numInserts++;
            applyFullSync(syncResult, vaultDatabase, repositoryName, repositoryId);
        }
    }

    /**
     * Removes every file row carrying the repository's name, then the repository row by id, and
     * adds both counts to numDeletes. For example, 40 file rows plus the repository row raise the
     * count by 41.
     */
    private void deleteLocalRepository(SyncResult syncResult, SQLiteDatabase vaultDatabase,
            LocalRepository localRepository) {
        log.verboseFormat("SyncAdapterHelper", "deleteLocalRepository: %s",
                localRepository.getName());
        syncResult.stats.numDeletes += vaultDatabase.delete("file", "repository=?",
                new String[] {localRepository.getName()});
        syncResult.stats.numDeletes += vaultDatabase.delete("repository", "_id=" + localRepository.getId(), null);
    }

    /**
     * Returns the first repository row with the given name as a LocalRepository, or null when none
     * exists. The cursor is closed in every case.
     */
    private static LocalRepository findLocalRepository(SQLiteDatabase db,
            String name) {
        Cursor cursor = null;
        LocalRepository localRepository = null;
        try {
            cursor = db.query("repository", new String[] {
                            "_id", "name", "version"
                    },
                    "name=?", new String[] {name}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final long id = cursor.getLong(0);
                final String repositoryName = cursor.getString(1);
                final String version = cursor.getString(2);
                localRepository = new LocalRepository(id, repositoryName, version);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localRepository;
    }

    /**
     * Loads every repository row. The list is empty, not null, when the table has none.
     */
    private static List<LocalRepository> loadLocalRepositories(SQLiteDatabase db) {
        Cursor cursor = null;
        List<LocalRepository> localRepositories = new ArrayList<>();
        try {
            cursor = db.query("repository", new String[] {
                            "_id", "name", "version"
                    },
                    null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(0);
                    final String name = cursor.getString(1);
                    final String version = cursor.getString(2);
                    LocalRepository localRepository = new LocalRepository(id, name, version);

                    localRepositories.add(localRepository);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localRepositories;
    }

    /**
     * Fetches the repository's full contents, stores the response ETag as the repository version,
     * and applies the returned commands. It returns true when commands were applied and false when
     * the response carried none. Status 412 or 410 gives empty commands, which still count as
     * applied. Any other failure is rethrown by commandsFromError and leaves this method.
     */
    private boolean applyFullSync(final SyncResult syncResult, final SQLiteDatabase vaultDatabase,
            final String repositoryName, long repositoryId) {
        Pair<Commands, String> result;
        try {
            final DvOperationExecutor.VaultLCCCallback callback = new DvOperationExecutor.VaultLCCCallback();
            LCCOperation operation;
            if (!fullSyncEnabled) {
                // Single-response mode: all commands arrive in one body and are written only after
                // the version update below.
                operation = operationFactory.fullSync(repositoryName, null, callback);
            } else {
                // Streaming mode: the parser hands each batch of commands to this callback as it
                // is parsed, and 100 is passed to the factory. Each batch is written right away
                // and announced with a partial broadcast before the operation completes.
                operation = fullSyncGetOperationFactory.create(repositoryName, callback, 100,
                        new XmlFullSyncParser.ProcessCommandsCallback() {
                            @Override
                            public XmlFullSyncParser.ProcessCommandsCallback.Result process(Commands commands) {
                                final XmlFullSyncParser.ProcessCommandsCallback.Result result;
                                // A null batch is reported back as IGNORED and produces no
                                // database writes and no partial broadcast.
                                if (commands != null) {
                                    log.verboseFormat("SyncAdapterHelper", "processCommands(deletes: %d, files: %d, folders: %d)",
                                            commands.getDeletes().size(), commands.getStoreFiles().size(),
                                            commands.getStoreFolders().size());
                                    // Counters are captured before the batch so the broadcast can
                                    // report only what this batch changed. For example, with
                                    // totals of 10 before and 25 after, and deletes of 2 before
                                    // and 2 after, the broadcast reports 15 and 0.
                                    long deletedBefore = SyncAdapterHelper.getDeletedCount(syncResult);
                                    long totalBefore = SyncAdapterHelper.getInsertedCount(syncResult)
                                            + SyncAdapterHelper.getDeletedCount(syncResult)
                                            + SyncAdapterHelper.getUpdatedCount(syncResult);
                                    log.verboseFormat("SyncAdapterHelper", "before processCommands, totalCounts: %d, deletedCount: %d",
                                            totalBefore, deletedBefore);
                                    processCommands(syncResult, vaultDatabase, repositoryName, commands);

                                    long partiallyCount = SyncAdapterHelper.getInsertedCount(syncResult)
                                            + SyncAdapterHelper.getDeletedCount(syncResult)
                                            + SyncAdapterHelper.getUpdatedCount(syncResult)
                                            - totalBefore;
                                    long partiallyDeletedCount = SyncAdapterHelper.getDeletedCount(syncResult) - deletedBefore;
                                    log.verboseFormat("SyncAdapterHelper", "processCommands, partiallyCount: %d, partiallyDeletedCount: %d",
                                            partiallyCount, partiallyDeletedCount);
                                    Intent partiallyIntent = IntentFactory.createIntentWithAction(
                                            ACTION_VAULT_SYNC_PARTIALLY_SUCCEED);
                                    partiallyIntent.putExtra(EXTRA_VAULT_SYNC_TOTAL_UPDATED_COUNT, partiallyCount);
                                    partiallyIntent.putExtra(EXTRA_VAULT_SYNC_DELETED_COUNT, partiallyDeletedCount);
                                    partiallyIntent.putExtra(EXTRA_VAULT_SYNC_FINISHED_TIMESTAMP,
                                            System.currentTimeMillis());
                                    // Partial broadcasts carry no request id or requested
                                    // timestamp, only the batch counts and the time they were
                                    // sent.
                                    context.sendBroadcast(partiallyIntent);

                                    result = XmlFullSyncParser.ProcessCommandsCallback.Result.PROCESSED;
                                } else {
                                    result = XmlFullSyncParser.ProcessCommandsCallback.Result.IGNORED;
                                }
                                return result;
                            }
                        });
            }

            LCCResponse response = operationExecutor.execute(callback, operation);
            // The version stored for the repository is the ETag header value from the response, or
            // null when that header is absent.
            result = response != null && response.getBody() != null && response.getBody() instanceof Commands
                    ? new Pair<>((Commands)response.getBody(), getRepositoryEtag(response.getHeaders())) : null;
            Commands commands = result.first;
            String version = result.second;
            // numUpdates grows only when exactly one repository row took the new version.
            if (1 == vaultDatabase.update("repository", new ContentValuesBuilder()
                    .put("version", version)
                    .build(), "_id=" + repositoryId, null)) {
                syncResult.stats.numUpdates++;
            }
        } catch (Throwable e) {
            // Reached when the operation or a streamed batch fails. Status 412 and 410 become
            // empty commands, while other errors are rethrown as RuntimeException. In the empty
            // case the version is left unchanged.
            result = new Pair(commandsFromError(e), null);
        }

        // Commands held back in single-response mode are applied here. In streaming mode this
        // applies whatever Commands the final response body holds, after the batches already
        // written by the callback.
        if (result.first != null) {
            processCommands(syncResult, vaultDatabase, repositoryName, result.first);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the shared counter that processCommands and insertFile increment. Together with the
     * two readers below, it lets the anonymous callback compute per-batch differences.
     */
    static long getInsertedCount(SyncResult syncResult) {
        return syncResult.stats.numInserts;
    }

    static long getDeletedCount(SyncResult syncResult) {
        return syncResult.stats.numDeletes;
    }

    static long getUpdatedCount(SyncResult syncResult) {
        return syncResult.stats.numUpdates;
    }

    /**
     * Requests the changes made since the stored version and applies them. Returning false makes
     * performSync clear the repository and run a full sync. That happens when there is no
     * response, status 205, or a body that is not Commands. Status 412 yields empty commands and
     * true, so the repository is kept with its old version and delta sync is tried again next run.
     * Status 410 also yields true, after handing the repository to recovery when that is enabled.
     * Other errors are rethrown and fail the whole run.
     */
    private boolean deltaSync(SyncResult syncResult, SQLiteDatabase vaultDatabase,
            String repositoryName, long repositoryId, String version) {
        log.verboseFormat("SyncAdapterHelper", "deltaSync: %s", repositoryName);
        Pair<Commands, String> result;
        try {
            final DvOperationExecutor.VaultLCCCallback callback = new DvOperationExecutor.VaultLCCCallback();
            LCCResponse response = operationExecutor.execute(callback,
                    operationFactory.getChanges(repositoryName, version, null, callback));
            // A 205 status is treated like a missing body, so the caller falls back to a full
            // sync.
            result = response != null && 205 != response.getStatusCode() && response.getBody() != null &&
                    response.getBody() instanceof Commands
                    ? new Pair<>((Commands)response.getBody(), getRepositoryEtag(response.getHeaders())) : null;
            if (result == null) {
                return false;
            }
            Commands commands = result.first;
            String responseVersion = result.second;
            // The version advances to the response ETag before the commands are written. Both
            // steps share the outer transaction, so a later failure rolls both back.
            if (1 == vaultDatabase.update("repository", new ContentValuesBuilder()
                    .put("version", responseVersion).build(), "_id=" + repositoryId, null)) {
                syncResult.stats.numUpdates++;
            }
        } catch (Throwable e) {
            result = new Pair(commandsFromError(e), null);
            // commandsFromError never returns null, so only the recovery property has to be
            // checked here. It is set only for status 410.
            if (result.first.getProperty("client recovery") != null) {
                if (clientRecoveryEnabled) {
                    log.verboseFormat("SyncAdapterHelper", "client recovery started.");
                    syncRecoveryHelper.addRepo(repositoryName);
                } else {
                    log.verboseFormat("SyncAdapterHelper", "client recovery requested but not enabled.");
                }
            }
        }

        if (result.first != null) {
            processCommands(syncResult, vaultDatabase, repositoryName, result.first);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a failed operation into commands or an exception. An LCCException with status 412
     * gives empty Commands, and status 410 gives empty Commands with the recovery property set to
     * true. Every other status, and any non-LCC throwable, is rethrown wrapped in a
     * RuntimeException, so the method never returns null.
     */
    @NonNull
    private static Commands commandsFromError(Throwable e) {
        Commands commands = null;
        if (e instanceof  LCCException) {
            LCCException lccException = (LCCException)e;
            if (412 == lccException.getStatusCode()) {
                commands = new Commands();
            } else if (410 == lccException.getStatusCode()) {
                commands = new Commands();
                commands.setProperty("client recovery", true);
            } else {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException(e);
        }
        return commands;
    }

    /**
     * Applies one set of commands in a fixed order: deletes first, then folders, then files. A
     * path that is both deleted and stored in the same set therefore ends up present. Each delete
     * path removes up to three groups of rows, and every removed row is added to numDeletes.
     */
    final void processCommands(SyncResult syncResult, SQLiteDatabase vaultDatabase,
            String repositoryName, Commands commands) {
        log.verboseFormat("SyncAdapterHelper", "processCommands: %s", repositoryName);
        List<Delete> deletes = commands.getDeletes();
        log.verboseFormat("SyncAdapterHelper", "processDeletes: %d", deletes.size());
        for (Delete delete : deletes) {
            log.verboseFormat("SyncAdapterHelper", "processDelete: %s", delete.getPath());
            String deletePath = delete.getPath();
            // The parent is everything before the last slash, and the top level maps to "/". A
            // delete path containing no slash makes substring throw. For example, "/A/B" gives
            // parent "/A" and name "B", while "/x" gives parent "/" and name "x".
            String parentPath = deletePath.substring(0, deletePath.lastIndexOf('/'));
            if (parentPath.isEmpty()) {
                parentPath = "/";
            }
            String name = deletePath.substring(deletePath.lastIndexOf('/') + 1);
            String where = "repository=? AND parentPath=? AND name=?";
            String [] whereArgs = new String[] {
                    repositoryName, parentPath, name
            };
            log.verboseFormat("SyncAdapterHelper", "Performing DELETE from file table where %s (%s, %s, %s)",
                    where, repositoryName, parentPath, name);
            int i = vaultDatabase.delete("file",
                    where, whereArgs);
            log.verboseFormat("SyncAdapterHelper", "Deleted %d rows", i);
            if (i > 0) {
                syncResult.stats.numDeletes += (long) i;
            }

            where = "repository=? AND parentPath=?";
            // Second pass: rows whose parent path equals the deleted path, such as "/A/B/c.txt"
            // stored with parent "/A/B".
            whereArgs = new String [] {repositoryName, deletePath};
            log.verboseFormat("SyncAdapterHelper", "Performing DELETE from file table where %s (%s, %s)",
                    where, repositoryName, deletePath);
            i = vaultDatabase.delete("file",
                    "repository=? AND parentPath=?",
                    whereArgs);
            log.verboseFormat("SyncAdapterHelper", "Deleted %d rows", i);
            if (i > 0) {
                syncResult.stats.numDeletes += (long)i;
            }

            where = "repository=? AND parentPath GLOB ?";
            // Third pass: deeper descendants through GLOB, such as rows with parent "/A/B/C" for a
            // delete of "/A/B". GLOB is case-sensitive and treats *, ? and [ inside the deleted
            // path as pattern characters.
            whereArgs = new String [] {repositoryName, deletePath + "/*"};
            log.verboseFormat("SyncAdapterHelper", "Performing DELETE from file table where %s (%s, %s)",
                    where, repositoryName, deletePath + "/*");
            i = vaultDatabase.delete("file",
                    where,
                    whereArgs);
            log.verboseFormat("SyncAdapterHelper", "Deleted %d rows", i);
            if (i > 0) {
                syncResult.stats.numDeletes += (long)i;
            }
        }

        // Folders are stored before files. insertFile also stores each missing ancestor itself, so
        // a file whose folder is absent from the commands still gets its parent rows.
        processStoreFolders(syncResult, vaultDatabase, repositoryName, commands.getStoreFolders());

        processStoreFiles(syncResult, vaultDatabase, repositoryName, commands.getStoreFiles());
    }

    /**
     * Stores each folder in list order. Ancestors are stored again through insertFile whenever
     * they appear.
     */
    private void processStoreFolders(SyncResult syncResult, SQLiteDatabase vaultDatabase,
            String repositoryName,
            List<StoreFolder> storeFolders) {
        log.verboseFormat("SyncAdapterHelper", "processStoreFolders: %d", storeFolders.size());
        for (StoreFolder folder : storeFolders) {
            processStoreFolder(syncResult, vaultDatabase, repositoryName, folder);
        }
    }

    /**
     * Turns a folder into a StoreFile marked as a folder, with size 1024 and the folder's
     * attributes, system attributes and creation version copied over, and inserts it. The root "/"
     * is never stored as a row, which also ends the ancestor recursion in insertFile.
     */
    private void processStoreFolder(SyncResult syncResult, SQLiteDatabase vaultDatabase, String repositoryName,
            StoreFolder folder) {
        if (!"/".equals(folder.getPath())) {
            final StoreFile file = new StoreFile();
            file.setPath(folder.getPath());
            file.setSize(1024L);
            file.getAttributes().addAll(folder.getAttributes());
            file.getSystemAttributes().addAll(folder.getSystemAttributes());
            file.setVersionCreated(folder.getVersionCreated());
            insertFile(syncResult, vaultDatabase, repositoryName, file, true);
        }
    }

    private void processStoreFiles(SyncResult syncResult, SQLiteDatabase vaultDatabase,
            String repositoryName, List<StoreFile> storeFiles) {
        log.verboseFormat("SyncAdapterHelper", "processStoreFiles: %d", storeFiles.size());
        for (StoreFile file : storeFiles) {
            insertFile(syncResult, vaultDatabase, repositoryName, file, false);
        }
    }

    /**
     * Writes one file or folder row through the cached INSERT OR REPLACE statement and counts one
     * insert when executeInsert does not return -1. Ancestors are created first through
     * processStoreFolder, with only path, size and folder flag set. Storing "/A/B/c.txt" therefore
     * inserts "/A", then "/A/B", then c.txt.
     */
    private void insertFile(SyncResult syncResult, SQLiteDatabase vaultDatabase, String repositoryName,
            StoreFile file, boolean isFolder) {
        // Insert parent folder
        String path = file.getPath();
        String parentPath = path.substring(0, path.lastIndexOf('/'));
        if (parentPath.isEmpty()) {
            parentPath = "/";
        }
        // Ancestors are inserted before this row's bindings are set. The recursive calls share and
        // clear the same cached statement, so binding first would lose this row's values.
        if (!"/".equals(parentPath)) {
            StoreFolder folder = new StoreFolder();
            folder.setPath(parentPath);
            processStoreFolder(syncResult, vaultDatabase, repositoryName, folder);
        }

        // The 28 placeholders follow the column list in order. The bind indexes below must stay in
        // step with it, for example 25 for imageInfo and 26 for reverseGeo.
        if (insertStatement == null) {
            insertStatement = vaultDatabase.compileStatement("INSERT OR REPLACE INTO file (parentPath,name, extension, "
                + "file, contentToken, size, repository, mimeType, mediaType, timelineDate, width, height, "
                + "artist, album, title, track, genre, duration, versionCreated, checksum, favorite, "
                + "databaseVersion,latitude,longitude,imageInfo,reverseGeo,said,orientation"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        }
        SQLiteStatement insertStatement = this.insertStatement;
        // Clearing resets every placeholder to NULL, so each column left unbound below is stored
        // as NULL rather than keeping the previous row's value.
        insertStatement.clearBindings();

        final String fullPath = file.getPath();
        final String filePath = fullPath.substring(0, fullPath.lastIndexOf('/'));
        final String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
        // Text after the last dot, or the whole name when there is no dot. "photo.jpg" gives
        // "jpg", "archive.tar.gz" gives "gz", and "README" gives "README".
        final String extension = fileName.contains(".")
                ? fileName.substring(fileName.lastIndexOf('.') + 1) : fileName;
        // Top-level entries such as "/a.txt" have an empty prefix and are stored with parent "/",
        // matching the parent form the delete passes build.
        insertStatement.bindString(1, filePath.isEmpty() ? "/" : filePath);
        insertStatement.bindString(2, fileName);
        if (extension != null) {
            insertStatement.bindString(3, extension);
        }
        // The file column is 1 for files and 0 for folders. The permission and metadata queries in
        // performSync and fetchMissingFields select only rows with file=1.
        insertStatement.bindLong(4, isFolder ? 0 : 1);
        if (file.getContentToken() != null) {
            insertStatement.bindString(5, file.getContentToken());
        }
        insertStatement.bindLong(6, file.getSize());
        if (repositoryName != null) {
            insertStatement.bindString(7, repositoryName);
        }

        List<Attribute> attributes = file.getAttributes();
        List<Attribute> responseAttributes = file.getSystemAttributes();
        // Without a MIME type, both mimeType and mediaType stay NULL. Otherwise image/ maps to 1,
        // video/ to 3, audio/ to 2, an extension listed in mediaExtensions to 4, and anything else
        // to 0. For example, "video/mp4" gives 3.
        String mimeType = findAttributeValue(attributes, "Mime-Type");
        if (mimeType != null) {
            insertStatement.bindString(8, mimeType);
            int mediaType = 0;
            if (mimeType.startsWith("image/")) {
                mediaType = 1;
            } else if (mimeType.startsWith("video/")) {
                mediaType = 3;
            } else if (mimeType.startsWith("audio/")) {
                mediaType = 2;
            } else if (mediaExtensions.contains(extension)) {
                mediaType = 4;
            }
            insertStatement.bindLong(9, mediaType);
        }

        bindTimelineDate(insertStatement, attributes);

        // Width and height must be plain integers. A value such as "1080.0" throws a
        // RuntimeException that ends the current sync, and performSync reports it as a failure.
        bindWidth(insertStatement, attributes);
        bindHeight(insertStatement, attributes);

        String val = findAttributeValue(attributes, "Artist");
        if (val != null) {
            insertStatement.bindString(13, val);
        }
        val = findAttributeValue(attributes, "Album");
        if (val != null) {
            insertStatement.bindString(14, val);
        }
        val = findAttributeValue(attributes, "Title");
        if (val != null) {
            insertStatement.bindString(15, val);
        }
        val = findAttributeValue(attributes, "Track");
        if (val != null) {
            insertStatement.bindString(16, val);
        }
        val = findAttributeValue(attributes, "Genre");
        if (val != null) {
            insertStatement.bindString(17, val);
        }
        val = findAttributeValue(attributes, "Duration");
        if (val != null) {
            insertStatement.bindString(18, val);
        }

        // Stored as epoch milliseconds from the Date. Folders created only as ancestors have no
        // creation version, so they keep NULL here.
        if (file.getVersionCreated() != null) {
            insertStatement.bindLong(19, file.getVersionCreated().getTime());
        }

        if (file.getChecksum() != null) {
            insertStatement.bindString(20, file.getChecksum());
        }
        val = findAttributeValue(attributes, "Favorite");
        // Boolean.parseBoolean accepts only "true" in any letter case. Anything else, or a missing
        // attribute, stores 0.
        boolean favorite = val != null ? Boolean.parseBoolean(val) : false;
        insertStatement.bindLong(21, favorite ? 1 : 0);
        insertStatement.bindLong(22, 4L); // DATABASE_VERSION
        val = findAttributeValue(attributes, "Geo-Latitude");
        // Missing coordinates are stored as 0. Text that is not a number throws from
        // Double.valueOf and fails the run.
        insertStatement.bindDouble(23, val != null ? Double.valueOf(val) : 0);
        val = findAttributeValue(attributes, "Geo-Longitude");
        insertStatement.bindDouble(24, val != null ? Double.valueOf(val) : 0);
        // The reverse-geo column holds the JSON built from the location attributes. The
        // image-quality attribute goes into the imageInfo column, index 25.
        insertStatement.bindString(26, toJsonExtras(attributes));
        val = findAttributeValue(attributes, "Real-Network-Image-Quality");
        if (val != null) {
            insertStatement.bindString(25, val);
        }
        // SAID is the only value here taken from the system attributes instead of the regular
        // attributes.
        val = findAttributeValue(responseAttributes, "Real-Network-SAID");
        if (val != null) {
            insertStatement.bindString(27, val);
        }

        val = findAttributeValue(attributes, "Orientation");
        if (val != null) {
            // Orientation is parsed with Long.valueOf, so it must be a whole number or the run
            // fails.
            insertStatement.bindLong(28, Long.valueOf(val));
        }
        long fileId = insertStatement.executeInsert();
        if (-1 != fileId) {
            syncResult.stats.numInserts++;
        }
    }

    /**
     * Returns the value of the first attribute on a response File whose name matches exactly, or
     * null when none matches. updateFileMetadata uses it, while insertFile reads attribute lists
     * through findAttributeValue.
     */
    private static String findFileAttribute(File file, String name) {
        for (Attribute attribute : (Vector<Attribute>) file.getAttributes()) {
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    /**
     * Builds a JSON object from four location attributes. org.json removes a key when put is given
     * a null value, so missing attributes are simply absent, and a file with none of them yields
     * "{}". For example, only a country value "X" gives {"country":"X"}. A JSONException leaves
     * the result null.
     */
    private String toJsonExtras(List<Attribute> attributes) {
        String result = null;
        try {
            JSONObject json = JSONObjectFactory.createEmptyJSONObject();
            json.put("geo_location", findAttributeValue(attributes, "Real-Network-Geo-Location"));
            json.put("country", findAttributeValue(attributes, "Location-Country"));
            json.put("city", findAttributeValue(attributes, "Location-Locality"));
            json.put("state", findAttributeValue(attributes, "Location-Region"));
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Binds the timeline column to the parsed Timeline-Date in milliseconds. A missing attribute,
     * unparsable text, or a result of zero or less all give fallbackTimestamp, so this column is
     * never left NULL.
     */
    private void bindTimelineDate(SQLiteStatement insertStatement, List<Attribute> attributes) {
        long timelineDate = 0;
        String attributeValue = findAttributeValue(attributes, "Timeline-Date");
        if (attributeValue != null) {
            try {
                timelineDate = parseTimelineDate(attributeValue).getTime();
            } catch (ParseException e) {
                // unparsable dates fall back to the configured timestamp below
            }
        }
        if (0 >= timelineDate) {
            timelineDate = fallbackTimestamp;
        }
        insertStatement.bindLong(10, timelineDate);
    }

    /**
     * Binds the height column, index 12, from an integer attribute. The NumberFormatException is
     * rethrown wrapped, so malformed values end the sync run.
     */
    private void bindHeight(SQLiteStatement st, List<Attribute> attributes) {
        String val = findAttributeValue(attributes, "Height");
        if (val != null) {
            try {
                st.bindLong(12, Integer.parseInt(val));
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same rule as bindHeight, for the width column at index 11.
     */
    private void bindWidth(SQLiteStatement st, List<Attribute> attributes) {
        String val = findAttributeValue(attributes, "Width");
        if (val != null) {
            try {
                st.bindLong(11, Integer.parseInt(val));
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the value of the first response header named x-vault-repository-etag, matched
     * ignoring case, or null when there is none. A null here becomes a stored version of NULL,
     * which makes the next run clear the repository and run a full sync.
     */
    private static String getRepositoryEtag(KeyValuePair[] headers) {
        String repositoryETag = null;
        for (KeyValuePair header : headers) {
            if ("x-vault-repository-etag".equalsIgnoreCase(header.getKey())) {
                repositoryETag = header.getValue();
                break;
            }
        }
        return repositoryETag;
    }

    /**
     * Returns the value of the first attribute whose name equals the key, or null. Calling equals
     * on the key means attributes with a null name are just skipped.
     */
    private static String findAttributeValue(final List<Attribute> attributes,
            final String key) {
        String result = null;
        for (final Attribute attribute : attributes) {
            if (key.equals(attribute.getName())) {
                result = attribute.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * The patterns with a quoted 'Z' treat Z as a literal character, not a zone. Setting UTC on
     * every format is what makes all these times count as UTC, and the date-only pattern yields
     * midnight UTC.
     */
    private void initDateFormats() {
        // "2013-11-06T17:25:10.289Z"
        // "2013-10-21T14:53:41.25Z"
        timelineDateFormats = new ArrayList<>();
        timelineDateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'", Locale.US));
        timelineDateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS", Locale.US));
        timelineDateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SS'Z'", Locale.US));
        timelineDateFormats.add(new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US));
        timelineDateFormats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
        timelineDateFormats.add(new SimpleDateFormat("MM/dd/yyyy", Locale.US));

        for (SimpleDateFormat format : timelineDateFormats) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Returns the result of the first pattern that parses the text. DateFormat.parse(String) may
     * stop before the end of the text, so an earlier pattern that matches a prefix wins. If every
     * pattern fails, it logs a warning and throws a ParseException with offset 1, which
     * bindTimelineDate absorbs.
     */
    private Date parseTimelineDate(String date) throws ParseException {
        for (SimpleDateFormat dateFormat : timelineDateFormats) {
            try {
                return dateFormat.parse(date);
            } catch (ParseException e) {
                continue;
            }
        }
        log.warn("SyncAdapterHelper", "Failed to parse timeline date: %s", date);
        throw new ParseException("Date parse exception", 1);
    }

    /**
     * Immutable snapshot of one repository row: its id, its name, and the stored version. The
     * version is null when no ETag was saved or a full sync never completed.
     */
    private static class LocalRepository {

        private final long id;

        private final String name;

        private final String version;

        public LocalRepository(long id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        public final long getId() {
            return id;
        }

        public final String getVersion() {
            return version;
        }

        public final String getName() {
            return name;
        }
    }

}
