/*
 * Runs one task at a time for ThreadPoolExecutor on its own thread. assign hands over a task only
 * when state is 0, sets state 1 and wakes the thread; run then executes the task, reports to its
 * listener, clears the task and state and calls workerReleased to get more work. The loop
 * continues while state is not 2, and setPool must be called before start.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;

class Worker extends Thread
{
    private int state;
    private ThreadPoolExecutor pool;
    private Object task;

    public Worker()
    {
        state = 0;
    }

    protected final synchronized boolean assign(Object task)
    {
        boolean assigned = true;

        if (state == 0)
        {
            state = 1;
            this.task = task;
            // Wakes the thread waiting in run; calling notify needs the monitor, which the
            // synchronized method holds.
            this.notify();
        }
        else
        {
            assigned = false;
        }

        return assigned;
    }

    @Override
    public void run()
    {
        Object target;
        Object current;
        ExecutorListener listener;

        while (2 != state)
        {
            synchronized (this)
            {
                try
                {
                    // Checking first lets a task assigned before the thread reached this point run
                    // without waiting for a notify.
                    if (task == null)
                    {
                        wait();
                    }
                }
                catch (InterruptedException e)
                {
                }
                // Captured under the monitor; after an interrupted wait it is null, and the loop
                // goes straight to releasing the worker.
                current = task;
            }

            if (current != null)
            {
                target = task;
                listener = null;

                if (task instanceof TaskWrapper)
                {
                    TaskWrapper wrapper = (TaskWrapper) task;
                    listener = wrapper.getListener();
                    // The wrapper is marked started before the listener hears taskStarted.
                    wrapper.markStarted();
                    target = wrapper.getTarget();
                }

                if (listener != null)
                {
                    listener.taskStarted();
                }

                Runnable executable;

                try
                {
                    // A target that is not Runnable is skipped but still reported to the listener
                    // as executed.
                    if (target instanceof Runnable)
                    {
                        executable = (Runnable) target;
                        executable.run();
                    }
                    if (listener != null)
                    {
                        listener.taskExecuted();
                    }
                }
                catch (RuntimeException ex)
                {
                    // A RuntimeException is logged with its stack trace and passed to taskFailed,
                    // and the thread keeps looping.
                    pool.log.verboseWithThrowable("NAB.Worker", ex.getMessage(), ex);

                    if (listener != null)
                    {
                        listener.taskFailed(ex);
                    }
                }
            }

            synchronized (this)
            {
                // Cleared only if the same task is still set, which returns state to 0 so assign
                // and isIdle accept the worker again.
                if (task == current)
                {
                    task = null;
                    state = 0;
                }
            }
            // Runs after every pass, including a wake-up with no task, so the pool can hand this
            // worker its next queued task.
            pool.workerReleased(this);
        }
    }

    /**
     * Tests if this {@link Worker} is idle.
     * 
     * @return true if the worker is alive and not executing a task
     */
    public final boolean isIdle()
    {
        // A worker that has not been started is not alive, so it never counts as idle.
        return isAlive() && state == 0;
    }

    /**
     * Sets the parent {@link ThreadPoolExecutor}.
     * 
     * @param pool thread pool
     */
    public final void setPool(ThreadPoolExecutor pool)
    {
        this.pool = pool;
    }

    public final Object getTask()
    {
        return task;
    }
}
