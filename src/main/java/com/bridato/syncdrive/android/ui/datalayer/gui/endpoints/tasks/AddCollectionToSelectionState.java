package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Uses the same id scheme as AddCollectionToPlayNowState, except that the id is stored through the
 * task's current position accessors.
 */
@Singleton
public class AddCollectionToSelectionState {

    private static final String TAG = "AddCollectionToSelectionState";

    private final Log log;

    /**
     * Starts at 0 and grows by one on every assignment.
     */
    private volatile int taskId;
    private volatile WeakReference<AddCollectionToSelectionTask> taskReference;

    @Inject
    public AddCollectionToSelectionState(final Log logger) {
        this.log = logger;
    }

    /**
     * Takes the ownership of the given task. If another task is assigned to this object,
     * it is cancelled and its reference is cleared.<br>
     * An internal variable is incremented to track this new task.
     *
     * @param task the task to assign this object to.
     */
    public final synchronized void assignTaskId(final AddCollectionToSelectionTask task) {
        log.verboseFormat(TAG, "assignTaskId()");
        if (null != taskReference) {
            log.verboseFormat(TAG, "assignTaskId: WeakReference is not null");
            final AddCollectionToSelectionTask oldTask = taskReference.get();
            if (null != oldTask) {
                log.verboseFormat(TAG, "assignTaskId: Task is not null, canceling task.");
                // The previous task's paging is stopped before its reference is cleared.
                oldTask.stopPaging();
                taskReference.clear();
            }
        }
        taskReference = (null == task) ? null : new WeakReference<>(task);
        ++taskId;
        if (null != task) {
            log.verboseFormat(TAG, "assignTaskId: Setting id to %s for the new task", taskId);
            // The id is stored as the task's current position. isActive compares that same value,
            // so any other write to it changes whether the task is active.
            task.setCurrentPosition(taskId);
        }
    }

    /**
     * Checks if the given task is the last assigned one to this controller.
     *
     * @param task an active task associated with this controller
     * @return true is this is the last task assigned
     */
    public final synchronized boolean isActive(final AddCollectionToSelectionTask task) {
        // The task must not be null. Its current position must still hold the id assigned here.
        final int currentId = task.getCurrentPosition();
        final boolean isTaskActive = currentId == taskId;
        log.verboseFormat(TAG, "isActive(%d): %b (last task Id: %d)", currentId, isTaskActive, taskId);
        return isTaskActive;
    }

}
