/*
 * An empty injectable singleton with no methods or state.
 */
package com.minonia.mockable.com.real.realtimes;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GsonFactory {
    @Inject
    public GsonFactory() {
    }

}
