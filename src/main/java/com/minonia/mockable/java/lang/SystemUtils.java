/*
 * Returns the wall-clock time from System.currentTimeMillis, in milliseconds since the epoch.
 */
package com.minonia.mockable.java.lang;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SystemUtils {
    @Inject
    public SystemUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
