/*
 * Connects the media library to the Photobucket web service. It logs in with a user name and
 * password, signs its API requests with OAuth 1.0 HMAC-SHA1 parameters, and loads, uploads,
 * renames and deletes albums and media. LoginTask stores the session token, token secret,
 * subdomain and user name; later requests build their URLs on that subdomain and fold the token
 * secret into the signing key. LoadPhotosTask fetches the flat album tree once and fills the photo
 * and video lists plus the matching album lists. Each signed request first fetches the server's
 * time, and some blocking calls made on the main thread move to a worker thread that is polled for
 * up to 10 seconds.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.norritix.R;
import com.norritix.core.Helper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NodePhotobucket extends NodeBase  {
	/**
	 * Sent as oauth_consumer_key in every argument list built by LoadGeneralParams.
	 */
	private static String m_sConsumerKey = "YOUR_CONSUMER_KEY";
	/**
	 * Consumer secret; GenerateHash joins it with '&' and the session secret to form the HMAC key.
	 */
	private static String m_sSecret = "YOUR_CONSUMER_SECRET";
	private static String PB_VSN = "1.0";
	private static String PB_HMAC = "HMAC-SHA1";
	/** Base address of the service (login, time, signatures: they sign it in its http:// form); a test points it at loopback. */
	private static String PB_SERVER = "https://api.photobucket.com/";
	/**
	 * Token from the login reply; once it is non-empty, LoadGeneralParams adds it as oauth_token
	 * and LoginTask counts the node as logged in.
	 */
	private String m_sSessionToken = "";
	/**
	 * Token secret from login, appended after '&' in the signing key; while it is empty the key is
	 * just the consumer secret plus '&'.
	 */
	private String m_sSessionSecret = "";
	/**
	 * Host from the login reply on which album, media and upload URLs are built.
	 */
	private String m_sSubDomain = "";
	private String m_sUser = "";
	/**
	 * Last server time obtained; a failed time fetch reuses this value rather than leaving the
	 * request unsigned.
	 */
	private String m_sTimestamp = "";

	/**
	 * Completion flag shared by HTTPPut and HTTPDelete with their worker thread; the waiting
	 * caller polls it.
	 */
	private boolean m_bHTTPFinished;
	/**
	 * Result written by the HTTPPut and HTTPDelete worker threads and read back by the waiting
	 * caller.
	 */
	private String m_sHttpResult;
	private InputStream m_InputStream;
	 private Handler handler = null;

	 /**
	  * Message codes that the handler turns into LoginFailed and LoadFailed notifications.
	  */
	 private final int LOGIN_FAILED_MSG = 2;
	 private final int LOAD_FAILED_MSG = 3;

	NodePhotobucket(Context context) {
		super(context, NodeFactory.NodeType.Photobucket);
		
	     // Album operations for photos and for videos go through two separate function objects
	     // bound to this node.
	     photoAlbumNodeFunctions =  new PhotobucketAlbumFunctions(this, ContentItem.ContentType.Photo); 
	     videoPlaylistNodeFunctions =  new PhotobucketAlbumFunctions(this, ContentItem.ContentType.Video);
	     
		 // Built with the no-argument constructor, so messages are handled on the thread that
		 // created the node; failure paths post here with this node in obj and 1 in arg1, and arg1
		 // == 1 becomes the notification's true flag.
		 handler = new Handler() {
	            public void handleMessage(Message msg) { 						      	
	            	NodePhotobucket node = (NodePhotobucket)msg.obj;
	               switch (msg.what) {
	               case LOGIN_FAILED_MSG: {
	            	   setChanged();
	            	   notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoginFailed, node, msg.arg1 == 1));
	            	    break; }
	               case LOAD_FAILED_MSG: {
	            	   setChanged();
	            	   notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, node, msg.arg1 == 1));
	            	    break; }
	               }
	            }
	        };	     
	}
	
	
	@Override	
	public int getNodeName() { return R.string.node_name_photobucket; }
	@Override	
	public int getNodeIcon() { return R.drawable.icon_photobucket; }
	
	public boolean useStreamMediaPlayer()	{ return false; }	// playing is done via streaming uri or actual uri
	/**
	 * Only THUMBNAIL images are reported as needing the cache.
	 */
	public boolean needCaching(MemoryCache.ImageType type) {
		return type == MemoryCache.ImageType.THUMBNAIL;
	}
	public boolean isHttpNode()	{ return true; }	
	public boolean isAsync()	{ return true; }			

	// video/media permissions	
	public boolean playsInBrowser()	{ return false; }	
	public boolean supportsMusic()	{ return false; }
	public boolean supportsPhotos()	{ return true; }
	public boolean supportsVideos()	{ return true; }
	public boolean supportsMusicPlaylists() { return false; }
	public boolean supportsVideoPlaylists() { return true; }
	public boolean supportsPhotoAlbums() { return true; }
	public boolean supportsRemovePhotosFromAlbums()	{ return false; }	
	public boolean supportsMovingBetweenAlbums()	{ return false; }	
	public boolean supportsVideoDownload() { return false; }
	public boolean supportsDeleteItems() { return true; }
	// login stuff
	public LoginMethod getLoginMethod() { return LoginMethod.directLogin; }
	public boolean supportsDocuments()	{ return false; }

	@Override
	public Boolean QueryStreamingUri(ContentItem item) {
		return true;
	}
	
	/**
	 * Expects a decimal count of milliseconds since the epoch, so "1000" is one second after it; a
	 * non-numeric string throws NumberFormatException.
	 */
	protected Date ParseDate(String sDate) {
		return new Date(Long.parseLong(sDate));
	}
	
	/**
	 * On the main thread the stream is opened by a worker while the caller polls every 100 ms for
	 * up to 10 s (100 polls), returning null if the worker has not finished. Off the main thread
	 * the stream is opened directly.
	 */
	public InputStream getInputStream(final ContentItem item, TransferCallback callback) {
        if ( Helper.isMainThread() )
        {	
				m_bHTTPFinished = false;
				m_InputStream = null;
				final InputStream[] stream = new InputStream[1];
				final boolean[] state = new boolean[2];	// [0] finished, [1] caller stopped waiting
				new Thread(new Runnable() 
				{
					public void run() 
					{
						InputStream in = doGetInputStream(item);
						synchronized (state) {
							// If the caller has already given up, nobody will read this stream, so
							// it is closed here instead of being left open.
							if (state[1]) {
								closeQuietly(in);
								return;
							}
							stream[0] = in;
							state[0] = true;
						}
	        		}	
	        	}).start();

				int iWaitingTime = 0;
	        	while ( !isFinished(state) && iWaitingTime < 10000 ) //wait till the Request is finished
	        	{
	        		Helper.sleepThread(100);
	        		iWaitingTime += 100;
	        	}
				// Under the lock, setting state[1] when nothing has arrived makes a late worker
				// close its stream; when state[0] is set, the stream is handed to the caller.
				synchronized (state) {
					state[1] = !state[0];
					return stream[0];
				}
        }
        else
        {
        	return doGetInputStream(item);
        }
	}
	
	/**
	 * Opens an unsigned connection to the item's URI; a malformed URI or an I/O error is logged
	 * and yields null.
	 */
	private InputStream doGetInputStream(ContentItem item) {
		InputStream in = null;
        try {
        	// Get input stream for url, and save in a variable
            URL url = new URL(item.getUri());
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            in = httpcon.getInputStream();
        } catch (MalformedURLException e) {
        	Log.e("Jalrorio", "Photobucket: invalid item uri", e);
        } catch (IOException e) {
        	Log.e("Jalrorio", "Photobucket: failed to open item stream", e);
        }
        return in;
	}
	
	/**
	 * Reads the finished flag under the same lock the worker uses to publish, so the stream
	 * written before the flag is visible here.
	 */
	private static boolean isFinished(boolean[] state) {
		synchronized (state) {
			return state[0];
		}
	}

	/**
	 * Returns whatever URL.getContent yields, cast to InputStream; malformed URLs and I/O errors
	 * are swallowed and give null.
	 */
	public InputStream getMediaInputStream(String sUri) {
		InputStream ret = null;
		try {
			URL url = new URL(sUri);
			ret = (InputStream) url.getContent();
		} catch (MalformedURLException e1) {
		} catch (IOException e1) {
		}
		return ret;
	}

    /**
     * A local file wins; otherwise decoding is tried up to 5 times within a 1024×1024 bound, and
     * null is returned if all five attempts fail.
     */
    public Bitmap loadImage(String uri)
    {
    	Bitmap b = loadLocalFile(uri);
    	int i = 0;
    	while (i < 5 && b == null)
    	{
    		b = decodePicture(uri,1024,1024);
    		i++;
    	}
    	return b;
    }
    
    /**
     * Same retry scheme as loadImage, but bounded by the node's thumbnail size, passed as
     * thumbHeight then thumbWidth.
     */
    public Bitmap loadThumbnailImage(String uri)
    {
    	Bitmap b = loadLocalFile(uri);
    	int i = 0;
    	while (i < 5 && b == null)
    	{
    		b = decodePicture(uri,thumbHeight, thumbWidth);
    		i++;
    	}
    	return b;
    }
	
	/**
	 * True only when the root element has a direct child named status (any case) whose text is
	 * "ok" (any case); nested status elements, parse failures and any exception give false.
	 */
	private boolean ParseResult(String sResult) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {

			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			Node response = root;
			
			NodeList children = response.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeName().compareToIgnoreCase("status") == 0) {
					if (child.getTextContent().compareToIgnoreCase("ok") == 0) {
						return true;
					}
				}
			}
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * POSTs the percent-encoded name as name= to album/<user> on the subdomain. The request runs
	 * on a worker that publishes under the state lock while this thread polls for up to 10 s, so
	 * the method blocks on any thread; a null or empty result returns false.
	 */
	public boolean createAlbum(String sAlbum, ContentItem.ContentType type) {
		ArrayList<String> Arguments = new ArrayList<String>();
		String sEncodedAlbum = Helper.PercentEncode(sAlbum);
		Arguments.add("name=" + sEncodedAlbum);
		
		final String sPath = "album/" + m_sUser;
		final String sURL = "HTTP://" + m_sSubDomain + "/" + sPath;
		m_bHTTPFinished = false;
		m_sHttpResult = "";
		final String[] result = new String[1];
		final boolean[] state = new boolean[1];
		new Thread(new Runnable() 
		{
			public void run() 
			{
				String s = HTTPPost(sPath,sURL,Arguments);
				synchronized (state) {
					result[0] = s;
					state[0] = true;
				}
    		}	
    	}).start();
		int iWaitingTime = 0;
    	while ( !isFinished(state) && iWaitingTime < 10000 ) //wait till the Request is finished
    	{
    		Helper.sleepThread(100);
    		iWaitingTime += 100;
    	}
    	String sResult;
    	synchronized (state) {
    		sResult = result[0];
    	}
		// Albums are kept in both the photo album list and the video playlist list, as LoadAlbum
		// does. On an ok status the new name goes into the list of the other content type so both
		// lists stay in step, and that list's observers are notified.
		if (sResult != null && sResult.length() != 0) {
			if (ParseResult(sResult)) {
				if (type == ContentItem.ContentType.Video) {
					Playlist pl = new Playlist(sAlbum,this,ContentItem.ContentType.Photo);
					getPhotoAlbums().getList().add(pl);
					setChanged();
					notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated,this,true));
				}
				else {
					Playlist pl = new Playlist(sAlbum,this,ContentItem.ContentType.Video);
					getVideoPlaylists().getList().add(pl);
					setChanged();
					notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated,this,true));
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deletes album/<user>%2F<name> on the subdomain, because URLEncoder turns the slash into %2F;
	 * for example, user "user1" and album "Trip" give album/user1%2FTrip, and the signature covers
	 * that encoded path.
	 */
	public boolean deleteAlbum(Playlist pl) {
		ArrayList<String> Arguments = new ArrayList<String>();
		String sPath = "album/" + URLEncoder.encode(m_sUser + "/" + pl.getName());
		String sURL = "http://" + m_sSubDomain + "/";
		String sResult = HTTPDelete(sPath,sURL,Arguments);
		if (sResult != null && sResult.length() != 0) {
			// On an ok status, the album of the same name in the other type's list is emptied and
			// removed so the two lists keep matching names.
			if (ParseResult(sResult)) {				
				// delete all items inside
				ListOfPlaylists list = null;
				NodeMessage.NodeMessageType msgType;
				if (pl.GetType() == ContentItem.ContentType.Photo) {
					list = getVideoPlaylists();
					msgType = NodeMessage.NodeMessageType.VideoPlayListsUpdated;
				}
				else {
					list = getPhotoAlbums();
					msgType = NodeMessage.NodeMessageType.PhotoAlbumListUpdated;
				}
				Playlist plOther = list.find(pl.getName());
				if (plOther != null) {
					plOther.clear();
					list.getList().remove(plOther);
				}

				setChanged();
              	notifyObservers(new NodeMessage(msgType, this, true));
return true;				
			}
		}
return false;
	}
		
	/**
	 * Renames with a PUT to album/<user>%2F<oldName>, with the new percent-encoded name in name=;
	 * the path is encoded the same way as in deleteAlbum.
	 */
	public boolean renameAlbum(Playlist pl,String oldName) {
		ArrayList<String> args = new ArrayList<String>();
		String sPath = "album/" + URLEncoder.encode(m_sUser + "/" + oldName);
		String sURL = "HTTP://" + m_sSubDomain + "/";
		String sAlbumName = Helper.PercentEncode(pl.getName());
		args.add("name=" + sAlbumName);
		String sResult = HTTPPut(sPath, sURL, args);
		if (sResult != null && sResult.length() != 0) {
			if (ParseResult(sResult)) {
				ListOfPlaylists list = null;
				NodeMessage.NodeMessageType msgType;
				if (pl.GetType() == ContentItem.ContentType.Video) {
					list = getPhotoAlbums();
					msgType = NodeMessage.NodeMessageType.PhotoAlbumListUpdated;
				}
				else {
					list = getVideoPlaylists();
					msgType = NodeMessage.NodeMessageType.VideoPlayListsUpdated;
				}
				// The lookup uses oldName because the counterpart entry still carries the name
				// from before the rename; its name field is then overwritten with the new one.
				Playlist plOther = list.find(oldName);
				plOther.name = pl.name;
				setChanged();
              	notifyObservers(new NodeMessage(msgType, this, true));				
return true;
			}
		}
		return false;
	}
	
	public boolean addSongToPlaylist(Playlist pl,ContentItem item, boolean bNotifyGUI) {
return addSongToPlaylist(pl, item);		
	}
	
	/**
	 * Reports success without making any request; album placement is done by the upload path in
	 * MultipartPostFile.
	 */
	public boolean addSongToPlaylist(Playlist pl,ContentItem item) {
		return true;
	}

	
	/**
	 * Uploads through MultipartPostFile, then reads the reply's first content element to build
	 * this node's copy of the item. An empty reply, a missing content element, no usable URL or
	 * any parse exception calls itemFailedToAdd and returns false.
	 */
	public boolean saveItem(ContentItem item,Playlist pl,TransferCallback callback) {
		String sResult = MultipartPostFile(item,pl,callback);
		if (sResult.length() == 0) {
			itemFailedToAdd(item);
			return false;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {

			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			
			NodeList contentList = root.getElementsByTagName("content");
			if (contentList == null) {
				itemFailedToAdd(item);
				return false;
			}
			Node content = contentList.item(0);
			if (content == null) {
				itemFailedToAdd(item);
				return false;
			}			
			Element contentElement = (Element)content;
			NodeList urlList;
			String sSrcUrl = "";
			String sStreamingUrl = "";
			String sThumbUrl = "";
			// URL preference is sourceurl, then mobileurl, then url; mobileurl is also kept as the
			// streaming URI, and thumb becomes a video's thumbnail.
			urlList = contentElement.getElementsByTagName("sourceurl");
			if (urlList != null && urlList.getLength() > 0) {
				Node uri = urlList.item(0);
				sSrcUrl = uri.getTextContent();
			}
			urlList = contentElement.getElementsByTagName("mobileurl");
			if (urlList != null && urlList.getLength() > 0) {
				Node uri = urlList.item(0);
				sStreamingUrl = uri.getTextContent();
				if (sSrcUrl.length() <= 0)
					sSrcUrl = sStreamingUrl;
			}
			urlList = contentElement.getElementsByTagName("url");
			if (urlList != null && urlList.getLength() > 0) {
				Node uri = urlList.item(0);
				if (sSrcUrl.length() <= 0)
					sSrcUrl = uri.getTextContent();
			}
			urlList = contentElement.getElementsByTagName("thumb");
			if (urlList != null && urlList.getLength() > 0) {
				Node uri = urlList.item(0);
				sThumbUrl = uri.getTextContent();
			}
			if (sSrcUrl.length() <= 0) {
				itemFailedToAdd(item);
				return false;
			}
			
			ContentItem newItem = ContentItem.createSimilar(item, this, sSrcUrl, -1);
			newItem.setStreamingUri(sStreamingUrl);
			if (newItem.getContentType() == ContentItem.ContentType.Photo) {
				PhotoItem newPhoto = (PhotoItem)newItem;
				// The photo's date is set to the upload time, because the reply's timestamp is not
				// read here.
				newPhoto.setDate(System.currentTimeMillis());
			}

			if (newItem.contentType == ContentItem.ContentType.Video) {				
				VideoItem video = (VideoItem)newItem;
				video.setThumbnailUri(sThumbUrl);
			}

			// When a target playlist is given, the item is added to both the node and that
			// playlist, and itemAddedToNode is told so.
			boolean addedtoPlaylist = false;
			if (pl != null) {
				pl.addtoNodeAndList(newItem);
				addedtoPlaylist = true;
			}
			itemAddedToNode(newItem, addedtoPlaylist);
		}
		catch (Exception e) {
			itemFailedToAdd(item);
			return false;
		}

		return true;
	}

	/**
	 * Returns true once a LoginTask has been launched, and the outcome arrives later as LoginDone
	 * or LoginFailed. If the launch throws, a LOGIN_FAILED message is posted and false is
	 * returned; when already logged in, it returns false and sends nothing.
	 */
	@Override
	public boolean directLogin(String username, String password, boolean remember)  {

		boolean bResult = false;
		if (!m_bLoggedIn) {
			try {
				LoginTask login = new LoginTask();
				// LoginTask reads its parameters by position: user name, password, remember flag,
				// then this node.
				login.execute(username,password,new Boolean(remember),this);
				return true;
			}
		    catch (RejectedExecutionException  e)  { 
		    	Message msg = new Message();
		        msg.arg1 = 1;
		        msg.obj = this;
		        msg.what = LOGIN_FAILED_MSG;
		        msg.setTarget(handler);
		        msg.sendToTarget();
		    }
			catch (Exception e)  {
		    	Message msg = new Message();
		        msg.arg1 = 1;
		        msg.obj = this;
		        msg.what = LOGIN_FAILED_MSG;
		        msg.setTarget(handler);
		        msg.sendToTarget();
		    }
			// A failed launch clears the pending-login flag here.
			setLoginPending(false);
		}
        return bResult;
	}

	/**
	 * Runs the direct login in the background and writes the enclosing node's session fields from
	 * that thread; onPostExecute then publishes the outcome.
	 */
	protected class LoginTask extends CustomAsyncTask <Object,Object,Object> {
		String username;
		String password;
		Boolean remember;
		NodePhotobucket node;
		
        protected Boolean doInBackground(Object... params) {
        	Log.d("Jalrorio","Photobucket.LoginTask, task no "+Thread.currentThread().getId()+", "+Thread.currentThread().getName());
    			if (params.length >= 2) {
					username = (String)params[0];
					password = (String)params[1];
	    			remember = (Boolean)params[2];
					if (params.length >= 4 && (params[3] instanceof NodePhotobucket))
	    				node = (NodePhotobucket)params[3];
					// An empty user name or password fails at once, without any request.
					if (username.length() == 0 || password.length() == 0)
						return  new Boolean(false);
					
					// Up to two attempts, stopping as soon as one of them logs in.
					for (int i = 0; i < 2 && m_bLoggedIn == false; i++ ) {
						try {
							String sResult = null;
							ArrayList<String> args = new ArrayList<String>();
							// URLEncoder output is adjusted to OAuth percent-encoding, so space,
							// '*' and '~' become %20, %2A and '~'. For example, "a b*~" encodes to
							// "a+b*%7E" and ends up as "a%20b%2A~".
							args.add("password=" + URLEncoder.encode(password, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
				            // The request goes to PB_SERVER and the signed path is the same
				            // login/direct/<user>, so the signature matches the URL that is
				            // actually called.
				            String sURL = PB_SERVER + "login/direct/";
				            String sUserEncoded = URLEncoder.encode(username, "UTF-8");
				            sURL += sUserEncoded;
				            String sREST = "login/direct/" + sUserEncoded;        
				            sResult = HTTPPost(sREST, sURL, args);
					        if (sResult != null && sResult.length() != 0) {			                
				                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				                
								InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
								DocumentBuilder builder = factory.newDocumentBuilder();
								Document dom = builder.parse(is);
								Element root = dom.getDocumentElement();
								// Token, token secret, subdomain and user name are each taken from
								// the first element of that name anywhere in the reply; a missing
								// element leaves the previous value in place.
								NodeList token = root.getElementsByTagName("oauth_token");
								if (token.getLength() > 0) {									
									m_sSessionToken = token.item(0).getTextContent();
								}					
						    	NodeList tokenSecret = root.getElementsByTagName("oauth_token_secret");
						    	if (tokenSecret.getLength() > 0) {						    		
						    		m_sSessionSecret =  tokenSecret.item(0).getTextContent();
						    	}
							    NodeList subdomain = root.getElementsByTagName("subdomain");
							    if (subdomain.getLength() > 0) {									
									m_sSubDomain = subdomain.item(0).getTextContent();
							    }																	
								NodeList user = root.getElementsByTagName("username");
								if (user.getLength() > 0) {
									m_sUser = user.item(0).getTextContent();
								}
								// Logged in means a non-empty token was obtained; from now on the
								// token secret is part of every signing key.
								if (m_sSessionToken != null)
									node.m_bLoggedIn = m_sSessionToken.length() > 0;
							}
						}
						catch (Exception e) {
						}
					}
    			}
				return new Boolean(node.m_bLoggedIn);
        }
            
        protected void onPreExecute() { super.onPreExecute(); }
        protected void onProgressUpdate(Object... values) { } //this is run when you publishProgress
        protected void onCancelled() { super.onCancelled(); }
        /**
         * Copies the outcome into the login flag and saves the credentials only on success. It
         * then notifies LoginDone or LoginFailed with the true flag; a null result changes
         * nothing.
         */
        protected void onPostExecute(Object result) { 
        	super.onPostExecute(result); 
        	if (result != null) {
        		Boolean loginSuccess = (Boolean)result;        		
        		m_bLoggedIn = loginSuccess;
        		if (node != null) {
        			if (loginSuccess) {
        				node.RememberCredentials(username, password, remember);
        			}
        			NodeMessage.NodeMessageType type = loginSuccess.booleanValue() ? NodeMessage.NodeMessageType.LoginDone : NodeMessage.NodeMessageType.LoginFailed;
        			node.setChanged();
                	notifyObservers(new NodeMessage(type, node, true));
        		}
        	}
        }
    }
	
	/**
	 * Adds the OAuth parameters, a 19-character nonce and the server time to the caller's list,
	 * signs the sorted list, and returns it joined with '&', including oauth_signature. The list
	 * is changed in place, so each request needs a fresh copy. It returns "" when no server time
	 * has ever been obtained, and HTTPGet, doHTTPPut and doHTTPDelete then send their URL without
	 * a query string.
	 */
	String LoadGeneralParams(String sMethod, String sPath, ArrayList<String> Arguments) {
		
        Arguments.add("oauth_consumer_key=" + m_sConsumerKey);
        Arguments.add("oauth_signature_method=" + PB_HMAC);
        Arguments.add("oauth_version=" + PB_VSN);
        if (m_sSessionToken.length() > 0)
        	Arguments.add("oauth_token=" + m_sSessionToken);
        Arguments.add("format=xml");
        String strKey = generateNonce(19);
        Arguments.add("oauth_nonce=" + strKey);
        String sTime = GetTimeStamp();
        // A failed fetch returns "", so the previous timestamp is kept.
        if (sTime.length() > 0)
        	m_sTimestamp = sTime;
        if (m_sTimestamp.length() == 0) {
        	return "";
        }
        Arguments.add("oauth_timestamp=" + m_sTimestamp);
        // Sorting happens inside GetArgumentsString and gives the parameter order the signature
        // base string needs; the second call re-sorts with oauth_signature included.
        String sArgList = GetArgumentsString(Arguments,true,true);
        String sHash = GenerateHash(sMethod,sPath, sArgList);        
        Arguments.add("oauth_signature=" + sHash);
        return GetArgumentsString(Arguments,true,true);
	}
	
	/**
	 * Builds the OAuth base string METHOD&enc(url)&enc(sorted args), where url is PB_SERVER in its
	 * http: form plus the path, not the subdomain the request is actually sent to. The key is the
	 * consumer secret, '&' and the session secret, if there is one; any failure returns null.
	 */
	String GenerateHash(String sMethod,String sPath, String sArgList) {
		
		try {
			String enURL = URLEncoder.encode(PB_SERVER.replaceFirst("^https:", "http:") + sPath,"UTF-8");
			String enArgList = URLEncoder.encode(sArgList, "UTF-8");
			String sBase = sMethod + "&" + enURL + "&" + enArgList;
			String sSecret = m_sSecret + "&";
			if (m_sSessionSecret.length() > 0)
				sSecret += m_sSessionSecret;
			String sHMac = sha1(sBase,sSecret);		
			// Base64.DEFAULT ends its output with a line feed: a 20-byte HMAC gives 28 characters
			// plus '\n', so the last character is dropped before the value is percent-encoded for
			// the query string, where '+', '/' and '=' become %2B, %2F and %3D.
			return URLEncoder.encode(sHMac.substring(0, sHMac.length() - 1) ,"UTF-8");
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Standalone HMAC-SHA1 helper: the key and data use the platform default charset, and the
	 * result is Base64 with the trailing line feed that Base64.DEFAULT adds; any failure is
	 * rethrown as SignatureException.
	 */
	public static String calculateRFC2104HMAC(String data, String key)
		    throws java.security.SignatureException
		{
		    String result;
		    try {

		        // get an hmac_sha1 key from the raw key bytes
		        byte[] keyBytes = key.getBytes();           
		        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

		        // get an hmac_sha1 Mac instance and initialize with the signing key
		        Mac mac = Mac.getInstance("HmacSHA1");
		        mac.init(signingKey);

		        // compute the hmac on input data bytes
		        byte[] rawHmac = mac.doFinal(data.getBytes());

		        // base64-encode the hmac
		        result = new String(Base64.encode(rawHmac, Base64.DEFAULT));
		        System.out.println("MAC : "+result);
		    } catch (Exception e) {
		        throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		    }
		    return result;

		}
	
	/**
	 * HMAC-SHA1 of s, with the key read as US-ASCII and the data as UTF-8, Base64-encoded with a
	 * trailing line feed; returns null if the encoding, algorithm or key is rejected.
	 */
	private String sha1(String s,final String keyString) {
		String sign = null;
		try {
			SecretKeySpec signingKey = new SecretKeySpec(keyString.getBytes("US-ASCII"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			byte[] bytes = mac.doFinal(s.getBytes("UTF-8"));
			sign = new String(Base64.encode(bytes, Base64.DEFAULT));
		}
		catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		}
		return sign;
	}
	
	/**
	 * Sorting changes the caller's list. With separate set, entries are joined by '&' and the
	 * trailing '&' is cut, so ["b=2","a=1"] gives "a=1&b=2"; without it, the entries are simply
	 * concatenated.
	 */
	String GetArgumentsString(ArrayList<String> args, boolean separate,boolean bSort) {
		String ret = "";
		if (bSort)
			Collections.sort(args);
		Iterator<String> i = args.iterator();
		while (i.hasNext()) {
			if (separate) {
				ret += i.next() + "&";
			}
			else
				ret += i.next();
		}
		if (separate)
			ret = ret.substring(0,ret.length() - 1);
		return ret;
	}
	
	/**
	 * Produces two lowercase hex digits per byte, high nibble first; masking with 0xFF keeps
	 * negative bytes in 0..255, so (byte)0xAF gives "af".
	 */
	public static String getHexString(byte[] raw) {

		byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2',
				(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
				(byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c',
				(byte) 'd', (byte) 'e', (byte) 'f' };
		byte[] hex = new byte[2 * raw.length];
		int index = 0;
		for (byte b : raw) {
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		String s = "";
		try {
			s = new String(hex, "ASCII");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	
	/**
	 * Each character is drawn from a 36-entry table using java.util.Random.
	 */
	public String generateNonce(int nLen)
	{
		char[] hexDigits = { '0', '1', '2', '3', '4', '5',  
		        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' ,'G',
		        'H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','Y','Y','Z'};
		Random rn = new Random();
		String sNonce = "";
		for (int i = 0; i < nLen; i++) {
			// nextInt() % 36 lies in -35..35; flipping the sign maps it to 0..35, which is a valid
			// table index.
			int index = rn.nextInt() % 36;
			if (index < 0)
				index *= -1;
			sNonce += hexDigits[index];
		}
		return sNonce;
	}
	
	/**
	 * Fetches the server's current time from PB_SERVER + "time" as the raw response body, with up
	 * to 5 attempts; lines are joined without separators, and "" means every attempt failed.
	 */
	String GetTimeStamp() {
		String sResult = "";
		URL url;
		int i = 0;
		while (i < 5 && sResult.length() == 0) {
			HttpURLConnection connection = null;
			try {
				url = new URL(PB_SERVER + "time");
				connection = (HttpURLConnection)
				        url.openConnection();
				connection.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));           
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
				        stringBuilder.append(line);
				}
				reader.close();
				sResult = stringBuilder.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (connection != null)
					connection.disconnect();
			}
			
			i++;
		}
		return sResult;
	}

	/**
	 * Created lazily on first access; the same list is used by LoadAlbum, createAlbum and
	 * deleteAlbum.
	 */
	@Override
	public ListOfPlaylists getPhotoAlbums() {
		if (photoAlbums == null)
			 photoAlbums = new ListOfPlaylists(this, ContentItem.ContentType.Photo);
		return photoAlbums;
	}
	
	/**
	 * Returns null until logged in. The first call creates both the photo list and the video list
	 * and starts one LoadPhotosTask that fills both, so the list returned starts empty and fills
	 * in the background; if the launch fails, the loading state is cleared for both types and
	 * LOAD_FAILED is posted.
	 */
	@Override
	public ContentList getPhotoList() {
		if ( !m_bLoggedIn )
		{
			return null;
		}
		
	      if (photoList == null) {
	    	  photoList = new ContentList(this);
	    	  // The video list is replaced at the same time because the task loads photos and
	    	  // videos from a single reply.
	    	  videoList = new ContentList(this);
	    	try {
	            LoadPhotosTask loadPhotosTask = new LoadPhotosTask();
	            loadPhotosTask.execute(this,ContentItem.ContentType.Photo,this);           
	    	} catch (Exception e) {
	    		setMediaLoading(ContentItem.ContentType.Photo, false, false);
	    		setMediaLoading(ContentItem.ContentType.Video, false, false);
	    		e.printStackTrace();
			    	Message msg = new Message();
			        msg.arg1 = 1;
			        msg.obj = this;
			        msg.what = LOAD_FAILED_MSG;
			        msg.setTarget(handler);
			        msg.sendToTarget();
	    	}
	      }
	      return photoList;
	}
	
	@Override
	public ListOfPlaylists getVideoPlaylists() {
		if (videoPlaylists == null)
			 videoPlaylists = new ListOfPlaylists(this, ContentItem.ContentType.Video);
		return videoPlaylists;
	}	
	/**
	 * Mirror of getPhotoList entered from the video side; it also recreates both lists and starts
	 * the shared load.
	 */
	@Override
	public ContentList getVideoList() {
		if ( !m_bLoggedIn )
		{
			return null;
		}		
	      if (videoList == null) {
	    	  videoList = new ContentList(this);
	    	  photoList = new ContentList(this);
	    	try {
	            LoadPhotosTask loadPhotosTask = new LoadPhotosTask();
	            loadPhotosTask.execute(this,ContentItem.ContentType.Video,this);           
	    	} catch (Exception e) {
	    		setMediaLoading(ContentItem.ContentType.Photo, false, false);
	    		setMediaLoading(ContentItem.ContentType.Video, false, false);
	    		e.printStackTrace();
			    	Message msg = new Message();
			        msg.arg1 = 1;
			        msg.obj = this;
			        msg.what = LOAD_FAILED_MSG;
			        msg.setTarget(handler);
			        msg.sendToTarget();
	    	}
	      }
	      return videoList;
	}
	
    /**
     * Loads the whole library with one signed GET of album/<user>?recurse=true&view=flat and walks
     * the album tree, adding each media entry to the photo or video list and to its album.
     * Additions and the sort synchronize on the list objects.
     */
    protected class LoadPhotosTask extends CustomAsyncTask<Object,Object,Boolean> {
    	NodePhotobucket node;
    	ContentItem.ContentType contentType;
    	/**
    	 * Set by the first progress notification; after that, further notifications are sent only
    	 * while both lists hold fewer than 100 items.
    	 */
    	boolean didInitialNotification = false;
    	
    	@Override
    	protected Boolean doInBackground(Object... params) {
         
    		Log.d("Jalrorio","Photobucket.LoadPhotosTask, task no "+Thread.currentThread().getId()+", "+Thread.currentThread().getName());
    		// When logged out, the task stops before any request and onPostExecute reports
    		// LoadFailed.
    		if ( !m_bLoggedIn )
			{
				
				return false;
			}

			node = (NodePhotobucket)params[0];
			contentType = (ContentItem.ContentType) params[1];
    		String sResult = null;
    		ArrayList<String> args = new ArrayList<String>();
    		String sPath = "album/" + m_sUser;
    		String sURL = "HTTP://" + m_sSubDomain + "/" + sPath;
    		args.add("recurse=true");
    		args.add("view=flat");
    		sResult = HTTPGet(sPath, sURL, args);
    		if (sResult == null)
    			return false;
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		try {

    			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
    			DocumentBuilder builder = factory.newDocumentBuilder();
    			Document dom = builder.parse(is);
    			Element root = dom.getDocumentElement();
    			NodeList contentList = root.getElementsByTagName("content");
    			// Exactly one content element is required; zero or several fail the load.
    			if (contentList.getLength() != 1)
    				return false;
    			NodeList subNodes = contentList.item(0).getChildNodes();
    			if (subNodes == null)
    				return false;
    			Node album = null;
    			// Only the first album child is walked, as the root of the recursive tree.
    			for (int i = 0; i < subNodes.getLength(); i++) {
    				String sName = subNodes.item(i).getNodeName();
    				if (sName.compareToIgnoreCase("album") == 0) {
    					album = subNodes.item(i);
    					break;
    				}
    			}
    			if (album != null) {
	    			boolean bResult = LoadAlbum(album,true);

	    			// Photos are sorted newest first: the comparator returns 1 when the first date
	    			// is earlier, which moves later dates to the front.
	    			if (photoList != null && photoList.getList().size() > 0) {
	    				synchronized (photoList) {
	    					ArrayList<ContentItem> list = photoList.getList();
	    					Collections.sort(list,new Comparator<ContentItem>() {
		    				    public int compare(ContentItem item1, ContentItem item2) {
		    				    	PhotoItem pi1 = (PhotoItem)item1;
		    				    	PhotoItem pi2 = (PhotoItem)item2;
		    				        return pi1._getDate().before(pi2._getDate()) ? 1 : pi1._getDate().after(pi2._getDate()) ? -1: 0;
		    				    }
		    				});
						}
	    			}

	    				// Triggers one onProgressUpdate before onPostExecute sends the final
	    				// notifications.
	    				publishProgress(0);		    			
	    			return bResult;
    			}
    		} catch (ParserConfigurationException e) {
    		} catch (SAXException e) {
    		} catch (IOException e) {
    		}
    		return false;    		
    	}
    	
    	/**
    	 * Album names arrive as paths, and everything up to the first '/' is stripped:
    	 * "user1/Trip" becomes "Trip", "user1/Trip/Day1" becomes "Trip/Day1", and a name without
    	 * '/' stays whole because indexOf returns -1. A top-level album named after the user
    	 * becomes "" and is not listed, while every other album goes into both album lists. Any
    	 * failing child album or media aborts the whole walk with false.
    	 */
    	protected boolean LoadAlbum(Node album, boolean bTopLevel) {
			Element albumElement = (Element) album;
			String sFullName = albumElement.getAttribute("name");
			int iFirstDelim = sFullName.indexOf("/");
			String sAlbumName = sFullName.substring(iFirstDelim+1);   // since this album comes in tree form, strip off the parent album name			
			Log.d("Jalrorio","Photobucket: LoadAlbum \""+sAlbumName+"\" top level: "+String.valueOf(bTopLevel));
			
			if ( bTopLevel && sAlbumName.equalsIgnoreCase(node.m_sUser) )
			{
				sAlbumName = "";
			}
			else
			{
				node.getVideoPlaylists().addtoList(sAlbumName);
				node.getPhotoAlbums().addtoList(sAlbumName);
			}
			
			NodeList subNodes = albumElement.getChildNodes();
			if (subNodes != null) {				
				for (int i = 0; i < subNodes.getLength(); i++) {
					Node subNode = subNodes.item(i);
					String sName = subNode.getNodeName();
					if (sName.compareToIgnoreCase("album") == 0) {
						if (!LoadAlbum(subNode,false))
							return false;
					}
					else {
						if (sName.compareToIgnoreCase("media") == 0)
							if (!LoadMedia(subNode,sAlbumName))
								return false;
					}
				}
			}
			return true;
		}

		/**
		 * Collects the media's child elements and creates a VideoItem when type is "video" (any
		 * case), or a PhotoItem otherwise, then appends it to the matching node list and album. It
		 * returns false, which aborts the load, when that list is missing or the node is no longer
		 * logged in.
		 */
		protected boolean LoadMedia(Node media, String sAlbumName) {
			String sUrl = "";
			String sStreamingUrl = "";
			String sBaseUrl = "";
			String sThumbUrl = "";
			String sDescription = "";
			String sTitle = "";
			Element mediaElement = (Element) media;
			String sType = mediaElement.getAttribute("type");
			String sTimestamp = mediaElement.getAttribute("uploaddate");
			NodeList children = mediaElement.getChildNodes();
			if (children == null) {
					return true;
			}
			for (int k = 0; k < children.getLength(); k++ ) {
				Node child = children.item(k);
				if (child == null)
					continue;
				String sChildName = child.getNodeName();
				if (sChildName == null)
					continue;
				// Source URL choice: sourceurl always overwrites, mobileurl fills it only while it
				// is empty, and url is the fallback after the loop, so sourceurl wins whatever the
				// child order.
				if (sChildName.compareToIgnoreCase("mobileurl") == 0) {
					sStreamingUrl = child.getTextContent();
					if (sUrl.length() <= 0)
						sUrl = child.getTextContent();
				}
				else {
					if (sChildName.compareToIgnoreCase("url") == 0) 
						sBaseUrl = child.getTextContent();
					else {
						if (sChildName.compareToIgnoreCase("sourceurl") == 0) {
							sUrl = child.getTextContent();
						}
						else {
							if (sChildName.compareToIgnoreCase("description") == 0) {
								sDescription = child.getTextContent();
							}
							else {
								if (sChildName.compareToIgnoreCase("title") == 0) {
									sTitle = child.getTextContent();
								}
								else {
									if (sChildName.compareToIgnoreCase("thumb") == 0)
										sThumbUrl = child.getTextContent();
								}
							}
						}
					}
				}				
			}
			if (sUrl.length() == 0)
				sUrl = sBaseUrl;
			Playlist pl = null;
			if (sType.compareToIgnoreCase("video") == 0) {
					VideoItem item = new VideoItem(node);
					item.setUri(sUrl);
					if (sStreamingUrl.length() > 0)						
						item.setStreamingUri(sStreamingUrl);
					item.setAlbum(sAlbumName);
					item.setDescription(sDescription);
					try {
						// uploaddate is in seconds and is converted to milliseconds, so 1000
						// becomes 1000000; a missing or non-numeric value gives date 0.
						item.setDate(Long.parseLong(sTimestamp) * 1000);
					}
					catch (Exception e){
						item.setDate(0);
					}
					if (sTitle.length() > 0)
						item.setTitle(sTitle);
					else
						item.setTitle(sUrl.substring(sUrl.lastIndexOf('/') + 1));
					item.setThumbnailUri(sThumbUrl);
					if ( videoList != null && m_bLoggedIn )
					{
						synchronized(videoList)
			    		{
							videoList.add(item);
			    		}
					}
					else
					{					
						return false;
					}					
					// Media of the account root has an empty album name and is added to the list
					// without a playlist.
					if (sAlbumName.length() > 0)
						pl = node.getVideoPlaylists().find(sAlbumName);
			        if (pl != null) {
			        	pl.addtoList(item);
			    		Log.d("Jalrorio","Photobucket video added to album "+sAlbumName);
			        }
			        else
			    		Log.d("Jalrorio","Photobucket video NO ALBUM "+sAlbumName);
			}
			else {
					PhotoItem item = new PhotoItem(node);
					item.setUri(sUrl);
					item.setAlbum(sAlbumName);
					item.setDescription(sDescription);					
					if (sTitle.length() == 0) {
						// A segment containing an encoded slash is decoded, cut at its last '/'
						// again, and trimmed at the first '&': "a%2Fb.jpg&s=1" becomes
						// "a/b.jpg&s=1", then "b.jpg&s=1", then "b.jpg".
						String fName = sUrl.substring(sUrl.lastIndexOf('/') + 1);
						if (fName.contains("%2F") || fName.contains("%2f")) {
							fName = URLDecoder.decode(fName);
							fName = fName.substring(fName.lastIndexOf('/') + 1);
							if (fName.contains("&"))
								fName = fName.substring(0,fName.indexOf("&"));
						}
						sTitle = fName;
					}
					item.setTitle(sTitle);			
					item.setThumbnailUri(sThumbUrl);
					try {
						item.setDate(Long.parseLong(sTimestamp) * 1000);
					}
					catch (Exception e) {
						item.setDate(0);
					}
					if ( photoList != null && m_bLoggedIn )
					{
					synchronized(photoList)
			    	{
						photoList.add(item);
			    	}
					}		
					else
					{						
						return false;
					}
					if (sAlbumName.length() > 0)
						pl = node.getPhotoAlbums().find(sAlbumName);
			        if (pl != null) {
			        	pl.addtoList(item);
			    		Log.d("Jalrorio","Photobucket photo added to album "+sAlbumName);
			        }
			        else
			    		Log.d("Jalrorio","Photobucket photo NO ALBUM "+sAlbumName);
			}			
			// The photo album list is re-sorted with PHOTO_ALBUM_ORDER after each media entry.
			Collections.sort(node.getPhotoAlbums().getList(), PHOTO_ALBUM_ORDER);
			return true;
		}		
    	
        /**
         * Marks photos and videos as loading before the background work starts.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            setMediaLoading(ContentItem.ContentType.Photo, true, false);
    		setMediaLoading(ContentItem.ContentType.Video, true, false);
        }
            
        protected void onProgressUpdate(Object... values) 
        {        	
			// Because && binds tighter than ||, the rule reads: notify the first time, or whenever
			// both lists are absent or hold under 100 items. These updates carry false, while the
			// final ones in onPostExecute carry true.
			if ( !didInitialNotification || (node.photoList == null || node.photoList.count() < 100) && (node.videoList == null || node.videoList.count() < 100) )
			{
				didInitialNotification = true;
				setChanged();
		    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node, false));
		    	setChanged();
		    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, node, false));
			}
        }
        
        protected void onCancelled()
        {
            super.onCancelled();
            // Cancellation clears the loading state for both types, passing true as the third
            // argument.
            setMediaLoading(ContentItem.ContentType.Photo, false, true);
    		setMediaLoading(ContentItem.ContentType.Video, false, true);
        }            
        /**
         * Clears the loading state with the outcome; success sends updates for all four lists, and
         * failure sends a single LoadFailed.
         */
        protected void onPostExecute(Boolean result) 
        { 
        	super.onPostExecute(result); 
        	setMediaLoading(ContentItem.ContentType.Photo, false, result);
    		setMediaLoading(ContentItem.ContentType.Video, false, result);
        	if (result) {
        		setChanged();
    	    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node, true,true));
    	    	setChanged();
    	    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node, true,true));
    	    	setChanged();
    	    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, node, true,true));
    	    	setChanged();
    	    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.VideoPlayListsUpdated, node, true,true));
        	}
        	else
        	{
        		setChanged();
    	    	notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, node, true));
        	}
        	
        }
    } 
    
	/**
	 * The signed parameters become the query string of sURL, while the signature covers the path
	 * relative to PB_SERVER. Up to 5 attempts are made with a 15 s read timeout; body lines are
	 * joined with '\n', and null means all attempts failed.
	 */
	private String HTTPGet(String sPath,String sURL,ArrayList<String> Arguments) {
		String sRet = null;
			 String sArgList = LoadGeneralParams("GET", sPath, Arguments);
			 if (sArgList.length() > 0)
				 sURL += "?" + sArgList;
			 int cnt = 0;
			 while ((cnt < 5) && sRet == null) {
				try {
					    URL url = new URL(sURL);
					    HttpURLConnection connection = (HttpURLConnection)
					        url.openConnection();	                    
	                    connection.setRequestMethod("GET");
	                    connection.setReadTimeout(15000);
	                    connection.connect();
	                    // getResponseCode sends the request and waits for the status line; its
	                    // value is not used.
	                    connection.getResponseCode();
	                    connection.getResponseMessage();
	                    					    
	 					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder stringBuilder = new StringBuilder();	
						
						String line = null;
						while ((line = reader.readLine()) != null)
						{
						        stringBuilder.append(line + "\n");
						}
						
						connection.disconnect();
	                    sRet = stringBuilder.toString();		       				    
				}
				catch (Exception e) {
				}
				cnt++;
			 }
		return sRet;
	}

	
    /**
     * On the main thread the PUT runs on a worker that writes the m_sHttpResult field and sets
     * m_bHTTPFinished, while the caller polls every 100 ms for up to 10 s. The local of the same
     * name then copies the field, which is still "" if the worker has not finished; off the main
     * thread, doHTTPPut runs directly.
     */
    private String HTTPPut(final String sPath,final String sURL,final ArrayList<String> Arguments) 
    {
	String m_sHttpResult;
        if ( Helper.isMainThread() )
        {	
				m_bHTTPFinished = false;
				this.m_sHttpResult = "";
				new Thread(new Runnable() 
				{
					public void run() 
					{
						NodePhotobucket.this.m_sHttpResult = doHTTPPut(sPath,sURL,Arguments);
	        			m_bHTTPFinished = true;
	        		}	
	        	}).start();

				int iWaitingTime = 0;
	        	while ( m_bHTTPFinished == false && iWaitingTime < 10000 ) //wait till the Request is finished
	        	{
	        		Helper.sleepThread(100);
	        		iWaitingTime += 100;
	        	}
				m_sHttpResult = this.m_sHttpResult;
        }
        else
        {
        	m_sHttpResult = doHTTPPut(sPath,sURL,Arguments);
        }
        
	return m_sHttpResult;    
    }
    
	/**
	 * Sends the signed arguments as a query on sURL + sPath, or just sURL when there are none,
	 * with up to 5 attempts. After the fifth failure it returns the error stream's body, with
	 * lines ended by '\r', if the server sent one; otherwise it returns null.
	 */
	private String doHTTPPut(String sPath,String sURL,ArrayList<String> Arguments) {
		String sRet = null;
		String sArgList;

		HttpURLConnection connection = null;
		sArgList = LoadGeneralParams("PUT", sPath, Arguments);

		if (sArgList.length() <= 0) {
			sPath = sURL;
		}
		else
			sPath = sURL + sPath + '?' + sArgList;

		int cnt = 0;
		while ((cnt < 5) && sRet == null) {
			try {

				URL url = new URL(sPath);
				connection = (HttpURLConnection)url.openConnection();	                    
				connection.setRequestMethod("PUT");
				connection.setReadTimeout(15000);
				connection.connect();
				connection.getResponseCode();
				connection.getResponseMessage();

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				//read the response
				StringBuilder stringBuilder = new StringBuilder();  
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				connection.disconnect();
				sRet = stringBuilder.toString();		       				    
			}
			catch (Exception e) {
				if (cnt >= 4 && connection != null) {
					InputStream iserr = connection.getErrorStream();
					if (iserr == null)
						break;
					BufferedReader rd = new BufferedReader(new InputStreamReader(iserr));
					StringBuffer response = new StringBuffer(); 
					try {
						String line;
						while ((line = rd.readLine()) != null) {
							response.append(line);
							response.append('\r');
						}
						sRet = response.toString();
					} catch (IOException e1) {
					}
				}
			}
			cnt++;
		}
		return sRet;
	}
    
    /**
     * Same main-thread offload and 10 s poll as HTTPPut, using the same m_sHttpResult field and
     * m_bHTTPFinished flag.
     */
    private String HTTPDelete(final String sPath,final String sURL,final ArrayList<String> Arguments) 
    {
    	String m_sHttpResult;
        if ( Helper.isMainThread() )
        {	
				m_bHTTPFinished = false;
				this.m_sHttpResult = "";
				new Thread(new Runnable() 
				{
					public void run() 
					{
						NodePhotobucket.this.m_sHttpResult = doHTTPDelete(sPath,sURL,Arguments);
	        			m_bHTTPFinished = true;
	        		}	
	        	}).start();

				int iWaitingTime = 0;
	        	while ( m_bHTTPFinished == false && iWaitingTime < 10000 ) //wait till the Request is finished
	        	{
	        		Helper.sleepThread(100);
	        		iWaitingTime += 100;
	        	}
				m_sHttpResult = this.m_sHttpResult;
        }
        else
        {
        	m_sHttpResult = doHTTPDelete(sPath,sURL,Arguments);
        }

	return m_sHttpResult;    	
    }
    
	/**
	 * Builds the URL as sURL + sPath + '?' + the signed arguments, leaving sURL unchanged when
	 * there are none. Success returns the body; on an error reply it logs the error document's
	 * message child and returns "" without another attempt, as it also does when there is no error
	 * stream or the error body will not parse.
	 */
	private String doHTTPDelete(String sPath,String sURL,ArrayList<String> Arguments) {
		String sRet = null;
		String sArgList;
		
		HttpURLConnection connection = null;
			 sArgList = LoadGeneralParams("DELETE", sPath, Arguments);
			 if (sArgList.length() > 0)
	                sURL = sURL + sPath + '?' + sArgList;
			 int cnt = 0;
			 while ((cnt < 5) && sRet == null) {
				try {
								    				
					 URL url = new URL(sURL);
					 connection = (HttpURLConnection)url.openConnection();
					 connection.setDoOutput(false);
					 connection.setRequestMethod("DELETE");
	                 connection.setRequestProperty("Accept", "*/*");					 					 	             
	                 connection.setReadTimeout(15000);
	                 connection.connect();
	                 connection.getResponseCode();
	                 connection.getResponseMessage();
	                 
	                 BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder stringBuilder = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null)
						{
						        stringBuilder.append(line + "\n");
						}						
	                    sRet = stringBuilder.toString();		       	
	                    
				}
				catch (Exception e) {
					InputStream is = connection.getErrorStream();					
			        if ( is == null )
			        	return "";
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					StringBuffer response = new StringBuffer(); 
					try {
						String line;
						while ((line = rd.readLine()) != null) {
							response.append(line);
							response.append('\r');
						}
						String sResponse = response.toString();
						String sMsg = "";
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try {
							InputStream isr = new ByteArrayInputStream(sResponse.getBytes("UTF-8"));
							DocumentBuilder builder = factory.newDocumentBuilder();
							Document dom = builder.parse(isr);
							Element root = dom.getDocumentElement();
							Node resp = root;
							
							NodeList children = resp.getChildNodes();
							for (int i = 0; i < children.getLength(); i++) {
								Node child = children.item(i);
								if (child.getNodeName().compareToIgnoreCase("message") == 0) {
									sMsg = child.getTextContent();
									break;
								}
							}
						} catch (ParserConfigurationException e1) {
							return "";
						} catch (SAXException e1) {
							return "";
						} catch (IOException e1) {
							return "";
						} catch (Exception e1) {
							return "";
						}
						
						Log.e("Jalrorio","Error in photobucket HTTPDelete"+sMsg);
						return "";
										
					} catch (IOException e1) {
					}
				}
				finally {
					if (connection != null)
						connection.disconnect();
				}
				cnt++;
			 }
		return sRet;
	}
	
    /**
     * Uploads the file as multipart/form-data to album/<user>[%2F<album>]/upload on the subdomain;
     * each signed argument becomes its own form field, followed by the file part. Returns the
     * reply text, or "" on cancel, failure or a missing response.
     */
    public String MultipartPostFile(ContentItem item,Playlist pl,TransferCallback callback) {
        String sAlbum = "";
        if (pl != null) {
        	 sAlbum = pl.getName();
        	 if (sAlbum.length() > 0)
        		 sAlbum = "/" + sAlbum;        
        }
        // The leading slash is encoded together with the name, so album "Trip" for user "user1"
        // gives album/user1%2FTrip/upload, and no album gives album/user1/upload.
        String sAlbumEncoded =  URLEncoder.encode(sAlbum);
        String sPath = "album/" + m_sUser + sAlbumEncoded + "/upload";
        String sUrl = "http://" + m_sSubDomain + "/" + sPath;       
        String sType = "";
        if (item instanceof PhotoItem)
        	sType = "type=image";
        if (item instanceof VideoItem)
        	sType = "type=video";
        ArrayList<String> Arguments = new ArrayList<String>();
        Arguments.add(sType);
        Arguments.add("description=");
        Arguments.add("title=");
		String sArgList = LoadGeneralParams("POST", sPath, Arguments);
		
		final String lineEnd = "\r\n";
	    final String twoHyphens = "--";
	    final String boundary = "--DATA--BOUNDARY--";
	    String multiPart = "";
		multiPart += twoHyphens + boundary + lineEnd;
		// Each name=value pair is split at '='; a pair like "title=" gives a one-element array, so
		// value stays "". The signature was percent-encoded for query use and is decoded back to
		// raw Base64 for its form field.
		String[] arguments = sArgList.split("&");
		for (int i = 0; i < arguments.length; i++ ) {
			String pair = arguments[i];
			String[] split = pair.split("=");
			String key = split[0];
			String value = "";
			try {
				value = split[1];
			}
			catch (Exception e) {
			}
		    multiPart += "Content-Disposition: form-data; name=\"" + key + "\"";
		    multiPart += lineEnd;
		    multiPart += lineEnd;
		    if (key.compareTo("oauth_signature") == 0)
		    	multiPart += URLDecoder.decode(value);
		    else
		    	multiPart += value;
		    multiPart += lineEnd;
		    multiPart += twoHyphens + boundary + lineEnd;
		}		
		File uploadFile = new File(item.getUri());
		multiPart += "Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + uploadFile.getName() + "\"";
		multiPart += lineEnd;
		multiPart += "Content-Type: image/jpg";
		multiPart += lineEnd;
		multiPart += lineEnd;
		
		// Closing delimiter: CRLF, then "--" + boundary + "--", then CRLF.
		String multiEnd = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
		InputStream is;
		long fileSize = item.getFileSize();
		if ( fileSize == 0 )
			fileSize = Long.MAX_VALUE;	// unknown size: stream without a fixed length
		Log.d("Jalrorio", "Photobucket upload file size: "+String.valueOf(fileSize)+" bytes");

		if ( callback != null )
			callback.startNewTransfer(item);
		try {
			is = item.getNode().getInputStream(item, callback);
            URL url = new URL(sUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();            
    		connection.setDoInput(true);
    		connection.setDoOutput(true);
    		connection.setUseCaches(false); 
    		// With a known size, the exact body length is declared as file bytes plus the prefix
    		// and suffix lengths; writeBytes writes one byte per char, so string lengths equal
    		// byte counts.
    		if ( fileSize != Long.MAX_VALUE )
    			connection.setFixedLengthStreamingMode((int)fileSize + multiPart.length() + multiEnd.length());
    		connection.setRequestMethod("POST");
    		connection.setRequestProperty("Accept"," */*");
            connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);    
    		DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
            try {
        		outputStream.writeBytes(multiPart);
    		Log.d("Jalrorio", "Wrote prefix: "+multiPart.length()+" bytes");
        		int bufferSize = 1024;
        		byte[] buffer = new byte[bufferSize];
        		int bytesRead = 0;
        		long total = 0;
        		
        		// Copying stops at fileSize even if the stream has more, so the declared fixed
        		// length is never exceeded. Each chunk updates the callback, and a cancel closes
        		// both streams and returns "".
        		while (total < fileSize && (bytesRead = is.read(buffer)) != -1) {
        			if (bytesRead+total > fileSize) {
        				bytesRead = (int)(fileSize - total);
        			}
        			if ( bytesRead > 0 )
        				outputStream.write(buffer, 0, bytesRead);
        			total += bytesRead;
	        		if ( callback != null ) {
	        			callback.setBytesTransferred(total);
	        			if ( callback.isCancelled() ) 
	        			{
	        				is.close();
	        				outputStream.close();
	        				return "";
	        			}	        				
	        		}
        		}
    		Log.d("Jalrorio", "Photobucket finished writing. total: "+String.valueOf(total)+" bytes. Wrote: "+String.valueOf(outputStream.size())+" bytes");
        		outputStream.writeBytes(multiEnd);
    		Log.d("Jalrorio", "Photobucket: wrote suffix");
        		outputStream.close(); 

        		InputStream isResponse = null;
        		// The response is read with a 15 s timeout; failing to get it is logged and
        		// treated as no response.
        		connection.setReadTimeout(15000);
        		try
        		{
        			isResponse = connection.getInputStream();
        		}
        		catch (Exception e)
        		{
        			Log.d("Jalrorio", "getInputStream exception");
        			e.printStackTrace();
        		}
        		if ( callback != null )
        			callback.finished();
        		
        		if ( isResponse == null ) {
        			closeQuietly(is);
        			connection.disconnect();
        			return "";
        		}

    		Log.d("Jalrorio", "Photobucket got input stream.");
        		InputStreamReader isr = new InputStreamReader(isResponse);
        		BufferedReader rd = new BufferedReader(isr);

        		String s = "";
        		String sLine;
        		while ((sLine = rd.readLine()) != null) {
        			s += sLine;
    		    	Log.d("Jalrorio", "Reponce line: "+sLine);
        		}
        				
        		isResponse.close();
        		is.close();
        		return s;

            } catch (Exception e) {
        		e.printStackTrace();
        		closeQuietly(is);
        		connection.disconnect();
        		return "";
    		}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
        
	/**
	 * Form-POSTs the signed arguments to sURL, with up to 5 attempts. Each attempt re-signs a
	 * fresh copy of the caller's arguments, because LoadGeneralParams appends to the list and
	 * every attempt needs a new nonce and timestamp. Reply lines are joined with '\r', and null
	 * means every attempt failed.
	 */
	private String HTTPPost(String sPath,String sURL,ArrayList<String> Arguments) {
		String sRet = null;
		 int cnt = 0;
		 final ArrayList<String> baseArguments = new ArrayList<String>(Arguments);
		 while ((cnt < 5) && sRet == null) {
			 Arguments = new ArrayList<String>(baseArguments);
			 String sArgList = LoadGeneralParams("POST", sPath, Arguments);			
			java.net.HttpURLConnection connection = null;
			try {

				URL url = new URL(sURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length",Integer.toString(sArgList.getBytes().length));
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				// Send request
				DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
				wr.writeBytes (sArgList);
				wr.flush ();
				wr.close ();

				InputStream is = connection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuffer response = new StringBuffer(); 
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
				rd.close();
				sRet = response.toString();
			}
			catch (Exception e) {
				// An error reply's body is read but not kept, so sRet stays null and the loop
				// tries again.
				InputStream is = (connection != null) ? connection.getErrorStream() : null;
				if (is != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					StringBuffer response = new StringBuffer(); 
					try {
						String line;
						while ((line = rd.readLine()) != null) {
							response.append(line);
							response.append('\r');
						}
					} catch (IOException e1) {
					}
				}
			}
			finally {
				if(connection != null) {
					connection.disconnect(); 
					connection = null;
				}
			}
			 cnt++;
		 }
		return sRet;
	}
    
    /**
     * Deletes media/<encoded item URI> on the subdomain, with the whole URI URL-encoded into one
     * path segment; returns true only when the reply's root has a status child reading ok.
     */
    @Override
    public boolean doRemove(ContentItem item)
    {
    	if ( item == null )
    		return false;
    	ArrayList<String> args = new ArrayList<String>();
    	String sPath = "media/" + URLEncoder.encode(item.getUri());
		String sURL = "http://" + m_sSubDomain + "/";
		String sResult = HTTPDelete(sPath,sURL,args);
		if (sResult.length() > 0) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(is);
				Element root = dom.getDocumentElement();
				Node response = root;
				
				NodeList children = response.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeName().compareToIgnoreCase("status") == 0) {
						if (child.getTextContent().compareToIgnoreCase("ok") == 0) {
							return true;
						}
					}
				}
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		}
    	return false;
    }

	public void onError(String err) {
	}

	public boolean onPageFinished(String url) {
		return true;
	}
	
}
