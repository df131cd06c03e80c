package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.LocationProxy;

import java.io.Serializable;

/**
 * Represents a location through latitude and longitude.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts true, and setCoordinates sets it true again. isNear returns false when either side
     * has it false.
     */
    boolean mHasGeoLocation = true;

    private double mLongitude;
    private double mLatitude;
    private String mCountry;
    private String mRegion;
    private String mCity;
    private String mPlaceName;

    /**
     * Miles per degree, used to turn degree differences into miles. The longitude figure is
     * further scaled by the cosine of the mean latitude.
     */
    private static final double SLIGHTLY_LESS_THAN_ONE_DEGREE_LONGITUDE_MILE = 69.171;
    private static final double SLIGHTLY_LESS_THAN_ONE_DEGREE_LATITUDE_MILE = 68.686;

    // Public methods and constructors

    /**
     * Creates a Location using latitude and longitude parameters.
     *
     */
    public Location(double longitude, double latitude) {
        // Both bounds are inclusive, so -180, 180, -90 and 90 are accepted.
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
        }
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
        }
        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Creates a Location with the given coordinates and a detailed location description.
     *
     * @param longitude the longitude coordinate of the location
     * @param latitude the latitude coordinate of the location
     * @param country a country name
     * @param region a region name
     * @param city a city name
     * @param placeName a place name
     */
    public Location(double longitude, double latitude, String country, String region,
            String city, String placeName) {
        if (longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
        }
        if (latitude < -90 || latitude > 90) {
            throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
        }

        mPlaceName = placeName;
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
    }

    /**
     * Skips the range checks of the public constructors. LocationCell uses this to move its
     * min/max corners in place.
     */
    void setCoordinates(double longitude, double latitude) {
        mHasGeoLocation = true;
        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Return the longitude coordinate of the location
     *
     * @return
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Returns the latitude coordinate of the location
     *
     * @return
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Returns the country name
     *
     * @return
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Sets the country name
     *
     * @param country the country name
     */
    public void setCountry(String country) {
        mCountry = country;
    }

    /**
     * Returns the region name
     *
     * @return
     */
    public String getRegion() {
        return mRegion;
    }

    /**
     * Sets the region name
     *
     * @param region the region name
     */
    public void setRegion(String region) {
        mRegion = region;
    }

    /**
     * Returns the city name
     *
     * @return
     */
    public String getCity() {
        return mCity;
    }

    /**
     * Sets the city name
     *
     * @param city the city name
     */
    public void setCity(String city) {
        mCity = city;
    }

    /**
     * Returns a place name to describe the location
     *
     * @return
     */
    public String getPlacename() {
        return mPlaceName;
    }

    /**
     * Sets the place name
     *
     * @param placename the place name
     */
    public void setPlacename(String placename) {
        mPlaceName = placename;
    }

    /**
     * Only the coordinates are compared, so locations with different country, region, city or
     * place names can be equal. Double.compare treats 0.0 and -0.0 as different, which matches the
     * bit patterns hashCode uses.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Location) {
            Location loc = (Location) object;
            if (Double.compare(mLongitude, loc.mLongitude) == 0
                    && Double.compare(mLatitude, loc.mLatitude) == 0) {
                result = true;
            }
        }
        return result;
    }

    boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    /**
     * Returns false when the other location is null or either side has no geolocation. The radius
     * is in miles.
     */
    boolean isNear(Location otherLocation, double radius) {
        return (otherLocation != null && otherLocation.hasGeoLocation() && hasGeoLocation())
                ? inRadius(otherLocation.getLongitude(), otherLocation.getLatitude(), radius)
                : false;
    }

    /**
     * Treats the area as flat. The latitude span is checked first, then the longitude span, and
     * only then the full circle.
     */
    public boolean inRadius(double otherLon, double otherLat, double radius) {
        boolean result = false;
        double latDistance = latitudeDistance(otherLat, mLatitude);

        if (latDistance <= radius) {
            // within the radius on the latitude axis.
            // only need to check the longitude axis.
            double lonDistance = scaledLongitudeDistance(otherLon, mLongitude, otherLat, mLatitude);
            // For example, radius 10 with 0.1 degree apart on both axes at the equator gives
            // 6.8686 and 6.9171 miles. The squares sum to about 95.0, which is within 100, so the
            // result is true.
            if (lonDistance <= radius) {
                // within the radius on both axis
                // check if it inside the actual circle radius
                result = (lonDistance * lonDistance + latDistance * latDistance <= radius * radius);
            }
        } else {
            // check if this is the same point
            if (latDistance == 0 && otherLon - mLongitude == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @return the hash code value for this object
     */
    @Override
    public int hashCode() {
        // Uses only the two coordinate bit patterns, the same data equals compares, so equal
        // locations hash alike.
        return (hashDouble(mLongitude) + 17) * 31 + hashDouble(mLatitude);
    }

    // Private methods and fields

    private int hashDouble(double d) {
        long valueBits = Double.doubleToLongBits(d);
        // Folds the 64-bit pattern into 32 bits by XORing the high half into the low half.
        return (int) (valueBits ^ (valueBits >>> 32));
    }

    /**
     * Returns an approximate distance in miles using the same flat-area formula as inRadius. other
     * must be non-null.
     */
    double distanceTo(Location other) {
        double latDistance = latitudeDistance(mLatitude, other.getLatitude());
        double longDistance =
                scaledLongitudeDistance(mLongitude, other.getLongitude(), mLatitude,
                        other.getLatitude());
        return Math.sqrt(latDistance * latDistance + longDistance * longDistance);
    }

    static double latitudeDistance(double thisLat, double otherLat) {
        double latDistance =
                (thisLat - otherLat) * SLIGHTLY_LESS_THAN_ONE_DEGREE_LATITUDE_MILE;
        // Always non-negative, so callers can compare it directly against a radius.
        return latDistance < 0 ? -latDistance : latDistance;
    }

    static double scaledLongitudeDistance(double thisLon, double otherLon, double thisLat,
            double otherLat) {
        // Longitude degrees shrink toward the poles, so the mean latitude's cosine scales them.
        // For example, 1 degree at latitude 60 gives 69.171 * 0.5 = 34.5855 miles.
        double lonDistance =
                ((thisLon - otherLon) * SLIGHTLY_LESS_THAN_ONE_DEGREE_LONGITUDE_MILE)
                        * Math.cos(Math.toRadians((thisLat + otherLat) / 2));
        return lonDistance < 0 ? -lonDistance : lonDistance;
    }

    // Converting

    @Override
    public String toString() {
        String latitude = "   latitude = " + mLatitude + ";\n";
        String longitude = "   longitude = " + mLongitude + ";\n";
        String country = "   country = " + "\"" + mCountry + "\";\n";
        String region = "   region = " + "\"" + mRegion+ "\";\n";
        String city = "   city = " + "\"" + mCity + "\";\n";
        String placename = "   placename = " + "\"" + mPlaceName + "\";\n";

        return "Location = {\n" + latitude + longitude + country + region + city + placename + "}";
    }

    /**
     * Returns null for a null proxy. Coordinates pass through the range-checked constructor, so
     * out-of-range proxy values throw IllegalArgumentException.
     */
    static Location fromProxy(LocationProxy proxy) {
        Location location = null;
        if (proxy != null) {
            location = new Location(proxy.getLongitude(), proxy.getLatitude());
            location.mCountry = proxy.getCountry();
            location.mRegion = proxy.getRegion();
            location.mCity = proxy.getCity();
            location.mPlaceName = proxy.getPlacename();
        }
        return location;
    }

    LocationProxy toProxy() {
        return new LocationProxy(mLongitude, mLatitude, mCountry, mRegion, mCity, mPlaceName);
    }
}
