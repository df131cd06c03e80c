/*
 * Connects the app's node framework to the Facebook Graph API for photos. Login runs in a web
 * view: onPageFinished takes the access token from the redirect URL, and postLogin posts a
 * login-done or login-failed message to a Handler that notifies observers. The first getPhotoList
 * after login starts LoadMediaTask, which pages through the user's albums (LoadAlbums) and then
 * through each album's photos via GraphCall and DoGraphCall, filling photoList and one playlist
 * per album while it publishes progress. Uploads in saveItem and album creation and deletion use
 * the same Graph endpoints with the stored token. mAlbums and m_sAccessToken are shared by all of
 * these paths.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.core.Helper;
import com.norritix.core.PathUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeFacebook extends NodeBase {
	/** Base address of the Graph API; a test points it at loopback. */
	static String GRAPH_SERVER = "https://graph.facebook.com/";

	/**
	 * Empty until onPageFinished extracts a token; postLogin treats empty as a failed login, and
	 * logout resets it to empty. It is appended unencoded to every GraphCall URL and sent as a
	 * form part in uploads and deletes.
	 */
	private String m_sAccessToken = "";
	/**
	 * Static, so every instance shares it; each constructor reloads it from resources, and
	 * getLoginURL reads it.
	 */
	private static String m_sAppID;
	/**
	 * The next four fields hand a stream from getInputStream's worker thread to the waiting main
	 * thread; m_oHTTPRequest identifies the latest request, so a worker whose request has been
	 * superseded closes its stream instead of publishing it.
	 */
	private volatile InputStream m_InputStream;
	private volatile boolean m_bHTTPFinished;
	private final Object m_HTTPLock = new Object();
	private Object m_oHTTPRequest;

	/**
	 * Filled by LoadAlbums, which clears it first; saveItem and createPhotoAlbum also append to
	 * it. Lookups by name or ID scan it linearly.
	 */
	protected ArrayList<FacebookAlbum> mAlbums;
	/**
	 * Values for Message.what, dispatched in the handler built by the constructor.
	 */
	private final int UPDATE_LISTS_MSG = 1;
	private final int LOGGED_IN_MSG = 2;
	private final int LOGIN_FAILED = 3;

	private Handler handler = null;
	/**
	 * The running background load, or null; cleared when the task finishes or is cancelled, so
	 * logout only cancels a task that is still live.
	 */
	private LoadMediaTask loadMedia = null;
	
	/**
	 * Loads the app ID, installs the album functions and builds the handler; a no-argument Handler
	 * binds to the Looper of the thread that runs this constructor, so observer notifications
	 * happen there.
	 */
	public NodeFacebook(Context context) {
		super(context, NodeFactory.NodeType.Facebook);

		mAlbums = new ArrayList<FacebookAlbum>();
		m_sAppID = mContext.getString(R.string.facebook_app_id);
		photoAlbumNodeFunctions = new FacebookAlbumFunctions(this);
		
        handler = new Handler() {
            @SuppressWarnings("static-access")
            @Override
            public void handleMessage(Message msg) {
            	// Every sender in this class puts the node itself in obj.
            	NodeFacebook node = (NodeFacebook) msg.obj;

                switch (msg.what) {
                    case UPDATE_LISTS_MSG:
                    	// arg1 == 1 sets both boolean flags of the message at once; any other
                    	// value clears both.
                    	NodeMessage message = new NodeMessage(
                    			NodeMessage.NodeMessageType.PictureListUpdated,
                    			node, msg.arg1 == 1, msg.arg1 == 1);
                        setChanged();
                        notifyObservers(message);
                        // The album list is refreshed after observers have seen the picture-list
                        // change.
                        refreshListOfPhotoAlbums(false);
                        break;
                    case LOGGED_IN_MSG:
                		message = new NodeMessage(
            					NodeMessage.NodeMessageType.LoginDone, node, true);
                        setChanged();
                        notifyObservers(message);
                    	break;
                    case LOGIN_FAILED:
                		message = new NodeMessage(
            					NodeMessage.NodeMessageType.LoginFailed, node, true);
                        setChanged();
                        notifyObservers(message);
                    	break;
                }
            }
        };
	}

	// Masks the access token in URLs written to the log
	private static String hideAccessToken(String url) {
		// Replaces everything from access_token= up to the next '&', so "x?access_token=abc&y=1"
		// becomes "x?access_token=***&y=1"; a null URL is returned as null.
		return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
	}

	@Override
	public boolean preLogin() {
		// Only marks the login as pending; the web login started elsewhere ends in onPageFinished
		// or onBrowserDone.
		setLoginPending(true);
		return false;
	}

	@Override
	public boolean supportsMusic() {
		return false;
	}

	@Override
	public boolean supportsPhotos() {
		return true;
	}

	@Override
	public boolean supportsPhotoAlbums() {
		return true;
	}
	
	@Override
	public boolean supportsVideos() {
		return false;
	}

	@Override
	public boolean supportsDocuments() {
		return false;
	}

	@Override
	public boolean supportsMusicPlaylists() {
		return false;
	}

	@Override
	public boolean supportsDeleteItems() {
		return false;
	}
	
	@Override
	public boolean supportsRemovePhotosFromAlbums() {
		return false;
	}

	@Override
	public boolean supportsAddingAlbums() {
		return false;
	}
	
	@Override
	public boolean supportsMovingBetweenAlbums() {
		return false;
	}

	@Override
	public boolean supportsRenameAlbum() {
		return false;
	}

	@Override
	public Uri getMusicContentUri() {
		return Uri.EMPTY;
	}

	@Override
	public Uri getPhotoContentUri() {
		return Uri.EMPTY;
	}

	@Override
	public Uri getVideoContentUri() {
		return Uri.EMPTY;
	}

	@Override
	public ContentList getPhotoList() {
		// Returns null until logged in. The first call afterwards creates an empty list and starts
		// the asynchronous load; later calls get the same list while the task keeps filling it.
		if (!m_bLoggedIn)
			return null;
		if (photoList == null) {
			photoList = new ContentList(this);
			LoadPhotos();
		}
		return photoList;
	}

	@Override
	public boolean postLogin() {
		setLoginPending(false);
        // A non-empty token decides success. The message is queued, so observers are told later on
        // the handler's thread, not inside this call.
        if (m_sAccessToken.length() > 0) {
            m_bLoggedIn = true;
            Message message = new Message();
            message.obj = this;
            message.what = LOGGED_IN_MSG;
            message.setTarget(handler);
            message.sendToTarget();
            return true;
        } else {
            Message message = new Message();
            message.obj = this;
            message.what = LOGIN_FAILED;
            message.setTarget(handler);
            message.sendToTarget();
            return false;
        }
	}

	/**
	 * Pairs a Graph album ID with its display name; the name is the key used for playlists,
	 * getAlbumID and getAlbumByName.
	 */
	class FacebookAlbum {
		private String albumID;
		private String albumName;

		FacebookAlbum(String iAlbumID, String iAlbumName) {
			albumID = iAlbumID;
			albumName = iAlbumName;
			// Calls the outer node's setRequestedThumnailSize, whose override in this class has an
			// empty body.
			setRequestedThumnailSize(128, 128);
		}

		String GetAlbumID() {
			return albumID;
		}

		String GetAlbumName() {
			return albumName;
		}
	}

	/**
	 * One size variant from a photo's "images" array, used to choose thumbnail, display and
	 * maximum URLs.
	 */
	class FacebookPic {
		public String sUrl; // Picture URL
		public int nWidth; // Picture Width
		public int nHeight; // Picture Height

		FacebookPic(String sUrl, int nWidth, int nHeight) {
			this.sUrl = sUrl;
			this.nWidth = nWidth;
			this.nHeight = nHeight;
		}
	}
	
	/**
	 * Returns as soon as the task is started. If starting throws, photoList is reset to null so
	 * the next getPhotoList retries, the loading flag is cleared and observers get LoadFailed.
	 */
	private boolean LoadPhotos() {
		try {
    		loadMedia = new LoadMediaTask();
    		// doInBackground reads args[0] as the node; the second element is not read there.
    		loadMedia.execute(new Object[] { this, false });
		} catch (Exception e) {
			e.printStackTrace();
			photoList = null;
    		setMediaLoading(ContentItem.ContentType.Photo, false, false);
            setChanged();
            notifyObservers(new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true));
			return false;
		}
		return true;
	}
	
	/**
	 * Called from the task's onPostExecute and onCancelled.
	 */
	public void clearLoadMedia() {
		loadMedia = null;
	}
	
	/**
	 * Runs on the task's background thread and blocks on the network. The first page comes from
	 * "me/albums"; later pages come from the absolute paging.next URL, which goes straight to
	 * DoGraphCall. The loop ends when paging or next is absent. An empty response, a parse failure
	 * or any exception returns false and leaves mAlbums holding the pages read so far.
	 */
	private boolean LoadAlbums() {
		mAlbums.clear();
		boolean bHasMorePages = true;
		String sNext = new String("");
		JSONObject jsonObject;
		while (bHasMorePages) {
			try {
				Log.d("Facebook", "LoadAlbums: " + String.valueOf(mAlbums.size()));
				String m_sResult = "";
				if (sNext.length() == 0) {
					m_sResult = GraphCall("me/albums", false);
				} else {
					m_sResult = DoGraphCall(sNext, false);
				}
				if (m_sResult.length() == 0 || m_sResult == null) {
					return false;
				}
				JSONObject json = parseJson(m_sResult);
				if (json != null) {
					JSONArray dataItems = json.getJSONArray("data");
					Log.d("Facebook", "Got additional albums: " + String.valueOf(dataItems.length()));
					for (int i = 0; i < dataItems.length(); i++) {
						JSONObject dataItem = dataItems.getJSONObject(i);
						String sAlbumID = dataItem.getString("id");
						String sAlbumName = dataItem.getString("name");

						Log.d("Facebook", "Adding album:" + sAlbumName);
						// Album IDs already in mAlbums are not added again.
						if (!findAlbumbyID(sAlbumID)) {
							mAlbums.add(new FacebookAlbum(sAlbumID, sAlbumName));
						} else {
							Log.d("Facebook", "Album found: " + sAlbumName);
						}
					}
				} else {
					return false;
				}
				Log.d("Facebook", "Number of albums = " + String.valueOf(mAlbums.size()));
				if (json.has("paging")) {
					jsonObject = json.getJSONObject("paging");
					if (jsonObject.has("next")) {
						sNext = jsonObject.getString("next");
						Log.d("Facebook", "Next page = " + hideAccessToken(sNext));
					} else {
						sNext = "";
						bHasMorePages = false;						
						Log.d("Facebook", "Finished");
					}
				} else {
					bHasMorePages = false;
					Log.d("Facebook", "Finished");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	@Override
	public String getLoginURL() {
		// Requests an implicit-grant login: response_type=token puts the token into the redirect
		// URL, which onPageFinished parses.
		return "https://www.facebook.com/dialog/oauth?client_id=" + m_sAppID + 
				"&redirect_uri=" +
				URLEncoder.encode("http://www.facebook.com/connect/login_success.html") +
				"&response_type=token&" +
				"scope=user_photos,user_videos,publish_stream" +
				"&display=touch";
	}

	private String GraphCall(String sMethod, boolean bPost) {
		return GraphCall(sMethod, null, bPost);
	}

	/**
	 * Builds GRAPH_SERVER + method + "?access_token=" + token and appends each argument after '&'
	 * unchanged, so callers must encode values; for example, "me/albums" with ["name=x"] gives
	 * ".../me/albums?access_token=T&name=x". Arguments stay in the query string even when bPost is
	 * set.
	 */
	private String GraphCall(String sMethod, ArrayList<String> args, boolean bPost)	{
		String sURL = GRAPH_SERVER + sMethod + "?access_token="
				+ m_sAccessToken;
		if (args != null) {
			for (int i = 0; i < args.size(); i++)
				sURL += "&" + args.get(i);
		}
		return DoGraphCall(sURL, bPost);
	}

	/**
	 * Returns the response body as one string, or "" on a malformed URL or any I/O failure,
	 * including HTTP error statuses.
	 */
	private String DoGraphCall(String sURL, boolean bPost) {
		URL url;
		HttpURLConnection urlConnection = null;
		try {
			url = new URL(sURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			// On Android, enabling output turns the request into a POST; nothing is written to the
			// body.
			if (bPost)
				urlConnection.setDoOutput(true);
			urlConnection
					.setRequestProperty(
							"User-Agent",
							System.getProperties().getProperty("http.agent")
									+ " FacebookAndroidSDK");
			urlConnection.connect();
			// readLine drops line terminators, so the lines are joined with no separator.
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			String line;
			String sMessage = "";
			while ((line = rd.readLine()) != null) {
				sMessage += line;
			}
			String[] split = sMessage.split("\n\n");
			if (split.length > 1)
				sMessage = split[1];
			else
				sMessage = split[0];
			if (sMessage.length() == 0)
				return "";
			return sMessage;
		} catch (MalformedURLException e) {
			return "";
		} catch (IOException e) {
			// An HTTP error status makes getInputStream throw; the error body is read only to be
			// logged with the token masked.
			InputStream inputStream = urlConnection.getErrorStream();
			if (inputStream != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						inputStream));
				StringBuffer response = new StringBuffer();
				try {
					String line;
					while ((line = rd.readLine()) != null) {
						response.append(line);
						response.append('\r');
					}
					Log.d("Facebook", "Graph error on uri:" + hideAccessToken(sURL) + " Response: " + response.toString());
				} catch (IOException ioe) {

				}
			}
			return "";
		} finally {
			// Runs on every path, so the connection is released whether the call succeeds or
			// fails.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Sends a multipart POST with access_token and method=delete as form parts. Each argument is
	 * split on '=' into part name and value, so "message=\"\"" becomes part "message" with the two
	 * quote characters as its value. Any exception returns "".
	 */
	private String GraphDelete(String sMethod, ArrayList<String> args) {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(GRAPH_SERVER
					+ sMethod);

			MultipartEntity mpEntity = new MultipartEntity(
					HttpMultipartMode.STRICT);
			ContentBody cbAccessToken = new StringBody(m_sAccessToken);
			ContentBody cbMethod = new StringBody("delete");
			mpEntity.addPart("access_token", cbAccessToken);
			mpEntity.addPart("method", cbMethod);
			if (args != null) {
				for (int i = 0; i < args.size(); i++) {
					String[] argsSplit = args.get(i).split("=");
					ContentBody cbArgument = new StringBody(argsSplit[1]);
					mpEntity.addPart(argsSplit[0], cbArgument);
				}
			}
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			String sAnswer = EntityUtils.toString(resEntity);

			// Print what the Facebook server responds to the request
			System.out.println(response.getStatusLine());
			if (resEntity != null) {
				System.out.println(sAnswer);
			}
			return sAnswer;
		} catch (Exception e) {
			return "";
		}
	}

	// -------------------------------------------------------------------
	public static JSONObject parseJson(String response) throws JSONException {
		// Edge case: a request may return 'true' or 'false'.
		// Unfortunately these values cause the JSONObject constructor
		// to throw an exception.
		if (response.equals("false")) {
		}
		if (response.equals("true")) {
			response = "{value : true}";
		}
		JSONObject json = new JSONObject(response);

		// errors set by the server are not consistent
		// they depend on the method and endpoint
		if (json.has("error")) {
			// Throws JSONException if "error" is present but not an object; otherwise the parsed
			// JSON is returned with its error fields intact, and callers detect failure from
			// missing data or id fields.
			json.getJSONObject("error");
		}
		if (json.has("error_code") && json.has("error_msg")) {
		}
		if (json.has("error_code")) {
		}
		if (json.has("error_msg")) {
		}
		if (json.has("error_reason")) {
		}
		return json;
	}

	/**
	 * Joins arguments, optionally with '&'. When bSort is set, the caller's list is sorted in
	 * place: ["b=2","a=1"] gives "a=1&b=2". An empty list with separate set throws
	 * StringIndexOutOfBoundsException from substring.
	 */
	String GetArgumentsString(ArrayList<String> args, boolean separate, boolean bSort) {
		String ret = "";
		if (bSort)
			Collections.sort(args);
		for (Iterator<String> i = args.iterator(); i.hasNext();) {
			String sString = i.next();
			if (separate)
				ret += sString + "&";
			else
				ret += sString;
		}
		if (separate)
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}

	@Override
	public boolean isHttpNode() {
		return true;
	}

	@Override
	public boolean playsInBrowser() {
		return false;
	}

	public boolean useSteamMediaPlayer() {
		return false;
	}

	/**
	 * Returns null when the URL is malformed or the download fails.
	 */
	public Drawable LoadDrawable(String Uri) {
		Drawable drawable = null;
		try {
			drawable = Drawable.createFromStream(
					(InputStream) new URL(Uri).getContent(),
					"facebook");
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return drawable;
	}

	@Override
	public InputStream getInputStream(final ContentItem item, TransferCallback callback) {
		// On the main thread, fetches on a worker and polls every 100 ms for at most 10000 ms,
		// then returns whatever has arrived, possibly null. If the worker finishes after 2.3 s,
		// the loop exits at about 2.4 s; if it needs 12 s, null is returned near 10 s and the
		// worker later closes its own stream.
		if (Helper.isMainThread()) {
			int iWaitingTime = 0;
			final Object request = new Object();
			// A fresh request object supersedes any earlier worker that has not yet reported.
			synchronized (m_HTTPLock) {
				m_oHTTPRequest = request;
				m_bHTTPFinished = false;
				m_InputStream = null;
			}
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					InputStream stream = doGetInputStream(item);
					synchronized (m_HTTPLock) {
						// Publishes only while this is still the current request and the caller is
						// still waiting.
						if (m_oHTTPRequest == request && !m_bHTTPFinished) {
							m_InputStream = stream;
							m_bHTTPFinished = true;
							return;
						}
					}
					// Reached when the request was superseded or the caller gave up, so the stream
					// would otherwise leak.
					closeQuietly(stream);
				}
			}).start();
			while (!m_bHTTPFinished && iWaitingTime < 10000) {
				Helper.sleepThread(100);
				iWaitingTime += 100;
			}
			// Marking finished under the lock makes a late worker see the wait as over and close
			// its stream.
			synchronized (m_HTTPLock) {
				m_bHTTPFinished = true;
				return m_InputStream;
			}
		} else 
			return doGetInputStream(item);
	}

	/**
	 * Opens the largest variant's URI, which parseJSONPhotoData stores as maxImgUri. The
	 * connection is not disconnected because the caller reads the stream, and failures give null.
	 */
	private InputStream doGetInputStream(ContentItem item) {
		InputStream inputStream = null;
		try {
			String path = item.getMaxImgUri();
			URL url = new URL(path);
			HttpURLConnection httpcon = (HttpURLConnection) url
					.openConnection();
			inputStream = httpcon.getInputStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return inputStream;
	}

	public void photoPost(ContentItem item, Playlist pl, TransferCallback callback) {
	}

	/**
	 * Uploads an item's bytes as a multipart POST to an album's photos endpoint, with the title as
	 * "message". The reply's id is used to fetch full photo data, which is added to the playlist
	 * and the node. Any exception reports itemFailedToAdd and returns false.
	 */
	@Override
	public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback) {
		boolean bTransferStarted = false;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			String sAlbumName;
			String sAlbumID;
			// Without a playlist, the upload goes to "me/photos" under a fixed album name; a local
			// album with ID "me" is recorded once per name, and a matching playlist is added.
			if (pl == null) {
				sAlbumID = "me";
				sAlbumName = "Verizon V CAST Media Manager Photos";
				if (getAlbumByName(sAlbumName) == null) {
					mAlbums.add(new FacebookAlbum(sAlbumID, sAlbumName));
				}
				pl = photoAlbums.addtoList(sAlbumName);
			} else {
				// An unknown playlist name gives ID "", making the URL GRAPH_SERVER + "/photos".
				sAlbumID = getAlbumID(pl.getName());
				sAlbumName = pl.getName();
			}

			HttpPost httppost = new HttpPost(GRAPH_SERVER
					+ sAlbumID + "/photos");
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.STRICT);

			// The bytes come from the source item's own node, which may be a different node, and
			// are streamed into the request rather than loaded into memory.
			InputStream inStream = item.getNode().getInputStream(item, callback);
			long lItemSz = item.getFileSize();
			ContentBody cbFile = new LimitedInputStreamBody(inStream, lItemSz, callback);
			ContentBody cbMessage = new StringBody(item.getTitle());
			ContentBody cbAccessToken = new StringBody(m_sAccessToken);
			mpEntity.addPart("access_token", cbAccessToken);
			mpEntity.addPart("message", cbMessage);
			mpEntity.addPart("source", cbFile);
			httppost.setEntity(mpEntity);
			// callback.finished() runs after the upload, or on the exception path only while a
			// started transfer is still open, so every startNewTransfer is matched by one finish.
			callback.startNewTransfer(item);
			bTransferStarted = true;

			HttpResponse response = httpclient.execute(httppost);

			// Cleared before finishing, so the catch block cannot call finished() a second time if
			// parsing fails later.
			bTransferStarted = false;
			callback.finished();

			HttpEntity resEntity = response.getEntity();
			String sAnswer = EntityUtils.toString(resEntity);

			// Print what the Facebook server responds to the POST request
			System.out.println(response.getStatusLine());
			if (resEntity != null) {
				System.out.println(sAnswer);
			}

			// Get ID and add to SPL
			JSONObject json = new JSONObject(sAnswer);
			String id = json.getString("id");
			PhotoItem newItem = loadPhotoInfo(id, (PhotoItem)ContentItem.createSimilar(item, this, "", -1));
			newItem.setAlbum(sAlbumName);
			boolean addedtoPlaylist = false;
			if (pl != null) {
				pl.addtoNodeAndList(newItem);
				addedtoPlaylist = true;
			}
			itemAddedToNode(newItem, addedtoPlaylist);

		} catch (Exception e) {
			if (bTransferStarted)
				callback.finished();
			itemFailedToAdd(item);
			return false;
		} 
		return true;
	}

	///////////////////////////////////////
	// Get all photo Information
	///////////////////////////////////////
	public PhotoItem loadPhotoInfo(String facebookID, PhotoItem item) {
		String sResult = GraphCall(facebookID, false);
		try {
			JSONObject data = parseJson(sResult);
			parseJSONPhotoData(data, item);
			item.setPhotoID(facebookID);

		} catch (JSONException e) {
			Log.w("Facebook", "JSON Error in response");
			item = null;

		}
		return item;
	}

	/**
	 * Collects every "images" entry. The source, width and height variables persist across
	 * iterations, so a field missing from an entry keeps the previous entry's value. It picks a
	 * thumbnail near thumbWidth x thumbHeight, a display image near 1024 x 1024 and the widest
	 * image as the maximum, with top-level source and picture as fallbacks. A JSON error returns
	 * null, but the item may already be partly filled.
	 */
	private PhotoItem parseJSONPhotoData(JSONObject data, PhotoItem item) {
		try {
			JSONArray imagesItems = data.getJSONArray("images");
			ArrayList<FacebookPic> picList = new ArrayList<FacebookPic>();
			String sSource = "";
			int nWidth = 0;
			int nHeight = 0;
			for (int i = 0; i < imagesItems.length(); i++) {
				JSONObject imageItem = imagesItems.getJSONObject(i);
				if (imageItem.has("source"))
					sSource = imageItem.getString("source");
				if (imageItem.has("height"))
					nHeight = imageItem.getInt("height");
				if (imageItem.has("width"))
					nWidth = imageItem.getInt("width");
				picList.add(new FacebookPic(sSource, nWidth, nHeight));
			}

			int iIdx = GetOptimalPictureIdx(thumbWidth, thumbHeight,
					picList);
			if (iIdx >= 0)
				item.setThumbnailUri(picList.get(iIdx).sUrl);

			// With widths 2048, 960 and 720, the deltas from 1024 are 1024, 64 and 304, so the
			// 960-wide variant becomes the display URI and sets width and height.
			iIdx = GetOptimalPictureIdx(1024, 1024, picList);
			if (iIdx >= 0)
			{
				item.setUri(picList.get(iIdx).sUrl);
				item.width = picList.get(iIdx).nWidth;
				item.height = picList.get(iIdx).nHeight;
			}

			item.maxImgUri = GetMaxPictureUrl(picList);

			if (item.getUri().length() == 0 && data.has("source")) {
				item.setUri(data.getString("source"));
			}

			if (item.thumbnailUri.length() == 0) {
				if (data.has("picture"))
					item.setThumbnailUri(data.getString("picture"));
			}

			if (data.has("id")) {
				String sID = data.getString("id");
				item.setPhotoID(sID);
			}

			// Without a name, the title is derived from the source URL's file name.
			if (data.has("name")) {
				item.setTitle(data.getString("name"));
			} else if (data.has("source")) {
				String url = data.getString("source");
				item.setTitle(PathUtils.GetFileTitle(url));
			}
			if (data.has("created_time")) {
				item.setDate(ParseDate(data.getString("created_time")));
			}
		} catch (JSONException e) {
			Log.w("Facebook", "JSON Error in response");
			item = null;
		}
		return item;
	}

	/**
	 * Chooses the index whose width is closest to the request, and ties keep the earlier index.
	 * From index 1 on, an entry whose width or height equals the request returns at once; height
	 * is used only in that test. An empty list returns -1.
	 */
	private int GetOptimalPictureIdx(int requestedWidth, int requestedHeight,
			ArrayList<FacebookPic> picList) {
		if (picList.size() > 0) {
			int iIdx = 0;
			FacebookPic cTmp = picList.get(0);
			int iDelta = requestedWidth > cTmp.nWidth ? requestedWidth - cTmp.nWidth
					: cTmp.nWidth - requestedWidth;
			for (int i = 1; i < picList.size(); i++) {
				FacebookPic c = picList.get(i);
				if (c.nWidth == requestedWidth || c.nHeight == requestedHeight)
					return i;
				final int delta = requestedWidth > c.nWidth ? requestedWidth
						- c.nWidth : c.nWidth - requestedWidth;
				if (delta < iDelta) {
					iDelta = delta;
					iIdx = i;
				}
			}
			return iIdx;
		} else
			return -1;
	}

	/**
	 * Chooses the widest variant and breaks equal widths by the greater height; an empty list
	 * gives "".
	 */
	private String GetMaxPictureUrl(ArrayList<FacebookPic> picList) {
		if (picList.size() <= 0) {
			return "";
		} else {
			FacebookPic picMax = picList.get(0);
			for (int iIdx = 1; iIdx < picList.size(); iIdx++) {
				FacebookPic c = picList.get(iIdx);
				if (c.nWidth > picMax.nWidth || (c.nWidth == picMax.nWidth && c.nHeight > picMax.nHeight))
					picMax = c;
			}
			return picMax.sUrl;
		}
	}

	/**
	 * POSTs to "me/albums" with the URL-encoded name wrapped in quotes in the query string.
	 * Success requires a "data" array whose first element has an "id", which is then recorded
	 * locally under the unencoded name. An empty or unexpected response raises JSONException and
	 * returns false.
	 */
	public boolean createPhotoAlbum(String sName) {
		ArrayList<String> args = new ArrayList<String>();
		args.add("message=\"\"");
		args.add("name=\"" + URLEncoder.encode(sName) + "\"");
		String sResponse = GraphCall("me/albums", args, true);
		try {
			Log.d("Facebook",
					"Response: " + sResponse.toString());

			JSONObject json = parseJson(sResponse);
			JSONArray albumlist = json.getJSONArray("data");
			JSONObject data = albumlist.getJSONObject(0);
			if (data.has("id")) {
				mAlbums.add(new FacebookAlbum(data.getString("id"), sName));
			} else {
				return false;
			}

		} catch (JSONException e) {
			Log.w("Facebook", "JSON Error in response");
			return false;
		}
		return true;
	}

	/**
	 * Exact, case-sensitive name match; the first match wins, and null is returned if none
	 * matches.
	 */
	FacebookAlbum getAlbumByName(String sName) {
		for (int i = 0; i < mAlbums.size(); i++) {
            FacebookAlbum album = mAlbums.get(i);
			if (album.GetAlbumName().compareTo(sName) == 0) {
				return album;
			}
		}
		return null;
	}

	/**
	 * Same name lookup as getAlbumByName, but returns the ID, or "" if no album has that name.
	 */
	String getAlbumID(String sName) {
		for (int i = 0; i < mAlbums.size(); i++) {
            FacebookAlbum album = mAlbums.get(i);
			if (album.GetAlbumName().compareTo(sName) == 0) {
				return album.GetAlbumID();
			}
		}
		return "";
	}

	boolean findAlbumbyID(String sID) {
		for (int i = 0; i < mAlbums.size(); i++) {
			FacebookAlbum album = mAlbums.get(i);
			if (album.GetAlbumID().compareTo(sID) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for an unknown name. Otherwise true when GraphDelete returns a non-empty body,
	 * which includes error bodies.
	 */
	public boolean deletePhotoAlbum(String sName) {
		ArrayList<String> args = new ArrayList<String>();
		args.add("message=\"\"");
		args.add("name=\"" + sName + "\"");
		String sAlbumID = getAlbumID(sName);
		if (sAlbumID.length() == 0)
			return false;
		return GraphDelete(sAlbumID, args).length() > 0;
	}

	@Override
	public void setRequestedThumnailSize(int width, int height) {
	}

	@Override
	public InputStream getMediaInputStream(String sUri) {
		InputStream inputStream = null;
		try {
			inputStream = (sUri == null) ? null :
					(InputStream) new URL(sUri).getContent();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
	    } catch (Exception e) {
	    }
		return inputStream;
	}

	@Override
	public boolean doRemove(ContentItem item) {
		return false;
	}

	@Override
	public boolean needCaching(MemoryCache.ImageType type) {
		// Caches every image type except ORIGINAL.
		return type != MemoryCache.ImageType.ORIGINAL;
	}

	/**
	 * A local file is tried first; otherwise the image is decoded within 1024 x 1024, the same
	 * size parseJSONPhotoData targets for the display URI.
	 */
	@Override
	public Bitmap loadImage(String uri) {
		Bitmap bitmap;
		Log.d("Jalrorio", "Facebook loadImage: " + uri);
		bitmap = loadLocalFile(uri);
        if (bitmap != null) {
            Log.d("Jalrorio", "Facebook loadImage: " + uri + "loadLocalFile succeeded");
        } else {
        	Log.d("Jalrorio", "Facebook loadImage: " + uri + "calling decodePicture");
        	bitmap = decodePicture(uri, 1024, 1024);
            if (bitmap == null) {
            	Log.d("Jalrorio", "Facebook loadImage: " + uri + "decodePicture failed");
            }
        }
		return bitmap;
	}

	@Override
	public Bitmap loadThumbnailImage(String uri) {
		// A null URI returns at once. Otherwise it follows the same local-first order as
		// loadImage, bounded by the node's thumbnail size.
		if (uri == null)
			return null;
        Bitmap bitmap;
        bitmap = loadLocalFile(uri);
        if (bitmap == null) {
        	bitmap = decodePicture(uri, thumbWidth, thumbHeight);
        }
        return bitmap;
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public NodeBase.LoginMethod getLoginMethod() {
		return NodeBase.LoginMethod.webLogin;
	}

	/**
	 * Expects "yyyy-MM-ddTHH:mm..." and reads year, month, day, hour and minute; seconds are
	 * always 0, and the calendar uses the default time zone. For a month of 5 the calendar month
	 * is 4. A NumberFormatException returns 0, while other failures, such as a string without 'T',
	 * are not caught here.
	 */
	public long ParseDate(String sDateTime) {
		long millis = 0;
		try {
			final String[] dateTime = sDateTime.split("T");
			final String sDate = dateTime[0];
			final String[] date = sDate.split("-");
			int year = Integer.parseInt(date[0]);
			int month = Integer.parseInt(date[1]);
			int eMonth = 0;
			// Maps months 1 through 12 to Calendar's zero-based months; any other value leaves 0,
			// which is January.
			switch (month) {
			case 1: eMonth = 0;
			break;
			case 2: eMonth = 1;
			break;
			case 3: eMonth = 2;
			break;
			case 4: eMonth = 3;
			break;
			case 5: eMonth = 4;
			break;
			case 6: eMonth = 5;
			break;
			case 7: eMonth = 6;
			break;
			case 8: eMonth = 7;
			break;
			case 9: eMonth = 8;
			break;
			case 10: eMonth = 9;
			break;
			case 11: eMonth = 10;
			break;
			case 12: eMonth = 11;
			break;
			}
			int day = Integer.parseInt(date[2]);
			final String[] time = dateTime[1].split(":");
			int hour = Integer.parseInt(time[0]);
			int minute = Integer.parseInt(time[1]);
			int second = 0;
			Calendar cal = new GregorianCalendar(year, eMonth, day, hour, minute, second);
			millis = cal.getTimeInMillis();
		} catch (final NumberFormatException e) {
		}
		return millis;
	}

	@Override
	public void onBrowserDone(int status) {
		// Acts only while the activity singleton exists; postLogin then reports success or failure
		// from the current token.
		if (NorriTixActivity.singletone != null) {
			NorriTixActivity.singletone.reinitializeCurrentNode();
			postLogin();
		}
	}

	/**
	 * Background load of every album and photo. Progress and completion are reported through the
	 * node's observers, and errors are shown as toasts.
	 */
	protected class LoadMediaTask extends
			CustomAsyncTask<Object, Object, Object> {

		NodeFacebook node;
		String sErrorMsg = "";
		boolean didInitialNotification = false;
		@Override
		protected Boolean doInBackground(Object... args) {
        	Log.d("Jalrorio", "Facebook.LoadMediaTask, task no " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName());
			if (args.length < 1) { 
				sErrorMsg = "Wrong arguments";
				return false; 
			}
			node = (NodeFacebook) args[0];
			if (node == null) { 
				sErrorMsg = "Wrong arguments";
				return false; 
			}
			
			if (!node.LoadAlbums()) {
				sErrorMsg = "Failed to load Facebook albums";
				return false;
			}
			// Create the album list if it does not exist yet
			if (node.photoAlbums == null)
				node.photoAlbums = new ListOfPlaylists(node,
						ContentItem.ContentType.Photo);
			try {
				// Albums are processed from the last index to the first, using the outer node's
				// mAlbums.
				for (int i = mAlbums.size() - 1; i >= 0; i--) {
					FacebookAlbum album = mAlbums.get(i);
					if (album == null) {
						sErrorMsg = "Failed to load Facebook albums";
						return false;
					}
					Playlist pl = null;
					if (album != null) {
						pl = node.photoAlbums
								.addtoList(album.albumName);
					}

					String sRequestUri = album.GetAlbumID() + "/photos";
					JSONObject json;
					JSONArray dataItems;
					boolean bHasMorePages = true;
					String sNext = new String("");
					
					while (bHasMorePages) {
						Log.d("Facebook", "Loading album " + album.GetAlbumName());
						String m_sResult = "";
						if (sNext.length() == 0) {
							m_sResult = GraphCall(sRequestUri, false);
						} else {
							m_sResult = DoGraphCall(sNext, false);
						}
						// An empty response ends only this album's page loop.
						if (m_sResult.length() == 0) {
							sErrorMsg = String.format(getContext().getString(R.string.facebook_load_album_error), album.GetAlbumName());
							Log.d("Jalrorio", sErrorMsg);
							
							Progress();
							break;
						}
						json = parseJson(m_sResult);
						dataItems = json.getJSONArray("data");
						Log.d("Facebook", "*** has images: " + String.valueOf(dataItems.length()));

						for (int j = 0; j < dataItems.length(); j++) {
							JSONObject data = dataItems.getJSONObject(j);
							PhotoItem item = new PhotoItem(node);
							item.setAlbum(album.albumName);
							item.setMimeType("image/jpeg");

							// The return value is ignored, so an item whose JSON failed part-way
							// is still added.
							parseJSONPhotoData(data, item);
							// If photoList has become null during the load, the task stops and
							// reports failure.
							if (photoList == null) {
								sErrorMsg = "Failed to load Facebook photos";
								return false;
							}
							// Locked because the UI thread reads the list while this thread
							// appends to it.
							synchronized (photoList) {
								photoList.add(item);
							}
							if (pl != null)
								pl.addtoList(item);
						}
						if (json.has("paging")) {
							JSONObject objPaging = json.getJSONObject("paging");
							if (objPaging.has("next")) {
								sNext = objPaging.getString("next");
								Log.d("Facebook", "Loading album. Next page = " + hideAccessToken(sNext));
							} else {
								sNext = "";
								bHasMorePages = false;
							}
						} else {
							bHasMorePages = false;
						}
						Progress();
					}
				}
				
				if (photoList != null && photoList.getList().size() > 0) {
					synchronized (photoList) {
						ArrayList<ContentItem> list = photoList.getList();
						// Newest first: when item1 is earlier than item2, the comparator returns 1
						// and places item1 after item2; equal dates return 0.
						Collections.sort(list, new Comparator<ContentItem>() {
		
							@Override
							public int compare(ContentItem item1,
									ContentItem item2) {
								PhotoItem pi1 = (PhotoItem) item1;
								PhotoItem pi2 = (PhotoItem) item2;
								return pi1._getDate().before(pi2._getDate()) ? 1
										: pi1._getDate().after(pi2._getDate()) ? -1
												: 0;
							}
						});
			        }
				}
			} catch (JSONException e) {
				sErrorMsg = "Failed to load Facebook photos";
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			Log.d("Facebook", "FINISHED Load Photos");
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work and marks photos as loading.
			setMediaLoading(ContentItem.ContentType.Photo, true, false);
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// Notifies on the first update and then only while fewer than 100 photos are loaded,
			// so a library of 250 photos triggers refreshes early but not on later pages.
			if (photoList != null && (!didInitialNotification || photoList.count() < 100)) {
				didInitialNotification = true;
				NodeMessage message = new NodeMessage(
						NodeMessage.NodeMessageType.PictureListUpdated,
						node, false);
				setChanged();
				notifyObservers(message);
				refreshListOfPhotoAlbums(false);
			}

			// Each error is shown once and then cleared, so the same message is not repeated on
			// the next update.
			if (sErrorMsg.length() > 0)  {
            	Toast.makeText(getContext(), sErrorMsg, Toast.LENGTH_LONG)
						.show();
				sErrorMsg = "";
			}
		}

		public void Progress() {
			publishProgress(0);
		}
		
		@Override
		protected void onCancelled() {
			// Observers are not notified here; only the task reference and the loading flag are
			// reset.
			NodeFacebook.this.clearLoadMedia();
			setMediaLoading(ContentItem.ContentType.Photo, false, false);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.d("Facebook", "LoadPhotos::OnPostExecute");
			Boolean bSuccess = (Boolean) result;
			node.clearLoadMedia();
			
			super.onPostExecute(result);

			// On failure, the album-list message carries sErrorMsg, and the picture-list message
			// uses the three-argument constructor.
			if (bSuccess) {
				NodeMessage message = new NodeMessage(
						NodeMessage.NodeMessageType.PictureListUpdated, node,
						true, true);
				setChanged();
				notifyObservers(message);
				NodeMessage message1 = new NodeMessage(
						NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node,
						true, true);
				setChanged();
				notifyObservers(message1);
			} else {
				NodeMessage message = new NodeMessage(
						NodeMessage.NodeMessageType.PictureListUpdated, node,
						true);
				setChanged();
				notifyObservers(message);
				NodeMessage message1 = new NodeMessage(
						NodeMessage.NodeMessageType.PhotoAlbumListUpdated, node,
						true, true);
				message1.SetError(sErrorMsg);
				setChanged();
				notifyObservers(message1);
			}

			refreshListOfPhotoAlbums(true);
			setMediaLoading(ContentItem.ContentType.Photo, false, true);
		}
	}

	/**
	 * False when the connectivity service or an active network is missing; otherwise reports
	 * whether that network is connected or connecting.
	 */
	public boolean isOnline() {
		boolean online = false;
		ConnectivityManager cm = 
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		  if  (cm != null) {
			  NetworkInfo netInfo = cm.getActiveNetworkInfo();
			  if (netInfo != null) {
				online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			  }
		  }
		return online;		
	}

	@Override
	public void logout() {
		// Cancels a running load first, so it stops filling lists that are about to be cleared.
		if (loadMedia != null)
			loadMedia.cancel(true);
		// With the token empty, a later postLogin reports a failed login until onPageFinished
		// finds a new one.
		m_sAccessToken = "";				
		clear(ContentItem.ContentType.Photo);
		// Removing the web view cookies means the next login dialog does not start from the stored
		// browser session.
		clearCookies(NorriTixActivity.singletone);
		super.logout();
	}
	
	public static void clearCookies(Context context)
	{
	    @SuppressWarnings("deprecation")
	    CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(context);
	    CookieManager cookieManager=CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}

	@Override
	public boolean useStreamMediaPlayer() {
		return false;
	}

	@Override
	public int getNodeName() {
		return R.string.node_name_facebook;
	}

	@Override
	public int getNodeIcon() {
		return R.drawable.icon_facebook;
	}
	
	@Override
	public void onError(String err) {
	}

	/**
	 * Called for each page the login web view finishes. It takes the text between "access_token="
	 * and the next '&' or the end of the URL, so "...#access_token=ABC&expires_in=60" yields
	 * "ABC". It returns false once a non-empty token is stored and true otherwise, including when
	 * the URL has no token.
	 */
	@Override
	public boolean onPageFinished(String url) {
		Log.d("Facebook", "onPageFinished " + hideAccessToken(url));
		boolean result = true;
		int iStartToken = url.indexOf("access_token=");
		if (iStartToken > -1) {
			// 13 is the length of "access_token=".
			iStartToken += 13; // Skip "access_token="
			int iEndToken = url.indexOf('&', iStartToken);
			if (iEndToken < 0)
				iEndToken = url.length();
			m_sAccessToken = url.substring(iStartToken, iEndToken);
            // The node is reinitialized and postLogin is called under the activity's sync object,
            // and only while the activity singleton exists.
            synchronized(NorriTixActivity.getSyncObject())
            {
              if (NorriTixActivity.singletone != null) {
            	NorriTixActivity.singletone.reinitializeCurrentNode();
                postLogin();
              }
            }
            if (m_sAccessToken.length() != 0)
				result = false;
		}
		return result;
	}

}
