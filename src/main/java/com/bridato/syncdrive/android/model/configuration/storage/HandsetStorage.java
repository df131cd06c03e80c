package com.bridato.syncdrive.android.model.configuration.storage;

import com.minonia.android.util.Log;

import java.lang.reflect.Method;

/**
 * One way of finding the handset's storages. A subclass tells whether it applies to this handset
 * and fills HandsetStorageDetails with the storages it finds.
 */
public abstract class HandsetStorage {

    protected final Log log;

    protected HandsetStorage(Log log) {
        this.log = log;
    }

    /**
     * Whether this way of detection works on this handset. The generic detection always does.
     */
    public boolean isAvailable() {
        return true;
    }

    public abstract void fillDetails(HandsetStorageDetails details);

    /**
     * The public method of that name and parameter types, or null when the class has none.
     */
    protected final Method findMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            log.verboseFormat("HandsetStorage", "no %s.%s()", cls.getName(), name);
            return null;
        }
    }
}
