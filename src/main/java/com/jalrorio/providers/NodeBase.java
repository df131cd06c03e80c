package com.jalrorio.providers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norritix.core.NodeSelectedItems;
import com.jalrorio.providers.ContentItem.ContentType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Queue;

/**
 * A node: one place media lives (this device's gallery, the vault, a photo service, a PC over
 * Wi-Fi). It holds the node's music, photo, video and document lists and their playlists, tells
 * its observers (the screens) about every change with a NodeMessage, runs the transfer queue of
 * items saved into it, and keeps the login state and stored credentials. Each kind of node
 * overrides what it supports; the defaults here are those of a node that does not.
 */
public abstract class NodeBase extends Observable implements IWebLoginCallback
{
	public enum LoginMethod
	{
		noLogin, webLogin, directLogin, ownAsyncLogin
	}

	public enum LoginError
	{
		none, wrongCredentials, accountUnregistered, accountLocked, errUndefined
	}

	/** Photo albums in name order, ignoring case. */
	public static final Comparator<Playlist> PHOTO_ALBUM_ORDER = new Comparator<Playlist>()
	{
		@Override
		public int compare(Playlist a, Playlist b)
		{
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	private static final int DEFAULT_THUMB_SIZE = 128;
	private static final int MAX_IMAGE_SIZE = 1024;

	protected Context mContext;
	protected NodeFactory.NodeType nodeType;
	protected String nodeId = "0";

	protected boolean m_bLoggedIn = false;
	protected boolean m_bLoginPending = false;
	protected LoginError loginError = LoginError.none;
	protected boolean m_bOutOfSpace = false;

	/** The node's media; null until first asked for (getXxxList starts the load). */
	protected ContentList musicList = null;
	protected ContentList photoList = null;
	protected ContentList videoList = null;
	protected ContentList documentList = null;

	protected ListOfPlaylists musicPlaylists;
	protected ListOfPlaylists photoAlbums;
	protected ListOfPlaylists videoPlaylists;

	/** Playlists loaded on their own, before the media (see loadPlaylistsOnly). */
	protected ListOfPlaylists tempMusicPlaylists = null;
	protected ListOfPlaylists tempPhotoAlbums = null;
	protected ListOfPlaylists tempVideoPlaylists = null;
	protected ContentType runAfterLoadingTempPlaylistContentType = null;
	protected Runnable runAfterLoadingTempPlaylistRunnable = null;

	protected ArtistAlbumList listOfArtists = null;
	protected ArtistAlbumList listOfAlbums = null;
	protected GenreList listOfGenres = null;

	protected IPlaylistNodeFunctions playlistNodeFunctions = null;
	protected IPlaylistNodeFunctions photoAlbumNodeFunctions = null;
	protected IPlaylistNodeFunctions videoPlaylistNodeFunctions = null;

	protected int thumbWidth = DEFAULT_THUMB_SIZE;
	protected int thumbHeight = DEFAULT_THUMB_SIZE;

	/** Message of the last failed transfer or remove, "" when there is none. */
	protected String m_sTransferErr = "";
	protected String m_sRemoveErr = "";

	private final EnumSet<ContentType> mediaLoading = EnumSet.noneOf(ContentType.class);
	private final EnumSet<ContentType> mediaFullyLoaded = EnumSet.noneOf(ContentType.class);
	private final EnumSet<ContentType> playlistsFullyLoaded = EnumSet.noneOf(ContentType.class);

	private NodeSelectedItems nodeSelectedItems = new NodeSelectedItems();

	private TransferThread transferThread = null;
	private TransferThread failedTransferThread = null;

	private final java.util.concurrent.atomic.AtomicInteger deletesRunning = new java.util.concurrent.atomic.AtomicInteger();

	private static Handler guiHandler = null;

	public NodeBase(Context context, NodeFactory.NodeType type)
	{
		mContext = context;
		nodeType = type;
		musicPlaylists = new ListOfPlaylists(this, ContentType.Music);
		photoAlbums = new ListOfPlaylists(this, ContentType.Photo);
		videoPlaylists = new ListOfPlaylists(this, ContentType.Video);
	}

	public Context getContext()
	{
		return mContext;
	}

	public NodeFactory.NodeType getNodeType()
	{
		return nodeType;
	}

	public String getNodeId()
	{
		return nodeId;
	}

	/** The resource id of the node's short name. */
	public abstract int getNodeName();

	/** The resource id of the node's icon. */
	public abstract int getNodeIcon();

	public String getNodeNameString()
	{
		return mContext.getString(getNodeName());
	}

	public String getFullNodeNameString()
	{
		return getNodeNameString();
	}

	public NodeSelectedItems getNodeSelectedItems()
	{
		return nodeSelectedItems;
	}

	// ---------------------------------------------------------------- observers

	@Override
	public synchronized void setChanged()
	{
		super.setChanged();
	}

	/**
	 * Tells the observers on the main thread: at once when called there, else posted to it.
	 */
	public void sendGUINotification(final NodeMessage message)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			setChanged();
			notifyObservers(message);
			return;
		}
		synchronized (NodeBase.class)
		{
			if (guiHandler == null)
			{
				guiHandler = new Handler(Looper.getMainLooper());
			}
		}
		guiHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setChanged();
				notifyObservers(message);
			}
		});
	}

	// ---------------------------------------------------------------- loading state

	public void setMediaLoading(ContentType type, boolean loading, boolean fullyLoaded)
	{
		synchronized (mediaLoading)
		{
			if (loading)
				mediaLoading.add(type);
			else
				mediaLoading.remove(type);
			if (fullyLoaded)
				mediaFullyLoaded.add(type);
			else
				mediaFullyLoaded.remove(type);
		}
	}

	public boolean mediaIsLoading(ContentType type)
	{
		synchronized (mediaLoading)
		{
			return mediaLoading.contains(type);
		}
	}

	public boolean mediaFullyLoaded(ContentType type)
	{
		synchronized (mediaLoading)
		{
			return mediaFullyLoaded.contains(type);
		}
	}

	public boolean isLoading()
	{
		synchronized (mediaLoading)
		{
			return !mediaLoading.isEmpty();
		}
	}

	public void setMediaPlaylistsFullyLoaded(ContentType type)
	{
		synchronized (mediaLoading)
		{
			playlistsFullyLoaded.add(type);
		}
	}

	public boolean mediaPlaylistsFullyLoaded(ContentType type)
	{
		synchronized (mediaLoading)
		{
			return playlistsFullyLoaded.contains(type);
		}
	}

	// ---------------------------------------------------------------- media lists

	public ContentList getMusicList()
	{
		if (musicList == null)
			musicList = new ContentList(this);
		return musicList;
	}

	public ContentList getPhotoList()
	{
		if (photoList == null)
			photoList = new ContentList(this);
		return photoList;
	}

	public ContentList getVideoList()
	{
		if (videoList == null)
			videoList = new ContentList(this);
		return videoList;
	}

	public ContentList getDocumentList()
	{
		if (documentList == null)
			documentList = new ContentList(this);
		return documentList;
	}

	/** The list of one content type, loading it when it is not there yet. */
	public ContentList getMediaList(ContentType type)
	{
		switch (type)
		{
			case Music: return getMusicList();
			case Photo: return getPhotoList();
			case Video: return getVideoList();
			case Document: return getDocumentList();
			default: return null;
		}
	}

	public ListOfPlaylists getMusicPlaylists()
	{
		return musicPlaylists;
	}

	public ListOfPlaylists getPhotoAlbums()
	{
		return photoAlbums;
	}

	public ListOfPlaylists getVideoPlaylists()
	{
		return videoPlaylists;
	}

	/**
	 * The playlists of one content type; with bLoad the media (and so the playlists) are loaded
	 * when they are not there yet.
	 */
	public ListOfPlaylists getMediaPlaylists(ContentType type, boolean bLoad)
	{
		if (bLoad)
			getMediaList(type);
		switch (type)
		{
			case Music: return getMusicPlaylists();
			case Photo: return getPhotoAlbums();
			case Video: return getVideoPlaylists();
			default: return null;
		}
	}

	public ListOfPlaylists getMediaPlaylists(ContentType type)
	{
		return getMediaPlaylists(type, false);
	}

	/** Number of items of a type in the node's loaded list. */
	public int getNumItems(ContentType type)
	{
		ContentList list = listFor(type);
		return list == null ? 0 : list.count();
	}

	/** Total size in bytes of the items of a type in the node's loaded list. */
	public long getItemsWeight(ContentType type)
	{
		ContentList list = listFor(type);
		return list == null ? 0 : list.weight();
	}

	public ListOfPlaylists getTempMediaPlaylists(ContentType type)
	{
		switch (type)
		{
			case Music: return tempMusicPlaylists;
			case Photo: return tempPhotoAlbums;
			case Video: return tempVideoPlaylists;
			default: return null;
		}
	}

	/**
	 * Loads only the playlists of a content type, then runs run. A node that loads its
	 * playlists with its media has them already.
	 */
	public void loadPlaylistsOnly(ContentType contentType, Runnable run)
	{
		runAfterLoadingTempPlaylistContentType = contentType;
		runAfterLoadingTempPlaylistRunnable = run;
		runAfterLoadingTempPlaylistRunnable(contentType);
	}

	/** Runs (once) what loadPlaylistsOnly left for the playlists of this type. */
	protected void runAfterLoadingTempPlaylistRunnable(ContentType contentType)
	{
		if (runAfterLoadingTempPlaylistRunnable != null && contentType == runAfterLoadingTempPlaylistContentType)
		{
			Runnable run = runAfterLoadingTempPlaylistRunnable;
			runAfterLoadingTempPlaylistRunnable = null;
			runAfterLoadingTempPlaylistContentType = null;
			run.run();
		}
	}

	public ArtistAlbumList getListOfArtists()
	{
		return listOfArtists;
	}

	public ArtistAlbumList getListOfAlbums()
	{
		return listOfAlbums;
	}

	public GenreList getListOfGenres()
	{
		return listOfGenres;
	}

	/** Drops the list of a content type and its playlists; the next getXxxList loads it again. */
	public void clear(ContentType type)
	{
		switch (type)
		{
			case Music:
				musicList = null;
				musicPlaylists.clear();
				listOfAlbums = null;
				listOfArtists = null;
				listOfGenres = null;
				break;
			case Photo:
				photoList = null;
				photoAlbums.clear();
				break;
			case Video:
				videoList = null;
				videoPlaylists.clear();
				break;
			case Document:
				documentList = null;
				break;
			default:
				break;
		}
		synchronized (mediaLoading)
		{
			mediaFullyLoaded.remove(type);
			playlistsFullyLoaded.remove(type);
		}
	}

	public void clearAll()
	{
		for (ContentType type : ContentType.values())
		{
			clear(type);
		}
	}

	public void clearMusicPlaylists()
	{
		musicPlaylists.clear();
	}

	public void clearPhotoAlbums()
	{
		photoAlbums.clear();
	}

	// ------------------------------------------------ playlists and music browsing, built from the lists

	protected void buildMusicPlaylists(boolean finished)
	{
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.MusicPlayListsUpdated, this, finished, finished));
	}

	protected void buildPhotoAlbums(boolean finished)
	{
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, this, finished, finished));
	}

	protected void buildVideoPlaylists(boolean finished)
	{
		setChanged();
		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, this, finished, finished));
	}

	public void refreshListOfMusicPlaylists(boolean finished)
	{
		buildMusicPlaylists(finished);
	}

	public void refreshListOfPhotoAlbums(boolean finished)
	{
		buildPhotoAlbums(finished);
	}

	public void refreshListOfVideoPlaylists(boolean finished)
	{
		buildVideoPlaylists(finished);
	}

	private interface SongKey
	{
		String of(SongItem song);
	}

	private void groupSongs(MusicLists lists, SongKey key)
	{
		if (musicList == null)
			return;
		synchronized (musicList)
		{
			for (ContentItem item : musicList.getList())
			{
				if (!(item instanceof SongItem))
					continue;
				String k = key.of((SongItem) item);
				if (k == null || k.length() == 0)
					continue;
				ContentList cl = lists.getList(k);
				if (cl == null)
				{
					cl = new ContentList(this);
					lists.getList().put(k, cl);
				}
				cl.add(item);
			}
		}
	}

	/** Groups the songs by album and tells the observers. */
	public void refreshListOfAlbums(boolean finished)
	{
		ArtistAlbumList albums = new ArtistAlbumList();
		groupSongs(albums, new SongKey() { public String of(SongItem s) { return s.getAlbum(); } });
		listOfAlbums = albums;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.MusicAlbumListUpdated, this, finished, finished));
	}

	/** Groups the songs by artist and tells the observers. */
	public void refreshListOfArtists(boolean finished)
	{
		ArtistAlbumList artists = new ArtistAlbumList();
		groupSongs(artists, new SongKey() { public String of(SongItem s) { return s.getArtist(); } });
		listOfArtists = artists;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.ArtistListUpdated, this, finished, finished));
	}

	/** Groups the songs by genre (unknown ones under the "unknown" name) and tells the observers. */
	public void refreshListOfGenres(boolean finished)
	{
		GenreList genres = new GenreList();
		final String unknown = mContext.getString(com.norritix.R.string.music_genre_unknown);
		groupSongs(genres, new SongKey()
		{
			public String of(SongItem s)
			{
				String g = s.getGenre();
				return (g == null || g.length() == 0) ? unknown : g;
			}
		});
		listOfGenres = genres;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.GenreListUpdated, this, finished, finished));
	}

	// ---------------------------------------------------------------- items added and removed

	private ContentList listFor(ContentType type)
	{
		switch (type)
		{
			case Music: return musicList;
			case Photo: return photoList;
			case Video: return videoList;
			case Document: return documentList;
			default: return null;
		}
	}

	private static NodeMessage.NodeMessageType listMessage(ContentType type)
	{
		switch (type)
		{
			case Music: return NodeMessage.NodeMessageType.MusicListUpdated;
			case Photo: return NodeMessage.NodeMessageType.PictureListUpdated;
			case Video: return NodeMessage.NodeMessageType.VideoListUpdated;
			case Document: return NodeMessage.NodeMessageType.DocumentListUpdated;
			default: return NodeMessage.NodeMessageType.None;
		}
	}

	/**
	 * An item was saved into this node: it joins the node's list of its type (when that list is
	 * loaded; a later load finds it anyway) and the observers hear of the change. With
	 * addedToPlaylist the playlist already told them.
	 */
	public void itemAddedToNode(ContentItem item, boolean addedToPlaylist)
	{
		ContentList list = listFor(item.getContentType());
		if (list != null)
		{
			synchronized (list)
			{
				if (list.findItem(item.getUri()) == null)
					list.add(item);
			}
		}
		sendGUINotification(new NodeMessage(listMessage(item.getContentType()), this, true));
		if (!addedToPlaylist && item.getContentType() == ContentType.Music && musicList != null)
		{
			refreshListOfAlbums(true);
			refreshListOfArtists(true);
			refreshListOfGenres(true);
		}
	}

	/** An item could not be saved into this node: the observers hear of it, with the reason. */
	public void itemFailedToAdd(ContentItem item)
	{
		NodeMessage message = new NodeMessage(NodeMessage.NodeMessageType.TransferFailed, this, true);
		String reason = m_sTransferErr.length() > 0 ? m_sTransferErr
				: String.format(mContext.getString(com.norritix.R.string.transfer_error), item.getTitle(), "");
		message.SetError(reason);
		sendGUINotification(message);
	}

	/** Removes the item from the node itself; a node that keeps nothing of its own has nothing to do. */
	public boolean doRemove(ContentItem item)
	{
		return true;
	}

	public boolean remove(ContentItem item)
	{
		return remove(item, true);
	}

	/**
	 * Removes the item from the node (doRemove), then from its list and from every playlist
	 * and music group holding it.
	 */
	public boolean remove(ContentItem item, boolean bNotifyGUI)
	{
		m_sRemoveErr = "";
		deletesRunning.incrementAndGet();
		try
		{
			if (!doRemove(item))
				return false;
		}
		finally
		{
			deletesRunning.decrementAndGet();
		}
		ContentType type = item.getContentType();
		ContentList list = listFor(type);
		if (list != null)
		{
			synchronized (list)
			{
				list.remove(item);
			}
		}
		ListOfPlaylists playlists = getMediaPlaylists(type, false);
		if (playlists != null)
			playlists.remove(item);
		if (type == ContentType.Music)
		{
			if (listOfAlbums != null) listOfAlbums.remove(item);
			if (listOfArtists != null) listOfArtists.remove(item);
			if (listOfGenres != null) listOfGenres.remove(item);
		}
		if (bNotifyGUI)
			sendGUINotification(new NodeMessage(listMessage(type), this, true));
		return true;
	}

	public String getRemoveError()
	{
		return m_sRemoveErr;
	}

	public String getTransferError()
	{
		return m_sTransferErr;
	}

	// ---------------------------------------------------------------- transfers into this node

	/** Saves a copy of item (from its own node) into this node, in playlist pl when given. */
	public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback)
	{
		itemFailedToAdd(item);
		return false;
	}

	public TransferCallback createTransferCallback()
	{
		return new TransferCallback()
		{
		};
	}

	/**
	 * Queues items of a content type to be saved into this node (in playlist pl when given):
	 * they join the running transfer, or start a new one reporting to callback.
	 */
	public synchronized void save(ContentType type, ArrayList<ContentItem> items, Playlist pl, TransferCallback callback)
	{
		failedTransferThread = null;
		if (callback != null)
			callback.setContentType(type);
		if (transferThread != null && transferThread.getTransferQueue() != null)
		{
			synchronized (NodeFactory.getNodes())
			{
				transferThread.add(items, pl);
			}
			if (callback != null)
			{
				callback.setTransferThread(transferThread);
				transferThread.setCallback(callback);
			}
			return;
		}
		transferThread = new TransferThread(this, callback);
		if (callback != null)
			callback.setTransferThread(transferThread);
		transferThread.add(items, pl);
		transferThread.execute();
	}

	/** Queues one backup item: it joins the running transfer, or starts a new one. */
	public synchronized void backup(BackupEntity entity, TransferCallback backupCallback)
	{
		if (transferThread == null || transferThread.getTransferQueue() == null)
		{
			transferThread = new TransferThread(this, null);
			transferThread.setBackupCallback(backupCallback);
			backupCallback.setTransferThread(transferThread);
			transferThread.add(entity);
			transferThread.execute();
			return;
		}
		transferThread.setBackupCallback(backupCallback);
		backupCallback.setTransferThread(transferThread);
		synchronized (NodeFactory.getNodes())
		{
			transferThread.add(entity);
		}
	}

	/** Starts the failed transfer again with what was left in its queue. */
	public synchronized boolean restartFailedTransfer()
	{
		if (failedTransferThread == null || transferThread != null)
			return false;
		TransferThread failed = failedTransferThread;
		failedTransferThread = null;
		TransferCallback callback = failed.getTransferCallback() != null ? failed.getTransferCallback() : createTransferCallback();
		transferThread = new TransferThread(this, callback);
		callback.setTransferThread(transferThread);
		transferThread.add(failed.getTransferQueue(), failed.getTransferPlaylistQueue());
		transferThread.execute();
		return true;
	}

	public TransferThread getTransferThread()
	{
		return transferThread;
	}

	public TransferThread getFailedTransferThread()
	{
		return failedTransferThread;
	}

	public Queue<ContentItem> getTransferQueue()
	{
		TransferThread t = transferThread;
		return t == null ? null : t.getTransferQueue();
	}

	public Queue<ContentItem> getFailedTransferQueue()
	{
		TransferThread t = failedTransferThread;
		return t == null ? null : t.getTransferQueue();
	}

	public TransferCallback getTransferCallback()
	{
		TransferThread t = transferThread;
		return t == null ? null : t.getTransferCallback();
	}

	public TransferCallback getFailedTransferCallback()
	{
		TransferThread t = failedTransferThread;
		return t == null ? null : t.getTransferCallback();
	}

	public TransferCallback getBackupCallback()
	{
		TransferThread t = transferThread;
		return t == null ? null : t.getBackupCallback();
	}

	public boolean isTransferRunning()
	{
		return transferThread != null;
	}

	public boolean pendingOrFailedTransferExists()
	{
		return transferThread != null || failedTransferThread != null;
	}

	/** Cancels the running transfer (it stops after the current item) and drops a failed one. */
	public synchronized void cancelTransfer()
	{
		TransferCallback callback = getTransferCallback();
		if (callback != null)
			callback.cancel();
		failedTransferThread = null;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.TransferDone, this, true));
	}

	public boolean isDeleteRunning()
	{
		return deletesRunning.get() > 0;
	}

	/** A node is busy while it transfers or loads. */
	public boolean isBusy()
	{
		return isTransferRunning() || isLoading() || m_bLoginPending;
	}

	/** Called by the transfer thread when it starts. */
	public void transferStarted()
	{
		m_sTransferErr = "";
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.TransferStarted, this, false));
	}

	/** Called by the transfer thread when items are left that could not be saved. */
	public synchronized void transferFailed()
	{
		failedTransferThread = transferThread;
		transferThread = null;
		NodeMessage message = new NodeMessage(NodeMessage.NodeMessageType.TransferFailed, this, true);
		if (m_sTransferErr.length() > 0)
			message.SetError(m_sTransferErr);
		sendGUINotification(message);
	}

	/** Called by the transfer thread when its queue is done. */
	public synchronized void transferFinshed()
	{
		transferThread = null;
		sendGUINotification(new NodeMessage(NodeMessage.NodeMessageType.TransferDone, this, true));
	}

	public void setOutOfSpace(boolean outOfSpace)
	{
		m_bOutOfSpace = outOfSpace;
	}

	public boolean isOutOfSpace()
	{
		return m_bOutOfSpace;
	}

	// ---------------------------------------------------------------- streams and images

	/** Opens a uri of the node: a local file, or an http(s) address. */
	public InputStream getMediaInputStream(String uri)
	{
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				return conn.getInputStream();
			}
			return new FileInputStream(uri.replace("file://", ""));
		}
		catch (IOException e)
		{
			Log.d("Jalrorio", "getMediaInputStream " + uri + ": " + e);
			return null;
		}
	}

	public InputStream getInputStream(ContentItem item, TransferCallback callback)
	{
		InputStream is = getMediaInputStream(item.getUri());
		if (is == null && callback != null)
			callback.error(item.getUri(), "cannot open");
		return is;
	}

	public InputStream getInputStream(ContentItem item, TransferCallback callback, boolean bTranscode)
	{
		return getInputStream(item, callback);
	}

	public InputStream getStreamingInputStream(ContentItem item)
	{
		return getInputStream(item, null);
	}

	/** Asks the node for the item's streaming address; false when it has none. */
	public Boolean QueryStreamingUri(ContentItem item)
	{
		return false;
	}

	/**
	 * Decodes the picture at uri (through getMediaInputStream), scaled down by a power of two so
	 * that it is not much larger than width x height; null when it cannot be read.
	 */
	public Bitmap decodePicture(String uri, int width, int height)
	{
		InputStream is = getMediaInputStream(uri);
		if (is == null)
			return null;
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, bounds);
			is.close();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			if (width > 0 && height > 0)
			{
				while (bounds.outWidth / (opts.inSampleSize * 2) >= width
						&& bounds.outHeight / (opts.inSampleSize * 2) >= height)
				{
					opts.inSampleSize *= 2;
				}
			}
			is = getMediaInputStream(uri);
			if (is == null)
				return null;
			return BitmapFactory.decodeStream(is, null, opts);
		}
		catch (IOException e)
		{
			return null;
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		finally
		{
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
	}

	/** The picture when uri names a file on this device, else null. */
	public Bitmap loadLocalFile(String uri)
	{
		if (uri == null)
			return null;
		String path = uri.replace("file://", "");
		if (!path.startsWith("/") || !new File(path).isFile())
			return null;
		return decodePicture(path, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
	}

	public Bitmap loadImage(String uri)
	{
		return decodePicture(uri, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
	}

	public Bitmap loadImage(PhotoItem item)
	{
		return loadImage(item.getMaxImgUri());
	}

	public Bitmap loadThumbnailImage(String uri)
	{
		return decodePicture(uri, thumbWidth, thumbHeight);
	}

	public Bitmap loadThumbnailImage(ContentItem item)
	{
		if (item instanceof PhotoItem)
			return loadThumbnailImage(((PhotoItem) item).getThumbnailUri());
		String uri = item.getThumbnailUri();
		return loadThumbnailImage(uri != null && uri.length() > 0 ? uri : item.getUri());
	}

	public Bitmap loadMiniThumbnailImage(ContentItem item)
	{
		return loadThumbnailImage(item);
	}

	/** The thumbnail of a photo that has none stored: the node's default is the picture itself. */
	public String getThumbnailUri(PhotoItem photoItem)
	{
		return photoItem.getUri();
	}

	/** The full-size image of a photo that has none stored: the node's default is the picture itself. */
	public String getMaxImageUri(PhotoItem photoItem)
	{
		return photoItem.getUri();
	}

	public void setRequestedThumnailSize(int width, int height)
	{
		thumbWidth = width;
		thumbHeight = height;
	}

	/** Whether images of this node are kept in the memory cache. */
	public boolean needCaching(MemoryCache.ImageType type)
	{
		return false;
	}

	public int numPrefetchFullsize()
	{
		return 0;
	}

	public void rotateAndSave(PhotoItem item, int degrees)
	{
	}

	public String getTranscodingExt()
	{
		return "";
	}

	/** Whether the device has a Flash player (video pages of some services need one). */
	public boolean isFlashAvailable()
	{
		try
		{
			mContext.getPackageManager().getPackageInfo("com.adobe.flashplayer", 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------- login

	public LoginMethod getLoginMethod()
	{
		return LoginMethod.noLogin;
	}

	public boolean isLoggedIn()
	{
		return m_bLoggedIn;
	}

	public void setLoginPending(boolean pending)
	{
		m_bLoginPending = pending;
	}

	public boolean isLoginPending()
	{
		return m_bLoginPending;
	}

	public LoginError getLoginError()
	{
		return loginError;
	}

	public String getLoginURL()
	{
		return "";
	}

	public boolean preLogin()
	{
		return true;
	}

	public boolean postLogin()
	{
		return true;
	}

	public boolean directLogin(String username, String password, boolean remember)
	{
		return false;
	}

	/** Logs in with the stored credentials; false when there are none. */
	public boolean silentLogin()
	{
		LoginInfo info = getStoredCredentials();
		if (info == null)
			return false;
		return directLogin(info.getDecryptedUser(), info.getDecryptedPassword(), true);
	}

	public void restoreConnection()
	{
	}

	public void logout()
	{
		m_bLoggedIn = false;
		forgetCredentials();
	}

	public boolean onPageFinished(String url)
	{
		return false;
	}

	public void onBrowserDone(int status)
	{
	}

	public void onError(String err)
	{
	}

	private String credentialsKey()
	{
		return NodeFactory.CreateHash(getNodeType(), getNodeId());
	}

	/** The credentials stored for this node, or null. */
	public LoginInfo getStoredCredentials()
	{
		return new LoginDatabase(mContext).getCredentials(credentialsKey());
	}

	/** Stores the credentials (encoded) when remember is set, else drops any stored ones. */
	public void RememberCredentials(String username, String password, Boolean remember)
	{
		LoginInfo info = new LoginInfo();
		info.setNode(credentialsKey());
		if (remember != null && remember)
		{
			info.setUser(username);
			info.setPassword(password);
			new LoginDatabase(mContext).saveCredentials(info);
		}
		else
		{
			new LoginDatabase(mContext).deleteCredentials(info);
		}
	}

	public void forgetCredentials()
	{
		LoginInfo info = new LoginInfo();
		info.setNode(credentialsKey());
		new LoginDatabase(mContext).deleteCredentials(info);
	}

	// ---------------------------------------------------------------- what the node supports

	public boolean isAsync() { return false; }
	public boolean isHttpNode() { return false; }
	public boolean isLocalNode() { return false; }
	public boolean playsInBrowser() { return false; }
	public boolean useStreamMediaPlayer() { return false; }

	public boolean supportsMusic() { return true; }
	public boolean supportsPhotos() { return true; }
	public boolean supportsVideos() { return true; }
	public boolean supportsDocuments() { return true; }
	public boolean supportsMusicPlaylists() { return true; }
	public boolean supportsPhotoAlbums() { return true; }
	public boolean supportsVideoPlaylists() { return false; }
	public boolean supportsAddingAlbums() { return true; }
	public boolean supportsRenameAlbum() { return true; }
	public boolean supportsDeleteItems() { return true; }
	public boolean supportsRemovePhotosFromAlbums() { return true; }
	public boolean supportsMovingBetweenAlbums() { return true; }
	public boolean supportsPhotoAppearingInMultipleAlbums() { return true; }
	public boolean supportsVideoAppearingInMultipleAlbums() { return true; }
	public boolean supportsVideoDownload() { return true; }
	public boolean supportsVideoMultiSelection() { return true; }
	public boolean supportsShare() { return false; }

	public boolean supportsContentType(ContentType type)
	{
		switch (type)
		{
			case Music: return supportsMusic();
			case Photo: return supportsPhotos();
			case Video: return supportsVideos();
			case Document: return supportsDocuments();
			default: return false;
		}
	}

	public boolean supportsMediaPlaylists(ContentType type)
	{
		switch (type)
		{
			case Music: return supportsMusicPlaylists();
			case Photo: return supportsPhotoAlbums();
			case Video: return supportsVideoPlaylists();
			default: return false;
		}
	}

	/** Whether playlists of the type can be made and changed on this node. */
	public boolean canMaintainPlaylists(ContentType type)
	{
		if (!supportsMediaPlaylists(type))
			return false;
		switch (type)
		{
			case Music: return playlistNodeFunctions != null;
			case Photo: return photoAlbumNodeFunctions != null;
			case Video: return videoPlaylistNodeFunctions != null;
			default: return false;
		}
	}

	/**
	 * Sends item to the recipient by e-mail or MMS; the share dialog reads the answer: "" when
	 * sent, else the error text it shows. A node that shares (supportsShare) overrides this; the
	 * others cannot send.
	 */
	public String shareItem(ContentItem item, boolean shareAsEmail, String to, String subject, String body)
	{
		return mContext.getString(com.norritix.R.string.share_error);
	}

	public Uri getMusicContentUri() { return Uri.EMPTY; }
	public Uri getPhotoContentUri() { return Uri.EMPTY; }
	public Uri getVideoContentUri() { return Uri.EMPTY; }

	// ---------------------------------------------------------------- what the hub program calls

	/** Logs in by the node's own means (LoginMethod.ownAsyncLogin); true when logged in. */
	public boolean login()
	{
		return isLoggedIn();
	}

	/** Whether every content type the node supports is fully loaded. */
	public boolean mediaFullyLoaded()
	{
		for (ContentType type : new ContentType[] { ContentType.Music, ContentType.Photo, ContentType.Video, ContentType.Document })
			if (supportsContentType(type) && !mediaFullyLoaded(type))
				return false;
		return true;
	}

	public boolean isMusicListNull() { return musicList == null; }
	public boolean isPhotoListNull() { return photoList == null; }
	public boolean isVideoListNull() { return videoList == null; }
	public boolean isDocumentListNull() { return documentList == null; }

	/** A copy of the type's list (the same items), for the screens to hold. */
	public ContentList getClonedList(ContentType type)
	{
		ContentList list = getMediaList(type);
		if (list == null)
			return null;
		synchronized (list)
		{
			return list.clone();
		}
	}

	/** Brings a copy made by getClonedList up to the node's list. */
	public void syncLists(ContentType type, ContentList copy)
	{
		ContentList list = listFor(type);
		if (list != null && copy != null)
		{
			synchronized (list)
			{
				list.sync(copy);
			}
		}
	}

	/** Brings a copy of the type's playlists up to the node's. */
	public void syncPlayLists(ContentType type, ListOfPlaylists copy)
	{
		ListOfPlaylists playlists = getMediaPlaylists(type, false);
		if (playlists != null && copy != null)
			playlists.sync(copy);
	}

	public boolean canMantainPhotoAlbums()
	{
		return canMaintainPlaylists(ContentType.Photo);
	}

	public boolean canMantainVideoPlaylists()
	{
		return canMaintainPlaylists(ContentType.Video);
	}

	public String GetRemoveError()
	{
		return getRemoveError();
	}

	public void ClearRemoveErrors()
	{
		m_sRemoveErr = "";
	}

	/** Removes the items from a node that keeps them on a server; the message of a failure is kept. */
	public void removeFromHttpNode(ArrayList<ContentItem> items)
	{
		StringBuilder errors = new StringBuilder();
		for (ContentItem item : items)
		{
			if (!remove(item) && getRemoveError().length() > 0)
				errors.append(errors.length() > 0 ? "\n" : "").append(getRemoveError());
		}
		m_sRemoveErr = errors.toString();
	}

	/** Closes the stream, if any; a failure to close is only printed. */
	protected static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
