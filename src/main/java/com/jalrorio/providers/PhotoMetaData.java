/*
 * Column names for photo queries, grouped as a projection that lists the columns
 * PhotoItem.createFromCursor reads. The class holds only static values and cannot be instantiated.
 */
package com.jalrorio.providers;

import android.provider.MediaStore;

public class PhotoMetaData extends MetaDataBase {
	
	/***********************************************************
	 *  Additional searchable columns for android photo provider			
	 ***********************************************************/
	public static final String DESCRIPTION = MediaStore.Images.ImageColumns.DESCRIPTION;
	public static final String DATE_TAKEN = MediaStore.Images.ImageColumns.DATE_TAKEN;
	public static final String ALBUM_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
	public static final String LATITUDE = MediaStore.Images.ImageColumns.LATITUDE;
	public static final String LONGITUDE = MediaStore.Images.ImageColumns.LONGITUDE;
	public static final String ORIENTATION = MediaStore.Images.ImageColumns.ORIENTATION;
	/**
	 * Not a MediaStore column; it is the same literal PhotoItem.createFromCursor looks up for a
	 * thumbnail URI, so a cursor without it leaves the thumbnail to the node.
	 */
	public static final String THUMBNAIL_URI = "thumbnail";

	
	// Common media columns followed by the photo specific ones.
	public static final String[] ALL_PHOTO_FIELDS = { 
	        MediaStore.MediaColumns._ID,
		    MediaStore.MediaColumns.DATA,
		    MediaStore.MediaColumns.MIME_TYPE,
		    MediaStore.MediaColumns.SIZE,
		    MediaStore.MediaColumns.TITLE,
		    DATE_TAKEN,
		    DESCRIPTION,
		    LATITUDE,
		    LONGITUDE,
		    ORIENTATION,
		    ALBUM_NAME,
		    THUMBNAIL_URI }; 
	
	
	
	/**
	 * Private so the class stays a holder of constants.
	 */
	private PhotoMetaData() {
	}

}
