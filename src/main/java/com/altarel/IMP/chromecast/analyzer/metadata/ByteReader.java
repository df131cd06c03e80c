/*
 * Decodes four bytes at offset as a big-endian signed int; FF FF 00 00 gives -65536. offset + 3
 * must be inside the array.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

public class ByteReader
{
    public static int readInt32(byte[] bytes, int offset)
    {
        return (bytes[offset] << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }
}
