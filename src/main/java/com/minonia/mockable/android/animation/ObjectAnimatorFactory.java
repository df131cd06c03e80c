/*
 * Injectable singleton with no state or methods beyond its constructor.
 */
package com.minonia.mockable.android.animation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectAnimatorFactory {
    @Inject
    public ObjectAnimatorFactory() {
    }
}
