/*
 * Applies lists of ContentProviderOperation to the "com.android.contacts" authority in one batch
 * and collects the ids of any group rows the batch returned. Callers can use isMaxBatchSize to
 * decide when a growing list must be run before more operations are added. Provider failures are
 * rethrown as DatabaseException, with the module name in the message.
 */
package com.torsavio.android.sync.glue.dao;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.Build;
import android.os.RemoteException;

import com.torsavio.syncml.sdk.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

public class BOBuilder {
    /**
     * Batch limit that isMaxBatchSize compares against.
     */
    private static final int MAX_QUERY_SIZE = 490;
    private ContentResolver contentResolver;

    public BOBuilder(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public boolean isMaxBatchSize(int currentSize, int additionalSize) {
        // True when the current operations, plus one, plus additionalSize would exceed 490.
        // Example: 480 + 1 + 10 = 491 gives true; 480 + 1 + 9 = 490 gives false.
        return 490 < currentSize + 1 + additionalSize;
    }

    public ArrayList<String> executeBatch(String moduleName, ArrayList<ContentProviderOperation> ops, ArrayList<String> opsResult) throws DatabaseException {
        // An empty list returns null without calling the provider; a null result array also
        // returns null.
        boolean isRequiredResults = !ops.isEmpty();
        try {
            if (isRequiredResults) {
                ContentProviderResult[] results = this.executeBatch(ops);
                if (null != results) {
                    // A list passed in collects ids across several batches; a new one is made only
                    // when null is passed.
                    if (null == opsResult) {
                        opsResult = new ArrayList<String>();
                    }
                    this.findGroupId(results, opsResult);
                    return opsResult;
                }
            }
            return null;
        } catch (DatabaseException e) {
            // The original exception is kept as the cause.
            throw new DatabaseException("Batch Operations:Unable to " + moduleName + " item in Batch ", e);
        }
    }

    @TargetApi(value = Build.VERSION_CODES.ECLAIR)
    private ContentProviderResult[] executeBatch(ArrayList<ContentProviderOperation> ops) throws DatabaseException {
        try {
            return this.contentResolver.applyBatch("com.android.contacts", ops);
        } catch (RemoteException e) {
            throw new DatabaseException("BatchOperations:Unable to Execute Batch ", e);
        } catch (OperationApplicationException e) {
            throw new DatabaseException("BatchOperations :Unable to Execute Batch ", e);
        }
    }

    @TargetApi(value = Build.VERSION_CODES.ECLAIR)
    private List<String> findGroupId(ContentProviderResult[] contentProviderResult, List<String> opsResult) {
        ContentProviderResult[] results = contentProviderResult;
        int length = results.length;
        int index = 0;
        while (index < length) {
            ContentProviderResult result = results[index];
            if (result.uri != null && result.uri.getPath().contains("groups")) {
                opsResult.add(Long.toString(ContentUris.parseId(result.uri)));
            }
            ++index;
        }
        return opsResult;
    }
}
