/*
 * Wraps a stream and feeds every byte that comes through read or skip into two digests of the same
 * algorithm. One digest covers the whole stream and the other covers the current block, which is
 * replaced by a fresh digest when its checksum is taken or reset. Both are updated in the same
 * read call, so they always agree on which bytes were seen.
 */
package com.bridato.lcc.io;

import com.bridato.http.Hex;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes what is read through it: the whole stream (getChecksum, or getPartialChecksum for the
 * bytes so far) and the current block since resetBlockChecksum (getBlockChecksum), as lower-case
 * hex. Skipped bytes are read and hashed too, so the checksum always covers the stream from its
 * start.
 */
public class ChecksumInputStream extends FilterInputStream {
    private final Platform platform;
    private final String algorithm;
    private final java.security.MessageDigest whole;
    private MessageDigest block;

    public ChecksumInputStream(InputStream in, Platform platform, String algorithm) {
        super(in);
        this.platform = platform;
        this.algorithm = algorithm;
        try {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException, so a bad
            // name fails at construction rather than at the first read.
            this.whole = java.security.MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        this.block = platform.getMessageDigest(algorithm);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            // The single byte goes into a one-element array so both digests take the same
            // update(byte[], int, int) call; the end-of-stream -1 is never hashed.
            byte[] one = { (byte) b };
            whole.update(one, 0, 1);
            block.update(one, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only bytes actually delivered are hashed; a result of -1 or 0 leaves both digests as
        // they were.
        if (n > 0) {
            whole.update(b, off, n);
            block.update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        while (done < n) {
            // Going through this class's own read hashes the skipped bytes. For example,
            // skip(20000) reads 8192, then 8192, then 3616 bytes. An earlier end of stream stops
            // the loop and returns the smaller count, and n of 0 or less returns 0.
            int read = read(buf, 0, (int) Math.min(buf.length, n - done));
            if (read <= 0) {
                break;
            }
            done += read;
        }
        return done;
    }

    @Override
    public boolean markSupported() {
        // Without mark support, callers cannot rewind, which would feed the same bytes into the
        // digests twice.
        return false;
    }

    public final String getChecksum() {
        // MessageDigest.digest() resets the digest, so a second call covers only the bytes read
        // after the first.
        return Hex.encode(whole.digest(), false);
    }

    public final String getPartialChecksum() {
        try {
            // Hashing a clone leaves the running digest untouched; a provider whose digest cannot
            // be cloned gives an IllegalStateException.
            return Hex.encode(((java.security.MessageDigest) whole.clone()).digest(), false);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public final String getBlockChecksum() {
        String checksum = Hex.encode(block.digest(), false);
        // A fresh digest makes the next block start with no bytes.
        block = platform.getMessageDigest(algorithm);
        return checksum;
    }

    public final void resetBlockChecksum() {
        block = platform.getMessageDigest(algorithm);
    }
}
