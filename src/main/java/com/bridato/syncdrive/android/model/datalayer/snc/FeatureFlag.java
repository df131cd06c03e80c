/*
 * Holds boolean flags set at runtime in a map and answers each lookup through
 * debugProperties.getBoolean, passing the key and the stored value, or false when the key was
 * never set.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;

import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FeatureFlag {

    @Inject
    public FeatureFlag() {
    }

    @Inject
    DebugProperties debugProperties;
    Hashtable<String ,Boolean> flags = new Hashtable<String ,Boolean>();

    public final Boolean getFlag(String key){
        Boolean value = flags.get(key);
        if(value==null){
            value = false;
        }
        return debugProperties.getBoolean(key, value);
    }

    public final void setFlag(String key,boolean value){
        flags.put(key,value);
    }
}
