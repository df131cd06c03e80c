package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Proxy class for RealTimesFilter enumeration.
 */
public class RealTimesFilterProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param value initial value
	 */
	public RealTimesFilterProxy(RealTimesFilter value) {
		mValue = value;
	}
	
	/**
	 * Gets the current value.
	 * @return current value
	 */
	public RealTimesFilter getValue() {
		return mValue;
	}
	
	/**
	 * Converts current value to serial name.
	 * @return serial name
	 */
	public String toSerialName() {
		// This enum does not override toString, so the stored form is the constant name. Renaming
		// a constant changes what is stored.
		return (mValue == null) ? null : mValue.toString();
	}
	
	/**
	 * Converts serial name to value.
	 * @param serialName serial name
	 * @return enumerated value
	 */
	static RealTimesFilter fromSerialName(String serialName) {
		// Any name not listed here reads back as ORIGINAL, including "ORIGINAL" itself. A new
		// constant needs a branch here, or it turns into ORIGINAL on read.
		if (serialName == null) {
			return null;
		}
		return serialName.equals("AVANTGARDE") ? RealTimesFilter.AVANTGARDE :
			serialName.equals("AZURE") ? RealTimesFilter.AZURE :
			serialName.equals("BLACK_AND_WHITE") ? RealTimesFilter.BLACK_AND_WHITE :
			serialName.equals("NIGHT_FALL") ? RealTimesFilter.NIGHT_FALL :
			serialName.equals("POSTER") ? RealTimesFilter.POSTER :
			serialName.equals("SEPIA") ? RealTimesFilter.SEPIA :
			serialName.equals("SURREAL") ? RealTimesFilter.SURREAL :
			serialName.equals("VIBRANT") ? RealTimesFilter.VIBRANT :
			RealTimesFilter.ORIGINAL;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// RealTimesFilterProxy - serialization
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
	// RealTimesFilterProxy - properties
	////////////////////////////////////////////////////////////////////////////

	/** value */
	private RealTimesFilter mValue = null;
	
	////////////////////////////////////////////////////////////////////////////
	// RealTimesFilterProxy - enum
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Enumerated RealTimes filter.
	 */
	public enum RealTimesFilter { 
		/**
		 * Values are stored by name, not ordinal, so reordering these constants leaves saved data
		 * readable.
		 */
		ORIGINAL,
		SEPIA,
		SURREAL,
		BLACK_AND_WHITE,
		NIGHT_FALL,
		VIBRANT,
		POSTER,
		AVANTGARDE,
		AZURE
	}
}
