/*
 * Connects the app's media node framework to an Atom/XML photo web service. It lists the user's
 * albums, loads each album's photos into a shared photo list and per-album playlists, creates,
 * renames and deletes albums, and uploads and removes photos. Requests go through HTTP helpers
 * inherited from the parent node, and every reply is parsed with the standard DOM parser. The
 * first getPhotoList call made while logged in starts a LoadPhotosTask. That task refreshes
 * m_AlbumList, fetches each non-empty album feed and notifies observers as items arrive and when
 * loading ends. m_AlbumList is the album cache that the create, delete, rename and upload methods
 * look names up in, case-insensitively, and picID numbers items in the order they are built.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.util.Log;

import com.norritix.R;
import com.norritix.core.Helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NodePicasa extends NodeGoogle {		
	
	/**
	 * Cached record of one album, built from the album feed or from a successful CreateAlbum. sId
	 * forms the album entry and feed URLs, sEditUrl is fetched by renameAlbum to get the current
	 * entry, and nCnt lets the load task skip empty albums.
	 */
	private class PicasaAlbum {
		String sAlbum;	// Name
		String sId;		// Unique ID
		String sEditUrl;// If you do a GET on this URL, you can edit/delete
		int	  nCnt;		// The number of photos in the album (can be 0)
			
		PicasaAlbum(String iAlbum,String iId, String iEditUrl,int nCnt) { 
			sAlbum = iAlbum;
			sId = iId;
			sEditUrl = iEditUrl;
			this.nCnt = nCnt;
		}
	};

	/** Base address of the photo service's data API; a test points it at loopback. */
	static String PICASA_SERVER = "https://picasaweb.google.com/";

	/**
	 * Refilled from scratch by QueryPhotoAlbums, appended to by CreateAlbum and shrunk by
	 * DeleteAlbum. LoadPhotosTask iterates it while loading, and every name lookup takes the first
	 * case-insensitive match.
	 */
	ArrayList<PicasaAlbum> m_AlbumList;
	
	/**
	 * Id given to each PhotoItem built by LoadMedia or saveItem, incremented after use; it is not
	 * reset here, so ids keep rising across loads of this node.
	 */
	int picID =0;
		
	/**
	 * Chooses the photo service for the parent's sign-in and HTTP handling, starts with an empty
	 * album cache, and installs the album-functions helper bound to this node.
	 */
	public NodePicasa(Context mContext) {
		super(mContext,NodeFactory.NodeType.Picasa);	
		mService = NodeGoogle.eGoogleService.ePicasa;
		m_AlbumList =  new ArrayList<PicasaAlbum>();
		photoAlbumNodeFunctions = new PicasaAlbumFunctions(this); 
	}

	@Override
	public int getNodeName() {
		return R.string.node_name_picasa;
	}

	@Override
	public int getNodeIcon() {
		return R.drawable.icon_picasa;
	}

	@Override
	public boolean isHttpNode() {
		return true;
	}
	
	@Override
	public boolean supportsMusic() { return false; }
	
	@Override
	public boolean supportsPhotos() { return true; }
	
	@Override
	public boolean supportsVideos() { return false; }
	
	@Override
	public boolean supportsDocuments() { return false; }
	@Override
	public boolean supportsMusicPlaylists() { return false; }
	
	@Override
	public boolean supportsPhotoAlbums() { return true; }

	@Override
	public boolean supportsRemovePhotosFromAlbums() { return false;	}
	
	@Override
	public boolean supportsMovingBetweenAlbums() { return false;	}
	

	@Override
	public ContentList getPhotoList() {
		// Returns null while signed out. The first signed-in call creates an empty list before
		// starting the load, because LoadMedia only appends while photoList is non-null. The
		// method returns at once, and the list fills in the background; later calls return the
		// same list without reloading.
		if (!m_bLoggedIn) return null;
		if (photoList == null) {
			photoList = new ContentList(this);
			LoadPhotos();
		}
		return photoList;
	}
	

	/**
	 * The task receives this node as its first argument, which doInBackground casts to NodePicasa.
	 * The method returns true even when starting the task throws. In that case photoList is reset
	 * to null, so the next getPhotoList call retries, and observers get a LoadFailed message.
	 */
	boolean LoadPhotos() {
		try{
			LoadPhotosTask lpt = new LoadPhotosTask();
			lpt.execute(this,null,this);

		}
		catch (Exception e) {
			e.printStackTrace();
			// Tell the observers the load failed
			photoList = null;
			setMediaLoading(ContentItem.ContentType.Photo, false, false);
			this.setChanged();
			this.notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed,this, true));
		}

		return true;
	}
	
	// Escapes the characters that would break the XML request body
	private static String escapeXml(String s) {
		// A null name is passed through unchanged, and the concatenation below then writes it as
		// the text "null".
		if (s == null) return s;
		// The ampersand must be replaced first, or the ampersands added for < and > would be
		// escaped again. For example, "A&B<1>" becomes "A&amp;B&lt;1&gt;". Quotes are left as they
		// are because the name only goes into element text.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Returns false without any request when an album of that name is already cached, comparing
	 * case-insensitively ("trip" matches "Trip"). Otherwise it POSTs a new public Atom album
	 * entry, and on a non-empty reply reads the new album's id and edit link and caches it with a
	 * count of 0.
	 */
	public boolean CreateAlbum(String sAlbumName) {
		// First do a quick check to see if we have it already
		for (int i=0;i<m_AlbumList.size();i++) {
			if (m_AlbumList.get(i).sAlbum.compareToIgnoreCase(sAlbumName) == 0) {
				return false;
			}
		}
		
		// It doesnt exist - send a POST to create the new album.
		Date now = new Date();
		// Milliseconds since the epoch at the moment of creation, written as the album's
		// timestamp.
		Long longTime = new Long(now.getTime());
		String xml="<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>";
		xml=xml+"<title type='text'>"+escapeXml(sAlbumName)+"</title>";
		xml=xml+"<summary type='text'></summary>";
		xml=xml+"<gphoto:access>public</gphoto:access>";
		xml=xml+"<gphoto:commentingEnabled>true</gphoto:commentingEnabled>";
		xml=xml+"<gphoto:timestamp>"+Long.toString(longTime.longValue())+"</gphoto:timestamp>";
		xml=xml+"<media:group><media:keywords>video</media:keywords></media:group>";
		xml=xml+"<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#album'></category>";
		xml=xml+"</entry>\r\n";
		
		// "user/default" addresses the signed-in account, so no user id is needed here, unlike the
		// delete and rename URLs.
		String sResult = HTTPPostXML(PICASA_SERVER + "data/feed/api/user/default",xml);
		if (sResult.length() == 0) return false;
		
		// Parse out the result.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
		    InputStream is= new ByteArrayInputStream(sResult.getBytes("UTF-8"));
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Element root = builder.parse(is).getDocumentElement();
		    
		    // The root is an 'entry'
		    Element entryElement = root;
   	        // The factory is not namespace aware by default, so this matches the literal prefixed
   	        // name "gphoto:id"; a reply using another prefix yields no id and the method returns
   	        // false. Only the first match is used.
   	        NodeList listIDs = entryElement.getElementsByTagName("gphoto:id");
	        if (listIDs.getLength() == 0) return false;
	        String sId = listIDs.item(0).getTextContent();
   	        
	        // Find the edit URL of the new album
	        String sEditUrl = "";
   	        // Takes the first link whose rel is exactly "edit"; if the reply has none, sEditUrl
   	        // stays empty in the cached album.
   	        NodeList children = entryElement.getElementsByTagName("link");
   	        for (int j = 0; j < children.getLength();j++) {
   	        	Node child = children.item(j);
   		        Element elemChild = (Element)child;
   		        String sAttrName = elemChild.getAttribute("rel");
   		        if (sAttrName.compareTo("edit") == 0) {
   		        	sEditUrl = elemChild.getAttribute("href");
   		        	break;
   		        }
   	        }
   	        PicasaAlbum newAlbum = new PicasaAlbum(sAlbumName,sId,sEditUrl,0);
   	        m_AlbumList.add(newAlbum);
		    
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		
		return true;
			
	}
	
	/**
	 * Case-insensitive lookup in the cache; returns the first match or null, so callers must check
	 * for null.
	 */
	private PicasaAlbum GetAlbum(String sAlbumName) {
		for (int i=0;i<m_AlbumList.size();i++) {
			if (m_AlbumList.get(i).sAlbum.compareToIgnoreCase(sAlbumName) == 0) {
				return m_AlbumList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Unknown names return false without a request. The DELETE URL embeds the URL-encoded user id
	 * and the album id, and the album leaves the cache only when the reply is non-empty.
	 */
	public boolean DeleteAlbum(String sAlbumName) {
		PicasaAlbum iAlbum = GetAlbum(sAlbumName);
		if (iAlbum == null) return false;
		
		String sResult = HTTPDelete(PICASA_SERVER + "data/entry/api/user/"+URLEncoder.encode(m_sUserID)+"/albumid/"+iAlbum.sId);
		if (sResult.length() == 0) return false;
		m_AlbumList.remove(iAlbum);
		return true;
		
	}
	
	boolean QueryPhotoAlbums() {
		// The cache is cleared before the request, so any failure below leaves it empty rather
		// than stale.
		if (m_AlbumList.size() > 0 ) m_AlbumList.clear();
		// Attempt to locate all the photo albums
		String sResult = HTTPGet(PICASA_SERVER + "data/feed/api/user/default");
		if (sResult == null || sResult.length() == 0) return false; 
		// Parse out the photo albums.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{		
		    InputStream is= new ByteArrayInputStream(sResult.getBytes("UTF-8"));
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Element root = builder.parse(is).getDocumentElement();
		    
		    // Collects every "entry" element at any depth of the feed; each one is read as an
		    // album.
		    NodeList listEntrys = root.getElementsByTagName("entry");
		    for (int i = 0;i < listEntrys.getLength(); i++) {
		    	// For each album, create an instance and store off the URL
		    	String sAlbum = "";
		    	String sEditUrl = "";
		    	String sId = "";
		    	
		    	Node entery = listEntrys.item(i);
		        String sName = entery.getNodeName();
   		        if (sName.compareToIgnoreCase("entry") == 0) {
   		        	
   		        	// Read the album's child nodes
   		        	int cnt = 0;
   		        	// Only the entry's direct children are examined. A title always wins:
   		        	// gphoto:name fills the album name only while no title has been read, and a
   		        	// later title overwrites it.
   		        	NodeList children = entery.getChildNodes();
   		        	for (int j = 0; j < children.getLength();j++) {
   		        		Node child = children.item(j);
   		        		String sChildName = child.getNodeName();
   		        		
   		        		if (sChildName.compareToIgnoreCase("gphoto:id") == 0) {
   		        			sId = child.getTextContent();
   		        		} else if (sChildName.compareToIgnoreCase("title") == 0) {
   		        			sAlbum = child.getTextContent();
   		        		} else if (sChildName.compareToIgnoreCase("gphoto:name") == 0) {
   		        			if (sAlbum.length()==0) sAlbum = child.getTextContent();
   		        		} else if (sChildName.compareToIgnoreCase("link") == 0) {
   		        	        Element elemChild = (Element)child;
   		        	        String sAttrName = elemChild.getAttribute("rel");
   		        	        if (sAttrName.compareTo("edit") == 0) {
   		        	        	sEditUrl = elemChild.getAttribute("href");
   		        	        }
   		        		} else if (sChildName.compareToIgnoreCase("gphoto:numphotos") == 0) {
   		        			String numPhotos = child.getTextContent();
   		        			cnt = 0;
   		        			try {
   		        				cnt = Integer.parseInt(numPhotos);
   		        			}
   		        			catch (Exception ex) {
   		        			}
   		        		}
   		        	}
   		        	// Fields absent from the entry stay as empty strings in the cached album.
   		        	PicasaAlbum n = new PicasaAlbum(sAlbum,sId,sEditUrl,cnt);
   		        	m_AlbumList.add(n);
   		        }
		    }
		    
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * pl already carries the new name, and oldName locates the cached album. The current entry is
	 * fetched from its edit URL, its single title gets the new text, and the document is
	 * serialized and PUT back to the album entry URL. For example, renaming "Trip" to "Beach"
	 * finds "Trip", sets the title text to "Beach", and updates the cache only after a successful
	 * PUT.
	 */
	public boolean renameAlbum(Playlist pl, String oldName) {
		PicasaAlbum album = GetAlbum(oldName);
		if (album == null) return false;
		
		String sOldXML = HTTPGet(album.sEditUrl.replace("http://", "https://"));
		if (sOldXML.length() == 0) return false;
		
		String sXML = "";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
		    InputStream is= new ByteArrayInputStream(sOldXML.getBytes("UTF-8"));
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document dom = builder.parse(is);
		    NodeList listTitles = dom.getDocumentElement().getElementsByTagName("title");
	        // The whole document must hold exactly one title element; zero or several abort the
	        // rename with false.
	        if (listTitles.getLength() != 1) return false;
	        Node nodeTitle = listTitles.item(0);
	        nodeTitle.setTextContent(pl.getName());
	        
	        sXML = Helper.getStringFromXMLDocument(dom);
		    
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		String sUrl = PICASA_SERVER + "data/entry/api/user/"+URLEncoder.encode(m_sUserID)+"/albumid/"+album.sId;
		StringBuilder sResult = new StringBuilder();
		if (HTTPPutXML(sUrl, sXML,sResult)) {
			album.sAlbum = pl.getName();
		} else {
			return false;
		}
		
		return true;
	}
		
	
	
	@Override
	public boolean needCaching(MemoryCache.ImageType type) {
		if (type == MemoryCache.ImageType.THUMBNAIL) return true;
		return false;
	}
	
	@Override
	public boolean isAsync() {
		return true;
	}
	
	@Override
	public boolean useStreamMediaPlayer(){
		return false;
	}
	
	/**
	 * Falls back to "default" when no album name matches. This gives the same URL segment that
	 * saveItem uses when no playlist is given.
	 */
	private String getAlbumID(String sAlbumName) {
		for (int i=0;i<m_AlbumList.size();i++) {
			if (m_AlbumList.get(i).sAlbum.compareToIgnoreCase(sAlbumName) == 0) {
				return m_AlbumList.get(i).sId;
			}
		}
		return "default";
	}
	
	@Override
	public boolean saveItem(ContentItem ci,Playlist pl,TransferCallback tc) {
		
		String sAlbumID = "";
		if (pl != null) {
			String albumName = pl.getName();
			sAlbumID = getAlbumID(albumName);

		}
		// Still empty only when pl is null, or when the matched album was cached without an id.
		if (sAlbumID.length() == 0) sAlbumID = "default";
		
		// Create the appropriate URL
		String sUrl = PICASA_SERVER + "data/feed/api/user/default/albumid/"+sAlbumID;
		
		String sResult = this.SimplePostFile(sUrl, ci, tc);
		if (sResult.length() == 0) {
			itemFailedToAdd(ci);
			return false;
		}
		
		// Used only for its file name, which becomes the new item's name.
		File f = new File(ci.getUri());

		
		// Parse out the result.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
		    InputStream is= new ByteArrayInputStream(sResult.getBytes("UTF-8"));
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Element root = builder.parse(is).getDocumentElement();
		    
		    // The root is an 'entry'
		    String photoURL	= "";
		    String thumbnailURL		= "";
			String title 		= "";
			String description 	= "";
			String date			= "";
			String sDimensionW	= "";
			String sDimensionH	= "";
			String sSize		= "";
			String mimeType     = "";

		    Node entery = root;
	        String sName = entery.getNodeName();
		    // The upload reply's root element must itself be the photo entry; any other root
		    // counts as a failed upload.
		    if (sName.compareToIgnoreCase("entry") == 0) {
		    	NodeList children = entery.getChildNodes();
		    	for (int k = 0; k < children.getLength();k++) {
		    		Node child = children.item(k);
		    		// Whitespace and other non-element children carry no fields and are skipped.
		    		if (child.getNodeType() != Node.ELEMENT_NODE) continue;
		    		Element element = (Element) child;
		    		String sChildName = child.getNodeName();
		    		
		    		if (sChildName.compareToIgnoreCase("title") == 0) {
		    			title = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("gphoto:timestamp") == 0) {
		    			date = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("gphoto:width") == 0) {
		    			sDimensionW = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("gphoto:height") == 0) {
		    			sDimensionH = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("gphoto:size") == 0) {
		    			sSize = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("summary") == 0) {
		    			description = child.getTextContent();
		    		} else if (sChildName.compareToIgnoreCase("content") == 0) {
		    			Element elemChild = (Element)child;
		    			photoURL = elemChild.getAttribute("src");
		    			mimeType = elemChild.getAttribute("type");
		    		} else if (sChildName.compareToIgnoreCase("media:group") == 0) {
		    			// Takes the last media:thumbnail in the group, unlike LoadMedia, which
		    			// takes the first; with three thumbnails, index 2 is used.
		    			NodeList listMedia = element.getElementsByTagName("media:thumbnail");
		    			int j = listMedia.getLength()-1;
		    			if (j >= 0) {
        			        Node pmedia = listMedia.item(j);
        			        Element elemmedia = (Element)pmedia;
        			        thumbnailURL = elemmedia.getAttribute("url");
		    			}
		    		}
		    	}
		    	
		    	// Create an item
		    	PhotoItem pItem = (PhotoItem) ContentItem.createSimilar(ci, this, f.getName(),-1);
		    	
		    	// The album is the playlist name, or an empty string when uploading without a
		    	// playlist.
		    	if (pl!= null) {
		    		// This stores the album name, as items loaded from the feed do.
		    		pItem.album = pl.getName();
		    	} else {
		    		pItem.album = "";
		    	}
		    	pItem.description = description;
	        	// Sizes and dimensions that are missing or not integers become 0 instead of
	        	// failing the upload.
	        	try {
	        		pItem.fileSize = Integer.parseInt(sSize);
	        	} catch (Exception e) {
	        		pItem.fileSize = 0;
	        	}
	        	try {
	        		pItem.height = Integer.parseInt(sDimensionH);
	        	} catch (Exception e) {
	        		pItem.height = 0;
	        	}
	        	try {
	        		pItem.width = Integer.parseInt(sDimensionW);
	        	} catch(Exception e) {
	        		pItem.width = 0;
	        	}
	        	
	        	// Handle the date
	        	if (date.length() > 0) {
	        		pItem.setDate(Long.parseLong(date));
	        	} else { 
	        		pItem.setDate(System.currentTimeMillis());
	        	}
	        	pItem.id = picID;
	        	pItem.mimeType = mimeType;
	        	pItem.title = title;
				pItem.setUri(photoURL);
				// The thumbnail is overwritten only when the reply supplied one, so an empty URL
				// never replaces what the new item already holds.
				if (thumbnailURL.length() > 0) pItem.thumbnailUri = thumbnailURL;
				picID++;
				
				// When a playlist is given, addtoNodeAndList adds the item there, and the flag
				// tells itemAddedToNode that this was already done.
				boolean addedtoPlaylist = false;
				if (pl != null) {
					pl.addtoNodeAndList(pItem);
					addedtoPlaylist = true;
				}
				itemAddedToNode(pItem, addedtoPlaylist);
		    	return true;
		    } else {
		    	itemFailedToAdd(ci);
		    	return false;
		    }
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			itemFailedToAdd(ci);
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			itemFailedToAdd(ci);
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			itemFailedToAdd(ci);
			return false;
		}
	}

	@Override
	public void onError(String url) {
		
	}

	@Override
	public boolean onPageFinished(String url) {
		return true;
	}
	
	@Override
	public boolean doRemove(ContentItem ci) {
		// Assumes ci was built by this node, so the cast holds and getPhotoID returns the entry id
		// read by LoadMedia.
		PhotoItem pItem = (PhotoItem)ci;
		// The photo id is the feed's id URL with its scheme switched to https. An empty delete
		// reply reports the removal as failed.
		String sUrl = pItem.getPhotoID().replace("http://", "https://");
		String sResult = HTTPDelete(sUrl);
		if (sResult.length() == 0) return false;
		return true;
	}
	
	private int getOptimalImageSize() {
		// Chooses the larger thumbnail size requested in album URLs from the display's longer
		// side. A 1080x1920 screen gives 1920 > 1200, so 1600; a 480x800 screen gives 800.
		int optimalImageSize = 800;
		int maxDimension = Math.max(Helper.GetDisplayMetrics().widthPixels,Helper.GetDisplayMetrics().heightPixels);
		if (maxDimension > 1200) {
			optimalImageSize = 1600;
		}
		return optimalImageSize;
	}
	
	/**
	 * Background load of all albums and their photos. node is set from args[0] when the background
	 * work starts; onProgressUpdate and onPostExecute read it afterwards. didInitialNotification
	 * records whether the first progress message has been sent.
	 */
	protected class LoadPhotosTask extends CustomAsyncTask<Object,Object,Object> {
		NodePicasa node;
		boolean didInitialNotification = false;
		
        @Override
        protected Boolean doInBackground(Object... args) {
    		Log.d("Jalrorio","Picasa.LoadPhotosTask, task no "+Thread.currentThread().getId()+", "+Thread.currentThread().getName());

        	boolean result = false;
        	try { 
        		Log.d("Jalrorio", "Picasa: LoadPhotosTask start");	
        		node = (NodePicasa)args[0];
        		// If the album list cannot be fetched, the task ends with false, but onPostExecute
        		// still sends its update messages.
        		if (!node.QueryPhotoAlbums()) return false;	
			
        		// Loop through all the albums
        		for (int i=0;i<m_AlbumList.size();i++) {
        			Log.d("Jalrorio", "Picasa: Loading album "+String.valueOf(i));
        			PicasaAlbum iAlbum = m_AlbumList.get(i);
        			
        			Playlist pl = null;
        			if (iAlbum != null) {
        				Log.d("Jalrorio", "Picasa: Adding album "+iAlbum.sAlbum);
        				// A playlist is added for every album, including empty ones, before the
        				// count check, so empty albums still appear in the album list.
        				pl = node.getPhotoAlbums().addtoList(iAlbum.sAlbum);				
        			}
				
        			// If there are no entries in the album, dont actually download it.
        			if (iAlbum.nCnt == 0) continue;
				
        			String sAlbumURL = PICASA_SERVER + "data/feed/api/user/default/albumid/";
        			sAlbumURL += iAlbum.sId;
        			int imageSize = getOptimalImageSize();
        			// For an album id of 123 on a large screen this gives
        			// "…/albumid/123?imgmax=d&thumbsize=200,1600". The two thumbnail sizes become
        			// the thumbnail and the full-size links that LoadMedia reads.
        			sAlbumURL = sAlbumURL + "?imgmax=d&thumbsize=200," + imageSize;
        			
        			String sResult = HTTPGet(sAlbumURL);
        			// An album whose feed comes back empty is skipped, but a LoadMedia failure
        			// stops the whole load.
        			if (sResult.length() == 0) continue;

        			if (!LoadMedia(pl,sResult)) 
        				return false;

        		}

        		// Album playlists are sorted once, after every album has been processed.
        		Collections.sort(node.getPhotoAlbums().getList(),NodeBase.PHOTO_ALBUM_ORDER);
        		result = true;
        	}
        	catch(Exception ex) {
        		ex.printStackTrace();
        	}
        	
        	return result;
        }
		
		/**
		 * Parses one album feed and turns each entry into a PhotoItem. Each item is appended to
		 * the shared photoList under its lock and to the album's playlist. Returns false, which
		 * aborts the load, when the user is signed out or photoList has been cleared. After each
		 * album, the whole photo list is re-sorted and a progress update is published.
		 */
		protected boolean LoadMedia(Playlist pl,String sResult) {
			// Parse out the result.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// pl is dereferenced here, so this method expects a non-null playlist.
				Log.d("Jalrorio", "Picasa loadMedia for "+pl.getName());		
			    InputStream is= new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			    DocumentBuilder builder = factory.newDocumentBuilder();
			    Element root = builder.parse(is).getDocumentElement();
			    
			    // Each entry is one photo
			    NodeList listEntrys = root.getElementsByTagName("entry");
			    for (int j = 0;j < listEntrys.getLength(); j++) {
			    	
					String photoURL	= "";
				    String thumbnailURL		= "";
				    String fullSizeURL 		= "";
					String title 		= "";
					String description 	= "";
					String date			= "";
					String sDimensionW	= "";
					String sDimensionH	= "";
					String sSize		= "";
					String mimeType     = "";
					String photoID	= "";

				    Node entery = listEntrys.item(j);
			        String sName = entery.getNodeName();
			        if (sName.compareToIgnoreCase("entry") == 0) {
			        	NodeList children = entery.getChildNodes();
			        	for (int k = 0; k < children.getLength();k++) {
			        		Node child = children.item(k);
			        		if (child.getNodeType() != Node.ELEMENT_NODE) continue;
			        		Element element = (Element) child;
			        		String sChildName = child.getNodeName();
			        		
			        		if (sChildName.compareToIgnoreCase("title") == 0) {
			        			title = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("gphoto:timestamp") == 0) {
			        			date = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("gphoto:width") == 0) {
			        			sDimensionW = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("gphoto:height") == 0) {
			        			sDimensionH = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("gphoto:size") == 0) {
			        			sSize = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("id") == 0) {
			        			photoID = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("summary") == 0) {
			        			description = child.getTextContent();
			        		} else if (sChildName.compareToIgnoreCase("content") == 0) {
			        			Element elemChild = (Element)child;
			        			photoURL = elemChild.getAttribute("src");
			        			mimeType = elemChild.getAttribute("type");
			        		} else if (sChildName.compareToIgnoreCase("media:group") == 0) {
			        			// The first thumbnail becomes the thumbnail URL and the second
			        			// becomes the displayed image; the content src is kept separately
			        			// as the maximum-size image.
			        			NodeList listMedia = element.getElementsByTagName("media:thumbnail");
			        			if (listMedia.getLength() > 0) {
	        				        Node pmedia = listMedia.item(0);
	        				        Element elemmedia = (Element)pmedia;
	        				        thumbnailURL = elemmedia.getAttribute("url");
	        				        
	        				        pmedia = listMedia.item(1);
	        				        elemmedia = (Element)pmedia;
	        				        fullSizeURL = elemmedia.getAttribute("url");
			        			}
			        		}
			        	}
			        	
			        	// Create an item
			        	PhotoItem pItem = new PhotoItem(node);
			        	
			        	if (pl!= null) pItem.album = pl.getName();
			        	pItem.description = description;
		            	try {
		            		pItem.fileSize = Integer.parseInt(sSize);
		            	} catch (Exception e) {
		            		pItem.fileSize = 0;
		            	}
		            	try {
		            		pItem.height = Integer.parseInt(sDimensionH);
		            	} catch (Exception e) {
		            		pItem.height = 0;
		            	}
		            	try {
		            		pItem.width = Integer.parseInt(sDimensionW);
		            	} catch(Exception e) {
		            		pItem.width = 0;
		            	}
		            	
		            	// Handle the date
		            	if (date.length() > 0) {
		            		pItem.setDate(Long.parseLong(date));
		            	} else {
		            		pItem.setDate(System.currentTimeMillis());
		            	}

		            	pItem.id = picID;
		            	pItem.mimeType = mimeType;
		            	pItem.thumbnailUri = thumbnailURL;
		            	pItem.title = title;
		    			pItem.setUri(fullSizeURL);
		    			pItem.setMaxImgUri(photoURL);
		    			pItem.setPhotoID(photoID);
		            	
		            		// Appends under the same lock as the sort below. A sign-out or a
		            		// cleared list stops the album's parse at once, leaving earlier items
		            		// in place.
		            		if (m_bLoggedIn&&photoList!=null) {
		            			synchronized(photoList) {
		            				photoList.add(pItem);
		            			}
		            		} else {
		            			return false;
		            		}
		            		if (pl != null) {
		            			pl.addtoList(pItem);
		            		}
		            		// Incremented only after the item has been stored, so ids follow the
		            		// order items were added.
		            		picID++;
			        }
			    }
		    	
		    	// Newest photos first
		    	if (photoList!=null&&photoList.getList().size() > 0) {
		    		synchronized(photoList) {
		    			ArrayList<ContentItem> list = photoList.getList();
		    			// Sorts in descending date order: an item dated the 2nd compares as
		    			// earlier in the list than one dated the 1st, and equal dates keep their
		    			// relative order, since the list sort is stable.
		    			Collections.sort(list,new Comparator<ContentItem>(){
		    				@Override
		    				public int compare(ContentItem e1, ContentItem e2){
		    					if (((PhotoItem)e1)._getDate().before(((PhotoItem)e2)._getDate())) {
		    						return 1;
		    					}
		    					if (((PhotoItem)e1)._getDate().after(((PhotoItem)e2)._getDate())) {
		    						return -1;
		    					}
		    					return 0;
		    				}
		    			});
		    		}
		    	}
		    	
		    	// Triggers onProgressUpdate, so observers can show each album's photos as soon as
		    	// they are parsed.
		    	publishProgress(0);
			    
			} catch(ParserConfigurationException e) {
				e.printStackTrace();
				return false;
			} catch (SAXException e) {
				e.printStackTrace();
				return false;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
    	
        	
        @Override
        protected void onPreExecute() {
        		super.onPreExecute();
        		// Marks photo loading as started before any background work runs.
        		setMediaLoading(ContentItem.ContentType.Photo, true, false);
        }
        @Override
        protected void onProgressUpdate(Object... values) {
    		// The first update is always sent. After that, updates are sent only while the list
    		// holds fewer than 100 items: with 40 items observers are notified again, with 150
    		// they wait for onPostExecute.
    		if (node.photoList != null && (!didInitialNotification || node.photoList.count() < 100)) {
    			didInitialNotification = true;
    			setChanged();
    			notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node,false));
    		}
        }
        
        @Override
        protected void onCancelled() {
	        // Cancellation clears the loading flag but sends none of the final update messages.
	        super.onCancelled();
	        setMediaLoading(ContentItem.ContentType.Photo, false, false);
        }

        @Override
        protected void onPostExecute(Object result) {
    		Log.d("Jalrorio", "Picasa: load finished");	
        	super.onPostExecute(result);
    		
        	// Both the photo list and the album list update are sent whether the load succeeded or
        	// not, then the loading flag is cleared. setChanged comes before each notifyObservers
        	// call because notifying clears the changed flag.
        	setChanged();
    		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node,true,true));
        	setChanged();
    		notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node,true,true));
    		setMediaLoading(ContentItem.ContentType.Photo, false, true);
        }
	}

}
