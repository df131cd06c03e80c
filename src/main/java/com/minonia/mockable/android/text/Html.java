/*
 * An empty injectable singleton with no state or methods.
 */
package com.minonia.mockable.android.text;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Html {
    @Inject
    public Html() {
    }
}
