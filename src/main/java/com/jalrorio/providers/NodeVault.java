/*
 * Connects the app's media node model to a remote content vault reached over HTTP. It covers
 * login, paged listing of music, photos, videos and documents, chunked upload with checksum-based
 * reuse of content the server already holds, backup planning, playlists and sharing. Most
 * long-running work runs in CustomAsyncTask subclasses, which parse XML replies into SongItem,
 * PhotoItem, VideoItem and DocumentItem objects and report to observers through NodeMessage
 * notifications. Raw replies from VaultNetworkHelper are header lines, a blank line, then the
 * body; ParseHeader checks the status and copies any Set-Cookie value into the shared helper's
 * session token, which later goes into streaming URIs. A media list is created empty on first
 * access and filled in the background; for music, photos and videos its playlists load afterwards,
 * and playlist edits made before then wait in temporary lists and m_listChanged until they can be
 * merged and posted.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norritix.R;
import com.norritix.core.Helper;
import com.norritix.core.PathUtils;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.MemoryCache.ImageType;
import com.jalrorio.providers.NodeMessage.NodeMessageType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NodeVault extends NodeBase 
{
	/**
	 * Repository that saveItem makes sure exists before every upload and that new files are
	 * created in; UploadFileToVault, CreateSymlink and QueryFileDetails address files under the
	 * same name.
	 */
	public static final String REPOSITORY = "VZ_TABLET";
    public static final String AUTHORITY = "com.jalrorio.VaultProvider";

	// followed by the content token, the format and the session token
	public final String STREAMING_URI = "http://streaming.example/media/alternate/";

	/**
	 * Maps a playlist's display name to its server-side uid. addPlaylist and parsePlaylists fill
	 * it, and removal, upload and rename look the uid up by name, so two playlists with the same
	 * name share one entry.
	 */
	Hashtable<String, String> playlistUIDs = null;

	/**
	 * Holds the most recently started media load task; each LoadMedia call replaces it.
	 */
	private LoadMediaTask loadMedia = null;
	/**
	 * Set from ContentCheckTask's result after checkForContent; false until then.
	 */
	private boolean hasContent = false;
	
	final String sRequestFmt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<contentChallengeResponses xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
			"xmlns=\"http://dv.bridato.com/ns/1.0\">\n" + 
			"<contentChallengeResponse\n" + 
			"response=\"%s\" token=\"%s\"/>\n" +
			"</contentChallengeResponses>";

	/**
	 * Single Storage instance; getStorageData returns this same object, and the usage query
	 * updates its fields in place.
	 */
	private Storage storageData= new Storage();
	/**
	 * Display form of the logged-in user, formatted by setCurrentUser and cleared when a login
	 * fails.
	 */
	String m_sCurrentUser = "";

	/**
	 * Guards silentLogin so stored credentials are tried at most once per node instance;
	 * directLogin also sets it, so an explicit login stops a later silent attempt.
	 */
	private boolean m_bTriedSilentLogin = false;
	
	/**
	 * Process-wide helper from VaultNetworkHelper.GetInstance(); it carries the server URLs, the
	 * user uid and the session token that the URL-building code below reads directly.
	 */
	VaultNetworkHelper vaultNetwork;

	/**
	 * One backup plan per content type. CleanBackupQueues replaces all four, CreateBackupList
	 * gives each an empty queue, and BuildBackupQueueTask fills it.
	 */
	protected BackupStruct m_backupPhotos;
	protected BackupStruct m_backupVideos;
	protected BackupStruct m_backupMusic;
	protected BackupStruct m_backupDocs;
	
	/**
	 * Authorization header sent with each shareItem POST.
	 */
	private static String sShareHeader = "Authorization: SngAuth authApiKey=\"YOUR_API_KEY\",authSig=\"YOUR_AUTH_SIG\",authVersion=\"1.0\"";

	/**
	 * Playlist handlers are created per content type. m_listChanged is created here because
	 * isPlaylistTemporary and the delayed upload code lock on it. CleanBackupQueues leaves all
	 * four backup queues null, so PreparingBackup starts out false.
	 */
	public NodeVault(Context context) 
	{
		super(context, NodeFactory.NodeType.Vault);
		vaultNetwork = VaultNetworkHelper.GetInstance();
		playlistUIDs = new Hashtable<String, String>();
		videoPlaylistNodeFunctions = new VaultPlaylistFunctions(this, ContentType.Video);
		photoAlbumNodeFunctions = new VaultPlaylistFunctions(this, ContentType.Photo);
		playlistNodeFunctions = new VaultPlaylistFunctions(this, ContentType.Music);

		m_listChanged = new ArrayList<Playlist>();
		
		CleanBackupQueues();
	}

	/**
	 * When the media of the requested type is not yet fully loaded, loads playlists into a fresh
	 * temporary list so they can be shown early; the runnable is stored and run by
	 * LoadPlaylistsTask once that load succeeds. Temporary lists are merged into the main
	 * playlists later by uploadDelayedPlaylistUpdates. When the media is already loaded, or the
	 * type is Document, nothing is started and the runnable just stays stored.
	 */
	@Override
	public void loadPlaylistsOnly(ContentType contentType, Runnable run)
	{
		runAfterLoadingTempPlaylistContentType = contentType;
		runAfterLoadingTempPlaylistRunnable = run;
		
		if (contentType == ContentType.Music && mediaFullyLoaded(ContentType.Music) == false)
		{
			tempMusicPlaylists = new ListOfPlaylists(this, ContentType.Music);
			loadPlaylists(tempMusicPlaylists, contentType, false, false);
		}
		else if (contentType == ContentType.Photo && mediaFullyLoaded(ContentType.Photo) == false)
		{
			tempPhotoAlbums = new ListOfPlaylists(this, ContentType.Photo);
			loadPlaylists(tempPhotoAlbums, contentType, false, false);
		}
		
		if (contentType == ContentType.Video && mediaFullyLoaded(ContentType.Video) == false)
		{
			tempVideoPlaylists = new ListOfPlaylists(this, ContentType.Video);
			loadPlaylists(tempVideoPlaylists, contentType, false, false);
		}
	}
	
	public boolean getHasContent() 
	{
		return hasContent ;
	}

	/**
	 * Pending playlist uploads are discarded along with the base class state.
	 */
	@Override
	public void clearAll()
	{
		super.clearAll();
		m_listChanged.clear();
	}
	
	@Override
	public boolean isHttpNode() 
	{
		return true;
	}

    @Override
    public boolean supportsVideoPlaylists()
    {
    	return true;
    }
    
	@Override
	public boolean supportsShare()
	{
		return true;
	}

	@Override
	public int getNodeName() 
	{
		return R.string.node_name_vault;
	}

	@Override
	public String getFullNodeNameString()
	{
		return getContext().getString(R.string.full_node_name_vault);
	}
	
	@Override
	public int getNodeIcon() 
	{
		return R.drawable.icon_vault;
	}

	@Override
	public boolean playsInBrowser()
	{
		return false;
	}

	@Override
	public boolean useStreamMediaPlayer() 
	{
		return false;
	}       

	/**
	 * Photos are read from the maximum-resolution URI rather than the display URI, which
	 * ParseSinglePhotoItem may have pointed at a smaller alternate; other types use the main URI.
	 * The cookie is renewed first, as the code's own note asks for every server access.
	 */
	@Override
	public InputStream getInputStream(ContentItem item, TransferCallback callback)
	{
		// need to prime the cookie just before all accesses to the server.
		restoreConnection();

		InputStream is = null;
		if (item.getContentType() == ContentType.Photo)
		{
			is = vaultNetwork.GetMediaInputStream(item.getMaxImgUri());
		}
		else
		{
			is = vaultNetwork.GetMediaInputStream(item.getUri());
		}
		return is;
	}

	/**
	 * Reads the transcoded stream whose URI is built from the content token and the session token,
	 * as done in ParseSingleMusicItem, ParseSingleVideoItem and QueryStreamingUri.
	 */
	@Override
	public InputStream getStreamingInputStream(ContentItem item)
	{
		restoreConnection();

		return vaultNetwork.GetMediaInputStream(item.getStreamingUri());
	}

	/**
	 * Upload flow: make sure the repository exists, then try to reuse content the server already
	 * holds (CheckVaultStatus, then CreateSymlink), and otherwise upload in chunks. On success the
	 * storage figures are refreshed asynchronously, the server's item is added to the playlist if
	 * one was given, and observers learn of the addition. Returns false on any failure.
	 */
	@Override
	public boolean saveItem(ContentItem item, Playlist playlist, TransferCallback transferCallback)
	{ 
		Log.d("Jalrorio", "Vault: saveItem " + item.getUri());
		if (!MakeSureRepositoryExists(REPOSITORY))		
		{
			itemFailedToAdd(item);
			return false;
		}

		ContentItem i = null;

		if (transferCallback != null)
		{
			transferCallback.startNewTransfer(item);			
		}

		// If the server already knows this checksum, a file entry pointing at the existing content
		// is created instead of sending the bytes again; a null result falls through to a normal
		// upload.
		if (CheckVaultStatus(item) == true)
		{
			Log.d("Jalrorio", "Vault: creating symlink to item " + item.getUri());
			i = CreateSymlink(item);
		}

		// Cleared before the upload so that a message UploadFileToVault sets for a server
		// rejection can be told apart from a generic failure below.
		m_sTransferErr = "";

		if (i == null)
		{
			Log.d("Jalrorio", "Vault: stating upload of " + item.getUri());
			i = UploadFileToVault(item, transferCallback);
		}
		
		if (transferCallback != null)
		{
			transferCallback.finished();
		}
		
		if (i == null)
		{
			Log.d("Jalrorio", "Vault: failed to upload %s " + item.getUri());
			// When UploadFileToVault left a specific error text (out of space, or a server message
			// for 403/409/410), the generic failure notice is skipped and the caller can read the
			// text through getTransferErr.
			if (m_sTransferErr.length() == 0)
			{
				itemFailedToAdd(item);
			}
			return false;
		}

		Log.d("Jalrorio", String.format("Vault: successfully uploaded %s to %s", item.getUri(), i.getUri()));
			
		updateStorageData();
		
		boolean addedtoPlaylist = false;
		if (playlist != null)
		{				
			// The item returned by the server, not the source item, is what goes into the playlist
			// and the node.
			playlist.addtoNodeAndList(i);
			addedtoPlaylist = true;
		}
		
		itemAddedToNode(i, addedtoPlaylist);
		return true;
	}

	/**
	 * Compares by identity with the temporary playlists of the same type. It holds the
	 * m_listChanged lock that the merge in uploadDelayedPlaylistUpdates also holds, so the check
	 * does not run in the middle of a merge.
	 */
	private boolean isPlaylistTemporary(Playlist pl)
	{
		boolean result = false;
		synchronized (m_listChanged)
		{
			ListOfPlaylists lstPlaylists = getTempMediaPlaylists(pl.GetType());
			if (lstPlaylists != null && lstPlaylists.count() != 0)
			{
				for (Playlist tpl : lstPlaylists.getList())
				{
					if (pl == tpl)
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Starts four background scans of the given local gallery, one per content type. Each queue is
	 * first set to an empty list, which makes PreparingBackup return true at once; each task later
	 * marks its own type prepared. The setup runs under the node's monitor, the same one
	 * BuildBackupQueueTask.onPostExecute and PreparingBackup use.
	 */
	public void CreateBackupList(GalleryNode photos)
	{
		try
		{
			synchronized (this)
			{
				m_backupPhotos.backupQueue = new ArrayList<BackupEntity>();
				m_backupVideos.backupQueue = new ArrayList<BackupEntity>();
				m_backupMusic.backupQueue = new ArrayList<BackupEntity>();
				m_backupDocs.backupQueue = new ArrayList<BackupEntity>();

				BuildBackupQueueTask task1 = new BuildBackupQueueTask();
				task1.execute(photos, ContentType.Music, this);
				Log.d("Jalrorio", "Start backup Music");

				BuildBackupQueueTask task2 = new BuildBackupQueueTask();
				task2.execute(photos, ContentType.Photo, this);
				Log.d("Jalrorio", "Start backup photo");

				BuildBackupQueueTask task3 = new BuildBackupQueueTask();
				task3.execute(photos, ContentType.Video, this);
				Log.d("Jalrorio", "Start backup Video");

				BuildBackupQueueTask task4 = new BuildBackupQueueTask();
				task4.execute(photos, ContentType.Document, this);
				Log.d("Jalrorio", "Start backup Document");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("Jalrorio", "Failed to start backup");
		}
	}

	/**
	 * True from the moment CreateBackupList sets up the queues until CleanBackupQueues resets them
	 * to null.
	 */
	public boolean PreparingBackup()
	{
		synchronized (this)
		{
			if (m_backupPhotos.backupQueue == null &&
					m_backupMusic.backupQueue == null &&
					m_backupVideos.backupQueue == null &&
					m_backupDocs.backupQueue == null)
			{
				return false;
			}
			return true;
		}
	}

	/**
	 * True only after all four BuildBackupQueueTask runs have succeeded; a task that fails never
	 * sets its flag, so this stays false.
	 */
	public boolean BackupQuesPrepared()
	{
		return m_backupPhotos.bQueuePrepared &&
				m_backupMusic.bQueuePrepared &&
				m_backupVideos.bQueuePrepared &&
				m_backupDocs.bQueuePrepared;
	}

	/**
	 * Called from BuildBackupQueueTask.onPostExecute on success; other types are ignored.
	 */
	protected void SetQueuePrepared(ContentType type)
	{
		switch (type)
		{
		case Photo:
			m_backupPhotos.bQueuePrepared = true;
			break;
		case Music:
			m_backupMusic.bQueuePrepared = true;
			break;
		case Video:
			m_backupVideos.bQueuePrepared = true;
			break;
		case Document:
			m_backupDocs.bQueuePrepared = true;
			break;
		}
	}
	
	/**
	 * Replaces all four plans with new ones whose queues are null, size zero and prepared flag
	 * false.
	 */
	public void CleanBackupQueues()
	{
		m_backupPhotos = new BackupStruct();
		m_backupVideos = new BackupStruct();
		m_backupMusic = new BackupStruct();
		m_backupDocs = new BackupStruct();
	}

	/**
	 * Returns the live queue, not a copy: null before CreateBackupList, after CleanBackupQueues,
	 * and for a type without a plan.
	 */
	public ArrayList<BackupEntity> getBackupQueue(ContentType type) 
	{
		ArrayList<BackupEntity> bq = null;
		switch (type)
		{
		case Photo:
			bq = m_backupPhotos.backupQueue;
			break;
		case Music:
			bq = m_backupMusic.backupQueue;
			break;
		case Video:
			bq = m_backupVideos.backupQueue;
			break;
		case Document:
			bq = m_backupDocs.backupQueue;
			break;
		}
		return bq;
	}

	/**
	 * Zero both for a missing queue and for an empty one.
	 */
	public int getNumBackupItems(ContentType type)
	{
		ArrayList<BackupEntity> lst = getBackupQueue(type);
		return (lst != null) ? lst.size() : 0;
	}

	/**
	 * Sends one chunk and returns the content token the server assigned, taken from the first
	 * <contentToken> element of the XML reply. An empty reply, a parse failure or a reply without
	 * that element all give an empty string, which UploadFileToVault treats as a failed upload.
	 */
	private String UploadChunk(byte[] chunk, String mediaType)
	{
		restoreConnection();

		String sResult = vaultNetwork.UploadChunk(chunk, mediaType);
		if (sResult.length() < 1)
		{
			return "";
		}

		String contentToken = "";
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

			InputStream resultIs = new ByteArrayInputStream(sResult.getBytes("UTF-8"));

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(resultIs);

			Element root = dom.getDocumentElement();
			NodeList token = root.getElementsByTagName("contentToken");
			if (token.getLength() > 0)
			{
				Node node = token.item(0);
				contentToken = node.getTextContent();
			}
		}
		catch (Exception e)
		{
		}

		return contentToken;
	}

	/**
	 * Registers a new repository file that reuses content already on the server, identified by the
	 * checksum and token CheckVaultStatus stored on the item; no file bytes are sent. Returns null
	 * when no token is stored or the request fails.
	 */
	private ContentItem CreateSymlink(ContentItem item)
	{
		if (item.getVaultFileToken() == null)
		{
			return null;
		}
		
		// The parent folder is the directory part of the path a normal upload would give the file,
		// without its trailing separator; the name is the last segment of the source URI.
		String sParent = vaultNetwork.GetVaultPath(item, REPOSITORY);
		sParent = PathUtils.RemoveLastPathSeparator(PathUtils.GetPath(sParent));
		String sFileName = PathUtils.GetFilename(item.getUri());

		String sReqFmt = 
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<files xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
						"xmlns=\"http://dv.bridato.com/ns/1.0\">\n" +
						"<file>\n" +
						"<name>%s</name>\n" +
						"<parentPath>%s</parentPath>\n" +
						"<size>%d</size>\n" +
						"<checksum>%s</checksum>\n" +
						"<contentToken>%s</contentToken>\n" +
						"</file>\n" +
				"</files>\n";

		// Argument order must match the placeholders: name, parent path, size (%d), checksum,
		// token.
		String sRequest = String.format(sReqFmt, 
				sFileName,
				sParent,
				item.getFileSize(),
				item.getVaultFileToken().sChecksum,
				item.getVaultFileToken().sToken);

		// The literal repository segment has the same value as REPOSITORY.
		String sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/repository/VZ_TABLET/file";
		String sResult = vaultNetwork.HTTPPost(sQueryURL, sRequest);
		if (sResult.length() == 0)
		{
			return null;
		}

		// The raw reply is header lines, a blank line and the body; only the first segment after
		// the header is parsed.
		String sMessage[] = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if (ParseHeader(sHeader) == false)
		{
			return null;
		}

		// parse XML here
		String sBody = sMessage[1];

		if (sBody.length() == 0)
		{
			return null;
		}

		// The reply goes through the same per-type upload parsers that UploadFileToVault uses.
		ContentItem newItem = null;
		ContentList list = null;
		
		if (item instanceof SongItem)
		{
			newItem = ParseMusicDataUpload(sBody);
			list = getMusicList();
		}
		else if (item instanceof VideoItem)
		{
			newItem = ParseVideoDataUpload(sBody, item);
			list = getVideoList();
		}
		else if (item instanceof PhotoItem)
		{
			newItem = ParsePhotoDataUpload(sBody, item);
			list = getPhotoList();
		}
		else if (item instanceof DocumentItem)
		{
			newItem = ParseDocumentDataUpload(sBody);
			list = getDocumentList();
		}
		
		// When the media list is available, the parsed item is swapped for the result of looking
		// it up in that list. While logged out the list is null and the parsed item is returned as
		// it is.
		if (list != null)
		{
			newItem = list.findItem(newItem);
		}
		
		return newItem;
	}

	/**
	 * Streams the source item through a SHA-256 digest in 0x80000-byte (524,288) chunks, uploads
	 * each chunk, then asks the server to join the collected content tokens into one file, passing
	 * the digest of the whole content. A 1,200,000-byte file gives chunks of 524,288, 524,288 and
	 * 151,424 bytes, so three tokens are sent in that order. Returns the item parsed from the
	 * create reply, or null on cancellation, chunk failure, create failure or exception.
	 */
	private ContentItem UploadFileToVault(ContentItem item, TransferCallback callback)
	{
		InputStream sourceStream = null;
		try 
		{
			Log.d("Jalrorio", "Vault: Starting upload of " + item.getUri());

			sourceStream = item.getNode().getInputStream(item, callback);
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			DigestInputStream digestInputStream = new DigestInputStream(sourceStream, messageDigest);
			ArrayList<String> listOfContentTokens = new ArrayList<String>(); 
			int total = 0;
			int numRead;
			while (true)
			{
				// A new buffer per chunk. The inner loop keeps reading until the buffer is full or
				// the stream ends, because one read can return fewer bytes than asked for.
				byte []buffer = new byte[0x80000];
				int bufferOffset = 0;
				while (bufferOffset < buffer.length)
				{
					numRead = digestInputStream.read(buffer, bufferOffset, buffer.length - bufferOffset);
					if (numRead < 0)
						break;
					bufferOffset += numRead;
					// Cancellation is checked after every read, so a large chunk can be abandoned
					// before it is uploaded.
					if (callback != null)
					{
						boolean bCancelled = callback.isCancelled();
						if (bCancelled == true)
						{
							digestInputStream.close();
							return null;
						}
					}
				}
				
				// Zero bytes means the previous chunk ended exactly at the end of the stream, or
				// the stream was empty, so nothing more is uploaded.
				if (bufferOffset < 1)
					break;
				
				if (bufferOffset != 0x80000)
				{
					// the last chunk is smaller so have to make a smaller copy of buffer
					byte b[] = new byte[bufferOffset];
					System.arraycopy(buffer, 0, b, 0, bufferOffset);
					buffer = b;
				}
				
				// Progress counts only accepted chunks, so after two full chunks
				// setBytesTransferred reports 1,048,576.
				String contentToken = UploadChunk(buffer, item.getMimeType());
				if (contentToken.length() > 0)
				{
					total += buffer.length;

					if (callback != null)
					{
						boolean bCancelled = callback.isCancelled();
						if (bCancelled)
						{
							digestInputStream.close();
							return null;
						}
						callback.setBytesTransferred(total);
					}
					listOfContentTokens.add(contentToken);
				}
				else
				{
					digestInputStream.close();
					return null;
				}
			}
			
			// The digest covers the whole content only once the stream has been read to the end,
			// which is why it is handed to CreateFile after the loop.
			digestInputStream.close();
			
			// Any token left from an earlier reuse check is dropped, since this item now gets
			// fresh content.
			item.clearVaultFileToken();
			String sVaultPath = vaultNetwork.GetVaultPath(item, REPOSITORY);
			
			String sNewPath = sVaultPath;
			
			String sResponse = vaultNetwork.CreateFile(listOfContentTokens, item, sNewPath, REPOSITORY, messageDigest);
			if (sResponse.length() == 0)
			{
				int iResponceCode = vaultNetwork.getServerResposeCode();
				Log.d("Jalrorio", "Create vault file failed: iResponceCode = " + String.valueOf(iResponceCode));

				// Response code mapping: 413 marks the node out of space and sets a fixed message.
				// 403, 409 and 410 give a message with the title and the server's text, but only
				// when the server sent some text. Any other code leaves m_sTransferErr empty, so
				// saveItem reports a generic failure.
				synchronized (this)
				{
					if (iResponceCode == 413)
					{
						setOutOfSpace(true);
						m_sTransferErr = mContext.getString(R.string.error_out_of_space); 
					}
					else if ((iResponceCode == 403 ||
							iResponceCode == 409 ||
							iResponceCode == 410) && vaultNetwork.getServerResponseMsg().length() > 0)
					{
						String sFmt = getContext().getString(R.string.transfer_error);
						m_sTransferErr = String.format(sFmt, item.getTitle(), vaultNetwork.getServerResponseMsg());
					}
				}
				
				return null;
			}

			// The concrete item class picks the parser; an item of any other class gives null.
			ContentItem i = null;

			if (item instanceof SongItem)
			{
				i = ParseMusicDataUpload(sResponse);
			}
			else if (item instanceof VideoItem)
			{
				i = ParseVideoDataUpload(sResponse, item);
			}
			else if (item instanceof PhotoItem)
			{
				i = ParsePhotoDataUpload(sResponse, item);
			}		
			else if (item instanceof DocumentItem)
			{
				i = ParseDocumentDataUpload(sResponse);
			}

			return i;
		} 
		catch (Exception e) 
		{
			// The source stream is closed here; on the normal paths the digest stream wrapping it
			// was already closed.
			e.printStackTrace();
			itemFailedToAdd(item);
			if (sourceStream != null)
			{
				try
				{
					sourceStream.close();
				}
				catch (IOException ex)
				{
				}
			}
			return null;
		} 		
	}
	
	public String GetCookie()
	{
		return vaultNetwork.GetCookie();
	}
	
	/**
	 * Checks for the repository and creates it when it is absent; false only when creation fails.
	 */
	private boolean MakeSureRepositoryExists(String sRepository)
	{
		restoreConnection();
		
		if (vaultNetwork.RepositoryExists(sRepository) == false)
		{
			if (vaultNetwork.CreateRepository(sRepository) == false)
			{
				return false;
			}			
		}
		return true;
	}
	
	@Override
	public Uri getMusicContentUri() { return CONTENT_URI.MUSIC; }
	
	@Override
	public Uri getPhotoContentUri() { return CONTENT_URI.PHOTOS; }
	
	@Override
	public Uri getVideoContentUri() { return CONTENT_URI.VIDEOS; }

	/**
	 * Creates the list lazily, starts a background load and returns the still-empty list at once;
	 * callers see it fill as LoadMediaTask parses pages and sends update messages. The list is set
	 * back to null only when the task cannot be started, so the next call tries again. Returns
	 * null while logged out; on an existing list, a call only renews the cookie.
	 */
	@Override
	public ContentList getMusicList()
	{
		if (isLoggedIn() == false)
			return null;

		if (musicList == null)
		{
			musicList = new ContentList(this);
			
			if (LoadMedia(ContentType.Music) == false)
			{
				musicList = null;
			}
		}
		else
		{
			restoreConnection();
		}
		
		return musicList;
	}

	/**
	 * Same lazy pattern as getMusicList, for photos.
	 */
	@Override
	public ContentList getPhotoList()
	{
		if (isLoggedIn() == false)
			return null;
		
		if (photoList == null)
		{
			photoList = new ContentList(this);

			if (LoadMedia(ContentType.Photo) ==  false)
			{
				photoList = null;
			}			
		}
		else
		{
			restoreConnection();
		}
		
		return photoList;
	}

	/**
	 * Same lazy pattern as getMusicList, for videos.
	 */
	@Override
	public ContentList getVideoList()
	{
		if (isLoggedIn() == false)
			return null;
		
		if (videoList == null)
		{
			videoList = new ContentList(this);
			
			if (LoadMedia(ContentType.Video) == false)
			{
				videoList = null;
			}
		}
		else
		{
			restoreConnection();
		}
		
		return videoList;
	}

	/**
	 * Same lazy pattern as getMusicList, for documents.
	 */
	@Override
	public ContentList getDocumentList()
	{
		if (isLoggedIn() == false)
			return null;
		
		if (documentList == null)
		{
			documentList = new ContentList(this);
			
			if (LoadMedia(ContentType.Document) == false)
			{
				documentList = null;
			}
		}
		else
		{
			restoreConnection();
		}

		return documentList;
	}

	/**
	 * Starts an asynchronous load and marks the type as loading. The loading flag is cleared later
	 * by the main playlist load, or by LoadMediaTask itself for documents. If the task cannot be
	 * started, observers get LoadFailed and false is returned.
	 */
	private boolean LoadMedia(ContentType contentType)
	{
		try
		{
			loadMedia = new LoadMediaTask();
			loadMedia.execute(contentType, this);
			Log.d("Jalrorio", "Vault: LoadMedia for " + contentType.toString());
			setMediaLoading(contentType, true, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("Jalrorio", "Vault: LoadMedia exception"); 
			setMediaLoading(contentType, false, false);
			setChanged();
			notifyObservers(new NodeMessage(NodeMessageType.LoadFailed, this, true));
			return false;
		}
		
		return true;
	}

	private String ParseMusicData(String sBody)
	{
		String sNext = "";
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			
			NodeList linkList = root.getElementsByTagName("link");
			if (linkList.getLength() > 0)
			{
				Node nodeFirstLink = linkList.item(0);
				Element elemFirstLink = (Element)nodeFirstLink;
				String sAttrName = elemFirstLink.getAttribute("rel");
				if (sAttrName.compareToIgnoreCase("next") == 0)
				{
					// get the textual content of this link and return it
					sNext = nodeFirstLink.getTextContent();
				}
			}
			
			NodeList fileList = root.getElementsByTagName("file");
			for (int i = 0; i < fileList.getLength(); i++)
			{
				Node node = fileList.item(i);
				String sNodeName = node.getNodeName();
				if (sNodeName.compareToIgnoreCase("file") == 0)
				{
					SongItem item = (SongItem)ParseSingleMusicItem(fileList.item(i));
					// Locked because the list was already handed to callers by getMusicList while
					// this load runs on another thread.
					synchronized (musicList)
					{
						musicList.add(item);				
					}

				}				
			}

		}
		catch (ParserConfigurationException e)
		{
			sNext = "";
		}
		catch (SAXException e)
		{
			sNext = "";
		}
		catch (IOException e)
		{
			sNext = "";
		}

		return sNext;
	}

	/**
	 * Same paging scheme as ParseMusicData. ParseSingleVideoItem adds each video to videoList
	 * itself, and a video without an mp4 alternate is left out because that method returns before
	 * adding.
	 */
	private String ParseVideoData(String sBody)
	{
		String sNext = "";
		
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();

			NodeList linkList = root.getElementsByTagName("link");
			if (linkList.getLength() > 0)
			{
				Node nodeFirstLink = linkList.item(0);
				Element elemFirstLink = (Element)nodeFirstLink;
				String sAttrName = elemFirstLink.getAttribute("rel");
				if (sAttrName.compareToIgnoreCase("next") == 0)
				{
					// get the textual content of this link and return it
					sNext = nodeFirstLink.getTextContent();
				}
			}
			
			NodeList fileList = root.getElementsByTagName("file");

			for (int i = 0; i < fileList.getLength(); i++)
			{
				Node node = fileList.item(i);
				String sNodeName = node.getNodeName();
				if (sNodeName.compareTo("file") == 0)
				{
					ParseSingleVideoItem(node, true);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			sNext = "";
		}
		catch (SAXException e)
		{
			sNext = "";
		}
		catch (IOException e)
		{
			sNext = "";
		}

		return sNext;
	}

	private ContentItem ParseSinglePhotoItem(Node node)
	{
		String sURL = "";
		String sTitle = "";
		String sMimeType = "";

		String sHeight = "";
		String sWidth = "";
		String sFSize = "";
		String sTimestamp = "";
		String sToken = "";

		boolean bProtected = false;
		
		ArrayList<AlternateContent> alternateContent = new ArrayList<AlternateContent>(); 
		
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			Node child = children.item(j);
			Element elemChild = (Element)child;
			String sChildName = child.getNodeName();
			
			if (sChildName.compareTo("link") == 0)
			{
				String sAttrName = elemChild.getAttribute("rel");
				
				if (sAttrName.compareTo("content") == 0)
				{
					sURL = child.getTextContent();
				}
				else if (sAttrName.compareTo("content.alternate") == 0)
				{
					// Only JPEG alternates are kept; they are the candidates for the thumbnail and
					// for the screen-sized display copy.
					String sLinkMimeType = elemChild.getAttribute("a:mimeType");
					if (sLinkMimeType.compareToIgnoreCase("image/jpeg") == 0)
					{
						alternateContent.add(new AlternateContent(elemChild.getAttribute("a:width"), 
								elemChild.getAttribute("a:height"), 
								child.getTextContent(),
								elemChild.getAttribute("a:mimeType"),
								elemChild.getAttribute("a:size")));
					}					
				}
			}
			else if (sChildName.compareToIgnoreCase("systemAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareToIgnoreCase("Mime-Type") == 0)
				{
					sMimeType = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Title") == 0)
				{
					sTitle = child.getTextContent();
				}
			}
			else if (sChildName.compareToIgnoreCase("fileAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareToIgnoreCase("Height") == 0)
				{
					sHeight = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Width") == 0)
				{
					sWidth = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("ContentPermissions") == 0)
				{
					// if it is not SHARE, then it can never be shared out
					if (elemChild.getTextContent().compareToIgnoreCase("SHARE") != 0)
					{
						bProtected = true;
					}
				}
			}
			else if (sChildName.compareTo("size") == 0)
			{
				sFSize = child.getTextContent();
			}
			else if (sChildName.compareTo("versionCreated") == 0)
			{
				sTimestamp = child.getTextContent();
			}	
			else if (sChildName.compareTo("contentToken") == 0)
			{
				sToken = child.getTextContent();
			}
		}
		
		PhotoItem item = new PhotoItem(this);
		item.description = sTitle;
		item.title = sTitle;
		item.bProtected = bProtected;
		try
		{
			item.fileSize = Integer.parseInt(sFSize);
		}
		catch (Exception e)
		{
			item.fileSize = 0;
		}
	
		item.mimeType = sMimeType;
		
		// The thumbnail is the JPEG alternate closest to the node's thumbnail size, or an empty
		// string when there is none.
		item.thumbnailUri = GetOptimalThumbnailURL(thumbWidth, thumbHeight, alternateContent);		

		// The original stays reachable as the max image URI, which getInputStream reads for
		// photos.
		item.setMaxImgUri(sURL);		
		item.title = sTitle;
		item.token = sToken;
		item.date = ParseDate(sTimestamp);
		
		// Exact, case-sensitive comparison: only these five MIME strings are playable, so an empty
		// or differently cased type is not.
		if (item.mimeType.compareTo("image/jpeg") == 0 ||
				item.mimeType.compareTo("image/gif") == 0 ||
				item.mimeType.compareTo("image/bmp") == 0 ||
				item.mimeType.compareTo("image/x-bmp") == 0 ||
				item.mimeType.compareTo("image/png") == 0)
		{
			item.setPlayable(true);
		}
		else
		{
			item.setPlayable(false);
		}
		
		try
		{
			item.width = Integer.parseInt(sWidth);
		}
		catch (Exception e)
		{
			item.width = -1;
		}
	
		try
		{
			item.height = Integer.parseInt(sHeight);
		}
		catch (Exception e)
		{
			item.height = -1;
		}
		
		// Without a Title attribute, the title comes from the file name in the URL-decoded content
		// link.
		if (item.title.length() == 0)
		{
			item.title = PathUtils.GetFileTitle(URLDecoder.decode(sURL));
		}

		DisplayMetrics metrics = Helper.GetDisplayMetrics();
		
		// The original is used when either dimension fits the screen, so a 4000x3000 photo is
		// swapped only on a screen narrower than 4000 and lower than 3000. Missing dimensions are
		// -1 and so always select the original.
		if (item.width <= metrics.widthPixels || item.height <= metrics.heightPixels)
		{
			item.setUri(sURL);
		}
		else
		{
			// look for optimal thumbnail url to use
			String optimalURI = GetOptimalThumbnailURL(metrics.widthPixels, metrics.heightPixels, alternateContent);
			if (optimalURI.length() > 0)
			{
				item.setUri(optimalURI);
			}
			else
			{
				item.setUri(sURL);
			}
		}

		return item;
	}
	
	private ContentItem ParseSingleDocumentItem(Node node)
	{
		String sURL = "";
		String sDocName = "";
		String sFSize = "";
		String sMimeType = "";
		String sDocType = "";
		String sTimestamp = "";
		String sToken = "";
		
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			Node child = children.item(j);
			Element elemChild = (Element)child;
			String sChildName = child.getNodeName();
			
			if (sChildName.compareTo("link") == 0)
			{
				String sAttrName = elemChild.getAttribute("rel");
				
				if (sAttrName.compareTo("content") == 0)
				{
					sURL = child.getTextContent();
				}				
			}
			else if (sChildName.compareToIgnoreCase("name") == 0)
			{
				sDocName = child.getTextContent();
			}
			else if (sChildName.compareTo("size") == 0)
			{
				sFSize = child.getTextContent();
			}
			else if (sChildName.compareTo("versionCreated") == 0)
			{
				sTimestamp = child.getTextContent();
			}
			else if (sChildName.compareTo("extension") == 0)
			{
				sDocType = child.getTextContent();
			}
			else if (sChildName.compareTo("contentToken") == 0)
			{
				sToken = child.getTextContent();
			}

		}
		
		DocumentItem item = new DocumentItem(this);
		item.setTitle(sDocName);
		
		try
		{
			item.fileSize = Integer.parseInt(sFSize);
		}
		catch (Exception e)
		{
			item.fileSize = 0;
		}
	
		item.mimeType = sMimeType;
		item.docType = sDocType;

		item.setUri(sURL);		
		item.date = ParseDate(sTimestamp);
		item.token = sToken;
		
		if (item.title.length() == 0)
		{
			item.title = PathUtils.GetFileTitle(URLDecoder.decode(sURL));
		}
		
		return item;
	}
	
	private ContentItem ParseSingleMusicItem(Node node)
	{
		String sURL = "";
		
		String sAlbum = "";
		String sTitle = "";
		String sArtist = "";
		String sDuration = "";
		String sFSize = "";
		String sMimeType = "";
		String sYear = "";
		String sGenre = "";
		String sFName = "";
		String sStreamingSize = "";
		String sToken = "";
		boolean bProtected = false;
		
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			Node child = children.item(j);
			Element elemChild = (Element)child;
			String sChildName = child.getNodeName();

			if (sChildName.compareToIgnoreCase("link") == 0)
			{
				String sAttrName = elemChild.getAttribute("rel");
				if (sAttrName.compareToIgnoreCase("content") == 0)
				{
					sURL = child.getTextContent();
				}
				else if (sAttrName.compareToIgnoreCase("content.alternate") == 0)
				{
					// The alternate's size becomes streamingFileSize; its URL is not kept.
					sStreamingSize = elemChild.getAttribute("a:size");
				}
			}
			else if (sChildName.compareTo("file") == 0)
			{
				sURL = child.getTextContent();
			}
			else if (sChildName.compareToIgnoreCase("systemAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareToIgnoreCase("Title") == 0)
				{
					// grab the content
					sTitle = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Album") == 0)
				{
					sAlbum = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Mime-Type") == 0)
				{
					// mime-type
					sMimeType = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Year") == 0)
				{
					sYear = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Artist") == 0)
				{
					sArtist = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("Genre") == 0)
				{
					sGenre = child.getTextContent();
				}				
			}	
			else if (sChildName.compareToIgnoreCase("fileAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareToIgnoreCase("Duration") == 0)
				{
					sDuration = child.getTextContent();
				}
				if (elemChild.getAttribute("name").compareToIgnoreCase("ContentPermissions") == 0)
				{
					// if it is not SHARE, then it can never be shared out
					if (elemChild.getTextContent().compareToIgnoreCase("SHARE") != 0)
					{
						bProtected = true;
					}
				}
			}
			else if (sChildName.compareTo("size") == 0)
			{
				sFSize = child.getTextContent();
			}
			else if (sChildName.compareToIgnoreCase("name") == 0)
			{
				sFName = child.getTextContent();
			}
			else if (sChildName.compareTo("contentToken") == 0)
			{
				sToken = child.getTextContent();
			}
		}

		Log.d("Jalrorio", String.format("Vault: parseSingleMusicItem album = %s, artist = %s, title = %s", sAlbum, sArtist, sTitle));
		
		SongItem song = new SongItem(this);
		song.album = sAlbum;
		song.albumArtUri = "";
		song.artist = sArtist;
		song.composer = "";
		song.disc = 0;
		song.token = sToken;
		song.bProtected = bProtected;
		try
		{
			// Duration arrives in milliseconds; integer division gives whole seconds, so 215400
			// becomes 215. Non-numeric text gives 0.
			song.duration = (Integer.parseInt(sDuration) / 1000);
		}
		catch (Exception e)
		{
			song.duration = 0;
		}

		try
		{
			song.streamingFileSize = Integer.parseInt(sStreamingSize);
		}
		catch (Exception e)
		{
			song.streamingFileSize = 0;
		}

		try
		{
			song.fileSize = Integer.parseInt(sFSize);
		}
		catch (Exception e)
		{
			song.fileSize = 0;
		}
		
		song.mimeType = sMimeType;
		// Title order: the Title attribute, then the <name> element, then the file title from the
		// decoded content link.
		if (sTitle.length() == 0)
		{
			song.title = sFName;
		}
		else
		{
			song.title = sTitle;
		}
		song.track = 0;

		song.setUri(sURL);
		// Fixed MP3 format segment; QueryStreamingUri builds the same form when a token is already
		// known.
		song.streamingUri = vaultNetwork.m_sStreamingURL + sToken + "/MP3" + "?NWB=" + vaultNetwork.m_sSessionToken;
		song.genre = sGenre;
		// Songs are marked playable whatever their MIME type, unlike photos and videos.
		song.playable = true;
		try
		{
			song.year = Integer.parseInt(sYear);
		}
		catch (Exception e)
		{
			song.year = 0;
		}
		
		if (song.title.length() == 0)
		{
			song.title = PathUtils.GetFileTitle(URLDecoder.decode(sURL));
		}
		
		return song;
	}

	private ContentItem ParseSingleVideoItem(Node node, boolean bAddToList)
	{
		String sTitle = "";
		String sDuration = "";
		String sMimeType = "";
		String sTimeStamp = "";
		String sFName = "";
		String sToken = "";
		boolean bProtected = false;

		ArrayList<AlternateContent> alternateContent = new ArrayList<AlternateContent>(); 
		
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			Node child = children.item(j);
			Element elemChild = (Element)child;
			String sChildName = child.getNodeName();

			if (sChildName.compareTo("link") == 0)
			{
				String sAttrName = elemChild.getAttribute("rel");
				
				if (sAttrName.compareToIgnoreCase("content.alternate") == 0)
				{
					alternateContent.add(new AlternateContent(elemChild.getAttribute("a:width"), 
							elemChild.getAttribute("a:height"), 
							child.getTextContent(),
							elemChild.getAttribute("a:mimeType"),
							elemChild.getAttribute("a:size")));
			
				}
			}
			else if (sChildName.compareToIgnoreCase("name") == 0)
			{
				sFName = child.getTextContent();
			}
			else if (sChildName.compareToIgnoreCase("systemAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareToIgnoreCase("Title") == 0)
				{
					// grab the content
					sTitle = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareTo("Mime-Type") == 0)
				{
					// mime-type
					sMimeType = child.getTextContent();
				}
			}	
			else if (sChildName.compareToIgnoreCase("fileAttribute") == 0)
			{
				if (elemChild.getAttribute("name").compareTo("Duration") == 0)
				{
					sDuration = child.getTextContent();
				}
				else if (elemChild.getAttribute("name").compareToIgnoreCase("ContentPermissions") == 0)
				{
					// if it is not SHARE, then it can never be shared out
					if (elemChild.getTextContent().compareToIgnoreCase("SHARE") != 0)
					{
						bProtected = true;
					}
				}				
			}
			else if (sChildName.compareTo("versionCreated") == 0)
			{
				sTimeStamp = child.getTextContent();
			}
			else if (sChildName.compareTo("contentToken") == 0)
			{
				sToken = child.getTextContent();
			}
		}
		
		VideoItem video = new VideoItem(this);
		video.album = "";
		video.artist = "";
		video.category = "";
		video.mimeType = sMimeType;
		video.description = "";
		video.resolution = "";
		video.token = sToken;

		if (SetURLAndSize(alternateContent, video) == false)
		{
			return null;
		}
		
		// Streaming uses a fixed transcoding profile name after the token, with the session token
		// as the query value.
		video.streamingUri = vaultNetwork.m_sStreamingURL + sToken + "/" + "MPEG4w480f20h360AAC" + "?NWB=" + vaultNetwork.m_sSessionToken;

		// The thumbnail is chosen for a fixed 128x128 target, not the node's thumbnail size.
		video.thumbnailUri = GetOptimalThumbnailURL(128, 128, alternateContent);
		
		video.bProtected = bProtected;

		if (sTitle.length() > 0)
		{
			video.title = sTitle;
		}
		else
		{
			video.title = PathUtils.GetFileTitle(sFName);
		}
		video.date = ParseDate(sTimeStamp);

		try
		{
			video.duration = Integer.parseInt(sDuration) / 1000;
		}
		catch (Exception e)
		{
			video.duration = 0;
		}
		// Playable only when the chosen mp4 alternate reported a positive size.
		video.playable = video.streamingFileSize > 0;

		if (bAddToList)
		{
			// Locked since the list may already be in callers' hands while the load runs.
			synchronized (videoList)
			{
				videoList.add(video);				
			}
		}
		return video;
	}

	/**
	 * Picks a JPEG alternate near the requested size. One matching the requested width or height
	 * exactly is returned at once. Otherwise the widest alternate inside the window wins (more
	 * than half and at most one and a half times the request, each bound passing on either
	 * dimension), and failing that the narrowest one larger than the window in both dimensions.
	 * For 128x128 the window is 64..192: of 100x75, 160x120 and 640x480, 160x120 is returned. No
	 * JPEG entries give an empty string.
	 */
	private String GetOptimalThumbnailURL(int requestedWidth, int requestedHeight, ArrayList<AlternateContent> alternateContent)
	{
		String sURL = "";
		
		// Integer arithmetic: for 1280x800 the bounds are 1920x1200 above and 640x400 below.
		int maxTargetWidth = requestedWidth + requestedWidth / 2;
		int maxTargetHeight = requestedHeight + requestedHeight / 2;
		
		int minTargetWidth = requestedWidth / 2;
		int minTargetHeight = requestedHeight / 2;
		
		AlternateContent cSmallestTooBig = null;
		AlternateContent cCurrentCandidate = null;
		
		for (int i = 0; i < alternateContent.size(); i++)
		{
			AlternateContent c = alternateContent.get(i);
			
			if (c.sMimeType.compareTo("image/jpeg") == 0)
			{
				// if it is exact, then take it
				if (c.nWidth == requestedWidth || c.nHeight == requestedHeight)
				{
					return alternateContent.get(i).sUrl;
				}
				
				// if it falls in our search criteria
				if ((c.nWidth > minTargetWidth || c.nHeight > minTargetHeight) &&
						(c.nWidth <= maxTargetWidth || c.nHeight <= maxTargetHeight))
				{
					if (cCurrentCandidate == null)
					{
						cCurrentCandidate = c;
					}
					else
					{
						// if the width is bigger, then use it
						if (c.nWidth > cCurrentCandidate.nWidth)
						{
							cCurrentCandidate = c;
						}
					}					
				}
				else if (c.nWidth > maxTargetWidth && c.nHeight > maxTargetHeight)
				{
					// keep the narrowest one that is too big
					if (cSmallestTooBig == null)
					{
						cSmallestTooBig = c;
					}
					else if (c.nWidth < cSmallestTooBig.nWidth)
					{
						cSmallestTooBig = c;
					}
				}
			}
		}

		// An in-window candidate beats an oversized one, and an oversized one is preferred to
		// none.
		if (cCurrentCandidate == null)
		{
			cCurrentCandidate = cSmallestTooBig;
		}
		
		if (cCurrentCandidate != null)
		{
			sURL = cCurrentCandidate.sUrl;
		}
		
		return sURL; 
	}
	
	/**
	 * Picks the mp4 alternate to play and download: a later entry replaces the current pick when
	 * it is wider or taller, so with 640x360 followed by 480x640 the second wins because it is
	 * taller. The pick supplies the main and streaming URI and the file size, and the extension
	 * becomes mp4. Returns false when there is no video/mp4 entry.
	 */
	private boolean SetURLAndSize(ArrayList<AlternateContent> alternateContent, VideoItem item)
	{
		int i;
		AlternateContent cTmp = null;
		for (i = 0; i < alternateContent.size(); i++)
		{
			AlternateContent c = alternateContent.get(i);
			if (c.sMimeType.compareTo("video/mp4") == 0)
			{
				if (cTmp == null || c.nWidth > cTmp.nWidth || c.nHeight > cTmp.nHeight)
				{
					cTmp = c;
				}
			}
		}

		if (cTmp != null)
		{
			item.setStreamingUri(cTmp.sUrl);
			item.setStreamingFileSize(cTmp.nFileSize);
			item.setUri(cTmp.sUrl);
			item.fileSize = cTmp.nFileSize;
		}
		else
		{
			return false;
		}
			
		item.setExtension("mp4");
		return true;
	}
	
	/**
	 * Same paging scheme as ParseMusicData, for photos. Here any exception, including one while
	 * parsing a single item, aborts the page and returns an empty string, ending the load with the
	 * items added so far.
	 */
	private String ParsePhotoData(String sBody)
	{
		String nextURL = "";

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();

			NodeList fileList = root.getElementsByTagName("file");
			NodeList linkList = root.getElementsByTagName("link");

			if (linkList.getLength() > 0)
			{
				Node node = linkList.item(0);
				Element elemChild = (Element)node;
				String sAttrName = elemChild.getAttribute("rel");
				if (sAttrName.compareToIgnoreCase("next") == 0)
				{
					// get the textual content of this link and return it
					nextURL = node.getTextContent();
				}
			}			
			
			for (int i = 0; i < fileList.getLength(); i++)
			{
				Node node = fileList.item(i);
				String sNodeName = node.getNodeName();
				if (sNodeName.compareTo("file") == 0)
				{
					ContentItem item = ParseSinglePhotoItem(node);
					
					if (item == null)
					{
						return "";
					}
					
					synchronized (photoList)
					{
						photoList.add(item);						
					}
				}
			}
		} 
		catch (ParserConfigurationException parseEx) 
		{
			parseEx.printStackTrace();
			return "";
		}
		catch (SAXException saxEx)
		{
			saxEx.printStackTrace();
			return "";			
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
			return "";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "";			
		}

		return nextURL;
	}
	
	/**
	 * Document counterpart of ParsePhotoData. Only parser, SAX and I/O errors are caught here;
	 * other exceptions reach LoadMediaTask, which ends the load.
	 */
	private String ParseDocumentData(String sBody)
	{
		String sNext = "";
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			
			
			NodeList fileList = root.getElementsByTagName("file");
			NodeList linkList = root.getElementsByTagName("link");

			if (linkList.getLength() > 0)
			{
				Node node = linkList.item(0);
				Element elemChild = (Element)node;
				String sAttrName = elemChild.getAttribute("rel");
				if (sAttrName.compareToIgnoreCase("next") == 0)
				{
					// get the textual content of this link and return it
					sNext = node.getTextContent();
				}
			}			
			
			for (int i = 0; i < fileList.getLength(); i++)
			{
				Node node = fileList.item(i);
				String sNodeName = node.getNodeName();
				if (sNodeName.compareTo("file") == 0)
				{					
					ContentItem item = ParseSingleDocumentItem(node);

					if (item == null)
					{
						return "";
					}
					
					synchronized(documentList)
					{
						documentList.add(item);
					}
				}
			}
		} 
		catch (ParserConfigurationException parseEx) 
		{
			sNext = "";
		}
		catch (SAXException saxEx)
		{
			sNext = "";			
		}
		catch (IOException ioEx)
		{
			sNext = "";		
		}
		return sNext;
	}
	
	private ContentItem ParseMusicDataUpload(String sBody)
	{
		Log.d("Jalrorio", "Vault: ParseMusciDataUpload of\n" + sBody);

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		SongItem song = null;
		
		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			Node nodeFileRoot = GetNode(root, "file");
			
			if (nodeFileRoot != null)
			{
				song = (SongItem)ParseSingleMusicItem(nodeFileRoot);
			}

		} 
		catch (ParserConfigurationException e)
		{
		}
		catch (SAXException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		
		return song;
	}

	/**
	 * Returns root itself when it has the requested name, otherwise the first descendant element
	 * with that name in document order, or null. Several matches are only logged, and the first is
	 * used.
	 */
	private Node GetNode(Element root, String sNodeName)
	{
		if (root.getNodeName().compareTo(sNodeName) == 0)
		{
			// root is the requested node, no need to search
			return root;
		}
		
		NodeList fileList = root.getElementsByTagName(sNodeName);
		if (fileList.getLength() < 1)
		{
			return null;
		}

		if (fileList.getLength() > 1)
		{
			Log.d("Jalrorio", "Vault: GetPathFromXML: Length of fileList greater than 1");					
		}

		return fileList.item(0);		
	}

	private String GetPathFromXML(String sXML)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			InputStream is = new ByteArrayInputStream(sXML.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			Node nodeFileRoot = GetNode(root, "file");

			if (nodeFileRoot != null)
			{
				// get those links
				Element elemChild = (Element)nodeFileRoot;
				NodeList linkList = elemChild.getElementsByTagName("link");
				for (int j = 0; j < linkList.getLength(); j++)
				{
					Element elemLink = (Element)linkList.item(j);
					String sAttrName = elemLink.getAttribute("rel");
					if (sAttrName.compareTo("content") == 0)
					{
						String sUri = elemLink.getTextContent();
						int iOffest = sUri.indexOf("path=");
						if (iOffest > -1)
						{
							return sUri.substring(iOffest + 5, sUri.length());
						}
					}
				}
			}

		} 
		catch (ParserConfigurationException e)
		{
			return "";
		}
		catch (SAXException e) 
		{
			return "";
		} 
		catch (IOException e) 
		{
			return "";
		}

		return "";
	}
	
	private String GetLinkFromXML(String sXML)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try 
		{
			InputStream is = new ByteArrayInputStream(sXML.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			Node nodeFileRoot = GetNode(root, "file");

			if (nodeFileRoot != null)
			{
				// get those links
				Element elemChild = (Element)nodeFileRoot;
				NodeList linkList = elemChild.getElementsByTagName("link");
				for (int j = 0; j < linkList.getLength(); j++)
				{
					Element elemLink = (Element)linkList.item(j);
					String sAttrName = elemLink.getAttribute("rel");
					if (sAttrName.compareTo("content") == 0)
					{
						return elemLink.getTextContent();
					}
				}
			}

		} 
		catch (ParserConfigurationException e)
		{
			return "";
		}
		catch (SAXException e) 
		{
			return "";
		} 
		catch (IOException e) 
		{
			return "";
		}

		return "";
	}
	
	/**
	 * Turns a file-creation reply into a VideoItem by querying the new file's details. If that
	 * query fails, the source item is copied with the new content link and an empty streaming URI;
	 * on success the source's thumbnail is carried over. Returns null when the reply has no path.
	 */
	private ContentItem ParseVideoDataUpload(String sBody, ContentItem oldItem)
	{
		
		String sPath = GetPathFromXML(sBody);
		if (sPath.length() > 0)
		{
			ContentItem tmpItem = QueryFileDetails(sPath, ContentType.Video);
			if (tmpItem == null)
			{
				Log.d("Jalrorio", "Vault: ParseVideoDataUploaded: failed to get item information, copying the source data");

				sPath = GetLinkFromXML(sBody);
				tmpItem = ContentItem.createSimilar(oldItem, this, sPath, -1);
				tmpItem.streamingUri = "";				
			}
			else
			{
				tmpItem.setThumbnailUri(oldItem.getThumbnailUri());
			}
			return tmpItem;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Asks the server whether content with this file's SHA-256 checksum already exists. A match
	 * whose checksum equals the local one and has a token, or an accepted content challenge,
	 * stores token and checksum on the item and returns true, which lets saveItem call
	 * CreateSymlink. A stored token from an earlier call answers without a network request.
	 */
	public boolean CheckVaultStatus(ContentItem item)
	{
		if (item.getVaultFileToken() != null)
		{
			return item.getVaultFileToken().sToken.length() > 0; 
		}
		else
		{
			item.setVaultFileToken();
		}

		String sLocalSig = Helper.sha256File(item);
		{
			String sRequest = "checksum=";
			sRequest += sLocalSig;

			// A single checksum parameter; the batch overload sends several in one query.
			String sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/content/query";
			String sResult = vaultNetwork.HTTPPost(sQueryURL, sRequest);
			if (sResult.length() == 0)
			{
				return false;
			}

			String sMessage[] = sResult.split("\n\n");
			String sHeader = sMessage[0];
			if (ParseHeader(sHeader) == false)
			{
				return false;
			}

			// parse XML here
			String sBody = sMessage[1];

			if (sBody.length() == 0)
			{
				return false;
			}

			Log.d("Jalrorio", "Vault: Content query respone:\n" + sBody);
			
			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document dom = dBuilder.parse(is);
				Element root = dom.getDocumentElement();
				
				Node nodeChild = GetNode(root, "content");
				if (nodeChild != null)
				{
					// get the hash here
					Element elemChild = (Element)nodeChild;
					Node node = GetNode(elemChild, "checksum");
					String sChecksum = node.getTextContent();
					node = GetNode(elemChild, "contentToken");
					
					String sToken = node.getTextContent();

					// Both must hold: the server's checksum equals the local one exactly,
					// including letter case, and a token is present.
					if (sChecksum.compareTo(sLocalSig) == 0 && sToken.length() > 0)
					{
						item.setVaultFileToken(sToken, sChecksum);
						return true;
					}
				}

				// A challenge names a byte range and a token; only when AnswerContentChallenge
				// accepts it are the challenge's checksum and token stored.
				nodeChild = GetNode(root, "contentChallenge");
				if (nodeChild != null)
				{
					Element elemChild = (Element)nodeChild;
					String sChecksum = elemChild.getAttribute("checksum");
					String sOffset = elemChild.getAttribute("offset");
					String sLen = elemChild.getAttribute("length");
					String sToken = elemChild.getAttribute("token");
					
					if (AnswerContentChallenge(item, sToken, new Long(sOffset), new Long(sLen)))
					{
						item.setVaultFileToken(sToken, sChecksum);
						return	true;
					}
				}
				
			} 
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}			
		}
		
		return false;
	}

	/**
	 * Batch form used for backup planning. One query carries every item's checksum, joined as
	 * checksum=a&checksum=b, and items whose checksum comes back in a <content> element count as
	 * already stored. Every other item is appended to the backup queue and its size added to
	 * lSize. An empty list returns true without a request; a failed request or a bad header
	 * returns false and queues nothing.
	 */
	private boolean CheckVaultStatus (ArrayList<ContentItem> itemList, BackupStruct backup)
	{
		if (itemList.size() <= 0)
		{
			return true;
		}

		ArrayList<String> lstSig = new ArrayList<String>();
		ArrayList<Boolean> lstFound = new ArrayList<Boolean>();

		String sRequest = new String("");
		// The separator goes before every item but the first.
		boolean bNonFirstItem = false;
		for (ContentItem item : itemList)
		{
			String sLocalSig = Helper.sha256File(item);
			lstSig.add(sLocalSig);
			lstFound.add(new Boolean(false));

			if (bNonFirstItem)
			{
				sRequest += "&";
			}
			else
			{
				bNonFirstItem = true;
			}
			sRequest += "checksum=";
			sRequest += sLocalSig;
		}

		String sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/content/query";

		String sResult = vaultNetwork.HTTPPost(sQueryURL, sRequest);
		if (sResult.length() == 0)
		{
			return false;
		}

		Log.d("Jalrorio", "Vault: Content query for file " + itemList.get(0).getUri());
		Log.d("Jalrorio", "Content query url: " + sQueryURL);
		Log.d("Jalrorio", "Content query request: " + sRequest);
		Log.d("Jalrorio", "Content query result: " + sResult);

		String sMessage[] = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if (ParseHeader(sHeader) == false)
		{
			return false;
		}

		// parse XML here
		String sBody = sMessage[1];

		if (sBody.length() == 0)
		{
			return false;
		}

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();

			// Only direct children of the root are examined, in document order.
			Node nodeChild = root.getFirstChild();
			while (nodeChild != null)
			{
				Element elemChild = (Element)nodeChild;
				String sTag = elemChild.getTagName();
				if (sTag.compareToIgnoreCase("content") == 0)
				{
					Node node = GetNode(elemChild, "checksum");
					String sChecksum = node.getTextContent();
					// The checksum string leads back to the position in itemList, which lstSig and
					// lstFound share.
					int iIdx = lstSig.indexOf(sChecksum);
					lstFound.set(iIdx, new Boolean(true));
				}
				else if (sTag.compareToIgnoreCase("contentChallenge") == 0)
				{
					String sChecksum = elemChild.getAttribute("checksum");
					String sOffset = elemChild.getAttribute("offset");
					String sLen = elemChild.getAttribute("length");
					String sToken = elemChild.getAttribute("token");
					int iIdx = lstSig.indexOf(sChecksum);
					ContentItem item = itemList.get(iIdx);
					
					if (AnswerContentChallenge(item, sToken, new Long(sOffset), new Long(sLen)))
					{
						Log.d("Jalrorio", "Vault: Should create symlinc for file " + item.getUri());
						item.setVaultFileToken(sToken, sChecksum);
					}
				}
				
				nodeChild = nodeChild.getNextSibling();
			}
			
		} 
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}			

		for (int i = 0; i < lstFound.size(); i++)
		{
			if (lstFound.get(i) == false)
			{
				ContentItem item = itemList.get(i);
				backup.backupQueue.add(new BackupEntity(item));
				backup.lSize += item.getFileSize();
			}
		}

		return true;
	}
	
	private boolean AnswerContentChallenge(ContentItem item, String sToken, Long lOffset, Long lLen)
	{
		return false;
	}
	
	/**
	 * Fetches one file's metadata by repository path, inserted into the query as given, and parses
	 * it by content type. It makes at most two attempts, waiting 0 ms before the first and 1000 ms
	 * before the second. A bad header, an empty body, a parse error, or a photo without thumbnail
	 * or video without streaming URI leads to the second attempt, while an empty reply returns
	 * null at once.
	 */
	private ContentItem QueryFileDetails(String sPath, ContentType iContentType)
	{
		String sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/repository/" + REPOSITORY + "/file" + "?path=" + sPath;
		ContentItem item = null;
		for (int i = 0; item == null && i < 2; i++)
		{
			Log.d("Jalrorio", "Vault: QueryFileDetails: attempt " + String.valueOf(i));
			Helper.sleepThread(i * 1000);

		    String sResult = vaultNetwork.HTTPGet(sQueryURL);
		    if (sResult.length() == 0)
		    {
		    	Log.d("Jalrorio", "QueryFileDetails failed: query " + sQueryURL);
		    	return null;
		    }
		    String sMessage[] = sResult.split("\n\n");
		    String sHeader = sMessage[0];
		    if (ParseHeader(sHeader) == false)
		    {
		    	continue;
		    }
        
			// parse XML here
			String sBody = sMessage[1];
        
			if (sBody.length() == 0)
			{
			    continue;
			}
        
			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document dom = dBuilder.parse(is);
				Element root = dom.getDocumentElement();
				Node node = GetNode(root, "file");
        
			    switch (iContentType)
			    {
			    // A photo is accepted only with a thumbnail URI, which needs at least one JPEG
			    // alternate.
			    case Photo:
			        item = ParseSinglePhotoItem(node);
			        if (item == null || item.getThumbnailUri().length() <= 0)
			        {
			            item = null;
			        }
			        break;
        
			    case Music:
			        item = ParseSingleMusicItem(node);
			        break;
        
			    // A video needs a streaming URI; ParseSingleVideoItem returns null when there is
			    // no mp4 alternate.
			    case Video:
			    	item = ParseSingleVideoItem(node, false);
			        if (item == null || item.streamingUri.length() <= 0)
			        {
			            item = null;
			        }
			        break;
        
			    case Document:
			        item = ParseSingleDocumentItem(node);
			        break;
				}
			} 
			catch (ParserConfigurationException parseEx) 
			{
				parseEx.printStackTrace();
			}
			catch (SAXException saxEx)
			{
				saxEx.printStackTrace();
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
			}
		}
		Log.d("Jalrorio", "Vault: QueryFileDetails result = " + String.valueOf(item != null));
		return item;
	}
	
	/**
	 * Fills in the item's streaming URI. With a known token it is built locally (MP3 for music,
	 * the fixed MPEG-4 profile for every other type) and no request is made. Otherwise the text
	 * after path= in the item's URI, or the whole URI when there is none, is queried with
	 * QueryFileDetails, and the streaming URI, thumbnail and token are copied from the result.
	 * Returns false when the query fails or gives no streaming URI.
	 */
	@Override
	public Boolean QueryStreamingUri(ContentItem item)
	{
		// optimisation to create URI from token
		if (item.getToken().length() > 0)
		{
			Log.d("Jalrorio", "Vault: QueryStreamingUri building path from existing token");
		    if (item.getContentType() == ContentType.Music)
		    {
		    	item.streamingUri = vaultNetwork.m_sStreamingURL;
		    	item.streamingUri += item.getToken();
		    	item.streamingUri += "/MP3?NWB=" + vaultNetwork.m_sSessionToken;
		    }
		    else
		    {
		    	item.streamingUri = vaultNetwork.m_sStreamingURL;
		    	item.streamingUri += item.getToken();
		        item.streamingUri += "/MPEG4w480f20h360AAC?NWB=" + vaultNetwork.m_sSessionToken;
		    }
		    
		    return true;
		}
		
		String sUri = item.getUri();
		int iOffest = sUri.indexOf("path=");
		String sPath;
		if (iOffest > -1)
		{
			sPath = sUri.substring(iOffest + 5, sUri.length());
		}
		else
		{
			sPath = sUri;
		}
		ContentItem i = QueryFileDetails(sPath, item.getContentType());
		if (i == null || i.streamingUri.length() <= 0)
		{
			Log.d("Jalrorio", "Vault: QueryStreamingUri failed");
			return false;
		}
		item.streamingUri = i.streamingUri;
		item.setThumbnailUri(i.getThumbnailUri());
		item.setToken(i.getToken());
		
		Log.d("Jalrorio", "Vault: QueryStreamingUri uri=" + item.streamingUri);
		return true;
	}
	
	/**
	 * Turns a file-creation reply into a PhotoItem by querying the new file's details. When the
	 * path is missing or the query fails, a copy of the source item is built with the new content
	 * link, which also becomes its max image URI. Before that, a local gallery source without a
	 * thumbnail has it refreshed through GalleryNode.updateThumbnailUri.
	 */
	private ContentItem ParsePhotoDataUpload(String sBody, ContentItem oldItem)
	{
		Log.d("Jalrorio", "Vault: ParsePhotoDataUpload of " + oldItem.getUri());

		ContentItem i = null;
		String sPath = GetPathFromXML(sBody);
		if (sPath.length() > 0)
		{
			i = QueryFileDetails(sPath, ContentType.Photo);			
		}
		
		if (i == null)
		{
			Log.d("Jalrorio", "Vault: ParsePhotoDataUpload: failed to get details for path " + sPath);

			sPath = GetLinkFromXML(sBody);
			
			if (oldItem.getThumbnailUri().length() == 0)
			{
				if (oldItem.getNode().isLocalNode())
				{
					((GalleryNode)oldItem.getNode()).updateThumbnailUri((PhotoItem)oldItem);
				}
			}
			
			i = ContentItem.createSimilar(oldItem, this, sPath, -1);
			((PhotoItem)i).setMaxImgUri(sPath);
		}
		
		return i;
	}

	/**
	 * Document counterpart of ParseMusicDataUpload.
	 */
	private ContentItem ParseDocumentDataUpload(String sBody)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentItem document = null;
		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			Node nodeFileRoot = GetNode(root, "file");
			
			if (nodeFileRoot != null)
			{
				document = (DocumentItem)ParseSingleDocumentItem(nodeFileRoot);
			}

		} 
		catch (ParserConfigurationException e)
		{
		}
		catch (SAXException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		
		return document;
	}

	/**
	 * Parses a timestamp of the form yyyy-MM-dd'T'HH:mm:ss after cutting everything from the first
	 * '.', so fractional seconds are ignored. SimpleDateFormat without an explicit zone reads it
	 * in the device's default time zone. Returns null for an empty string or text that does not
	 * parse.
	 */
	private Date ParseDate(String sDate)
	{

		Date date = null;
		try
		{
			if (sDate.length() != 0)
			{

				int dotLoc = sDate.indexOf('.');
				String sDateNoMs;
				if (dotLoc != -1)
				{
					sDateNoMs = sDate.substring(0, dotLoc);
				}
				else
				{
					sDateNoMs = sDate;
				}
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				date = formatter.parse(sDateNoMs);
			}
		}
		catch (ParseException e)
		{
		}

		return date;
	}

	/**
	 * Accepts the reply when the second space-separated token of the status line starts with 20 or
	 * 10: HTTP/1.1 201 Created passes, HTTP/1.1 404 Not Found fails, and a status line without a
	 * space fails. As a side effect each Set-Cookie line stores the text between its first '=' and
	 * its first ';' (or line end) as the shared session token, so Set-Cookie: SID=abc; Path=/
	 * stores abc; with several such lines the last one wins.
	 */
	private boolean ParseHeader(String sHeader)
	{
		boolean ret = false;
		
		String[] aHeaderLines = sHeader.split("\n");
		String sHTTPStatus = aHeaderLines[0];
		
		String[] aStatusParts = sHTTPStatus.split(" ");
		String sStatusCode = aStatusParts.length > 1 ? aStatusParts[1] : "";
		if (sStatusCode.startsWith("20") || sStatusCode.startsWith("10"))
		{
			ret = true;
		}
		
		// for each line in our headers...
		for (int i = 0; i < aHeaderLines.length; i++)
		{
			String sLine = aHeaderLines[i];
			if (sLine.startsWith("Set-Cookie"))
			{
				int cookieStart = sLine.indexOf('=') + 1;
				int cookieEnd = sLine.indexOf(';');
				if (cookieEnd == -1)
				{
					cookieEnd = sLine.length();
				}
				String sCookie = sLine.substring(cookieStart, cookieEnd);
				VaultNetworkHelper.GetInstance().m_sSessionToken = sCookie;
			}
		}
		
		return ret;
	}

	@Override
	public ListOfPlaylists getMusicPlaylists() 
	{
		return musicPlaylists;
	}

	@Override
	public ListOfPlaylists getPhotoAlbums() 
	{
		return photoAlbums;
	}

	@Override
	public ListOfPlaylists getVideoPlaylists() 
	{
		return videoPlaylists;
	}

	/**
	 * Creates a playlist on the server and records the uid from the reply's first
	 * <playlistDefinition> (the root or a descendant) under the playlist name; later uploads and
	 * deletes address the playlist by that uid. Returns 0 on success and -1 when the header, body
	 * or XML is unusable or no <uid> is present.
	 */
	public int addPlaylist(String name, ContentType playlistType)
	{
		String sResult = vaultNetwork.createPlaylist (name, playlistType);

		String sMessage[] = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if (ParseHeader(sHeader) == false)
		{
			return -1;
		}

		// parse XML here
		String sBody = sMessage[1];

		if (sBody.length() == 0)
		{
			return -1;
		}
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		
		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			Node playlistDefinition = root;
			// The reply's root may itself be the playlistDefinition; otherwise the first one below
			// it is used.
			if (playlistDefinition.getNodeName().compareToIgnoreCase("playlistDefinition") != 0)
			{
				NodeList playlistDefinitionList = root.getElementsByTagName("playlistDefinition");
				if (playlistDefinitionList.getLength() == 0)
				{
					return -1;
				}

				playlistDefinition = playlistDefinitionList.item(0);
			}
			
			Element playlistDefElement = (Element)playlistDefinition;
			NodeList uidList = playlistDefElement.getElementsByTagName("uid");
			if (uidList.getLength() == 0)
			{
				return -1;
			}
			Node uid = uidList.item(0);
			// A second playlist with the same name replaces the earlier uid entry.
			playlistUIDs.put(name, uid.getTextContent());
			return 0;
		} 
		catch (ParserConfigurationException e)
		{
		}
		catch (SAXException e) 
		{
		} 
		catch (IOException e) 
		{
		}
		
		return -1;
	}

	public void renameMusicPlaylist(Playlist pl)
	{			
	}
	
	/**
	 * Deletes the server playlist addressed by the uid stored for its name; success means the
	 * reply contains the literal status line HTTP/1.1 200 OK. The entry in playlistUIDs is kept.
	 */
	public boolean removeMusicPlaylist(Playlist pl)
	{
		if (pl == null)
		{
			return false;
		}
			
		String sUrl = vaultNetwork.m_sExtURL + "/user/" + vaultNetwork.m_sUID + "/playlist/" + playlistUIDs.get(pl.getName());
		String result = vaultNetwork.HTTPDeleteInThread(sUrl);
		return result.contains("HTTP/1.1 200 OK");
	}

	/**
	 * The notify flag is ignored.
	 */
	public boolean addSongToPlaylist(Playlist pl, ContentItem item, boolean bNotifyGUI)
	{
		return addSongToPlaylist(pl, item);
	}

	
	/**
	 * The item is not sent on its own: the playlist as it currently stands is serialized and
	 * posted in full, so only items already in its list reach the server.
	 */
	public boolean addSongToPlaylist(Playlist pl, ContentItem item)
	{
		if (pl == null)
		{
			return false;
		}
		
		return uploadLocalPlaylistToVault(pl);
	}
	
	/**
	 * The item is removed locally before the upload and stays removed when the upload fails or is
	 * refused.
	 */
	public boolean removeSongfomPlaylist(Playlist pl, ContentItem item)
	{
		if (pl == null)
		{
			return false;
		}
		
		pl.getList().remove(item);
		
		return uploadLocalPlaylistToVault(pl);
	}

	/**
	 * Moves the stored uid from the old name to the new one before uploading, since the upload URL
	 * and XML look the uid up by the playlist's current name.
	 */
	public boolean renamePlaylist(Playlist pl, String oldName)
	{
		if (pl == null)
		{
			return false;
		}

		
		String oldID = playlistUIDs.get(oldName);
		playlistUIDs.remove(oldName);
		playlistUIDs.put(pl.getName(), oldID);
		
		return uploadLocalPlaylistToVault(pl);
	}

	/**
	 * Playlists whose merged contents still have to be posted. uploadDelayedPlaylistUpdates fills
	 * it, DelayedPlaylistUpdatesTask drains it, and it also serves as the lock for
	 * temporary-playlist handling.
	 */
	private ArrayList<Playlist> m_listChanged;
	/**
	 * Posts the queued playlists of one content type in the background; the arguments are the type
	 * and the node.
	 */
	protected class DelayedPlaylistUpdatesTask extends CustomAsyncTask<Object, Void, Void> 
	{
		ContentType contentType;
		NodeVault node;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() 
		{

			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Object... args) 
		{
			if (m_listChanged == null || m_listChanged.size() == 0)
			{				
				return null;
			}
			
			contentType = (ContentType)args[0];
			node = (NodeVault)args[1];
			
			synchronized (m_listChanged)
			{
				Log.d("Jalrorio", "in DelayedPlaylistUpdatesTask");
				// Walking backwards keeps the remaining indices valid while entries are removed. A
				// playlist leaves the queue whether or not its upload succeeded.
				for (int i = m_listChanged.size() - 1; i >= 0; i--)
				{
					Playlist pl = m_listChanged.get(i);
					if (pl.GetType() == contentType)
					{
						Log.d("Jalrorio", "Found playlist to upload with n=" + pl.count());
						node.uploadLocalPlaylistToVault(pl);
						m_listChanged.remove(pl);
					}
				}
			}
			
			return null;
		}
	}

	/**
	 * Once all transfers end, the delayed playlist merge and upload for the callback's type is
	 * attempted again; uploadDelayedPlaylistUpdates itself returns early while a transfer thread
	 * is present.
	 */
	public class VaultTransferCallback extends TransferCallback
	{
		@Override
		public void finishedAll(boolean transferWasSuccessful)
		{
			super.finishedAll(transferWasSuccessful);
			uploadDelayedPlaylistUpdates(type, NodeVault.this);
		}
	}

	/**
	 * Merges temporary playlists into the main ones and posts the changes, but only when the
	 * type's media is fully loaded and no transfer thread exists. If the media is not loaded, it
	 * starts the load when none is running and returns; a successful main playlist load calls back
	 * here. Each temporary playlist's items move into the same-named main playlist, or a new main
	 * playlist is created; changed playlists are queued in m_listChanged and posted by
	 * DelayedPlaylistUpdatesTask.
	 */
	private void uploadDelayedPlaylistUpdates(ContentType type, NodeVault node)
	{
		Log.d("Jalrorio", "in uploadDelayedPlaylistUpdates");

		if (mediaFullyLoaded(type) == false)
		{
			// ensure the list is being loaded
			if (mediaIsLoading(type) == false)
			{
				getMediaList(type);
			}
			
			Log.d("Jalrorio", "in uploadDelayedPlaylistUpdates, start media load and return");
			return;
		}
		if (getTransferThread() != null)
		{
			Log.d("Jalrorio", "in uploadDelayedPlaylistUpdates, transfer is running, return");
			return;
		}

		synchronized (m_listChanged)
		{
			ListOfPlaylists list = getMediaPlaylists(type, false);
			ListOfPlaylists tempListOfPlaylists = getTempMediaPlaylists(type);
			
			if (tempListOfPlaylists != null)
			{
				ArrayList<Playlist> tempList = tempListOfPlaylists.getList();
				Log.d("Jalrorio", "uploadDelayedPlaylistUpdates, num items in TemplPlaylist: " + tempList.size());
				// Each pass removes the head entry at its end, so the loop stops when the
				// temporary list is empty.
				while (tempList.size() > 0)
				{
					Playlist tpl = tempList.get(0);
					Playlist pl = list.find(tpl.getName());
					if (pl != null)
					{
						Log.d("Jalrorio", "uploadDelayedPlaylistUpdates, found Playlist " + pl.getName() + ", nToAdd=" + tpl.count() + " nInOriginal=" + pl.count());
						if (tpl.count() > 0)
						{
							// add the items in tpl to pl. remove the items from tpl
							
							while (tpl.count() > 0)
							{
								ContentItem item = tpl.getList().get(0);
								pl.addtoNodeAndList(item, true);
								tpl.removeFromList(item);
							}

							// A playlist is queued once even when several temporary lists feed it.
							if (m_listChanged.indexOf((Object)pl)< 0)
							{
								m_listChanged.add(pl);
							}
						}
					}
					else
					{
						Log.d("Jalrorio", "uploadDelayedPlaylistUpdates, adding new playlist");
						pl = list.addtoNodeAndList(tpl.getName(), true);
						for (ContentItem item : tpl.getList())
						{
							pl.addtoNodeAndList(item, true);
						}
						
						m_listChanged.add(pl);
					}
					tempList.remove(tpl);
				}
			}
		}

		// Started even when nothing was queued; the task returns at once on an empty queue.
		new DelayedPlaylistUpdatesTask().execute(type, node);
	}

	/**
	 * Posts the full playlist XML to the uid stored for its name. Returns false without a request
	 * while the media of its type is not fully loaded, or for a temporary playlist, since those
	 * reach the server only through the merge in uploadDelayedPlaylistUpdates. Otherwise true only
	 * when the reply contains HTTP/1.1 200 OK. The playlist's monitor is held for the whole
	 * request.
	 */
	private boolean uploadLocalPlaylistToVault(Playlist pl)
	{
		if (pl == null) return false;
		if (mediaFullyLoaded(pl.GetType()) == false)
		{
			return false;
		}
		else if (isPlaylistTemporary(pl))
		{
			return false;
		}
		
		synchronized (pl)
		{
			restoreConnection();

		    String sXML = playlistToXml(pl);

		    String sUrl = vaultNetwork.m_sExtURL + "/user/" + vaultNetwork.m_sUID + "/playlist/" + playlistUIDs.get(pl.getName());
		    String answer = vaultNetwork.HTTPPost(sUrl,  sXML);
		    if (!answer.contains("HTTP/1.1 200 OK"))
		    {
		    	return false;
		    }
		}
	    return true;
	}
		
	/**
	 * Takes the repository name and path from the item URI: the repository is the text between
	 * /repository/ and /file/, the path everything after the first '='. A URI ending in
	 * /repository/R/file/?path=P gives R and P.
	 */
	@Override
	public boolean doRemove(ContentItem item)
	{
		boolean result = false;
		
		if (item != null)
		{
			String sURL = item.getUri();
			int start = sURL.indexOf("/repository/");
			start += "/repository/".length();
			int end = sURL.indexOf("/file/");
			String sRepository = sURL.substring(start, end);
			start = sURL.indexOf('=');
			String sPath = sURL.substring(start + 1);
			if (remove(sPath, sRepository))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes with purge=true; success means the reply contains HTTP/1.1 200 OK. The path is
	 * inserted as given, so any encoding must already be present.
	 */
	private boolean remove(String sPath, String sRepository)
	{
		restoreConnection();

	    String sUrl = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/repository/" + sRepository + "/file?path=" + sPath + "&purge=true";
	    String answer = vaultNetwork.HTTPDelete(sUrl); 
	    return (answer.indexOf("HTTP/1.1 200 OK") != -1);
	}

	/**
	 * Fills list from a playlist listing. Each <playlistDefinition> adds a playlist when its
	 * <name> child is reached, and each later <repositoryPath> child is resolved through findItem
	 * to an item in the loaded media list; paths without a match are skipped, and photo items get
	 * the playlist name as album. The uid stored for the name is whatever <uid> came before <name>
	 * in the same definition. It returns an empty string in every case, so LoadPlaylistsTask makes
	 * one request per load.
	 */
	String parsePlaylists(ListOfPlaylists list, String sBody, ContentType playlistType) {
		String sNext = "";
		try {
			if (list == null) {
				Log.d("Jalrorio", "Vault: parsePlaylists list=null");
			} else {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document dom = dBuilder.parse(is);
				Element root = dom.getDocumentElement();
				String sName;

				Log.d("Jalrorio", "Vault: parsePlaylists XML loaded");

				NodeList fileList = root.getElementsByTagName("playlistDefinition");
				for (int i = 0; i < fileList.getLength(); i++) {
					Playlist playlist = null;
					sName = "";
					String sUid = "";

					Node node = fileList.item(i);
					String sNodeName = node.getNodeName();
					if (sNodeName.compareTo("playlistDefinition") == 0) {
						NodeList children = node.getChildNodes();
						for (int j = 0; j < children.getLength(); j++) {
							Node child = children.item(j);
							String sChildName = child.getNodeName();
							if (sChildName.compareToIgnoreCase("name") == 0) {
								sName = child.getTextContent();
								synchronized (list)
								{
								  playlist = list.addtoList(sName);
								  playlistUIDs.put(sName, sUid);
								}
							} else if (sChildName.compareToIgnoreCase("repositoryPath") == 0) {
								String sPath = child.getTextContent();
								// Paths seen before any <name> have no playlist to go into and are
								// dropped.
								if (playlist != null) {
									// look for the node and add it
									Log.d("Jalrorio", "Find item in playlist: " + sName + ", item=" + sPath);
									ContentItem item = findItem(sPath, playlistType);
									if (item != null) {
										Log.d("Jalrorio", "item found");
										playlist.addtoList(item);
										if (item.getContentType() == ContentType.Photo) {
											PhotoItem pi = (PhotoItem) item;
											pi.setAlbum(playlist.getName());
										}
									} else {
										Log.d("Jalrorio", "item NOT found");
									}
								}
							} else if (sChildName.compareToIgnoreCase("uid") == 0) {
								sUid = child.getTextContent();
							}
						}
					}
				}
			}
		} 
		catch (ParserConfigurationException e) 
		{
		}
		catch (SAXException e) 
		{
		} 
		catch (IOException e)
		{
		}

		return sNext;
	}
	
	/**
	 * Returns the query value after the first '=' up to the next '&', still encoded:
	 * x?path=A%2FB&v=2 gives A%2FB.
	 */
	private String SrcPathFromUri(String sUri)
	{
		String sPath = sUri.substring(sUri.indexOf('=') + 1);
		int iAmpIdx = sPath.indexOf('&');
		if (iAmpIdx != -1)
		{
			sPath = sPath.substring(0, iAmpIdx);
		}
		return sPath;
	}
	
	/**
	 * Serializes a playlist as playlistDefinition XML: the uid looked up by name, the escaped
	 * name, a type of music, image or video (empty for any other type), and one <repositoryPath>
	 * per item written as repository:decoded-path. An item whose URI has repository R and
	 * path=%2FMusic%2Fa.mp3 becomes R:/Music/a.mp3, the form findItem parses back. Each item URI
	 * must contain /repository/ and /file/.
	 */
	private String playlistToXml(Playlist playlist) 
	{
		String sPlaylistType = "";

		if (playlist.playlistType == ContentType.Music) 
		{
			sPlaylistType = "music";
		} 
		else if (playlist.playlistType == ContentType.Photo) 
		{
			sPlaylistType = "image";
		} 
		else if (playlist.playlistType == ContentType.Video) 
		{
			sPlaylistType = "video";
		}

		String sXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		sXML += "<playlistDefinition xmlns=\"http://playlist.dv.bridato.com/ns/1.0\"";
		sXML += " xmlns:a=\"http://alternate.bridato.com/ns/1.0\"";
		sXML += " xmlns:dvi=\"http://internal.dv.bridato.com/ns/1.0\"";
		sXML += " xmlns:ext=\"http://dv.webextensions.bridato.com/ns/1.0\">";
		sXML += "<uid>" + playlistUIDs.get(playlist.getName()) + "</uid>";
		sXML += "<name>" + encodeForXml(playlist.name) + "</name>";
		sXML += "<type>" + sPlaylistType + "</type>";

		for (int i = 0; i < playlist.count(); i++) 
		{
			ContentItem pOldItem = playlist.getList().get(i);
			// get the source
			String sUrlSourcePath = SrcPathFromUri(pOldItem.getUri());
			String sUrl = URLDecoder.decode(sUrlSourcePath);
			
			String sOrigUri = pOldItem.getUri();
			int start = sOrigUri.indexOf("/repository/");
			start += "/repository/".length();
			int end = sOrigUri.indexOf("/file/");
			String sRepository = sOrigUri.substring(start, end);
			
			sXML += "<repositoryPath>" + encodeForXml(sRepository + ":" + sUrl) + "</repositoryPath>";
		}
		
		sXML += "</playlistDefinition>";
		return sXML;
	}
	
	/**
	 * Escapes the five XML special characters by name and writes every character outside 32..127
	 * as a lowercase hex character reference, so a tab becomes &#x9; and é becomes &#xe9;. Other
	 * characters from 32 to 127 pass through unchanged.
	 */
	String encodeForXml(String sSrc)
	{
		// &quot; &apos; &amp; &lt; &gt; &#x1F;
		Character c;
		int nChar;
		String sRet = "";
		
		for (int i = 0; i < sSrc.length(); i++)
		{
			c = sSrc.charAt(i);
			switch (c)
			{
				case '"':
					sRet += "&quot;";
				break;
				case '\'':
					sRet += "&apos;";
				break;
				case '&':
					sRet += "&amp;";
				break;
				case '<':
					sRet += "&lt;";
				break;
				case '>':
					sRet += "&gt;";
				break;
				default:
					if (c >=32 && c <=127)
					{
					    sRet += c;
					}
					else
					{
					    nChar = (int)c;
					    sRet += String.format("&#x%x;", nChar);
					}
				}
		}
		return sRet;
	}
	
	/**
	 * Resolves a repository:path reference from a playlist to a loaded item: the part after the
	 * first ':' is URL-encoded, and the first item in the matching media list whose URI contains
	 * it is returned. R:/Music/a.mp3 is searched as %2FMusic%2Fa.mp3. Documents, and media lists
	 * not yet created, give null.
	 */
	ContentItem findItem(String sPath, ContentType fileType)
	{
		ContentItem item;
		ArrayList<ContentItem> list = null;

		// skip the repository and go to the first :
		int colon = sPath.indexOf(':');
		
		String sUrlEncodedPath = URLEncoder.encode(sPath.substring(colon + 1));
		Log.d("Jalrorio", "findItem:" + sUrlEncodedPath);
		
		
		if (fileType == ContentType.Music) {
			if (musicList != null)
			{
				list = musicList.getList();
			}
		} else if (fileType == ContentType.Photo) {
			if (photoList != null)
			{
				list = photoList.getList();
			}
		} else if (fileType == ContentType.Video) {
			if (videoList != null)
			{
				list = videoList.getList();
			}
		}
		
		if (list == null)
		{
			return null;
		}
		for (int j = 0; j < list.size(); j++) {
			item = list.get(j);
			if (item.getUri().contains(sUrlEncodedPath))
			{
				return item;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean needCaching(ImageType type)
	{
		return true;
	}
	
	@Override
	public int numPrefetchFullsize()
	{
		return 5;
	}
	
	/**
	 * Tries a local copy first, then downloads at most 1024x1024; running out of memory while
	 * decoding yields null instead of an error.
	 */
	@Override
	public Bitmap loadImage(String uri)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = loadLocalFile(uri);
			if (bitmap == null)
			{
				bitmap = vaultNetwork.GetImageBitmap(uri, 1024, 1024);				
			}
		}
		catch (OutOfMemoryError err)
		{
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Same as loadImage, sized to the node's thumbnail dimensions.
	 */
	@Override
	public Bitmap loadThumbnailImage(String uri)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = loadLocalFile(uri);
			if (bitmap == null)
			{
				bitmap = vaultNetwork.GetImageBitmap(uri, thumbWidth, thumbHeight);				
			}
		}
		catch (OutOfMemoryError err)
		{
			bitmap = null;
		}
		return bitmap;
	}
	
	@Override
	public boolean isAsync()
	{
		return true;
	}

		/**
		 * Logs in outside a backup context; observers get LoginDone or LoginFailed.
		 */
		@Override
		public boolean directLogin(String login, String password,
				boolean rememberLogin) 
		{
			return directLogin(login, password, rememberLogin, false);
		}

		/**
		 * Starts LoginTask and returns true as soon as it is running; the outcome arrives as a
		 * NodeMessage. Setting m_bTriedSilentLogin here stops silentLogin from starting a second
		 * attempt. The arguments go in the order LoginTask reads them: user, password, remember
		 * flag, backup flag, node. When the task cannot start, LoginFailed is sent and the pending
		 * flag cleared.
		 */
		public boolean directLogin(String login, String password,
				boolean rememberLogin, boolean bForBackup) 
		{
			m_bTriedSilentLogin = true;
			
			try 
			{
				LoginTask task = new LoginTask();
				task.execute(login, password, new Boolean(rememberLogin), new Boolean(bForBackup), this);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				Log.d("Jalrorio", "Vault: directLogin async task exception: " + e);
				NodeMessageType notification = NodeMessageType.LoginFailed;
				setChanged();
				notifyObservers(new NodeMessage(notification, this, true));
				setLoginPending(false);
				return false;
			}
			return true;
		}

		/**
		 * Starts ContentCheckTask, whose result becomes hasContent; if it cannot start, observers
		 * get ContentStatusUpdated right away.
		 */
		public boolean checkForContent() {
			try {
				ContentCheckTask task = new ContentCheckTask();
				task.execute();
			} catch (Exception e) {
				Log.d("Jalrorio", "Vault: checkForContent async task exception: " + e);
				NodeMessageType notification = NodeMessageType.ContentStatusUpdated;
				setChanged();
				notifyObservers(new NodeMessage(notification, this, true));
				setLoginPending(false);
				return false;
			}
			return true; 
		}       
		
		/**
		 * Renews the session cookie; the network paths in this class call it before their server
		 * requests.
		 */
		@Override
		public void restoreConnection()
		{
			vaultNetwork.RenewCookie();
		}
		
		@Override
		public LoginMethod getLoginMethod() 
		{
			return LoginMethod.directLogin;
		}

		/**
		 * Checks credentials without logging in: the parameters are node, login and password, and
		 * the result is reported as OnlineAuthenticationSuccess or OnlineAuthenticationFail. Login
		 * state and the current user are left unchanged.
		 */
		protected class CheckLoginTask extends CustomAsyncTask<Object, Object, Boolean>
		{
			
			NodeVault node;
			
			@Override
			protected Boolean doInBackground(Object... params) {

				Log.d("Jalrorio", "Vault.CheckLoginTask, task no " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName());

				this.node = (NodeVault) params[0];
				String sLogin = (String) params[1];
				String sPassword = (String) params[2];

				return new Boolean (this.node.vaultNetwork.checkLogin(sLogin, sPassword));
			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				super.onPostExecute(result);

				NodeMessage.NodeMessageType notification; 
				if (result == true) {
					notification = NodeMessage.NodeMessageType.OnlineAuthenticationSuccess;							
				} else {
					notification = NodeMessage.NodeMessageType.OnlineAuthenticationFail;							
				}

				node.setChanged();								
				node.notifyObservers(new NodeMessage(notification, this.node, true));
			}
		}		
		
		/**
		 * Returns true, so ContentCheckTask sets hasContent to true.
		 */
		private boolean queryForContent() {
			return true;
		}

		/**
		 * Runs queryForContent in the background, stores the result in hasContent, clears the
		 * pending-login flag and sends ContentStatusUpdated; a cancelled run sends the same
		 * message without changing hasContent.
		 */
		protected class ContentCheckTask extends
		CustomAsyncTask<Object, Object, Boolean> {

			NodeVault node;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Object... values) {
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				NodeMessageType notification = NodeMessageType.ContentStatusUpdated;
				setChanged();
				notifyObservers(new NodeMessage(notification, this.node, true));
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				return queryForContent();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				hasContent = result;
				setLoginPending(false);
				NodeMessageType notification = NodeMessageType.ContentStatusUpdated;
				setChanged();
				notifyObservers(new NodeMessage(notification, this.node, true));			
			}
		}	
		
		/**
		 * Performs the login in the background and applies the result in onPostExecute. It sets
		 * m_bLoggedIn, and on success formats the current user, stores the credentials according
		 * to the remember flag and refreshes storage usage. Backup logins report BackupLoginDone
		 * or BackupLoginFailed instead of the normal messages.
		 */
		protected class LoginTask extends CustomAsyncTask<Object, Object, Object> 
		{

			String username;
			String password;
			Boolean remember;
			Boolean bForBackup;
			NodeVault node;

			@Override
			protected Boolean doInBackground(Object... params) 
			{
				Boolean login = false;

				try 
				{
					Log.d("Jalrorio", "Vault: LoginTask trying to login");

					if (params.length >= 3) 
					{
						this.username = (String) params[0];
						this.password = (String) params[1];
						this.remember = (Boolean) params[2];
						this.bForBackup = (Boolean) params[3];
						if (params.length >= 5 && params[4] instanceof NodeVault) 
						{
							this.node = (NodeVault) params[4];
						}

						// An empty user or password fails without a network call.
						if (this.username.length() == 0 || this.password.length() == 0) 
						{
							return false;
						}
						try 
						{
							VaultNetworkHelper vaultNet = VaultNetworkHelper.GetInstance();
							login = vaultNet.LoginToVault(this.username, this.password);
						} 
						catch (Exception ex) 
						{
							ex.printStackTrace();
						} 
					} 
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
					login = false;
				}
				return new Boolean(login);
			}

			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				setLoginPending(true);
				Log.d("Jalrorio", "Vault: about to try login");
			}

			@Override
			protected void onProgressUpdate(Object... values) 
			{
			}

			@Override
			protected void onCancelled() 
			{
				super.onCancelled();
				setLoginPending(false);
				NodeMessageType notification = NodeMessageType.LoginFailed;
				setChanged();
				notifyObservers(new NodeMessage(notification, this.node, true));
				Log.d("Jalrorio", "Vault: cancelled login");
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				super.onPostExecute(result);
				setLoginPending(false);
				Log.d("Jalrorio", "Vault: completed login attempt");
				if (result != null) 
				{
					Boolean loginSuccess = (Boolean) result;
					Log.d("Jalrorio", "Vault: login succeeded = " + loginSuccess);
					// Set before the node check, so a task started without a node still updates
					// the logged-in state.
					m_bLoggedIn = loginSuccess;
					if (this.node != null) 
					{
						if (loginSuccess == false) 
						{
							this.node.m_sCurrentUser = "";	
							// The helper's last error code selects the reason: -12 wrong
							// credentials; -10, -8, 2 and 2104 unregistered account; -7 locked
							// account; any other value undefined.
							switch (vaultNetwork.lastError)
							{
							case -12:
								loginError = LoginError.wrongCredentials;
								break;
								
							case -10:
							case -8:
							case 2:
							case 2104:
								loginError = LoginError.accountUnregistered;
								break;
								
							case -7:
								loginError = LoginError.accountLocked;
								break;
								
							default:
								loginError = LoginError.errUndefined;
								break;
							}						
							
							Log.d("Jalrorio", "Vault: sending login failed");
							NodeMessageType notification = NodeMessageType.LoginFailed;
							if (bForBackup)
							{
								notification = NodeMessageType.BackupLoginFailed;
							}
							setChanged();
							notifyObservers(new NodeMessage(notification, this.node, true));
						}
						else 
						{
							Log.d("Jalrorio", "Vault: sending login done (success)");
							this.node.setCurrentUser(this.username);

							this.node.RememberCredentials(this.username, this.password, this.remember);

							NodeMessage.NodeMessageType notification = NodeMessage.NodeMessageType.LoginDone;
							if (bForBackup)
							{
								notification = NodeMessage.NodeMessageType.BackupLoginDone;
							}
							
							this.node.setChanged();

							this.node.notifyObservers(new NodeMessage(notification, this.node, true));
							// Storage usage is refreshed after every successful login.
							updateStorageData();
						}
					} 
					else 
					{
						Log.d("Jalrorio", "Vault: Login node is null");
					}
				} 
				else 
				{
					Log.d("Jalrorio", "Vault: Login result is null");
				}
			}
		}	
				
		/**
		 * Fetches the playlists of one type page by page into a ListOfPlaylists. The parameters
		 * are type, node, whether the load came from LoadMedia, the target list, and whether it is
		 * the main list rather than a temporary one from loadPlaylistsOnly. Only for the main list
		 * does it clear the loading state and mark playlists fully loaded; on success a main load
		 * then merges pending edits, while a temporary load runs the stored runnable.
		 */
		protected class LoadPlaylistsTask extends
		CustomAsyncTask<Object, Object, Boolean> 
		{

			ContentType contentType;
			NodeVault node;
			ListOfPlaylists list;
			Boolean bFromLoadMedia;
			Boolean bMainList;
			
			boolean didInitialNotification = false;

			
			@Override
			protected Boolean doInBackground(Object... params) {
				boolean ret = false;
				try 
				{
					if (params.length < 2) 
					{
						return false;
					}
					contentType = (ContentType) params[0];
					node = (NodeVault) params[1]; 
					bFromLoadMedia = (Boolean)params[2];
					list = (ListOfPlaylists)params[3];
					bMainList = (Boolean)params[4];

					{
						ret = true;
						
						String sNext = "";
						do 
						{
							// must prime the cookie just before all accesses to the server.
							node.restoreConnection();

							String sType = "";
							if (contentType == ContentType.Music) {
								sType = "music";
							} else if (contentType == ContentType.Photo) {
								sType = "image";
							} else if (contentType == ContentType.Video) {
								sType = "video";
							}
							String sQueryURL;
							// The server's next link replaces the first query when paging.
							if (sNext.length() > 0) {
								sQueryURL = sNext;
							} else {
								sQueryURL = vaultNetwork.m_sExtURL + "/user/" + vaultNetwork.m_sUID + "/playlist?hideexpired=true&type=" + sType;
							}
							String sResult = vaultNetwork.HTTPGet(sQueryURL);
							if (sResult.length() <= 0) {
								ret = false;
								Log.d("Jalrorio", "NodeVault::LoadPlaylistsTask - fail point 1");
								Log.d("Jalrorio", "URL is: " + sQueryURL);
								return false;
							}
							String sMessage[] = sResult.split("\n\n");
							String sHeader = sMessage[0];
							if (ParseHeader(sHeader) == false) {
								Log.d("Jalrorio", "NodeVault::LoadPlaylistsTask - fail point 2");
								ret = false;
								return false;
							}

							// parse XML here
							String sBody = sMessage[1];

							if (sBody.length() == 0) {
								Log.d("Jalrorio", "NodeVault::LoadPlaylistsTask - fail point 3");
								ret = false;
								return false;
							}

							sNext = parsePlaylists(list, sBody, contentType);
							// Progress is published after each page, but onProgressUpdate notifies
							// only once.
							publishProgress(0);
						} 
						while (sNext.length() > 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					ret = false;
					Log.d("Jalrorio", "NodeVault::LoadPlaylistsTask - fail point 4");
				}
				return ret;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			
			private NodeMessageType getMessageType()
			{
				NodeMessageType type = NodeMessageType.None;
				if (contentType == ContentType.Music) {								
					type = NodeMessageType.MusicPlayListsUpdated;							
				} else if (contentType == ContentType.Photo) {
					type = NodeMessageType.PhotoAlbumListUpdated;							
				} else if (contentType == ContentType.Video) {
					type = NodeMessageType.VideoPlayListsUpdated;							
				} 
				
				return type;
			}
			/**
			 * On the first page only, observers get the type's playlist-updated message early,
			 * marked unfinished.
			 */
			@Override
			protected void onProgressUpdate(Object... values) {
				if (didInitialNotification == false)
				{
					didInitialNotification = true;
					NodeMessageType type = getMessageType();
					if (type != NodeMessageType.None)
					{
						NodeVault.this.setChanged();
						notifyObservers(new NodeMessage(type, NodeVault.this, false));
					}
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (this.bMainList)
				{
					NodeVault.this.setMediaLoading(contentType, false, false);					
				}
			}

			@Override
			protected void onPostExecute(Boolean result) 
			{
				super.onPostExecute(result);
				Log.d("Jalrorio", "Vault LoadPlaylistTask finished - result is " + result);

				if (this.bMainList)
				{
					if (result == true)
					{
						NodeVault.this.setMediaLoading(contentType, false, true);						
					}
					else
					{
						NodeVault.this.setMediaLoading(contentType, false, false);
					}
					NodeVault.this.setMediaPlaylistsFullyLoaded(contentType);
				}
				// A failure is reported as PictureListUpdated carrying an error, whatever the
				// type. Observers hear of the result only when the load came from LoadMedia.
				NodeMessage msg;
				if (result == false) {
					msg = new NodeMessage(NodeMessageType.PictureListUpdated, this.node, false);
					msg.SetError("Load error");
				} else {
					NodeMessageType type = getMessageType();
					msg = new NodeMessage(type, NodeVault.this, true, true);						
					
					if (this.bMainList)
					{
						uploadDelayedPlaylistUpdates(contentType, this.node);
					}
					else
					{
						runAfterLoadingTempPlaylistRunnable(contentType);						
					}
				}

				if (this.bFromLoadMedia)
				{
					NodeVault.this.setChanged();
					NodeVault.this.notifyObservers(msg);
				}
			}

			public void Progress() {
				publishProgress(0);
			}
		}
		
		/**
		 * Compares one type's local gallery items with the server in batches of 10 and adds those
		 * not yet stored to this node's backup plan for that type. The parameters are the gallery
		 * node, the type and this node. On success it marks the type prepared and sends
		 * BackupListPrepared, whose flag tells whether all four types are ready.
		 */
		protected class BuildBackupQueueTask extends CustomAsyncTask<Object, Object, Boolean> 
		{
			ContentList list;
			ContentType type;
			BackupStruct backup;
			NodeVault node;
			
			@Override
			protected Boolean doInBackground(Object... params)
			{
				Log.d("Jalrorio", "Vault.BuildBackupQueueTask, task no " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName());

				try 
				{
					if (params.length < 3) 
					{
						return false;
					}

					GalleryNode photos = (GalleryNode) params[0];
					type = (ContentType) params[1];
					node = (NodeVault)params[2]; 
					if ((photos == null) || (type == null) || (node == null))
					{
						return false;
					}
					list = photos.getMediaList(type);
					if (list == null)
					{
						return false;
					}
					
					switch (type)
					{
					case Photo:
						backup = node.m_backupPhotos;
						break;
					case Music:
						backup = node.m_backupMusic;
						break;
					case Video:
						backup = node.m_backupVideos;
						break;
					case Document:
						backup = node.m_backupDocs;
						break;
					default:
						return false;
					}

					// query the vault in batches of 10 items
					for (int iListIdx = 0; iListIdx < list.count(); iListIdx += 10)
					{
						ArrayList<ContentItem> subList = new ArrayList<ContentItem>();
						for (int j = 0; j < 10 && j + iListIdx < list.count(); j++)
						{
							subList.add(list.list.get(iListIdx + j));
						}
						node.CheckVaultStatus(subList, backup);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if (result == true)
				{
					// Locked on the node, the monitor CreateBackupList and PreparingBackup also
					// use.
					synchronized (node)
					{
						Log.d("Jalrorio", "Vault: Finish backup " + type);
						node.SetQueuePrepared(type);
						NodeVault.this.setChanged();
						NodeVault.this.notifyObservers(new NodeMessage(NodeMessageType.BackupListPrepared, node,
								node.BackupQuesPrepared()));
					}
				}
			}
		}

		/**
		 * Loads all pages of one media type into the node's list, notifying observers as pages
		 * arrive, and when done starts the playlist load that ends the type's loading state. The
		 * parameters are the type and the node.
		 */
		protected class LoadMediaTask extends CustomAsyncTask<Object, Object, Object> 
		{
			ContentType contentType;
			NodeVault node;
			
			boolean didInitialNotification = false;

			@Override
			protected Boolean doInBackground(Object... params) 
			{
				Log.d("Jalrorio", "Vault: LoadMediaTask starting load, task no " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName());

				boolean ret = false;
				try 
				{
					if (params.length < 2) 
					{
						return false;
					}
					contentType = (ContentType) params[0];
					node = (NodeVault) params[1];

					String sNext = "";

					// Counts consecutive failed requests; a page that parses resets it.
					int iErrorNo = 0;

					do 
					{
						node.restoreConnection();

						String sQueryURL = "";
						if (sNext.length() > 0) 
						{
							sQueryURL = sNext;
						} 
						else if (contentType == ContentType.Music) 
						{
							// Media searches are sorted newest first by creation time; documents
							// use a separate search endpoint on the extension URL.
							sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/search?query=contentType:audio/*&sort=versionCreated+desc";
						} 
						else if (contentType == ContentType.Video) 
						{
							sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/search?query=contentType:video/*&sort=versionCreated+desc";
						} 
						else if (contentType == ContentType.Photo) 
						{
							sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/search?query=contentType:image/*&sort=versionCreated+desc";
						} 
						else if (contentType == ContentType.Document) 
						{
							sQueryURL = vaultNetwork.m_sExtURL + "/user/" + vaultNetwork.m_sUID + "/search/document";
						}

						String sResult = vaultNetwork.HTTPGet(sQueryURL);
						if (sResult.length() <= 0) 
						{
							Log.e("Jalrorio", "LoadMediaTask error " + String.valueOf(iErrorNo));
							// Each failure retries the same request, since sNext is unchanged:
							// iErrorNo goes 0, 1, 2, 3, and the fourth failure in a row returns
							// false. continue jumps to the loop condition, which stays true while
							// iErrorNo is positive.
							if (iErrorNo > 2)
							{
								return false;
							}
							else
							{
								iErrorNo++;
								continue;
							}
						}

						String sMessage[] = sResult.split("\n\n");
						String sHeader = sMessage[0];
						if (ParseHeader(sHeader) == false || sMessage.length < 2) 
						{
							Log.e("Jalrorio", "LoadMediaTask failed");
							if (iErrorNo > 2)
							{
								return false;
							}
							else
							{
								iErrorNo++;
								continue;
							}
						}

						// parse XML here
						String sBody = sMessage[1];
						if (sBody.length() == 0) 
						{
							Log.e("Jalrorio", "LoadMediaTask failed");
							if (iErrorNo > 2)
							{
								return false;
							}
							else
							{
								iErrorNo++;
								continue;
							}
						}

						iErrorNo = 0;
						
						String sPage = "";
						if (contentType == ContentType.Music) 
						{
							sNext = ParseMusicData(sBody);
						} 
						else if (contentType == ContentType.Video) 
						{
							sNext = ParseVideoData(sBody);
						} 
						else if (contentType == ContentType.Photo) 
						{
							sNext = ParsePhotoData(sBody);
						} 
						else if (contentType == ContentType.Document) 
						{
							sNext = ParseDocumentData(sBody);
						}
						
						Progress();
						
						// The start value of the next link is only logged.
						sPage = Helper.GetValueFromHTMLRequest(sNext, "start");
						Log.d("Jalrorio", "Vault Loading media: next page =" + sPage);
					} 
					while (sNext.length() > 0 || iErrorNo > 0);
					ret = true;
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
					ret = false;
				}
				return ret;
			}

			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				Log.d("Jalrorio", "Vault: LoadMediaTask: before start load");
			}

			@Override
			protected void onProgressUpdate(Object... values) 
			{
				Log.d("Jalrorio", "Vault: LoadMediaTask: notify progress");
				Notify(false);
			}

			/**
			 * A cancelled load sends an unfinished update and clears the loading flag without
			 * loading playlists.
			 */
			@Override
			protected void onCancelled() 
			{
				super.onCancelled();
				Log.d("Jalrorio", "Vault: LoadMediaTask cancelled");
				Notify(false);
				NodeVault.this.setMediaLoading(contentType, false, false);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				// Notify(true) runs whatever the result, so playlists are still loaded and
				// observers get a finished message.
				super.onPostExecute(result);
				Log.d("Jalrorio", "Vault: LoadMediaTask completed");
				Notify(true);

			}

			public void Progress() 
			{
				publishProgress(0);
			}
			
			/**
			 * Throttles list-update messages: one goes out when loading finishes, one for the
			 * first progress, and one for every page while the list holds fewer than 100 items;
			 * once it has 100, later pages send nothing until the end. Photo updates also rebuild
			 * the photo albums each time, while music rebuilds albums, genres and artists only at
			 * the end. When finished, music, photo and video go on to load their main playlists,
			 * which clears the loading state; documents clear it here.
			 */
			private void Notify(boolean finished) 
			{
				ContentList list = null;
				if (contentType == ContentType.Music) 
				{
					list = musicList;
				} 
				else if (contentType == ContentType.Video) 
				{
					list = videoList;
				}
				else if (contentType == ContentType.Photo) 
				{
					list = photoList;
				} 
				else if (contentType == ContentType.Document) 
				{
					list = documentList;
				}
				

				if (finished || !didInitialNotification || list == null || list.count() < 100 )
				{
					didInitialNotification = true;
					NodeMessage.NodeMessageType message = NodeMessageType.None;
					if (contentType == ContentType.Music) 
					{
						message = NodeMessageType.MusicListUpdated;
					} 
					else if (contentType == ContentType.Video) 
					{
						message = NodeMessageType.VideoListUpdated;
					}
					else if (contentType == ContentType.Photo) 
					{
						message = NodeMessageType.PictureListUpdated;
					} 
					else if (contentType == ContentType.Document) 
					{
						 message = NodeMessageType.DocumentListUpdated;
					}

					NodeVault.this.setChanged();
					NodeVault.this.notifyObservers(new NodeMessage(message, NodeVault.this, finished, finished));
					
					if (message == NodeMessageType.PictureListUpdated)
					{
						refreshListOfPhotoAlbums(finished);						
					}
					else if (message == NodeMessageType.MusicListUpdated && finished)
					{
					    refreshListOfAlbums (finished);
					    refreshListOfGenres (finished);
					    refreshListOfArtists (finished);
					}
				}

				if (finished && (contentType == ContentType.Music ||
						contentType == ContentType.Photo ||
						contentType == ContentType.Video))
				{
					// loading of these is complete let get the playlists
					Log.d("Jalrorio", "Vault: LoadMediaTask: start loading playlists");
					
					// The playlist container is created on first use and reused afterwards, so
					// later loads fill the same object.
					ListOfPlaylists listOfPlaylists = null;
					if (contentType == ContentType.Music)
					{
						if (musicPlaylists == null)
						{
							musicPlaylists = new ListOfPlaylists(NodeVault.this, ContentType.Music);
						}
						listOfPlaylists = musicPlaylists; 
					}
					else if (contentType == ContentType.Photo)
					{
						if (photoAlbums == null)
						{
							photoAlbums = new ListOfPlaylists(NodeVault.this, ContentType.Photo);
						}
						listOfPlaylists = photoAlbums; 
					}
					else if (contentType == ContentType.Video)
					{
						if (videoPlaylists == null)
						{
							videoPlaylists = new ListOfPlaylists(NodeVault.this, ContentType.Video);
						}
						listOfPlaylists = videoPlaylists; 
					}
	
					loadPlaylists(listOfPlaylists, contentType, true, true);
				}
				else if (finished && contentType == ContentType.Document)
				{
					Log.d("Jalrorio", "Vault: LoadMediaTask: documents, not loading playlists");
					setMediaLoading(ContentType.Document, false, true);
				}
			}
		}		

	/**
	 * Starts LoadPlaylistsTask with its arguments in the order doInBackground reads them. If it
	 * cannot start, observers get a message with an error text (set for music and photos only)
	 * and, for the main list, the loading state is cleared.
	 */
	private boolean loadPlaylists(ListOfPlaylists listOfPlaylists, ContentType contentType, boolean bFromLoadMedia, boolean bMainList)
	{
		try 
		{
			LoadPlaylistsTask task = new LoadPlaylistsTask();
			task.execute(contentType, this, bFromLoadMedia, listOfPlaylists, bMainList);
		} 
		catch (Exception e) 
		{
			setChanged();
			NodeMessage nodeMessage = new NodeMessage(NodeMessageType.None, this, true);
			String sErrMsg = "";
			if (contentType == ContentType.Music) 
			{
				sErrMsg = "Failed to load playlists";
			} 
			else if (contentType == ContentType.Photo) 
			{
				sErrMsg = "Failed to load albums";
			}
			nodeMessage.SetError(sErrMsg);

			notifyObservers(nodeMessage);
			if (bMainList)
			{
				setMediaLoading(contentType, false, false);
			}
			return false;
		}
		return true;
	}
	
	@Override
	public TransferCallback createTransferCallback()
	{
		return new VaultTransferCallback();
	}

	@Override
	public void onError(String err) 
	{
		
	}
	
	@Override
	public boolean onPageFinished(String url) 
	{
		return true;
	}
	
	/**
	 * Asks the server to send the item to a recipient by posting a form with the item's content
	 * token, recipient, subject, message and attachment name, each supplied value URL-encoded. The
	 * attachment name is the item title or, when that is empty, the file title from the decoded
	 * path in its URI. Returns an empty string on status 200 or 202, otherwise an error text that
	 * includes the server's first <message> element when the reply has a parsable body.
	 */
	@Override
	public String shareItem(ContentItem item, boolean shareAsEmail, String to, String subject, String body)
	{
		String sUrl = vaultNetwork.m_sShareURL;
		String sFileUrl = item.getUri();
		
		String sAttachName = item.getTitle();

		if (sAttachName.length() == 0)
		{
			// fall back to the file title taken from the path
			int iOffest = sFileUrl.indexOf("path=");
			if (iOffest > -1)
			{
				String sPath = sFileUrl.substring(iOffest + 5, sFileUrl.length());
				String sDecodedPath = URLDecoder.decode(sPath);
				sAttachName = PathUtils.GetFileTitle(sDecodedPath);
			}			
		}
		
		String sFullURL = sUrl + "/sng/user/" + vaultNetwork.m_sUID + "/sns/PV/user/" + vaultNetwork.m_sUID + "/send";
		String sBody = "sourceType=sal";
		sBody += "&source=" + URLEncoder.encode(item.getToken());
		sBody += "&recipient=" + URLEncoder.encode(to);
		sBody += "&subject=" + URLEncoder.encode(subject);
		sBody += "&message=" + URLEncoder.encode(body);
		sBody += "&fileName=" + URLEncoder.encode(sAttachName);
		
		String sResponce = vaultNetwork.HTTPPost(sFullURL, sShareHeader, sBody);

		if (sResponce.contains("HTTP/1.1 200") || sResponce.contains("HTTP/1.1 202"))
		{
			return "";
		}

		String sResult = mContext.getString(R.string.share_error) + " Unknown Error.";
		String sMessage[] = sResponce.split("\n\n");
		if (sMessage.length >= 2)
		{
			// parse XML here
			String sBody2 = sMessage[1];

			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

				InputStream resultIs = new ByteArrayInputStream(sBody2.getBytes("UTF-8"));

				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document dom = dBuilder.parse(resultIs);

				Element root = dom.getDocumentElement();
				NodeList token = root.getElementsByTagName("message");
				if (token.getLength() > 0)
				{
					Node node = token.item(0);
					sResult = mContext.getString(R.string.share_error) + " " + node.getTextContent();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
		return sResult;
	}
	
	public Storage getStorageData() {
		return storageData;
	}

	/**
	 * Reads usage from the server: <allowed> becomes lCapacity and <total> becomes lUsed. Returns
	 * false on any failure; if <total> is missing after <allowed> was read, lCapacity has already
	 * been updated.
	 */
	protected boolean updateWithLatestStorageDataFromVault()
	{
		String sQueryURL = vaultNetwork.m_sURL + "/user/" + vaultNetwork.m_sUID + "/usage";
		String sResult = vaultNetwork.HTTPGet(sQueryURL);
		if (sResult.length() == 0)
		{
			Log.d("Jalrorio", "QueryFileDetails failed: query " + sQueryURL);
			return false;
		}

		String sMessage[] = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if (ParseHeader(sHeader) == false)
		{
			return false;
		}

		String sBody = sMessage[1];
        
		if (sBody.length() == 0)
		{
			return false;
		}
        
		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document dom = dBuilder.parse(is);
			Element root = dom.getDocumentElement();
			
			Node node = GetNode(root, "allowed");
			storageData.lCapacity = Long.parseLong(node.getTextContent());
			
			node = GetNode(root, "total");
			storageData.lUsed = Long.parseLong(node.getTextContent());
			
			return true;
		}
		catch (Exception ex)
		{
			
		}
		return false;
	}

	/**
	 * Runs the usage query off the calling thread and sends VaultStorageDataUpdated afterwards,
	 * whether or not the query succeeded; a failure to start is ignored.
	 */
	public void updateStorageData() 
	{
		UpdateStorageDataTask task = new UpdateStorageDataTask();
		try 
		{
			task.execute(this);
		} 
		catch (Exception e) 
		{
		}
	}
	
	public String getTransferErr()
	{
		return m_sTransferErr;
	}
	
	@Override
	public boolean silentLogin()
	{
		return silentLogin(false);
	}
	
	/**
	 * Tries stored credentials once per node instance: the first call reads them, keyed by the
	 * hash of node type and id, and starts directLogin when user and password are both non-empty.
	 * Returns true only when a login was started, not when it succeeded; later calls, and calls
	 * after any directLogin, return false.
	 */
	public boolean silentLogin(boolean bForBackup) 
	{
		boolean bRet = false;
		if (m_bTriedSilentLogin == false) 
		{
			m_bTriedSilentLogin = true;

			Log.d("Jalrorio", "Vault: silentLogin");
			LoginDatabase db = new LoginDatabase(getContext());
			LoginInfo info = db.getCredentials(NodeFactory.CreateHash(getNodeType(), getNodeId()));

			if (info != null)
			{
				String login = info.getDecryptedUser();
				String password = info.getDecryptedPassword();
				if (login.length() > 0 && password.length() > 0) 
				{
					Log.d("Jalrorio", "will try to login to Vault with credentials: " + login);

					directLogin(login, password, true, bForBackup);
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Formats the user name for display. A name that is not all digits is kept as given. An
	 * all-digit name is split into at most three leading groups of three while more than five
	 * digits remain, and the rest follows after a space: 1234567890 becomes 123 456 7890, 123456
	 * becomes 123 456, and 12345 stays 12345.
	 */
	public void setCurrentUser(String sUser)
	{
		m_sCurrentUser = "";
		
		boolean bDigits = true;
		// check whether the user is numeric
		for (int i = 0; i < sUser.length(); i++)
		{
			Character c = sUser.charAt(i);
			if (!Character.isDigit(c))
			{
				bDigits = false;
				break;
			}
		}

		if (sUser.length() == 0 || bDigits == false)
		{
			m_sCurrentUser = sUser;
			return;
		}
		
		// group leading digits by three, separated by spaces
		String sTmp = sUser;
		int i;
		for (i = 0; sTmp.length() > 5 && i < 3; i++)
		{
			if (i > 0)
			{
				m_sCurrentUser += " ";
			}
			m_sCurrentUser += sTmp.substring(0, 3);
			sTmp = sTmp.substring(3);
		}
		if (i > 0)
		{
			m_sCurrentUser += " ";
		}
		m_sCurrentUser += sTmp;
	}

	public String getCurrentUser()
	{
		return m_sCurrentUser;
	}

	/**
	 * Starts CheckLoginTask; true means the check was started, and the result arrives later as an
	 * authentication message.
	 */
	public boolean checkLogin(String login, String password)
	{
		try 
		{
			CheckLoginTask task = new CheckLoginTask();
			task.execute(this, login, password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Background wrapper for updateWithLatestStorageDataFromVault; the only argument is the node.
	 * A cancelled run clears the pending-login flag and sends no message.
	 */
	protected class UpdateStorageDataTask extends CustomAsyncTask<NodeVault, Void, Storage> 
	{
		NodeVault node;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Storage doInBackground(NodeVault... args) 
		{
			node = args[0]; 

			node.updateWithLatestStorageDataFromVault();
			return node.getStorageData();
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{
		}

		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			setLoginPending(false);
		}

		@Override
		protected void onPostExecute(Storage storageData) 
		{
			super.onPostExecute(storageData);
			NodeVault.this.setChanged();
			NodeVault.this.notifyObservers(new NodeMessage(NodeMessageType.VaultStorageDataUpdated, node, true));
		}
	}
	
	/**
	 * Usage figures from the usage query: lUsed from <total>, lCapacity from <allowed>, both zero
	 * until a query succeeds.
	 */
	public class Storage 
	{
		public long lUsed;
		public long lCapacity;
		
		public Storage() 
		{
			lUsed = 0;
			lCapacity = 0;
		}
	}
		
	/**
	 * Backup plan for one content type: backupQueue is null until CreateBackupList starts a scan,
	 * bQueuePrepared turns true when the scan succeeds, and lSize sums getFileSize over the queued
	 * items.
	 */
	class BackupStruct
	{
		ArrayList<BackupEntity> backupQueue;
		boolean bQueuePrepared;
		long lSize;
		
		public BackupStruct()
		{
			backupQueue = null;
			bQueuePrepared = false;
			lSize = 0;
		}
	}
	/**
	 * One alternate rendition from a content.alternate link. Width, height and size that are
	 * missing or not integers become 0; an absent a:width attribute reads as an empty string and
	 * so gives width 0.
	 */
	class AlternateContent
	{    

	    public String sUrl;
		public String sMimeType;
		public int nWidth;
		public int nHeight;
		public int nFileSize;
		
		AlternateContent(String sWidth, String sHeight, String sURL, String sMimeType, String sFileSize)
		{
			sUrl = "";
			this.sMimeType = "";
			nWidth = 0;
			nHeight = 0;
			nFileSize = 0;
			
	        try 
	        {
	            nWidth = Integer.parseInt(sWidth);
	        } 
	        catch (Exception e) 
	        {
	        	nWidth = 0;
	        }

	        try 
	        {
	        	nHeight = Integer.parseInt(sHeight);
	        } 
	        catch (Exception e) 
	        {
	        	nHeight = 0;
	        }

	        try 
	        {
	        	nFileSize = Integer.parseInt(sFileSize);
	        } 
	        catch (Exception e) 
	        {
	        	nFileSize = 0;
	        }

	        sUrl = sURL;
	        
	        this.sMimeType = sMimeType;
		}
	}

    /**
     * Content URIs under AUTHORITY with the path segments Music, Photos and Videos, returned by
     * the get*ContentUri overrides; there is none for documents.
     */
    public static final class CONTENT_URI
    {
        public static final Uri MUSIC = Uri.parse("content://" + AUTHORITY + "/Music");
        public static final Uri PHOTOS = Uri.parse("content://" + AUTHORITY + "/Photos");
        public static final Uri VIDEOS = Uri.parse("content://" + AUTHORITY + "/Videos");
    }

}
