/*
 * Holds video metadata on top of the base ContentItem: createFromCursor fills it from a MediaStore
 * video query row, copy takes it from another video item, and search widens the base text search
 * to the metadata. Every String setter turns null into an empty string, so these fields stay
 * non-null when set through setters and search can concatenate them directly. The date is the one
 * field left nullable, and getDateString maps a null date to an empty string.
 */
package com.jalrorio.providers;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Date;

/**
 * A video content item.
 */
public class VideoItem extends ContentItem {
	private static final long serialVersionUID = 1L;
	protected String album = "";
	protected String thumbnailUri = "";
	protected String artist = "";
	protected String category = "";
	protected long duration = 0;
	/**
	 * Null means no date is known; it stays null unless set from the cursor or copied from another
	 * video.
	 */
	protected Date date = null;
	protected String description = "";
	protected double longitude = 0.0;
	protected double latitude = 0.0;
	protected String language = "";
	protected String resolution = "";
	/**
	 * Filled from the MediaStore bucket display name in createFromCursor, the name of the folder
	 * the video was grouped under.
	 */
	protected String playlist = "";
	protected String videoID = "";

	public VideoItem(NodeBase nb) {
		super(nb, ContentType.Video);
	}

	@Override
	public void copy(ContentItem item) {
		// The base fields are copied first; the video fields below are copied only when the source
		// reports the Video type, otherwise this item keeps its own video fields.
		super.copy(item);

		if (item.getContentType() == ContentType.Video) {
			VideoItem video = (VideoItem) item;
			this.album = video.album;
			this.artist = video.artist;
			this.category = video.category;
			// The Date object is shared with the source, not cloned, so both items point at the
			// same instance.
			this.date = video.date;
			this.description = video.description;
			this.duration = video.duration;
			this.language = video.language;
			this.latitude = video.latitude;
			this.longitude = video.longitude;
			this.resolution = video.resolution;
			this.thumbnailUri = video.thumbnailUri;
			this.playlist = video.playlist;
			this.videoID = video.videoID;
		}
	}

	public void setArtist(String artist) {
		this.artist = (null == artist) ? "" : artist;
	}

	public String getArtist() {
		return this.artist;
	}

	public void setAlbum(String album) {
		this.album = (null == album) ? "" : album;
	}

	public String getAlbum() {
		return this.album;
	}

	public void setCategory(String category) {
		this.category = (null == category) ? "" : category;
	}
	
	public String getPlaylist() {
		return this.playlist;
	}
	
	public void setPlaylist(String pl) {
		this.playlist = (null == pl) ? "" : pl;
	}
	
	public String getCategory() {
		return this.category;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return this.duration;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = (null == description) ? "" : description;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setLanguage(String language) {
		this.language = (null == language) ? "" : language;
	}

	public String getResolution() {
		return this.resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = (null == resolution) ? "" : resolution;
	}

	public String getThumbnailUri() {
		return this.thumbnailUri;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = (null == thumbnailUri) ? "" : thumbnailUri;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getDateString() {
		return (null == this.date) ? "" : this.date.toString();
	}

	public Date getDate() {
		return this.date;
	}

	/**
	 * Takes milliseconds since the epoch, the unit MediaStore uses for DATE_TAKEN.
	 */
	public void setDate(long date) {
		this.date = new Date(date);
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public String getVideoID() {
		return this.videoID;
	}
	
	public void setVideoID(String videoID) {
		this.videoID = (null == videoID) ? "" : videoID;
	}	
	
	/**
	 * Reads the cursor's current row without moving or closing it, so the caller must position it
	 * first. Each column is looked up by name and getColumnIndex returns -1 when the query did not
	 * project it, so an absent column leaves that field at its default.
	 */
	public static VideoItem createFromCursor(Cursor c, NodeBase node) {
		VideoItem vid = new VideoItem(node);

		int col = c.getColumnIndex(MediaStore.Video.Media._ID);
		if (col != -1) {
			vid.setID(c.getInt(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.DATA);
		if (col != -1) {
			vid.setUri(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
		if (col != -1) {
			vid.setMimeType(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.SIZE);
		if (col != -1) {
			vid.setFileSize(c.getLong(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.TITLE);
		if (col != -1) {
			vid.setTitle(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.ALBUM);
		if (col != -1) {
			vid.setAlbum(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.ARTIST);
		if (col != -1) {
			vid.setArtist(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.CATEGORY);
		if (col != -1) {
			vid.setCategory(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
		if (col != -1) {
			vid.setDate(c.getLong(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.DESCRIPTION);
		if (col != -1) {
			vid.setDescription(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.DURATION);
		if (col != -1) {
			vid.setDuration(c.getLong(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.LATITUDE);
		if (col != -1) {
			vid.setLatitude(c.getDouble(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
		if (col != -1) {
			vid.setLongitude(c.getDouble(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.LANGUAGE);
		if (col != -1) {
			vid.setLanguage(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
		if (col != -1) {
			vid.setResolution(c.getString(col));
		}
		// Not a MediaStore constant; it is read only when the query supplies a column under this
		// alias.
		col = c.getColumnIndex("thumbnail");
		if (col != -1) {
			vid.setThumbnailUri(c.getString(col));
		}
		col = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
		if (col != -1) {
			vid.setPlaylist(c.getString(col));
		}
		return vid;
	}

	@Override
	public boolean search(String search) {
		// match with the album
		// match artist
		// match category
		// match description
		// match date

		if (super.search(search)) {
			return true;
		} else {
			// The fields are joined with no separator and only the joined text is lowercased, not
			// the term. A match can therefore span two fields, for example album "ab" plus artist
			// "cd" matches "bc", and a term containing capitals cannot match here.
			String buffer;
			buffer = this.album;
			buffer += this.artist;
			buffer += this.category;
			buffer += this.description;
			buffer += getDateString();
			buffer = buffer.toLowerCase();
			return buffer.contains(search);
		}
	}
}
