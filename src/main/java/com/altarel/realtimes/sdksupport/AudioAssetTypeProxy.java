package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Proxy class for AudioAssetType enumeration.
 */
public class AudioAssetTypeProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param value initial value
	 */
	public AudioAssetTypeProxy(AudioAssetType value) {
		mValue = value;
	}
	
	/**
	 * Gets the current value.
	 * @return current value
	 */
	public AudioAssetType getValue() {
		return mValue;
	}
	
	/**
	 * Converts current value to serial name.
	 * @return serial name
	 */
	public String toSerialName() {
		// These strings are the stored form. Changing one makes data written earlier read back as
		// a different value.
		String serialName = null;
		
		switch (mValue) {
		case ASSET_TYPE_MUSIC:
			serialName = "ASSET_TYPE_MUSIC";
			break;
		case ASSET_TYPE_FEATURED_TRACK:
			serialName = "ASSET_TYPE_FEATURED_TRACK";
			break;
		case ASSET_TYPE_NARRATION:
			serialName = "ASSET_TYPE_NARRATION";
			break;
		case ASSET_TYPE_VIDEO:
			serialName = "ASSET_TYPE_VIDEO";
			break;
		case ASSET_TYPE_BUNDLED_TRACK:
			serialName = "ASSET_TYPE_BUNDLED_TRACK";
			break;
		case ASSET_TYPE_LOCAL_TRACK:
			serialName = "ASSET_TYPE_LOCAL_TRACK";
			break;
		}
		
		return serialName;
	}
	
	/**
	 * Converts serial name to value.
	 * @param serialName serial name
	 * @return enumerated value
	 */
	static AudioAssetType fromSerialName(String serialName) {
		// Any name not listed here reads back as ASSET_TYPE_VIDEO, including "ASSET_TYPE_VIDEO"
		// itself. A new constant needs its own branch here and in toSerialName.
		return serialName.equals("ASSET_TYPE_BUNDLED_TRACK") ?
			AudioAssetType.ASSET_TYPE_BUNDLED_TRACK :
			serialName.equals("ASSET_TYPE_FEATURED_TRACK") ?
				AudioAssetType.ASSET_TYPE_FEATURED_TRACK :
				serialName.equals("ASSET_TYPE_LOCAL_TRACK") ?
					AudioAssetType.ASSET_TYPE_LOCAL_TRACK :
					serialName.equals("ASSET_TYPE_MUSIC") ?
						AudioAssetType.ASSET_TYPE_MUSIC :
						serialName.equals("ASSET_TYPE_NARRATION") ?
							AudioAssetType.ASSET_TYPE_NARRATION :
							AudioAssetType.ASSET_TYPE_VIDEO;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// AudioAssetTypeProxy - serialization
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// serial form version
		input.readInt();
		
		// The version is read only to skip it. Serial form 1 holds just the serial name.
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

		// Serial form 1 is an int version followed by the serial name as a nullable string.
		// readObject expects this order.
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
	// AudioAssetTypeProxy - properties
	////////////////////////////////////////////////////////////////////////////

	/** value */
	private AudioAssetType mValue = null;
	
	////////////////////////////////////////////////////////////////////////////
	// AudioAssetTypeProxy - enum
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Enumerated audio asset type.
	 */
	public enum AudioAssetType {
		/**
		 * The stream stores the names from toSerialName, not ordinals, so reordering these
		 * constants does not change stored data.
		 */
		ASSET_TYPE_MUSIC,
		ASSET_TYPE_FEATURED_TRACK,
		ASSET_TYPE_NARRATION,
		ASSET_TYPE_VIDEO,
		ASSET_TYPE_BUNDLED_TRACK,
		ASSET_TYPE_LOCAL_TRACK
	}
}
