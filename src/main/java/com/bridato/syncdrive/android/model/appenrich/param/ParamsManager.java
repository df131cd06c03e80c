package com.bridato.syncdrive.android.model.appenrich.param;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages {@link Params}.
 * 
 */
@Singleton
public class ParamsManager {
    private final ParamsStore store;

    @Inject
    public ParamsManager(SharedPreferencesBasedParamsStoreImpl store) {
        this.store = store;
    }

    public final Params getParams() {
        return store.getParams();
    }

    /**
     * Resets the counter stored under the key to zero.
     */
    public final void resetCounter(String key, int sdsid) {
        // The counter is stored as the string "0", the same value a missing key reads as.
        Params params = store.getParams();
        params.set(key, 0);
        // The whole map read above is written back, not only this key.
        store.saveParams(params);
    }

    /**
     * Sets the value of the setting as string.
     */
    public final void setParam(String key, String newValue) {
        Params params = store.getParams();
        params.set(key, newValue);
        store.saveParams(params);
    }

    /**
     * Increments the setting by the given amount.
     */
    public final void incrementParam(String key, int sdsid) {
        Params params = store.getParams();
        // A missing key parses as 0, so the first increment starts from zero; a non-numeric stored
        // value throws NumberFormatException.
        int currentValue = Integer.parseInt(params.get(key));
        params.set(key, currentValue + sdsid);
        store.saveParams(params);
    }
}
