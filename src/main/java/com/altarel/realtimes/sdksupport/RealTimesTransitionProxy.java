package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Proxy class for RealTimesTransition enumeration.
 */
public class RealTimesTransitionProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param value value.
	 */
	public RealTimesTransitionProxy(RealTimesTransition value) {
		mValue = value;
	}
	
	/**
	 * Gets the value.
	 * @return value
	 */
	public RealTimesTransition getValue() {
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
	static RealTimesTransition fromSerialName(String serialName) {
		// Any name not listed here reads back as PASS_THROUGH. A new constant needs a branch here,
		// or it turns into PASS_THROUGH on read.
		return (serialName == null) ? null :
			serialName.equals("ALPHA_FADE_IN") ? RealTimesTransition.ALPHA_FADE_IN :
			serialName.equals("ALPHA_FADE_OUT") ? RealTimesTransition.ALPHA_FADE_OUT :
			serialName.equals("CUT") ? RealTimesTransition.CUT :
			serialName.equals("BLEND") ? RealTimesTransition.BLEND :
			serialName.equals("SWIPE") ? RealTimesTransition.SWIPE :
			serialName.equals("BAR_SWIPE") ? RealTimesTransition.BAR_SWIPE :
			serialName.equals("SQUARES") ? RealTimesTransition.SQUARES :
			serialName.equals("FLASH") ? RealTimesTransition.FLASH :
			serialName.equals("ACTION") ? RealTimesTransition.ACTION :
			RealTimesTransition.PASS_THROUGH;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// RealTimesTransitionProxy - serialization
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
	// RealTimesTransitionProxy - properties
	////////////////////////////////////////////////////////////////////////////
	
	/** value */
	private RealTimesTransition mValue = null;
	
	////////////////////////////////////////////////////////////////////////////
	// RealTimesTransitionProxy - enum
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Enumerated transition type.
	 */
	public enum RealTimesTransition { 
		/**
		 * Values are stored by name, not ordinal, so reordering these constants leaves saved data
		 * readable.
		 */
		ALPHA_FADE_IN,
		ALPHA_FADE_OUT,
		PASS_THROUGH,
		CUT,
		BLEND,
		SWIPE,
		BAR_SWIPE,
		SQUARES,
		FLASH,
		ACTION
	}
}
