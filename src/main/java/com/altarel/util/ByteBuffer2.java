package com.altarel.util;

/**
 * A running checksum over a byte stream that is uploaded in chunks: bytes are fed in order, a
 * chunk can be added or taken out at its stream offset, and the state (length and raw sum) can be
 * saved and restored to resume a transfer. {@link Rpcs1Checksum} implements it.
 */
public interface ByteBuffer2 {

    void update(byte[] b, int len);

    void update(byte[] b, int offset, int len);

    void removeChunk(byte[] b, int len, long length);

    void addChunk(byte[] b, int len, long length);

    /** Checksums any pending bytes and returns the checksum. */
    long finish();

    String getAlgorithm();

    long getChecksum();

    String getChecksumString();

    long getLength();

    long getRawChecksum();

    void setState(long length, long checksum);
}
