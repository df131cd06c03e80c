/*
 * Keeps parameters in a private SharedPreferences file named "prefParamsStore". Saving writes each
 * entry as a string and applies the changes in the background. Loading copies every string-valued
 * entry into a new Params. Removing a single key commits at once. Only the application context is
 * kept.
 */
package com.bridato.syncdrive.android.model.appenrich.param;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shared Preference based Params store.
 * 
 */
@Singleton
public class SharedPreferencesBasedParamsStoreImpl implements ParamsStore {
    private final Context context;

    @Inject
    public SharedPreferencesBasedParamsStoreImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public final void saveParams(Map<String, String> params) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Saving only adds or overwrites keys, so keys absent from the map stay in the preferences
        // file.
        for (Map.Entry<String, String> param : params
                .entrySet()) {
            try {
                editor.putString(param.getKey(), param.getValue());
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        // apply() updates the in-memory preferences at once, writes to disk in the background and
        // reports no success flag.
        editor.apply();
    }

    @Override
    public final Params getParams() {
        Map<String, ?> rawParams = getPreferences().getAll();
        Params params = new Params();
        for (Map.Entry<String, ?> rawParam : rawParams.entrySet()) {
            try {
                // A non-String value makes the cast throw ClassCastException, so that entry is
                // left out with a stack trace.
                params.put(rawParam.getKey(), (String) rawParam.getValue());
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return params;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("prefParamsStore", Context.MODE_PRIVATE);
    }
    
    public final boolean removeParam(String key){
        final SharedPreferences preferences = getPreferences();
        if (preferences.contains(key)) {
            final SharedPreferences.Editor editor = preferences.edit();
            // commit() blocks until the write ends and returns whether it succeeded; an absent key
            // needs no write and reports true.
            return editor.remove(key).commit();
        } else {
            return true;
        }
    }
    
}
