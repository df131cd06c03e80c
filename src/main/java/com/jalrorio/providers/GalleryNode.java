/*
 * Exposes the device's own storage as a media node: music, photo and video lists are filled in the
 * background from Android's media index and this node's provider URIs, and documents are found by
 * walking external storage. Photo and video albums are mapped to real folders through a
 * name-to-folder list, so saving, renaming, moving and removing items also moves, renames or
 * deletes files and keeps the media index rows in step. Incoming items are copied into public
 * folders, registered in the media index and wrapped as new items of this node. The node also
 * keeps a backup queue with per-type statistics and a state value; camera items found after
 * capture are queued ahead of manual backup entries, and observers hear of every change through
 * node messages.
 */
package com.jalrorio.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.Thumbnails;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.format.Time;
import android.util.Log;

import com.norritix.R;
import com.norritix.core.Helper;
import com.norritix.core.PathUtils;
import com.jalrorio.providers.ContentItem.ContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import junit.framework.Assert;

public class GalleryNode extends NodeBase  {

	/**
	 * Background lookup of a photo just written under DCIM/Camera: the worker thread finds its
	 * media row by full path, parses it and puts it at the front of the photo list, then the
	 * UI-thread callback notifies the GUI and queues the photo for camera backup. Expects
	 * params[0] to be the GalleryNode and params[1] the file name relative to the Camera folder.
	 */
	protected class NewPhotoContentTask extends CustomAsyncTask<Object, Object, Boolean> {
		PhotoItem photo;
		GalleryNode node;
		
		 @Override 
		 protected void onPreExecute() {
			 super.onPreExecute();
			 // Cleared on each run; it is set only when the lookup succeeds, and onPostExecute
			 // reads it only when the result is true.
			 photo = null;
		 }
		 
		@Override
		protected Boolean doInBackground(Object... params) {
			node = (GalleryNode)params[0];
			String path = (String)params[1];
			Cursor cursor = null;
			String[] cols = PhotoMetaData.ALL_PHOTO_FIELDS;
			Uri uri = getPhotoContentUri(); 
			try
			{
				ContentResolver cr = getContext().getContentResolver();					
				// The query matches the _data column exactly, so the relative name is joined to
				// the Camera folder; e.g. "IMG_1.jpg" becomes "<external>/DCIM/Camera/IMG_1.jpg".
				String picDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
				String sFullPath = picDirectory + "/" + path;
				String where = "_data=?";
				String[] whereArgs = new String[] { sFullPath };
				// At most three queries, with a five-second sleep after each miss, so a photo that
				// never appears costs about fifteen seconds of this worker thread before the task
				// gives up.
				final int MAX_ATTEMPTS = 3;
				for (int iNumAttempts = 0; iNumAttempts < MAX_ATTEMPTS; ++iNumAttempts)
				{
					cursor = cr.query(uri, cols, where, whereArgs, null);
					if (cursor != null && cursor.getCount() > 0) {
						break;
					}
					// retry after not finding the added item
					cursor.close();
					Thread.sleep(5000);
				}
				// The cursor here is the result of the last query tried, so a count of zero means
				// every attempt missed and the task returns false.
				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						photo = node.parsePhotoData(cursor, cols);
						cursor.close();
						
						// The list is shared with the UI thread and the loaders, hence the lock;
						// index 0 keeps the newest capture first.
						synchronized (photoList) {
							node.photoList.add(0, photo);
						}
						
						return true;
					}			
				}
				cursor.close();	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Any exception, including an interrupted sleep, ends here and is reported to
			// onPostExecute as false.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node, true));
				
				// Start fresh statistics when nothing else is queued
				if (node.backupQueue.size() == 0) {
					node.resetBackup();
				}
				// Queued as a camera entry, which places it ahead of any manual backup entries and
				// counts it in the photo statistics.
				node.addSmartBackupItemToBackupQueue(photo);
				
