/*
 * Groups nearby locations into one cell whose bounds are a latitude/longitude box kept in the min
 * and max locations, widened by every accepted location. isInCell tells whether adding a location
 * would keep that box within 45 distance units on both axes, and recordVisit counts repeat hits on
 * the cell. The visit count starts at 1 and the population counts only accepted locations. Bounds,
 * center and toString need at least one accepted location, since min and max stay null until then.
 */
package com.altarel.realtimes;

import java.io.Serializable;
import java.util.ArrayList;

class LocationCell implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the first accepted location; holds the very objects passed to addLocation.
     */
    private ArrayList<Location> mLocations;
    private int mVisitCount;
    private int mPopulationCount;
    private Location mMax;
    private Location mMin;

    public LocationCell() {
        setVisitCount(1);
        setPopulationCount(0);
    }

    public LocationCell(Location location) {
        this();
        addLocation(location);
    }

    void addLocation(Location location) {
        // Null locations and ones without geolocation are dropped silently, changing neither the
        // bounds nor the population.
        if (location != null && location.hasGeoLocation()) {
            Location max = getMax();
            Location min = getMin();
            if (max == null || min == null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Fresh objects rather than the location itself, because later setCoordinates
                // calls on min and max would otherwise move the caller's location.
                min = new Location(lon, lat);
                max = new Location(lon, lat);
                setMin(min);
                setMax(max);
            } else {
                double newLat = location.getLatitude();
                double newLon = location.getLongitude();

                double minLat = min.getLatitude();
                double minLon = min.getLongitude();
                double maxLat = max.getLatitude();
                double maxLon = max.getLongitude();

                // Each axis is widened on its own, e.g. min (lon 10, lat 20) plus a new point (lon
                // 12, lat 18) gives min lon 10 and min lat 18.
                minLon = minLon <= newLon ? minLon : newLon;
                minLat = minLat <= newLat ? minLat : newLat;

                maxLon = maxLon >= newLon ? maxLon : newLon;
                maxLat = maxLat >= newLat ? maxLat : newLat;

                min.setCoordinates(minLon, minLat);
                max.setCoordinates(maxLon, maxLat);
            }
            if (mLocations == null) {
                mLocations = new ArrayList<Location>();
            }
            mLocations.add(location);
            setPopulationCount(getPopulationCount() + 1);
        }
    }

    /*
     * This method checks whether the new location and this cell are within 45 miles of each other.
     * If the min and max latitude are within 45 miles then we check the longitude. If the longitude
     * is within 45 miles on the same latitude parallel then the point is within the cell
     */
    boolean isInCell(Location otherLocation) {
        // Builds the box that adding otherLocation would give, without changing this cell. For
        // example, a box spanning latitudes 10.0 to 10.5 and a location at 10.6 give a latitude
        // span of 0.6 × 68.686 ≈ 41.2, within 45. The longitude span is scaled by the cosine of
        // the mean of the new max and min latitudes. Needs min and max to be set.
        double otherMaxLon =
                getMax().getLongitude() > otherLocation.getLongitude() ? getMax().getLongitude()
                        : otherLocation.getLongitude();
        double otherMaxLat =
                getMax().getLatitude() > otherLocation.getLatitude() ? getMax().getLatitude()
                        : otherLocation.getLatitude();
        double otherMinLon =
                getMin().getLongitude() < otherLocation.getLongitude() ? getMin().getLongitude()
                        : otherLocation.getLongitude();
        double otherMinLat =
                getMin().getLatitude() < otherLocation.getLatitude() ? getMin().getLatitude()
                        : otherLocation.getLatitude();

        return Location.latitudeDistance(otherMaxLat, otherMinLat) <= 45
                && Location.scaledLongitudeDistance(otherMaxLon, otherMinLon, otherMaxLat,
                        otherMinLat) <= 45;

    }

    /**
     * Returns this cell so the call can be chained.
     */
    LocationCell recordVisit() {
        setVisitCount(getVisitCount() + 1);
        return this;
    }

    public Location getCenter() {
        // Midpoint of the bounds box as a new Location, not one of the stored points; it stays in
        // the valid coordinate ranges because the bounds do.
        double longitude = (getMax().getLongitude() + getMin().getLongitude()) / 2;
        double latitude = (getMax().getLatitude() + getMin().getLatitude()) / 2;
        return new Location(longitude, latitude);
    }

    public int getVisitCount() {
        return mVisitCount;
    }

    public void setVisitCount(int visitCount) {
        this.mVisitCount = visitCount;
    }

    public int getPopulationCount() {
        return mPopulationCount;
    }

    public void setPopulationCount(int populationCount) {
        this.mPopulationCount = populationCount;
    }

    public Location getMax() {
        return mMax;
    }

    public void setMax(Location max) {
        this.mMax = max;
    }

    public Location getMin() {
        return mMin;
    }

    public void setMin(Location min) {
        this.mMin = min;
    }

    public ArrayList<Location> getLocations() {
        return mLocations;
    }

    @Override
    public String toString() {
        return "VisitCount :" + mVisitCount + " PopulationCount :" + mPopulationCount
                + " Max Lat, Long: " + mMax.getLatitude() + " , " + mMax.getLongitude()
                + " Min Lat, Long : " + mMin.getLatitude() + " , " + mMin.getLongitude();
    }
}
