/*
 * Static decoders for the basic box field types: unsigned integers, signed fixed-point numbers,
 * packed ISO 639 language codes, four-character codes and UTF-8 strings. Each call consumes its
 * bytes from the buffer's current position and throws the buffer's underflow exception if too few
 * remain. Most multi-byte readers are big-endian and built on unsignedByte; readUInt32BE and
 * readUInt16BE instead treat the first byte as the lowest.
 */
package com.coremedia.iso;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Provides a set of methods to retrieve data from a
 * byte[] according to the types specified in ISO 14496 Part 12,
 * 8.25 Basic Box data structures.
 */
public final class IsoTypeReader {
    public static long readUInt32(ByteBuffer bb) {
        final long result = bb.getInt();
        // getInt is signed, so adding 2^32 restores the unsigned value: bytes FF FF FF FF give -1
        // + 4294967296 = 4294967295.
        return result < 0 ? result + 65536L *65536L: result;
    }

    public static int readUInt24(ByteBuffer bb) {
        int result = 0;
        // Bytes 01 02 03 give (0x0102 << 8) + 3 = 66051.
        result += (readUInt16(bb) << 8);
        result += unsignedByte(bb.get());
        return result;

    }

    public static int readUInt16(ByteBuffer bb) {
        int result = 0;
        result += unsignedByte(bb.get()) << 8;
        result += unsignedByte(bb.get());
        return result;
    }

    public static int readUInt8(ByteBuffer bb) {
        return unsignedByte(bb.get());
    }

    private static int unsignedByte(byte bb) {
        // Maps a signed byte to 0..255, so -1 becomes 255.
        return bb < 0 ? 256 + bb : bb;
    }

    public static String readString(ByteBuffer bb, int numOfByte) {
        byte[] buf = new byte[numOfByte];
        // Exactly numOfByte bytes are consumed, including any zero bytes inside them.
        bb.get(buf);
        return Utf8.convert(buf);
    }

    public static long readUInt64(ByteBuffer bb) {
        long result = 0;
        // A high word with its top bit set turns the shifted long negative, so only values below
        // 2^63 are returned.
        result += (readUInt32(bb) << 32L);
        if (result < 0) {
            throw new RuntimeException("I don't know how to deal with UInt64! long is not sufficient and I don't want to use BigInt");

        }
        result += readUInt32(bb);
        return result;
    }

    public static double readFixedPoint1616(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);

        int result = 0;
        // The four bytes form a signed big-endian int read as 16.16: 00 01 80 00 is 98304, and
        // 98304 / 65536 = 1.5.
        result += (bytes[0] << 24) & 0xff000000 | (bytes[1] << 16) & 0xff0000 | (bytes[2] << 8) & 0xff00;
        result |= (bytes[3] & 0xFF);
        return result / 65536.0;
    }


    /**
     * Reads a fixed point 2.30 value.
     *
     * @param bb input buffer
     * @return the decoded fixed point number
     */
    public static double readFixedPoint230(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);

        int result = 0;
        result += (bytes[0] << 24) & 0xff000000 | (bytes[1] << 16) & 0xff0000 | (bytes[2] << 8) & 0xff00;
        result |= (bytes[3] & 0xFF);
        // Dividing by 2^30 gives 2.30 fixed point, so 40 00 00 00 decodes to 1.0.
        return result / 1073741824.0;
    }

    /**
     * Reads a two's complement fixed point 8.8 number.
     *
     * @param bb input buffer
     * @return <code>float</code> denoting the decoded fixed point number
     */
    public static float readFixedPoint88(ByteBuffer bb) {
        byte[] bytes = new byte[2];
        bb.get(bytes);

        short result = 0;
        // Assembling in a short keeps the sign: FF 80 gives -128, and -128 / 256 = -0.5.
        result += (bytes[0] << 8) & 0xff00;
        result |= (bytes[1] & 0xFF);
        return (float) result / (float) 256;
    }


    public static String readIso639(ByteBuffer bb) {
        int bits = readUInt16(bb);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Three 5-bit fields, high first, each offset by 0x60: 0x15C7 splits into 5, 14, 7,
            // giving "eng".
            int c = (bits >> (2 - i) * 5) & 0x1f;
            result.append((char) (c + 0x60));
        }

        return result.toString();
    }

    public static String readFourCC(ByteBuffer bb) {
        byte[] codeBytes = new byte[4];
        bb.get(codeBytes);
        try {
            // ISO-8859-1 maps every byte to one char, so any four bytes yield a four-char string;
            // the charset always exists, so the catch is not reached in practice.
            return new String(codeBytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    // The forms the served isoparser's boxes call.
    public static long readUInt32BE(ByteBuffer bb) {
        long b0 = readUInt8(bb), b1 = readUInt8(bb), b2 = readUInt8(bb), b3 = readUInt8(bb);
        // The first byte is least significant: 01 00 00 00 gives 1.
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public static int readUInt16BE(ByteBuffer bb) {
        int low = readUInt8(bb);
        // The first byte is the low one: 34 12 gives 0x1234.
        return (readUInt8(bb) << 8) | low;
    }

    public static int byte2int(byte b) {
        return unsignedByte(b);
    }

    /** A zero-terminated UTF-8 string. */
    public static String readString(ByteBuffer bb) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int read;
        // The terminating zero byte is consumed but not kept; without one the loop runs until the
        // buffer underflows.
        while ((read = bb.get()) != 0) {
            out.write(read);
        }
        return Utf8.convert(out.toByteArray());
    }

    public static long readUInt48(ByteBuffer bb) {
        long high = readUInt16(bb);
        // A 16-bit high part followed by a 32-bit low part, six bytes in all.
        return (high << 32) | readUInt32(bb);
    }

    /**
     * Same 2.30 decoding as readFixedPoint230.
     */
    public static double readFixedPoint0230(ByteBuffer bb) {
        return readFixedPoint230(bb);
    }

    /**
     * Same as readFourCC.
     */
    public static String read4cc(ByteBuffer bb) {
        return readFourCC(bb);
    }
}
