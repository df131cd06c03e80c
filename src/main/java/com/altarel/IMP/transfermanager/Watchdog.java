package com.altarel.IMP.transfermanager;

import android.support.annotation.NonNull;

import com.altarel.util.TagLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Simple thread class that wakes up at the end of a specific interval and calls a methods which performs any
 * application-specific processing. It utilizes a cached thread pool from which new threads are allocated for each
 * watchdog instance.
 */
public class Watchdog implements Runnable {
    /**
     * Called at most once per watchdog, on its pool thread.
     */
    public interface TimeoutCallback {
        void onTimeout();
    }

    // timer currently runs with 100-msec resolution
    private static final int MSEC_PER_TICK = 100;

    /**
     * Watchdog thread descriptor
     */
    private Future<?> future;

    /**
     * Callback interface; allows client to get notifications
     */
    private TimeoutCallback callback;

    /**
     * Current elapsed time, updated on 100-msec cycles. When it reaches a timeout, the callback is called.
     */
    private int elapsedMs;

    /**
     * Timeout value in milliseconds
     */
    private int timeoutMs;

    /**
     * Status variable; when false, the thread will terminate
     */
    private boolean running;

    /**
     * Instances are built only through start, which also submits them to the pool.
     */
    private Watchdog(int timeoutMs, TimeoutCallback callback)
    {
        this.timeoutMs = timeoutMs;
        this.elapsedMs = 0;
        this.running = true;
        this.callback = callback;
    }

    protected void setFuture(Future<?> future)
    {
        this.future = future;
    }

    public synchronized void reset()
    {
        // Restarts the countdown. Call this while activity continues to postpone the timeout.
        elapsedMs = 0;
    }

    public void run()
    {
        while (running) {
            try {
                // Fires once elapsed exceeds the timeout. With 5000 ms that is the 51st tick,
                // about 5100 ms or later depending on sleep drift.
                Thread.sleep(MSEC_PER_TICK);
            } catch (InterruptedException e) {
                // An interrupt from stop skips the tick, and the loop then ends because running is
                // false.
                continue;
            }

            // update timeout counters; time out and exit if timer has expired
            synchronized (this) {
                elapsedMs += MSEC_PER_TICK;
                // running is checked under the monitor, so a stop racing this tick prevents the
                // callback.
                if (running && elapsedMs > timeoutMs) {
                    running = false;
                    // The callback runs while this watchdog's monitor is held. Other threads
                    // calling reset or stop block until it returns.
                    fireTimeout();
                }
            }
        }
    }

    /**
     * Stop thread
     */
    public void stop()
    {
        synchronized (this) {
            running = false;
        }

        if (future != null) {
            // Cancelling with interrupt wakes the sleeping thread, so it exits without waiting out
            // the tick.
            future.cancel(true);
            future = null;
        }
    }

    public void fireTimeout()
    {
        TagLogger.debug("RP-Transfer", "Timeout occurred after "+this.timeoutMs+" msec");
        if (callback != null) {
            callback.onTimeout();
        }
    }

    public static Watchdog start(int timeoutMs, TimeoutCallback callback)
    {
        // The pool is created on first start and again after shutdownPool.
        if (pool == null) {
            pool = Executors.newCachedThreadPool(new WatchdogThreadFactory());
        }
        Watchdog wd = new Watchdog(timeoutMs, callback);
        wd.setFuture(pool.submit(wd));
        return wd;
    }

    public static void shutdownPool()
    {
        if (pool != null) {
            // Interrupts all watchdog threads. A later start builds a new pool.
            pool.shutdownNow();
            pool = null;
        }
    }

    private static class WatchdogThreadFactory implements ThreadFactory
    {
        private static int count = 1;
        public Thread newThread(@NonNull Runnable r)
        {
            String name = "Watchdog-" + count++;
            return new Thread(r, name);
        }
    }

    /**
     * Internal pool, shared by all instances
     */
    private static ExecutorService pool;
}
