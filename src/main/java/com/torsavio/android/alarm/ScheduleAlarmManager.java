/*
 * Keeps alarm events grouped by class name and saves them, with two timestamps, through a
 * SettingsStorage; a subclass registers the single nearest alarm with the device and handles fired
 * alarms in onAlarm. init runs once after construction: it restores the last session time and the
 * alarm table, calls onAlarm for alarms that fell due within the notification window, reschedules
 * older missed ones with a random delay, registers the nearest alarm and records the new session
 * time. addAlarm and removeAlarm edit the table, save it if it changed and refresh the device
 * registration, while notifyAlarm repeats the notify-and-register pass.
 */
package com.torsavio.android.alarm;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract  class  ScheduleAlarmManager implements  AlarmManager {
	private boolean fIsRunningByAlarm;
	/**
	 * True while the in-memory table has changes that saveAlarmCollection has not yet written.
	 */
	private boolean fIsAlarmCollectionModifyed;
	/**
	 * Set whenever the table changes, and forced by setAlarmOnDevice; updateAlarmOnDevice
	 * re-registers only while this is true, then clears it.
	 */
	private boolean fIsRequiredAlarmRegistration;
	private Vector<AlarmListener> fHandlers;
	/**
	 * Alarm events keyed by class name; a key can hold several events, each with a start date, a
	 * repeat interval (0 or less means one-shot) and a name.
	 */
	private Hashtable<String, Vector<AlarmEvent>> fAlarms;
	/**
	 * Threshold used by rescheduleAlarms: a missed alarm gets a catch-up only if its class's next
	 * alarm is further away than this.
	 */
	private long fNextScheduledAlarmTime;
	/**
	 * Time of the previous session, restored from storage; alarms that fell due before it are not
	 * reported again.
	 */
	private long fAppLastSessionTime;
	private long fDeviceRegisteredAlarmTime;
	/**
	 * Alarms whose last occurrence is at most this old are notified, and older missed ones are
	 * rescheduled instead.
	 */
	private long fMaxNotificationTime;
	private long fMinRescheduleRandomTime;
	private long fMaxRescheduleRandomTime;

	private SettingsStorage fSettingsStorage;

	/**
	 * Defaults: a 5 minute notification window, a 7 hour catch-up threshold and a random catch-up
	 * delay between 30 and 390 minutes.
	 */
	public ScheduleAlarmManager(SettingsStorage settingsStorage) {
		this(settingsStorage,
				/* maxNotificationTime */ 5 * 60 * 1000L,
				/* nextScheduledAlarmTime */ 7 * 60 * 60 * 1000L,
				/* reschedule limit time A */ 30 * 60 * 1000L,
				/* reschedule limit time B */ 390 * 60 * 1000L);
	}
	
	/**
	 * Without storage every load and save step is skipped, so alarms live only in memory unless
	 * setSettingStorage supplies a storage before init.
	 */
	public ScheduleAlarmManager() {
		this(null);
	}

	public ScheduleAlarmManager(SettingsStorage settingsStorage, long maxNotificationTime, long nextScheduledAlarmTime, long rescheduleLimitTimeA, long rescheduleLimitTimeB) {
		fMaxNotificationTime = maxNotificationTime;
		fNextScheduledAlarmTime = nextScheduledAlarmTime;
		initRescheduleTimeLimit(rescheduleLimitTimeA, rescheduleLimitTimeB);
		fHandlers = new Vector<AlarmListener>();
		fAlarms = new Hashtable<String, Vector<AlarmEvent>>();
		fSettingsStorage = settingsStorage;
	}

	protected void setSettingStorage(SettingsStorage settingsStorage) {
		fSettingsStorage = settingsStorage;
	}
	
	/**
	 * Takes absolute values and sorts them, so the two limits may be passed in either order or
	 * with either sign.
	 */
	private void initRescheduleTimeLimit(long rescheduleTimeA,long rescheduleTimeB) {
		long absRescheduleTimeA = Math.abs(rescheduleTimeA);
		long absRescheduleTimeB = Math.abs(rescheduleTimeB);
		fMaxRescheduleRandomTime = Math.max(absRescheduleTimeB,absRescheduleTimeA);
		fMinRescheduleRandomTime = Math.min(absRescheduleTimeB,absRescheduleTimeA);
	}

	/**
	 * A one-shot alarm whose time has already passed is dropped without marking anything changed.
	 */
	private void addAlarmToHashtable(String className, AlarmEvent ev) {
		if (!isAlarmInPastAgainstCurrentTime(ev)
				&& addAlarmToSpecificHashtable(fAlarms, className, ev)) {
			setAlarmCollectionModifyed();
		}
	}

	/**
	 * Creates the list for a new key; an event the list already contains is not added again, and
	 * then the method returns false.
	 */
	private boolean addAlarmToSpecificHashtable(
			Hashtable<String, Vector<AlarmEvent>> alarms, String className,
			AlarmEvent ev) {
		Vector<AlarmEvent> vector;
		boolean eventAdded = false;

		if (alarms.containsKey(className)) {
			vector = alarms.get(className);
		} else {
			vector = new Vector<AlarmEvent>();
			alarms.put(className, vector);
		}
		if (!vector.contains(ev)) {
			vector.addElement(ev);
			eventAdded = true;
		}
		return eventAdded;
	}

	private boolean isAlarmInPastAgainstCurrentTime(AlarmEvent ev) {
		return isSingleTypeAlarmEvent(ev) && isAlarmInitialTimeLessThenCurrentTime(ev);
	}

	private boolean isSingleTypeAlarmEvent(AlarmEvent ev) {
		return 0 >= ev.getInterval();
	}

	private boolean isAlarmInitialTimeLessThenCurrentTime(AlarmEvent ev) {
		return ev.getDate().getTime() < getCurrentTime();
	}

	/**
	 * A list emptied here stays under its key, and getNearestFutureAlarm skips empty lists.
	 */
	private void removeAlarmFromHashtable(String className, AlarmEvent ev) {
		Vector<AlarmEvent> vector;

		if (fAlarms.containsKey(className)) {
			vector = fAlarms.get(className);
			if (vector.contains(ev)) {
				vector.removeElement(ev);
				setAlarmCollectionModifyed();
			}
		}
	}

	private void removeAlarmFromHashtable(String className) {
		if (fAlarms.containsKey(className)) {
			fAlarms.remove(className);
			setAlarmCollectionModifyed();
		}
	}

	/**
	 * Order matters: the overdue checks compare against the previous session time, so
	 * saveTimeStamp must run last, and the table must be loaded before notification and
	 * registration.
	 */
	public void init() {
		boolean isAlarmNotified;

		loadLocalData();
		loadAlarmCollection();
		isAlarmNotified = notifyOverdueAlarms(fMaxNotificationTime, false);
		setAlarmOnDevice();
		saveTimeStamp();

		if (false == isAlarmNotified && fIsRunningByAlarm) {
			notifyExit();
		}
	}

	/**
	 * Reports alarms whose last occurrence is newer than the previous session and younger than
	 * maxNotificationTime, and returns whether any were found.
	 */
	private boolean notifyOverdueAlarms(long maxNotificationTime, boolean runUserActionAllways) {
		Hashtable overdueAlarmHashtable = getOverdueAlarmHashtable(0,
				maxNotificationTime);

		notifyAlarms(overdueAlarmHashtable, runUserActionAllways);
		return !overdueAlarmHashtable.isEmpty();
	}

	/**
	 * onAlarm runs once per class with the name of that class's first overdue event, even when
	 * several of its events are overdue.
	 */
	private void notifyAlarms(Hashtable overdueAlarmHashtable,
			boolean runUserActionAllways) {
		Enumeration enumeration = overdueAlarmHashtable.keys();
		while (enumeration.hasMoreElements()) {
			String className = (String) enumeration.nextElement();
			onAlarm(runUserActionAllways, className, ((AlarmEvent) ((Vector) overdueAlarmHashtable.get(className)).elementAt(0)).getName());
		}
	}

	/**
	 * Callers check fSettingsStorage for null before calling this.
	 */
	private void openSettingsStorage(String storageName) throws SettingsStorageException {
		fSettingsStorage.open(storageName);
	}

	/**
	 * Runs from finally blocks even when open failed, and a close error is swallowed.
	 */
	private void closeSettingsStorage() {
		try {
			if (fSettingsStorage != null) {
				fSettingsStorage.close();
			}
		} catch (SettingsStorageException ex) {
		}
	}

	/**
	 * Both values go into the timestamp storage; a storage error leaves them unsaved without any
	 * report.
	 */
	private void saveLocalData() {
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fTimeStampStorageName);
				storeTimeStamp();
				storeAlarmTime();
			}
		} catch (SettingsStorageException ex) {
		} finally {
			closeSettingsStorage();
		}
	}

	private void loadLocalData() {
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fTimeStampStorageName);
				restoreTimeStamp();
				restoreAlarmTime();
			}
		} catch (SettingsStorageException ex) {
		} finally {
			closeSettingsStorage();
		}
		// Runs even when storage is absent or failed, leaving a last session time of 0, which
		// opens the overdue window back to the epoch, capped only by the maximum overdue age.
		adjustTimeStamp();
	}

	/**
	 * A key with no stored value reads as 0.
	 */
	private long getStorableLongValue(String key) throws SettingsStorageException {
		StorableLong lastTimeStamp;
		lastTimeStamp = (StorableLong) fSettingsStorage.get(key, new StorableLong());
		return  (lastTimeStamp.getValue() == null) ? 0 : lastTimeStamp.getValue().longValue();
	}

	private void storeAlarmTime() throws SettingsStorageException {
		fSettingsStorage.set(fAlarmTimeKey, new StorableLong(fDeviceRegisteredAlarmTime));
	}

	private void restoreAlarmTime() throws SettingsStorageException {
		fDeviceRegisteredAlarmTime = getStorableLongValue(fAlarmTimeKey);
	}

	private void saveTimeStamp() {
		fAppLastSessionTime = getCurrentTime();
		saveLocalData();
	}

	private void storeTimeStamp() throws SettingsStorageException {
		fSettingsStorage.set(fTimeStampStorageName, new StorableLong(fAppLastSessionTime));
	}
	
	private void restoreTimeStamp() throws SettingsStorageException {
		fAppLastSessionTime = getStorableLongValue(fTimeStampStorageName);
	}

	/**
	 * Keeps the last session strictly before now, so the window from last session to now is at
	 * least 1 ms even after the clock has moved backwards.
	 */
	private void adjustTimeStamp() {
		if (getCurrentTime() <= fAppLastSessionTime) {
			fAppLastSessionTime = (getCurrentTime() - 1);
		}
	}

	long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Any change both needs saving and makes the device registration stale.
	 */
	private void setAlarmCollectionModifyed() {
		fIsAlarmCollectionModifyed = true;
		fIsRequiredAlarmRegistration = true;
	}

	private void saveAlarmCollection() {
		if (fIsAlarmCollectionModifyed) {
			saveAlarmCollectionStorage();
			fIsAlarmCollectionModifyed = false;
		}
	}

	private void saveAlarmCollectionStorage() {
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fHashtableStorageName);
				fSettingsStorage.set(fHashtableStorageName,
						alarmCollectionHashtableToByteArray());
			}
		} catch (SettingsStorageException ex) {
		} finally {
			closeSettingsStorage();
		}
	}

	/**
	 * Replaces the table with bytes written by alarmCollectionHashtableToByteArray, and null or
	 * empty input leaves it empty. A key with more than 10 events stops reading and keeps only the
	 * earlier keys, and truncated data keeps whatever was read before the IOException.
	 */
	private void byteArrayToAlarmCollectionHashtable(byte[] bytes) {
		ByteArrayInputStream baos = null;
		DataInputStream dos;
		String className;
		int eventCollectionCount, eventSubCollectionCount;
		Vector<AlarmEvent> eventVector;
		short MAX_EVENT_IN_VECTOR_COUNT = 10;

		fAlarms.clear();
		try {
			if ((bytes != null) && (bytes.length > 0)) {
				baos = new ByteArrayInputStream(bytes);
				dos = new DataInputStream(baos);
				eventCollectionCount = readAlarmCollectionStorageCount(dos);

				for (int i = 0; i < eventCollectionCount; i++) {
					eventSubCollectionCount = readAlarmCollectionSubItemCount(dos);
					if (MAX_EVENT_IN_VECTOR_COUNT < eventSubCollectionCount) {
						return;
					}
					className = readAlarmEventItemKeyValue(dos);
					// Capacity is the stored count plus 5, since 10 / 2 is integer division.
					eventVector = new Vector<AlarmEvent>(
							eventSubCollectionCount
									+ MAX_EVENT_IN_VECTOR_COUNT / 2);
					fAlarms.put(className, eventVector);

					for (int j = 0; j < eventSubCollectionCount; j++) {
						eventVector.addElement(readAlarmEventItem(dos));
					}
				}
			}
		} catch (IOException ex) {
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ex1) {
					// tries to close
				}
			}
		}
	}

	/**
	 * Layout: an int key count, then for each key an int event count, the key as UTF, and each
	 * event as long date millis, long interval and UTF name; the reader depends on this exact
	 * order. Closing a ByteArrayOutputStream keeps its bytes available to toByteArray.
	 */
	private byte[] alarmCollectionHashtableToByteArray() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos;
		Enumeration enumeration;
		Enumeration eventEnumeration;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			writeAlarmCollectionStorageCount(dos);
			enumeration = fAlarms.keys();
			while (enumeration.hasMoreElements()) {
				Object key = enumeration.nextElement();
				Vector eventCollection = fAlarms.get(key);
				writeAlarmCollectionSubItemCount(dos, eventCollection);
				writeAlarmEventItemKeyValue(dos, (String) key);
				eventEnumeration = eventCollection.elements();
				while (eventEnumeration.hasMoreElements()) {
					writeAlarmEventItem(dos, (AlarmEvent) eventEnumeration.nextElement());
				}
			}
		} catch (IOException ex) {
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException ex1) {
					// tries to close
				}
			}
		}
		return baos.toByteArray();
	}

	private AlarmEvent  readAlarmEventItem(DataInputStream dis) throws IOException {
		Date date;
		long interval;
		String name;
		AlarmEvent alarmEvent;
		
		// reading date
		date = new Date(dis.readLong());
		// reading interval
		interval = dis.readLong();
		// reading name
		name = dis.readUTF();
		
		alarmEvent = new AlarmEvent(date,interval,name);
		return alarmEvent;
	}
	
	private int readAlarmCollectionSubItemCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}
	
	private String readAlarmEventItemKeyValue(DataInputStream dis) throws IOException {
		return dis.readUTF();
	}
	
	private int readAlarmCollectionStorageCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}
	
	private void writeAlarmEventItemKeyValue(DataOutputStream dos, String key) throws IOException {
		dos.writeUTF(key);
	}

	private void writeAlarmCollectionSubItemCount(DataOutputStream dos, Vector eventCollection) throws IOException {
		dos.writeInt(eventCollection.size());
	}
	
	private void writeAlarmCollectionStorageCount(DataOutputStream dos) throws IOException {
		dos.writeInt(fAlarms.size());
	}

	private void writeAlarmEventItem(DataOutputStream dos, AlarmEvent alarmEvent) throws IOException {
		// write date
		dos.writeLong(alarmEvent.getDate().getTime());
		// write interval
		dos.writeLong(alarmEvent.getInterval());
		// write name
		dos.writeUTF(alarmEvent.getName());
	}
	
	/**
	 * Loading is not a change, so the modified flag is cleared and nothing is written back.
	 */
	private void loadAlarmCollection() {
		loadAlarmCollectionStorage();
		fIsAlarmCollectionModifyed = false;
	}

	private void loadAlarmCollectionStorage() {
		try {
			if (fSettingsStorage != null) {
				openSettingsStorage(fHashtableStorageName);
				byteArrayToAlarmCollectionHashtable(fSettingsStorage
						.get(fHashtableStorageName));
			}
		} catch (SettingsStorageException ex) {
		} finally {
			closeSettingsStorage();
		}
	}

	/**
	 * Registers the nearest future occurrence across all keys, or unregisters when no events
	 * remain, then saves the registered time.
	 */
	private void updateAlarmOnDevice() {
		AlarmEvent ev;

		if (fIsRequiredAlarmRegistration) {
			ev = getNearestAlarm();
			if (ev != null) {
				fDeviceRegisteredAlarmTime = getAlarmNearestDateInFuture(ev);
				registerAlarmOnDevice(new Date(fDeviceRegisteredAlarmTime), ev.getName());
			} else {
				unregisterAlarmOnDevice();
				fDeviceRegisteredAlarmTime = 0;
			}
			saveLocalData();
			fIsRequiredAlarmRegistration = false;
		}
	}

	private AlarmEvent getNearestAlarm() {
		Enumeration enumeration = fAlarms.elements();
		AlarmEvent nearestAlarm = null;

		while (enumeration.hasMoreElements()) {
			nearestAlarm = getNearestFutureAlarm(nearestAlarm,
					(Vector<AlarmEvent>) enumeration.nextElement());
		}

		return nearestAlarm;
	}

	/**
	 * Uses the first event as the candidate when none is passed in, then keeps the earliest next
	 * occurrence; on a tie (>=) the later event wins, and an empty list returns the candidate
	 * unchanged.
	 */
	private AlarmEvent getNearestFutureAlarm(AlarmEvent nearestAlarm,
			Vector vector) {
		Enumeration enumeration;
		AlarmEvent ev;

		if (!vector.isEmpty()) {
			enumeration = vector.elements();
			if (nearestAlarm == null) {
				nearestAlarm = (AlarmEvent) enumeration.nextElement();
			}
			while (enumeration.hasMoreElements()) {
				ev = (AlarmEvent) enumeration.nextElement();
				if (getAlarmNearestDateInFuture(nearestAlarm) >= getAlarmNearestDateInFuture(ev)) {
					nearestAlarm = ev;
				}
			}
		}
		return nearestAlarm;
	}

	private long getAlarmNearestDateInFuture(AlarmEvent ev) {
		// return the Date of the next repetitive Date of the ev even in the
		// future or the ev's Date if it is in the future
		// by the start date and time interval.
		Date evStartDate;
		long startTime;
		long interval;
		long currentTime;

		currentTime = getCurrentTime();
		evStartDate = ev.getDate();
		startTime = evStartDate.getTime();
		interval = ev.getInterval();

		// Example: start 1000, interval 300, now 1750: (1750 - 1000) % 300 = 150, so 300 - 150 +
		// 1750 = 1900. When now falls exactly on an occurrence the remainder is 0 and the
		// following occurrence is returned.
		if ((0 < interval) && (startTime <= currentTime)) {
			startTime = interval - (currentTime - startTime) % interval + currentTime;
		}
		return startTime;
	}

	/**
	 * The previous occurrence, for example 1900 - 300 = 1600. For a one-shot alarm with interval 0
	 * it is the alarm date itself. An alarm whose start is still in the future has no previous
	 * occurrence, so its start date is returned.
	 */
	private long getAlarmNearestTimeInPast(AlarmEvent ev) {
		long startTime = ev.getDate().getTime();
		return (startTime > getCurrentTime()) ? startTime
				: getAlarmNearestDateInFuture(ev) - ev.getInterval();
	}

	/**
	 * Drops past one-shot alarms, adds catch-ups for alarms missed longer ago than the
	 * notification window, saves, then forces a fresh device registration even if the table did
	 * not change.
	 */
	protected final void setAlarmOnDevice() {
		removeOutdatedAlarmFromStorage();
		registerOverdueAlarmsToStorage();
		saveAlarmCollection();
		fIsRequiredAlarmRegistration = true;
		updateAlarmOnDevice();
	}

	private void registerOverdueAlarmsToStorage() {
		// Using the notification window as the minimum age picks alarms too old for
		// notifyOverdueAlarms, bounded only by the previous session time.
		rescheduleAlarms(getOverdueAlarmHashtable(fMaxNotificationTime,
				Long.MAX_VALUE));
	}

	/**
	 * For each overdue event, adds a one-shot catch-up at a random delay only if its class's next
	 * alarm is more than fNextScheduledAlarmTime away; no next alarm gives -1 and no catch-up.
	 * With the defaults a catch-up lands within 390 minutes, under the 7 hour threshold, so later
	 * overdue events of the same class add none.
	 */
	private void rescheduleAlarms(Hashtable overdueAlarmHashtable) {
		Enumeration keys;
		String className, eventName;
		Vector vector;
		Enumeration eventEnumeration;
		AlarmEvent ev;
		long currentTime, alarmTimeToRegister;
		Random generator = new Random();

		keys = overdueAlarmHashtable.keys();
		currentTime = getCurrentTime();

		while (keys.hasMoreElements()) {
			className = (String) keys.nextElement();
			vector = (Vector) overdueAlarmHashtable.get(className);
			eventEnumeration = vector.elements();
			while (eventEnumeration.hasMoreElements()) {
				eventName = ((AlarmEvent) eventEnumeration.nextElement()).getName();
				long timeTillNextAlarm = getTimeTillNextAlarm(className);

				if (timeTillNextAlarm > fNextScheduledAlarmTime) {
					// The remainder can be negative, so Math.abs folds it before the minimum is
					// added. With the defaults this gives a delay anywhere from 30 to 390 minutes.
					alarmTimeToRegister = Math.abs(generator.nextInt()
							% (fMaxRescheduleRandomTime - fMinRescheduleRandomTime))
							+ fMinRescheduleRandomTime;
					// Interval 0 makes the catch-up one-shot, so removeOutdatedAlarmFromStorage
					// drops it once its time has passed.
					ev = new AlarmEvent(currentTime + alarmTimeToRegister, 0L, eventName);
					addAlarmToHashtable(className, ev);
				}
			}
		}
	}

	/**
	 * Returns -1 when the class has no events.
	 */
	private long getTimeTillNextAlarm(String className) {
		Vector vector;
		AlarmEvent nearestAlarmEvent = null;

		vector = fAlarms.get(className);
		nearestAlarmEvent = getNearestFutureAlarm(nearestAlarmEvent, vector);

		if (nearestAlarmEvent != null) {
			return getAlarmNearestDateInFuture(nearestAlarmEvent)
					- getCurrentTime();
		} else {
			return -1;
		}
	}

	private Hashtable getOverdueAlarmHashtable(long minOverdueTime,
			long maxOverdueTime) {
		Enumeration enumeration;
		Enumeration eventEnumeration;
		String className;
		AlarmEvent alarmEvent;
		Vector eventCollection;
		Hashtable eventHashtable = new Hashtable();

		enumeration = fAlarms.keys();
		while (enumeration.hasMoreElements()) {
			className = (String) enumeration.nextElement();
			eventCollection = fAlarms.get(className);
			eventEnumeration = eventCollection.elements();
			while (eventEnumeration.hasMoreElements()) {
				alarmEvent = (AlarmEvent) eventEnumeration.nextElement();
				if (isAlarmOverdueWithLimit(alarmEvent, minOverdueTime,
						maxOverdueTime)) {
					addAlarmToSpecificHashtable(eventHashtable, className,
							alarmEvent);
				}
			}
		}
		return eventHashtable;
	}

	/**
	 * Limits are made absolute and sorted, and nothing counts as overdue if the previous session
	 * is newer than now minus the minimum age. Otherwise the time since the last occurrence must
	 * lie strictly between the minimum age and the smaller of the maximum age and the time since
	 * the previous session. Example: now 10000, last session 4000, limits 0 and 300000 give an
	 * upper bound of min(300000, 6000) = 6000, so an occurrence at 7000 (3000 ago) qualifies, one
	 * at 3000 (7000 ago) does not, and a future start is never overdue.
	 */
	private boolean isAlarmOverdueWithLimit(AlarmEvent alarmEvent,
			long minOverdueTime, long maxOverdueTime) {
		long currentTime;
		long topLimitTime;
		long lowLimitTime;
		boolean ret;
		long absMinOverdueTime = Math.abs(minOverdueTime);
		long absMaxOverdueTime = Math.abs(maxOverdueTime);
		long adjustedMinOverdueTime = Math.min(absMinOverdueTime,absMaxOverdueTime);
		long adjustedMaxOverdueTime = Math.max(absMinOverdueTime,absMaxOverdueTime);
		
		currentTime = getCurrentTime();
		topLimitTime = currentTime - adjustedMinOverdueTime;

		if (topLimitTime < fAppLastSessionTime) {
			ret = false;
		} else {
			lowLimitTime = currentTime - fAppLastSessionTime;
			lowLimitTime = (adjustedMaxOverdueTime <= lowLimitTime) ? adjustedMaxOverdueTime
					: lowLimitTime;
			long nearestTimeInPast = currentTime- getAlarmNearestTimeInPast(alarmEvent);
			ret = ((adjustedMinOverdueTime < nearestTimeInPast) && (nearestTimeInPast < lowLimitTime));
		}
		return ret;
	}

	/**
	 * Iterates a clone of each list so that removing from the original does not disturb the
	 * enumeration; only one-shot alarms whose date has passed are removed.
	 */
	private void removeOutdatedAlarmFromStorage() {
		Enumeration enumeration, eventEnumeration;
		Vector eventCollection;
		AlarmEvent alarmEvent;

		enumeration = fAlarms.elements();

		while (enumeration.hasMoreElements()) {
			eventCollection = (Vector<AlarmEvent>) enumeration.nextElement();
			eventEnumeration = ((Vector) eventCollection.clone()).elements();
			while (eventEnumeration.hasMoreElements()) {
				alarmEvent = (AlarmEvent) eventEnumeration.nextElement();
				if (isAlarmInPastAgainstCurrentTime(alarmEvent)) {
					eventCollection.removeElement(alarmEvent);
					setAlarmCollectionModifyed();
				}
			}
		}
	}

	/**
	 * Each public edit saves only when the table actually changed, and re-registers the device
	 * alarm only when that change marked it stale.
	 */
	@Override
	public void addAlarm(String className, AlarmEvent ev) {
		addAlarmToHashtable(className, ev);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	@Override
	public void removeAlarm(String className) {
		removeAlarmFromHashtable(className);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	@Override
	public void removeAlarm(String className, AlarmEvent ev) {
		removeAlarmFromHashtable(className, ev);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	/**
	 * Same pass as the end of init, but onAlarm receives runUserAction true and nothing is
	 * reloaded from storage first.
	 */
	public final void notifyAlarm() {
		notifyOverdueAlarms(fMaxNotificationTime, true);
		setAlarmOnDevice();
		saveTimeStamp();
	}

	private void notifyExit() {
		Enumeration enumeration;

		enumeration = fHandlers.elements();
		while (enumeration.hasMoreElements()) {
			enumeration.nextElement();
		}
	}

	/**
	 * Receives the single nearest future occurrence and the name of its event.
	 */
	protected abstract void registerAlarmOnDevice(Date deviceRegisteredAlarmTime, String alarmName);

	protected abstract void unregisterAlarmOnDevice();

	/**
	 * Called at most once per class in each notification pass.
	 */
	protected abstract void onAlarm(boolean runUserAction, String className, String alarmName);
	
	/**
	 * Serves as both the storage name and the key for the serialized alarm table.
	 */
	public static final String fHashtableStorageName = "AMALARMHT";
	/**
	 * Serves as both the storage name and the timestamp key; the registered alarm time is kept in
	 * the same storage under fAlarmTimeKey.
	 */
	public static final String fTimeStampStorageName = "AMTIMESTAMP";
	private static final String fAlarmTimeKey = "AMAlarmTime";
}
