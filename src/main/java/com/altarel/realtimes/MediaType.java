/*
 * Lists the two media kinds, each convertible to a proxy through toProxy.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.MediaTypeProxy;

public enum MediaType {
    PHOTO,
    VIDEO;

    final MediaTypeProxy toProxy() {
        return new MediaTypeProxy(this);
    }
}
