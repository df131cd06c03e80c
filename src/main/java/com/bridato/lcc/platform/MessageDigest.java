package com.bridato.lcc.platform;

/**
 * A running hash (SHA-256, MD5, ...) of the platform.
 */
public interface MessageDigest {
    void update(byte[] buffer, int offset, int length);

    byte[] digest();

    void reset();
}
