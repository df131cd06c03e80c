package com.bridato.syncdrive.android.model.util.cipher;

import android.util.Base64;

import com.torsavio.syncml.sdk.utils.Encryption;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the values the app keeps in its preferences (tokens, the user's credentials) with a
 * {@link PasswordCipher} under the app's key. An encrypted value is "salt:iv:cipher text", each
 * part Base64 without line breaks; a fresh salt is taken for every value.
 */
public class DataEncryption implements Encryption {

    private static final String SEPARATOR = ":";

    private final String password;

    public DataEncryption(String password) {
        this.password = password;
    }

    /**
     * Whether the value has the form this class writes (three Base64 parts).
     */
    public static boolean isEncryptedFormat(String value) {
        if (value == null) {
            return false;
        }
        String[] parts = value.split(SEPARATOR, -1);
        if (parts.length != 3) {
            return false;
        }
        try {
            for (String part : parts) {
                if (part.isEmpty() || Base64.decode(part, Base64.NO_WRAP).length == 0) {
                    return false;
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * @return the encrypted value, or null for a null value or when encryption fails
     */
    @Override
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] salt = PasswordCipher.generateSalt();
            PasswordCipher.Encoder encoder = new PasswordCipher.Encoder(password, salt);
            byte[] cipherText = encoder.process(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(salt, Base64.NO_WRAP) + SEPARATOR
                    + Base64.encodeToString(encoder.getIv(), Base64.NO_WRAP) + SEPARATOR
                    + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the plain value, or null when the value is not in the encrypted form or does not
     *         decrypt under this key
     */
    @Override
    public String decrypt(String value) {
        if (!isEncryptedFormat(value)) {
            return null;
        }
        String[] parts = value.split(SEPARATOR, -1);
        try {
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
            PasswordCipher.Decoder decoder = new PasswordCipher.Decoder(password, salt, iv);
            return new String(decoder.process(cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
