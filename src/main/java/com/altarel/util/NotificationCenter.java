package com.altarel.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notification center provides a simple means of publishing broadcast messages
 * from producers to consumers. A reference count is used to manage the
 * lifetime of the central instance (think mixing singleton pattern with basic
 * object lifecycle idioms via acquire/release. This pattern is guaranteed to
 * work if the user respects the acquire/release usage pattern. One could use
 * the idiom as follows:
 * 
 * <pre>
 * void start() {
 *   NotificationCenter.acquire();
 * }
 * ...
 * void stop() {
 *   NotificationCenter.release();
 * }
 * </pre>
 * 
 * It is ok to post notifications after the instance has been released - that
 * is, it is ok to have the reference count go to zero as long as there are no
 * objects listening for notifications. However, as soon as a reference count
 * goes to one and there is at least on observer, notifications can be posted
 * using postNotification.
 */

public final class NotificationCenter {
	/**
	 * Registers an observer with the given notification. Neither argument
	 * may be null.
	 * 
	 * @param observer
	 * @param notification
	 */
	public final void addObserver(NotificationObserver observer, String notification) {
		// Observers are held weakly, so an observer must be strongly referenced elsewhere or it
		// silently stops being notified. The same observer added twice is notified twice.
		if (observer == null) {
			throw new NullPointerException("NC: observer may not be null: + observer");
		}
		
		if (notification == null) {
			throw new NullPointerException("NC: notification may not be null" + notification);
		}
		
		synchronized (lock) {
			ArrayList<WeakReference<NotificationObserver>> observerList = observers.get(notification);
			if (observerList == null) {
				observerList = new ArrayList<WeakReference<NotificationObserver>>();
				observers.put(notification, observerList);
			}
			
			int n = observerList.size();
			for (int i = 0; i < n; i++) {
				if (observerList.get(i).get() == null) {
					// A slot whose observer has been collected is reused before the list grows.
					observerList.set(i, new WeakReference<NotificationObserver>(observer));
					return;
				}
			}
			
			observerList.add(new WeakReference<NotificationObserver>(observer));
		}
	}
	
	/**
	 * Only the first matching entry is removed. The list is dropped once empty, so posting then
	 * returns early.
	 */
	public final void removeObserver(NotificationObserver observer, String notification) {
		
		if (observer == null) {
	    	throw new NullPointerException("NC: observer may not be null: + observer");
		}
		
		if (notification == null) {
			throw new NullPointerException("NC: notification may not be null" + notification);
		}

		synchronized (lock) {
			ArrayList<WeakReference<NotificationObserver>> observerList = observers.get(notification);
			if (observerList != null) {
				int n = observerList.size();
				for (int i = 0; i < n; i++) {
					NotificationObserver notificationObserver = observerList.get(i).get();
					if (notificationObserver == observer) {
						observerList.remove(i);
						// Stopping right after the removal keeps the index loop valid after the
						// list shrinks.
						break;
					}
				}
				
				if (observerList.isEmpty()) {
					observers.remove(notification);
				}
			}
		}
	}
	
	private void clear() {
		synchronized (lock) {
			observers.clear();
		}
	}
	
	/**
	 * Observers are copied under the lock and called outside it. Handlers can therefore add,
	 * remove or post without deadlocking, and observers added during dispatch miss this post.
	 */
	public final void postNotification(String notification, Object userInfo, Object source) {		
		if (notification == null) {
			throw new NullPointerException("NC: notification may not be null" + notification);
		}

		NotificationObserver[] observerArray;
		int count = 0;
		
		synchronized (lock) {
			ArrayList<WeakReference<NotificationObserver>> observerList = observers.get(notification);
			if (observerList == null) {
				return;
			}
			
			int n = observerList.size();
			// A nested post from inside a handler finds no spare array and allocates its own.
			observerArray = takeSpareArray(n);
	
			for (int i = 0; i < n; i++) {
				NotificationObserver observer = observerList.get(i).get();
				if (observer != null) {
					observerArray[count++] = observer;
				}
			}		
		}
		
		// careful! not in synchronized scope!
		for (int i = 0; i < count; i++) {
			try {
				// An exception from one observer is logged and the remaining observers are still
				// notified.
				observerArray[i].handleNotification(notification, userInfo, source);
			} catch (Exception e) {
				TagLogger.errorWithStackTrace("nc", "NC: dropped exception while posting \"" + notification + "\" from " + source, e);
			}
			// The slot is cleared so the recycled array does not keep observers strongly
			// reachable.
			observerArray[i] = null;
		}

		synchronized (lock) {
			recycleArray(observerArray);
		}
	}

	
	/**
	 * Gets the singleton instance of the notification center.
	 * 
	 * @return the instance of the notification center (may be null)
	 */
	
	public static NotificationCenter getInstance() {
		// Returns null before the first acquire and after the last release.
		return instance;
	}
	
	/**
	 * Acquires a reference to the notification center, creating the singleton
	 * notification center when the first reference is acquired, and incrementing
	 * the reference count for each acquisition.
	 */
	
	public static synchronized void acquire() {
		if (refCount == 0) {
			instance = new NotificationCenter();
		}
		
		refCount++;
	}

	/**
	 * Release the notification center, decrementing the reference count and dropping
	 * the instance only when the reference count goes to zero and all references have
	 * been released.
	 */
	
	public static synchronized void release() {
		if (--refCount <= 0) {
			// Observers are cleared so code still holding the old instance posts to nobody.
			getInstance().clear(); 
			instance = null;
		}
	}
	
	/**
	 * Constructs a notification center singleton instance.
	 */
	
	private NotificationCenter() {
		observers = new HashMap<String, ArrayList<WeakReference<NotificationObserver>>>();
	}
	
	/**
	 * Takes the spare array of notification observer objects if its length is >= count,
	 * or creates a new one otherwise. This is used as an optimization to avoid repeated
	 * allocation when posting notifications.
	 * 
	 * @return the observer array
	 */
	
	private NotificationObserver[] takeSpareArray(int count) {
		NotificationObserver[] arrayToReturn;
		// The returned array may be longer than count. Only the first count entries are used.
		if (spareObservers != null && count <= spareObservers.length) {
    		arrayToReturn = spareObservers;
    		spareObservers = null;
    	} else {
    		arrayToReturn = new NotificationObserver[count]; 
    	}		
		return arrayToReturn;
	}
	
	/**
	 * Recycles an array for a future call to takeSpareArray(...).
	 * 
	 * @param array the array to recycle.
	 */
	
	private void recycleArray(NotificationObserver[] array) {
		// Arrays over 512 entries are not kept, so one large fan-out does not hold a large array
		// indefinitely.
		if (array.length <= MAX_NOTIFICATION_OBJECTS_RECYCLED) {
			spareObservers = array;
		} else {
			spareObservers = null;
		}
	}
	
	private NotificationObserver[] spareObservers;
	private HashMap<String, ArrayList<WeakReference<NotificationObserver>>> observers;
	private final Object lock = new Object(); 
	private static NotificationCenter instance;
	private static int refCount = 0;
	
	private static final int MAX_NOTIFICATION_OBJECTS_RECYCLED = 512;	
}
