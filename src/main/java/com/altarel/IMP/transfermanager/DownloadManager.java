package com.altarel.IMP.transfermanager;

import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton with a priority-ordered pending list and at most maxActive active tasks; its own
 * thread moves runnable tasks from pending to active and hands them to the pool.
 */
public class DownloadManager implements Closeable, Runnable {

    private volatile boolean running;
    private ThreadPoolExecutor executor;

    private static DownloadManager instance = null;

    private final Object lock = new Object();
    private int maxActive = 5;
    private ArrayList<TransferTask> pending = new ArrayList<TransferTask>();
    private ArrayList<TransferTask> active = new ArrayList<TransferTask>();
    private Thread thread;

    public static synchronized DownloadManager getInstance() {
        if (instance == null)
            instance = new DownloadManager();

        return instance;
    }

    private DownloadManager() {

        // executor provides a thread pool to run each download; it is fed from
        // this Thread, which operates under control of 'maxActive' and other
        // parameters; SynchronousQueue is used because this Thread manages the
        // queue of tasks to execute on the ThreadPool
        this.executor =
                new TaskExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        this.executor.setThreadFactory(new DownloadThreadFactory());

        this.running = true;

        this.thread = new Thread(this, "DownloadManager");
        this.thread.start();
    }

    @Override
    public void close() throws IOException {
        TagLogger.debug("RP-Transfer", "closing Download Manager");
        this.running = false;
        this.cancelAll();
        synchronized (this.lock) {
            this.pending.clear();
            this.active.clear();
            this.lock.notifyAll();
        }
        this.executor.shutdownNow();
        this.executor = null;
        try {
            this.thread.interrupt();
            this.thread.join();
        } catch (InterruptedException e) {
            // ignore
        }
        this.thread = null;
        synchronized (DownloadManager.class) {
            instance = null;
        }
    }
    
    /**
     * Enqueues a download task for processing, in order of priority.
     * param download The task to be queued.
     */
    public void enqueue(TransferTask download) {
        TagLogger.debug("RP-Transfer", "queuing download: " + download);

        synchronized (this.lock) {
            // insert download in the list in order of priority
            boolean added = false;
            for (int i = 0; i < this.pending.size(); ++i) {
                TransferTask p = this.pending.get(i);
                // Strictly greater places a new task after existing ones of equal priority, so
                // equal priorities run first in, first out. For example, with pending priorities
                // 5,3,3, a new 3 gives 5,3,3,3 and a new 4 gives 5,4,3,3.
                if (download.priority > p.priority) {
                    this.pending.add(i, download);
                    added = true;
                    break;
                }
            }

            if (!added)
                this.pending.add(download);

            // State 0 marks the task pending; run sets 1 when it is dispatched.
            download.setState(0);

            this.lock.notifyAll();
        }
    }

    /**
     * Hands runnable downloads to the executor until the manager shuts down.
     */
    @Override
    public void run() {
        for (;;) {
            // dequeue the next runnable download
            TransferTask task = this.nextTask();
            // nextTask returns null only once running is false.
            if (task == null)
                return;

            // mark task state, add to active list
            task.setState(1);
            synchronized (this.lock) {
                if (!this.running)
                    return;
                this.active.add(task);
                TagLogger.debug("RP-Transfer", "active download queue size = " + active.size());

                // With a SynchronousQueue and no pool size limit, execute hands the task to an idle
                // thread or creates one, so maxActive is the only limit on concurrency.
                this.executor.execute(task);
            }
            TagLogger.debug("RP-Transfer", "starting download: " + task);
        }
    }

    /**
     * Removes a download from the pending and active lists.
     *
     * @param download the task to be removed
     */
    public void remove(TransferTask download) {
        synchronized (this.lock) {
            this.pending.remove(download);
            // Only freeing an active slot wakes the dispatcher; removing a pending task does not
            // change what can run.
            if (this.active.remove(download))
                this.lock.notifyAll();
        }
    }

    /**
     * Removes a finished download; the success flag is not used.
     *
     * @param download the task to be removed
     */
    public void finish(TransferTask download, boolean success) {
        this.remove(download);
    }

    /**
     * Returns the next runnable download, blocks until one is available.
     * The first pending task that can run is removed from the pending queue.
     * The thread waits while no pending task can be run.
     *
     * @return Next runnable download, or null if the manager is shutting down.
     */
    private TransferTask nextTask() {
        synchronized (this.lock) {
            while (this.running) {
                // A task that cannot run stays where it is; the scan takes the first runnable task
                // in priority order, so a blocked task does not hold back the ones after it.
                if (!this.pending.isEmpty() && this.active.size() < this.maxActive) {
                    for (Iterator<TransferTask> i = this.pending.iterator(); i.hasNext();) {
                        TransferTask task = i.next();
                        if (task.canRun()) {
                            // Returning right after the removal keeps the changed list from
                            // disturbing the iterator.
                            this.pending.remove(task);
                            return task;
                        }
                    }
                }

                try {
                    // The 500 ms timeout re-checks canRun regularly, because network or device
                    // changes do not notify this lock.
                    this.lock.wait(500);
                } catch (InterruptedException shouldNotHappen) {
                    // ignore
                }
            }

            return null;
        }
    }

    /**
     * Cancels all pending and active downloads.
     */
    private void cancelAll() {
        synchronized (this.lock) {
        	Iterator<TransferTask> it1 = this.pending.iterator();
            while(it1.hasNext()) {
            	 TransferTask download = it1.next();
                 download.cancel();
            }
            
        	Iterator<TransferTask> it2 = this.active.iterator();
        	while(it2.hasNext()) {
                TransferTask download = it2.next();
                download.cancel();
            }
        }
    }

    private class TaskExecutor extends ThreadPoolExecutor {

        TaskExecutor(int corePoolSize, int maximumPoolSize,
                     long keepAliveTime, TimeUnit unit,
                     BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);

            TransferTask2 tt2 = (TransferTask2) r;
            tt2.onStart();
        }

        @Override
        protected void afterExecute(Runnable r, Throwable throwable) {
            super.afterExecute(r, throwable);

            TransferTask2 tt2 = (TransferTask2) r;
            tt2.onEnd();
        }
    }

    private static class DownloadThreadFactory implements ThreadFactory {
        
    	/**
    	 * Names run Download-1, Download-2, ... and keep counting across manager instances.
    	 */
    	private static int threadCount = 1;
    	
		@Override
		public Thread newThread(@NonNull Runnable r) {
			 String name = "Download-"+threadCount++; 
			 return new Thread(r,name);
		}
    	
    }
}
