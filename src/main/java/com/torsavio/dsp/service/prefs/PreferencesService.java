package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Preferences service interface.
 * 
 * Usage example:
 * <br/><code>
 *     Preferences prefs = service.getPreferences("test");<br/>
 *     prefs.put("key", "test", 0);<br/>
 *     prefs.save();<br/>
 * </code>
 */
public abstract class PreferencesService {
    /**
     * preference cache
     */
    protected Hashtable<String, WeakReference<Preferences>> cache = 
        new Hashtable<String, WeakReference<Preferences>>();

    /**
     * protected constructor
     */
    protected PreferencesService() {
        super();
    }
    
    /**
     * Gets a handle to the named preference.
     * If queried preference is not cached it is created and loaded.
     * 
     * @param nodePath name of the preferences
     * @return Preference object
     */
    public final Preferences getPreferences(String nodePath) throws IOException {
        // Entries are weak, so a set no longer referenced elsewhere can be collected. The next
        // request then reloads it from storage, and changes that were never saved are gone.
        WeakReference<Preferences> ref = cache.get(nodePath);
        Preferences prefs = (null != ref)? ref.get(): null;
        if (null == prefs) {
            prefs = new Preferences(nodePath, this);
            // Loaded before caching: if load throws, nothing is cached and the next call tries
            // again.
            prefs.load();
            cache.put(nodePath, new WeakReference<Preferences>(prefs));
        }
        return prefs;
    }
    
    /**
     * Save the preferences settings to the storage.
     * This method may be called several times during the
     * lifetime of the preferences object.
     * 
     * @param prefs preferences to be saved
     */
    protected abstract void save(Preferences prefs) throws IOException;
    
    /**
     * Loads the saved settings and merges with the current values.
     * 
     * @param prefs preferences to be loaded
     */
    protected abstract void load(Preferences prefs) throws IOException;
}
