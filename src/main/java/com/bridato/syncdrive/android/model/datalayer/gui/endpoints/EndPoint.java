package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;

/**
 * Root of all endpoint types. T is bounded by AbstractDescriptionItem so every endpoint deals in
 * description items.
 */
public interface EndPoint<T extends AbstractDescriptionItem> {
    
    void cancel();
    
    public enum CacheMode {
        DEFAULT,
        NO_CACHE,        // Local cache must not be used
        ONLY_FIRST_PAGE  // Only the first page will be cached
    }
}
