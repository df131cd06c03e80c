/*
 * Forwards to java.lang.Math.ceil, which rounds up to a whole-number double; for example 2.1
 * becomes 3.0.
 */
package com.minonia.mockable.java.lang;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Math {
    @Inject
    public Math() {
    }

    public static double ceil(double x) {
        return java.lang.Math.ceil(x);
    }
}
