package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A singleton, so every task shares one id counter. A task counts as current only while its id
 * equals the latest id handed out here.
 */
@Singleton
public class AddCollectionToPlayNowState {

    private static final String TAG = "AddCollectionToPlayNowState";

    private final Log log;

    /**
     * Starts at 0 and only grows. Tasks start at -1, so a task that was never assigned never
     * matches.
     */
    private volatile int taskId;
    /**
     * Held weakly, so a superseded task can still be collected. It is only used to cancel the
     * previous task.
     */
    private volatile WeakReference<AddCollectionToPlayNowTask> taskReference;

    @Inject
    public AddCollectionToPlayNowState(final Log logger) {
        this.log = logger;
    }

    /**
     * Takes the ownership of the given task. If another task is assigned to this object,
     * it is cancelled and its reference is cleared.<br>
     * An internal variable is incremented to track this new task.
     *
     * @param task
     *            the task to assign this object to, or null to only invalidate the current one.
     */
    public final synchronized void assignTaskId(final AddCollectionToPlayNowTask task) {
        log.verboseFormat(TAG, "assignTaskId()");
        if (null != taskReference) {
            log.verboseFormat(TAG, "assignTaskId: WeakReference is not null");
            final AddCollectionToPlayNowTask oldTask = taskReference.get();
            if (null != oldTask) {
                log.verboseFormat(TAG, "assignTaskId: Task is not null, canceling task.");
                oldTask.cancel();
                taskReference.clear();
            }
        }
        // A null task still increments the id below, so whichever task held the old id stops being
        // active.
        taskReference = (null == task) ? null : new WeakReference<>(task);
        ++taskId;
        if (null != task) {
            log.verboseFormat(TAG, "assignTaskId: Setting id to %s for the new task", taskId);
            task.setTaskId(taskId);
        }
    }

    /**
     * Checks if the given task is the last assigned one to this controller.
     *
     * @param task
     *            an active task associated with this controller
     * @return true is this is the last task assigned
     */
    public final synchronized boolean isActive(final AddCollectionToPlayNowTask task) {
        // The task must not be null. A task that was never assigned still holds -1 and is never
        // active.
        final int currentId = task.getTaskId();
        final boolean isTaskActive = (currentId == taskId);
        log.verboseFormat(TAG, "isActive(%d): %b (last task Id: %d)", currentId, isTaskActive, taskId);
        return isTaskActive;
    }

    /**
     * Cancels the current task so that it is no longer treated as active.
     * See {@link #assignTaskId(AddCollectionToPlayNowTask)}.
     */
    public final void invalidateCurrentTask() {
        log.verboseFormat(TAG, "invalidateCurrentTask()");
        assignTaskId(null);
    }
}
