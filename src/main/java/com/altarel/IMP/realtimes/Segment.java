package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.Date;

/**
 * Defines a single segment of the timeline which is composed of one or more segments of various types
 * (video or image).
 *
 */
public abstract class Segment implements Serializable {
	/**
	 * url, mediaItem, the resolved URL and the default size are transient. After deserialization
	 * only the GPID, duration and the user-created flag remain, so setMediaItem must be called
	 * again.
	 */
	private final static long serialVersionUID = 0;

    private boolean mUserCreated;

	protected transient URL url;

	/**
	 * hasRealMedia reports false for a segment whose url equals either placeholder.
	 */
	public static URL videoPlaceholder = new URL("asset://video?p=null");
	public static URL imagePlaceholder = new URL("asset://image?p=null");
	
    protected long mDuration;
	protected String mMediaItemGPID = null;
	protected transient MediaItem mediaItem = null;
	private transient URL resolvedUrl;
	private transient int mDefaultWidth;
	private transient int mDefaultHeight;

    /**
     * mediaItem must be non-null because it is dereferenced right away.
     */
    protected Segment(MediaItem mediaItem, long duration) {
        this.mediaItem = mediaItem;
        mMediaItemGPID = mediaItem.getGlobalPersistentID();
        url = mediaItem.getAssetUrl();
        mDuration = duration;
    }

    /**
     * The copy shares the MediaItem. It leaves url, the cached URL and the default width and
     * height unset.
     */
    protected Segment(Segment theSegment) {
        mDuration = theSegment.getDuration();
        mediaItem = theSegment.getMediaItem();
        mMediaItemGPID = theSegment.getMediaItemGPID();
        mUserCreated = theSegment.isUserCreated();
    }

	protected Segment(URL url, int width, int height, long duration) {
		this.url = url;
		mDefaultWidth = width;
		mDefaultHeight = height;
		mDuration = duration;
	}

	public String getMediaItemGPID() {
		return mMediaItemGPID;
	}

	public MediaItem getMediaItem() {
		return(this.mediaItem);
	}

	/**
	 * Clears the cached playback URL so it is rebuilt from the new item. setUrl does not clear it.
	 */
	public void setMediaItem(MediaItem val) {
		this.mediaItem = val;
		clearResolvedUrl();
	}


    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

	/**
	 * Without a media item, this uses the size from the URL constructor. For orientation 6 or 8,
	 * width and height are swapped: a 1920x1080 item reports width 1080.
	 */
	public int getWidth() {
		if (mediaItem == null) {
			return mDefaultWidth;
		}
		if ((mediaItem.getOrientation() == 6) || (mediaItem.getOrientation() == 8)) {
			return mediaItem.getVideoHeight();
		} else {
			return mediaItem.getVideoWidth();
		}
	}

	public int getHeight() {
		if (mediaItem == null) {
			return mDefaultHeight;
		}
		if ((mediaItem.getOrientation() == 6) || (mediaItem.getOrientation() == 8)) {
			return mediaItem.getVideoWidth();
		} else {
			return mediaItem.getVideoHeight();
		}
	}

	public long getDuration() {
		return(mDuration);
	}

	/** Sets the duration of this segment */
	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	/** Returns approximate timestamp in milliseconds */
	public long getTimestamp() {
		// Returns 0 when there is no media item or the item has no date.
		if (mediaItem != null) {
			Date date = this.mediaItem.getReleaseOrInsertionDate();
			if (date != null) {
				return date.getTime();
			}
		}

		return 0;
	}

	/** Returns starting time within the source file/asset */
	public abstract long getSourceStartTime();

	/** Sets cached (original) start time within the source file/asset */
	public abstract void setCachedSourceStartTime(long origialStartTime);

	/** Returns duration within the source file/asset */
	public abstract long getSourceDuration();

	/** Returns the media type */
	public abstract int getType();

    public boolean isUserCreated() {
        return mUserCreated;
    }

    public void setUserCreated(boolean fromUser) {
        this.mUserCreated = fromUser;
    }

    public boolean isVideo() {
        return false;
    }

    public boolean isPhoto() {
        return false;
    }

	/**
	 *
	 * A URL dynamically built from original MediaItem or other data, cached
	 * until cleared.
	 *
	 * @return Returns a url to represent this media item.
	 */
	public URL getPlaybackUrl() {
		// A null result from buildUrl is not cached, so it is rebuilt on every call until it is
		// non-null.
		if (resolvedUrl == null) {
			resolvedUrl = buildUrl();
		}
		return resolvedUrl;
	}

	protected void clearResolvedUrl() {
		resolvedUrl = null;
	}

	protected abstract URL buildUrl();

    public abstract long getCachedSourceStartTime();

    public abstract String getUniqueKey();

	/**
	 * Needs equal duration and equal GPID. Two segments that both have a null GPID count as the
	 * same.
	 */
	public boolean isSameMedia(Segment segment) {
		if (segment == null) {
			return false;
		}
		if(this.mDuration != segment.mDuration){
			return false;
		}
		if (this.mMediaItemGPID != null) {
			return this.mMediaItemGPID.equals(segment.mMediaItemGPID);
		} else {
			return segment.mMediaItemGPID == null;
		}
	}

	public boolean hasRealMedia() {
		return mediaItem != null && !imagePlaceholder.equals(url) && !videoPlaceholder.equals(url);
	}

}
