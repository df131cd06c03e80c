/*
 * A thread pool that can log each task's description, run time and the remaining queue length
 * under the "RP-MediaLibrary" tag. Logging is decided once per executor when it is created, so a
 * later change to the tag's level does not switch it on or off.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.util.TagLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaLibraryExecutor extends ThreadPoolExecutor {

    /**
     * This is read once at construction. Levels of 3 or below turn on timing.
     */
    boolean loggingEnabled = TagLogger.getLevel("RP-MediaLibrary") <= 3;
    private final ThreadLocal<Long> startTimes = new ThreadLocal<Long>();
    private String name;

    public MediaLibraryExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.name = name;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        if (loggingEnabled) {
            // The start time is kept per thread because beforeExecute and afterExecute run on the
            // same worker thread for a given task.
            startTimes.set(System.currentTimeMillis());

            // Combined with the check at construction, the "About to execute" lines appear only
            // when the level is exactly 3.
            if (TagLogger.getLevel("RP-MediaLibrary") >= 3) {
                // ReconciliationTask extends MediaLibraryTask, so it must be tested first or it
                // would be logged through the query branch.
                if (r instanceof ReconciliationTask)
                    TagLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor: " + name + " - About to execute reconciliation.");
                else if (r instanceof MediaLibraryTask) {

                    MediaLibraryTask mediaLibraryTask = (MediaLibraryTask) r;

                    TagLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor: " + name + " - About to execute : " + mediaLibraryTask.getQuery());
                }
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (loggingEnabled) {
            long finishTime = System.currentTimeMillis();
            // The start time is kept per worker thread and is set only when logging is enabled.
            Long start = startTimes.get();
            // Removing the value stops a stale start time from carrying over to the next task on
            // this pooled thread.
            startTimes.remove();
            // If no start time was recorded, the interval comes out as 0ms.
            long interval = finishTime - (start != null ? start : finishTime);
            TagLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor : " + name + " - Completed in : " + interval + "ms");
            TagLogger.debug("RP-MediaLibrary", "The size of the pending queue is : " + getQueue().size());
        }
    }

    @Override
    protected void terminated() {
        super.terminated();
        if (loggingEnabled) {
            TagLogger.debug("RP-MediaLibrary", "MediaLibraryExecutor was terminated.");
        }
    }

}
