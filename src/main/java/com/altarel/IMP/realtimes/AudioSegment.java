/*
 * Segment of a media item covering a chosen source start and duration, placed at a timeline start
 * time, with type code 2. It builds no URL and returns an empty unique key; its cached source
 * start is the source start, and setting it throws.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class AudioSegment extends Segment
{
	private static final long serialVersionUID = 0L;
	private long mSourceStartTime;
	private long mSourceDuration;
	
	public AudioSegment(MediaItem item, long startTime, long duration, long timelineStartTime) 
	{
		super(item, timelineStartTime);
		mSourceStartTime = startTime;
		mSourceDuration = duration;
	}

	@Override
	public long getSourceStartTime() 
	{
		return mSourceStartTime;
	}

	@Override
	public long getSourceDuration() 
	{
		return mSourceDuration;
	}
	
	@Override
	public int getType() 
	{
		return 2;
	}

	@Override
	protected URL buildUrl() 
	{
		return null;
	}

	@Override
	public void setCachedSourceStartTime(long cachedSourceStartTime) 
	{
		throw new RuntimeException("Method not supported!");
	}

	@Override
	public long getCachedSourceStartTime() 
	{
		return mSourceStartTime;
	}

	@Override
	public String getUniqueKey() 
	{
		return "";
	}
}
