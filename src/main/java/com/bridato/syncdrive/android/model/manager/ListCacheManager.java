package com.bridato.syncdrive.android.model.manager;

import com.bridato.syncdrive.android.model.ModelException;

/**
 * Manages the list disk cache
 */
public interface ListCacheManager {

    /**
     * Clear the disk cache
     */
    void clearCache() throws ModelException;

    /**
     * Clear the disk cache if it has not been cleared yet
     */
    void clearCacheIfPending() throws ModelException;

    /**
     * Clear the disk cache if it has not been cleared yet
     */
    void resetCache() throws ModelException;
}
