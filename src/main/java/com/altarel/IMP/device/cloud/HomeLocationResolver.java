package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that fills in location names for library items that have coordinates but no name. It
 * tries persistent-ID matches and a nearby-location cache first, then cloud lookups, on one
 * background thread at a time. It also owns the persisted home location.
 */
public class HomeLocationResolver implements CloudRequestExecutor.ResultListener, NotificationObserver
{
	final private Object threadLock = new Object();
	final private Object counterLock = new Object();
	
	List<MediaItem> pendingItems = new ArrayList<>(50);   // resolved items waiting to be notified

	private long lastResolveTime;
	/**
	 * Starts at -1 so allRequestsDone() reads true before any batch has run; a batch sets it to
	 * the number of lookups sent, and each callback decrements it.
	 */
	private int outstandingRequests = -1;						// number of outstanding GEO lookup requests
	/**
	 * Reset to 0 at each batch start; if it is still 0 once a batch's lookups finish, resolution
	 * stops.
	 */
	private int resolvedCount = -1;
	private boolean cloudSignedIn = false;
	private boolean suspended;

	private Locations knownLocations = new Locations();		// cache of locations resolved in this session
	private Location homeLocation = null;
	private Location pendingLocation = null;
	private ResolverThread resolverThread = null;
	private Timer retryTimer = null;

	private boolean cloudEnabled = AppConfig.getBoolean("HomeLocation_enabled", true);
	private boolean useAutomaticLocation = AppConfig.getBoolean("HomeLocation_use_automatic", true);

	private static HomeLocationResolver instance = null;
	
	public static synchronized HomeLocationResolver getInstance()
	{
		if (instance == null)
		{
			instance = new HomeLocationResolver();
		}
		return instance;
	}
	
	/**
	 * Reads the manual key only when automatic location is off; setHomeLocation() always writes
	 * the automatic key.
	 */
	private HomeLocationResolver()
	{
		if (useAutomaticLocation) 
		{
			this.homeLocation = (Location) AppConfig.getObject("HomeLocation", null);
		} 
		else
		{
			this.homeLocation = (Location) AppConfig.getObject("HomeLocation_manual_setting", null);
		}

		// register listeners
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.in");
		NotificationCenter.getInstance().addObserver(this, "cloud.user.did.sign.out");
		NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

		// trigger the start of the process
		if (DeviceHelper.isCloudUserLoggedIn())
		{
			cloudSignedIn = true;
			startResolution();
		}
	}

