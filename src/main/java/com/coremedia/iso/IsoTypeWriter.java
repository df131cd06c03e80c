package com.coremedia.iso;

import java.nio.ByteBuffer;

/**
 * Provides a set of methods to write data from a
 * byte[] according to the types specified in ISO 14496 Part 12,
 * 8.25 Basic Box data structures.
 */
public final class IsoTypeWriter {

    /**
     * Write a <code>long</code> in an 8 Byte wide slot
     * into an output stream. <code>long</code>s are used
     * for <code>uint64</code> type values.
     *
     * @param bb memory to write to
     * @param u  <code>uint64</code> written as <code>long</code>.
     */
    public static void writeUInt64(ByteBuffer bb, long u) {
        // The assert is checked only when assertions are enabled; otherwise a negative value is
        // written as its raw 8 bytes.
        assert u >= 0 : "The given long is negative";
        bb.putLong(u);
    }

    /**
     * Write a <code>long</code> in an 4 Byte wide slot
     * into an output stream. <code>long</code>s are used
     * for <code>uint32</code> type values.
     *
     * @param bb memory to write into.
     * @param u  <code>uint32</code> written as <code>long</code>.
     */
    public static void writeUInt32(ByteBuffer bb, long u) {
        // putInt keeps the low 32 bits, so 4294967295 is written as FF FF FF FF.
        assert u >= 0 && u <= 65536L * 65536L : "The given long is not in the range of uint32 (" + u + ")";
        bb.putInt((int) u);

    }

    /**
     * Writes a given <code>int</code> as 3 Byte.
     *
     * @param bb memory to write.
     * @param u  <code>int</code> to be written as 3 byte <code>uint</code>.
     */
    public static void writeUInt24(ByteBuffer bb, int u) {
        // Bits above 24 are dropped without error: 0x01020304 is written as 02 03 04.
        u = u & 0xffffff;
        writeUInt16(bb, u >> 8);
        writeUInt8(bb, u);

    }

    /**
     * Writes a given <code>int</code> as 2 Byte.
     *
     * @param bb memory to write into.
     * @param u  <code>int</code> to be written as 2 byte <code>uint</code>.
     */
    public static void writeUInt16(ByteBuffer bb, int u) {
        // Big-endian, high byte first: 0x1234 is written as 12 34.
        u = u & 0xffff;
        writeUInt8(bb, u >> 8);
        writeUInt8(bb, u & 0xff);

    }

    /**
     * Writes a given <code>int</code> as 1 Byte.
     *
     * @param bb memory to write into.
     * @param u  <code>int</code> to be written as 1 byte <code>uint</code>.
     */
    public static void writeUInt8(ByteBuffer bb, int u) {
        bb.put((byte) (u & 0xff));

    }

    /**
     * Writes a two's complement 16.16 fixed point float to the output stream.
     *
     * @param bb    the memory to write into
     * @param value number to be written to the output stream
     */
    public static void writeFixedPoint1616(ByteBuffer bb, double value) {
        int result;
        // The cast truncates toward zero and saturates at the int range. 1.5 gives 98304, written
        // as 00 01 80 00.
        result = (int) (value * 65536);
        bb.put((byte) ((result & 0xff000000) >> 24));
        bb.put((byte) ((result & 0xff0000) >> 16));
        bb.put((byte) ((result & 0xff00) >> 8));
        bb.put((byte) (result & 0xff));
    }

    /**
     * Writes a two's complement 2.30 fixed point float to the output stream.
     *
     * @param bb    the memory to write to
     * @param value number to be written to the output stream
     */
    public static void writeFixedPoint230(ByteBuffer bb, double value) {
        int result;
        // 1.0 gives 0x40000000, written as 40 00 00 00.
        result = (int) (value * 1073741824);
        bb.put((byte) ((result & 0xff000000) >> 24));
        bb.put((byte) ((result & 0xff0000) >> 16));
        bb.put((byte) ((result & 0xff00) >> 8));
        bb.put((byte) (result & 0xff));
    }

    /**
     * Writes a two's complement 8.8 fixed point float to the output stream.
     *
     * @param bb    the memory to write to
     * @param value number to be written
     */
    public static void writeFixedPoint88(ByteBuffer bb, double value) {
        short result = 0;
        // The double first narrows to int, then keeps its low 16 bits. 1.5 gives 384, written as
        // 01 80.
        result = (short) (value * 256);
        bb.put((byte) ((result & 0xff00) >> 8));
        bb.put((byte) (result & 0xff));

    }

    public static void writeIso639(ByteBuffer bb, String language) {
        // getBytes uses the platform default charset, so this counts encoded bytes, not
        // characters.
        if (language.getBytes().length != 3) {
            throw new IllegalArgumentException("\"" + language + "\" language string isn\'t exactly 3 characters long!");

        }
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            // Inverse of readIso639: each byte minus 0x60 fills 5 bits, first letter highest, so
            // "eng" gives 5575.
            bits += (language.getBytes()[i] - 0x60) << (2 - i) * 5;
        }
        writeUInt16(bb, bits);
    }


    // The forms the served isoparser's boxes call.
    public static void writeUInt32BE(ByteBuffer bb, long u) {
        writeUInt16BE(bb, (int) u & 0xffff);
        writeUInt16BE(bb, (int) (u >> 16) & 0xffff);
    }

    public static void writeUInt16BE(ByteBuffer bb, int u) {
        writeUInt8(bb, u & 0xff);
        writeUInt8(bb, u >> 8);
    }

    public static void writeUInt48(ByteBuffer bb, long u) {
        writeUInt16(bb, (int) (u >> 32) & 0xffff);
        writeUInt32(bb, u & 0xffffffffL);
    }

    public static void writeFixedPoint0230(ByteBuffer bb, double value) {
        writeFixedPoint230(bb, value);
    }

    public static void writeUtf8String(ByteBuffer bb, String string) {
        bb.put(Utf8.convert(string));
    }

    public static void writeZeroTermUtf8String(ByteBuffer bb, String string) {
        writeUtf8String(bb, string);
        writeUInt8(bb, 0);
    }
}
