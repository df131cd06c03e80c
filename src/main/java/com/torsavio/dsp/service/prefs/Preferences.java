package com.torsavio.dsp.service.prefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Single preference set as a map of values accessible by String keys.
 *
 * Each value is stored together with a type code:
 * 0 = String, 1 = byte[], 2 = Boolean, 3 = Integer, 4 = Long.
 *
 * Explicit save call needs to be made after any change of the
 * values has taken place.
 */
public class Preferences {

    /**
     * name of this Preferences object
     */
    private String name;

    /**
     * service providing save() and load() services
     * for this object
     */
    private PreferencesService service;

    /**
     * values hashtable
     */
    private Hashtable<String, Object> values;

    /**
     * value types hashtable
     */
    private Hashtable<String, Integer> types;

    /**
     * Empty constructor for use in overriding classes
     */
    public Preferences() {
        // With an empty name and no service, save and load do nothing.
        this("", null);
    }

    /**
     * Construct preferences with given name and service provider.
     * @param name name of the preferences
     * @param service service used to save and load the preferences
     */
    Preferences(String name, PreferencesService service) {
        // Package-private: instances backed by a service are created through PreferencesService.
        super();
        this.name = name;
        this.service = service;
        // Both tables are always created here and never reassigned, and every key is kept in both.
        this.values = new Hashtable<String, Object>();
        this.types = new Hashtable<String, Integer>();
    }

    /**
     * Puts a value of the given type under given unique key to the
     * preferences object, replacing any previous value and type.
     *
     * @param key unique key
     * @param value value to be bound to the key
     * @param type type code of the value
     */
    public final void put(String key, Object value, int type) {
        if (values != null) {
            // Hashtable rejects a null value, so put with null throws before the type is recorded.
            values.put(key, value);
        }
        if (types != null) {
            types.put(key, Integer.valueOf(type));
        }
    }

    /**
     * Returns the value under given key
     *
     * @param key unique key to query value for
     * @return value pointing to the key
     */
    public final Object get(String key) {
        // Returns null for an absent key.
        return values.get(key);
    }

    /**
     * Returns a byte array for given unique key. If no binary value
     * was found, returns the given default value.
     *
     * @param name unique key to query value for
     * @param defaultValue value to be returned if none was found
     * @return value pointing to the key or default value
     */
    public final byte[] getBytesOrDefault(String name, byte[] defaultValue) {
        // type code 1 marks a byte array
        return (contains(name) && 1 == getType(name))?
            (byte[]) get(name) : defaultValue;
    }

    /**
     * Checks if the named preference has a value.
     *
     * @param name unique key to check
     * @return true if the key is present, false otherwise
     */
    public final boolean contains(String name) {
        // Only the value table is checked. getType must still find the key in the type table.
        return values.containsKey(name);
    }

    /**
     * Removes the named preference
     * 
     * @param name unique key of the preference to be removed
     */
    public final void remove(String name) {
        // The value and its type are removed together so the two tables keep the same keys.
        values.remove(name);
        types.remove(name);
    }

    /**
     * Save the preferences settings to the storage.
     * This method may be called several times during the
     * lifetime of the preferences object.
     */
    public final void save() throws IOException {
        // Without a service nothing is written and no error is raised.
        if (null != service) service.save(this);
    }

    /**
     * Loads the saved settings and merges with the current values.
     */
    public final void load() throws IOException {
        if (null != service) service.load(this);
    }

    /**
     * Clear the current set of preferences
     */
    public final void clear() {
        values.clear();
        types.clear();
    }

    /**
     * Returns the current name of the preferences object
     * 
     * @return the current name of the preferences object
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Returns an enumeration of the keys currently in the preferences set.
     * 
     * @return an enumeration of the keys in the preferences set
     * @see #size
     */
    public final Enumeration keys() {
        // save writes exactly these keys after writing size() as the count, so both must come from
        // the same table.
        return values.keys();
    }
    
    /**
     * Returns the type code of given key
     * 
     * @param key key to ask type for
     * @return type of the key 
     * @throws IllegalArgumentException if the key has no type
     */
    public final int getType(String key) {
        Object type = types.get(key);
        // An unknown key is an error here rather than a default code.
        if (null == type) throw new IllegalArgumentException();
        return ((Integer) type).intValue();
    }
    
    /**
     * Returns the number of elements in the preferences set
     * 
     * @return the number of elements in the set
     */
    public final int size() {
        return values.size();
    }
}
