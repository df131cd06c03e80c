/*
 * Tracks the timing of one transfer session and works out an estimate of the time remaining. start
 * resets every counter and stamps startTime. Callers then feed in call time, transfer time and
 * bytes through the add methods and call updateEstimate. updateEstimate recomputes at most once
 * per 4 seconds while remainingTime stays positive. hasTimeEstimate and toString report the
 * result, and stop only clears the active flag.
 */
package com.bridato.syncdrive.android.model.transport;

import com.minonia.android.util.Log;

public class SessionTransferData {

    private long totalEstimate, elapsedTime, remainingTime, startTime, lastCheckTime;

    /**
     * These accumulators start at 0 and only grow through the add methods until start resets them;
     * existingCallTime is read as milliseconds, and idleTime is only printed by toString.
     */
    private long idleTime, existingCallTime, realUploadedSize, realTransferTime;

    /**
     * Volatile so that isActive on another thread sees start and stop at once.
     */
    private volatile boolean active;

    public SessionTransferData() {
        totalEstimate = -1;
        elapsedTime = -1;
        remainingTime = -1;
        startTime = -1;
    }

    public final long getRemainingTime() {
        return remainingTime;
    }

    public final void addExistingCallTime(long time) {
        existingCallTime += time;
    }

    public final void addIdleTime(long time) {
        idleTime += time;
    }

    public final void addRealUploadedSize(long size) {
        realUploadedSize += size;
    }

    public final void addRealTransferTime(long time) {
        realTransferTime += time;
    }

    public final void start() {
        active = true;
        // With lastCheckTime at 0, the next updateEstimate call always recomputes, because now
        // minus 0 is far above 4000 ms.
        lastCheckTime = 0;
        totalEstimate = -1;
        elapsedTime = -1;
        remainingTime = -1;

        // reset time estimate variables
        idleTime = 0;
        existingCallTime = 0;
        realTransferTime = 0;
        realUploadedSize = 0;
        startTime = System.currentTimeMillis();
    }

    public String toString() {
        // Prints only when all three estimate fields have left -1. Only existingCallTime is
        // divided by 1000; the other values print as accumulated.
        return (-1 != totalEstimate && -1 != elapsedTime && -1 != remainingTime) ?
                String.format("remainingTime: %ds, elapsedTime: %ds, totalEstimate: %ds, existingCallTime: %ds, realTransferTime: %ds, idleTime: %ds"
                        , remainingTime, elapsedTime, totalEstimate, (existingCallTime/1000), realTransferTime, idleTime) : "N/A";
    }

    public final boolean hasTimeEstimate() {
        // False until a whole second has passed, since elapsedTime is truncated to seconds and 0
        // fails the test.
        return (0 < elapsedTime) && (0 <= remainingTime);
    }

    public final boolean isActive() {
        return active;
    }

    public final void stop() {
        active = false;
    }

    public final void updateEstimate(Log log, int lastUploadedCount, int currentUploadCount, long uploadedCurrentFileSize, long uploadedKb, long totalKbs, long realTimeElapsed) {
        long now = System.currentTimeMillis();
        // Recompute when 4 s have passed since the last check, or when remainingTime is zero or
        // less. That includes the -1 left by start, so an estimate that runs down to 0 refreshes
        // on every call.
        if (4000L <= now - lastCheckTime || 0L >= remainingTime) {
            elapsedTime = (now - startTime) / 1000L; // in seconds
            // A negative difference is pinned to -1, which toString reads as no estimate.
            if (-1L >= elapsedTime) {
                elapsedTime = -1L;
            }
            long realTime = (realTransferTime + realTimeElapsed);
            if (0L < realTime) {
                double bytesPerSec = (double) (realUploadedSize + uploadedCurrentFileSize) / realTime;
                // Per-file call cost times files left, plus remaining size over measured rate.
                // With existingCallTime 6000, lastUploadedCount 3 and currentUploadCount 5, the
                // first term is 6000/(3*1000)*2 = 4. With 1000+200 over realTime 10, the rate is
                // 120; with totalKbs 5000 and uploadedKb 2000, (5000-2000-200)/120 truncates to
                // 23. Total: 27.
                remainingTime = (long) ((double) existingCallTime / ((lastUploadedCount > 0 ? lastUploadedCount : 1) * 1000) * (currentUploadCount - lastUploadedCount))
                        + (long) ((totalKbs - uploadedKb - uploadedCurrentFileSize) / bytesPerSec);
                if (log != null) {
                    log.verboseFormat("SessionTransferData", "getSessionUploadData, bytesPerSec: %.2f, remainingSize: %d, uploadedCurrentFileSize: %d, realUploadedSize: %d"
                            , bytesPerSec, totalKbs - uploadedKb, uploadedCurrentFileSize, realUploadedSize);
                }
            } else {
                double previousCallTime = (double)existingCallTime / ((lastUploadedCount > 0 ? lastUploadedCount : 1) * 1000);
                // With no measured transfer time, the rate is 409600/previousCallTime held between
                // 221184 and 1048576. For example, previousCallTime 2.0 gives 204800, which is
                // raised to 221184. If existingCallTime is 0, the division yields infinity, which
                // is capped at 1048576.
                remainingTime = (long) (previousCallTime * (currentUploadCount - lastUploadedCount))
                        + (long) ((totalKbs - uploadedKb - uploadedCurrentFileSize) / Math.max(Math.min(409600D / previousCallTime, 1048576D), 221184D));
            }

            totalEstimate = elapsedTime + remainingTime;
            lastCheckTime = now;
            if (log != null) log.verboseFormat("SessionTransferData", "SessionTransferData, %s", toString());
        }
    }

}
