/*
 * Writes contacts sync state into the statistics table around a sync event, choosing the stage
 * from the service reference description. Before the sync, it resets the retry count and stamps
 * each supported dataclass with status 3 and the current time. After the sync, it copies the
 * contacts results kept in the session into the row for the event's account.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

/**
 * Handle the pre and post sync events to store the last sync information.
 */
public class PostSyncHandler extends AbstractHandler {

    /**
     * Stage before the sync starts; marks the supported dataclasses as syncing.
     */
    public static final String STAGE_PRE_SYNC = PostSyncHandler.class.getName() + "/pre_sync";

    /**
     * Stage after the sync completes; stores the contacts sync results.
     */
    public static final String STAGE_POST_SYNC = PostSyncHandler.class.getName() + "/post_sync";

    public PostSyncHandler() {
        super("sp/action/sync/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceReference) throws Exception {
        // Only sp/action/sync is handled here; a description matching neither stage constant does
        // nothing.
        if ("sp/action/sync".equals(event.getName())) {

            ContentResolver contentResolver = ((Context) bundleContext.getService(Context.class.getName())).getContentResolver();

            if (STAGE_POST_SYNC.equals(serviceReference.getDescription())) {

                resynchronizeDataClasses(event, contentResolver);

            } else if (STAGE_PRE_SYNC.equals(serviceReference.getDescription())) {

                // The retry counter in the session is reset to 3 before every sync.
                getSession().putInt("network_retries_count_int", 3);

                // The supported set is the smSupportedDataClasses session int (0 when unset),
                // turned into dataclass names by SchedulerUtils.
                for (String dataClass : SchedulerUtils.toDataTypeNames(getSession().getInt(
                        "smSupportedDataClasses", 0))) {
                    // The -1 arguments leave success time and item counts untouched, so the counts
                    // from the last sync stay in the row while it is marked.
                    ContentProviderUtils.synchronizeDataclass(contentResolver, dataClass,
                            (event.getAttribute("accountName") == null) ? "" : (String) event.getAttribute("accountName"),
                            3, System.currentTimeMillis(), -1, -1, -1, -1);
                }
            }
        }
    }


    private void resynchronizeDataClasses(Event event, ContentResolver contentResolver) {

        // The sync is over, so no sync type is in progress any more.
        getSession().remove("syncTypeInProgress");

        final String dataClass = "contacts";

        // Defaults apply when the session lacks a value. Status 3 and time 0 are still written,
        // since synchronizeDataclass only skips negatives; success time -1 and synced -1 are left
        // out.
        int lastSyncStatus = getSession().getInt("lastSyncStatus_" + dataClass, 3);
        long lastSyncTime = getSession().getLong("lastSyncTime_" + dataClass, 0L);
        long lastSuccessfulSyncTime = getSession().getLong("lastSuccessfulSyncTime_" + dataClass, -1L);
        int syncedItems = getSession().getInt("syncedItems_" + dataClass, -1);
        // With lastSyncStatus 0 the pending count is stored as 0. With any other status, -1 keeps
        // whatever pending count the row already holds.
        int pendingItems = lastSyncStatus == 0 ? 0 : -1;

        // Store the contacts sync results in the statistics table.
        ContentProviderUtils.synchronizeDataclass(contentResolver, dataClass,
                (event.getAttribute("accountName") == null) ? "" : (String) event.getAttribute("accountName"),
                lastSyncStatus, lastSyncTime, lastSuccessfulSyncTime, syncedItems, -1, pendingItems);
    }

}
