/*
 * Segment for a still photo with type code 1, built from a media item, from a URL with a size, or
 * by copying another photo segment. Its source range starts at 0 and spans the segment's duration.
 * Its URL is the media item's artwork URL, or null without an item, and its unique key is the
 * inherited mMediaItemGPID field.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class PhotoSegment extends Segment
{
	private static final long serialVersionUID = 0L;

	public PhotoSegment( MediaItem mediaItem, long timelineStartTime )
	{
		super(mediaItem, timelineStartTime);
	}
	
	public PhotoSegment( URL url, int width, int height, long timelineStartTime )
	{
		super(url, width, height, timelineStartTime);
	}

	public PhotoSegment( MediaItem mediaItem )
	{
		// The single-argument form places the photo at timeline start 4420.
		this(mediaItem, 4420);
	}
	
	public PhotoSegment( PhotoSegment segment )
	{
		super(segment);
	}
	
	@Override
	public long getSourceStartTime() 
	{
		return 0;
	}

	@Override
	public long getSourceDuration() 
	{
		return getDuration();
	}

	@Override
	public int getType() 
	{
		return 1;
	}

	@Override
	public void setCachedSourceStartTime(long cachedSourceStartTime) 
	{
		throw new RuntimeException("Method not supported!");
	}

	@Override
	public long getCachedSourceStartTime() 
	{
		return 0;
	}
	
	@Override
	public boolean isPhoto()
	{
		return true;
	}

	@Override
	protected URL buildUrl() 
	{
		return mediaItem != null ? mediaItem.getArtworkUrl() : null;
	}

	@Override
	public String getUniqueKey() 
	{
		return mMediaItemGPID;
	}
}
