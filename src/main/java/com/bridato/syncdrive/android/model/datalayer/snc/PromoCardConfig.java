/*
 * Keeps string values set at runtime in a public map and answers each lookup through
 * debugProperties.getString, passing the key and the stored value, which is null when the key was
 * never set.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PromoCardConfig {

    @Inject
    DebugProperties debugProperties;
    public HashMap<String ,String> values = new HashMap<String ,String>();

    public final String getValue(String key){
        String value = values.get(key);

        return debugProperties.getString(key, value);
    }

    public final void setValue(String key,String value){
        values.put(key,value);
    }
}