				Log.d("Jalrorio", "New photo item added to Gallery and backup: " + photo.getUri());
			}	
		}
	}

	/**
	 * Provider URIs under AUTHORITY; PLAYLISTS is used with a playlist id appended in
	 * buildMusicPlaylists.
	 */
	public static final class CONTENT_URI
	{
		public static final Uri MUSIC = Uri.parse("content://com.jalrorio.GalleryProvider/Music");
		public static final Uri PHOTOS = Uri.parse("content://com.jalrorio.GalleryProvider/Photos");
		public static final Uri VIDEOS = Uri.parse("content://com.jalrorio.GalleryProvider/Videos");
		public static final Uri PLAYLISTS = Uri.parse("content://com.jalrorio.GalleryProvider/Playlists");
	}
	
	public static final String AUTHORITY = "com.jalrorio.GalleryProvider";

	/**
	 * Static, so the name is shared by every GalleryNode instance once read from the login
	 * database.
	 */
	private static String deviceName = null;
		
	/**
	 * A local node needs no login, so it is marked logged in here; the backup queue, the four
	 * statistics objects and the start time are created here so the backup methods can use them
	 * without null checks.
	 */
	public GalleryNode(Context context) {
		super(context, NodeFactory.NodeType.Gallery);
		playlistNodeFunctions = new GalleryPlaylistFunctions(context);
		photoAlbumNodeFunctions = new GalleryFolderFunctions(this);
		videoPlaylistNodeFunctions = new GalleryVideoFunctions(this);
		m_bLoggedIn = true;
		backupQueue = new ArrayList<BackupEntity>();
		m_MusicStatistics = new BackupStatistics();
		m_PhotoStatistics = new BackupStatistics();
		m_VideoStatistics = new BackupStatistics();
		m_DocumentStatistics = new BackupStatistics(); 
		m_dtStartBackup = new Time();
		
		m_backupState = BackupState.None;
	}

	/**
	 * Name lookup order: the cached static value, then the login database record keyed by this
	 * node's hash; if none is stored, a server lookup is started in the background and this call
	 * falls back to the device model. The server result is saved to the database later, so a later
	 * call picks it up from there.
	 */
	@Override
	public String getNodeNameString() {
		if (deviceName == null) {
			// need to get device name
			LoginDatabase db = new LoginDatabase(getContext());
			LoginInfo info = db.getCredentials(NodeFactory.CreateHash(getNodeType(), getNodeId()));
			if (info == null) {
				retrieveDeviceNameFromServer();
			}
			else {
				deviceName = info.getUser();
			}
		}
		
		String sNodeName = getContext().getString(getNodeName());
		// An empty node name resource makes the result empty whatever device name is known.
		if (sNodeName.length() == 0)
		{
			return "";
		}
		else if ((deviceName == null) || (deviceName.length() == 0)) {
			return Build.MODEL; 
		}
		return deviceName;
	}
	
	@Override
	public int getNodeName() {
		return R.string.node_name_gallery;
	}
	
	@Override
	public int getNodeIcon() {
		return R.drawable.icon_tablet;
	}
	
	@Override
	public Uri getMusicContentUri() {
		return CONTENT_URI.MUSIC;
	} 
	
	@Override
	public Uri getPhotoContentUri() {
		return CONTENT_URI.PHOTOS;
	} 

	@Override
	public Uri getVideoContentUri() {
		return CONTENT_URI.VIDEOS;
	} 
	
	/**
	 * Set by refreshPhotoList or refreshVideoList when a refresh arrives while the list is still
	 * loading; the album and playlist builders read them when loading finishes and start one more
	 * refresh.
	 */
	boolean additionalPhotoRefreshPending = false;
	boolean additionalVideoRefreshPending = false;
	
	
	class GalleryAlbum {
		protected String sAlbumName;
		protected String sAlbumUri;
		GalleryAlbum(String inAlbumName, String inAlbumUri) {
			sAlbumName = inAlbumName; 
			sAlbumUri = inAlbumUri;
		}
	}

    /**
     * Name-to-folder lists searched by FindPhotoAlbum and FindVideoAlbum; entries are added by the
     * build methods and addPhotoAlbum or addVideoAlbum and removed by the remove methods.
     */
    protected ArrayList<GalleryAlbum> mPhotoAlbums = new ArrayList<GalleryAlbum>();
    protected ArrayList<GalleryAlbum> mVideoAlbums = new ArrayList<GalleryAlbum>();

	/**
	 * Groups every loaded photo into photoAlbums by album name, using the no_album string when the
	 * name is empty, then sorts the albums. It can run several times during an incremental load,
	 * so existing albums and photos are not added twice. When loading is finished and a refresh
	 * was requested meanwhile, it publishes the current albums, clears the loading flag and starts
	 * the refresh.
	 */
	@Override
	protected void buildPhotoAlbums(boolean finishedLoadingPhotos) {
		synchronized (photoAlbums) {
			setMediaLoading(ContentType.Photo, true, false);
			for (int i = 0; i < photoList.getList().size(); i++) {
				PhotoItem photo = (PhotoItem)photoList.getList().get(i);
				String sAlbumName = photo.getAlbum();
				if (sAlbumName.length() == 0)
				{
					sAlbumName = mContext.getString(R.string.no_album);
				}
				Playlist pl = photoAlbums.find(sAlbumName);
				if (pl == null) {
					pl = photoAlbums.addtoList(sAlbumName);
					String sAlbumUri = PathUtils.GetPath(photo.getUri()).replaceAll("file://", "");
					mPhotoAlbums.add(new GalleryAlbum(sAlbumName, sAlbumUri));
				}
				
				if (!pl.exists(photo)) {
					pl.addtoList(photo);
				}
			}
			Collections.sort(photoAlbums.getList(), PHOTO_ALBUM_ORDER);
		}
		// The loading flag must be cleared before refreshPhotoList runs, because that method only
		// reloads when nothing is loading; otherwise it would just set the pending flag again and
		// no refresh would happen.
		if (additionalPhotoRefreshPending && finishedLoadingPhotos) {
			Log.d("Jalrorio", "finished buildig photo albums, additional refresh pending");
			setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, this, false));
			setMediaLoading(ContentType.Photo, false, false); 
			refreshPhotoList();			
		}
		else {
			Log.d("Jalrorio", "finished buildig photo albums");
			// While loading continues the flag stays on, and the message carries whether this is
			// the final build.
			setMediaLoading(ContentType.Photo, finishedLoadingPhotos ? false : true, finishedLoadingPhotos);
			setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, this, finishedLoadingPhotos, finishedLoadingPhotos));
		}	
	}

	/**
	 * Same grouping as buildPhotoAlbums but for videos, keyed by each video's playlist field with
	 * no_playlist for empty names, and the playlists are left unsorted; the refresh-pending
	 * handling follows the same order for the same reason.
	 */
	@Override
	protected void buildVideoPlaylists(boolean finishedLoadingVideos) {
		synchronized (videoPlaylists) {
			Log.d("buildVideoPlaylists", String.valueOf(videoList.getList().size()));
			for (int i = 0; i < videoList.getList().size(); i++) {
				VideoItem video = (VideoItem)videoList.getList().get(i);
				String sPlaylist = video.getPlaylist();
				if (sPlaylist.length() == 0)
				{
					sPlaylist = mContext.getString(R.string.no_playlist);
				}
				Playlist pl = videoPlaylists.find(sPlaylist);
				if (pl == null) {
					Log.d("buildVideoPlaylists", sPlaylist);
					pl = videoPlaylists.addtoList(sPlaylist);
					String sPlaylistUri = PathUtils.GetPath(video.getUri()).replaceAll("file://", "");
					mVideoAlbums.add(new GalleryAlbum(sPlaylist, sPlaylistUri));
				}
				if (!pl.exists(video)) {
					pl.addtoList(video);
				}
			}
		}
		if (additionalVideoRefreshPending && finishedLoadingVideos) {
			setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, this, false));
			setMediaLoading(ContentType.Video, false, false); 
			refreshVideoList();
		}
		else {
			setMediaLoading(ContentType.Video, finishedLoadingVideos ? false : true, finishedLoadingVideos);
			setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, this, finishedLoadingVideos, finishedLoadingVideos));
		}
	}
	
	///////////////// Music ///////////////// 

	protected void createMusicListFromCursor(Cursor cursor, int pos, int count) {
		// Copies at most count rows starting at row pos into musicList; e.g. pos 40 and count 20
		// read rows 40 to 59, or fewer when the cursor ends first. The cursor is left open for the
		// caller.
		Assert.assertNotNull(musicList);
		if (musicList != null) {
			boolean bHasRows = cursor.moveToPosition(pos);
			int num = 0;
			while (bHasRows && (num < count)) {
				SongItem song = SongItem.createFromCursor(cursor, this);
				musicList.add(song);
				bHasRows = cursor.moveToNext();
				++num;
			}
		}
	}	

    /**
     * Async music list loading task
     *
     */
    GalleryBuildMusicList mGalleryBuildMusicList;

	/**
	 * Lazy load: the first call creates an empty list, replaces any earlier loader with a new one
	 * and starts it, then returns the list at once; it fills in as the loader runs. Later calls
	 * return the same list until it is reset to null.
	 */
	@Override
	public ContentList getMusicList() {
		if (musicList == null) {
			musicList = new ContentList(this);
            if (mGalleryBuildMusicList != null) {
                mGalleryBuildMusicList.dettach();
            }
            mGalleryBuildMusicList = new GalleryBuildMusicList(this);
            mGalleryBuildMusicList.attach();
            mGalleryBuildMusicList.execute();
		}
		return musicList;
	}
	
	/**
	 * Rebuilds musicPlaylists from the platform's audio playlists; for each playlist the members
	 * are read from this node's PLAYLISTS/<id> URI and matched to songs already in musicList, so
	 * musicList should be loaded first. Rows lacking an id or name column are skipped.
	 */
	@Override
	protected void buildMusicPlaylists(boolean finished)
	{
		setMediaLoading(ContentType.Music, true, false);
		
		// A new object each call, so playlists from an earlier build are dropped rather than
		// merged.
		musicPlaylists = new ListOfPlaylists(this, ContentType.Music);
		
		ContentResolver cr = mContext.getContentResolver();
		String[] cols = new String[] {
				MediaStore.Audio.Playlists._ID,
				MediaStore.Audio.Playlists.NAME
		};

		Cursor cursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, null, null, null);
		boolean bHasRows = cursor.moveToFirst();
		while (bHasRows) {
			int col = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
			if (col == -1) {
				bHasRows = cursor.moveToNext();
				continue;
			}
			int id = cursor.getInt(col);
			
			col = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
			if (col == -1) {
				bHasRows = cursor.moveToNext();
				continue;
			}
			String name = cursor.getString(col);
			
			Playlist pl = musicPlaylists.addtoList(name);
			pl.setId(id);
			
			// e.g. playlist id 7 gives the PLAYLISTS URI with "/7" appended.
			Uri uri = ContentUris.withAppendedId(CONTENT_URI.PLAYLISTS, id);
						
			Cursor plc = cr.query(uri, MusicMetaData.ALL_MUSIC_FIELDS, null, null, null);
			boolean bPlRows = plc.moveToFirst();
			while (bPlRows) {
				SongItem newSong = SongItem.createFromCursor(plc, this);
				// The freshly parsed song is used only as a key; the playlist stores the matching
				// instance from musicList, so playlist and list share items.
				ContentItem song = musicList.findItem(newSong);
				pl.addtoList(song);
				bPlRows = plc.moveToNext();
			}
			plc.close();
			bHasRows = cursor.moveToNext();
		}
		cursor.close();
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.MusicPlayListsUpdated, this, finished, finished));
	}
	
	
	
    /**
     * Same lazy pattern as getMusicList; if starting the loader throws, photoList goes back to
     * null so the next call retries, and observers receive LoadFailed while the photo loading flag
     * is cleared.
     */
    @Override
	public ContentList getPhotoList() {
       if (photoList == null) {
            photoList = new ContentList(this);
            
            if (mGalleryBuildPhotoList != null) {
                mGalleryBuildPhotoList.dettach();
            }
            mGalleryBuildPhotoList = new GalleryBuildPhotoList(this);
            mGalleryBuildPhotoList.attach();
            try {
            	mGalleryBuildPhotoList.execute();
            } catch (Exception e) {
            	photoList = null;
            	e.printStackTrace();
				setChanged();
				notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true));
				setMediaLoading(ContentType.Photo, false, false);
			}
        }
        return photoList;
    }
    
    GalleryBuildPhotoList mGalleryBuildPhotoList;

    /**
     * Reloads the photo list when no load is running; getPhotoList below starts a new load only
     * when photoList is null. During a load it only sets the pending flag, which buildPhotoAlbums
     * consumes when the load completes.
     */
    public void refreshPhotoList() {
		if (mediaIsLoading(ContentType.Photo) == false) {
			Log.d("Jalrorio", "refreshPhotoList - starting");
			additionalPhotoRefreshPending = false;
			clear(ContentType.Photo);
			getPhotoList();
		}
		else
		{
			Log.d("Jalrorio", "refreshPhotoList - is loading, flagging");
			additionalPhotoRefreshPending = true;
		}
	}

    /**
     * Video counterpart of refreshPhotoList, with the pending flag consumed by
     * buildVideoPlaylists.
     */
    public void refreshVideoList() {
		if (mediaIsLoading(ContentType.Video) == false) {
			Log.d("Jalrorio", "refreshVideoList - starting");
			additionalVideoRefreshPending = false;
			clear(ContentType.Video);
			getVideoList();
		} else {
			Log.d("Jalrorio", "refreshVideoList - is loading, flagging");
			additionalVideoRefreshPending = true;
		}
	}

    
	
	@Override
	public boolean useStreamMediaPlayer() { return false; }
		
	///////////////// Videos ///////////////// 

	protected void createVideoListFromCursor(Cursor cursor, int pos, int count) {
		// Same windowed copy as createMusicListFromCursor: up to count rows from row pos into
		// videoList, leaving the cursor open.
		Assert.assertNotNull(videoList);
		if (videoList != null) {
			boolean bHasRows = cursor.moveToPosition(pos);
			int num = 0;
			while (bHasRows && (num < count)) {
				VideoItem item = VideoItem.createFromCursor(cursor, this);
				videoList.add(item);
				bHasRows = cursor.moveToNext();
				++num;
			}
		}
	}
	
    /**
     * Async video list loading task
     *
     */
    GalleryBuildVideoList mGalleryBuildVideoList;

	/**
	 * Lazy load like getMusicList: creates the list, swaps in a new loader task and returns the
	 * list while it fills.
	 */
	@Override
	public ContentList getVideoList() {
        if (videoList == null) {
            videoList = new ContentList(this);
            if (mGalleryBuildVideoList != null) {
                mGalleryBuildVideoList.dettach();
            }
            mGalleryBuildVideoList = new GalleryBuildVideoList(this);
            mGalleryBuildVideoList.attach();
            mGalleryBuildVideoList.execute();
        }
        return videoList;
	}

	///////////////// Documents ///////////////// 
	
    /**
     * Recursively list the files that match the selected criteria.
     * 
     * @param dir
     *            Search path
     * @param filter
     *            File filters
     * @param recurse
     *            Search into child folders (-1 = unlimited)
     * @return The list that fit the filter
     */
    private Collection<File> listFiles(File dir, FilenameFilter[] filter,
            int recurse) {
        // List of files / directories
        ArrayList<File> files = new ArrayList<File>();

        // Get files / directories in the directory
        File[] entries = dir.listFiles();

        // Go over entries
        if (null != entries) {
			// An entry is added once for each filter that accepts its name, and directories are
			// tested against the filters like files.
			for (File entry : entries) {
				// If there is no filter or the filter accepts the
				// file / directory, add it to the list
                for (FilenameFilter filefilter : filter) {
                    if ((null == filter) || (filefilter.accept(dir, entry.getName()))) {
                        files.add(entry);
                    }
                }

				// If the file is a directory and the recurse flag
				// is set, recurse into the directory
				if ((recurse <= -1) || ((recurse > 0) && entry.isDirectory())) {
					files.addAll(listFiles(entry, filter, recurse - 1));
				}
			}
		}

        // Return collection of files
        return files;
    }
    
    /**
     * Background scan of all external storage for files whose extension is in the
     * document_extensions resource; each match outside hidden paths becomes a DocumentItem in
     * documentList. The loading flag is set before the scan and cleared on cancel or completion,
     * and observers get progress updates early in the scan and a final update at the end.
     */
    private class LoadDocumentList extends CustomAsyncTask<Void, Void, Void> {
    	/**
    	 * Progress step: an update is considered each time the document count reaches a multiple
    	 * of this value.
    	 */
    	private static final int progSize = 20;
    	private boolean showedInitialProgress = false;
    	NodeBase node;
    	
    	protected LoadDocumentList(NodeBase node) {
    		this.node = node;
    	}
    	@Override
    	protected Void doInBackground(Void... noargs) {
    		Resources resources = mContext.getResources();
    		
			String[] docTypes = resources.getStringArray(R.array.document_extensions);

			FilenameFilter[] filter = new FilenameFilter[docTypes.length];
			int i = 0;
			for (final String type : docTypes) {
				// Each filter captures its own extension; e.g. "pdf" accepts "report.pdf" but not
				// "reportpdf".
				filter[ i++] =  new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith("." + type);
					}
				};
			}
			
            // Unlimited depth from the storage root.
            Collection<File> result = listFiles(Environment.getExternalStorageDirectory(), filter, -1);
            for (File f : result) {
				DocumentItem item = new DocumentItem(node);
            	String uri = f.getAbsolutePath();
            	// Paths containing "/." lie in or are hidden entries, e.g. "/sdcard/.cache/a.pdf",
            	// and are not listed.
            	if (!uri.contains("/.")) {
            		item.setUri(uri);
            		item.setFileSize(f.length());
            		item.setDate(f.lastModified());
            		
    				String name = f.getName();
    				item.setDocType(name);
    				// The title drops only the last extension, e.g. "notes.v2.txt" gives
    				// "notes.v2"; a name without a dot is used whole.
    				int nIndex = name.lastIndexOf('.');
    				if (nIndex < 0) {
    					item.setTitle(name);
    				} else {
    					item.setTitle(name.substring(0, nIndex));
    				}
    				// documentList is handed to callers before the scan ends, so additions are
    				// made under its lock.
    				synchronized (documentList) {
    					documentList.add(item);
    				}
    			}

            	// notify the observer while loading to show the progress
            	if (documentList.count() % progSize == 0 && documentList != null && 
            			(!showedInitialProgress || documentList.count() < progSize*5 + 1)) {
            		showedInitialProgress = true;
                	publishProgress();
                }
            }
			return null;
		}
        @Override
        protected void onProgressUpdate(Void... values) {
        	setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.DocumentListUpdated, node, false));		
		}
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	setMediaLoading(ContentType.Document, true, false);
        }
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	setMediaLoading(ContentType.Document, false, false);
        }
		@Override
        protected void onPostExecute(Void result) {
			// Clears the loading flag as finished before the final, complete update is sent.
			setMediaLoading(ContentType.Document, false, true);
			setChanged();
			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.DocumentListUpdated, node, true));
 		}

    }

	/**
	 * Lazy like the other lists: the first call creates the list and starts the scan; every later
	 * call returns the same list, complete or not.
	 */
	@Override
	public ContentList getDocumentList() {
    	if (documentList != null) {
    		return documentList;
    	}
    	
    	documentList = new ContentList(this);
    	(new LoadDocumentList(this)).execute();
    	
    	return documentList;
    }

	///////////////// Input streams ///////////////// 

	@Override
	public InputStream getInputStream(ContentItem item, TransferCallback callback) {
		InputStream stream = null;
		try {
			String uri = item.getUri().replaceAll("file://", "");
			stream = new FileInputStream(uri);
		} catch (FileNotFoundException e) {
			if (callback != null) {
				callback.error(item.getUri(), e.getMessage());
			}
		}
		return stream;
	}

	@Override
	public InputStream getMediaInputStream(String uri) {
		// The uri is opened as a plain path with no prefix stripping; a missing file yields null.
		InputStream stream = null;
		try {
			Log.v("Scrolling", uri);
			stream = new FileInputStream(uri); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return stream;
	}
	
	/**
	 * Returns the media index row id for the item's file, reusing an existing row found by exact
	 * path or inserting a new one with type-specific metadata. Documents, a null query cursor and
	 * a failed insert all give -1. Ids are cast to int.
	 */
	public int addToStore(ContentItem item) {
		if (item.getContentType() == ContentType.Document) {
			return -1;
		}
		
		long id = -1;
		Uri uri = getProviderUri(item);
		String[] cols = new String[] { BaseColumns._ID };
		String where = MediaStore.MediaColumns.DATA + "=?";
		String[] whereArgs = new String[] { item.getUri() };
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(uri, cols, where, whereArgs, null);
		if (cursor == null) {
			return -1;
		}
		
		if (cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		if (id != -1) {
			return (int) id;
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaColumns.DATA, item.getUri());
		values.put(MediaColumns.MIME_TYPE, item.getMimeType());
        values.put(MediaColumns.SIZE, item.getFileSize());
        values.put(MediaColumns.TITLE, item.getTitle());
        if (item.getContentType() == ContentType.Music) {
        	SongItem song = (SongItem) item;
	        values.put(MediaStore.Audio.Media.ALBUM, song.getAlbum());
	        values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
	        values.put(MediaStore.Audio.Media.COMPOSER, song.getComposer());
	        values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
	        
	        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	        values.put(MediaStore.Audio.Media.IS_ALARM, false);
	        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        } else if (item.getContentType() == ContentType.Photo) {
        	PhotoItem photo = (PhotoItem) item;
            // The date is stored in milliseconds from Date.getTime().
            values.put(ImageColumns.DATE_TAKEN, photo._getDate().getTime());
            values.put(ImageColumns.DESCRIPTION, photo.getDescription());
            values.put(ImageColumns.LATITUDE, photo.getLatitude());
            values.put(ImageColumns.LONGITUDE, photo.getLongitude());
        } else if (item.getContentType() == ContentType.Video) {
        	VideoItem video = (VideoItem) item;
            values.put(VideoColumns.TITLE, video.getTitle());
        	values.put(VideoColumns.ALBUM, video.getAlbum());
        	values.put(VideoColumns.ARTIST, video.getArtist());
        	values.put(VideoColumns.CATEGORY, video.getCategory());
        	// Video dates are optional; a null date leaves DATE_TAKEN out of the insert.
        	if (video.getDate() != null) {
        		values.put(VideoColumns.DATE_TAKEN, video.getDate().getTime());
        	}
        	values.put(VideoColumns.DESCRIPTION, video.getDescription());
        	values.put(VideoColumns.DURATION, video.getDuration());
        	values.put(VideoColumns.LATITUDE, video.getLatitude());
        	values.put(VideoColumns.LONGITUDE, video.getLongitude());
        	values.put(VideoColumns.LANGUAGE, video.getLanguage());
        }
        
        Uri retUri = cr.insert(uri, values);
        // The new id is the last segment of the returned URI, e.g. ".../media/42" gives 42.
        return (retUri == null) ? -1 : (int)ContentUris.parseId(retUri);
	}

	/**
	 * Linear, case-insensitive search; the first matching entry wins, so "camera" finds "Camera".
	 */
	private GalleryAlbum FindPhotoAlbum(String sAlbumName)
	{
		GalleryAlbum album;
		for (int i = 0; i < mPhotoAlbums.size(); i++)
		{
			album = mPhotoAlbums.get(i);	
			if (album.sAlbumName.compareToIgnoreCase(sAlbumName) == 0)
			{
				return album;
			}
		}
		return null;
	}
	
	private GalleryAlbum FindVideoAlbum(String sAlbumName)
	{
		GalleryAlbum album;
		for (int i = 0; i < mVideoAlbums.size(); i++)
		{
			album = mVideoAlbums.get(i);	
			if (album.sAlbumName.compareToIgnoreCase(sAlbumName) == 0)
			{
				return album;
			}
		}
		return null;
	}

	/**
	 * Returns the album folder path, or an empty string when the name is unknown or the type is
	 * neither photo nor video.
	 */
	public String getAlbumPath(String sAlbumName, ContentType type)
	{
		String sAlbumPath = "";
		GalleryAlbum album = null;
		if (type == ContentType.Photo)
		{
			album = FindPhotoAlbum(sAlbumName);
		}
		else if (type == ContentType.Video)
		{
			album = FindVideoAlbum(sAlbumName);
		}
		if (album != null)
		{
			sAlbumPath = album.sAlbumUri;  
		}
		return sAlbumPath;
	}
	
	/**
	 * Copies an item from its source node into this device: opens the source stream, picks a
	 * target folder by type, builds a file name, streams the bytes, registers the file in the
	 * media index and adds the new item to the node and, when given, to the playlist. Each failure
	 * before registration closes the streams, reports to the callback and returns false.
	 */
	@Override
	public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback) {
		NodeBase nodeSrc = item.getNode();
		boolean success = true;
		String ext = "";
		
		InputStream is = nodeSrc.getInputStream(item, callback);
		if (is == null) {
			itemFailedToAdd(item);
			return false;
		}

		File targetDir = null;
		String val = "";
		switch (item.getContentType()) {
		case Music:
			targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			SongItem song = (SongItem) item;
			// Music goes to Music/<artist>/<album>, skipping empty segments; e.g. no artist and
			// album "Blue" gives Music/Blue.
			val = PathUtils.createValidPathSegment(song.getArtist(), true);			
			if (val.length() > 0) {
				targetDir = new File(targetDir, val);
			}
			val = PathUtils.createValidPathSegment(song.getAlbum(), true);
			if (val.length() > 0) {
				targetDir = new File(targetDir, val);
			}
			break;
		case Photo:
			if (pl == null)
			{
				targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				if (val.length() > 0) {
					targetDir = new File(targetDir, val);
				}
			}
			else
			{
				// With a playlist, the target is that album's recorded folder, so an album with
				// that name must be in the name-to-folder list.
				GalleryAlbum album = FindPhotoAlbum(pl.getName());
				targetDir = new File(album.sAlbumUri);
			}
			
			break;
		case Video:
			if (pl == null)
			{
				targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				if (val.length() > 0) {
					targetDir = new File(targetDir, val);
				}
			}
			else
			{
				GalleryAlbum album = FindVideoAlbum(pl.getName());
				targetDir = new File(album.sAlbumUri);
			}
			
			break;
		case Document:
			// Documents go to a Documents folder at the storage root.
			targetDir = Environment.getExternalStorageDirectory();
			targetDir = new File(targetDir, "Documents");
			break;
		default:
			break;
		}
		
		// Creates the whole folder chain before the output file is opened.
		targetDir.mkdirs();
		// The file name is the sanitized title with the item's extension added when the title has
		// no dot, e.g. "Song" and "mp3" give "Song.mp3"; an empty title falls back to the
		// sanitized source file name.
		val = PathUtils.createValidPathSegment(item.getTitle(), false);
		if (ext.length() == 0) {
			ext = item.getExtension();
		}
		if (val.length() == 0) {
			val = PathUtils.createValidPathSegment((new File(item.getUri())).getName(), false);
		} else if (val.indexOf('.') < 0 && 0 < ext.length()) {
			val = val + '.' + ext;
		}
		
		String filename = new File(targetDir, val).getAbsolutePath();
		FileOutputStream os;
		try {
			os = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			closeQuietly(is);
			if (callback != null) {
				callback.error(filename, e.getMessage());
			}
			itemFailedToAdd(item);
			return false;
		}
		
		// The callback learns of the transfer before the first byte is written.
		if (callback != null) {
			callback.startNewTransfer(item);
		}
		byte[] buffer = new byte[4096];
		try {
			int read = is.read(buffer);
			int sent = 0;
			// Copies in 4096-byte blocks, checking for cancel before each write and reporting the
			// running total; e.g. a 10000-byte file reports 4096, 8192 and 10000.
			while (read > 0) {
				if (null != callback && callback.isCancelled()) {
					success = false;
					break;
				}
				os.write(buffer, 0, read);
				sent += read;
				if (callback != null) {
					callback.setBytesTransferred(sent);
				}
				read = is.read(buffer);
			}
			os.close();
			is.close();
			// A cancelled copy returns false after both streams are closed, without registering
			// the file or adding an item.
			if (!success) {
				return success;
			}
		} catch (IOException e) {
			closeQuietly(os);
			closeQuietly(is);
			if (callback != null) {
				callback.error(filename, e.getMessage());
			}
			itemFailedToAdd(item);
			return false;
		}
		
		// The new item points at the written file; its -1 id is replaced by the id from
		// addToStore.
		ContentItem targetItem = ContentItem.createSimilar(item, this, filename, -1);
    	int id = addToStore(targetItem);

		targetItem.setID(id);
		boolean addedtoPlaylist = false;
		if (pl != null) {
			pl.addtoNodeAndList(targetItem);
			addedtoPlaylist = true;
		}
		itemAddedToNode(targetItem, addedtoPlaylist);
		
		return success;
	}

	@Override
	public boolean needCaching(MemoryCache.ImageType type) {
		return false;
	}
	
	@Override
	public boolean isAsync() { return false; }

	@Override
	public Bitmap loadImage(String uri) {
		return this.decodePicture(uri, 1024, 1024);
	}

	/**
	 * Rotates a bitmap by the photo's stored orientation in degrees; a null bitmap, a zero
	 * orientation or running out of memory returns the input unchanged.
	 */
	private Bitmap orient(Bitmap bmp, PhotoItem item) {
		try {
			if (bmp != null && item.orientation != 0) {
				Matrix mat = new Matrix();
				mat.postRotate(item.orientation);
				return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	@Override
	public Bitmap loadImage(PhotoItem item) {
		Bitmap bmp = loadImage(item.getUri());
		if (bmp == null) {
			return null;
		}
		
		return bmp;
	}

	/**
	 * Asks the platform for a MINI_KIND thumbnail by the item's id; photos are then rotated to
	 * their orientation. Videos are queried only while hasThumbnail is true, and the flag is set
	 * from the result so a failed video is not queried again. Out of memory and exceptions return
	 * null; other errors return whatever was already loaded.
	 */
	@Override
	public Bitmap loadMiniThumbnailImage(ContentItem item) {
		Bitmap bmp = null;
		if (item == null) {
			return bmp;
		}
		
		ContentResolver cr = mContext.getContentResolver();
		try {
			if (item.getContentType() == ContentType.Photo) {
				bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, item.getID(),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				bmp = orient(bmp, (PhotoItem)item);
			}
			else if (item.getContentType() == ContentType.Video) {
				if (item.hasThumbnail()) {
					bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, item.getID(), MediaStore.Video.Thumbnails.MINI_KIND, null);
					item.setHasThumbnail(bmp != null);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// try to free memory
			System.gc();
			bmp = null;
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		} catch (Error e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Same request and handling as loadMiniThumbnailImage, including the MINI_KIND size.
	 */
	@Override
	public Bitmap loadThumbnailImage(ContentItem item) {
		Bitmap bmp = null;
		if (item == null) {
			return bmp;
		}
		
		ContentResolver cr = mContext.getContentResolver();
		try {
			if (item.getContentType() == ContentType.Photo) {
				bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, item.getID(),
						MediaStore.Images.Thumbnails.MINI_KIND, null);
				bmp = orient(bmp, (PhotoItem)item);
			}
			else if (item.getContentType() == ContentType.Video) {
				if (item.hasThumbnail()) {
					bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, item.getID(), MediaStore.Video.Thumbnails.MINI_KIND, null);
					item.setHasThumbnail(bmp != null);
				}
			}
		}
		catch (OutOfMemoryError e) {
		    e.printStackTrace();
		    // try to free memory
			System.gc();
			bmp = null;
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		} catch (Error e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	@Override
	public boolean isLocalNode() {
		return true;
	}
	
	@Override
	public LoginMethod getLoginMethod() { return LoginMethod.noLogin; }

	@Override
	public void onError(String err) {
		// this node does not use login
	}
	
	@Override
	public boolean onPageFinished(String url) {
		// this node does not use login
		return true;
	}
	
	/**
	 * Media index table for the item's type; documents and any other type give null, which callers
	 * check.
	 */
	private Uri getProviderUri(ContentItem item) {
		Uri uri = null;
		switch (item.getContentType()) {
		case Music: uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
		case Photo: uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; break;
		case Video: uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; break;
		default: break;
		}
		return uri;
	}

	@Override
	public boolean supportsVideoPlaylists() {
		return true;
	}

	@Override
	public boolean supportsRemovePhotosFromAlbums() {
		return false;
	}
	
	@Override
	public boolean supportsPhotoAppearingInMultipleAlbums() {
		return false; 
	}

	@Override
	public boolean supportsVideoAppearingInMultipleAlbums() {
		return false;
	}
	
	/**
	 * Creates Pictures/<name>/ if needed and records it as an album; e.g. "Trip" gives
	 * "<Pictures>/Trip/" with a trailing separator. Returns true when the folder exists or was
	 * created, and only then is the record added.
	 */
	public boolean addPhotoAlbum(String name)
	{
		String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + name + File.separator;
		File flDir = new File(sFilePath);
		boolean bRet = flDir.exists();
		if (bRet == false)
		{
			try
			{
				bRet = flDir.mkdirs();
			}
			catch (SecurityException secEx)
			{
				secEx.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (bRet)
		{
			mPhotoAlbums.add(new GalleryAlbum(name, sFilePath));
		}
		return bRet;
	}

	/**
	 * Movies counterpart of addPhotoAlbum, recording the folder in the video list.
	 */
	public boolean addVideoAlbum(String name)
	{
		String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator + name + File.separator;
		File flDir = new File(sFilePath);
		boolean bRet = flDir.exists();
		if (bRet == false)
		{
			try
			{
				bRet = flDir.mkdirs();
			}
			catch (SecurityException secEx)
			{
				secEx.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		if (bRet)
		{
			mVideoAlbums.add(new GalleryAlbum(name, sFilePath));
		}
		return bRet;
	}
	
	/**
	 * Looked up by the old name because the playlist already carries the new one.
	 */
	public boolean renamePhotoAlbum(Playlist pl, String oldName)
	{
		GalleryAlbum album = FindPhotoAlbum(oldName);
		return renameAlbum(pl, album);
	}

	public boolean renameVideoAlbum(Playlist pl, String oldName)
	{
		GalleryAlbum album = FindVideoAlbum(oldName);
		return renameAlbum(pl, album);
	}
	
	/**
	 * Renames the album folder to the sanitized new playlist name, updates the record, then points
	 * every item at the new folder and gets a media index id for its new path. If the folder
	 * rename fails nothing is changed.
	 */
	private boolean renameAlbum(Playlist pl, GalleryAlbum album) 
	{
		boolean bSuccess = false;
		if (album == null)
		{
			return false;
		}
		
		//rename folder
		String sOldDir = PathUtils.RemoveLastPathSeparator(album.sAlbumUri);
		File oldDir = new File(sOldDir);
		String sNewDir = PathUtils.ChangeFileTitle(sOldDir, PathUtils.createValidPathSegment(pl.getName(), false));
		File newDir = new File(sNewDir);
		
		bSuccess = oldDir.renameTo(newDir);
		if (bSuccess == false)
		{
			return false;
		}
		album.sAlbumName = pl.getName();
		album.sAlbumUri = sNewDir;
		// The trailing "/" is restored so that appending a file name below forms a valid path,
		// matching the form addPhotoAlbum stores.
		album.sAlbumUri += "/";
		
		// update playlist
		 ArrayList<ContentItem> list = pl.getList();
		 ListIterator<ContentItem> litr = list.listIterator();
		 while ( litr.hasNext() )
		 {
		    ContentItem item = litr.next();
		    String sFileName = PathUtils.GetFilename(item.getUri());
		    pl.changeItemUri(item, album.sAlbumUri + sFileName);
		    // The path changed, so addToStore looks up or inserts a row for the new path and the
		    // item takes that id.
		    item.setID(addToStore(item));
		 }
		return bSuccess;
	}
	
	/**
	 * Only empty albums can be removed; the record is dropped and the folder deleted, and true is
	 * returned once the record is gone whatever the delete reports.
	 */
	public boolean removePhotoAlbum(Playlist pl)
	{
		if (pl.count() > 0)
		{
			Log.d("removeAlbum", "album not empty: " + pl.getName());
			Log.d("number of song in album", String.valueOf(pl.count()));
			return false;
		}
		
		GalleryAlbum album = FindPhotoAlbum(pl.getName());
		if (album == null)
		{
			Log.d("removeAlbum", "album not found: " + pl.getName());
			return false;
		}
		
		mPhotoAlbums.remove(album);
		File fDir = new File(album.sAlbumUri);
		
		// delete dir
		fDir.delete();
		return true;
	}
	
	/**
	 * Video counterpart of removePhotoAlbum.
	 */
	public boolean removeVideoAlbum(Playlist pl)
	{
		if (pl.count() > 0)
		{
			Log.d("removeAlbum", "album not empty: " + pl.getName());
			Log.d("number of song in album", String.valueOf(pl.count()));
			return false;
		}
		
		GalleryAlbum album = FindVideoAlbum(pl.getName());
		if (album == null)
		{
			Log.d("removeAlbum", "album not found: " + pl.getName());
			return false;
		}
		
		mVideoAlbums.remove(album);
		File fDir = new File(album.sAlbumUri);
		
		// delete dir
		fDir.delete();
		return true;
	}
	
	

	/**
	 * Does nothing when the playlist name has no recorded folder.
	 */
	public void movePhotoToAlbum(Playlist pl, ContentItem item, boolean bNotifyGUI) 
	{
		GalleryAlbum album = FindPhotoAlbum(pl.getName());
		if (album != null)
		{
			moveItemToAlbum(album, pl, item, bNotifyGUI);
		}	
	}
	
	public void moveVideoToAlbum(Playlist pl, ContentItem item, boolean bNotifyGUI)
	{
		GalleryAlbum album = FindVideoAlbum(pl.getName());
		if (album != null)
		{
			moveItemToAlbum(album, pl, item, bNotifyGUI);
		}
	}
	
	/**
	 * Moves a file into the album's folder by renaming, then swaps the old item for a new one: the
	 * new path is registered in the media index, the playlist drops the old item and gains the new
	 * one, and the old item is removed from the node. Nothing changes when the file is already in
	 * that folder or the rename fails.
	 */
	private void moveItemToAlbum(GalleryAlbum album, Playlist pl, ContentItem item, boolean bNotifyGUI) 
	{
		// check that the item not in the album yet
		String sSrcPath = item.getUri();
		String sSrcFolder = PathUtils.RemoveLastPathSeparator(PathUtils.GetPath(sSrcPath));
		String sDstFolder = PathUtils.RemoveLastPathSeparator(PathUtils.GetPath(album.sAlbumUri));
		// Folders are compared case-insensitively after removing trailing separators.
		if (sSrcFolder.compareToIgnoreCase(sDstFolder) == 0)
			return;

		// move the file to the target folder
		File src = new File(sSrcPath);
		
		File dst = new File(album.sAlbumUri, PathUtils.GetFilename(sSrcPath));

		try {
			boolean moved = src.renameTo(dst);
			if (moved) {
				ContentItem targetItem = ContentItem.createSimilar(item, this, dst.getAbsolutePath(), -1);

		    	int id = addToStore(targetItem);
				
				targetItem.setID(id);
				
				pl.removeFromNodeAndList(item, false);
				pl.addtoList(targetItem);
		
				itemAddedToNode(targetItem, true);
				// True for the already-deleted flag: the file has been moved, so only the old
				// media index row and list entry are removed.
				remove(item, bNotifyGUI, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean remove(ContentItem item) {
		return remove(item, true);
	}
	
	@Override
	public boolean remove(ContentItem item, boolean bNotifyGUI) {
		return remove(item, bNotifyGUI, false);
	}
	
    /**
     * Deletes the file unless it is already gone, then the media index row for non-documents, then
     * the node's own entry. A failed file delete returns false and leaves the row and entry in
     * place.
     */
    public boolean remove(ContentItem item, boolean bNotifyGUI, boolean bFileAlreadyDeleted) {
    	String fileName = item.getUri().replace("file://", "");
    	File f = new File(fileName);
    	if (!bFileAlreadyDeleted && !f.delete()) {
    		return false;
    	}
    	
    	if (item.getContentType() != ContentType.Document) {
        	Uri uri = getProviderUri(item);
        	if (uri != null) {
        		uri = ContentUris.withAppendedId(uri, item.getID());
        		ContentResolver cr = mContext.getContentResolver();
	    		cr.delete(uri, null, null);
        	}
    	}
    	return super.remove(item, bNotifyGUI);
    }

	/**
	 * Decodes the whole file, rotates it and overwrites it as JPEG at quality 75; a missing file
	 * or a failed decode leaves it untouched.
	 */
	private void rotateAndSave(String uri, int degrees) {
		try {
			File file = new File(uri);
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bmp != null) {
					Matrix mat = new Matrix();
					mat.postRotate(degrees);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
					
					FileOutputStream os = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, os);
					if (os != null) {
						os.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Both the photo and its thumbnail file are rewritten, so the thumbnail keeps matching the
     * picture.
     */
    @Override
    public void rotateAndSave(PhotoItem item, int degrees) {
    	rotateAndSave(item.getUri(), degrees);
    	rotateAndSave(item.getThumbnailUri(), degrees);
    	
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, this, true));
    }

    /**
     * Runs an HTTP GET on a new thread with the device model as the devcode parameter and reads
     * the devname value from the reply. The result is posted back through a Handler created on the
     * calling thread, which therefore needs a Looper; there it is saved to the login database and
     * DeviceNameUpdated is sent. The static deviceName is not set here.
     */
    private void retrieveDeviceNameFromServer() {
		final Handler handler = new Handler();
		final GalleryNode node1 = this;
		Runnable runnable = new Runnable() {
			private String name = null;

			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					String address = mContext.getString(R.string.device_name_server_url);
					URL url = new URL(address + "?devcode=" + Build.MODEL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoOutput(true);
					connection.setReadTimeout(10000);
					connection.connect();
					BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = rd.readLine()) != null) {
						// Every line gets a trailing ";" so the last value is terminated too, e.g.
						// "devname=Pad" becomes "devname=Pad;".
						sb.append(line + ";");
					}
					String result = sb.toString();
					name = getPropertyValue(result, "devname");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Posted even when the lookup failed; the null and empty check below then stores
				// nothing.
				handler.post(new Runnable() {
					// store the retrieved device name on the handler's thread
					@Override
					public void run() {
						if (name != null && name.length() > 0) {
							LoginInfo info = new LoginInfo();
							info.setNode(NodeFactory.CreateHash(getNodeType(), getNodeId()));
							info.setEncryptedUser(name);
							LoginDatabase db = new LoginDatabase(getContext());
							db.saveCredentials(info);
							setChanged();
							notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.DeviceNameUpdated, node1, true));
						}
					}
				});
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Returns the text between "property=" and the next ";", or null when the key is absent; e.g.
	 * "a=1;devname=Tab X;" with "devname" gives "Tab X". A ";" must follow the value.
	 */
	String getPropertyValue(String propertyList, String property) {
		int propertyPos = propertyList.indexOf(property+"=");
		String value = null;
		
		if( propertyPos >= 0) {
			String prefix = propertyList.substring(propertyPos + property.length() + 1);
			int semicolonPos = prefix.indexOf(";");
			value = prefix.substring(0, semicolonPos);
		}
		
		return value; 
	}

	/**
	 * State of the manual backup, set by the queue, cancel and completion methods below.
	 */
	public enum BackupState {
		None,
		Pending,
		Running,
		Cancelled,
		Finished,
		Failed,
		Paused 
	}

	/**
	 * Pending backup work; camera entries go before the first manual entry, and the head is taken
	 * by getCurrentFileForInstantBackup.
	 */
	protected ArrayList<BackupEntity> backupQueue;
	/**
	 * Entity taken off the queue and in progress; counted by getNumBackupItems and cleared by
	 * updateBackupQueue when it is removed.
	 */
	BackupEntity currentFileForBackup = null;
	
	private BackupStatistics m_MusicStatistics; 
	private BackupStatistics m_PhotoStatistics; 
	private BackupStatistics m_VideoStatistics; 
	private BackupStatistics m_DocumentStatistics; 
	
	private Time m_dtStartBackup;
	private BackupState m_backupState;
	
	public BackupState getBackupState() {
		return m_backupState;
	}
	
	public void setBackupState(BackupState state) {
		m_backupState = state;
	}
	
	
	///////////////////
	// SmartBackup
	///////////////////
	
	public void notifyNewContent(ContentType type, String path) {
		// The path is a file name relative to DCIM/Camera; null paths and types other than photo
		// or video are ignored.
		if (path != null) {
			if (type == ContentType.Photo)
			{
				NewPhotoContentTask task = new NewPhotoContentTask();
				task.execute(this, path);
			}
			else if (type == ContentType.Video) {
				NewVideoContentTask task = new NewVideoContentTask();
				task.execute(this, path);
			}
		}
	}
	
	 /**
	  * Persists the camera entity first; only when the database did not already hold it is it
	  * queued and counted. It is inserted before the first manual entry, e.g. queue [Camera,
	  * Camera, Manual] puts it at index 2, and at the end when no manual entry exists. Observers
	  * are notified either way.
	  */
	 public void addSmartBackupItemToBackupQueue(ContentItem item) {
		BackupEntity entity = new BackupEntity(item, BackupEntity.BackupSource.Camera);
		DBBackupQueue dbBackupQueue = new DBBackupQueue(getContext());
		boolean added = dbBackupQueue.addEntityIfNotExists(entity);
		if (added) {
			// insert to backup queue location: before first manual backup entity
			synchronized (backupQueue) {
				int insertPos = 0;
				boolean done = false;
				while (insertPos < backupQueue.size() && !done) {
					BackupEntity nextEntity = backupQueue.get(insertPos);
					if (nextEntity.GetSource() == BackupEntity.BackupSource.ManualBackup) {
						done = true;
					}
					else {
						insertPos++;
					}
				}
				backupQueue.add(insertPos, entity);
			}
			
			BackupStatistics statistics = getBackupStatistics(item.contentType);
			statistics.itemAdded(entity.GetItem().fileSize);
		}	

		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.BackupQueueUpdated, this, true));
	}
	
	
	///////////////////////
	// Backup Queue
	///////////////////////
	
	public void addDBListToBackupQueue(ArrayList<BackupEntity> newQueue,
			int iNumMusic, int iNumPhotos, int iNumVideos, int iNumDocs,
			long lMusicWeight, long lPhotosWeight, long lVideosWeight, long lDocsWeight) {

		// Add statistics to the backup queue 
		m_MusicStatistics.iTotal = iNumMusic;
		// Sets each type's planned total and weight to the given values rather than adding to
		// them; entries are appended and the state becomes Pending with a new start time only when
		// the list is not empty.
		m_MusicStatistics.lTotalWeight = lMusicWeight;
		m_PhotoStatistics.iTotal = iNumPhotos;
		m_PhotoStatistics.lTotalWeight = lPhotosWeight;
		m_VideoStatistics.iTotal = iNumVideos;
		m_VideoStatistics.lTotalWeight = lVideosWeight;
		m_DocumentStatistics.iTotal = iNumDocs;
		m_DocumentStatistics.lTotalWeight = lDocsWeight;
		
		if (newQueue != null && newQueue.size() > 0) {
			// Add backup item to queue 
			backupQueue.addAll(newQueue);
			
			m_dtStartBackup.setToNow();
	        m_backupState = BackupState.Pending;
		}
        
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.BackupQueueUpdated, this, true));
	}
		
	public String getBackupDateString() {
		return m_dtStartBackup.format("%Y/%m/%d %H:%M:%S");
	}
	
	/**
	 * Zeroes all four statistics and sets the state to None; the queue itself is not touched.
	 */
	public void resetBackup() {
		m_MusicStatistics.Reset();
		m_PhotoStatistics.Reset();
		m_VideoStatistics.Reset();
		m_DocumentStatistics.Reset(); 

		m_backupState = BackupState.None;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.UserBackupReset, this, true));

	}

	/**
	 * The state becomes Pending before the task starts; the Booleans are passed in the order
	 * doInBackground reads them.
	 */
	public void addToBackupQueue(boolean bBackupMusic, boolean bBackupPhoto, boolean bBackupVideo, boolean bBackupDocs) {
        m_backupState = BackupState.Pending;
		try {
			AddToBackupQueueTask task = new AddToBackupQueueTask();
			task.execute(this, new Boolean(bBackupMusic), new Boolean(bBackupPhoto),
					new Boolean(bBackupVideo), new Boolean(bBackupDocs));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the head of the queue only when nothing is in progress, so repeated calls return the
	 * same entity until updateBackupQueue clears it.
	 */
	public BackupEntity getCurrentFileForInstantBackup() {
		if( currentFileForBackup == null && backupQueue.size() > 0) {
			currentFileForBackup = backupQueue.remove(0);
		}
		return currentFileForBackup;
	}

	public int getNumBackupItems() {
		int numItems = 0;
		if( currentFileForBackup != null ) {
			numItems++;
		}
		
		if( backupQueue != null ) {
			numItems += backupQueue.size();
		}
		
		return numItems;
	}

	public void removeFileFromBackup(BackupEntity backupEntity) {
		updateBackupQueue(backupEntity, false, true);
	}
	
	
	/**
	 * With remove false the entity is moved to the end of the queue for a later try; with remove
	 * true it is dropped, and cleared as current if it was. A missing file deletes the database
	 * row, otherwise the row is updated, and a missing manual file lowers its type's total. The
	 * message then depends on the entity and on what manual work remains.
	 */
	public void updateBackupQueue(BackupEntity backupEntity, boolean fileNotFound, boolean remove) {
		if( backupEntity != null ) {
			boolean isSmartBackupEntity = false;
			if (backupEntity.GetSource() == BackupEntity.BackupSource.Camera) {
				isSmartBackupEntity = true;
			}
			
			// Only a removal clears the current entity; a re-queued current entity stays current
			// as well as sitting at the tail.
			if( remove && backupEntity == currentFileForBackup ) {
				currentFileForBackup = null;
			}
			
			// Remove backup entity from queue
			backupQueue.remove(backupEntity);
			// Add entity to the end of the queue if we are not deleting it
			if (!remove) {
				backupQueue.add(backupEntity);
			}
			
			// Update file in DB
			DBBackupQueue dbBackupQueue = new DBBackupQueue(getContext());
			if (fileNotFound) {
				dbBackupQueue.deleteEntity(backupEntity);
			}
			else {			
				dbBackupQueue.updateEntity(backupEntity);
			}
			
			// Update statistics
			if (backupEntity.IsManualBackup()) {
				if (fileNotFound) {
					switch (backupEntity.getType()) {
						case Music:
							m_MusicStatistics.iTotal--;
							break;
						case Photo:
							m_PhotoStatistics.iTotal--;
							break;
						case Video:
							m_VideoStatistics.iTotal--;
							break;
						case Document:
							m_DocumentStatistics.iTotal--;
							break;
                        default:
							break;
					}
				}
			}
			
			// update observer about new backup entity
			NodeMessage msg = null;
			// Camera entries always report SmartBackupFinished; manual ones report progress while
			// any manual entry remains, else the state becomes Finished and UserBackupFinished is
			// sent.
			if (isSmartBackupEntity) {
				msg = new NodeMessage(NodeMessage.NodeMessageType.SmartBackupFinished, this, true);
			}
			else if (!manualBackupQueueEmpty()) {
				msg = new NodeMessage(NodeMessage.NodeMessageType.BackupQueueUpdated, this, true);
			}
			else {
				m_backupState = BackupState.Finished;
				msg = new NodeMessage(NodeMessage.NodeMessageType.UserBackupFinished, this, true);
			}
			setChanged();
			notifyObservers(msg);
		}
	}

	
	public void notifyGalleryObservers(NodeMessage.NodeMessageType msgType)
	{
		setChanged();
		notifyObservers(new NodeMessage(msgType, this, true));
	}
	
	/**
	 * Marks the entity Done with a SHA-256 checksum of the file or Failed, then updates state: a
	 * camera entry sets Finished only when the queue is empty, while a manual entry updates its
	 * type's statistics and sets Finished or Running by whether manual entries remain. The queue
	 * and database are not changed here.
	 */
	public void backupDone(BackupEntity entity, boolean transferWasSuccessful) {
		ContentItem item = entity.GetItem();
		boolean bNewFile = entity.IsNewFile();
		if (transferWasSuccessful) {
			entity.setStatus(DBBackupQueue.BackupStatus.Done);
			entity.setChecksum(Helper.sha256File(item));
		}
		else {
			entity.setStatus(DBBackupQueue.BackupStatus.Failed);
		}

		if( !entity.IsManualBackup()) {
			if( backupQueue == null || backupQueue.size() == 0 ) {
				m_backupState = BackupState.Finished;
			}
		}
		else {
			switch (item.getContentType()) {
			case Music:
				m_MusicStatistics.FileUploaded(item, bNewFile, transferWasSuccessful);
				break;
			case Photo:
				m_PhotoStatistics.FileUploaded(item, bNewFile, transferWasSuccessful);
				break;
			case Video:
				m_VideoStatistics.FileUploaded(item, bNewFile, transferWasSuccessful);
				break;
			case Document:
				m_DocumentStatistics.FileUploaded(item, bNewFile, transferWasSuccessful);
				break;
			default:
				break;
			}
			
			if(manualBackupQueueEmpty()) {
				m_backupState = BackupState.Finished;
			}
			else {
				m_backupState = BackupState.Running;
			}
		}
		
	}
	
	/**
	 * Per-type backup counters: planned total and bytes, items processed, new files uploaded,
	 * bytes uploaded, and items whose last attempt failed.
	 */
	public class BackupStatistics {
		public ArrayList<ContentItem> failed = new ArrayList<ContentItem>();
		public int iTotal;
		public int iNumProcessed;
		public int iNumUploaded;

		public long lUploadedWeight;
		public long lTotalWeight;
		
		public BackupStatistics() {
			Reset();
		}
		
		/**
		 * Used for snapshots; the failed list is cloned, so the snapshot list shares items but not
		 * membership changes.
		 */
		protected  BackupStatistics(BackupStatistics in) {
			iTotal = in.iTotal;
			iNumProcessed = in.iNumProcessed;
			iNumUploaded = in.iNumUploaded;
			lUploadedWeight = in.lUploadedWeight;
			lTotalWeight = in.lTotalWeight; 
			failed = (ArrayList<ContentItem>) in.failed.clone();
		}
		
		public void Reset() {
			iTotal = 0;
			iNumProcessed = 0;
			iNumUploaded = 0;
			lUploadedWeight = 0;
			lTotalWeight = 0;
			failed = new ArrayList<ContentItem>();
		}
		
		public void itemAdded(long fileSize) {
			iTotal++;
			lTotalWeight += fileSize;
		}
		
		/**
		 * Every completion counts as processed, and a success adds the file size; the failed list
		 * holds each item at most once, compared by equals. E.g. a failure then a retry that
		 * succeeds leaves it out of the list; two failures leave one entry.
		 */
		public void FileUploaded(ContentItem item, boolean bNewFile, boolean transferWasSuccessful ) {
			iNumProcessed++;
			if( bNewFile && transferWasSuccessful) {
				iNumUploaded++;
			}
			if(transferWasSuccessful) {
				lUploadedWeight += item.getFileSize();
			}
			
			//Check if this file is already on failed list
			boolean found = false;
			for (ContentItem failedItem : failed) {
				if (failedItem.equals(item)) {
					found = true;
					break;
				}
			}
			
			// Update failed list if necessary
			// Item was already in the failed list, but it was finally uploaded -> remove item from failed list
			if (transferWasSuccessful && found) {
				failed.remove(item);
			}
			
			// Item was not uploaded and it is not in the failed list so we are going to add it
			if (!transferWasSuccessful && !found) {
				failed.add(item);
			}
		}
	}
	
	/**
	 * A copy for readers; other types give null.
	 */
	public BackupStatistics getClonedBackupStatistics(ContentType type) {
		BackupStatistics rv = null;
		switch (type) {
		case Music:
			rv = new BackupStatistics(m_MusicStatistics);
			break;
		case Photo:
			rv = new BackupStatistics(m_PhotoStatistics);
			break;
		case Video:
			rv = new BackupStatistics(m_VideoStatistics);
			break;
		case Document:
			rv = new BackupStatistics(m_DocumentStatistics);
			break;
		default:
			break;
		}
		return rv;
	}
	
	public int getBackupNumOfFailuers() {
		int total = m_PhotoStatistics.failed.size();
		total += m_MusicStatistics.failed.size();
		total += m_VideoStatistics.failed.size();
		total += m_DocumentStatistics.failed.size();
		return total;
	}
	
	/**
	 * The live object, changed in place by the backup methods; other types give null.
	 */
	public BackupStatistics getBackupStatistics(ContentType type) {
		BackupStatistics rv = null;
		switch (type) {
		case Music:
			rv = m_MusicStatistics;
			break;
		case Photo:
			rv = m_PhotoStatistics;
			break;
		case Video:
			rv = m_VideoStatistics;
			break;
		case Document:
			rv = m_DocumentStatistics;
			break;
		default:
			break;
		}
		
		return rv;	
	}

	
	/**
	 * True for Running, Pending, Finished and Paused; false for None, Cancelled and Failed.
	 */
	public boolean manualBackupIsRunning() {
		return ((m_backupState == BackupState.Running) || 
				(m_backupState == BackupState.Pending) || 
				(m_backupState == BackupState.Finished || (m_backupState == BackupState.Paused)));
	}
	
	/**
	 * True when no queued entity is manual, including a null or empty queue; the entity in
	 * progress is not checked.
	 */
	public boolean manualBackupQueueEmpty() {
		boolean bQueueEmpty = true;
		if (backupQueue != null && backupQueue.size() != 0) {
			for (BackupEntity entity : backupQueue) {
				if (entity.IsManualBackup()) {
					bQueueEmpty = false;
					break;
				}
			}
		}
		return bQueueEmpty;
	}
	
	/**
	 * Removes every manual entry from the queue and marks it Cancelled in the database, keeping
	 * camera entries. The index advances only when an entry is kept, because a removal shifts the
	 * next entry into the same slot. The flag then chooses Cancelled or Failed and the matching
	 * GUI message.
	 */
	public void cancelManualBackup(boolean bCancelled) 
	{
		DBBackupQueue dbBackupQueue = new DBBackupQueue(getContext());

		int iIdx = 0; 
		while (iIdx < backupQueue.size()) {
			BackupEntity backupEntity = backupQueue.get(iIdx);
			if (backupEntity.IsManualBackup()) {
				backupQueue.remove(backupEntity);
				backupEntity.setStatus(DBBackupQueue.BackupStatus.Cancelled);
				dbBackupQueue.updateEntity(backupEntity);			
			}
			else {
				iIdx++;
			}
		}
		
		if (bCancelled)	{
			m_backupState = BackupState.Cancelled;
			sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.BackupCanelled, this, true));
		}
		else {
			m_backupState = BackupState.Failed;
			sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.BackupFailed, this, true));
		}
	}

		
	/**
	 * Background fill of the backup queue: params are the GalleryNode followed by four Booleans
	 * for music, photos, videos and documents. The backup date is recorded in the database, each
	 * selected type's items not yet in the backup database are queued and counted, and the UI is
	 * notified when done.
	 */
	private class AddToBackupQueueTask extends CustomAsyncTask<Object, Object, Void> {
		Boolean bBackupMusic;
		Boolean bBackupPhotos;
		Boolean bBackupVideos;
		Boolean bBackupDocs;
		GalleryNode gallery;
		Boolean bDateSet;

		
		 @Override 
		 protected void onPreExecute() {
			 super.onPreExecute();
			 bDateSet = false;
		 }
		 
		 @Override
		 protected Void doInBackground(Object... params) {
				Log.d("Jalrorio", "AddToBackupQueueTask, task no " +  Thread.currentThread().getId() + ", " + Thread.currentThread().getName());
				DBBackupStatus dbBackup = new DBBackupStatus(getContext());
				dbBackup.SetBackupDate();
				
				 gallery = (GalleryNode)params[0];
				 bBackupMusic = (Boolean)params[1];
				 bBackupPhotos = (Boolean)params[2];
				 bBackupVideos = (Boolean)params[3];
				 bBackupDocs = (Boolean)params[4];
				 
				 if (bBackupMusic) {
					 addListToBackup(ContentType.Music);
				 }
				 if (bBackupPhotos) {
					 addListToBackup(ContentType.Photo);					 
				 }
				 if (bBackupVideos) {
					 addListToBackup(ContentType.Video);
				 }
				 if (bBackupDocs) {
					 addListToBackup(ContentType.Document);
				 }
				 
				 return null;
			}
			
			/**
			 * Holds the queue lock while the list is read and the queue reordered; getMediaList
			 * may return a list that is still loading, and only the items present now are queued.
			 */
			protected void addListToBackup(ContentType type) {
				synchronized (gallery.backupQueue) {
					ContentList list = gallery.getMediaList(type);
					DBBackupQueue dbBackupQueue = new DBBackupQueue(getContext());
				
					// Queue the files that are not yet in the backup DB
					for (ContentItem item : list.getList()) {

						BackupEntity entity = new BackupEntity(item);
						boolean added = dbBackupQueue.addEntityIfNotExists(entity);
						if (added) {
							gallery.backupQueue.add(entity);

							BackupStatistics statistics = getBackupStatistics(type);
							statistics.itemAdded(entity.GetItem().fileSize);
						}
					}
					
					// Reverse the queue order
					Collections.reverse(gallery.backupQueue);
					
					// Sort items based on their status
					Collections.sort(gallery.backupQueue, new Comparator<BackupEntity>() {

						@Override
						public int compare(BackupEntity item1, BackupEntity item2) {

							// Lower status ordinals come first; Collections.sort is stable, so
							// entries with the same status keep their reversed order, e.g. pending
							// A, B, C end as C, B, A.
							return item1.getStatus().ordinal() - item2.getStatus().ordinal();
						}
					});
				}

				publishProgress();
			}

			@Override
		    protected void onProgressUpdate(Object... values) {
		        super.onProgressUpdate(values);
		    }
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// bDateSet is reset in onPreExecute, so each run stamps the start time once, after
				// the queue is filled.
				if (!bDateSet) {
					gallery.m_dtStartBackup.setToNow();
					bDateSet = true;
				}
				gallery.setChanged();
				gallery.notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.BackupQueueUpdated, gallery, true));
			}
	}
	
	/**
	 * 
	 * @return true when no manual backup is active and the last one had items to back up
	 */
	public boolean manualBackupJustFinished() {
		// Since Finished counts as running, this is true only in the None, Cancelled or Failed
		// state with a positive planned total for some type.
		return (!manualBackupIsRunning() && (m_MusicStatistics.iTotal > 0 || m_PhotoStatistics.iTotal > 0 || 
				m_VideoStatistics.iTotal > 0 || m_DocumentStatistics.iTotal > 0));
	}

    /**
     * Video counterpart of NewPhotoContentTask with the same params, path rule and retries; the
     * video is appended to the end of the list instead of put at the front.
     */
    protected class NewVideoContentTask extends CustomAsyncTask<Object, Object, Boolean> {
		GalleryNode node;
		VideoItem video;
		
		@Override 
		 protected void onPreExecute() {
			 super.onPreExecute();
			 video = null;
		 }
		@Override
		protected Boolean doInBackground(Object... params) {
			node = (GalleryNode)params[0];
			String path = (String)params[1];
			Cursor cursor = null;
			String[] cols = VideoMetaData.ALL_VIDEO_FIELDS;
			Uri uri = getVideoContentUri(); 
			try
			{
				ContentResolver cr = getContext().getContentResolver();					
				String picDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
				String sFullPath = picDirectory + "/" + path;
				String where = "_data=?";
				String[] whereArgs = new String[] { sFullPath };
				final int MAX_ATTEMPTS = 3;
				for (int iNumAttempts = 0; iNumAttempts < MAX_ATTEMPTS; ++iNumAttempts)
				{
					cursor = cr.query(uri, cols, where, whereArgs, null);
					if (cursor != null && cursor.getCount() > 0) {
						break;
					}
					// retry after not finding the added item
					cursor.close();
					Thread.sleep(5000);
				}
				
				if (cursor.getCount() != 0) {
					if (cursor.moveToFirst()) {
						video = node.parseVideoData(cursor, cols);
						cursor.close();
						
						synchronized (videoList) {
							videoList.add(video);
						}
						return true;
					}			
				}
				cursor.close();	
				return false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, node, true));		
				
				// Start fresh statistics when nothing else is queued
				if (node.backupQueue.size() == 0) {					
					node.resetBackup();
				}
				// handle this video as smart backup file
				node.addSmartBackupItemToBackupQueue(video);
				
				Log.d("Jalrorio", "New video item added to Gallery and backup: " + video.getUri());
			}	
		}
	}

	/**
	 * Looks up the thumbnail file path for the photo's id; if none is found, loading a mini
	 * thumbnail asks the platform to create one, and the lookup is tried once more. The result may
	 * still be empty and is stored either way.
	 */
	public void updateThumbnailUri(PhotoItem photo) {
		String id = String.format("%d", photo.getID());
		String sUri = getPhotoThumbnailUri(id);
		if (sUri.length() == 0) {
			Log.e("Jalrorio", "Failed to get thumbnail uri for " + photo.getUri());
			loadMiniThumbnailImage(photo);
			sUri = getPhotoThumbnailUri(id);
			if (sUri.length() == 0) {
				Log.e("Jalrorio", "Failed 2nd attampt to get thumbnail uri for " + photo.getUri());
			}
		}
		photo.setThumbnailUri(sUri);
	}
	
	/**
	 * Returns the data path of the first thumbnail row for the image id, or an empty string when
	 * there is no row, no cursor or a query error.
	 */
	private String getPhotoThumbnailUri(String id) {
		String[] cols = new String[] { MediaStore.Images.Media._ID,
										MediaStore.Images.Thumbnails.DATA };
		String sUri  = "";
		// The id is quoted into the selection, e.g. id 42 gives "image_id='42'".
		String where = MediaStore.Images.Thumbnails.IMAGE_ID + "='" + id + "'";
		ContentResolver cr = mContext.getContentResolver();
		try
		{
			Cursor cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
									cols,
									where,
									null,
									null);
			if (cursor != null)
			{
				int nCount = cursor.getCount();
				if (nCount == 0) {
					Log.d("Jalrorio", "getThumbnailUri failed for " + id);
					cursor.close();
				}
				else
				{
					cursor.moveToFirst();
					int nIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
					if (nIndex != -1) {
						sUri = cursor.getString(nIndex);
					}
					cursor.close();
				}
			}
		}
		catch (SQLException se)
		{
			se.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sUri;
	}
	
	/**
	 * Video counterpart of the photo method, using the video thumbnail table.
	 */
	public void updateThumbnailUri(VideoItem video) {
		String id = String.format("%d", video.getID());
		String sUri = getVideoThumbnailUri(id);
		if (sUri.length() == 0) {
			Log.e("Jalrorio", "getVideoThumbnailUri failed for " + video.getUri());
			loadMiniThumbnailImage(video);
			sUri = getVideoThumbnailUri(id);
			if (sUri.length() == 0) {
				Log.e("Jalrorio", "getVideoThumbnailUri 2nd failure for " + video.getUri());
			}
		}
		video.setThumbnailUri(sUri);
	}
	
	/**
	 * Same lookup as getPhotoThumbnailUri for the video table, but query errors are not caught
	 * here.
	 */
	private String getVideoThumbnailUri(String id) {
		String[] cols = new String[] { Thumbnails.DATA };
		String sUri  = "";
		String where = Thumbnails.VIDEO_ID + "='" + id + "'";
		Context context = getContext();
		
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, 
								cols,
								where,
								null,
								null);
		if (cursor != null)
		{
			int nCount = cursor.getCount();
			if (nCount == 0) {
				cursor.close();
			}
			else
			{
				cursor.moveToFirst();
				int nIndex = cursor.getColumnIndex(Thumbnails.DATA);
				if (nIndex != -1) {
					sUri = cursor.getString(nIndex);
				}
				cursor.close();
			}
		}
		return sUri;
	}

	/**
	 * Builds a PhotoItem from the current cursor row, reading only the requested columns the
	 * cursor has. Columns are compared with ==, which works because the names are the same
	 * interned string constants; a name built at run time would match nothing. The album comes
	 * from the bucket display name, which buildPhotoAlbums groups by.
	 */
	public PhotoItem parsePhotoData(Cursor cursor, String[] cols) {
		PhotoItem photo = new PhotoItem(this);
		for (int j = 0; j < cols.length; ++j) {
			String field = cols[j];
			int nIndex = cursor.getColumnIndex(field);
			if (nIndex == -1) {
				continue;
			}
			if (field == MediaStore.Images.Media._ID) {
				photo.setID(cursor.getInt(nIndex));
			} else if (field == MediaStore.Images.Media.DATA) {
				photo.setUri(cursor.getString(nIndex));
			} else if (field == MediaStore.Images.Media.MIME_TYPE) {
				photo.setMimeType(cursor.getString(nIndex));
			} else if (field == MediaStore.Images.Media.SIZE) {
				photo.setFileSize(cursor.getLong(nIndex));
			} else if (field == MediaStore.Images.Media.TITLE) {
				photo.setTitle(cursor.getString(nIndex));
			} else if (field == MediaStore.Images.Media.DATE_TAKEN) {
				photo.setDate(cursor.getLong(nIndex));
			} else if (field == MediaStore.Images.Media.ORIENTATION) {
				photo.setOrientation(cursor.getInt(nIndex));
			} else if (field == MediaStore.Images.Media.LATITUDE) {
				photo.setLatitude(cursor.getDouble(nIndex));
			} else if (field == MediaStore.Images.Media.LONGITUDE) {
				photo.setLongitude(cursor.getDouble(nIndex));
			} else if (field == MediaStore.Images.Media.BUCKET_DISPLAY_NAME) {
				photo.setAlbum(cursor.getString(nIndex));
			}
		}
		// Each parsed photo costs one or two extra thumbnail queries, and a thumbnail may be
		// created on the second try.
		updateThumbnailUri(photo);
		if (photo.getThumbnailUri().length() == 0) {
			Log.e("Jalrorio", "Failed to load thumbnail uri for " +  photo.getUri());
		}
		
		return photo;
	}
	
	/**
	 * Same column-by-reference parsing for videos; the bucket display name becomes the playlist
	 * that buildVideoPlaylists groups by, and the thumbnail path is filled in the same way.
	 */
	public VideoItem parseVideoData(Cursor cursor, String[] cols) {
		VideoItem video = new VideoItem(this);
		for (int j = 0; j < cols.length; ++j) {
			String field = cols[j];
			int nIndex = cursor.getColumnIndex(field);
			if (nIndex == -1) {
				continue;
			}
			if (field == VideoColumns._ID) {
				video.setID(cursor.getInt(nIndex));
			} else if (field == VideoColumns.DATA) {
				video.setUri(cursor.getString(nIndex));
			} else if (field == VideoColumns.MIME_TYPE) {
				video.setMimeType(cursor.getString(nIndex));
			} else if (field == VideoColumns.SIZE) {
				video.setFileSize(cursor.getLong(nIndex));
			} else if (field == VideoColumns.TITLE) {
				video.setTitle(cursor.getString(nIndex));
			} else if (field == VideoColumns.ALBUM) {
				video.setAlbum(cursor.getString(nIndex));
			} else if (field == VideoColumns.ARTIST) {
				video.setArtist(cursor.getString(nIndex));
			} else if (field == VideoColumns.CATEGORY) {
				video.setCategory(cursor.getString(nIndex));
			} else if (field == VideoColumns.DATE_TAKEN) {
				video.setDate(cursor.getLong(nIndex));
			} else if (field == VideoColumns.DESCRIPTION) {
				video.setDescription(cursor.getString(nIndex));
			} else if (field == VideoColumns.DURATION) {
				video.setDuration(cursor.getLong(nIndex));
			} else if (field == VideoColumns.LATITUDE) {
				video.setLatitude(cursor.getDouble(nIndex));
			} else if (field == VideoColumns.LONGITUDE) {
				video.setLongitude(cursor.getDouble(nIndex));
			} else if (field == VideoColumns.LANGUAGE) {
				video.setLanguage(cursor.getString(nIndex));
			} else if (field == VideoColumns.RESOLUTION) {
				video.setResolution(cursor.getString(nIndex));
			} else if (field == VideoColumns.BUCKET_DISPLAY_NAME) {
				video.setPlaylist(cursor.getString(nIndex));
			}
		}
		updateThumbnailUri(video);
		
		return video;
	}
}
