/*
 * Connects the app to the Flickr photo service as a content node. It handles web login, lists the
 * user's photos, videos and sets, opens image and video streams, and uploads items. Login runs in
 * steps: preLogin fetches a frob, getLoginURL builds the signed browser address from it, and once
 * the browser reaches the auth page, onPageFinished or onBrowserDone exchange the frob for a token
 * and user id and call postLogin, which tells observers through handler. Every API call goes
 * through HTTPPost, which adds key, method and token, signs the sorted arguments with GetSignature
 * and returns the XML reply as a string, or an empty string on failure, for the caller to parse
 * with DOM. getPhotoList and getVideoList start LoadMediaTask, which fills both shared lists, the
 * set playlists, mAlbums and mPicList; SetMaxUri, QueryStreamingUri and saveItem later look
 * pictures and sets up in those lists.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.core.Helper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NodeFlickr extends NodeBase
{
	/**
	 * Holds the values parsed for one photo or video that are needed to rebuild its image
	 * addresses later: id, server, farm and secret; each entry goes into mPicList.
	 */
	class FlickrPic
	{
		public String sID = "";
		public String sSourcePath = "";
		public String sSecret = "";
		public String sServerID = "";
		public String sFarm = "";
		public String sTitle = "";
	}
	
	/**
	 * One photoset as read by GetPhotosets; its farm is the fallback when a listed photo carries
	 * none, and its name is how saveItem finds the set that matches a target playlist.
	 */
	class FlickrAlbum
	{
		public String sAlbumName = "";
		public String sId = "";
		public String sDescription = "";
		public String sPrimary = "";
		public String sSecret = "";
		public String sServer = "";
		public String sFarm = "";
		/**
		 * Parsed from the "photos" attribute; stays 0 when the attribute is missing or not a
		 * number.
		 */
		public int nPhotoCount = 0;
		String	GetAlbumID()	{return sId;}
		String	GetAlbumName()	{return sAlbumName;}
	}
	

	/**
	 * Both credentials are static and are reloaded from string resources by each constructor call,
	 * so all instances share the most recently loaded values.
	 */
	private static String m_sApiKey;
	private static String m_sApiSecret;
	/** The service's REST and upload addresses; a test points them at loopback. */
	private static String FLICKR_SERVER = "https://flickr.com/services/rest/";
	/**
	 * Multipart uploads in saveItem post here rather than to the REST address.
	 */
	private static String FLICKR_UPLOAD_SERVER = "https://api.flickr.com/services/upload/";
	/** The image hosts' address pattern (the farm fills its "%s"); a test points it at loopback. */
	private static String FLICKR_IMAGE_SERVER = "http://farm%s.static.flickr.com/";

	/**
	 * Filled by GetPhotosets at the start of each media load, which clears it first; searched by
	 * getAlbumByName.
	 */
	protected ArrayList<FlickrAlbum>	mAlbums;
	/**
	 * Grows with every photo and video parsed; SetMaxUri and QueryStreamingUri search it by id and
	 * take the first match. GetPhotosets clears it before a reload.
	 */
	protected ArrayList<FlickrPic>		mPicList;
	/**
	 * Once non-empty, HTTPPost adds it as auth_token to each signed call; logout empties it.
	 */
	private String						m_sToken;
	/**
	 * Issued by flickr.auth.getFrob in GetToken; it is signed into the login address and later
	 * exchanged for the token by GetSessionToken.
	 */
	private String						m_sFrob;
	/**
	 * The user's nsid, read by GetSessionToken and passed as user_id when listing photosets.
	 */
	private String						m_sUid;
	
	/**
	 * The running load task, if any; the task clears it when it ends or is cancelled, so logout
	 * only cancels a live one.
	 */
	private LoadMediaTask				loadMedia;
	
	private Handler handler;
	
	/**
	 * Set true by the worker threads when their request ends; the waits in preLogin and
	 * GetSessionTokenInThread poll the thread's liveness instead.
	 */
	boolean bHTTPFinished;
	// the frob request that preLogin waits on
	private Thread m_FrobThread;
	// for synchronously getting InputStream
	private boolean m_bHTTPFinished;
	private InputStream m_InputStream;
	
	/**
	 * Message codes for handler; delivery happens on the looper of the thread that built the node,
	 * not on the worker that finished the request.
	 */
	private final int UPDATE_LISTS_MSG = 1;
	private final int LOGGED_IN_MSG = 2;
	private final int LOGIN_FAILED = 3;
	
	
	/**
	 * Sets empty credentials, loads key and secret from resources, creates empty album and picture
	 * lists and builds the handler; no network call is made here.
	 */
	public NodeFlickr(Context con)
	{
		super(con, com.jalrorio.providers.NodeFactory.NodeType.Flickr);
		handler = null;
		m_sToken = "";
		m_sFrob = "";
		m_sUid = "";
		loadMedia = null;
		bHTTPFinished = false;
		m_sApiKey = mContext.getString(R.string.flickr_api_key);
		m_sApiSecret = mContext.getString(R.string.flickr_api_secret);
		mAlbums = new ArrayList<FlickrAlbum>();
		mPicList = new ArrayList<NodeFlickr.FlickrPic>();
		photoAlbumNodeFunctions = new FlickrAlbumFunctions(this);
		
		// A Handler built without arguments binds to the calling thread's Looper, so the
		// constructor must run on a thread that has one.
		handler = new Handler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				// Each message carries the node in obj; for UPDATE_LISTS_MSG, arg1 equal to 1 sets
				// both boolean flags of the list-updated message.
				NodeFlickr node = (NodeFlickr)msg.obj;
				switch (msg.what) {
				case UPDATE_LISTS_MSG:
					setChanged();
					notifyObservers( new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, node, msg.arg1 == 1, (msg.arg1 == 1 ? true : false)) );
					break;
				case LOGGED_IN_MSG:
					NodeFlickr.this.setChanged();
					NodeFlickr.this.notifyObservers( new NodeMessage(NodeMessage.NodeMessageType.LoginDone, node, true) );
					break;
				case LOGIN_FAILED:
					NodeFlickr.this.setChanged();
					NodeFlickr.this.notifyObservers( new NodeMessage(NodeMessage.NodeMessageType.LoginFailed, node, true) );
					break;
				}
			}
		};		
		
	}
	
	/**
	 * Fetches a new frob on a worker thread and blocks up to ten seconds for it, checking every
	 * 100 ms, so the wait spans at most 100 sleeps. Returns true only when a non-empty frob is
	 * present; on timeout it returns false and leaves the thread running, and the next call waits
	 * on that same thread instead of starting another.
	 */
	@Override
	public boolean preLogin()
	{
		// A new request resets the flag and the frob first, so a frob from an earlier attempt never
		// counts as success. While an earlier request still runs, its result is awaited instead.
		bHTTPFinished = false;
		if (m_FrobThread == null || !m_FrobThread.isAlive())
		{
		m_sFrob = "";
		m_FrobThread = new Thread(new Runnable() {
			public void run()
        	{
				// A failed request keeps the frob empty, which is what makes preLogin return
				// false.
				if (!GetToken())
				{
					m_sFrob = "";
				}
				bHTTPFinished = true;
    		}
		});
		m_FrobThread.start();
		}
		final Thread worker = m_FrobThread;

		// The loop stops as soon as the worker dies, so a fast reply costs at most one extra 100
		// ms sleep.
		for(int iWaitingTime=0; worker.isAlive() && (iWaitingTime < 10000); iWaitingTime+=100)
		{
			Helper.sleepThread(100);
		}

		return m_sFrob.length() > 0;
	}

	/**
	 * Exchanges the frob for a session token on a worker thread and blocks up to ten seconds. The
	 * result comes from m_bLoggedIn and m_sToken, which GetSessionToken sets, not from that
	 * method's return value; after a timeout the worker keeps running and may still log in later.
	 */
	boolean GetSessionTokenInThread()
	{
		bHTTPFinished = false;
		final Thread worker = new Thread(new Runnable() {
			public void run()
        	{
				GetSessionToken();
				bHTTPFinished = true;
    		}
		});
		worker.start();

		for(int iWaitingTime=0; worker.isAlive() && (iWaitingTime < 10000); iWaitingTime+=100)
		{
			Helper.sleepThread(100);
		}

		return m_bLoggedIn && m_sToken.length() > 0;
	}
	
	
	/**
	 * A stored token counts as logged in; otherwise one token exchange is attempted. Either way
	 * observers get LoginDone or LoginFailed through handler, delivered later on the handler's
	 * thread, while the return value gives the result at once.
	 */
	@Override
	public boolean postLogin()
	{
		setLoginPending(false);
		if (m_sToken.length() > 0)
		{
			m_bLoggedIn = true;
		}
		else 
			GetSessionTokenInThread();
		
		// notify observers of the login result
		Message msg = new Message();
		msg.obj = this;
		if (m_bLoggedIn)
			msg.what = LOGGED_IN_MSG;
		else
			msg.what = LOGIN_FAILED;
			
		msg.setTarget(handler);
		msg.sendToTarget();
		return m_bLoggedIn;
	}
	
	@Override
	public boolean remove(ContentItem item) {
		return false;
	}	

	/**
	 * Builds the browser address asking the user to grant write permission for the current frob,
	 * so preLogin must have succeeded first. GetSignature sorts the list in place; api_sig is then
	 * appended and the list sorted again, giving api_key, api_sig, frob, perms joined with "&".
	 */
	@Override
	public String getLoginURL()
	{
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("api_key=" + m_sApiKey); 
		arguments.add("perms=write");
		arguments.add("frob=" + m_sFrob);
		arguments.add("api_sig=" + GetSignature(arguments));
		String sArgList = GetArgumentsString(arguments, true, true);
		return "https://flickr.com/services/auth/?" + sArgList; 
	}
		
	/**
	 * Requests a frob with only key and method, plus auth_token if a token is already held. Stores
	 * the text of the first frob element and returns true when one exists; an empty or unparsable
	 * reply leaves m_sFrob untouched and returns false.
	 */
	boolean GetToken()
	{
		boolean result = false;
		ArrayList<String> arguments = new ArrayList<String>();
		
		String sResult = HTTPPost("flickr.auth.getFrob", arguments);
		try 
		{
			DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			// HTTPPost returns an empty string on network failure; parsing empty input throws
			// SAXException, which lands in the empty catch below.
			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			NodeList nodes = dom.getDocumentElement().getElementsByTagName("frob");
			if (nodes != null)
			{
				Node nodeFrob = nodes.item(0);
				if (nodeFrob != null)
				{
					m_sFrob = nodeFrob.getTextContent();
					result = true;
				}
			}
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e) {}

		return result;
	}

	/**
	 * Sorts the caller's list in place when bSort is set, so its order changes. With separate the
	 * pairs are joined by "&" for a query or form body; without it they are run together for
	 * signing. Example: ["b=2", "a=1"] gives "a=1&b=2", or "a=1b=2" unseparated.
	 */
	String GetArgumentsString(ArrayList<String> args, boolean separate, boolean bSort)
	{
		String ret = "";
		if (bSort) {
			Collections.sort(args);
		}
		Iterator<String> i = args.iterator();

		while (i.hasNext()) {
			if (separate){
				ret += i.next() + "&";
			} else {
				ret += i.next();
			}
		}
		// Dropping the last character needs at least one entry; each caller here passes a
		// non-empty list when separate is set.
		if (separate) {
			// Take off the trailing ampersand
			ret = ret.substring(0, ret.length()-1);
		}
		return ret;
	}
	
	/**
	 * The signature is the secret followed by the sorted arguments run together, with every "="
	 * removed, hashed with MD5 and written as 32 lowercase hex digits. Example: secret S with
	 * method=m and api_key=k gives the text "Sapi_keykmethodm" before hashing. The removal also
	 * strips any "=" inside values or the secret. If MD5 or UTF-8 were unavailable the result
	 * would be empty.
	 */
	String GetSignature(ArrayList<String> arguments)
	{
		String signedText = m_sApiSecret + GetArgumentsString(arguments, false, true);
		signedText = signedText.replaceAll("=", "");

		String signature = "";
		try
		{
			byte[] bytes = signedText.getBytes("UTF-8");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] thedigest = md5.digest(bytes);
			signature = new String(NodeFlickr.EncodeHexString(thedigest));
		} 
		catch (NoSuchAlgorithmException e) {}
		catch (UnsupportedEncodingException e) {}

		return signature;
	}	
	
	/**
	 * Writes each byte as two lowercase hex characters, high nibble first; null input returns
	 * null. Masking with 0xf0 before shifting keeps negative bytes in range: byte -1 gives 15 and
	 * 15, so "ff", and 0xa3 gives "a3".
	 */
	public static String EncodeHexString(byte[] sArray)
	{
		String result = null;

		if (sArray != null) 
		{
			char [] hexOrder = new char[sArray.length * 2];

			int digit = 0;
			int j = 0;
			for(int i = 0; i < sArray.length; i++)
			{
				digit = (sArray[i] & 0xf0) >> 4;
				hexOrder[j++] = HexDigit(digit);
				digit = (sArray[i] & 0x0f);
				hexOrder[j++] = HexDigit(digit);
			}
			result = new String(hexOrder);
		}

		return result;
	}
	
	/**
	 * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f'; e.g. 11 gives 'a' + 1, which is
	 * 'b'. EncodeHexString only passes values from 0 to 15.
	 */
	static char HexDigit(int num)
	{
		return (char) (num < 10 ? '0' + num :  'a' + (num - 10));
	}
	
	

	/**
	 * Sends one signed REST call as a form POST and returns the reply body, or an empty string for
	 * a malformed address or any IO error. It appends api_key, method and, when a token is held,
	 * auth_token to the caller's list, signs, appends api_sig and sorts, so the list is changed
	 * and must not be reused for another call.
	 */
	String HTTPPost(String method, ArrayList<String> arguments) 
	{
		String reply = "";

		arguments.add("api_key=" + m_sApiKey);
		arguments.add("method=" + method);
		if (m_sToken.length() > 0) 
		{
			arguments.add("auth_token=" + m_sToken);
		}
		
		String signature = GetSignature(arguments);
		arguments.add("api_sig=" + signature);
		String sArgList = GetArgumentsString(arguments, true, true);


		HttpURLConnection urlConnection = null;
		try {
					// Send data
			URL url = new URL(FLICKR_SERVER);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			urlConnection.connect();
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			// The body is the sorted "&"-joined argument string, encoded with the platform default
			// charset.
			out.write(sArgList.getBytes());
			out.flush();
			out.close();
					// Get the response
			BufferedReader	rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) 
			{
				reply += line;
			}
			rd.close();
			String[] sMessage = reply.split("\n\n");
			String s;
			if (sMessage.length > 1) 
			{
				s = sMessage[1];
			}
			else 
			{
				s = sMessage[0];
			}
			if (s.length() == 0) 
			{
				s = "";
			}
				return s;
		} 
		catch (MalformedURLException e)
		{
			return "";
		} 
		catch (IOException e) 
		{
			return "";
		}
		finally
		{
			// The finally block disconnects on every path, including the early returns in the
			// catches.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Finds the large-image address for a photo, which LoadPhotoData leaves empty. It looks the
	 * photo's id up in mPicList, builds the "_b" address from farm, server, id and secret, then
	 * asks flickr.photos.getInfo and, if the reply has an originalsecret, switches to the "_o"
	 * original built with that secret. Example: farm 5, server 123, id 456, secret abc give farm
	 * 5's host followed by "123/456_abc_b.jpg". An unknown id returns an empty string; a failed
	 * info call keeps the "_b" address.
	 */
	private String SetMaxUri(PhotoItem photo) {
		FlickrPic	pic = null;
		for (int i=0; i<mPicList.size(); ++i)
		{
			if ( mPicList.get(i).sID.compareTo(photo.getPhotoID()) == 0 )
			{
				pic = mPicList.get(i);
				break;
			}
		}
		
		String s = "";
		if (pic == null)
			return s;

		// save maximum size URI
		s = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_b.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);

		// now check if original url is available for download
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("photo_id=" + pic.sID); 
		arguments.add("secret=" + pic.sSecret);

		String sResult = HTTPPost("flickr.photos.getInfo", arguments);
		try {
			DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			NodeList nodes = dom.getDocumentElement().getElementsByTagName("photo");

			if (nodes != null)
			{
				Element elemSecret = (Element)nodes.item(0);
				if (elemSecret != null)
				{
					if (elemSecret.hasAttribute("originalsecret")) {
						String	sSizeSecret = elemSecret.getAttribute("originalsecret");
						s = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_o.jpg", pic.sFarm, pic.sServerID, pic.sID, sSizeSecret);
					}
				}
			}
			
		} 
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e) {}
		
		return s;
	}
	
	/**
	 * Returns a stream for an item's full-size content. On the main thread the fetch runs on a new
	 * thread and is polled every 100 ms for up to ten seconds, and null comes back on timeout or
	 * failure. Other threads fetch directly and block as long as the connection takes.
	 */
	@Override
	public InputStream getInputStream(final ContentItem item, final TransferCallback callback)
	{
		if (Helper.isMainThread()) 
		{
			// [0] marks a finished fetch, [1] a caller that stopped waiting; a late stream is closed.
			final boolean[] state = new boolean[2];
			final InputStream[] result = new InputStream[1];
			new Thread(new Runnable() {
				public void run()
				{
					InputStream stream = doGetInputStream(item);
					synchronized (result)
					{
						if (!state[1])
						{
							result[0] = stream;
							state[0] = true;
						}
						else if (stream != null)
						{
							try { stream.close(); } catch (IOException e) {}
						}
					}
				}
			}).start();

			for(int iWaitingTime=0; (iWaitingTime < 10000); iWaitingTime+=100)
			{
				// The finished flag is read under the lock on result, the same lock the worker
				// takes, so the stream and the flag are seen together.
				synchronized (result) { if (state[0]) break; }
				Helper.sleepThread(100);
			}

			// Setting the stopped flag under that lock settles the race: either the worker stored
			// its stream before this point and it is returned here, or it sees the flag afterwards
			// and closes its stream itself.
			synchronized (result)
			{
				state[1] = true;
				return result[0];
			}
		}
		else
		  return doGetInputStream(item);
	}

	
	/**
	 * For photos, the large-image address is computed by SetMaxUri on first use and cached in
	 * photo.maxImgUri; other items use their plain URI. An empty address, a malformed one or an IO
	 * error gives null. The connection is not disconnected here because the returned stream reads
	 * from it.
	 */
	private InputStream doGetInputStream(ContentItem item)
	{
		InputStream stream = null;
		try
		{
			String	sUri;
			if (item.getContentType() == ContentItem.ContentType.Photo)
			{
				PhotoItem	photo = (PhotoItem)item;
				if (photo.maxImgUri.length() == 0) {
					photo.maxImgUri = SetMaxUri(photo);
				}
				sUri = photo.getMaxImgUri();
			}
			else
				sUri = item.getUri();
			
			if (sUri.length() == 0)
				return null;
			URL url = new URL(sUri);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			stream = httpcon.getInputStream();
		}
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		
		return stream;
	}

	/**
	 * Uploads an item and, on success, adds the new remote photo to this node and, when possible,
	 * to the set named like pl. The signature covers api_key, auth_token and title only; the photo
	 * part goes in the multipart body unsigned. Failures report through itemFailedToAdd and return
	 * false, except when the service sent an error message, which is kept in m_sTransferErr
	 * instead.
	 */
	@Override
	public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback)
	{
		try
		 {
			m_sTransferErr = "";

            HttpClient httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add("api_key=" + m_sApiKey);
			arguments.add("auth_token=" + m_sToken);
			arguments.add("title=" + item.getTitle());
			String sSignature = GetSignature(arguments);
		
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			mpEntity.addPart("api_key",new StringBody(m_sApiKey));
			mpEntity.addPart("auth_token", new StringBody(m_sToken));
			mpEntity.addPart("title", new StringBody(item.getTitle()));
			mpEntity.addPart("api_sig", new StringBody(sSignature));
	        
			// Items from the Gallery node are local files read from the path in their URI; others
			// are read through their own node's getInputStream, limited to the item's reported
			// file size.
			if (item.getNode().nodeType == NodeFactory.NodeType.Gallery)
			{
				ProgressFileBody fbFile = new ProgressFileBody(new File(item.getUri()), "application/octet-stream", callback);
				mpEntity.addPart("photo", fbFile);
			}
			else {
				InputStream inStream = item.getNode().getInputStream(item, callback);
			    long lItemSz = item.getFileSize();
				ContentBody cbFile = new LimitedInputStreamBody(inStream, lItemSz, callback);
	            mpEntity.addPart("photo",cbFile);
			}
			
			HttpPost httppost = new HttpPost(FLICKR_UPLOAD_SERVER);
			httppost.setEntity(mpEntity);
			// The callback hears of the transfer before the blocking execute and is told it
			// finished as soon as the response arrives, before the reply is checked.
			callback.startNewTransfer(item);
			
			HttpResponse response = httpclient.execute(httppost);
			
            callback.finished();
            String sResult = EntityUtils.toString(response.getEntity());

			DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
            // A valid reply has an rsp root with stat "ok"; any other shape is a failure.
            if (root.getNodeName().compareToIgnoreCase("rsp") != 0) {
        		itemFailedToAdd(item);
            	return false;
            }
            if (!(root.hasAttribute("stat"))) {
        		itemFailedToAdd(item);
            	return false;
            }
            
            if (root.getAttribute("stat").compareToIgnoreCase("ok") != 0)
            {
    			NodeList nodes = root.getElementsByTagName("err");
    			if (nodes != null)
    			{
    				Element elemErr = (Element)nodes.item(0);
    				if (elemErr.hasAttribute("msg")) {
    					m_sTransferErr = elemErr.getAttribute("msg");
    				}
    			}
    			
    			// With no message found the generic failure is reported; otherwise only
    			// m_sTransferErr carries the error.
    			if (m_sTransferErr.length() == 0)
    				itemFailedToAdd(item);
    			
            	return false;
            }
            
            // get photo id 
            NodeList nodes = root.getElementsByTagName("photoid");
            if (nodes == null) {
        		itemFailedToAdd(item);
            	return false;
            }
            Node nodeId = nodes.item(0);
            if (nodeId == null) {
        		itemFailedToAdd(item);
            	return false;
            }
            
            // The new id is used to fetch full info into a new item made by
            // ContentItem.createSimilar for this node, so it gets remote addresses.
            String	 id = nodeId.getTextContent();
            FlickrAlbum album = null;
            if (pl !=null)
            	album = getAlbumByName(pl.getName());

            ContentItem newItem = loadPhotoInfo(id, ContentItem.createSimilar(item, this, "", -1), album);
            
        	boolean	bAddedToPl = false;
    		// The item joins pl only if the set exists, the remote add succeeded and the info load
    		// gave an item; by evaluation order AddItemToAlbum still runs when newItem is null.
    		if (album != null && AddItemToAlbum(id, album) && newItem != null)
    		{
    			pl.addtoList(newItem);
    			bAddedToPl = true;
    		} 			

    		if (newItem == null) {
    			itemFailedToAdd(item);
    			return false;
    		}
    		// bAddedToPl passes on whether the item was put into pl.
    		itemAddedToNode(newItem, bAddedToPl);
    		return true;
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
		catch (Exception e)
		{
		}

		itemFailedToAdd(item);
		return false;
	}

	/**
	 * Refreshes a video's addresses by its id; false when the id is not in mPicList or
	 * SetVideoURLs does not find both a stream and a thumbnail. The item's thumbnail address is
	 * left as it is. The item must be a VideoItem.
	 */
	@Override
	public Boolean QueryStreamingUri(ContentItem item)
	{
		FlickrPic pic = null;
		VideoItem video = (VideoItem)item;
		for (int i=0; i<mPicList.size(); ++i)
		{
			if ( mPicList.get(i).sID.compareTo(video.getVideoID()) == 0 )
			{
				pic = mPicList.get(i);
				break;
			}
		}

		return pic != null && SetVideoURLs(video, pic, false); 
	}
	
	/**
	 * Loads one photo or video by id with flickr.photos.getInfo and fills item: title, ids, and
	 * for photos the description, coordinates, thumbnail "_m", display and large-image addresses.
	 * The item is then appended to photoList or videoList and its values to mPicList, and the same
	 * item is returned. Any network or parse error, a missing photo element or a bad coordinate
	 * gives null.
	 */
	public ContentItem loadPhotoInfo(String sFlickrID, ContentItem item, FlickrAlbum album)
	{
		// load photo info
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("photo_id=" + sFlickrID);

		String sResult = HTTPPost("flickr.photos.getInfo", arguments);
		try {
			DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			NodeList nodes = root.getElementsByTagName("photo");
			if (nodes == null) {
				return null;
			}
			Node nodePhoto = nodes.item(0);
			Element elemPhoto = (Element)nodePhoto;
			
			FlickrPic pic = new FlickrPic();
			
			if (elemPhoto.hasAttribute("title")) {
				item.setTitle(elemPhoto.getAttribute("title"));
			}
			if (elemPhoto.hasAttribute("id")) {
				pic.sID = elemPhoto.getAttribute("id");
			}
			if (elemPhoto.hasAttribute("farm")) {
				pic.sFarm = elemPhoto.getAttribute("farm");
			}
			if (elemPhoto.hasAttribute("server")) {
				pic.sServerID = elemPhoto.getAttribute("server");
			}
			if (elemPhoto.hasAttribute("secret")) {
				pic.sSecret = elemPhoto.getAttribute("secret");
			}
			
			if (item.getContentType() == ContentItem.ContentType.Photo) {
				PhotoItem photo = (PhotoItem)item;

				if (elemPhoto.hasAttribute("description")) {
					photo.setDescription(elemPhoto.getAttribute("description"));
				}

				if (elemPhoto.hasAttribute("latitude") && elemPhoto.hasAttribute("longitude"))
				{
					String sVal = elemPhoto.getAttribute("latitude");
					photo.setLatitude(new Double(sVal));
					sVal = elemPhoto.getAttribute("longitude");
					photo.setLongitude(new Double(sVal));
				}
			}

			// A reply without a farm takes the set's farm, as the list loaders do, so the image
			// host can still be filled in.
			if (pic.sFarm.length() == 0 && album != null) {
				pic.sFarm = album.sFarm;
			}
			
			if (item.getContentType() == ContentItem.ContentType.Photo) {
				PhotoItem photo = (PhotoItem)item;
				
				String sUrl = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_m.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);
				photo.setThumbnailUri(sUrl);
				
				sUrl = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);
				photo.setUri(sUrl);
				// With an originalsecret the large address points at the "_o" original; otherwise
				// the "_b" size with the normal secret is used, matching SetMaxUri.
				if (elemPhoto.hasAttribute("originalsecret")) {
					String	sSizeSecret = elemPhoto.getAttribute("originalsecret");
					photo.maxImgUri = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_o.jpg", pic.sFarm, pic.sServerID, pic.sID, sSizeSecret);
				}
				else {
					photo.maxImgUri = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_b.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);
				}
				photo.setPhotoID(pic.sID);
				photoList.add(photo);
			}
			else {
				VideoItem video = (VideoItem)item;
				video.setVideoID(pic.sID);
				// The result is not checked, so a video is returned and listed even without stream
				// addresses.
				SetVideoURLs(video, pic, false);
				videoList.add(video);
			}
			
			mPicList.add(pic);

			return item;
		
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e) {}
		catch (Exception e) {}
		
		return null;
	}
	
	/**
	 * Reads the sizes with flickr.photos.getSizes and sets the video's addresses by label. As
	 * useFlash returns false, the stream comes from "HD MP4", "Mobile MP4" or "Video Original",
	 * and a "Video Original" source also becomes the plain URI. Returns true only when an MP4
	 * entry set the stream and a "Thumbnail" entry was present; bSetThumbUri only decides whether
	 * that thumbnail is written. Errors are printed and give false.
	 */
	boolean SetVideoURLs(final VideoItem video, FlickrPic pic, boolean bSetThumbUri)
	{
    	// the video sources are listed by flickr.photos.getSizes
    	ArrayList<String> arguments = new ArrayList<String>();
    	arguments.add("photo_id=" + pic.sID);
    	
    	String sResult = HTTPPost("flickr.photos.getSizes", arguments);
    	try 
    	{
    		DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
    		InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		Document dom = builder.parse(is);
    		NodeList nodes = dom.getDocumentElement().getElementsByTagName("size");
    		
    		Element elemSize;
    		boolean bUrlFound = false;
    		boolean bThumbFound = false;
    		
    		String sLabel;
    		// Sizes are taken in reply order, and a later match can replace an earlier one. At 720
    		// pixels wide, Mobile MP4 then HD MP4 ends on HD because 720 > 500; at 480 pixels the
    		// same order keeps Mobile, since HD then needs an unset stream. If HD comes first at
    		// 480 pixels, Mobile still replaces it.
    		for (int i=0;i<nodes.getLength();i++)
    		{
    		        elemSize = (Element)nodes.item(i);
    		        // TODO:  smart video resolution choice (based on speed, device power
    		        // and display metrics)
    		        if (elemSize.hasAttribute("label")){
    		             sLabel =  elemSize.getAttribute("label");
    		             if ((sLabel.compareToIgnoreCase("Thumbnail"))==0) {
    		            	 if (bSetThumbUri)
    		            		 video.setThumbnailUri(elemSize.getAttribute("source"));
    		            	 bThumbFound = true;
    		             }
    		             else if (useFlash() && (sLabel.equalsIgnoreCase("Video Player"))) 
    		             {
    		            	 video.setStreamingUri(elemSize.getAttribute("source"));
    		            	 video.setUri(elemSize.getAttribute("source"));
    		                 bUrlFound = true;
    		             }
    		             else if (!useFlash() && (sLabel.equalsIgnoreCase("HD MP4")))
    		             {
    		            	 // set streaming uri to HD if the display is wide or the streaming uri is not set already
    		            	 if (Helper.GetDisplayMetrics().widthPixels > 500 || !bUrlFound)
    		            	 {
        		            	 video.setStreamingUri(elemSize.getAttribute("source"));
        		            	 bUrlFound = true;
    		            	 }
        		         }
    		             else if (!useFlash() && (sLabel.equalsIgnoreCase("Mobile MP4")))
    		             {
    		            	 // set streaming uri to mobile if the display is narrow or the streaming uri is not set already
    		            	 if (Helper.GetDisplayMetrics().widthPixels <= 500 || !bUrlFound)
    		            	 {
    		            		 video.setStreamingUri(elemSize.getAttribute("source"));
    		            		 bUrlFound = true;
    		            	 }
       		             }
    		             else if ( (sLabel.equalsIgnoreCase("Video Original")) )
    		             {
	               			 // This entry sets the stream only while no MP4 entry has and leaves
	               			 // bUrlFound false, so a later MP4 entry still replaces it and this
	               			 // entry alone does not count as success.
	               			 video.setUri(elemSize.getAttribute("source"));
	               			 if (!useFlash())
	               			 {
	               				 if (!bUrlFound)
	               				 {
	               					 video.setStreamingUri(elemSize.getAttribute("source"));
	               				 }
	               			 }
    		             }
    		        }
    		}
    		
    		// If the plain URI is still empty, the stream address is used for it too.
    		if (video.getUri().length() == 0) {
    			video.setUri(video.streamingUri);
    		}
    		return bUrlFound && bThumbFound;
    	}
   	 catch (Exception e) {
   		 e.printStackTrace();
   	 }
    	
    	return false;
	}

	/**
	 * Adds a photo to a set with flickr.photosets.addPhoto; true only for an rsp reply with stat
	 * "ok", false on any error.
	 */
	boolean AddItemToAlbum(String sId, FlickrAlbum album)
	{
		boolean	result = false;
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("photoset_id=" + album.sId);
		arguments.add("photo_id=" + sId);

		String sResult = HTTPPost("flickr.photosets.addPhoto", arguments);
		try {
			DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
            if (root.getNodeName().compareToIgnoreCase("rsp") == 0)
            {
                if (root.hasAttribute("stat"))
                {
                    if (root.getAttribute("stat").compareToIgnoreCase("ok") == 0) {
                    	result = true;
                    }
                }
            }
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {}
		catch (IOException e) {}
		catch (Exception e) {}

		return result;
	}
	
	public boolean 		createPhotoAlbum(String sName)
	{
		return false;
	}

	/**
	 * Returns the first set whose name equals sName exactly, case included, or null. mAlbums is
	 * only filled once a media load has run, so before that each lookup gives null.
	 */
	FlickrAlbum getAlbumByName(String sName)
	{
		FlickrAlbum	album;
		for(int i=0; i<mAlbums.size(); i++)
		{
			album = mAlbums.get(i);
			if (album.GetAlbumName().compareTo(sName) == 0)
				return album;
		}
		
		return null;
	}
	
	public boolean		deletePhotoAlbum(String sName)
	{
		return false;
	}
	

	/**
	 * Opens the address's content as a stream; a null address, content that is not a stream, or
	 * any failure gives null.
	 */
	@Override
	public InputStream getMediaInputStream(String sUri)
	{
		InputStream stream = null;
		try 
		{
			stream = (sUri == null ? null : (InputStream) new URL(sUri).getContent() );
		} 
		catch (MalformedURLException e) {
		}
		catch (IOException e) {
		}
		catch (Exception e) {
		}
		
		return stream;
	}
	
	@Override
	public boolean		isHttpNode() {return true;}
	@Override
	public boolean		isAsync() {return true;}

	@Override
	public boolean		supportsMusic() {return false;}
	@Override
	public boolean		supportsMusicPlaylists() {return false;}
	@Override
	public boolean		supportsPhotos() {return true;}
	@Override
	public boolean		supportsPhotoAlbums() {return true;}
	@Override
	public boolean		supportsVideos() {return true;}
	@Override
	public boolean		supportsVideoPlaylists() {return true;}
	@Override
	public boolean		supportsVideoDownload() {return false;}
	@Override
	public boolean		supportsDocuments() {return false;}
	@Override
	public boolean 		supportsDeleteItems() { return false; }
	@Override
	public boolean 		supportsRemovePhotosFromAlbums() { return false; }
	@Override
	public boolean 		supportsAddingAlbums() { return false; }
	@Override
	public boolean 		supportsMovingBetweenAlbums() { return false; }
	@Override
	public boolean 		supportsRenameAlbum() { return false; }
	
	/**
	 * Every playback and stream choice keys on this; with false, videos are served as MP4 and
	 * playsInBrowser reports false.
	 */
	private boolean useFlash() 
	{
		return false;
	}
	
	@Override 
	public boolean		playsInBrowser() 
	{
		return useFlash(); 
	}
	
	@Override public Uri	getMusicContentUri() {return Uri.EMPTY;}
	@Override public Uri	getPhotoContentUri() {return Uri.EMPTY;}
	@Override public Uri	getVideoContentUri() {return Uri.EMPTY;}

	/**
	 * Returns null while logged out. The first call after login creates empty photo and video
	 * lists together and starts one background load that fills both, so the list comes back empty
	 * and grows as the task runs; later calls return the same list. If the task cannot start, both
	 * lists stay null and the next call tries again.
	 */
	@Override
	public ContentList	getPhotoList()
	{
		if (!m_bLoggedIn)
			return null;
		
		if (photoList == null)
		{
			videoList = new ContentList(this);
			photoList = new ContentList(this);
			if (!LoadPhotos())
			{
				videoList = null;
				photoList = null;
			}
		}
		
		return photoList; 
	}
	
	/**
	 * Mirrors getPhotoList, including creating both lists at once, so whichever list is asked for
	 * first starts the single load.
	 */
	@Override
	public ContentList	getVideoList()
	{
		if (!m_bLoggedIn)
			return null;
		
		if (videoList == null)
		{
			photoList = new ContentList(this);
			videoList = new ContentList(this);
			if (!LoadPhotos())
			{
				videoList = null;
				photoList = null;
			}
		}
		
		return videoList;
	}
	
	/**
	 * Starts LoadMediaTask with this node and returns true at once; the outcome arrives later as
	 * observer messages. If starting throws, both lists are dropped, the loading flags cleared and
	 * observers get LoadFailed.
	 */
	private boolean LoadPhotos()
	{
		try
		{
			loadMedia = new LoadMediaTask();
			if (loadMedia != null)
			{
				loadMedia.execute(this, false);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		photoList = null;
		videoList = null;
		setMediaLoading(ContentItem.ContentType.Video, false, false);
		setMediaLoading(ContentItem.ContentType.Photo, false, false);
		setChanged();
		notifyObservers( new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true));

		return false;
	}

	public void clearLoadMedia()
	{
		loadMedia = null;
	}

	@Override
	public boolean needCaching(MemoryCache.ImageType type)
	{
		// Every image type except ORIGINAL is marked for caching.
		return type != MemoryCache.ImageType.ORIGINAL;
	}
	
	/**
	 * A local copy is tried first; otherwise the picture is decoded within a 1024 by 1024 bound.
	 */
	@Override
	public Bitmap loadImage(String uri)
	{	
		Bitmap bitmap = loadLocalFile(uri);
		if (bitmap == null) bitmap = decodePicture(uri, 1024, 1024);
		return bitmap;
	}

	/**
	 * Same order as loadImage, but decoded to the node's thumbnail size, and a null address
	 * returns null before any lookup.
	 */
	@Override
	public Bitmap loadThumbnailImage(String uri)
	{
		if (uri == null)
			return null;
		
		Bitmap bitmap = loadLocalFile(uri);
		if (bitmap == null) bitmap = decodePicture(uri, thumbWidth, thumbHeight);
		return bitmap;
	}

	
	@Override 
	public LoginMethod	getLoginMethod() {return LoginMethod.webLogin;}

	/**
	 * True when an active network exists and is connected or connecting; no service or no active
	 * network gives false.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null)
			return false;
		return netInfo.isConnectedOrConnecting();
	}

	/**
	 * Loads all the user's media in the background: sets, photos in each set, photos in no set,
	 * then the same for videos, sorting photos newest first at the end. It adds to the node's
	 * photoList and videoList, which must exist before execute, and publishes a progress step
	 * after each request. Its callbacks clear loadMedia on the node when it ends or is cancelled.
	 */
	protected class LoadMediaTask extends CustomAsyncTask<Object, Object, Object>
	{
	    NodeFlickr	m_node;
	    /**
	     * Only set for bad arguments; onPostExecute attaches it to the picture message when the
	     * load fails.
	     */
	    String		sErrorMsg;
	    
	    /**
	     * Makes the first progress step notify whatever the count.
	     */
	    boolean	didInitialNotification = false;

	    @Override
	    protected Boolean doInBackground(Object... args)
		{
			Log.d("Jalrorio", "Flickr.LoadMediaTask, task no " + Thread.currentThread().getId() + ", "+ Thread.currentThread().getName());
	
	        if (args.length < 1) { 
	        	sErrorMsg = "Wrong arguments";
	            return false;
	        }
	        m_node = (NodeFlickr) args[0];
	        if (m_node == null) {
	        	sErrorMsg = "Wrong arguments";
	            return false;
	        }
	        // m_bLoggedIn is read from the enclosing node, which is m_node itself when LoadPhotos
	        // started the task.
	        if (!m_bLoggedIn) {
	        	return false;
	        }
	            
	        boolean	  res = true;
	        // Sets must load first: they clear mAlbums and mPicList and supply the sets the
	        // per-set requests walk. Without them the task stops with failure.
	        if (!GetPhotosets())
	        	return false;
	        // The second call of each pair runs only when the first returns true, since the check
	        // short-circuits.
	        if (!GetPhotosInSets() || !GetPhotosNotInSet())
	        	res = false;
	        if (!GetVideosInSets() || !GetVideosNotInSet())
	        	res = false;
	        
	        if (photoList != null && photoList.getList().size() > 0)
	        { 
	        	// Sorting holds the list's lock so it does not interleave with other code that
	        	// synchronizes on the list.
	        	synchronized (photoList) 
	        	{ 
					ArrayList<ContentItem> list = photoList.getList();
					Collections.sort(list, new Comparator<ContentItem>() {
						@Override
						public int compare(ContentItem item1, ContentItem item2)
						{
							PhotoItem pi1 = (PhotoItem)item1;
							PhotoItem pi2 = (PhotoItem)item2;
							// Returns 1 when item1 is earlier, so later dates come first: of two
							// photos a day apart, the newer one ends in front; equal dates compare
							// as 0.
							return pi1._getDate().before(pi2._getDate()) ? 1 : pi1._getDate().after(pi2._getDate()) ? -1 : 0;
						}
						
					});
	        	}
			}
	        return res;
	    }

	    /**
	     * Lists the user's photosets, replacing mAlbums and clearing mPicList, and reads id,
	     * primary, secret, server, farm, photo count and the title element of each. Returns false
	     * when the reply does not parse.
	     */
	    private boolean GetPhotosets()
	    {
			m_node.mAlbums.clear();
			m_node.mPicList.clear();

	    	ArrayList<String> arguments = new ArrayList<String>();
			// m_sUid is only set by GetSessionToken, so this listing needs a completed login.
			arguments.add("user_id=" + m_sUid);

			String sResult = m_node.HTTPPost("flickr.photosets.getlist", arguments);
	        try {
	        	DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
	            InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
	            DocumentBuilder builder = factory.newDocumentBuilder();
	            Document dom = builder.parse(is);
	            Element root = dom.getDocumentElement();
	            NodeList nodes = root.getElementsByTagName("photoset");
	            if (nodes == null)
	            	return false;

	            for (int i=0;i<nodes.getLength();i++)
	            {
	            	Node nodeAlbum = nodes.item(i);
	            	Element elemAlbum = (Element)nodeAlbum;
	            	
	            	FlickrAlbum album = new FlickrAlbum();
	            	if (elemAlbum.hasAttribute("id")) {
	            		album.sId = elemAlbum.getAttribute("id");
	            	}
	            	if (elemAlbum.hasAttribute("primary")) {
	            		album.sPrimary = elemAlbum.getAttribute("primary");
	            	}
	            	if (elemAlbum.hasAttribute("secret"))	{
	            		album.sSecret = elemAlbum.getAttribute("secret");
	            	}
	            	if (elemAlbum.hasAttribute("server")) {
	            		album.sServer = elemAlbum.getAttribute("server");
	            	}
	            	if (elemAlbum.hasAttribute("photos"))
	            	{
	            		// A non-numeric count falls back to 0 rather than failing the whole list.
	            		try {
	            			album.nPhotoCount = Integer.parseInt(elemAlbum.getAttribute("photos"));
	            		}
	            		catch (NumberFormatException e) {
	            			album.nPhotoCount = 0;
	            		}
	            	}
	            	if (elemAlbum.hasAttribute("farm"))
	            		album.sFarm = elemAlbum.getAttribute("farm");

	            	NodeList nodesTitle = elemAlbum.getElementsByTagName("title");
	            	if (nodesTitle == null)
	            		return false;
	            	Element elemTitle = (Element)nodesTitle.item(0);
	            	album.sAlbumName = elemTitle.getTextContent();
	            	m_node.mAlbums.add(album);
	            }
	            return true;

	        } 
	        catch (ParserConfigurationException e) {}
	        catch (SAXException e) {}
	        catch (IOException e) {}
	
	        return false;
	    }

	    /**
	     * One getPhotos request per set, limited to photos, each followed by a progress step; a
	     * bad reply only loses that set's photos, since LoadPhotoData swallows its parse errors.
	     */
	    private boolean GetPhotosInSets()
	    {
	    	for (FlickrAlbum album : m_node.mAlbums)
	    	{
	            ArrayList<String> arguments = new ArrayList<String>();
	            arguments.add("photoset_id=" + album.sId);
	            arguments.add("media=photos"); 
	            
	            String sResult = m_node.HTTPPost("flickr.photosets.getPhotos", arguments);
	            LoadPhotoData(sResult, album);
	            publishProgress(ContentItem.ContentType.Photo.toString());
	    	}

	        return true;
	    }

	    /**
	     * Photos that belong to no set; they join the photo list without a playlist.
	     */
	    boolean GetPhotosNotInSet()
	    {
	        ArrayList<String> arguments = new ArrayList<String>();
	        arguments.add("media=photos"); 
	        
	        String sResult = m_node.HTTPPost("flickr.photos.getNotInSet", arguments);
			LoadPhotoData(sResult, null);
	        publishProgress(ContentItem.ContentType.Photo.toString());
	        
	        return true;
	    }

        /**
         * Turns one listing reply into PhotoItems with thumbnail "_m" and display addresses and
         * records their values in mPicList; the large address is left for SetMaxUri. With a set,
         * the items also go into the photo playlist named after it, and the list of playlists is
         * created on first use. A photo in several sets yields a separate item per listing.
         */
        void LoadPhotoData(String sResult, FlickrAlbum album)
        {
            try
            {
                InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
            	DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document dom = builder.parse(is);
            	if (dom == null)
            		return;
                NodeList nodes = dom.getDocumentElement().getElementsByTagName("photo");

                if (nodes == null)
                	return;
                
                Playlist pl = null;
        		if (album != null)
        		{
        			if ( null == m_node.photoAlbums)				      
        				m_node.photoAlbums = new ListOfPlaylists(m_node, ContentItem.ContentType.Photo);
			        
        			pl =  m_node.photoAlbums.addtoList(album.sAlbumName);
			    }

                
                FlickrPic pic = null;
                Element elemPhoto = null;
                for (int i=0;i<nodes.getLength();i++)
                {
                        Node nodePhoto = nodes.item(i);
                        elemPhoto = (Element)nodePhoto;
                        pic = new FlickrPic();

                        PhotoItem photo = new PhotoItem(m_node);

                        if (elemPhoto.hasAttribute("title")) {
                        	photo.setTitle(elemPhoto.getAttribute("title"));
                        }
                        if (elemPhoto.hasAttribute("id")) {
                        	pic.sID = elemPhoto.getAttribute("id");
                        }
                        if (elemPhoto.hasAttribute("farm")) {
                        	pic.sFarm = elemPhoto.getAttribute("farm");
                        }
                        if (elemPhoto.hasAttribute("server")) {
                        	pic.sServerID = elemPhoto.getAttribute("server");
                        }
                        if (elemPhoto.hasAttribute("secret")) {
                        	pic.sSecret = elemPhoto.getAttribute("secret");
                        }

            			// Listings may omit farm; the set's farm fills it, but photos outside a
            			// set keep an empty farm.
            			if (pic.sFarm.length() == 0 && album != null) {
            				pic.sFarm = album.sFarm;
            			}
                        
            			String sUrl = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s_m.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);
                        photo.setThumbnailUri(sUrl);

                        sUrl = String.format(FLICKR_IMAGE_SERVER + "%s/%s_%s.jpg", pic.sFarm, pic.sServerID, pic.sID, pic.sSecret);
                        photo.setUri(sUrl);
						
						photo.setPhotoID(pic.sID);
                      
                        // mPicList here is the enclosing node's, the same list as m_node.mPicList
                        // when LoadPhotos started the task.
                        mPicList.add(pic);
                        m_node.photoList.add(photo);
                        if (pl != null)
				        	pl.addtoList(photo);
                }
            }
            catch (ParserConfigurationException e) {}
            catch (SAXException e) {}
            catch (IOException e) {}
        }
	      
	    /**
	     * Same as GetPhotosInSets but for videos, which go into video playlists.
	     */
	    private boolean GetVideosInSets()
	    {
	    	for (FlickrAlbum album : m_node.mAlbums)
	    	{
	            ArrayList<String> arguments = new ArrayList<String>();
				arguments.add("photoset_id=" + album.sId);
				arguments.add("media=videos"); 
				
				String sResult = m_node.HTTPPost("flickr.photosets.getPhotos", arguments);
				LoadVideoData(sResult, album);
		        publishProgress(ContentItem.ContentType.Video.toString());
	    	}
	        
	        return true;
	    }

	    boolean GetVideosNotInSet()
	    {
	        ArrayList<String> arguments = new ArrayList<String>();
	        arguments.add("media=videos"); 
	        
	        String sResult = m_node.HTTPPost("flickr.photos.getNotInSet", arguments);
			LoadVideoData(sResult, null);
	        publishProgress(ContentItem.ContentType.Video.toString());
	        
	        return true;
	    }

        /**
         * Builds VideoItems from one listing; unlike photos, each video costs an extra getSizes
         * request through SetVideoURLs, which also sets its thumbnail. An error is printed and
         * ends the rest of that listing.
         */
        void LoadVideoData(String sResult, FlickrAlbum album)
        {
			try
			{
            	InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
            	DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document dom = builder.parse(is);

            	if (dom == null)
            		return;
                NodeList nodes = dom.getDocumentElement().getElementsByTagName("photo");

                if (nodes == null)
                	return;
                
                Playlist pl = null;
        		if (album != null)
        		{
        			if ( null == m_node.videoPlaylists)				      
        				m_node.videoPlaylists = new ListOfPlaylists(m_node, ContentItem.ContentType.Video);
			        
        			pl =  m_node.videoPlaylists.addtoList(album.sAlbumName);
			    }
                
                FlickrPic pic = null;
                Element elemVideo = null;
    			for (int i=0;i<nodes.getLength();i++)
                {
            		elemVideo = (Element)nodes.item(i);
	                pic = new FlickrPic();
	                VideoItem video = new VideoItem(m_node);

		            if (elemVideo.hasAttribute("title")) {
		               	video.setTitle(elemVideo.getAttribute("title"));
		            }
		            if (elemVideo.hasAttribute("id")) {
		               	pic.sID = elemVideo.getAttribute("id");
		            }
		            if (elemVideo.hasAttribute("farm")) {
		               	pic.sFarm = elemVideo.getAttribute("farm");
		            }
		            if (elemVideo.hasAttribute("server")) {
		               	pic.sServerID = elemVideo.getAttribute("server");
		            }
		            if (elemVideo.hasAttribute("secret")) {
		               	pic.sSecret = elemVideo.getAttribute("secret");
		            }
   			
					if (pic.sFarm.length() == 0 && album != null) {
						pic.sFarm = album.sFarm;
					}
		           
					video.setVideoID(pic.sID);

					// The result is not checked, so videos without a chosen stream are still
					// listed.
					m_node.SetVideoURLs(video, pic, true);
			                
			        mPicList.add(pic);
			        m_node.videoList.add(video);
	                
		            if (pl != null)
			        	pl.addtoList(video);
		        }
            }
            catch (Exception e) {e.printStackTrace();}
        }
		

		@Override
		protected void onPreExecute()
		{
	        super.onPreExecute();
			// Both media types are marked as loading before the background work begins.
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Photo, true, false);
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Video, true, false);
		}

		/**
		 * Notifies observers of a photo or video list update. After the first step, a step
		 * notifies only while that list holds fewer than 100 items; e.g. a first step at 250 items
		 * still notifies, a later one at 260 does not.
		 */
		@Override
		protected void onProgressUpdate(Object... val)
		{
			int count = 0;
			
			// Each step carries the ContentType name as a string, read back with valueOf.
			String sType = (String)val[0];
			if (ContentItem.ContentType.valueOf(sType) == ContentItem.ContentType.Photo) {
				if (NodeFlickr.this.photoList != null)
				{
					count = NodeFlickr.this.photoList.count();
				}
			}
			else {
				if (NodeFlickr.this.videoList != null)
				{
					count = NodeFlickr.this.videoList.count();
				}
			}

            // minimize notifications
			if (!didInitialNotification || count < 100)
			{
				didInitialNotification = true;

				NodeMessage msg;
				if (ContentItem.ContentType.valueOf(sType) == ContentItem.ContentType.Photo) {
					msg = new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, m_node, false);
				}
				else {
					msg = new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, m_node, false);
				}
				NodeFlickr.this.setChanged();
				NodeFlickr.this.notifyObservers(msg);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			// m_node is still null if cancellation came before doInBackground set it.
			if (m_node != null)
				m_node.clearLoadMedia();
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Photo, false, false);
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Video, false, false);
			super.onCancelled();
		}
		
	    /**
	     * Clears the node's reference first, so logout will not cancel a finished task, marks both
	     * types loaded and sends picture then video updates; only on failure does the picture
	     * message carry sErrorMsg.
	     */
	    @Override
	    protected void onPostExecute(Object result)
	    {
	    	Boolean bSuccess = (Boolean)result;

	    	NodeMessage msg1, msg2;
	    	
	    	m_node.clearLoadMedia();
	        super.onPostExecute(result);
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Video, false, true);
			NodeFlickr.this.setMediaLoading(ContentItem.ContentType.Photo, false, true);
	        if (bSuccess)
	        {
		    	msg1 = new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, m_node, true, true);
		    	msg2 = new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, m_node, true, true);
	        }
	        else 
	        {
	        	msg1 = new NodeMessage(NodeMessage.NodeMessageType.PictureListUpdated, m_node, true, true);
		    	msg2 = new NodeMessage(NodeMessage.NodeMessageType.VideoListUpdated, m_node, true, true);
	        	msg1.SetError(sErrorMsg);
	        }

			NodeFlickr.this.setChanged();
	        NodeFlickr.this.notifyObservers(msg1);
			NodeFlickr.this.setChanged();
	        NodeFlickr.this.notifyObservers(msg2);
	    }

	    public void Progress()
	    {
	        publishProgress(0);
	    }
	}

	/**
	 * Cancels any running load, forgets token, frob and user id, empties both media lists and
	 * clears the web cookies so the next web login starts fresh, then runs the base logout.
	 */
	@Override
	public void logout()
	{
    	if (loadMedia != null)
    	{
    		loadMedia.cancel(true);
    	}

		m_sToken = "";
		m_sFrob = "";
		m_sUid = "";
		m_bLoggedIn = false;
		
		clear(ContentItem.ContentType.Photo);
		clear(ContentItem.ContentType.Video);
		clearCookies(NorriTixActivity.singletone);
		super.logout();
	}
	
	/**
	 * Removes all cookies held for the app's web views, not only those of this service.
	 */
	public static void clearCookies(Context context) 
	{
	    // a CookieSyncManager instance has to exist before CookieManager is used
	    @SuppressWarnings("unused")
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}
	
	@Override 
	public boolean 		useStreamMediaPlayer() { return false; }

	@Override
	public int getNodeName() { return R.string.node_name_flickr; }
	
	@Override
	public int getNodeIcon() { return R.drawable.icon_flickr; }

	@Override
	public void onError(String err)
	{
		Log.d("onError", err);
	}


	/**
	 * Called as the login browser loads pages. When it reaches the auth page on either the www or
	 * the mobile host, over http or https, the frob is exchanged for a token, the current node is
	 * reinitialized and postLogin notifies observers. Returns false only when the exchange logged
	 * in; any other page returns true.
	 */
	@Override
	public boolean onPageFinished(String url)
	{
		if ((url.compareToIgnoreCase("http://www.flickr.com/services/auth/") == 0) || (url.compareToIgnoreCase("http://m.flickr.com/#/services/auth/") == 0)
			|| (url.compareToIgnoreCase("https://www.flickr.com/services/auth/") == 0) || (url.compareToIgnoreCase("https://m.flickr.com/#/services/auth/") == 0))
		{
			boolean bSuccess = GetSessionTokenInThread();
        	if (NorriTixActivity.singletone != null)
        	{
    			NorriTixActivity.singletone.reinitializeCurrentNode();
        		postLogin();
        	}
        	if (bSuccess)
        		return false;
		}

		return true;
	}
	
	/**
	 * Exchanges the frob with flickr.auth.getToken and reads token, perms and the user's nsid from
	 * the auth element; a perms element must be present for m_bLoggedIn to be set. Callers read
	 * success from m_bLoggedIn and m_sToken, and the return value is false on each path.
	 */
	private boolean GetSessionToken()
	{
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("frob=" + m_sFrob);
		String sResult = HTTPPost("flickr.auth.getToken", arguments);
        try 
        {
        	DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
            InputStream is = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);
            NodeList nodes = dom.getDocumentElement().getElementsByTagName("auth");
            
            if (nodes == null)
            	return false;
            Element elemAuth = (Element)nodes.item(0);
            if (elemAuth == null)
            	return false;

            nodes = elemAuth.getElementsByTagName("token");
            if (nodes == null)
            	return false;
            Node node = nodes.item(0);
            if (node == null)
            	return false;
            
            m_sToken = node.getTextContent();

            nodes = elemAuth.getElementsByTagName("perms");
            if (nodes == null || nodes.item(0) == null)
            	return false;

            nodes = elemAuth.getElementsByTagName("user");
            if (nodes == null)
            	return false;
            Element elem = (Element) nodes.item(0);
            if (elem == null)
            	return false;

            if (elem.hasAttribute("nsid"))
            	m_sUid = elem.getAttribute("nsid");
            m_bLoggedIn = true;
 
            return false;
        }
        catch (ParserConfigurationException e) {}
        catch (SAXException e) {}
        catch (IOException e) {}

        return false;
    }

	/**
	 * Runs whatever the status: reinitializes the current node and calls postLogin, which reports
	 * success only if a token is held or can be obtained now.
	 */
	@Override
	public void onBrowserDone(int status)
	{
    	if (NorriTixActivity.singletone != null)
    	{
			NorriTixActivity.singletone.reinitializeCurrentNode();
    		postLogin();
    	}
	}
}
