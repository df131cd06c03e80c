package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Signature proxy class.
 */
public class SignatureProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param bytes signature bytes
	 */
	public SignatureProxy(byte[] bytes) {
		// Keeps the caller's array without copying it. getBytes returns that same array, so
		// changes made to it show up here.
		mBytes = bytes;
	}
	
	/**
	 * Gets the signature bytes.
	 * @return signature bytes
	 */
	public byte[] getBytes() {
		return mBytes;
	}

	/////////////////////////////////////////////////////////////////////////////
	// SignatureProxy - serialization
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input) 
		throws IOException, ClassNotFoundException {

		// serial form version
		input.readInt();
		
		// The version is skipped. Form 1 holds only the signature bytes.
		readFields(input);
	}
	
	/**
	 * Custom read for fields.
	 * @param input input stream
	 */
	private void readFields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// The stored null marker reads back as null.
		mBytes = StreamCodec.readNullableByteArray(input);
	}
	
	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {
		
		// save out the latest serial form
		output.writeInt(1);
		
		writeFields(output);
	}
	
	/**
	 * Custom write for fields.
	 * @param output output stream
	 */
	private void writeFields(ObjectOutputStream output)
		throws IOException {

		// A null array is written as the StreamCodec marker, not as a null object.
		StreamCodec.writeNullableByteArray(output, mBytes);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// SignatureProxy - properties
	/////////////////////////////////////////////////////////////////////////////

	/** signature bytes */
	private byte[] mBytes = null;
}
