package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.io.StreamCodec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Location proxy class.
 */
public class LocationProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param longitude longitude in degrees
	 * @param latitude latitude in degrees
	 * @param country country
	 * @param state state/province
	 * @param city city
	 * @param localizedPlacename localized placemark name
	 */ 
	public LocationProxy(double longitude, double latitude, String country,
		String state, String city, String localizedPlacename) {

        // The state argument is kept as the region.
        mLongitude = longitude;
        mLatitude = latitude;
		mCountry = country;
        mRegion = state;
        mCity = city;
        mPlacename = localizedPlacename;
	}

	/**
	 * Gets the longitude.
	 * @return longitude
	 */
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Gets the latitude.
	 * @return latitude
	 */
	public double getLatitude() {
		return mLatitude;
	}
	
	/**
	 * Gets the country represented by this location, may be null.
	 * @return country
	 */
	public String getCountry() {
		return mCountry;
	}

    /**
	 * Gets the state/province represented by this location, may be null.
	 * @return state/province
	 */
	public String getRegion() {
		return mRegion;
	}

    /**
	 * Gets the city represented by this location, may be null.
	 * @return city
	 */
	public String getCity() {
		return mCity;
	}

	/**
	 * Gets the localized placemark name, may be null.
	 * @return placemark name or null
	 */
	public String getPlacename() {
		return mPlacename;
	}

	/////////////////////////////////////////////////////////////////////////////
	// LocationProxy - serialization
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input) 
		throws IOException, ClassNotFoundException {
		
		// serial form version
		input.readInt();

		// The version is skipped. Only form 1 exists, and its layout is fixed.
		readFields(input);
	}
	
	/**
	 * Custom read for fields.
	 * @param input input stream
	 */
	private void readFields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// The read order must match writeFields: longitude, latitude, then country, region, city
		// and placename.
		mLongitude = input.readDouble();
        mLatitude = input.readDouble();

		mCountry = StreamCodec.readNullableString(input);
        mRegion = StreamCodec.readNullableString(input);
        mCity = StreamCodec.readNullableString(input);
		mPlacename = StreamCodec.readNullableString(input);
	}
	
	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {

		// always save out the latest serial form
		output.writeInt(1);
		
		// Form 1 is an int version followed by the fields. A new number needs a matching branch in
		// readObject, which ignores the version now.
		writeFields(output);
	}
	
	/**
	 * Custom write for fields.
	 * @param output output stream
	 */
	private void writeFields(ObjectOutputStream output)
		throws IOException {

		output.writeDouble(mLongitude);
        output.writeDouble(mLatitude);

		// Any of these text fields may be null, and StreamCodec writes a marker in its place.
		StreamCodec.writeNullableString(output, mCountry);
        StreamCodec.writeNullableString(output, mRegion);
        StreamCodec.writeNullableString(output, mCity);
		StreamCodec.writeNullableString(output, mPlacename);
	}

	/////////////////////////////////////////////////////////////////////////////
	// LocationProxy - properties
	/////////////////////////////////////////////////////////////////////////////

	/** longitude in degrees */
    private double mLongitude;
	/** latitude in degrees */
    private double mLatitude;
    /** country */
	private String mCountry;
    /** state/province */
	private String mRegion;
    /** city */
	private String mCity;
	/** localized placemark name */
	private String mPlacename;
}
