package com.jalrorio.providers;

import android.provider.MediaStore;

/**
 * Column names for querying the video provider; VideoItem.createFromCursor reads them back by name.
 */
public class VideoMetaData extends MetaDataBase {

	/**
	 * Not a MediaStore column; VideoItem.createFromCursor looks up this same name.
	 */
	public static final String THUMBNAIL_URI = "thumbnail";

	// Common media columns followed by the video specific ones.
	public static final String[] ALL_VIDEO_FIELDS = {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.MIME_TYPE,
			MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.TITLE,
			MediaStore.Video.Media.ALBUM,
			MediaStore.Video.Media.ARTIST,
			MediaStore.Video.Media.CATEGORY,
			MediaStore.Video.Media.DATE_TAKEN,
			MediaStore.Video.Media.DESCRIPTION,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE,
			MediaStore.Video.Media.LANGUAGE,
			MediaStore.Video.Media.RESOLUTION,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			THUMBNAIL_URI };

	/**
	 * Holds constants only; never instantiated.
	 */
	private VideoMetaData() {
	}
}
