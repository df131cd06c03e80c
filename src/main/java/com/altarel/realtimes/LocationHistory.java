/*
 * Gathers the Locations that have a geolocation, for grouping media into stories. Each added
 * location feeds four name trackers (place, city, region, country), a running centroid and a last
 * point. isNearby first tries a place-name match and then a radius test around the last point.
 * distanceFrom measures from the centroid instead. findRegion scans the stored list in an order
 * that depends on the country. Locations without a geolocation are dropped whole, so their names
 * are never recorded.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class LocationHistory {
	/**
	 * The first non-null name becomes primary and never changes; secondary holds the most recent
	 * name that differs from primary. For the names "A", "B", "C", "A" in turn, primary ends as
	 * "A" and secondary as "C".
	 */
	class NameTracker {
		private String firstName = null;
		private String secondName = null;

		String getPrimary() {
			return firstName;
		}

		public String getSecondary() {
			return secondName;
		}

		private void addName(String name) {
			if (name == null)
				return;

			if (firstName == null) {
				firstName = name;
			} else if (secondName == null) {
				if (!firstName.equals(name))
					secondName = name;
			} else if (!secondName.equals(name) && !(firstName.equals(name))) {
				secondName = name;
			}
		}
	}

	private List<Location> locations = new ArrayList<Location>();
	boolean locationSet = false;

	private double centerLongitude = 0;
	private double centerLatitude = 0;

	private double lastLongitude = 0;
	private double lastLatitude = 0;

	private NameTracker placenames = new NameTracker();
	private NameTracker cities = new NameTracker();
	private NameTracker regions = new NameTracker();
	private NameTracker countries = new NameTracker();

	public LocationHistory() {
	}

	public int size() {
		return locations.size();
	}

	public void addMediaItem(MediaItem mediaItem) {
		Location location = mediaItem.getLocation();
		if (location != null)
			this.addLocation(location);
	}

	public void addLocation(Location location) {
		if (location.hasGeoLocation()) {
			locations.add(location);

			placenames.addName(location.getPlacename());
			cities.addName(location.getCity());
			regions.addName(location.getRegion());
			countries.addName(location.getCountry());

			updateCentroid(location.getLongitude(), location.getLatitude());
			locationSet = true;
		}
	}

	boolean hasLocation() {
		return locationSet;
	}

	/**
	 * Measures from the centroid, not the last point; before any location is added the centroid is
	 * still 0,0.
	 */
	double distanceFrom(Location evaluated) {
		return evaluated.distanceTo(new Location(centerLongitude, centerLatitude));
	}

	/**
	 * Once a secondary name exists, only it can match, so the primary no longer matches. With the
	 * names "Park" then "Beach" recorded, "Park" returns false and "Beach" returns true.
	 */
	public boolean matchesPlacename(String placename) {
		if (placename == null)
			return false;

		return (placenames.getSecondary() != null && placenames.getSecondary().equals(placename))
				|| (placenames.getSecondary() == null
						&& (placenames.getPrimary() != null && placenames.getPrimary().equals(placename)));
	}

	public boolean hasPlacename() {
		return placenames.getPrimary() != null;
	}

	/**
	 * A null item location falls through to false; the radius check uses the last added point
	 * rather than the centroid.
	 */
	public boolean isNearby(MediaItem evaluated, double radiusInMiles) {
		Location location = evaluated.getLocation();
		boolean isNearby = false;

		isNearby = matchesPlacename((location != null ? location.getPlacename() : null));

		if (!isNearby) {
			if (location != null && location.hasGeoLocation() && hasLocation()) {
				isNearby = location.inRadius(lastLongitude, lastLatitude, radiusInMiles);
			}
		}
		return isNearby;
	}

	/**
	 * Returns null when no geolocated location has been added.
	 */
	public Location getLastLocation() {
		Location location = null;
		int count = size();

		if (count > 0) {
			location = locations.get(count - 1);
		}

		return location;

	}

	public NameTracker getPlacenames() {
		return placenames;
	}

	public NameTracker getCities() {
		return cities;
	}

	public NameTracker getRegions() {
		return regions;
	}

	public NameTracker getCountries() {
		return countries;
	}

	/**
	 * Returns the region of the first location whose country equals the given one and whose region
	 * is non-null. A null country, or no such location, gives null. Non-USA searches run newest
	 * first; USA searches run oldest first.
	 */
	public String findRegion(String country, boolean isUSA) {
		String region = null;

		if (country != null) {
			if (!isUSA) {
				// Search from the most recent location backwards
				ListIterator<Location> iterator = locations.listIterator(locations.size());
				while (iterator.hasPrevious()) {
					Location location = iterator.previous();
					String locCountry = location.getCountry();

					if (locCountry != null && locCountry.equals(country)) {
						region = location.getRegion();

						if (region != null)
							break;
					}
				}
			} else { // Search from the oldest location forwards
				for (Location location : locations) {
					String locCountry = location.getCountry();

					if (locCountry != null && locCountry.equals(country)) {
						region = location.getRegion();

						if (region != null)
							break;
					}
				}
			}
		}
		return region;
	}

	/**
	 * Called only from addLocation after the point is added, so size() already counts it. For
	 * example, a centroid longitude of 10 from one point, plus a new longitude of 20, gives 10*1/2
	 * + 20/2 = 15.
	 */
	private void updateCentroid(double longitude, double latitude) {
		double pointCount = size();

		if (pointCount != 0) {
			// running mean over all added locations
			centerLongitude = (centerLongitude * (pointCount - 1) / pointCount) + (longitude / pointCount);
			centerLatitude = (latitude / pointCount) + (centerLatitude * (pointCount - 1) / pointCount);
		}

		lastLongitude = longitude;
		lastLatitude = latitude;
	}
}
