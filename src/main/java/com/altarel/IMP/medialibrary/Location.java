/*
 * Holds the coordinates and place-name parts of one media item and measures distances in miles on
 * a flat approximation. A location is built from a MediaItem, copying its data only when the item
 * reports coordinates, or from a raw longitude and latitude. distanceTo and isWithinRadius combine
 * latitudeDistance and longitudeDistance, which scale degree differences by fixed per-degree
 * factors and shrink longitude by the cosine of the mean latitude. mHasGeoLocation gates the
 * radius checks and picks the toString format.
 */
package com.altarel.IMP.medialibrary;

import java.io.Serializable;

/**
 * Location detail for a media item
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 1L;
    private double mLatitude;
    private double mLongitude;
    private String mLocationName;
    private String mLocationCity;
    private String mLocationRegion;
    private String mLocationCountry;
    /**
     * Package-visible, and true only after coordinates are copied from an item or set through
     * setCoordinates.
     */
    boolean mHasGeoLocation;


    public Location(MediaItem mi) {
        VirtualMediaItem vmi;
        if (mi.isVirtual()) {
            // groups don't have location info.  only items
            vmi = (VirtualMediaItem) mi;
            // A virtual item is replaced by the first element of the list that
            // loadOrientationFromFile returns, so that list must be non-empty or get(0) throws.
            mi = vmi.loadOrientationFromFile().get(0);
        }
        // Without coordinates every field stays null or 0.0 and the flag stays false, so names
        // from such an item are not kept either.
        mHasGeoLocation = mi.hasCoordinates();
        if (mHasGeoLocation) {
            setLocationName(mi.getLocationName());
            setLocationCity(mi.getLocationCity());
            setLocationRegion(mi.getLocationRegion());
            setLocationCountry(mi.getLocationCountry());
            setLongitude(mi.getLongitude());
            setLatitude(mi.getLatitude());
        }
    }

    public Location(double longitude, double latitude) {
        setCoordinates(longitude, latitude);
    }

    public double distanceTo(Location other) {
        //returns approximate distance in miles
        //assumes metric coordinate system...so not
        //good for long distances.
        double latDist = latitudeDistance(getLatitude(), other.getLatitude());
        // No geolocation check is made, so a location without coordinates counts as 0.0, 0.0.
        // Example: both at latitude 0 with longitudes one degree apart gives 0 plus 69.171 times
        // cos 0, a distance of 69.171.
        double lonDist = longitudeDistance(getLongitude(), other.getLongitude(), getLatitude(), other.getLatitude());
        double distSquared = (latDist * latDist) + (lonDist * lonDist);
        return Math.sqrt(distSquared);
    }

    public boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    public static double latitudeDistance(double lat1, double lat2) {
        // this is the same for all longitudes
        double distone = (lat1 - lat2) * 68.686;
        // The sign flip makes the result an absolute value, so argument order does not matter;
        // latitudes 40 and 41 give 68.686.
        if (distone < 0) {
            distone *= -1;
        }
        return distone;
    }

    public static double longitudeDistance(double lon1, double lon2, double lat1, double lat2) {
        // distance of one longitude degree depends on the cosine of the latitude
        double dlon = (lon1 - lon2) * 69.171;
        // Example: with both latitudes at 60, cos 60 degrees is 0.5, so a one-degree longitude gap
        // yields about 34.59.
        double cs = Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double distone = dlon * cs;
        if (distone < 0) {
            distone *= -1;
        }
        return distone;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setCoordinates(double lon, double lat) {
        // Setting coordinates is what marks the location as geolocated; the name fields are left
        // untouched.
        mHasGeoLocation = true;
        setLongitude(lon);
        setLatitude(lat);
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String mLocationName) {
        this.mLocationName = mLocationName;
    }

    public String getLocationCity() {
        return mLocationCity;
    }

    public void setLocationCity(String mLocationCity) {
        this.mLocationCity = mLocationCity;
    }

    public boolean isWithin(Location locationB, double radius) {
        // Both sides must have coordinates; otherwise, including a null argument, the answer is
        // false.
        if (locationB != null && locationB.hasGeoLocation() && hasGeoLocation()) {
            return isWithinRadius(locationB.getLongitude(), locationB.getLatitude(), radius);
        }
        return false;
    }

    public boolean isWithinRadius(double lon, double lat, double r) {
        boolean ret = false;
        double latDist = latitudeDistance(lat, mLatitude);
        // Each axis distance is checked against r first, as a cheap bounding-box test, before the
        // squared comparison. Example: r = 1 and a point 0.01 degrees of latitude away at the same
        // longitude gives latDist 0.687, lonDist 0 and 0.472 <= 1, so true.
        if (latDist <= r) {
            double lonDist = longitudeDistance(lon, mLongitude, lat, mLatitude);
            if (lonDist <= r) {
                double distSquared = (latDist * latDist) + (lonDist * lonDist);
                double rSquared = r * r;
                if (distSquared <= rSquared) {
                    ret = true;
                }
            }
        } else if ((latDist == 0) && (lon - mLongitude == 0)) {
            ret = true;
        }
        return ret;
    }

    public String getLocationRegion() {
        return mLocationRegion;
    }

    public void setLocationRegion(String mLocationRegion) {
        this.mLocationRegion = mLocationRegion;
    }

    public String getLocationCountry() {
        return mLocationCountry;
    }

    @Override
    public String toString() {
        String ret = "Has no Geo location";
        if (hasGeoLocation()) {
            StringBuilder sb = new StringBuilder();
            if (mLocationName != null) {
                sb.append("Location name: ");
                sb.append(mLocationName);
            }
            if (mLocationCity != null) {
                sb.append(" Location city: ");
                sb.append(mLocationCity);
            }
            if (mLocationRegion != null) {
                sb.append(" Location region: ");
                sb.append(mLocationRegion);
            }
            if (mLocationCountry != null) {
                sb.append(" Location country: ");
                sb.append(mLocationCountry);
            }
            sb.append(" Lat/Long: ");
            sb.append(mLatitude);
            sb.append(",");
            sb.append(mLongitude);
            ret = sb.toString();
        } else {
            // Without coordinates, only a name set later through setLocationName can be shown,
            // because the item constructor copies names only for geolocated items.
            String name = getLocationName();
            if (name != null) {
                ret = "Edited location name: " + name;
            }
        }
        return ret;
    }

    public void setLocationCountry(String mLocationCountry) {
        this.mLocationCountry = mLocationCountry;
    }

}
