/*
 * Holds scene event lists in one process-wide instance backed by a HashMap. It copies lists on
 * both put and get, so a stored list and a caller's list can change independently, though both
 * still share the same SceneEvent objects.
 */
package com.altarel.IMP.realtimes.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryEventCache implements EventCache {
    
    private Map<String, List<SceneEvent>> entries;
    static private MemoryEventCache instance = null;
    
    /**
     * Created lazily on the first call; after clearInstance, the next call builds a fresh, empty
     * cache.
     */
    static public synchronized MemoryEventCache getInstance() {
        if (instance == null) {
            instance = new MemoryEventCache();
        }
        
        return instance;
    }
    
    static public synchronized void clearInstance() {
        instance = null;
    }
    
    private MemoryEventCache() {
        entries = new HashMap<String, List<SceneEvent>> ();
    }
    
    @Override
    public List<SceneEvent> get(String id) {
        // An unknown id returns null; a known id returns a new list, so callers can reorder or
        // trim it without touching the stored entry.
        List<SceneEvent> entry = entries.get(id);
        if (entry != null) {
            entry = new ArrayList<SceneEvent> (entry);
        }
        return entry;
    }
    
    @Override
    public void put(String id, List<SceneEvent> entry) {
        entries.put(id, new ArrayList<SceneEvent> (entry));
    }
    
    public boolean contains(String id) {
        return entries.containsKey(id);
    }
    
}
