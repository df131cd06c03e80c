/*
 * Keeps up to seven reusable byte buffers in one static pool shared by all callers. obtain takes a
 * holder under a lock on the pool, or creates one when the pool is empty; recycle resets and
 * shrinks its buffer and releases the holder, so callers must not touch the buffer afterwards.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;

public class PoolableOutputStream implements Poolable {
    private static final ObjectPoolFactory<PoolableOutputStream> pool;

    private ReusableByteArrayOutputStream buffer;

    static {
        pool = new ObjectPoolFactory<>("POS");
        pool.setMaxPoolSize(7);
    }

    PoolableOutputStream() {
        buffer = new ReusableByteArrayOutputStream();
    }

    public static PoolableOutputStream obtain() {
        synchronized (pool) {
            PoolableOutputStream ret = pool.acquire();
            if (ret == null) {
                ret = new PoolableOutputStream();
            }
            return ret;
        }
    }

    public static void clearPool() {
        pool.clear();
    }


    public final ReusableByteArrayOutputStream getBuffer() {
        return this.buffer;
    }


    @Override
    public final void recycle() {
        buffer.resetAndShrink();
        PoolableOutputStream.pool.release(this);
    }
}
