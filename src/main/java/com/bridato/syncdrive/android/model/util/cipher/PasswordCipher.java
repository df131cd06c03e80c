package com.bridato.syncdrive.android.model.util.cipher;

import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cryptographic cipher utility for encrypting and decrypting values with a specified password.
 * This utility is based on the AES-CBC algorithm with PBKDF2 for deriving an AES
 * key using a password+salt as a pseudo-random function.
 */

public final class PasswordCipher {

    /**
     * Static helpers and nested classes only.
     */
    private PasswordCipher() {
    }

    /**
     * Generates a new random 20-byte salt value for encryption.
     */
    public static byte[] generateSalt() {
        SecureRandom random = new SecureRandom();
        // Each call returns fresh random bytes, so the salt must be stored with the ciphertext.
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * {@link com.torsavio.android.utils.Cipher.Decoder} assuming an AES cipher for decrypting
     */
    public static class Decoder implements com.torsavio.android.utils.Cipher.Decoder {

        private final Cipher cipher;

        /**
         * Needs the same password, salt and IV the Encoder used. A mismatch usually fails in
         * process with a padding exception rather than returning garbage.
         */
        public Decoder(String password, byte[] salt, byte[] iv) throws Exception {
            // 1000 PBKDF2 iterations and 256 bits give a 32-byte AES-256 key. The Encoder must use
            // identical values.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            this.cipher = cipher;
        }

        @Override
        public final byte[] process(byte[] encrypted) throws Exception {
            // Example: PKCS5 padding means 20 plaintext bytes encrypt to 32. Input that is not a
            // multiple of 16 bytes fails.
            return cipher.doFinal(encrypted);
        }
    }

    /**
     * {@link com.torsavio.android.utils.Cipher.Encoder} assuming an AES cipher for encrypting
     */
    public static class Encoder implements com.torsavio.android.utils.Cipher.Encoder {

        private final Cipher cipher;

        public Encoder(String password, byte[] salt) throws Exception {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey tmp = factory.generateSecret(spec);
            SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is given, so the provider picks one. Callers must read it with getIv and keep
            // it for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            this.cipher = cipher;
        }

        @Override
        public final byte[] process(byte[] plaintext) throws Exception {
            // doFinal resets the cipher to its initial state, so every call on one Encoder reuses
            // the IV chosen at construction.
            return cipher.doFinal(plaintext);
        }

        public final byte[] getIv() throws InvalidParameterSpecException {
            return cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        }

    }
}
