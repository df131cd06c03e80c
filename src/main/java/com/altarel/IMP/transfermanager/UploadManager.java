/*
 * Runs one background thread that moves ready upload tasks from a pending list into a thread pool,
 * while capping how many run at once. Callers add tasks with enqueue. The worker loop in run calls
 * nextTask, which waits on the shared lock until a slot is free and some pending task reports it
 * is ready, then puts that task in the active list and executes it. A slot frees only when release
 * or remove takes the task out of the active list. close cancels everything, clears both lists,
 * stops the pool and worker thread, and drops the singleton so getInstance builds a new one.
 */
package com.altarel.IMP.transfermanager;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadManager implements Closeable, Runnable {
    /**
     * Internal monitor object
     */
    private final Object lock = new Object();

    /**
     * Max number of concurrent uploads
     */
    private int maxConcurrent = 5;

    /**
     * Default constructor is hidden
     */
    private UploadManager()
    {
        // With no core threads, no thread cap and a SynchronousQueue that hands each task straight
        // to a thread, concurrency is limited only by maxConcurrent in nextTask; idle threads exit
        // after 60 seconds.
        executor = new UploadExecutor(
                0,
                Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        executor.setThreadFactory(new UploadThreadFactory());
        workerThread = new Thread(this, "UploadManager");
        // running must be true before the thread starts, otherwise nextTask would return null at
        // once and run would exit.
        running = true;
        workerThread.start();
    }

    public static synchronized UploadManager getInstance()
    {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    @Override
    public void close() throws IOException
    {
        TagLogger.debug("RP-Transfer", "closing Upload Manager");

        // Clearing running first makes nextTask and run stop at their next check, so no new task
        // is dispatched while tasks are being cancelled.
        running = false;
        cancelAll();

        synchronized (lock) {
            // clear all jobs
            pendingTasks.clear();
            activeTasks.clear();

            // notify any waiting threads
            lock.notifyAll();
        }

        // shutdown pool now and clear local variable
        executor.shutdownNow();
        executor = null;

        // wait for worker thread to finish
        try {
            // The interrupt wakes the worker out of lock.wait; nextTask then loops, sees running
            // is false and returns null, ending run so join can return.
            workerThread.interrupt();
            workerThread.join();
        } catch (InterruptedException e) {
        }
        workerThread = null;

        // The instance is reset under the class monitor, the same one the static synchronized
        // getInstance uses.
        synchronized (UploadManager.class) {
            instance = null;
        }
    }

    public void enqueue(UploadTask task)
    {
        synchronized (lock) {
            // Queue time is stamped in elapsed realtime so run can log how long the task waited
            // before dispatch.
            task.setQueueTime(SystemClock.elapsedRealtime());
            pendingTasks.add(task);
            lock.notifyAll();
        }
    }

    public void remove(UploadTask task)
    {
        synchronized (lock) {
            pendingTasks.remove(task);
            activeTasks.remove(task);
            lock.notifyAll();
        }
    }

    @Override
    public void run()
    {
        while (true) {
            // get next job
            UploadTask task = nextTask();
            if (task == null) {
                break;
            }

            TagLogger.debug("RP-Transfer", "time in upload queue: "+(SystemClock.elapsedRealtime() -
                    task.getQueueTime()));

            // make active
            synchronized (lock) {
                // Rechecked under the lock because close may have run since nextTask returned, in
                // which case executor is already null.
                if (!running) {
                    break;
                }
                activeTasks.add(task);

                // execute job
                executor.execute(task);
            }

            TagLogger.debug("RP-Transfer", "Starting new upload: " + task);
        }
    }

    /**
     * Release an upload task from the executor, i.e. data slot when the task has completed
     *
     * @param task the task to release
     */
    public void release(UploadTask task)
    {
        synchronized (lock) {
            pendingTasks.remove(task);

            // Waiters are woken only when a task actually left the active list, since only then
            // does a slot free up.
            if (activeTasks.remove(task)) {
                lock.notifyAll();
            }
        }
    }

    public void releaseWithFlag(UploadTask task, boolean removeFromIP)
    {
        release(task);
    }

    private UploadTask nextTask()
    {
        UploadTask task = null;

        synchronized (lock) {
            while (running) {
                // With maxConcurrent 5 and five active tasks, this waits up to 500 ms or until a
                // notifyAll from enqueue, remove, release or close.
                if (pendingTasks.isEmpty() || activeTasks.size() >= maxConcurrent) {
                    // no pending tasks or active slots
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                        continue;
                    }
                } else {
                    // find the next runnable task
                    for (UploadTask t : pendingTasks) {
                        // Tasks that are not ready stay in the list, so a later task can overtake
                        // an earlier one that is still waiting for network or its device.
                        if (t.isReadyToUpload()) {
                            task = t;
                            pendingTasks.remove(task);
                            break;
                        }
                    }

                    // if no runnable task, wait
                    if (task == null) {
                        // The timed wait re-polls readiness every 500 ms, because network or
                        // device changes do not notify this lock.
                        try {
                            // wait for network change
                            lock.wait(500);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        return task;
    }

    private void cancelAll()
    {
        synchronized (lock) {
            // cancel pending tasks; iterate over a copy, as cancelling removes the task from the list
            for (UploadTask task : new ArrayList<>(pendingTasks)) {
                task.cancel();
            }

            // cancel active tasks
            for (UploadTask task : new ArrayList<>(activeTasks)) {
                task.cancel();
            }
        }
    }

    private class UploadExecutor extends ThreadPoolExecutor
    {
        UploadExecutor(int coreSize, int maxSize, long time, TimeUnit units,
                       BlockingQueue<Runnable> queue)
        {
            super(coreSize, maxSize, time, units, queue);
        }

        /**
         * Runs on the pool thread just before the task's run, so onStart sets start time and
         * transfer id on that thread; afterExecute calls onEnd even when run threw.
         */
        protected void beforeExecute(Thread thread, Runnable task)
        {
            super.beforeExecute(thread, task);
            ((TransferTask2)task).onStart();
        }

        protected void afterExecute(Runnable task, Throwable thr)
        {
            super.afterExecute(task, thr);
            ((TransferTask2)task).onEnd();
        }
    }

    private static class UploadThreadFactory implements ThreadFactory
    {
        private static int count = 1;
        public Thread newThread(@NonNull Runnable r)
        {
            // Threads are named Upload-1, Upload-2 and so on, in creation order.
            String name = "Upload-" + count++;
            return new Thread(r, name);
        }
    }

    /**
     * Internal singleton instance
     */
    private static UploadManager instance = null;

    /**
     * Upload task queue
     */
    private ArrayList<UploadTask> pendingTasks = new ArrayList<>();
    /**
     * Holds tasks handed to the executor and not yet released; its size is what nextTask compares
     * against maxConcurrent, and both lists are only touched under lock.
     */
    private ArrayList<UploadTask> activeTasks = new ArrayList<>();

    /**
     * Running status
     */
    private volatile boolean running;

    /**
     * Queue processing thread
     */
    private Thread workerThread;
    private ThreadPoolExecutor executor;
}
