/*
 * Keeps a bounded first-in-first-out list of released objects so callers can reuse them. release
 * appends and, once the list holds maxPoolSize entries, first drops the oldest one. acquire
 * removes and returns the oldest entry, or null when the list is empty, in which case the caller
 * must build a new object. Every method that touches the list synchronizes on the instance.
 */
package com.bridato.syncdrive.android.model.util;

import com.minonia.android.util.Log;

import java.util.ArrayList;

public class ObjectPoolFactory<T> {

    private static final String TAG = "ObjectPoolFactory";

    private ArrayList<T> pool;
    private int maxPoolSize = 20;
    private Log log;
    String name;
    private int acquireCount;
    private int reuseCount;

    public ObjectPoolFactory() {
        pool = new ArrayList<T>(maxPoolSize);
    }

    public final void setLog(final Log log) {
        this.log = log;
    }

    public ObjectPoolFactory(String name) {
        this();
        this.name = name;
    }

    public synchronized final void release(T o) {
        // Only one entry is dropped per release, so a list already above a lowered maxPoolSize
        // keeps its size instead of shrinking.
        if (this.pool.size() >= this.maxPoolSize) {
            this.pool.remove(0);
        }
        this.pool.add(o);
    }

    public synchronized final T acquire() {
        acquireCount++;
        T o = null;
        if (this.pool.isEmpty()) {
            // no object in pool
            o = null;
        } else {
            o = this.pool.remove(0);

            // We have an object, let's trace reuse ratio
            if (log != null && ++reuseCount % 500 == 0) {
                log.verboseFormat(TAG, "%s: {aC: %d, rC: %d, r: %s}",name, acquireCount, reuseCount,
                        (acquireCount != 0) ? reuseCount / (double) acquireCount : "N/A");
            }
        }
        return o;
    }

    public synchronized final void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public synchronized final void clear() {
        if (log != null) {
            log.verboseFormat(TAG, "clear, %s.poolSize: %d", name, pool.size());
        }
        pool.clear();
    }
}
