package com.altarel.realtimes.sdksupport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The player's licence check: a host key (a 128-byte signature followed by its payload) is
 * refused, since it can't be verified against the bundled public key.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyValidatorTest {

    @Test
    public void refusesTheHostsKey() {
        byte[] signature = new byte[128];
        Arrays.fill(signature, (byte) 7);
        byte[] payload = "{id:host-app,v:1,e:123199}".getBytes();
        byte[] certificate = new byte[signature.length + payload.length];
        System.arraycopy(signature, 0, certificate, 0, signature.length);
        System.arraycopy(payload, 0, certificate, signature.length, payload.length);

        KeyValidator validator = new KeyValidator(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(certificate, Base64.DEFAULT));

        assertFalse(validator.isValid());
        // the payload is read only once the signature verifies
        assertNull(validator.getKeyId());
    }
}
