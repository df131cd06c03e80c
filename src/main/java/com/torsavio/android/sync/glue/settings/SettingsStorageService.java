/*
 * Stores settings as raw bytes or as Storable objects serialized through Data streams, on top of a
 * preferences node from a preferences service. As a bundle activator it takes that service from
 * the bundle context in start, and as a service factory getService hands out fresh instances that
 * share it. On each instance, open(key) must run first: every storage call except open checks that
 * a node is open and throws SettingsStorageException otherwise. close only saves the node; the
 * node stays open, so later calls still work.
 */
package com.torsavio.android.sync.glue.settings;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class SettingsStorageService implements BundleActivator, ServiceFactory,
        SettingsStorage {
    
    /**
     * Scratch buffer for set(String, Storable). It is created on first use and emptied after each
     * write, so this instance reuses one buffer across calls.
     */
    private ByteArrayOutputStream fByteArrayOutputStream;

    private DataOutputStream fDataOutputStream;

    protected PreferencesService fPreferencesService;

    protected Preferences fPreferences;

    public SettingsStorageService() {
    }
    
    /**
     * Used by getService so that each instance it hands out shares the preferences service fetched
     * in start.
     */
    protected SettingsStorageService(PreferencesService ps){
        fPreferencesService=ps;
    }

    @Override
    public void clear() throws SettingsStorageException {
        checkIfPreferencesOpened();

        fPreferences.clear();

    }

    @Override
    public void close() throws SettingsStorageException {
        save();
    }

    @Override
    public void delete(String key) throws SettingsStorageException {
        checkIfPreferencesOpened();
        fPreferences.remove(key);
    }

    @Override
    public Storable get(String key, Storable instance)
            throws SettingsStorageException {
        checkIfPreferencesOpened();

        // A fresh instance is returned even when the key is absent, so callers get the Storable's
        // defaults rather than null; the passed template itself is never filled.
        Storable retObj = instance.newInstance();

        // Only non-null stored bytes are deserialized; a missing key or a null value leaves retObj
        // in its newly created state.
        if (fPreferences.contains(key)) {
            byte b[] = fPreferences.getBytesOrDefault(key, null);

            if (b != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        b);
                retObj.readFrom(new DataInputStream(byteArrayInputStream));
            }
        }

        return retObj;
    }

    @Override
    public byte[] get(String key) throws SettingsStorageException {
        checkIfPreferencesOpened();
        // A missing key yields an empty array rather than null.
        byte b[] = fPreferences.getBytesOrDefault(key, new byte[0]);

        return b;
    }

    public Enumeration names() throws SettingsStorageException {
        checkIfPreferencesOpened();

        return fPreferences.keys();
    }

    @Override
    public void open(String key) throws SettingsStorageException {
        try {
            fPreferences = fPreferencesService.getPreferences(key);
        } catch (IOException e) {
            throw new SettingsStorageException("error reading preferences", e);
        }
    }

    @Override
    public void save() throws SettingsStorageException {
        checkIfPreferencesOpened();
        try {
            fPreferences.save();
        } catch (IOException e) {
            throw new SettingsStorageException("error storing", e);
        }
    }

    @Override
    public void set(String key, Storable value) throws SettingsStorageException {
        checkIfPreferencesOpened();
        // Both streams are created together, so checking one is enough.
        if (fDataOutputStream == null) {
            fByteArrayOutputStream = new ByteArrayOutputStream();
            fDataOutputStream = new DataOutputStream(
                    fByteArrayOutputStream);
        }

        // The serialized bytes are copied out of the buffer and stored under the key.
        value.writeTo(fDataOutputStream);
        set(key, fByteArrayOutputStream.toByteArray());
        // Empties the buffer so the next set does not store this value's bytes ahead of its own.
        fByteArrayOutputStream.reset();
    }

    @Override
    public void set(String key, byte[] value) throws SettingsStorageException {
        checkIfPreferencesOpened();

        fPreferences.put(key, value, 1);
    }

    private void checkIfPreferencesOpened() throws SettingsStorageException {
        if (fPreferences == null) {
            throw new SettingsStorageException(
                    "call to preferences before calling open(String)");
        }
    }

    @Override
    public Object getService() {
        // Each call gives a separate instance with no node open, so every consumer must call open
        // itself.
        return new SettingsStorageService(fPreferencesService);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // start must run before getService. Otherwise new instances get a null service and open
        // cannot obtain preferences.
        fPreferencesService = (PreferencesService) context
                .getService(PreferencesService.class.getName());
    }

    public void stop(BundleContext context) throws Exception {
    }

    public int size() throws SettingsStorageException {
        checkIfPreferencesOpened();
        return fPreferences.size();
    }
}
