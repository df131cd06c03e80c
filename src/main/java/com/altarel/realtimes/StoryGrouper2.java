package com.altarel.realtimes;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.io.BufferedMediaItemProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main grouper class
 * This class builds stories (home events, away events and trips) out of the media items of a
 * {@link StoryBuilder}, logging the creation process. Items are grouped while a group is open,
 * using the filters in the StoryMatcher.
 */
class StoryGrouper2  
{
	//used to read the zone offset
	private static final Calendar calendar = Calendar.getInstance();
	
	//zone offset used when comparing calendar days
	private static long zoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET);
	
	/**
	 * Medium date style in the default locale, fixed when the class loads.
	 */
	private static final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
			.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

	static final StoryType homeEventType = StoryType.HOME_EVENT;
	static final StoryType awayEventType = StoryType.AWAY_EVENT;
	static final StoryType tripEventType = StoryType.TRIP_EVENT;
	
	/**
	 * Test two dates to see if they are at most 24 hours from each other, and on the same calendar day
	 * 
	 * @param dt1 - Date one
	 * @param dt2 - Date two
	 * @return True if both dates are on the same day, false otherwise
	 */
	static boolean isWithinOneDay(Date dt1, Date dt2) 
	{
		boolean result = true;
		
		// The same reference, including both being null, counts as the same day.
		if (dt1 == dt2) 
		{
			return result;
		}
		
		if (dt1 == null || dt2 == null) 
		{
			return false;
		}
		
		long delta;
		long l1 = dt1.getTime();
		long l2 = dt2.getTime();
		delta = l1 > l2 ? l1 - l2 : l2 - l1;
		
		// More than 24 hours apart is never the same day, whatever the calendar says.
		if (delta > (24 * 60 * 60 * 1000)) 
		{
			result = false;
		}
		else 
		{
			// Days are counted from the epoch after shifting by the standard zone offset, so two
			// times only 1 hour apart can still fall on different days. With an offset of +2h,
			// 21:30 UTC becomes day N at 23:30 and 22:30 UTC becomes day N+1 at 00:30, so the
			// result is false.
			long day1 = (l1 + zoneOffsetMillis) / (24 * 60 * 60 * 1000);
			long day2 = (l2 + zoneOffsetMillis) / (24 * 60 * 60 * 1000);
			if (day1 != day2) 
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Main grouping method. 
	 * This will take a {@link StoryBuilder} object as parameter, which will serve as a 
	 * notification mechanism as well as a data provider for the grouping procedure
	 * @param storyBuilder
	 * @return {@link List} containing the complete set of stories created
	 */
	static List<Story> createStories(StoryBuilder storyBuilder) throws Exception 
	{
		final List<Story> stories = new ArrayList<>();
		final List<Story> events = new ArrayList<>();
		
		//defines thresholds for the dataset
		final int minItemsInTripOrHomeEvent = storyBuilder.getMinMediaItemsPerStory();
		// Away events need more than twice the normal minimum. For example, a minimum of 3 gives
		// 7.
		final int minItemsInAwayFromHomeEvent = minItemsInTripOrHomeEvent * 2 + 1;
		final int maxItemsInTripOrHomeEvent = storyBuilder.getMaxMediaItemsPerStory();
		// Away events are capped at 60% of the normal maximum, truncated. For example, 50 gives
		// 30.
		final int maxItemsInAwayFromHomeEvent = (int) (maxItemsInTripOrHomeEvent * 0.6f);
		// When the away cap does not exceed the normal minimum, an away item never starts a new
		// event.
		final boolean allowMaxLimitAwayEvent = maxItemsInAwayFromHomeEvent > minItemsInTripOrHomeEvent;

		Log.d("RTSDK-StoryCreation", "Starting REALTIMES GROUPING! Version: 1.37"
				+ " Important thresholds - minItemsInTripOrHomeEvent: " + minItemsInTripOrHomeEvent
				+ " minItemsInAwayFromHomeEvent: " + minItemsInAwayFromHomeEvent + " maxItemsInTripOrHomeEvent: "
				+ maxItemsInTripOrHomeEvent);

		// Re-reads the offset into the static field before grouping, because isWithinOneDay reads
		// that field and not the calendar.
		zoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET);
		
		Location homeLocation = null;
		if (!storyBuilder.doesUseHomeLocation()) 
		{
			// When the builder does not use a home location, its stored value is used as is, and
			// it may be null.
			homeLocation = storyBuilder.getHomeLocation();
		}
		else 
		{
			// Compute the home location
			homeLocation = findHomeLocation(storyBuilder);
		}
		
		if (homeLocation != null)
		{
			Log.d("RTSDK-StoryCreation", homeLocation.toString());
		}
		
		Context context = storyBuilder.getContext();
		
		// Buffered wrapper over the builder's provider. The same cursor is handed to
		// fitsWithinWindow.
		BufferedMediaItemProvider cursor = new BufferedMediaItemProvider(storyBuilder.getMediaItemProvider());

		// variables to hold our current state while iterating
		Story currentEvent = null, currentTrip = null;
		
		for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) 
		{			
			MediaItem item = cursor.getMediaItem();
			if (item == null)
			{
				continue;
			}
			
			//save repeatedly used data
			Date creationTime = item.getCreationDate();
			if (creationTime == null)
			{
				Log.w("RTSDK-StoryCreation", "Ignoring the MediaItem " + ", since there was no creation date specified ");
				continue;
			}
			
			Location location = item.getLocation();
			boolean isAwayFromHome = isAwayFromHome(location, homeLocation);
			// One-element array used as an out parameter, which fitsWithinWindow may set. Items
			// that join through an extended window are not tracked and never start or end a trip.
			boolean[] isTemporalWindowExtended = new boolean[1];
			
			// Default to no group match.
			boolean shouldGroup = false;

			// Check if we have an event to group, and if we do, create a start
			// time.
			if (currentEvent != null) 
			{
				int hours = 0;
				Date startTime = null;
				// The gap is measured from the event's last item, not its first, so an event can
				// keep growing as long as consecutive items stay close.
				MediaItem startItem = currentEvent.getLastItem();
				if (startItem != null) 
				{
					startTime = startItem.getCreationDate();
				}
				
				// Do we have a grouping match of the item with the cluster?
				if (StoryMatcher.matchesItem(currentEvent, item))
				{
					// How many hours are between these two pictures?
					hours = new DateSpan(startTime, creationTime).getHoursBetween();
					
					// At home, an item joins only on the same calendar day within 24 hours. Away,
					// or with no known home, a gap of up to 48 hours is allowed.
					if (homeLocation != null && !isAwayFromHome) 
					{
						// True if same calendar day
						shouldGroup = isWithinOneDay(creationTime, startTime);
					}
					else 
					{
						// Call it the same event if they are less than 48 hours
						shouldGroup = (hours <= 48);
					}
				}
				else
				{
					// An item that fails the matcher can still join if the event's window covers
					// it, but only on the same calendar day.
					boolean check = StoryMatcher.fitsWithinWindow(currentEvent, cursor, isTemporalWindowExtended);
					if (check)
						shouldGroup = isWithinOneDay(creationTime, startTime);
				}
				
			}

			// Add the item to the current group
			if (shouldGroup) 
			{
				currentEvent.addMediaItem(item);
				// Window-extended items are added but not tracked, so they leave the location
				// history unchanged. That history drives titles and the away-from-home size
				// checks.
				if (!isTemporalWindowExtended[0])
				{
					currentEvent.trackItem(item);
				}
			}

			int currentItemsLimit = 0;
			if (currentEvent != null)
				currentItemsLimit = (currentEvent.getStoryType() == awayEventType) ? maxItemsInAwayFromHomeEvent : maxItemsInTripOrHomeEvent;
			
			// If the item didn't match the group, or if the group is full
			if (shouldGroup == false || (currentEvent != null && currentEvent.getMediaItemCount() >= currentItemsLimit)) 
			{
				if (currentEvent != null)
				{
					Log.d("RTSDK-StoryCreation", "Group item is false, Cluster size is: " + currentEvent.getMediaItemCount());
				}
				
				// See if the group is big enough to become an event
				if (meetsMinimumSize(currentEvent, homeLocation, minItemsInTripOrHomeEvent, minItemsInAwayFromHomeEvent)) 
				{
					Log.d("RTSDK-StoryCreation", "Should add event is true");
					
					// Complete the new event
					Story completedEvent = finalizeStory(currentEvent,
													homeLocation,
													context,
													storyBuilder);

					// Add to our events list.
					if (currentTrip != null)
					{
						// While a trip is open, finished events are held back. They are published
						// only when the trip closes with at least minItemsInAwayFromHomeEvent more
						// items than the last held event.
						Log.d("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
						events.add(completedEvent);
					}
					else
					{
						// Add it to our stories, and tell our story builder.
						stories.add(completedEvent);
						Log.d("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
						notifyStoryCreated(storyBuilder, completedEvent);
					}
				}

				// Determine what kind of an event we're going to create
				StoryType storyType = homeEventType;
				if (isAwayFromHome)
				{
					storyType = awayEventType;
				}

				// Start tracking a new event, as long as it passes away from
				// home check.
				if (!shouldGroup && (!isAwayFromHome || (isAwayFromHome && allowMaxLimitAwayEvent)))
					currentEvent = createStory(item ,storyType);
				else
					currentEvent = null;
			}

			//If a trip is longer than the max limit, we need to create a new trip
			if (currentTrip != null && currentTrip.getMediaItemCount() > maxItemsInTripOrHomeEvent && (currentEvent != null & currentEvent.getMediaItemCount() <= 1)) 
			{
				Log.d("RTSDK-StoryCreation", "Ending current trip because of max items!");

				// Keep track of events in the current trip, and add them to the list if they meet
				// stats requirements when our trip closes.
				if (currentTrip.getMediaItemCount() >= minItemsInTripOrHomeEvent) 
				{
					Log.d("RTSDK-StoryCreation", "Added trip: " + currentTrip.getTitle());
					stories.add(finalizeStory(currentTrip, homeLocation, context, storyBuilder));

					// Tell our story builder
					notifyStoryCreated(storyBuilder, currentTrip);
				}
				
				if (exceedsLastStoryBy(currentTrip, events, minItemsInAwayFromHomeEvent)) 
				{
					Log.d("RTSDK-StoryCreation", "Adding " + events.size() + " events during trip");
					notifyStoriesCreated(storyBuilder, events);
					stories.addAll(events);
				}
				events.clear();
				currentTrip = null;
			}
			
			// If we have not been handling a trip, then start one now.
			if (currentTrip == null) 
			{
				// Start tracking trip if we're away from home. Also handle
				// group-straddle trips which can start with an in-home item.
				if (isAwayFromHome && !isTemporalWindowExtended[0])
				{
					if (currentEvent != null && currentEvent.getMediaItemCount() > 0) 
					{
						// Some of the first items in the group may have occurred before the threshold of
						// time proximity which is allowed in order to be considered a single trip
						// therefore, we will use those pictures for the new trip we are creating
						currentTrip = cloneStoryWithType(currentEvent, tripEventType);
					}
					else 
					{
						currentTrip = createStory(item, tripEventType);
					}
				}
			}
			else 	// We are in a trip, lets do the math
			{
				Date startTime = null;
				MediaItem startItem = currentTrip.getLastItem();
				if (startItem != null) 
				{
					startTime = startItem.getCreationDate();
				}
				
				int hours = new DateSpan(startTime, creationTime).getHoursBetween();

				// Check if we need to end trip by timeout
				if ((!isTemporalWindowExtended[0] && !isAwayFromHome && item.isAnalysed()) || ((!item.isAnalysed() && hours > (4 * 24)))) 
				{
					Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getMediaItemCount());
					if (currentTrip.getMediaItemCount() >= minItemsInTripOrHomeEvent) 
					{
						// An open event with more than one item continues past the trip's end, so
						// its items are taken out of the trip and are not counted in both.
						if (currentEvent != null && currentEvent.getMediaItemCount() > 1) 
						{
							Log.d("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentEvent.getMediaItemCount() + " items from trip!");
							for (MediaItem mItem : currentEvent.getMediaItemsInternal()) 
							{
								currentTrip.removeMediaItem(mItem);
							}
						}
						
						Log.d("RTSDK-StoryCreation", "Adding trip with " + currentTrip.getMediaItemCount() + " items");
						stories.add(finalizeStory(currentTrip, homeLocation, context, storyBuilder));

						// Tell our story builder
						notifyStoryCreated(storyBuilder, currentTrip);

						if (exceedsLastStoryBy(currentTrip, events, minItemsInAwayFromHomeEvent)) 
						{
							Log.d("RTSDK-StoryCreation", "Adding " + events.size() + " events during trip");
							notifyStoriesCreated(storyBuilder, events);
							stories.addAll(events);
						}
					}
					
					// Clear up events.
					events.clear();
					currentTrip = null;
				}
			
				else // We need to add this item to existing trip. Check if we would reach max items or not
				{
					boolean didAddToCurrentTrip = false;

					LocationHistory locations = currentTrip.getItemTracker();
					Location tripLastLoc = locations.getLastLocation();

					Location loc = item.getLocation();
					// The item joins the trip if it is within 96 hours of the trip's last item,
					// came through an extended window, or is near the last tracked trip location
					// (isNear with 60).
					if (hours <= (4 * 24) || isTemporalWindowExtended[0] || (loc != null && loc.isNear(tripLastLoc, 60))) 
					{
						currentTrip.addMediaItem(item);
						currentTrip.trackItem(item);
						didAddToCurrentTrip = true;
					}

					if (didAddToCurrentTrip == false || (currentTrip != null && currentTrip.getMediaItemCount() >= maxItemsInTripOrHomeEvent)) 
					{
						Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getMediaItemCount());
						// Finish the trip
						boolean removedCurrentEventItems = false;
						if (currentTrip.getMediaItemCount() >= minItemsInTripOrHomeEvent) 
						{
							if (currentEvent != null && currentEvent.getMediaItemCount() > 1) 
							{
								Log.d("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentEvent.getMediaItemCount() + " items from trip!");
								for (MediaItem mItem : currentEvent.getMediaItemsInternal()) 
								{
									currentTrip.removeMediaItem(mItem);
								}
								removedCurrentEventItems = true;
							}
							
							Log.d("RTSDK-StoryCreation", "Adding trip with " + currentTrip.getMediaItemCount() + " items");
							stories.add(finalizeStory(currentTrip, homeLocation, context, storyBuilder));
	
							// Tell our story builder
							notifyStoryCreated(storyBuilder, currentTrip);
	
							if (exceedsLastStoryBy(currentTrip, events, minItemsInAwayFromHomeEvent)) 
							{
								Log.d("RTSDK-StoryCreation", "Adding " + events.size() + " events during trip");
								notifyStoriesCreated(storyBuilder, events);
								stories.addAll(events);
							}
							events.clear();
						}
						
						// Now start the new trip
						if (removedCurrentEventItems) 
						{
							currentTrip = cloneStoryWithType(currentEvent, tripEventType);
						} 
						else if (didAddToCurrentTrip)
						{
							currentTrip = null;
						}
						else 
						{
							currentTrip = createStory(item, tripEventType);
						}
					}
					
				}
			}
		}

		// See if we need to complete the event or trip. 
		if (meetsMinimumSize(currentEvent, homeLocation, minItemsInTripOrHomeEvent, minItemsInAwayFromHomeEvent)) 
		{
			Story completedEvent = finalizeStory(currentEvent, homeLocation, context, storyBuilder);

			if (currentTrip != null) 
			{
				Log.d("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
				events.add(completedEvent);
			}
			else 
			{
				Log.d("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
				stories.add(completedEvent);

				// Tell our story builder
				notifyStoryCreated(storyBuilder, completedEvent);
			}
		}
		
		// Don't forget to add the last trip as well.
		if (currentTrip != null && currentTrip.getMediaItemCount() >= minItemsInTripOrHomeEvent) 
		{
			Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getMediaItemCount());
			Log.d("RTSDK-StoryCreation", "Adding trip with " + currentTrip.getMediaItemCount() + " items");
			stories.add(finalizeStory(currentTrip, homeLocation, context, storyBuilder));

			// Tell our story builder
			notifyStoryCreated(storyBuilder, currentTrip);

			if (exceedsLastStoryBy(currentTrip, events, minItemsInAwayFromHomeEvent)) 
			{
				Log.d("RTSDK-StoryCreation", "Adding " + events.size() + " events during trip");
				notifyStoriesCreated(storyBuilder, events);
				stories.addAll(events);
			}

			// Clear up events.
			events.clear();
		}

		return stories;
	}
	
	private static void notifyStoriesCreated(StoryBuilder storyBuilder, List<Story> stories) 
	{
		for (Story story : stories) 
		{
			notifyStoryCreated(storyBuilder, story);
		}
	}

	private static void notifyStoryCreated(StoryBuilder storyBuilder, Story story) 
	{
		storyBuilder.getStoryConsumer().onStoryCreated(storyBuilder, story);
	}
	
	private static boolean exceedsLastStoryBy(Story story, List<Story> stories, int itemAffix) 
	{
		if (stories.size() == 0)
		{
			return false;
		}
		
		Story lastStory = stories.get(stories.size() - 1);
		
		// Compares against the last held event only. For example, trip 20, last event 12,
		// itemAffix 7 gives 8 >= 7, which is true.
		return (story.getMediaItemCount() - lastStory.getMediaItemCount()) >= itemAffix;
	}

	private static boolean meetsMinimumSize(Story story, Location homeLocation, int minItemsInTripOrHomeEvent, int minItemsInAwayFromHomeEvent) 
	{
		boolean b = false;

		if (story != null) 
		{
			// The threshold follows the story's last tracked location: the away minimum if it is
			// away from home, otherwise the normal one.
			b = story.getMediaItemCount() >= (!isStoryAwayFromHome(story, homeLocation) ? minItemsInTripOrHomeEvent : minItemsInAwayFromHomeEvent);
		}

		return b;
	}

	private static Story createStory(MediaItem item, StoryType type) 
	{
		Story result = new Story(type);		
		result.addMediaItem(item);
		result.trackItem(item);

		return result;
	}

	private static Story cloneStoryWithType(Story story, StoryType type) 
	{
		Story result = new Story(type);		
		result.getMediaItemsInternal().addAll(story.getMediaItemsInternal());		
		result.ensureTracker();

		return result;
	}

	private static Story finalizeStory(Story story, Location homeLocation, Context context, StoryBuilder storyBuilder) 
	{
		boolean titleChanged = true;
		
		// Uses the tracker's size, not the item count. A story with no tracked items always gets a
		// date-range title.
		int mediaItemCount = story.getItemTracker().size();
		String title = null;
		boolean isTripStory = story.getStoryType() == tripEventType ? true : false;
		
		if (mediaItemCount > 0) 
		{
			title = locationTitle(story, homeLocation, context);
		}
		
		// Fall back to a date range if we couldn't build a title out of the locations
		if (title == null)
		{
			title = dateRangeTitle(story, isTripStory, context);
		}
		else
		{
			// The flag passed to applyTitle is false for a location title and true for the
			// date-range fallback.
			titleChanged = false;
		}
		
		story.applyTitle(title, titleChanged);		
		story.indexItems();
		story.updateIdentifier();

		return story;
	}
	
	static boolean isAwayFromHome(Location location, Location homeLocation) 
	{		
		// Not away from home if there is no home location
		// or if there is nothing to compare to
		if (homeLocation == null || location == null) 
		{
			return false;
		}
		
		if (location.hasGeoLocation() == false) 
		{
			return false;
		}

		// We're away from home if location is not near home
		if (!homeLocation.isNear(location, 60)) 
		{
			return true;
		}
				
		return false;
	}
	
	static boolean isStoryAwayFromHome(Story story, Location homeLocation)
	{
		Location loc = story.getItemTracker().getLastLocation();
		return isAwayFromHome(loc, homeLocation);
	}

	/**
	 * Find home location from the media items of the story builder.
	 * @return location representing the user's home.
	 */	
	static Location findHomeLocation(StoryBuilder storyBuilder) 
	{
		Location homeLocation = null;
		LocationCellMap locationCellMap = new LocationCellMap();
		LocationCell volatileLocCell = null;

		// learn whereabouts
		MediaItemProvider cursor = storyBuilder.getMediaItemProvider();
		// Walks the raw provider from its first item. createStories then wraps the same provider
		// and restarts it with moveToFirst.
		for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) 
		{			
			MediaItem item = cursor.getMediaItem();			
			if (item == null)
			{
				continue;
			}

			Location loc = item.getLocation();
			if (loc == null)
			{
				continue;
			}

			// Keeps the cell of the previous item, so a run of nearby items skips the map lookup.
			// Only moving into another known cell records a visit.
			if (volatileLocCell != null) 
			{
				if (!volatileLocCell.isInCell(loc)) 
				{
					LocationCell locCell = locationCellMap.findCell(loc);
					if (locCell != null) 
					{
						volatileLocCell = locCell.recordVisit();
						volatileLocCell.addLocation(loc);
					} 
					else 
					{
						volatileLocCell = new LocationCell(loc);
						locationCellMap.addCell(volatileLocCell);
					}
				} 
				else 
				{
					volatileLocCell.addLocation(loc);
				}
			} 
			else 
			{
				volatileLocCell = locationCellMap.findCell(loc);
				if (volatileLocCell == null) 
				{
					volatileLocCell = new LocationCell(loc);
					locationCellMap.addCell(volatileLocCell);
				} 
				else 
				{
					volatileLocCell.addLocation(loc);
				}
			}
		}

		int pop = locationCellMap.getTotalPopulation();
		
		// We need at least 10 locations to be reasonably sure where
		// home is located
		if (pop >= 10) 		
		{
			LocationCell bestCell = locationCellMap.getBestCell();

			// Find the best location to represent the home. 
			if (bestCell != null) 
			{
				homeLocation = bestCell.getCenter();
				
				// Now we know from which cell the home is, we pick the recorded location inside the cell
				// which is closest to the cell center and copy its place details
				ArrayList<Location> locations = bestCell.getLocations();
				if (locations != null) 
				{	
					Location details = null;
					double homeLatitude = homeLocation.getLatitude();
					double homeLongitude = homeLocation.getLongitude();
					
					double min = Double.MAX_VALUE;
					for (Location l : locations) 
					{
						double currentLat = l.getLatitude();
						double currentLong = l.getLongitude();
						
						// Longitude distance is scaled by the two latitudes so that it is
						// comparable with latitude distance before combining them.
						double dLat = Location.latitudeDistance(currentLat, homeLatitude);
						double dLong = Location.scaledLongitudeDistance(currentLong, homeLongitude, currentLat, homeLatitude);
						
						double distance = Math.sqrt(dLat * dLat + dLong * dLong);
						// Strict comparison, so on a tie the first location in the cell's list
						// supplies the place details.
						if (!(min > distance))
							continue;
						else 
						{
							min = distance;
							details = l;
						}						
					}
					
					if (null != details) 
					{
						homeLocation.setCity(details.getCity());
						homeLocation.setCountry(details.getCountry());
						homeLocation.setPlacename(details.getPlacename());
						homeLocation.setRegion(details.getRegion());
					}
				}
				
				// We have a home location, so copy it to the cache.
				storyBuilder.setHomeLocation(homeLocation);
			}
		}

		return homeLocation;
	}
	
    /**
     * @param story - The story you want a title for
     * @param homeLocation - The users home location. 
     * @param context - Not used for now.
     * @return {@link String} which can be used as title for provided story
     */
    static String locationTitle(Story story, Location homeLocation, Context context) 
    {
    	boolean trip = story.getStoryType() == tripEventType ? true : false;

    	String value = null;
    	String area = null;
    	
    	LocationHistory history = story.getItemTracker();
    	String placename = history.getPlacenames().getPrimary();
		String placematch = history.getPlacenames().getSecondary();
    			
    	// A non-trip title is "secondary - primary" place name, or the primary place name alone.
    	if (!trip) 
    	{
    		if (placename != null && placematch != null)
    			value = placematch + " - " + placename;
    		else if (placename != null)
    			value = placename;
    	}
    	else 
    	{
    		String city = history.getCities().getPrimary();
    		String citymatch = history.getCities().getSecondary();
    		String region = history.getRegions().getPrimary();
    		String regionmatch = history.getRegions().getSecondary();
    		String country = history.getCountries().getPrimary();
    		String countrymatch = history.getCountries().getSecondary();
    				
    		if (placematch == null) 
    		{
    			if (placename != null) 
    			{
    				value = tripToTitle(placename, context);
    			}
    		} 
    		else {
    			if (placematch != null)
    			{
    				if (city != null && citymatch == null && regionmatch == null) 
    				{  					
    					value = tripToTitle(city, context);
        			}
    				else if (region != null && regionmatch == null) 
    				{   
    					// This checks if the region is different than the home region
    					if (homeLocation.getRegion() == null || homeLocation.getRegion().equals(region)) 
    					{
    						value = citymatch != null ? tripBetweenTitle(citymatch, city, context) : null;
    					}					
        				else
        					value = tripToTitle(region, context);
        			}
    				// This checks if the country is different than the home country
    				else if (country != null && countrymatch == null) 
    				{   
    					if (homeLocation.getCountry() == null || homeLocation.getCountry().equals(country)) 
    					{
    						value = regionmatch != null ? tripBetweenTitle(regionmatch, region, context) : null;
    					}    					
        				else
        					value = tripToTitle(country, context);
	        		} 
    				else if (countrymatch != null)
    				{
    		    		// This checks if we're home or away
    					if (homeLocation.getCountry() != null && homeLocation.getCountry().equals(countrymatch)) 
    					{
    						// Both countries were seen and one is home. The home side is replaced
    						// by a region found in the history, and no title is made if none is
    						// found.
    						area = history.findRegion(homeLocation.getCountry(), false);
    						if (area != null)
    							value = tripBetweenTitle(area, country, context);
        				}
        				else if (homeLocation.getCountry() != null && homeLocation.getCountry().equals(country)) 
        				{  
    						area = history.findRegion(homeLocation.getCountry(), true);
    						if (area != null)
    							value = tripBetweenTitle(countrymatch, area, context);
        				}
        				else
        				{  					
    						value = tripBetweenTitle(countrymatch, country, context);        					
        				}
        			} 
        		}    			
    		}
    		
    		// This checks if all tests failed
    		if (value == null) 
    		{
        		// Fallback when no city, region or country rule produced a title.
        		if (placename != null && placematch != null) 
        		{
    				value = tripBetweenTitle(placematch, placename, context);
    			} 
    			else if (placename != null) 
    			{
    				value = tripToTitle(placename, context);
    			}    			
    		}
    	}
    	
		return value;
    }
    
    public static String dateRangeTitle(Story story, boolean isTrip, Context context) 
    {
    	String result = null;
    	Date dt1 = story.getStartDate();
        Date dt2 = story.getEndDate();
        
		if (dt1 != null && dt2 != null)
		{
			// Swaps so that dt1 is the later date and dt2 the earlier one, whichever order the
			// story returns them in.
			if (dt1.before(dt2)) 
			{
				Date tmp = dt1;
				dt1 = dt2;
				dt2 = tmp;
			}
		
			java.util.Calendar c1 = java.util.Calendar.getInstance();
			java.util.Calendar c2 = java.util.Calendar.getInstance();

			c1.setTime(dt2);
			c2.setTime(dt1);

			// The same day is judged by year and day of year in the default calendar's zone.
			boolean sameDay = ((c1.get(java.util.Calendar.YEAR) == c2.get(java.util.Calendar.YEAR)) && (c1.get(java.util.Calendar.DAY_OF_YEAR) == c2
					.get(java.util.Calendar.DAY_OF_YEAR)));
			if (!sameDay) 
			{
				// Earlier date first, both in the medium date style.
				result = dateFormat.format(dt2) + " - " + dateFormat.format(dt1);
			}
			else
			{
				result = dateFormat.format(dt1);
			}
		}
		
		return isTrip ? tripOnDateTitle(result, context) : result;
    }

    //todo: Use context
    private static String tripToTitle(String location, Context context) 
    {
    	// Titles are fixed English text. A null location gives a null title.
    	return location != null ? String.format("Trip to %1$s", location) : null;    	
    }
    
    //todo: Use context
    private static String tripBetweenTitle(String place1, String place2, Context context) 
    {
    	// Both places must be non-null for a title, otherwise null.
    	return place1 != null & place2 != null ? String.format("Trip to %1$s and %2$s", place1, place2) : null;    	
    } 

    //todo: Use context
    private static String tripOnDateTitle(String date, Context context) 
    {
    	return formatString(date, "Trip on %1$s");    	
    } 
    
    private static String formatString(String text, String format) 
    {
    	return String.format(format, text);
    }
}
