/*
 * Gives null-aware read and write of strings and byte arrays on Java object streams, plus Android
 * Base64 helpers for standard and URL-safe text. A null is written as a fixed marker value (the
 * string "112", or a one-byte array holding 112), and the matching read turns that marker back
 * into null. Each read must mirror its write's order in the stream.
 */
package com.altarel.realtimes.io;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StreamCodec
{
	public static String readNullableString(ObjectInputStream input) throws IOException {

		String s = input.readUTF();

		// allow for null Strings...
		if (s != null && s.equals("112")) {
			s = null;
		}

		return s;
	}
	
	public static void writeNullableString(ObjectOutputStream output,
		String value) throws IOException {
		
		// allow for nulls...
		if (value == null) {
			output.writeUTF("112");
		}
		else {
			output.writeUTF(value);
		}
	}
	
	public static byte[] readNullableByteArray(ObjectInputStream input) throws IOException {
		
		byte[] b = null;
		try {
			// A one-element array holding the marker byte is mapped back to null below.
			b = (byte[]) input.readObject();
		} catch (ClassNotFoundException e) {}
		
		if (b != null && b.length == 1 && b[0] == 112) {
			b = null;
		}

		return b;
	}
	
	public static void writeNullableByteArray(ObjectOutputStream output,
		byte[] value) throws IOException {
		
		// allow for nulls...
		if (value == null) {
			// Null still writes an array object, so the reader always finds one to consume.
			output.writeObject(new byte[] {112});
		}
		else {
			output.writeObject(value);
		}
	}

	/**
	 * Decodes standard base 64 without line wrapping.
	 */
	public static byte[] decodeBase64(String str) throws NullPointerException {
		return Base64.decode(str, Base64.NO_WRAP);
	}
	
	/**
	 * Encodes into URL-and-Filename-safe base 64 without line wrapping.
	 */
	public static String encodeUrlSafeBase64(byte[] bytes) throws NullPointerException {
		// URL_SAFE uses '-' and '_' in place of '+' and '/'; NO_WRAP keeps the output on one line.
		return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
	}

	/**
	 * Decodes URL-and-Filename-safe base 64.
	 */
	public static byte[] decodeUrlSafeBase64(String str) throws NullPointerException {
        // The same flags as encodeUrlSafeBase64, so its output decodes back to the original bytes.
        return Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
