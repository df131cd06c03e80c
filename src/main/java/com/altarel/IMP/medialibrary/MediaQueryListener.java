package com.altarel.IMP.medialibrary;

import java.util.List;

/**
 * Generic over the entity type so that query results arrive already typed.
 */
public interface MediaQueryListener<T extends MediaEntity2> {
    
    /*
     * Notifies the receiver that the query was completed.
     */
    public void mediaLibraryDidFinishQuery(MediaLibrary library, MediaQuery query, List<T> result, Exception exception);
    
}
