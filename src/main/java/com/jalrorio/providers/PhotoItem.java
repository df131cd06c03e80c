/*
 * Holds one photo's metadata on top of ContentItem, fills it from an Android media Cursor, and
 * adds photo fields to the text search. createFromCursor reads each known column only when the
 * cursor contains it, so fields missing from the projection keep their defaults. Setters store
 * null strings as empty ones, which lets getThumbnailUri and getMaxImgUri treat empty as unset and
 * ask the owning node for a URI instead.
 */
package com.jalrorio.providers;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.Date;

/**
 * Represents a Photo item
 */
public class PhotoItem extends ContentItem {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at the epoch (0 ms), so a photo read without a DATE_TAKEN column still has a non-null
	 * date, and getDate returns that epoch's string rather than an empty one.
	 */
	protected Date date = new Date(0);
	protected String description = "";
	protected double longitude = 0;
	protected double latitude = 0;
	protected int orientation = 0;
    protected String thumbnailUri = "";
    protected String maxImgUri = "";
	protected int height = 0;
	protected int width = 0;
	protected String album = "";
	protected String photoID = "";

	public PhotoItem(NodeBase node) {
		super(node, ContentType.Photo);
	}

	@Override
	public void copy(ContentItem i) {
		super.copy(i);
		// Photo fields are taken only from a Photo source; any other type copies just the base
		// fields, and the cast relies on the Photo type always being a PhotoItem.
		if (i.getContentType() == ContentType.Photo) {
			PhotoItem pi = (PhotoItem) i;
			date = pi.date;
			description = pi.description;
			latitude = pi.latitude;
			longitude = pi.longitude;
			orientation = pi.orientation;
			thumbnailUri = pi.thumbnailUri;
			maxImgUri = pi.maxImgUri;
			width = pi.width;
			height = pi.height;
			album = pi.album;
			photoID = pi.photoID;
		}	
	}

	public String getDate() {
		return date != null ? date.toString() : "";
	}

	public Date _getDate() {
		return date;
	}
	
	public void setDate(long nDate) {
		date = new Date(nDate);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String d) {
		description = (d == null) ? "" : d;
	}

	
	public String getAlbum() {
		return album;
	}

	public void setAlbum(String a) {
		album = (a == null) ? "" : a;
	}

	public String getPhotoID() {
		return photoID;
	}

	public void setPhotoID(String p) {
		photoID = (p == null) ? "" : p;
	}

	@Override
	public String getThumbnailUri() {
		// The node connection is restored before either branch, even when a stored URI is
		// returned.
		node.restoreConnection();
		
		// An empty string means no URI was stored, so the node is asked to produce one for this
		// item.
		if (thumbnailUri != null && thumbnailUri.length() > 0) {
			return thumbnailUri;
		} else {
			return node.getThumbnailUri(this);
		}
	}

	@Override
	public void setThumbnailUri(String u) {
		thumbnailUri = (u == null) ? "" : u;
	}

	public void setMaxImgUri(String u) {
		maxImgUri = (u == null) ? "" : u;
	}
	
	@Override
	public String getMaxImgUri() {
		node.restoreConnection();
		
		if (maxImgUri != null && maxImgUri.length() > 0)
			return maxImgUri;
		else
			return node.getMaxImageUri(this);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double lat) {
		latitude = lat;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double lon) {
		longitude = lon;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public static PhotoItem createFromCursor(Cursor cur, NodeBase node) {
		PhotoItem p = new PhotoItem(node);
		int i;
		
		// getColumnIndex returns -1 for a column absent from the cursor, so every field here is
		// optional.
		if ((i = cur.getColumnIndex(BaseColumns._ID)) != -1) {
			p.setID(cur.getInt(i));
		}
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.DATA)) != -1) { 
			p.setUri(cur.getString(i));
		}
		
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)) != -1) { 
			p.setMimeType(cur.getString(i));
		}
		
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.SIZE)) != -1) { 
			p.setFileSize(cur.getLong(i));
		}
		
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.TITLE)) != -1)
			p.setTitle(cur.getString(i));

		// DATE_TAKEN is in milliseconds since the epoch, which is what setDate passes to Date.
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) != -1)
			p.setDate(cur.getLong(i));

		if ((i = cur.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)) != -1)
			p.setDescription(cur.getString(i));

		if ((i = cur.getColumnIndex(MediaStore.Images.Media.LATITUDE)) != -1)
			p.setLatitude(cur.getDouble(i));

		if ((i = cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE)) != -1)
			p.setLongitude(cur.getDouble(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION)) != -1)
			p.setOrientation(cur.getInt(i));
		
		// Not a MediaStore column; it matches PhotoMetaData.THUMBNAIL_URI and is read only if the
		// query supplied it.
		if ((i = cur.getColumnIndex("thumbnail")) != -1) 
			p.setThumbnailUri(cur.getString(i));

		if ((i = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) != -1) 
			p.setAlbum(cur.getString(i));

		return p;
	}

	@Override
	public boolean search(String searchString) {
		boolean bFound = super.search(searchString);
		if (bFound)
			return true;

		// Search for other text that is specific to the content type.
		String searchBuffer = album;
		searchBuffer += description;
		searchBuffer += getDate();
				
		// Fields are joined with no separator, so a match can span two of them, e.g. album "ab"
		// and description "cd" match "bc". Only the buffer is lowercased, so searchString must
		// already be lowercase to match letters.
		return searchBuffer.toLowerCase().contains(searchString);
	}

		
}
