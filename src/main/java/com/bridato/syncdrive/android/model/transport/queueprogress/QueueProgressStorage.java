/*
 * Stores, deletes and reads progress blobs in the progress table, one row per queue id, data type
 * and data id. Every public method is synchronized, opens the database itself and closes it before
 * returning, so no connection outlives a call. Each method catches and prints SQLException, so a
 * failure shows up only as missing rows or a lower count. Delete and read filters come from
 * WhereData, where a negative id matches any value. Reads hand each row to a caller-supplied
 * DataProcessor.
 */
package com.bridato.syncdrive.android.model.transport.queueprogress;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QueueProgressStorage {

    private final Log log;
    private final ProgressDb dbHelper;

    @Inject
    public QueueProgressStorage( Context context, Log log ) {
        this.log = log;
        dbHelper = new ProgressDb( context );
    }

    public final synchronized void storeProgress (int queueId, int dataType, int dataId, byte[] data){
        log.verboseFormat("QueueProgressStorage", "store starts");
        long start = System.currentTimeMillis();

        SQLiteDatabase db = null;
        try {
            // If opening fails, the catch below handles it and db stays null, so the finally skips
            // the close.
            db = openDatabase(true);
            // Stored under the given queue id and data id
            insertProgress(db, queueId, dataType, dataId, data);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        	if(db!=null){
        		db.close();
        	}
        }

        log.verboseFormat("QueueProgressStorage", "store took %d ms", System.currentTimeMillis() - start);

    }


    /**
     * All inserts share one transaction, so either all rows are kept or none is. The arrays
     * need matching lengths, or ArrayIndexOutOfBoundsException escapes, since only
     * SQLException is caught.
     */
    public final synchronized void storeProgressBatch (int queueId, int[] dataTypes, int[] dataIds, byte[][] data){

        log.verboseFormat("QueueProgressStorage", "store(multi) starts");
        long start = System.currentTimeMillis();

        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            // This outer try has no catch, so an SQLException from openDatabase leaves the method
            // instead of being printed.
            db.beginTransaction();
           
            try {
                // Every entry is written
                for (int i = 0; i < dataTypes.length; i++){

                    log.verboseFormat("QueueProgressStorage", "Executing insert %d of %d", i + 1, dataTypes.length);
                    insertProgress(db, queueId, dataTypes[i], dataIds[i], data[i]);
                }
                // Success is marked only as the last step in the try, so a failure on, say, the
                // third of five inserts leaves it unset.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Without setTransactionSuccessful this rolls all inserts back.
                db.endTransaction();
            }
        } finally {
        	if(db!=null){
        		db.close();
        	}
        }

        log.verboseFormat("QueueProgressStorage", "store(multi) took %d ms", System.currentTimeMillis() - start);

    }

    public final synchronized int deleteProgress(int queueId, int dataType, int dataId){

        log.verboseFormat("QueueProgressStorage", "delete starts");
        long start = System.currentTimeMillis();
        int deletedCount = 0;
        SQLiteDatabase db = null;
        try {
            db = openDatabase(true);
            // Filters on the given values. Negative values are left out of the clause by WhereData.
            WhereData wd = new WhereData(queueId, dataType, dataId);
            // With no filters, as for (-1, -1, -1), the clause "1" deletes every row and still
            // returns the count. The count stays 0 if the delete throws.
            deletedCount = db.delete("progress", TextUtils.isEmpty(wd.clause)? "1" : wd.clause, wd.args);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        	if(db!=null){
        		db.close();
        	}
        }

        log.verboseFormat("QueueProgressStorage", "delete took %d ms", System.currentTimeMillis() - start);
        return deletedCount;

    }

    public final synchronized int readProgress(int queueId, int dataType, DataProcessor<?> dp) {

        log.verboseFormat("QueueProgressStorage", "read starts");
        long start = System.currentTimeMillis();

        int processedCount = 0;
        // begin runs before the database opens and end runs after it closes, once each per call,
        // also when an SQLException was caught.
        dp.begin();

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            db = openDatabase(false);

            // Passing -1 as the data id reads every data id for the queue and type. A null clause
            // selects all rows. Rows come ordered by queue id, then data type, then data id.
            WhereData wd = new WhereData(queueId, dataType, -1);
            c = db.query("progress", ProgressDb.ProgressColumns.columns,
                    wd.clause, wd.args, null, null, "queue_id, data_type, data_id");
            processedCount = 0;

            boolean cont = true;
            while (cont && c.moveToNext()) {
                int dType;
                int dId;
                byte[] progress;
                try {
                    // Any read error is rethrown as SQLException, so the outer catch ends the loop
                    // and keeps the count of rows already processed.
                    dType = (int) c.getLong(1);
                    dId = (int) c.getLong(2);
                    progress = c.getBlob(3);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw new SQLException("Column value could not be read");
                }
                // A false from processRow stops the loop and that row is not counted. A processor
                // that accepts two rows and refuses the third gives 2.
                cont = dp.processRow(dType, dId, progress);
                if (cont) {
                    processedCount++;
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        dp.end();

        log.verboseFormat("QueueProgressStorage", "read took %d ms (incl. DataProcessor time)", System.currentTimeMillis() - start);
        return processedCount;

    }

    /**
     * Builds a parameterised WHERE clause from the ids that are zero or more. For (5, -1, 7) it
     * gives "queue_id=? AND data_id=?" with args {"5","7"}. When all three are negative, clause
     * and args stay null.
     */
    class WhereData {

        private final String[] columnName = new String[]{"queue_id", "data_type", "data_id"};
        String[] args;
        String clause;

        public WhereData( int queueId, int dataType, int dataId ) {

            int[] params = new int[]{queueId, dataType, dataId};
            int argCount = (queueId >= 0 ? 1 : 0) + (dataType >= 0 ? 1 : 0) + (dataId >= 0 ? 1 : 0);
            if (argCount > 0) {
                args = new String[argCount];
                StringBuilder clause = new StringBuilder();
                int paramCount = 0;
                for (int i = 0; i < 3; i++) {
                    if (params[i] >= 0) {
                        args[paramCount] = String.valueOf(params[i]);
                        if (paramCount > 0) {
                            clause.append(" AND ");
                        }
                        clause.append(columnName[i]).append("=?");
                        paramCount++;
                    }
                }
                this.clause = clause.toString();
                log.verboseFormat("QueueProgressStorage", "Where clause generated: %s, argCount=%d", clause, args.length);
            }
            else {
                log.verboseFormat("QueueProgressStorage", "No where clause generated");
            }
        }
    }


    private SQLiteDatabase openDatabase(boolean forWriting) throws SQLException{

        long start = System.currentTimeMillis();
        // On the first open of a new file, SQLiteOpenHelper creates the table through
        // ProgressDb.onCreate.
        SQLiteDatabase db = forWriting ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
        log.verboseFormat("QueueProgressStorage","- opening db took %d ms", System.currentTimeMillis() - start);
        return db;

    }

    private void insertProgress(SQLiteDatabase db, int queueId, int dataType, int dataId, byte[] progress) throws SQLException {

        log.verboseFormat("QueueProgressStorage", "Compiling insert (queueId=%d, dataType=%d, dataId=%d, data)", queueId, dataType, dataId);
        // The statement is compiled anew for each insert and closed at the end, so a batch caches
        // nothing between rows.
        SQLiteStatement ins = db.compileStatement("insert into progress (queue_id, data_type, data_id, data) values (?,?,?,?)");
        log.verboseFormat("QueueProgressStorage", "Binding params to insert (queueId=%d, dataType=%d, dataId=%d, data)", queueId, dataType, dataId);
        ins.bindLong(1, queueId);
        ins.bindLong(2, dataType);
        ins.bindLong(3, dataId);
        ins.bindBlob(4, progress);
        // executeInsert returns -1 when no row was inserted. That case is only logged, not raised.
        if (0 > ins.executeInsert()) {
            log.verboseFormat("QueueProgressStorage", "Invalid insert return value for (queueId=%d, dataType=%d, dataId=%d, data)", queueId, dataType, dataId);
        }
        ins.clearBindings();
        ins.close();

    }

    /**
     * readProgress calls begin once, then processRow for each row in order until it returns false,
     * then end once. This class never calls getResult.
     */
    public interface DataProcessor<T> {
        void begin();
        boolean processRow(int dataType, int dataId, byte[] progress);
        T getResult();
        void end();
    }

}
