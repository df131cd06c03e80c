/*
 * Holds one music track's metadata on top of ContentItem, fills it from an Android media Cursor,
 * and adds music fields to the text search. createFromCursor reads each column only if the cursor
 * contains it, leaving defaults otherwise, and setters store null strings as empty. setTrack
 * splits a combined disc-and-track number into separate disc and track fields.
 */
package com.jalrorio.providers;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

/**
 * Represents a Music item
 */
public class SongItem extends ContentItem{

	private static final long serialVersionUID = 1L;

	protected String album = "";
	protected String albumId = "";
	protected String albumArtUri = "";
	protected String artist = "";
	protected String composer = "";
	protected String genre = "";
	protected long duration = 0;
	protected int track = 0;
	/**
	 * Defaults to disc 1, which is also what setTrack assigns for plain track numbers.
	 */
	protected int disc = 1;
	protected int year = 0;
	

	public SongItem(NodeBase node) {
		super(node, ContentType.Music);
	}

	
	@Override
	public void copy(ContentItem i) {
		super.copy(i);
		// Music fields are taken only from a Music source; other types copy just the base fields,
		// and the cast relies on Music always being a SongItem.
		if (i.getContentType() == ContentType.Music) {
			SongItem si = (SongItem)i;
			
			album = si.album;
			albumId = si.albumId;
			albumArtUri = si.albumArtUri;
			artist = si.artist;
			genre = si.genre;
			composer = si.composer;
			duration = si.duration;
			track = si.track;
			disc = si.disc;
			year = si.year;
		}

	}
	
	public void setArtist(String a) {
		artist = (a == null) ? "" : a;
	}

	public String getArtist() {
		return artist;
	}

	public void setAlbum(String a) {
		album = (a == null) ?  "" : a;
	}
	
	public String getAlbum() {
		return album;
	}	

	public void setAlbumId(String a) {
		albumId = (a == null) ?  "" : a;
	}
	
	public String getAlbumId() {
		return albumId;
	}	

	public void setGenre(String a) {
		genre = (a == null) ?  "" : a;
	}
	
	public String getGenre() {
		return genre;
	}	
	
	public void setAlbumArt(String a) {
		albumArtUri = (a == null) ?  "" : a;
	}
	
	public String getAlbumArt() {
		return albumArtUri;
	}
	
	public void setComposer(String s) {
		composer = (s == null) ? "" : s;
	}
	
	public String getComposer() {
		return composer;
	}
	
	public void setDuration(long d) {
		duration = d;
	}
	
	public long getDuration() { 
		return duration;
	}
	
	public void setTrack(int nTrack) {
		// Values up to 1000 are a plain track on disc 1; larger ones encode disc*1000+track, so
		// 2005 gives disc 2, track 5. Exactly 1000 stays track 1000 on disc 1, while 1001 gives
		// disc 1, track 1 and 2000 gives disc 2, track 0.
		if (nTrack <= 1000) {
			disc = 1;
			track = nTrack;
		} else {
			disc = nTrack / 1000;
			track = nTrack % 1000;
		}
	}
	
	public int getTrack() {
		return track;
	}
	
	public void setDisc(int d) {
		disc = d;
	}
	
	public int getDisc() {
		return disc;
	}
	
	public void setYear(int y) {
		year = y;
	}
	
	public int getYear() {
		return year;
	}
	
	public static SongItem createFromCursor(Cursor cur, NodeBase node) {
		SongItem s = new SongItem(node);
		int i;
		if ((i = cur.getColumnIndex(BaseColumns._ID)) != -1) {
			s.setID(cur.getInt(i));
		}
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.DATA)) != -1) { 
			s.setUri(cur.getString(i));
		}
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)) != -1) { 
			s.setMimeType(cur.getString(i));
		}
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.SIZE)) != -1) { 
			s.setFileSize(cur.getLong(i));
		}
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.TITLE)) != -1)
			s.setTitle(cur.getString(i));	
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM)) != -1)
			s.setAlbum(cur.getString(i));
		
		// ALBUM_ART comes from the album columns, so it is read only when the cursor's projection
		// includes it.
		if ((i = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)) != -1)
			s.setAlbumArt(cur.getString(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST)) != -1) 
			s.setArtist(cur.getString(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.COMPOSER)) != -1)
			s.setComposer(cur.getString(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.DURATION)) != -1)
			s.setDuration(cur.getLong(i)); 
		
		// The raw value may combine disc and track; setTrack splits it.
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.TRACK)) != -1)
			s.setTrack(cur.getInt(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.YEAR)) != -1)
			s.setYear(cur.getInt(i));
		
		if ((i = cur.getColumnIndex(MediaStore.Audio.Media.GENRE)) != -1)
			s.setGenre(cur.getString(i));
		return s;
	}

	@Override
	public boolean search(String searchString) {
		boolean bFound = super.search(searchString);
		if (bFound)
			return true;

		// Search for other text that is specific to the content type.
		String searchBuffer = album;
		searchBuffer += artist;
		searchBuffer += genre;
		searchBuffer += composer;
		// The year is appended as decimal digits, so a search for "1999" matches year 1999, and an
		// unset year adds "0". Fields are joined with no separator, and searchString must already
		// be lowercase to match letters.
		searchBuffer += year;
				
		return searchBuffer.toLowerCase().contains(searchString);
	}

	
}
