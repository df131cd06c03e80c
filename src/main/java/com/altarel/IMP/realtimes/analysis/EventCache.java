/*
 * Lookup and storage of scene event lists keyed by a string id.
 */
package com.altarel.IMP.realtimes.analysis;

import java.util.List;

public interface EventCache {
    
    public List<SceneEvent> get(String id);
    public void put(String id, List<SceneEvent> events);
    
}
