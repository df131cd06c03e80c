/*
 * Builds a Signature from a string. It has no @Singleton scope, so an injector may create a new
 * instance for each request.
 */
package com.minonia.mockable.com.real.realtimes;

import com.altarel.realtimes.Signature;

import javax.inject.Inject;

public class SignatureFactory {
    @Inject
    public SignatureFactory() {
    }

    public static Signature createSignature(String s) {
        return new Signature(s);
    }
}
