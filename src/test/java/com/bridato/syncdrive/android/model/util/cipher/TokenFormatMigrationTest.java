package com.bridato.syncdrive.android.model.util.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start's token migration over the app's DataEncryption: a token already in the encrypted
 * form stays and still decrypts; one in the old form, which this platform's old cipher can't read,
 * is dropped; an empty one and other keys are left alone.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenFormatMigrationTest {

    @Test
    public void oldTokensGoEncryptedOnesStay() {
        DataEncryption encryption = new DataEncryption("DATA_ENCRYPTION_KEY_PLACEHOLDER");
        String encrypted = encryption.encrypt("refresh-token-1");
        assertNotEquals("refresh-token-1", encrypted);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tokens", Context.MODE_PRIVATE);
        prefs.edit().putString("context_token", encrypted).putString("short_lived_token", "b2xkIHRva2Vu")
                .putString("user_name", "").putString("other", "kept").commit();

        new TokenFormatMigrationFactory(() -> encryption)
                .create(prefs, new String[] {"context_token", "short_lived_token", "user_name"}).migrate();

        assertEquals(encrypted, prefs.getString("context_token", null));
        assertEquals("refresh-token-1", encryption.decrypt(prefs.getString("context_token", null)));
        assertFalse(prefs.contains("short_lived_token"));
        assertEquals("", prefs.getString("user_name", null));
        assertEquals("kept", prefs.getString("other", null));
        // a value this key did not encrypt does not decrypt
        assertNull(new DataEncryption("another key").decrypt(encrypted));
    }
}
