/*
 * Loads the device's songs from the media store into the node's music list on a background task,
 * then starts a second task that adds album art and genre to each song. The first pass reads the
 * MusicMetaData.ALL_MUSIC_FIELDS columns, copies them into a SongItem, adds each song to
 * node.musicList while holding that list's lock, and sorts the list by title at the end. Its
 * onPostExecute starts GalleryBuildAlbumAndGenreInfo, which calls getAllGenreInfo, then
 * getAlbumArtUri and getGenre for each song, then releaseGenreInfo, so the genre maps exist only
 * during that pass. Both tasks set the music loading state on start and on cancel; only the second
 * clears it on success.
 */
package com.jalrorio.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.norritix.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GalleryBuildMusicList extends CustomAsyncTask<Void, Void, Void> {
	/**
	 * Rows between progress checks: with 20, the first update can go out at i=20 and the next at
	 * i=40, because pos advances by 20 each time.
	 */
	static final int progSize = 20;	
	private GalleryNode node;
	/**
	 * Rows are read only while this is true, so attach must be called before the task runs or the
	 * loop reads nothing; dettach stops the loop after the current row and keeps the songs already
	 * added.
	 */
	protected boolean attached;
	/**
	 * Maps a genre id to its genre name; getAllGenreInfo fills it and releaseGenreInfo sets it to
	 * null.
	 */
	HashMap<String, String> genreIdMap;
	/**
	 * Maps a genre member _ID to a genre id; when an id appears under several genres, the genre
	 * visited last wins because put overwrites.
	 */
	HashMap<String, String> songGenreMap;
	/**
	 * Set after the first progress update; from then on, updates go out only while the list holds
	 * fewer than 101 items.
	 */
	private boolean showedInitialProgress = false;
	

	protected GalleryBuildMusicList(GalleryNode node) {
		this.node = node;
	}
	
    public void attach() {
        attached = true;
    }

    public void dettach() {
        attached = false;
    }
    
	
	/**
	 * Reads the ALBUM_ART column of the album row with this id. Returns an empty string when there
	 * is no such row, the column is absent or the query throws; otherwise returns the column's
	 * value, which may be null.
	 */
	private String getAlbumArtUri(String albumId) {
		String[] cols = new String[] {
				MediaStore.Audio.Albums.ALBUM_ART
		};
		String sUri = "";
		String where = (BaseColumns._ID + "=?");

		ContentResolver cr = this.node.getContext().getContentResolver();
		try {
			Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cols, where, new String[] { albumId }, null );

			if ( cursor != null ) {
				int nCount = cursor.getCount();
				if ( nCount == 0 ) {
					cursor.close();
					Log.e("getAlbumArtUri", "getAllAlbumsNameList there is no music albums or is empty!");
				} else {
					cursor.moveToFirst();

					int nIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
					if ( nIndex != -1 )
						sUri = cursor.getString(nIndex);

					cursor.close();

				}	
			}
		} catch (SQLException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sUri;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		// The loading flag set here stays on through onPostExecute and is cleared by the follow-up
		// album and genre task.
		this.node.setMediaLoading(ContentItem.ContentType.Music, true, false);
}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		this.node.setMediaLoading(ContentItem.ContentType.Music, false, false);
}

    
	@Override
	protected Void doInBackground(Void... opcode) {
		Log.d("Jalrorio", "GalleryBuildMusicList, task no "
				+ Thread.currentThread().getId() + ", "
				+ Thread.currentThread().getName());
		Log.d("GalleryBuildMusicList", "Start");

		try {
			String[] cols = MusicMetaData.ALL_MUSIC_FIELDS;
			Uri uri = this.node.getMusicContentUri();

			Cursor cursor; 
			
			int nMatch;
			try {
				ContentResolver cr = this.node.getContext().getContentResolver();
				// Sorting on upper(title) orders the cursor without regard to case.
				String sort = String.format("upper(%s)", "title");
				cursor = cr.query(uri, cols, null, null, sort);
				// A null or empty cursor returns before the final sort and leaves the list
				// untouched.
				if (cursor == null)
					return null;
				if (cursor.getCount() == 0 ) {
					cursor.close();
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// The match code of the content URI tells whether the rows are playlist members, whose
			// song id is held in a different column.
			nMatch = GalleryProvider.uriHelper.match(uri);

			SongItem song;
			int nIndex;

			try {
			int len = cursor.getCount();
			boolean bFine = cursor.moveToFirst();
			int pos = 0;
			// i counts every row, skipped ones included, so progress intervals follow the cursor
			// position rather than the number of songs added.
			for ( int i = 0; attached && bFine && (i < len); i++ ) {
				// Rows that GalleryProvider.filExists rejects are skipped without creating a song.
				if ( !GalleryProvider.filExists(cursor) ) {
					bFine = cursor.moveToNext();
					continue;
				}
				song = new SongItem(this.node);
				for (int j = 0; j < cols.length; j++) {
					String field = cols[j];
					// album art is resolved later from the album id
					if ( field == "album_art" )
						field = "album_id";

					nIndex = cursor.getColumnIndex(field);
					if ( nIndex == -1 )
						continue;
					if ( field == "_id" ) {
						// playlist entries: 7 is the audio playlist entry match
						if ( nMatch == 7 ) {
							nIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
							if ( nIndex == -1 )
								nIndex = cursor.getColumnIndex(BaseColumns._ID);
						}
                        song.setID(cursor.getInt(nIndex));
                    } else if ( field == "_data" ) {
                        song.setUri(cursor.getString(nIndex));
                    } else if ( field == "mime_type" ) {
                        song.setMimeType(cursor.getString(nIndex));
                    } else if ( field == "title" ) {
                        song.setTitle(cursor.getString(nIndex));
                    } else if ( field == "album" ) {
                        song.setAlbum(cursor.getString(nIndex));
                    } else if ( field == "artist" ) {
                        song.setArtist(cursor.getString(nIndex));
                    } else if ( field == "composer" ) {
                        song.setComposer(cursor.getString(nIndex));
                    } else if ( field == "_size" ) {
                        song.setFileSize(cursor.getLong(nIndex));
                    } else if ( field == "duration" ) {
                        long lDuration = cursor.getLong(nIndex);
                        song.setDuration(lDuration);
                    } else if ( field == "album_id" ) {
                        String sAlbumID = cursor.getString(nIndex);
                        song.setAlbumId(sAlbumID);
                        
                    } else if ( field == "track" ) {
                        song.setTrack(cursor.getInt(nIndex));
                    } else if ( field == "year" ) {
                        song.setYear(cursor.getInt(nIndex));
                    }

				}//for

				// Each add and the final sort lock the list object, so other code that locks it
				// sees whole updates.
				synchronized(this.node.musicList) {
					this.node.musicList.add(song);
				}

				bFine = cursor.moveToNext();
				// Example: with progSize 20 and pos 0, at i=20 with a next row present the
				// difference reaches 20, an update may go out and pos becomes 20, so the next
				// check fires at i=40. No update fires on the last row, because bFine is then
				// false.
				if ( bFine && (i - pos) >= GalleryBuildMusicList.progSize) {
					if (this.node.musicList != null && (!showedInitialProgress || this.node.musicList.count() < 101)) {
						showedInitialProgress = true;
						publishProgress();
					}
					pos += GalleryBuildMusicList.progSize;
				}

			}//for i

			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception inside the loop, so the songs gathered before the failure
		// are still ordered by title, ignoring case.
		synchronized(this.node.musicList) {
		Collections.sort(this.node.musicList.getList(), new Comparator<ContentItem>() {				 
			@Override	
			public int compare(ContentItem item1, ContentItem item2) {
			    return item1.getTitle().compareToIgnoreCase(item2.getTitle());
			}
		}
		);
		}

		return null;
	}
	
	@Override
	protected void onProgressUpdate(Void... args) {
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.MusicListUpdated, this.node, false));
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Sends the final notification for the music list, refreshes the playlists and starts the
		// album and genre pass on its own task.
		this.node.sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.MusicListUpdated, this.node, true, true));
		
		this.node.refreshListOfMusicPlaylists(true);
		new GalleryBuildAlbumAndGenreInfo().execute();
	}
	
	/**
	 * Second pass over node.musicList that fills in album art and genre for each song already
	 * loaded.
	 */
	public class GalleryBuildAlbumAndGenreInfo extends CustomAsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			GalleryBuildMusicList.this.node.setMediaLoading(ContentItem.ContentType.Music, true, false);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		GalleryBuildMusicList.this.node.setMediaLoading(ContentItem.ContentType.Music, false, false);
	}

	    
		@Override
		protected Void doInBackground(Void... arg0) {
			// perform all heavy work
			GalleryBuildMusicList.this.getAllGenreInfo();

			for (int i = 0; i < GalleryBuildMusicList.this.node.musicList.getList().size(); i++) {
				SongItem song = (SongItem) GalleryBuildMusicList.this.node.musicList.getList().get(i);
				String sAlbumId = song.getAlbumId();
				song.setAlbumArt(GalleryBuildMusicList.this.getAlbumArtUri(sAlbumId));

				// The genre maps are keyed by string ids, so the song's numeric id is formatted in
				// decimal for the lookup.
				String sID = String.format("%d", song.getID());
				song.setGenre(GalleryBuildMusicList.this.getGenre(sID));
				// Sends an update after every 100 songs, at i=100, 200 and so on; i=0 is excluded.
				if ( i > 0 && (i % 100 == 0) )
					publishProgress();
			}
			
			// Drops both genre maps, so getGenre must not run again until getAllGenreInfo rebuilds
			// them.
			GalleryBuildMusicList.this.releaseGenreInfo();
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... args) {
			GalleryBuildMusicList.this.node.refreshListOfAlbums(false);
			GalleryBuildMusicList.this.node.refreshListOfArtists(false);
			GalleryBuildMusicList.this.node.refreshListOfGenres(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Clears the loading state set by the first task and marks it finished, then refreshes
			// the derived lists with the final flag.
			GalleryBuildMusicList.this.node.setMediaLoading(ContentItem.ContentType.Music, false, true);

			GalleryBuildMusicList.this.node.refreshListOfAlbums(true);
			GalleryBuildMusicList.this.node.refreshListOfArtists(true);
			GalleryBuildMusicList.this.node.refreshListOfGenres(true);
		}
	}
	
	/**
	 * Builds both genre maps on the external volume: one query over all genres, then one query per
	 * genre over its members whose title is not empty.
	 */
	void getAllGenreInfo()
	{
		this.genreIdMap = new HashMap<String, String>();
		this.songGenreMap = new HashMap<String, String>();

		Context context = this.node.getContext();
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String [] { 
						MediaStore.Audio.Genres._ID,
						MediaStore.Audio.GenresColumns.NAME},
						null, null, null);
		for (c.moveToFirst();!c.isAfterLast();c.moveToNext()){
			this.genreIdMap.put(c.getString(0), c.getString(1));
		}
		c.close();

		String sortOrder = MediaStore.Audio.Genres.Members.TITLE_KEY;
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Genres.Members.TITLE + " != ''");
		String[] cursorCols = new String [] { MediaStore.Audio.Genres.Members._ID};
		Uri uri;

		for (String genreId : this.genreIdMap.keySet()){
			// A null genre id is skipped because Integer.valueOf needs a number to build the
			// members URI.
			if (genreId == null) continue;
			uri = 	MediaStore.Audio.Genres.Members.getContentUri("external", Integer.valueOf(genreId));
			c = cr.query( uri, cursorCols, where.toString(), null, sortOrder);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
				this.songGenreMap.put(c.getString(0), genreId);
			}
			c.close();
		}
	}
	
	private void releaseGenreInfo() {
		this.songGenreMap = null;
		this.genreIdMap = null;
	}


	/**
	 * Returns the genre name for a song id. Returns the music_genre_unknown string when the song
	 * has no genre entry or the genre's name is null or empty.
	 */
	String getGenre(String sId){
		String s;
		String genreId = this.songGenreMap.get(sId);
		if (genreId != null) {
			s = this.genreIdMap.get(genreId);
			if (s != null && s.length() > 0) return s;
		}
		s = this.node.getContext().getString(R.string.music_genre_unknown);
		return s;
	}
	
} //class
