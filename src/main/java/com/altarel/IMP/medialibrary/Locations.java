/*
 * Rolls many locations up into one summary. Only geolocated entries are stored, and each one
 * updates a running-average center, the last seen coordinates and four trackers for name, city,
 * region and country. Items without coordinates add only their name. Queries test proximity by
 * name or radius, find a nearby named entry, or look up a country's region scanning from either
 * end.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

        /**
         * List of locations in a given context (eg: rolled up from items in a group, or items within a certain number
         * of miles)
         */
public class Locations {

    private List<Location> locations = new ArrayList<Location>();
    /**
     * Set on the first geolocated add and never cleared.
     */
    boolean hasGeoLocations = false; // does at least one location have Lat/long info in it???
    private double avgLongitude = 0.0;
    private double avgLatitude = 0.0;
    private double lastLongitude = 0.0;
    private double lastLatitude = 0.0;
    private LocationValueTracker nameTracker = new LocationValueTracker();
    private LocationValueTracker cityTracker = new LocationValueTracker();
    private LocationValueTracker regionTracker = new LocationValueTracker();
    private LocationValueTracker countryTracker = new LocationValueTracker();

    public int getCount() {
        return locations.size();
    }

    public void addItem(MediaItem mi) {
        Location loc = new Location(mi);
        // Such an item is not stored, so it changes neither getCount nor the center.
        if (!loc.hasGeoLocation()) {
            String name = mi.getLocationName();
            nameTracker.add(name);
        } else {
            addLocation(loc);
        }
    }

    public void addLocation(Location location) {
        if (location.hasGeoLocation()) {
            // The location must be stored before updateCenter runs, because the running average
            // divides by getCount, which must already include it.
            locations.add(location);
            nameTracker.add(location.getLocationName());
            cityTracker.add(location.getLocationCity());
            regionTracker.add(location.getLocationRegion());
            countryTracker.add(location.getLocationCountry());
            updateCenter(location.getLongitude(), location.getLatitude());
            hasGeoLocations = true;
        }
    }

    boolean isPopulated() {
        return hasGeoLocations;
    }

    private void updateCenter(double lon, double lat) {
        double count = getCount();
        if (count != 0) {
            // running average of the coordinates
            double countLessOneOverCount = (count - 1.0) / count;
            // Running mean: with n entries the old average is weighted (n-1)/n and the new point
            // 1/n. Example: adding (10,20) then (20,40) gives 10,20 after the first and 15,30
            // after the second.
            avgLongitude = ((avgLongitude * countLessOneOverCount) + (lon / count));
            avgLatitude = ((lat / count) + (avgLatitude * countLessOneOverCount));
        }
        // Last coordinates are kept apart from the average because isNear measures from them.
        lastLongitude = lon;
        lastLatitude = lat;
    }

    public double distanceFromCenter(Location location) {
        return location.distanceTo(new Location(avgLongitude, avgLatitude));
    }

    public Location findNearest(Location location, double mile) {
        if (location.hasGeoLocation() && isPopulated()) {
            // Returns the first stored match in insertion order that is within the radius and has
            // a name, not the closest one; null when none matches.
            for (Location locationB : locations) {
                if (location.isWithin(locationB, mile) && locationB.getLocationName() != null) {
                    return locationB;
                }
            }
        }
        return null;
    }

    public boolean matchesName(String name) {
        // Only one tracked name is compared: the second if one exists, else the first. Example:
        // after names A then B, matchesName of A is false and of B is true.
        return ((name != null) &&
                ((nameTracker.getSecond() != null) && nameTracker.getSecond().equals(name) ||
                        (nameTracker.getSecond() == null) && (nameTracker.getFirst() != null) && nameTracker.getFirst().equals(name)));
    }

    public boolean hasName() {
        return (nameTracker.getFirst() != null);
    }

    public boolean isNear(MediaItem mediaItem, double miles) {
        boolean isNear = matchesName(mediaItem.getLocationName());
        if (!isNear) {
            Location location = new Location(mediaItem);
            if ((location.hasGeoLocation()) && isPopulated()) {
                // The radius is measured from the most recently added location, not from the
                // center.
                isNear = location.isWithinRadius(lastLongitude, lastLatitude, miles);
            }
        }
        return isNear;
    }

    public LocationValueTracker getNameTracker() {
        return nameTracker;
    }

    public LocationValueTracker getCityTracker() {
        return cityTracker;
    }

    public LocationValueTracker getRegionTracker() {
        return regionTracker;
    }

    public LocationValueTracker getCountryTracker() {
        return countryTracker;
    }


    /**
     * Returns the region of the first location whose country equals theCountry and whose region is
     * non-null, scanning from the oldest end when bforward is true and from the newest when false;
     * null when none matches or theCountry is null.
     */
    public String findRegion(String theCountry, boolean bforward) {
        String theRegion = null;
        if (theCountry != null) {

            if (!bforward) {
                ListIterator<Location> iterator = locations.listIterator(locations.size());
                // Iterate in reverse.
                while (iterator.hasPrevious()) {
                    Location loc = iterator.previous();
                    String check = loc.getLocationCountry();
                    if (check != null && (check.equals(theCountry))) {
                        theRegion = loc.getLocationRegion();
                        if (theRegion != null) {
                            break;
                        }
                    }
                }
            } else {
                for (Location loc : locations) {
                    String check = loc.getLocationCountry();
                    if (check != null && (check.equals(theCountry))) {
                        theRegion = loc.getLocationRegion();
                        if (theRegion != null) {
                            break;
                        }
                    }
                }
            }
        }
        return theRegion;
    }


    /**
     * Remembers the first value added and the latest one that differs from both tracked values.
     */
    public class LocationValueTracker {
        private String first = null;
        private String second = null;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        private void add(String candidate) {
            // Nulls are ignored, and first is set once and never replaced. Example: adding A, A,
            // B, C, A leaves first A and second C, since repeats of either tracked value are
            // skipped.
            if (candidate != null) {
                if (null == first) {
                    first = candidate;
                } else if (null == second) {
                    if (!first.equals(candidate)) {
                        second = candidate;
                    }
                } else if (!(second.equals(candidate) || first.equals(candidate))) {
                    second = candidate;
                }
            }
        }
    }
}
