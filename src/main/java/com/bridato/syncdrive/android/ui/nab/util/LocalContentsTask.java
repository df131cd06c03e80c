/*
 * Gathers per-category totals of local content on a background thread, stores them in JsonStore
 * and reports them to an optional handler. The constructor takes the handler, and a null handler
 * resets both stored maps to empty. doInBackground asks LocalDescriptionChecker for PICTURE,
 * MOVIE, SONG and DOCUMENT. It also asks for MESSAGES and CALL_LOGS unless the boolean resource
 * R.bool.l is true. It then writes the count map, plus the size map when no handler is set.
 * onPostExecute passes a non-empty size map to the handler. Media sizes are in megabytes, while
 * the MESSAGES and CALL_LOGS entries in the size map hold counts.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.ILocalContentsTaskCompleted;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.HashMap;

import javax.inject.Provider;

@AutoFactory
public class LocalContentsTask extends AsyncTask<Void, Void, HashMap<String, Long>>
{

    private static final String TAG = LocalContentsTask.class.getSimpleName();

    /**
     * May be null; a null handler changes both the constructor's reset of stored maps and whether
     * the size map is persisted.
     */
    private final ILocalContentsTaskCompleted localContentsResultHandler;

    private final JsonStore jsonStore;

    private final Log log;

    /**
     * get() is called again for each category query rather than once per task.
     */
    private final Provider<LocalDescriptionChecker> localDescriptionCheckerProvider;

    private final Context context;

    public LocalContentsTask(@Provided Log log, @Provided LooperUtils looperUtils,
                                 @Provided Provider<LocalDescriptionChecker> localDescriptionCheckerProvider,
                                 @Provided JsonStore jsonStore,
                                 ILocalContentsTaskCompleted localContentsResultHandler, @Provided Context context) {
        // The base AsyncTask takes the log and looper helpers, so it runs through this project's
        // wrapper rather than the platform class.
        super(log,looperUtils);
        this.log = log;
        this.localContentsResultHandler = localContentsResultHandler;
        this.localDescriptionCheckerProvider = localDescriptionCheckerProvider;
        this.jsonStore = jsonStore;
        this.context = context;
        // Without a result handler, start from empty stored maps.
        if (localContentsResultHandler == null) {
            jsonStore.putObject("size_map", new HashMap<String, Long>());
            jsonStore.putObject("count_map", new HashMap<String, Long>());
        }
    }

    @Override
    protected HashMap<String, Long> doInBackground(Void... params) {
        HashMap<String, Long> localContentsSizeMap = new HashMap<String, Long>();
        HashMap<String, Integer> localContentsCountMap = new HashMap<String, Integer>();
        // A null info leaves the category out of both maps, so a missing key means the checker
        // returned nothing, not zero.
        LocalDescriptionChecker.LocalContentsInfo localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("PICTURE");
        if (localContentsInfo != null) {
            localContentsSizeMap.put("PICTURE", getBytesInMB(localContentsInfo.getTotalSize()));
            localContentsCountMap.put("PICTURE", localContentsInfo.getTotalCount());
        }
        localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("MOVIE");
        if (localContentsInfo != null) {
            localContentsSizeMap.put("MOVIE", getBytesInMB(localContentsInfo.getTotalSize()));
            localContentsCountMap.put("MOVIE", localContentsInfo.getTotalCount());
        }

        localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("SONG");
        if (localContentsInfo != null) {
            localContentsSizeMap.put("SONG", getBytesInMB(localContentsInfo.getTotalSize()));
            localContentsCountMap.put("SONG", localContentsInfo.getTotalCount());
        }

        localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("DOCUMENT");
        if (localContentsInfo != null) {
            localContentsSizeMap
                    .put("DOCUMENT", getBytesInMB(localContentsInfo.getTotalSize()));
            localContentsCountMap.put("DOCUMENT", localContentsInfo.getTotalCount());
        }

        // Messages and call logs are queried only when R.bool.l is false; their size-map value is
        // the item count cast to long, not a size in megabytes.
        if (!context.getResources().getBoolean(R.bool.l)) {
            localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("MESSAGES");
            if (localContentsInfo != null) {
                localContentsSizeMap.put("MESSAGES", (long) localContentsInfo.getTotalCount());
                localContentsCountMap.put("MESSAGES", localContentsInfo.getTotalCount());
            }

            localContentsInfo = localDescriptionCheckerProvider.get().getLocalContentsInfo("CALL_LOGS");
            if (localContentsInfo != null) {
                localContentsSizeMap.put("CALL_LOGS", (long) localContentsInfo.getTotalCount());
                localContentsCountMap.put("CALL_LOGS", localContentsInfo.getTotalCount());
            }
        }

        // The size map is persisted only when no handler is set, while the count map is always
        // written and replaces the empty one stored by the constructor.
        if (localContentsResultHandler == null) {
            jsonStore.putObject("size_map", localContentsSizeMap);
        }
        jsonStore.putObject("count_map", localContentsCountMap);
        return localContentsSizeMap;
    }

    @Override
    protected void onPostExecute(HashMap<String, Long> result) {
        // A null or empty map skips both the log line and the callback; for example, if every
        // category query returns null, the handler is never called.
        if (result != null && !result.isEmpty()) {
            log.verboseFormat(TAG, "The localContentss map is %s", result);
            if (localContentsResultHandler != null) {
                localContentsResultHandler.onTaskCompleted(result);
            }
        }
    }

    /**
     * Integer division by 1048576 rounds down, but any positive size under 1 MB reports 1. For
     * example, 3,500,000 bytes gives 3, 500 bytes gives 1, and 0 or any negative input gives 0.
     */
    private long getBytesInMB(long bytes) {
        long bytesInMB = bytes / (1024 * 1024);
        return (bytesInMB <= 0l ? (bytes > 0l ? 1 : 0l) : bytesInMB);
    }
}
