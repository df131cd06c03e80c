/*
 * Empties, by reflection, the static sCached array of the platform android.text.TextLine class,
 * setting each slot to null so the objects it held are no longer reachable through it.
 */
package com.bridato.syncdrive.android.model.util;

import java.lang.reflect.Field;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoriesUtils {
    @Inject
    MemoriesUtils() {
    }

    public static void clearTextLineCache() {
        try {
            // Every failure is swallowed, including a missing class or field on this platform
            // release, so the call then does nothing.
            Class<?> clazz = Class.forName("android.text.TextLine");
            try {
                Field field = clazz.getDeclaredField("sCached");
                if (field != null) {
                    field.setAccessible(true);
                    if (field.getType().isArray()) {
                        Object[] objects = (Object[]) field.get(null);
                        if (objects != null) {
                            for (int i = 0; i < objects.length; i++) {
                                objects[i] = null;
                            }
                        }
                    }
                }
            } catch (IllegalAccessException illegalAccessException) {
            } catch (IllegalArgumentException illegalArgumentException) {
            } catch (NoSuchFieldException noSuchFieldException) {
            }
        } catch (Exception e) {
        }
    }
}
