/*
 * Maps a path string to the hex MD5 digest of the path's bytes, not of the file contents, and
 * keeps up to 1200 results in a cache. getHash reads and fills the cache, computeHash recomputes
 * without touching it, and clearCache empties it. If MD5 is unavailable, the path's
 * String.hashCode in decimal is used instead. The public methods are synchronized because the
 * digest and hex builder are shared mutable state.
 */
package com.bridato.syncdrive.android.model.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileContentMapper {

    protected MessageDigest digest;
    private StringBuilder hexBuilder;
    private LinkedHashMap<String, String> cache;

    @Inject
    public FileContentMapper() {
        hexBuilder = new StringBuilder();
        cache = new LinkedHashMap<String, String>() {

            private static final long serialVersionUID = 1501794689411046599L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                // The map keeps insertion order and get does not reorder it. Once a put pushes the
                // size to 1201, the oldest inserted entry is dropped, so eviction is
                // first-in-first-out rather than least-recently-used.
                return 1200 < size();
            }
        };
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public final synchronized String getHash(String filePath) {
        String hash = cache.get(filePath);
        if (hash == null) {
            if (digest != null) {
                digest.reset();
                // getBytes uses the platform default charset, so the hash of a non-ASCII path
                // depends on that charset.
                digest.update(filePath.getBytes());
                hash = toHex(digest.digest());
                putCache(filePath, hash);
            } else {
                // fall back to default hash code.
                hash = String.valueOf(filePath.hashCode());
                putCache(filePath, hash);
            }
        }
        return hash;
    }

    public final synchronized String computeHash(String filePath) {
        String hash = null;
        if (digest != null) {
            digest.reset();
            digest.update(filePath.getBytes());
            hash = toHex(digest.digest());
        } else {
            // fall back to default hash code.
            hash = String.valueOf(filePath.hashCode());
        }
        return hash;
    }

    private String putCache(String filePath, String hash) {
        return cache.put(filePath, hash);
    }

    private String toHex(byte[] md5Bytes) {
        hexBuilder.setLength(0);
        for (int i = 0; i < md5Bytes.length; i++) {
            // The & 0xFF mask turns the signed byte into 0..255. For example, -1 gives "ff" and 10
            // gives "a", which is padded to "0a", so 16 digest bytes always give 32 hex
            // characters.
            String h = Integer.toHexString(md5Bytes[i] & 0xFF);
            if (1 == h.length()) {
                hexBuilder.append('0');
            }
            hexBuilder.append(h);
        }
        String md5 = hexBuilder.toString();
        hexBuilder.setLength(0);
        return md5;
    }

    public final synchronized void clearCache() {
        hexBuilder.setLength(0);
        hexBuilder.trimToSize();
        cache.clear();
    }
}
