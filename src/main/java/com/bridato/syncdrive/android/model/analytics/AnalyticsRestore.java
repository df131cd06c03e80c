/*
 * Reports restore-flow analytics. startRestore marks a restore as in progress, and
 * reportContentRestored collects the distinct restored content types. Completing or cancelling
 * sends a "Restore Complete" event with the collected type list only while a restore is in
 * progress, then clears the list and the flag, so one end event is sent per started restore.
 * reportRestoreFailed sends regardless of the flag and leaves the state untouched. The remaining
 * methods tag screens or flow steps.
 */
package com.bridato.syncdrive.android.model.analytics;

import android.support.v4.util.ArrayMap;

import com.minonia.android.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsRestore {

    boolean restoreInProgress;

    /**
     * Distinct content types in first-reported order. Cleared by completeRestore and by both
     * cancel methods, but not by reportRestoreFailed.
     */
    private ArrayList<String> restoredContentTypes = new ArrayList<String>();

    private final Analytics analytics;

    @Inject
    public AnalyticsRestore(final Analytics analytics) {
        this.analytics = analytics;
    }

    public final void startRestore() {
        if (!restoreInProgress) {
            restoreInProgress = true;
        }
    }

    /**
     * Every entry gets a leading separator. For example, ["Photos", "Music"] gives " Photos ,
     * Music", and an empty list gives "".
     */
    private StringBuilder buildBackupTypeList() {
        final StringBuilder backupType = new StringBuilder();
        for (String restoredContentType : restoredContentTypes) {
            if (backupType.length() == 0) {
                backupType.append(" ").append(restoredContentType);
            } else {
                backupType.append(" , ").append(restoredContentType);
            }
        }
        return backupType;
    }

    /**
     * Also sends a "Restore Complete" flow step and a screen tag. The caller's map is modified by
     * adding Backup Type, so it must be mutable.
     */
    public final void completeRestore(final Map<String, String> eventParams) {
        if (restoreInProgress) {
            final Map<String, String> params = new ArrayMap<String, String>(2);
            params.put("Step", "Restore Complete");
            analytics.trackEventWithParams("Restore Flow Step", params);
            eventParams.put("Backup Type", buildBackupTypeList().toString());
            analytics.trackEventWithParams("Restore Complete", eventParams);
            analytics.trackException("Restore Complete");
            restoredContentTypes.clear();
            restoreInProgress = false;
        }
    }

    public final void cancelRestore() {
        if (restoreInProgress) {
            final Map<String, String> params = new HashMap<String, String>(2);
            params.put("Status", "Restore Cancelled");
            // Counts are fixed at "0"; cancelRestoreWithCounts sends real counts.
            params.put("Failed Files", "0");
            params.put("Total Files", "0");
            params.put("Backup Type", buildBackupTypeList().toString());
            analytics.trackEventWithParams("Restore Complete", params);
            restoredContentTypes.clear();
            restoreInProgress = false;
        }
    }

    public final void cancelRestoreWithCounts(int total, int failed) {
        if (restoreInProgress) {
            final Map<String, String> params = new HashMap<String, String>(2);
            params.put("Status", "Restore Cancelled");
            // For example, total 10 and failed 2 send "Total Files"=10 and "Failed Files"=2.
            params.put("Failed Files", "" + failed);
            params.put("Total Files", "" + total);
            params.put("Backup Type", buildBackupTypeList().toString());
            analytics.trackEventWithParams("Restore Complete", params);
            restoredContentTypes.clear();
            restoreInProgress = false;
        }
    }

    /**
     * Does not check restoreInProgress, includes no Backup Type, and clears no state.
     */
    public final void reportRestoreFailed() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("Status", "Failed");
        params.put("Failed Files", "0");
        params.put("Total Files", "0");
        analytics.trackEventWithParams("Restore Complete", params);
    }

    public final void reportRestoreSucceeded() {
        // A mutable map is needed because completeRestore adds to it. If no restore is in
        // progress, nothing is sent.
        final Map<String, String> params = new ArrayMap<String, String>();
        params.put("Status", "Succeeded");
        params.put("Failed Files", "0");
        params.put("Total Files", "0");
        completeRestore(params);
    }

    public final void reportScanningMedia() {
        // With AnalyticsImpl, trackException tags a screen with this name.
        analytics.trackException("Restore Scanning Media");
    }

    public final void reportMediaView() {
        analytics.trackException("Restore Media View");
    }

    public final void reportRestoreOptions() {
        analytics.trackException("Restore Options");
    }

    public final void reportContentRestored(final String type, final int items, final String timeRange) {
        final Map<String, String> params = new ArrayMap<String, String>();
        params.put("Content Type", type);
        // The list stays duplicate-free. The event itself is sent on every call, even when no
        // restore is in progress.
        if (!restoredContentTypes.contains(type)) {
            restoredContentTypes.add(type);
        }
        params.put("Items Restored", String.valueOf(items));
        params.put("Time Range", timeRange);
        analytics.trackEventWithParams("Restore Content Type", params);
    }

    public final void reportContentRestoreClick() {
        final Map<String, String> params = new ArrayMap<String, String>(2);
        params.put("Step", "Content Restore Button Click");
        analytics.trackEventWithParams("Restore Flow Step", params);
    }

    public final void reportContentItemClick() {
        final Map<String, String> params = new ArrayMap<String, String>(2);
        params.put("Step", "Content Restore List Item Click");
        analytics.trackEventWithParams("Restore Flow Step", params);
    }

    public final void reportMessageTimeRange() {
        analytics.trackException("Message Restore Time Range");
    }

}
