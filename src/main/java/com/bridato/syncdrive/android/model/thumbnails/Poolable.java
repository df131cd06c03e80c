package com.bridato.syncdrive.android.model.thumbnails;

/**
 * An object kept in an ObjectPoolFactory pool for reuse; recycle() hands it back to its pool.
 */
public interface Poolable {

    void recycle();
}
