package com.altarel.realtimes;

import android.util.Log;

import com.altarel.realtimes.io.StreamCodec;
import com.altarel.realtimes.sdksupport.SignatureProxy;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An 8-byte signature that can be compared to other signatures by Hamming distance.
 */
public class Signature implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mCompactString;
    private byte[] mBytes;
    private boolean mIsDummySignature;

    // Public methods and constructor

    /**
     * Constructs {@link Signature} object from the {@link SignatureProxy}
     */
    public static Signature fromProxy(SignatureProxy proxy) {
        return proxy == null ? null : new Signature(proxy.getBytes());
    }

    /**
     * Constructs {@link Signature} object from 8 bytes.
     */
    public Signature(byte[] bytes) {
        this(bytes, false);
    }

    Signature(byte[] bytes, boolean isDummySignature) {
        // Exactly 8 bytes are required. The array is stored as given, so later changes to the
        // caller's array change this signature.
        if (bytes == null || (bytes.length != 8)) {
            throw new IllegalArgumentException();
        }
        mBytes = bytes;
        mIsDummySignature = isDummySignature;
    }

    /**
     * Constructs {@link Signature} object from Base64-encoded string.
     */
    public Signature(String compactString) {
        // Twelve Base64 characters hold up to 9 bytes, while 8 bytes encode as 11 characters plus
        // one pad. normalizeBytes brings the result to 8.
        if (compactString == null || compactString.length() != 12) {
            throw new IllegalArgumentException("Empty or invalid input");
        }
        // Kept as given unless normalizeBytes replaces it with a re-encoding.
        mCompactString = compactString; // assuming the compact string is valid
        try {
            // attempt decoding using URL-Safe Base64
            mBytes = StreamCodec.decodeUrlSafeBase64(compactString);
        } catch (IllegalArgumentException ex) {
            // bad characters were present, attempting decoding using standard Base64
            mBytes = StreamCodec.decodeBase64(compactString);
        }
        normalizeBytes();
        mIsDummySignature = false;
    }

    /**
     * Returns the Base64 representation of the signature value.
     *
     * @return
     */
    public String getCompactString() {
        // Encoded lazily, because signatures built from bytes start without a string.
        if (mCompactString == null) {
            mCompactString = StreamCodec.encodeUrlSafeBase64(mBytes);
        }
        return mCompactString;
    }

    /**
     * Compares the {@link Signature} with another signature and determines
     * whether or not they are similar, returns true if and only if the Hamming
     * distance of the signatures is below a duration-dependent threshold
     *
     * @param otherSignature The signature to check against this signatures
     * @param duration The duration used to adjust the threshold
     * @return Boolean indicating whether the signatures matches
     */
    public boolean isMatch(Signature otherSignature, long duration) {
        boolean result = false;
        if (otherSignature instanceof Signature) {
            // A dummy or all-zero signature never matches anything, not even another of its kind.
            if (otherSignature.mIsDummySignature || mIsDummySignature
                    || isAllZero(mBytes) || isAllZero(otherSignature.mBytes)) {
                Log.d("RP-VideoCuration", "One of signatures is default or dummy!!!");

            } else {
                // The distance must be strictly below the threshold. For example, a 5000 ms
                // duration allows up to 27 differing bits.
                int threshold = thresholdFor(duration);
                result =
                        hammingDistance(this.mBytes, otherSignature.mBytes) < threshold ? true
                                : false;
            }
        }

        return result;
    }

    private boolean isAllZero(byte[] bytes) {
        boolean result = true;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Overrides Object's hashCode method.
     *
     * @return hashCode of Signature
     */
    @Override
    public int hashCode() {
        // Uses only the bytes, matching equals. The dummy flag affects neither equals nor
        // hashCode.
        final int prime = 31;
        int result = 1;
        result = prime + Arrays.hashCode(mBytes);
        return result;
    }

    /**
     * Compares the {@link Signature} with another signature and determines
     * whether or not they are equal
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        } else if (!(obj instanceof Signature)) {
            result = false;
        } else {
            Signature other = (Signature) obj;
            result = Arrays.equals(mBytes, other.mBytes);
        }
        return result;
    }

    /**
     * Returns the String representation of signature.
     *
     * @return String representation of signature
     */
    @Override
    public String toString() {
        String result = null;
        if (mBytes == null) {
            result = null;
        } else {
            StringBuilder sb = new StringBuilder();
            for (byte b : mBytes) {
                // Each byte becomes 8 zero-padded binary digits, 64 in all. The & 0xFF mask stops
                // negative bytes from sign-extending, so byte -1 prints as 11111111.
                sb.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
            }
            result = sb.toString();
        }
        return result;
    }

    // Private methods and fields

    private int thresholdFor(long duration) {
        // Shorter clips get looser thresholds: 28 below 7 s, 17 below 40 s, and 13 from 40 s up.
        int threshold = 13;
        if (duration < 7000) {
            threshold = 28;
        } else if (duration < 40000) {
            threshold = 17;
        }
        return threshold;
    }

    // Static methods

    private static int hammingDistance(byte[] this_, byte[] other) {
        long this_long = 0L;
        long other_long = 0L;
        for (int i = 0; i < 8; i++) {
            // Packs the bytes big-endian into a long, and the mask avoids sign extension. The
            // distance ranges from 0 to 64.
            this_long |= ((long) this_[i] & 0xff) << (56 - (8 * i));
            other_long |= ((long) other[i] & 0xff) << (56 - (8 * i));
        }
        long x = this_long ^ other_long;
        return Long.bitCount(x);
    }

    private void normalizeBytes() {
        if (mBytes.length != 8) {
            // Arrays.copyOf truncates extra bytes or pads with zeros. The compact string is
            // re-encoded so it matches the stored bytes.
            mBytes = Arrays.copyOf(mBytes, 8);
            mCompactString = StreamCodec.encodeUrlSafeBase64(mBytes);
        }
    }

    // Converting

    SignatureProxy toProxy() {
        return new SignatureProxy(mBytes);
    }
}
