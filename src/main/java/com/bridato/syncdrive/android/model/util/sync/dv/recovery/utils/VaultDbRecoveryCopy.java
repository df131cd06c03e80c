/*
 * Maintains a copy of a repository's SQLite database, named with the prefix "recovery-", and reads
 * pending file rows from it in batches. loadRecoveryFiles creates the copy once: it checkpoints
 * the write-ahead log of the VaultDatabase, then copies the bytes of the file named by the
 * repository id. It then queries file rows for one repository, oldest first. When a repository has
 * no rows left, its entry is removed, and the copy is deleted once no repository rows remain.
 * Other members delete uploaded rows from the copy or the live database, and remove the vault.db
 * copy when recovery ends.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.recovery.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;

import com.bridato.lcc.dv.model.File;
import com.bridato.lcc.dv.model.Files;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.FileInputStreamFactory;
import com.bridato.syncdrive.android.model.util.FileOutputStreamFactory;
import com.bridato.syncdrive.android.model.util.sync.dv.provider.VaultDatabase;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.inject.Inject;

public class VaultDbRecoveryCopy {
    public static final String logTag = VaultDbRecoveryCopy.class.getSimpleName();
    /**
     * Columns requested by loadRecoveryFiles and read into each File by readFilesFromCursor.
     */
    public static final String[] fileColumns = {"name", "size",
        "checksum", "contentToken","parentPath"};

    private final FileOutputStreamFactory fileOutputStreamFactory;
    private final FileInputStreamFactory fileInputStreamFactory;
    private final ApiConfigManager apiConfigManager;
    private final VaultDatabase vaultDatabase;
    private final Context context;
    private final Log log;

    @Inject
    public VaultDbRecoveryCopy(FileOutputStreamFactory fileOutputStreamFactory, FileInputStreamFactory fileInputStreamFactory,
                               ApiConfigManager apiConfigManager, VaultDatabase vaultDatabase, Context context, Log log) {
        this.fileOutputStreamFactory = fileOutputStreamFactory;
        this.fileInputStreamFactory = fileInputStreamFactory;
        this.apiConfigManager = apiConfigManager;
        this.vaultDatabase = vaultDatabase;
        this.context = context;
        this.log = log;
    }


    /**
     * Prefix that names the copy; vault.db becomes recovery-vault.db.
     */
    @NonNull
    private static String recoveryDbName(String name) {
        return "recovery-" + name;
    }

    /**
     * Selects every row of the repository table with no filter; the caller must close the returned
     * cursor.
     */
    private static Cursor queryRepositoryTable(SQLiteDatabase db) {
        String columns[] = new String[]{"_id",
                "name",
                "version"};

        String selection = null;

        String[] selectionArgs = null;

        return db.query("repository", columns, selection, selectionArgs, null, null, null);
    }


    /**
     * Consumes the cursor from its current position and closes it at the end, so it cannot be
     * reused.
     */
    private Files readFilesFromCursor(Cursor fileCursor) {
        Files files = new Files();


        int columnIdx = 0;
        // moveToNext runs before the limit test, so with a batch size of 3 the fourth row is moved
        // to but not read, and the loop returns at most 3 files; a batch size of 0 or less returns
        // an empty Files.
        while (fileCursor.moveToNext() && apiConfigManager.getRecoveryBatchSize() > columnIdx++) {
            int nameColumnIndex = fileCursor.getColumnIndex("name");
            int sizeColumnIndex = fileCursor.getColumnIndex("size");
            int checksumColumnIndex = fileCursor.getColumnIndex("checksum");
            int contentTokenColumnIndex = fileCursor.getColumnIndex("contentToken");
            int parentPathColumnIndex = fileCursor.getColumnIndex("parentPath");

            File file = new File();
            file.setName(fileCursor.getString(nameColumnIndex));
            file.setSize(fileCursor.getLong(sizeColumnIndex));
            file.setChecksum(fileCursor.getString(checksumColumnIndex));
            file.setContentToken(fileCursor.getString(contentTokenColumnIndex));
            file.setParentPath(fileCursor.getString(parentPathColumnIndex));

            files.add("file", file);
        }

        fileCursor.close();
        return files;
    }



    /**
     * Deletes every row whose contentToken matches, whatever repository it belongs to; the caller
     * owns and closes db.
     */
    public final void deleteFileFromDatabase(SQLiteDatabase db, File file) {
        log.verboseFormat(logTag,"deleteFileFromDatabase: " + file.getName());
        db.delete("file",
                "contentToken=?",
                new String[]{file.getContentToken()});
    }


    /**
     * Returns null only when creating the copy fails, and an empty Files when the copy cannot be
     * opened or the repository has no rows; otherwise it returns up to one batch of files, oldest
     * versionCreated first.
     */
    public final Files loadRecoveryFiles(String repoId, String displayName) {
            java.io.File targetFile = context.getDatabasePath(recoveryDbName(repoId));
            // The copy is made only when absent, so later calls keep reading the existing copy and
            // its deletions persist between batches.
            if (!targetFile.exists()) {

                SQLiteDatabase vaultDatabase = this.vaultDatabase.getWritableDatabase();
                vaultDatabase.setTransactionSuccessful();
                vaultDatabase.endTransaction();
                // Flush the write-ahead log into the main database file before copying it
                Cursor cursor = vaultDatabase.rawQuery("PRAGMA wal_checkpoint;",
                        null);
                if (cursor.moveToFirst()) {
                    log.verboseFormat(logTag,"PRAGMA wal_checkpoint column 0: " + cursor.getInt(0));
                    log.verboseFormat(logTag,"PRAGMA wal_checkpoint column 1: " + cursor.getInt(1));
                    log.verboseFormat(logTag,"PRAGMA wal_checkpoint column 2: " + cursor.getInt(2));
                }
                cursor.close();
                try {
                    java.io.File sourceFile = context.getDatabasePath(repoId);
                    try(InputStream is = fileInputStreamFactory.open(sourceFile)) {
                        try (OutputStream os = fileOutputStreamFactory.open(targetFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in 1 KB chunks until read returns -1; flush runs before
                            // try-with-resources closes both streams.
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();

                            log.verboseFormat(logTag,"recoveryDatabaseCreated:");
                        }
                    }
                    catch(IOException e){
                        // A partial copy is deleted so the next call starts over, and the
                        // exception is rethrown to the outer handler, which returns null.
                        log.verboseWithThrowable(logTag,"error",e);
                        log.warn(logTag,"removing recovery copy db...");
                        boolean deleted = targetFile.delete();
                        log.warn(logTag,"recovery copy db removed : " + deleted);
                        throw e;
                    }
                }

                catch(IOException e){
                    log.verboseWithThrowable(logTag,"error creating recovery copy database: ",e);
                    return null;
                }
            }



            // Null here when the copy cannot be opened, which leaves the empty Files to be
            // returned.
            SQLiteDatabase recoveryDb = openRecoveryDatabase(repoId);
            Files files = new Files();

            if (recoveryDb != null) {
                // Selects rows for displayName whose file column is 1, oldest versionCreated
                // first.
                String recordsCountSQL = "repository=? AND file=?";
                String[] whereArgs = {displayName, "1"};
                Cursor recordsCursor = recoveryDb.query("file", fileColumns, recordsCountSQL, whereArgs, null, null,
                        "versionCreated ASC", null);
                if (recordsCursor != null) {
                    files = readFilesFromCursor(recordsCursor);
                    log.verboseFormat(logTag,"itemsLoaded:" + files.getFiles().size());
                    // An empty batch means this repository is finished: its repository row is
                    // removed, and the whole copy is deleted when no repository rows remain;
                    // otherwise the copy is just closed.
                    if (files.getFiles().isEmpty()) {
                        log.verboseFormat(logTag,"deleteRepositoryDatabase: " + displayName);
                        recoveryDb.delete("repository", "name=?", new String[]{displayName});
                        Cursor repositoryCursor = queryRepositoryTable(recoveryDb);
                        boolean noRepositoriesLeft = repositoryCursor != null && repositoryCursor.getCount() == 0;
                        if (repositoryCursor != null) {
                            repositoryCursor.close();
                        }
                        if (noRepositoriesLeft) {
                            deleteDatabase(recoveryDb);
                        } else {
                            closeDatabase(recoveryDb);
                        }
                    } else {
                        closeDatabase(recoveryDb);
                    }
                }
            }

            return files;

    }


    private void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            log.verboseFormat(logTag,"closeRecoveryDatabase:");
            db.close();
        }
    }
    /**
     * Returns null instead of throwing when the copy cannot be opened, including when its file
     * does not exist, since openDatabase does not create it.
     */
    public final SQLiteDatabase openRecoveryDatabase(String name) {
            SQLiteDatabase recoveryDb = null;
            log.verboseFormat(logTag,"openRecoveryDatabase:");
            try {
                recoveryDb = openDatabase(recoveryDbName(name));
            } catch (SQLiteException e) {
                log.verboseWithThrowable(logTag,"openRecoveryDatabase:",e);
            }
            return recoveryDb;
    }

    private SQLiteDatabase openVaultDatabase(String name) {
        SQLiteDatabase vaultDb = null;
        log.verboseFormat(logTag,"openVaultDatabase:");
        try {
            vaultDb = openDatabase(name);
        } catch (SQLiteException e) {
            log.verboseWithThrowable(logTag,"openVaultDatabase:",e);
        }
        return vaultDb;
    }

    /**
     * Opens an existing file read-write in the app's database directory; without the create flag,
     * a missing file raises SQLiteException.
     */
    private SQLiteDatabase openDatabase(String name) {
        return SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Only the copy of vault.db is removed; SyncRecoveryHelper calls this once its queue is empty.
     */
    public final void deleteVaultRecoveryCopy() {
        java.io.File database = context.getDatabasePath(recoveryDbName("vault.db"));
        if(database != null && database.exists()) {
            SQLiteDatabase sqlLiteDatabase = openRecoveryDatabase("vault.db");
            deleteDatabase(sqlLiteDatabase);
        }
    }

    /**
     * The path is taken before closing, then the file is removed through Context.deleteDatabase.
     */
    private void deleteDatabase(SQLiteDatabase db) {
        if(db != null) {
            log.verboseFormat(logTag,"deleteDatabase:");
            String path = db.getPath();
            closeDatabase(db);
            context.deleteDatabase(path);
        }
    }

    /**
     * Works on the live database named repositoryName, not on its recovery copy.
     */
    public final void deleteFileFromVault(File file, String repositoryName) {
        SQLiteDatabase database = openVaultDatabase(repositoryName);
        if (database != null) {
            deleteFileFromDatabase(database, file);
            database.close();
        }
    }

    /**
     * Removes the sent rows from the recovery copy of repositoryName, not from the live database;
     * nothing happens if the copy cannot be opened.
     */
    public final void deleteFilesFromVault(List<File> filesToSend, String repositoryName) {
        SQLiteDatabase database = openRecoveryDatabase(repositoryName);
        if (database != null) {
            for(File file : filesToSend){
                deleteFileFromDatabase(database, file);
            }
            log.verboseFormat(logTag,"itemsDeleted:"+filesToSend.size());
            database.close();
        }
    }
}
