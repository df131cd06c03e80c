package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Proxy class for MediaType enumeration.
 */
public class MediaTypeProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param value initial value
	 */
	public MediaTypeProxy(MediaType value) {
		mValue = value;
	}
	
	/**
	 * Gets the current value.
	 * @return current value
	 */
	public MediaType getValue() {
		return mValue;
	}
	
	/**
	 * Converts current value to serial name.
	 * @return serial name
	 */
	public String toSerialName() {
		// Only PHOTO and VIDEO get a name, and these strings are the stored form.
		String serialName = null;
		
		switch (mValue) {
		case PHOTO:
			serialName = "PHOTO";
			break;
		
		case VIDEO:
			serialName = "VIDEO";
			break;
		}
		
		return serialName;
	}
	
	/**
	 * Converts serial name to value.
	 * @param serialName serial name
	 * @return enumerated value
	 */
	static MediaType fromSerialName(String serialName) {
		// Any name other than "VIDEO" reads back as PHOTO.
		return serialName.equals("VIDEO") ? MediaType.VIDEO : MediaType.PHOTO;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// MediaTypeProxy - serialization
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// serial form version
		input.readInt();
		
		// The version is skipped. Form 1 holds only the serial name.
		readValue(input);
	}
	
	/**
	 * Custom read for value.
	 * @param input input stream
	 */
	private void readValue(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		mValue = fromSerialName(StreamCodec.readNullableString(input));
	}
	
	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {

		// Form 1 is an int version followed by the serial name as a nullable string.
		output.writeInt(1);
		
		writeValue(output);
	}
	
	/**
	 * Custom write for value.
	 * @param output output stream
	 */
	private void writeValue(ObjectOutputStream output)
		throws IOException {

		StreamCodec.writeNullableString(output, toSerialName());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// MediaTypeProxy - properties
	////////////////////////////////////////////////////////////////////////////

	/** value */
	private MediaType mValue = null;
}
