/*
 * A timeline segment cut from a video source by a source start time and a source duration. Its
 * duration and GPID come from Segment. Its playback URL is built lazily and cached by
 * Segment.getPlaybackUrl. A local item gets an ImageManager URL whose time comes from the source
 * start; a remote item uses its artwork URL.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class VideoSegment extends Segment {
    private final static long serialVersionUID = 0;
    private long mCachedSourceStartTime;

    // starting time within the source file/asset
    private long mSourceStartTime;
    private long mSourceDuration;

	public VideoSegment(MediaItem mediaItem, long sourceStartTime, long sourceDuration, long duration) {
		super(mediaItem, duration);
        mSourceStartTime = sourceStartTime;
        // The cached start equals the start at construction. setSourceStartTime leaves it
        // unchanged, so it keeps the earlier value until setCachedSourceStartTime is called.
        mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceDuration;
	}

	public VideoSegment(URL url, int width, int height, long sourceStartTime, long sourceDuration, long duration) {
		super(url, width, height, duration);
        mSourceStartTime = sourceStartTime;
        mCachedSourceStartTime = sourceStartTime;
		mSourceDuration = sourceDuration;
	}

    public VideoSegment(VideoSegment theSegment) {
        super(theSegment);
        mSourceStartTime = theSegment.getSourceStartTime();
        // The copy takes its cached start from the original's current source start, not from the
        // original's cached value.
        mCachedSourceStartTime = theSegment.getSourceStartTime();
        mSourceDuration = theSegment.getSourceDuration();
    }

	@Override
	public long getSourceStartTime() {
		return mSourceStartTime;
	}

	public void setSourceStartTime(long sourceStartTime) {
		// rebuild url on next access
		clearResolvedUrl();
		this.mSourceStartTime = sourceStartTime;
	}

	@Override
	public long getSourceDuration() {
		return mSourceDuration;
	}

    public void setSourceDuration(long sourceDuration) {
       mSourceDuration = sourceDuration;
    }

    @Override
	public int getType() {
		return 0;
	}

    @Override
    public void setCachedSourceStartTime(long sourceStartTime) {
        mCachedSourceStartTime= sourceStartTime;
    }

    @Override
    public long getCachedSourceStartTime() {
        return mCachedSourceStartTime;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

	@Override
	protected URL buildUrl() {
		URL url = null;
		if (mediaItem != null) {
			// With no media item the result is null; because null is what the cache holds when
			// empty, the URL is rebuilt on every access.
			if (!mediaItem.isLocal()) {
                url = mediaItem.getArtworkUrl();
			}
			else {
                String urlStr = mediaItem.filterLocalDevice().getAssetUrl().getUrlString();
                long originTime = mSourceStartTime;
                // The start is raised to at least 60, then multiplied by 1000. For example, start
                // 5 gives 60000 and start 120 gives 120000.
                originTime = Math.max(originTime, 60 )*1000;
				int flags = 2;
				url = ImageManager.getInstance().createTthUrl(urlStr, originTime, flags);
			}
		}
		return url;
	}

    @Override
    public boolean isSameMedia(Segment segment) {
        boolean same = false;
        // Any non-video segment, including null, never matches.
        if (!(segment instanceof VideoSegment)) {
            return false;
        }

        VideoSegment segment1 = (VideoSegment)segment;
        same = (super.isSameMedia(segment) && mSourceStartTime == segment1.mSourceStartTime && mSourceDuration == segment1.mSourceDuration);
        return same;
    }

    @Override
    public  long getTimestamp() {
        long timestamp = super.getTimestamp();
        // This is the media item's date plus the source start; with no item or no date, it is the
        // source start alone.
        timestamp += mSourceStartTime;
        return timestamp;
    }

    @Override
    public String getUniqueKey() {
        // The key is made from GPID, source start and duration; a null GPID appears as "null".
        return mMediaItemGPID + "-" + mSourceStartTime + "-" + mDuration;
    }
}
