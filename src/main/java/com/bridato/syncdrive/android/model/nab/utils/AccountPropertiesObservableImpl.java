/*
 * Turns SharedPreferences change events into AccountPropertiesChangedListener callbacks, reacting
 * only to the "account_properties" key. A single preferences listener is registered when the first
 * listener is added and unregistered when the last one is removed. As a result, no preferences
 * registration stays alive while the set is empty.
 */
package com.bridato.syncdrive.android.model.nab.utils;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

class AccountPropertiesObservableImpl implements AccountPropertiesObservable {

    public AccountPropertiesObservableImpl(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void addListener(AccountPropertiesChangedListener listener) {
        // Set.add returns false for a listener that is already present, so a duplicate neither
        // re-registers nor receives a second callback.
        if (listeners.add(listener)) {
            if (1 == listeners.size()) {
                preferences.registerOnSharedPreferenceChangeListener(preferencesListener);
            }
        }
    }

    @Override
    public void removeListener(AccountPropertiesChangedListener listener) {
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                preferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
            }
        }
    }

    private final SharedPreferences preferences;
    private final Set<AccountPropertiesChangedListener> listeners = new HashSet<>();

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * unreferenced listener could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("account_properties".equals(key)) {
                for (AccountPropertiesChangedListener listener : listeners) {
                    listener.onAccountPropertiesChanged();
                }
            }
        }
    };
}
