package com.bridato.lcc.util;

import com.bridato.lcc.LCCException;
import com.bridato.rest.RESTException;

/**
 * Turns the REST layer's exception into the library's LCCException, keeping status, headers,
 * error object and body. Any other Throwable is passed on as it is.
 */
public final class ThrowableMapper {
    private ThrowableMapper() {
    }

    public static Throwable map(Throwable t) {
        if (t instanceof RESTException) {
            RESTException e = (RESTException) t;
            return new LCCException(e.getStatusCode(), e.getHeaders(), e.getObject(), e.getInputStream(),
                    e.getCause());
        }
        return t;
    }
}
