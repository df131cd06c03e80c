package com.torsavio.android.utils;

/**
 * A byte transformation in one direction: an encoder turns plain bytes into cipher bytes, a
 * decoder turns them back.
 */
public interface Cipher {

    byte[] process(byte[] input) throws Exception;

    interface Encoder extends Cipher {
    }

    interface Decoder extends Cipher {
    }
}
