/*
 * Holds one tracked event: its origination, trigger and ID, a status starting at 0, a creation
 * timestamp and optional properties, plus stopwatch-style transfer and pause totals. The timing
 * methods work in pairs: mark a start, then accumulate adds now minus that start to the running
 * total. Accumulating without a preceding mark counts from whatever start value is stored.
 */
package com.altarel.IMP.eventtracker;

import java.io.Serializable;
import java.util.HashMap;

public class Event implements Serializable {
	private static final long serialVersionUID = 465489764L;

	private int mOrigination;
	private int mTrigger;
	private String mEventId;
	private int mStatus;
	private long mTimestamp;
	private long mTransferTime;
	private long mStartTime;
	private long mStartPauseTime;
	//holds info about time when transfers were on pause
	private long mPausedTime;
	private HashMap<String, Object> mEventProperties;

	public Event(int origination, int trigger, String eventId) {
		mOrigination= origination;
		mTrigger = trigger;
		mEventId = eventId;
		mStatus = 0;
		mTimestamp = System.currentTimeMillis();
	}

	public String getEventId() {
		return mEventId;
	}

	public int getOrigination() {
		return mOrigination;
	}

	public int getTrigger() {
		return mTrigger;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public void markTransferStart() {
		mStartTime = System.currentTimeMillis();
	}

	public void markPauseStart() {
		mStartPauseTime = System.currentTimeMillis();
	}

	/**
	 * Example: markPauseStart at 5000 ms and accumulate at 7000 ms adds 2000; calling accumulate
	 * twice for one pause counts it twice.
	 */
	public void accumulatePausedTime() {
		mPausedTime +=  System.currentTimeMillis() - mStartPauseTime;
	}

	/**
	 * True from markPauseStart() until the next markTransferStart().
	 */
	public boolean isPaused() {
		// Equal timestamps within the same millisecond read as not paused.
		return mStartPauseTime > mStartTime;
	}

	public long getPausedTime() {
		return mPausedTime;
	}

	public void accumulateTransferTime() {
		mTransferTime += System.currentTimeMillis() - mStartTime;
	}

	public long getTransferTime() {
		return mTransferTime;
	}

	public void putEventProperty(String key, Object value) {
		if (mEventProperties == null) {
			mEventProperties = new HashMap<String, Object>();
		}

		mEventProperties.put(key, value);
	}

	/**
	 * Returns the live map, so changes made through it show up in later reads.
	 */
	public HashMap<String, Object> getEventProperties() {
		if (mEventProperties == null) {
			mEventProperties = new HashMap<String, Object>();
		}

		return mEventProperties;
	}

	public long getTimestamp() {
		return mTimestamp;
	}
}
