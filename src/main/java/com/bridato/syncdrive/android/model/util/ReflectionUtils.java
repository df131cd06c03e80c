/*
 * Builds an object through the constructor whose declared parameter types match constrParams,
 * passing constrArgs in the same order.
 */
package com.bridato.syncdrive.android.model.util;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReflectionUtils {

    @Inject
    public ReflectionUtils() {
    }

    public static Object newInstance(Class clazz, Class[] constrParams, Object[] constrArgs)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException,
                    InstantiationException {
        // getDeclaredConstructor also finds constructors that are not public, but newInstance
        // still throws IllegalAccessException for inaccessible ones.
        return clazz.getDeclaredConstructor(constrParams).newInstance(constrArgs);
    }
}
