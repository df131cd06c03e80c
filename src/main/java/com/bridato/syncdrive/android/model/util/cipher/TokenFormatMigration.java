/*
 * Rewrites stored tokens from an older format into DataEncryption's format. For each given
 * preference key, a non-empty value that DataEncryption.isEncryptedFormat rejects is
 * Base64-decoded, decrypted with a CryptoCipher seeded from keyBytes, and re-encrypted. If the
 * cipher cannot be built, those values are removed instead. Values that are absent, empty or
 * already accepted by isEncryptedFormat are never touched.
 */
package com.bridato.syncdrive.android.model.util.cipher;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;

@AutoFactory
public class TokenFormatMigration {

	/**
	 * The seed bytes handed to CryptoCipher, converted with the platform default charset.
	 */
	public static final byte[] keyBytes = "<key-seed>".getBytes();

	private final DataEncryption dataEncryption;

	private final SharedPreferences preferences;

	private final String[] keys;

	public TokenFormatMigration(@Provided DataEncryption dataEncryption, @NonNull SharedPreferences preferences, @NonNull String... keys) {
		this.dataEncryption = dataEncryption;
		this.preferences = preferences;
		this.keys = keys;
	}

	public final void migrate() {
		CryptoCipher cryptoCipher = createCipher();
        // createCipher returns null instead of throwing on any construction failure, and a null
        // cipher selects this removal branch.
        if (cryptoCipher == null) {
            // cryptoCipher null, it's not possible to migrate tokens => they should be invalidated
            final SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) {
                String data = preferences.getString(key, null);
                boolean isValueAvailable = !TextUtils.isEmpty(data);
                // checking if token is in old format
                boolean isOldFormat = isValueAvailable && !DataEncryption.isEncryptedFormat(data);
                if (isOldFormat) {
                    editor.remove(key);
                }
            }
            // All removals go into one editor and are committed together; apply writes to disk
            // asynchronously.
            editor.apply();
        } else {
            final SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) {
                String data = preferences.getString(key, null);
                boolean isValueAvailable = !TextUtils.isEmpty(data);
                //check if token is in old format
                boolean isOldFormat = isValueAvailable && !DataEncryption.isEncryptedFormat(data);
                if (isOldFormat) {
                    // decryptValue returns null when decoding or decryption fails, and that null
                    // is then what encrypt receives.
                    String decrypted = isValueAvailable ? decryptValue(cryptoCipher, data) : null;
                    String encrypted = dataEncryption.encrypt(decrypted);
                    editor.putString(key, encrypted);
                }
            }
            editor.apply();
        }
    }

    @Nullable
    private static String decryptValue(@NonNull CryptoCipher encoder, @NonNull String value) {
        String decrypted = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below turns that into a null result.
            byte[] valueBytes = Base64.decode(value.getBytes(), Base64.NO_WRAP);
            byte[] decryptedBytes = encoder.process(valueBytes);
            // The decrypted bytes are turned into a String with the platform default charset.
            decrypted = new String(decryptedBytes);
        } catch (Exception ignore) {
        }
        return decrypted;
    }

    @Nullable
    private static CryptoCipher createCipher() {
        CryptoCipher encoder = null;
        try {
            encoder = new CryptoCipher(keyBytes);
        } catch (Exception ignore) {
        }
        return encoder;
    }

}
