/*
 * Abstract settings storage that keeps a private hashtable of named values.
 */
package com.torsavio.syncml.sdk.settingsstorage;

import java.util.Hashtable;

public abstract class SettingsStorageManager implements SettingsStorage {
    
    private Hashtable<String, Object> values = new Hashtable<String, Object>();
}
