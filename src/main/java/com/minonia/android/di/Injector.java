/*
 * Contract for the object, here the application, that fills in another object's dependencies.
 */
package com.minonia.android.di;

public interface Injector {
    void inject(Object object);
}
