/*
 * Abstract base for a media item that belongs to a node. It stores the item's id, its uri with a
 * cached hash, mime type, size, title and extension, plus selection, playable, protected and
 * streaming data. Several getters call back into the node: getUri and getStreamingUri restore its
 * connection, and getFileSize may read an HTTP stream to count bytes. clone and createSimilar
 * switch on the content type to build a matching subclass copy. createSimilar also saves photo and
 * video thumbnails to local JPEG files. Ordering compares id first, then uri.
 */
package com.jalrorio.providers;

import android.graphics.Bitmap;
import android.util.Log;

import com.norritix.core.Helper;
import com.norritix.core.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;

public abstract class ContentItem implements Comparable<ContentItem>, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Example: ids 2 and 5 give -3, so id 2 sorts first; with equal ids the uris are compared
	 * ignoring case.
	 */
	public int compareTo(ContentItem another) {
		if(id==another.id)
			return uri.compareToIgnoreCase(another.uri);
		return id-another.id;
	}

	/**
	 * Non-static inner class that pairs a token with its checksum; setVaultFileToken mutates it in
	 * place.
	 */
	class VaultFileToken{
		VaultFileToken(String sToken, String sChecksum)
		{
			this.sToken = sToken;
			this.sChecksum = sChecksum;
		}
		String sToken;
		String sChecksum;
	}

	public static enum ContentType {
		Undefined, Music, Photo, Video, Document;
	}

	protected NodeBase node;
	protected ContentType contentType;	

	protected int id;
	protected String token;
	protected VaultFileToken vaultFileToken;
	
	protected String uri;
	protected String mimeType;
	protected long fileSize;
	protected String title;
	protected String sExt;
	protected boolean selected;
	protected boolean playable;
	/**
	 * Set to uri.hashCode() by setUri, or to -1 for a null uri; equals also compares it.
	 */
	protected int uriHash;
	protected boolean bProtected;
	protected String streamingUri;
	protected long streamingFileSize;
	protected boolean thumbnail = true;

	public boolean hasThumbnail() {
		return thumbnail;
	}

	public void setHasThumbnail(boolean hasThumb) {
		thumbnail = hasThumb;
	}

	/**
	 * An id of -1 marks the item as unset. Strings start empty rather than null, which the setters
	 * keep by mapping null to "".
	 */
	public ContentItem(NodeBase node, ContentType content_type) {
		this.node = node;
		this.contentType = content_type;
		this.id = -1;
		this.token = "";
		this.vaultFileToken = null;
		this.uri = "";
		this.mimeType = "";
		this.fileSize = 0;
		this.title = "";
		this.sExt = "";
		this.selected = false;
		this.playable = true;
		this.uriHash = -1;
		this.streamingUri = "";
		this.streamingFileSize = 0;
		this.bProtected = false;
	}

	/**
	 * node, contentType, token, vaultFileToken, selected and bProtected are not copied and keep
	 * this item's own values.
	 */
	public void copy(ContentItem item){
		this.thumbnail = item.thumbnail;
		this.id = item.id;
		this.uri = item.uri;
		this.mimeType = item.mimeType;
		this.fileSize = item.fileSize;
		this.title = item.title;
		this.sExt = item.sExt;
		this.playable = item.playable;
		this.uriHash = item.uriHash;
		this.streamingUri = item.streamingUri;
		this.streamingFileSize = item.streamingFileSize;
	}

	/**
	 * Set unique value that represent this item.
	 */
	public void setID(int id) {
		this.id = id;
	}

	public int getID() {
		return this.id;
	}

	public void setToken(String sToken) {
		this.token = (sToken == null ? "" : sToken);
	}

	public String getToken() {
		return this.token;
	}


	public void clearVaultFileToken(){
		this.vaultFileToken = null;
	}

	/**
	 * Replaces any existing pair with a new one holding empty strings.
	 */
	public void setVaultFileToken() {
		this.vaultFileToken = new VaultFileToken("", "");
	}
	
	/**
	 * An existing pair is updated in place, so any reference obtained from getVaultFileToken sees
	 * the new values.
	 */
	public void setVaultFileToken(String sToken, String sChecksum) {
		if(this.vaultFileToken == null)
		{
			this.vaultFileToken = new VaultFileToken(sToken, sChecksum);
		}
		else
		{
			this.vaultFileToken.sToken = sToken;
			this.vaultFileToken.sChecksum = sChecksum;
		}
	}
	
	public VaultFileToken getVaultFileToken(){
		return vaultFileToken;
	}

	public void setUri(String uri) {
		if (uri != null) {
			this.uri = uri;
			this.uriHash = uri.hashCode();
		} else {
			this.uri = "";
			this.uriHash = -1;
		}
	}

	public String getUri() {
		if(node!=null)
			node.restoreConnection();
		return this.uri;
	}

	public void setMimeType(String mime_type) {
		this.mimeType = (mime_type == null ? "" : mime_type);
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setFileSize(long file_size) {
		this.fileSize = file_size;
	}

	public long getFileSize() {
		// A size of 0 or less counts as unknown and triggers a count. The count only runs for HTTP
		// nodes off the main thread, so in other cases the stored value is returned.
		if (fileSize <= 0) {
			calculateFileSize();
		}
		return this.fileSize;
	}

	public void calculateFileSize(){
		// The size is found by reading the whole stream in 4096-byte chunks. A read or close error
		// sets it to 0, which leaves it unknown, so the next getFileSize tries again.
		if (fileSize <= 0 && this.node.isHttpNode() && !Helper.isMainThread()) {
			this.node.restoreConnection();
			
			// calculate size 
			InputStream inStream = this.node.getInputStream(this, null);
			long lSize = 0;
			try {
				byte[] tmp = new byte[4096];
				for (;;) {
					int count = inStream.read(tmp);
					if (count == -1)
						break;
					lSize += count;
				}

			} catch (IOException e) {
				Log.d("Jalrorio", this.node.getNodeNameString() + " calculateFileSize error " + e.getMessage());
				lSize = 0;

			} finally {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.d("Jalrorio", this.node.getNodeNameString() + " calculateFileSize: failed to close stream " + e.getMessage());
					lSize = 0;
				}
			}
			// set size 
			synchronized (this) {
				this.fileSize = lSize;
			}
		}
	}

	public String getFormattedFileSize() {
		// A size of 0 shows as an empty string instead of a formatted "0".
		if (fileSize == 0)
			return "";
		return Helper.getStringFromBytes(this.getNode().getContext(), fileSize);
	}

	public void setTitle(String title) {
		this.title = (title==null ? "" : title);
	}

	public String getTitle() {
		return this.title;
	}

	public void setExtension(String sExt) {
		this.sExt = (sExt==null ? "" : sExt);
	}

	public String getExtension() {
		// Falls back to the extension of the decoded uri when none was set.
		return (sExt!=null && sExt.length()>0 ? sExt : PathUtils.getExtension(getDecodedUri()));
	}

	/** The uri URL-decoded, or as it is when it doesn't decode (a literal '%'). */
	public String getDecodedUri() {
		String sUri = getUri();
		try {
			sUri = URLDecoder.decode(sUri);
		} catch (IllegalArgumentException e) {
			// keep the raw uri
		}
		return sUri;
	}

	public void setContentType(ContentType content_type) {
		this.contentType = content_type;
	}

	public ContentType getContentType() {
		return this.contentType;
	}

	public NodeBase getNode() {
		return this.node;
	}

	public void setNode( NodeBase node) {
		this.node = node;
	}
	public void setSelected(){
		selected = true;
	}
	public void clearSelected(){
		selected = false;
	}
	public void toggleSelected(){
		selected = !selected;
	}

	public boolean getSelected(){
		return this.selected;
	}
	public void setPlayable(boolean playable) {
		this.playable = playable;
	}
	public boolean getPlayable(){
		return playable;
	}

	public void SetProtected(){
		bProtected = true;
	}
	public void SetProtected(boolean bProtected){
		this.bProtected = bProtected;
	}
	public boolean IsProtected()
	{
		return bProtected;
	}

	/**
	 * Matches against the last path segment of the uri joined to the title, lowercased. The search
	 * string itself is not lowercased, so callers must pass it in lowercase. Example: uri
	 * "/a/Clip.mp4" and title "Trip" give "clip.mp4trip".
	 */
	public boolean search(String searchString) {
		int nIndex = uri.lastIndexOf('/');
		String searchBuffer;
		if( nIndex < 0 ){
			searchBuffer = uri;
		}
		else
			searchBuffer = uri.substring( nIndex + 1 );

		searchBuffer += title;
		searchBuffer = searchBuffer.toLowerCase();
		return searchBuffer.contains(searchString);
	}

	/**
	 * Loads a photo's or video's thumbnail through its node and writes it as a JPEG at quality 75
	 * to a temp file in the app cache directory. It returns the absolute path, or "" when there is
	 * no thumbnail uri, the bitmap fails to load, compression fails or an IOException occurs.
	 */
	private static String saveThumbToCache(ContentItem item) {
		String filePath = "";
		try {
			String uri = "";
			if(item.getContentType() == ContentType.Photo) {
				uri = ((PhotoItem)item).getThumbnailUri();
			} else if(item.getContentType() == ContentType.Video) {
				uri = ((VideoItem)item).getThumbnailUri();
			}
			if(uri.length() == 0)
				return filePath;

			// The current time in milliseconds is used only as the temp file name prefix.
			String title = String.valueOf(System.currentTimeMillis());

			File f = File.createTempFile(title, ".jpg", item.getNode().getContext().getCacheDir());
			f.deleteOnExit();
			Bitmap bmp = item.getNode().loadThumbnailImage(uri);
			if(bmp != null) {
				FileOutputStream os = new FileOutputStream(f);
				if(bmp.compress(Bitmap.CompressFormat.JPEG, 75, os)) {
					filePath = f.getAbsolutePath();
				}
				if(os != null) {
					os.close();
				}
			} else {
				// Removes the empty temp file when no bitmap could be loaded.
				f.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return filePath;
	}

	@Override
	public ContentItem clone() {
		ContentItem item = null;
		// Each cast assumes the subclass matches the content type; Undefined matches no case, so
		// null is returned.
		switch(this.getContentType()) {
		case Music:
			SongItem song = new SongItem(this.node);
			song.copy((SongItem)this);
			item = (ContentItem)song;
			break;
		case Photo:
			PhotoItem photo = new PhotoItem(this.node);
			photo.copy((PhotoItem)this);
			item = (ContentItem)photo;
			break;
		case Video:
			VideoItem video = new VideoItem(this.node);
			video.copy((VideoItem)this);
			item = (ContentItem)video;
			break;
		case Document:
			DocumentItem doc = new DocumentItem(this.node);
			doc.copy((DocumentItem)this);
			item = (ContentItem)doc;
			break;
		}
		return item;
	}

	/**
	 * Copies the source item's fields into a new item bound to the given node, then applies the
	 * given id and uri. The streaming uri is cleared because it belongs to the source.
	 */
	public static ContentItem createSimilar(ContentItem sourceItem, NodeBase node, String uri, int id) {
		ContentItem item = null;

		switch(sourceItem.getContentType()) {
		case Music:
			SongItem song = new SongItem(node);
			song.copy((SongItem)sourceItem);
			item = (ContentItem)song;
			break;
		case Photo:
			PhotoItem photo = new PhotoItem(node);
			photo.copy((PhotoItem)sourceItem);
			// Points the copy at a local cached file, so its thumbnail no longer has to be loaded
			// through the source node.
			photo.setThumbnailUri( saveThumbToCache(sourceItem) );
			item = (ContentItem)photo;
			break;
		case Video:
			VideoItem video = new VideoItem(node);
			video.copy((VideoItem)sourceItem);
			video.setThumbnailUri( saveThumbToCache(sourceItem) );
			item = (ContentItem)video;
			break;
		case Document:
			DocumentItem doc = new DocumentItem(node);
			doc.copy((DocumentItem)sourceItem);
			item = (ContentItem)doc;
			break;
		}
		item.setID(id);
		item.setUri(uri);
		item.setStreamingUri("");
		return item;
	}

	// dummy functions 
	public void setThumbnailUri(String uri) {
	}

	public String getThumbnailUri() {
		return (new String(""));
	}

	public String getMaxImgUri() {
		return (new String(""));
	}

	public void setStreamingUri(String uri) {
		this.streamingUri = (uri==null ? "" : uri);
	}

	/**
	 * A cached streaming uri is reused except on Vault nodes, where it is queried every time. If
	 * the query returns false, the plain uri is used.
	 */
	public String getStreamingUri() {

		String newUri;
		this.node.restoreConnection();
		if( (this.streamingUri.length() > 0) && (this.node.getNodeType() != NodeFactory.NodeType.Vault))
			newUri = this.streamingUri;
		else {
			android.util.Log.d("getStreamingUri", "calling node.QueryStreamingUri");
			//Query the streaming URI
			// NOTE: the node is expected to store the streaming URI via setStreamingUri,
			// otherwise the original URI is used
			if( this.node.QueryStreamingUri(this) )
				newUri = this.streamingUri;
			else
				newUri = this.getUri();
		}
		return newUri;
	}
	public void setStreamingFileSize(long file_size) {
		this.streamingFileSize = file_size;
	}

	public long getStreamingFileSize() {
		// Falls back to getFileSize, which may trigger a byte count, when no positive streaming
		// size is set.
		if (this.streamingFileSize > 0)
			return this.streamingFileSize;
		return getFileSize();
	}

	public int getUriHash() {
		return uriHash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The cast is unchecked, so passing a non-ContentItem throws ClassCastException instead of
		// returning false.
		ContentItem other = (ContentItem) obj;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		if (uriHash != other.uriHash)
			return false;
		return true;
	}

}