	// used to schedule the next attempt of resolution
	private void scheduleRetry(long delay)
	{
		// Only one retry can be pending; calls made while a timer waits are dropped, and the timer
		// task clears the field before restarting.
		if (this.retryTimer == null)
		{
			this.retryTimer = new Timer();

			this.retryTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					retryTimer.cancel();
					retryTimer = null;
					startResolution();
				}
			}, delay);
		}
	}
	
	public synchronized void startResolution()
	{
		// lastResolveTime is set when the thread stops, so restarts are at least 5 s apart.
		// Example: stopped 2000 ms ago gives a retry in 3000 ms.
		long n = System.currentTimeMillis() - this.lastResolveTime;
		if (n < 5000)
		{
			scheduleRetry(5000 - n);
		}
		else if (this.resolverThread == null || !this.resolverThread.isRunning())
		{
			this.resolverThread = new ResolverThread();
			this.resolverThread.start();
		}
	}

	public void stopResolving()
	{
		if (this.resolverThread != null)
		{
			this.resolverThread.requestStop();
			this.resolverThread = null;
		}
	}

	public boolean isResolving()
	{
		return (this.resolverThread != null && this.resolverThread.isRunning());
	}

	// Called from the resolver thread loop.  Returns false when there is nothing left to resolve.
	public boolean resolveBatch()
	{
		List<MediaItem> allList = queryUnresolvedItems();

		// Match on known locations that we've cached
		List<MediaItem> localResolved = resolveLocalMatches(allList);
		// Count of items still unnamed after local matching; one cloud request, and one callback,
		// is expected per item.
		int numRemote = localResolved.size();

		// Set the counter before sending, so early callbacks decrement the right value.
		setOutstandingRequests(numRemote);
		resetResolvedCount();

		// send out requests for all items left
		if (numRemote > 0)
		{
			requestLocationLookup(localResolved);
			return true;
		}
		else if (allList.size() == 0)
		{
			// but only report false, and only stop the thread, if the entire list is empty
			return false;
		}

		// Everything was named locally: publish those items and return true so the loop queries
		// the next page. The counter is 0, so the thread does not wait.
		notifyPendingItems();		// record any cached/local resolutions and start over with query
		return true;
	}

	public void applyLocationUpdate(Location loc)
	{
		// try to match with previously downloaded items
		MediaItem m = new MediaItem();
		m.setLatitude(loc.getLatitude());
		m.setLongitude(loc.getLongitude());

		List<MediaItem> allList = new ArrayList<>(1);
		allList.add(m);

		// The temporary item carries only coordinates, so only a cached location within 0.5 can
		// name it.
		List<MediaItem> localResolved = geocodeNearby(allList);

		if (localResolved.size() > 0)
		{
			setHomeLocation(new Location(localResolved.get(0)));
		}
		// otherwise...
		else
		{
			// if we're not signed in then mark the resolution as pending
			if (!cloudSignedIn)
			{
				// The resolver thread consumes this on its next loop pass.
				pendingLocation = loc;
				return;
			}

			// nothing to do without a cloud device
			CloudDevice dev = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
			if (dev == null)
			{
				return;
			}

			// ask the cloud to normalize this location, and when it comes back
			// use the updated location to set our home location
			dev.resolveDownloadUrl(m, new CloudRequestExecutor.ResultListener()
			{
				@Override
				public void onResult(MediaItem mi, Device d, Exception e)
				{
					// if we got a successful response from the cloud then use whatever it gave us
					if (e == null)
					{
						Location cloudResolved = new Location(mi);
						TagLogger.debug("RP-MediaLibrary", "Home location: " + cloudResolved.toString());
						setHomeLocation(cloudResolved);
					}
					// if there was an error then use the original value
					else
					{
						setHomeLocation(loc);
					}
				}
			});
		}
	}

	public Location getHomeLocation()
	{
		return homeLocation;
	}

	public void setHomeLocation(Location loc)
	{
		// Always persisted under the automatic key, whichever key the constructor read.
		AppConfig.putObject("HomeLocation", loc);
		this.homeLocation = loc;
	}

	private void requestLocationLookup(List<MediaItem> allList)
	{
		CloudDevice dev = (CloudDevice) DeviceManager.getInstance().getFirstDeviceWithFlags(8);
		if (dev != null)
		{
			// initiate all requests
			for (MediaItem item : allList)
			{
				dev.resolveDownloadUrl(item, this);
			}
		}
		else
		{
			// no cloud device, so no callbacks will arrive; finish the batch now
			setOutstandingRequests(0);
			onAllRequestsFinished();
		}
	}

	/**
	 * Generates and executes a query that returns items with defined GeoLocation data
	 * @return A List of MediaItems, up to 50, which contain GEO coordinates, but no location name
	 */
	private List<MediaItem> queryUnresolvedItems()
	{
		// find items to work on: those which match GEO latitude and longitude, but no location name
		// Build the query
		MediaQuery query = new MediaQuery(0);
		// Pages of 50 items; pendingItems is sized to match.
		query.setQueryLimit(1, 50);

		// narrow down to the items that don't have a normalized location
		query.addPredicate(new MediaPropertyPredicate(null, MediaItem.PROPERTY_LOCATION_NAME, 0));
		query.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
		query.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));

		query.setSortOrder(new SortDescriptor(MediaItem.PROPERTY_RELEASE_DATE, false));

		// if we have connected devices then limit the results to those
		List<Device> devices = DeviceManager.getInstance().getDevicesWithFlags(32771);
		if (devices != null && devices.size() > 0)
		{
			List<String> deviceIDs = new ArrayList<>(devices.size());
			for (Device device : devices)
			{
				deviceIDs.add(device.getIdentifier());
			}
			MediaPropertyPredicate devPred = new MediaPropertyPredicate(deviceIDs, MediaItem.PROPERTY_DEVICE_ID, 5);
			query.addPredicate(devPred);
		}

		return MediaLibrary.getInstance().executeBlockingQuery(query);
	}

	/**
	 * This method checks items with coordinates to see if a location name is already available:
	 * 1) from items in the local library with the same persistent ID that already have a name
	 * 2) from a nearby (within 0.5) location in the locations' cache that has a name
	 * Items resolved this way are saved and added to the pending list.
	 * @param allList
	 * @return List of the items that still have no location name
	 */
	private List<MediaItem>  resolveLocalMatches(List<MediaItem> allList)
	{
		// Order matters: geocodeNearby() skips items already named by persistent ID, and
		// filterUnnamed() keeps only what both steps missed.
		List<MediaItem> matchByPID = matchByPersistentId( allList );
		saveResolvedItems( matchByPID);
		
		List<MediaItem> geocodeNearbyList =  geocodeNearby( allList );
		saveResolvedItems( geocodeNearbyList);
		
		List<MediaItem> ret = filterUnnamed( allList );  // All the remaining 'unnamed items'
		return ret;  // the full list of all items still not having a name
	}

	/**
	 * only passes out the items without name yet (Still requires updating)
	 * @param allList list to separate.
	 * @return new List<MediaItem> of items without defined location.
	 */
	private List<MediaItem> filterUnnamed( List<MediaItem> allList)
	{
		List<MediaItem> ret = new ArrayList<>( allList.size() );
		for (MediaItem mediaItem : allList)
		{
			String name = mediaItem.getLocationName();
			if (name == null)
			{
				ret.add(mediaItem);
			}
		}
		return ret;
	}

	/**
	 * looks up nearby locations in the cache of discovered locations
	 * @param allList list of items to find nearby locations
	 * @return the items that got a location from the cache
	 */
	private List<MediaItem> geocodeNearby(List<MediaItem> allList)
	{
		List<MediaItem> localResolved = new ArrayList<>();
		for (MediaItem item : allList)
		{
			String name = item.getLocationName();
			if (name == null)
			{
				// start off with the geo coordinates
				Location toResolve = new Location(item);

				// check if we can use the local location cache to figure out the name
				Location match = knownLocations.findNearest(toResolve, 0.5);
				if (match != null)
				{
					item.copyLocationFrom(match, false);
					localResolved.add(item);
				}
			}
		}
		return localResolved;
	}

	/**
	 * Will resolve items with matching location date by globalID looking into the data, stored.
	 * @param allList list of items to deal with.
	 * @return List<MediaItem>  for the resulting items if any, which needs update/notification.
	 */
	private List<MediaItem> matchByPersistentId(List<MediaItem> allList)
	{
		// query the local library to see if any resolved items have the persistent ID
		List<MediaItem> localResolved = new ArrayList<>();

		// start by extracting the persistent IDs
		List<String> persistentIDs = new ArrayList<>();

		for (MediaItem media : allList)
		{
			String persistentID = media.getGlobalPersistentID();
			if (persistentID != null)
			{
				persistentIDs.add(persistentID);
			}
		}

		// if none of the input items have a persistent ID then bail
		if (persistentIDs.size() > 0)
		{
			// build a query that looks for known items using the persistent ID
			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(null, MediaItem.PROPERTY_LOCATION_NAME, 2));
			query.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
			query.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));
			query.addPredicate(new MediaPropertyPredicate("RPCLOUD", MediaItem.PROPERTY_DEVICE_ID, 0));
			query.addPredicate(new MediaPropertyPredicate(persistentIDs, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 5));

			// if we got any matches then copy their locations onto the original items
			List<MediaItem> resultList = MediaLibrary.getInstance().executeBlockingQuery(query);
			if (resultList.size() > 0)
			{
				// create a map of persistent ID -> MediaItem
				Map<String, MediaItem> persistentIDToMediaItemMap = new HashMap<>();
				for (MediaItem mediaItem : allList)
				{
					// Items without an ID share the null key. With duplicate IDs the last item
					// wins, and earlier duplicates are not resolved here.
					persistentIDToMediaItemMap.put(mediaItem.getGlobalPersistentID(), mediaItem);
				}

				// now loop over the result list, and get the corresponding item from the original list
				for (MediaItem result : resultList)
				{
					MediaItem orig = persistentIDToMediaItemMap.get(result.getGlobalPersistentID());
					if (orig != null)
					{
						// copy the local data onto the original item
						orig.copyLocationFrom(result, false);

						// add the resolved result
						localResolved.add(orig);

						// also add the match item to my cache
						cacheLocation(result);
					}
				}
			}
		}
		return localResolved;
	}

	private void saveResolvedItem(MediaItem item)
	{
		// Unnamed items are neither written to the library nor queued for notification.
		if (item.getLocationName() != null)
		{
			if(   (item.getLocationCity() == null)
				&& ( item.getLocationRegion() == null)
				&& ( item.getLocationCountry() == null)
				)
			{
				TagLogger.info("RP-MediaLibrary"
							, "!!getplaces  EMPTY data for  : " + item );
			}
			MediaLibrary.getInstance().updateItem(item);
			pendingItems.add(item);
		}
	}

	private void cacheLocation(MediaItem mediaItem)
	{
		// keep the cache small
		if (knownLocations.getCount() >= 50)
		{
			knownLocations = new Locations();
		}
		// cache this info for possible future reuse
		knownLocations.addLocation(new Location(mediaItem));
	}

	private void saveResolvedItems(List<MediaItem> itemlist)
	{
		for (MediaItem mediaItem :  itemlist)
		{
			saveResolvedItem(mediaItem);
		}
	}

	@Override
	public void onResult(MediaItem mediaItem, Device newConnectedDevice, Exception ex)
	{
		// Decrement even on error, so a failed lookup still counts toward finishing the batch.
		onRequestDone();
		if (ex == null)
		{
			//  check to see if we actually received a name. If so save the MediaItem, otherwise do nothing as nothing was resolved
			String name = mediaItem.getLocationName();
			// An empty name counts as unresolved; the item stays unnamed and will come back in a
			// later query.
			if ((name != null) && (!name.isEmpty()))
			{
				saveResolvedItem(mediaItem);
				cacheLocation(mediaItem);
			}
		}
		// Runs after every callback but acts only once the counter reaches 0.
		onAllRequestsFinished();
	}

	private void notifyPendingItems()
	{
		// notify the group and move along
		int numItems = pendingItems.size();
		if (numItems > 0)
		{
			addResolvedCount(numItems);
			MediaLibraryNotification.notifyTertiary(pendingItems, this, null);
			pendingItems = new ArrayList<>(50);
			TagLogger.debug("RP-MediaLibrary", "Resolved n = " + numItems + " in suplemental GEO location lookup");
		}
	}

	private boolean allRequestsDone()
	{
		synchronized (counterLock)
		{
			return (this.outstandingRequests <= 0);
		}
	}

	private void setOutstandingRequests(int n)
	{
		synchronized (counterLock)
		{
			this.outstandingRequests = n;
		}
	}

	private void onRequestDone()
	{
		synchronized (counterLock)
		{
			this.outstandingRequests--;
		}
	}

	private int getOutstandingRequests()
	{
		synchronized (counterLock)
		{
			return this.outstandingRequests;
		}
	}

	private void addResolvedCount(int n)
	{
		synchronized( counterLock )
		{
			this.resolvedCount = this.resolvedCount + n;
		}
	}

	private void resetResolvedCount()
	{
		synchronized( counterLock )
		{
			this.resolvedCount = 0;
		}
	}

	private int getResolvedCount()
	{
		synchronized( counterLock )
		{
			return this.resolvedCount ;
		}
	}

	private void onAllRequestsFinished()
	{
		boolean wakeResolverThread = false;
		if (getOutstandingRequests() <= 0)
		{
			wakeResolverThread = true;
			notifyPendingItems();
			// A batch of cloud lookups that named nothing ends the effort. requestStop() stamps
			// the time, so the next start waits at least 5 s.
			if(getResolvedCount() == 0)
			{
				TagLogger.info("RP-MediaLibrary"
								, "Suplimental GEO location  fetching service is not working, terminating the effort");
				this.stopResolving();
			}
		}

		if (wakeResolverThread)
		{
			synchronized (threadLock)
			{
				// Wakes the resolver thread blocked in threadLock.wait() in run().
				threadLock.notifyAll();
			}
		}
	}

	@Override
	public void handleNotification(String name, Object userInfo, Object source)
	{
		switch (name)
		{
			case "cloud.user.did.sign.in":
				TagLogger.debug("RP-MediaLibrary", "user signed in");

				// It's possible that a device won't be ready so we need to verify that there is
				// actually a cloud device available before we check the cloud sign in flag.
				DeviceManager devMgr = DeviceManager.getInstance();
				Device dev = (devMgr != null ? devMgr.getFirstDeviceWithFlags(8) : null);
				if (dev != null && dev.getUser() != null)
				{
					cloudSignedIn = true;
					startResolution();
				}
				break;

			case "cloud.user.did.sign.out":
				TagLogger.debug("RP-MediaLibrary", "user signed out");
				cloudSignedIn = false;
				break;

			case "app.suspend.background.activity":
				suspended = true;
				break;

			case "app.resume.background.activity":
				suspended = false;
				break;

			case "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE":
				// Only starts a pass when signed in and idle, and only if the change contains an
				// unnamed item with coordinates.
				if ((userInfo instanceof MediaLibraryNotification) && cloudSignedIn && !isResolving())
				{
					// see if we have new items that still need to be resolved
					boolean moreToResolve = false;

					List<MediaItem> items = ((MediaLibraryNotification) userInfo).getPrimaryList();
					if (items != null)
					{
						for (Object obj : items)
						{
							// the notification might not always be media items, so check the type
							if (obj instanceof MediaItem)
							{
								MediaItem mediaItem = (MediaItem) obj;

								// A longitude of exactly 0 is treated as no coordinates.
								if (mediaItem.getLongitude() != 0 && mediaItem.getLocationName() == null)
								{
									TagLogger.debug("RP-MediaLibrary", "We need to resolve more entities, since some were added without a name.");
									moreToResolve = true;
									break;
								}
							}
						}
					}

					if (moreToResolve)
					{
						startResolution();
					}
				}
				break;
		}
	}

	private class ResolverThread extends Thread 
	{

		private boolean running = true;

		@Override
		public void run() 
		{
			try 
			{
				this.setPriority(MIN_PRIORITY);

				// set an initial delay
				sleep(2500L);

				// keep resolving while there are entities left
				while (isRunning()) 
				{
					// check if we have a pending location request
					if (pendingLocation != null)
					{
						Location loc = pendingLocation;
						pendingLocation = null;
						applyLocationUpdate(loc);
					}

					// see if all activity has ceased - if not then throttle ourselves
					if (shouldThrottle()) 
					{
						// wait a few seconds, then check again
						sleep(5000L);
					} 
					else 
					{
						// Pause between batches even when nothing is busy.
						sleep(3000);

						// Re-check, since a stop may have been requested during the sleep.
						if (isRunning()) 
						{
							boolean hasMoreItems = resolveBatch();
							if (!hasMoreItems) 
							{
								requestStop();
							}

							if (isRunning())
							{
								// wait until all outstanding lookup requests have completed
								synchronized (threadLock)
								{
									// Loops to survive spurious wakeups and exits early once
									// stopped.
									while (!allRequestsDone() && isRunning())
									{
										threadLock.wait();
									}
								}
							}
						}
					}
				}
			} 
			catch (Exception ex) 
			{
				TagLogger.error("RP-MediaLibrary", "GEO Location Resolver thread failed with exception ", ex);
			}
		}

		public boolean isRunning() 
		{
			return this.running;
		}

		public void requestStop()
		{
			this.running = false;
			lastResolveTime = System.currentTimeMillis();
		}

		public boolean shouldThrottle() 
		{
			// Back off while cloud reconcile is incomplete, library operations are active, or
			// background work is suspended.
			boolean reconciling = !CloudDevice.isReconcileCompleted();
			int activeOpCount = MediaLibrary.getInstance().getActiveOperationCount();
			return (reconciling || activeOpCount > 0 || suspended);
		}
	}

}
