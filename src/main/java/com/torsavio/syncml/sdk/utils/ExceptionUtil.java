/*
 * Persists the latest exception for error reporting. Every handle and report method stores the
 * exception's stack frames, joined with '|' and capped at 7500 characters, in the private
 * exception_prefs preferences, along with the contact uid carried by a DatabaseException. Each
 * save overwrites the previous trace. The singleton from initialize and getInstance has no fields,
 * and all the work is static.
 */
package com.torsavio.syncml.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.syncml.sdk.database.DatabaseException;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    private static ExceptionUtil instance;

    public static synchronized ExceptionUtil getInstance() {
        if (instance == null) {
            instance = new ExceptionUtil();
        }
        return instance;
    }

    public static void saveStackTrace(Exception e, Context context) {
        int lengh = 7500;
        SharedPreferences prefs = context.getSharedPreferences("exception_prefs",
                Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder(lengh);

        for (StackTraceElement ste : e.getStackTrace()) {
            sb.append(ste).append('|');
        }

        // Only the frames are kept, not the message or cause. For example, 200 frames of about 60
        // characters make 12000 characters, which are cut to the first 7500.
        String errorStrace = sb.substring(0, lengh >= sb.length() ? sb.length() : lengh);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("contacts_sync_strace", errorStrace);

        if (e instanceof DatabaseException) {
            DatabaseException dbError = (DatabaseException) e;
            // A DatabaseException without an id leaves any earlier exception_contact_uid in place,
            // because the editor only changes the keys it is given.
            if (dbError.getId() != null)
                ed.putString("exception_contact_uid", dbError.getId());
        }
        // apply commits without waiting for the disk write.
        ed.apply();
    }

    public static void initialize() {
        getInstance();
    }

    /**
     * Keeps the failure's trace (see saveStackTrace) for the error report.
     */
    public static void handleException(Exception e, Context context) {
        saveStackTrace(e, context);
    }

    /**
     * A failed synchronization: its trace is kept like any other failure's.
     */
    public static void handleSyncException(Exception e, Context context) {
        saveStackTrace(e, context);
    }

    public static void report(Exception e, Context context) {
        saveStackTrace(e, context);
    }

    public static void reportException(Exception e, Context context) {
        saveStackTrace(e, context);
    }
}
