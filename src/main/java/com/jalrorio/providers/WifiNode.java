/*
 * Connects the app to a PC media server over Wi-Fi and exposes it as a content node. setAPI parses
 * the server description, opens a local heartbeat ServerSocket and sends a ping reply in the
 * background. That reply either leads to the PIN dialog or reports that the PC cannot be reached.
 * activateNode(true) starts a thread that accepts the PC's heartbeat connection, registers the
 * node with the activity and starts async loading of the music, photo, video and document lists.
 * Thumbnails, streaming, deletion, playlist edits and uploads become requests built by WifiAPI and
 * sent over HTTP, and most do nothing while isAlive is false. When the heartbeat ends,
 * lostConnection tells the PC, clears isAlive and posts a message so the activity drops the node.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.core.Helper;
import com.jalrorio.wifi.NetInfo;
import com.jalrorio.wifi.WifiAPI;
import com.jalrorio.wifi.WifiAPIString;
import com.jalrorio.wifi.WifiList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiNode extends NodeBase
{
	public WifiNode(Context context)
	{
		super(context, NodeFactory.NodeType.Wifi);

		Log.d("Jalrorio", "WifiNode constructor");
		playlistNodeFunctions = new WifiPlaylistFunctions(this, ContentItem.ContentType.Music);
		photoAlbumNodeFunctions = new WifiPlaylistFunctions(this, ContentItem.ContentType.Photo);
		videoPlaylistNodeFunctions = new WifiPlaylistFunctions(this, ContentItem.ContentType.Video);
	}

	
	
	/**
	 * Message code the heartbeat-loss path posts to handler.
	 */
	private final int WIFI_NODE_LOST = 1;
	public boolean isLiving() {        return isAlive;    }

	/**
	 * A Handler built with no Looper argument is bound to the thread that constructs the node.
	 * removeWifiNode therefore runs there, not on the control-socket thread that detects the loss.
	 * The activity is reached under its shared sync object and skipped when singletone is null.
	 */
	private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case WIFI_NODE_LOST:
        			synchronized(NorriTixActivity.getSyncObject())
        			{
        	            if ( NorriTixActivity.singletone != null)
        	            	NorriTixActivity.singletone.removeWifiNode(wifiAPI);
        			}
                	break;
            }
        };
    };

    
    /**
     * Acts only while a heartbeat thread exists, so a second call does nothing. Closing beatSocket
     * makes a thread still blocked in accept() throw, so that thread also ends and reaches its
     * finally block.
     */
    public void stopTimer(){
    	if (mTimer!=null){
    		mTimer.interrupt();
    		mTimer = null;
			try {
				beatSocket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
    	}
    }
    
	/**
	 * Reached from the heartbeat thread's finally block. The isAlive test means the PC is told and
	 * the removal message is posted once per live period, however often this runs.
	 */
	public void lostConnection()
	{
    	if (wifiAPI != null)
    		Log.d("Jalrorio", "WifiNode: lostConnection to " + wifiAPI.getPCName());
    	else
    		Log.d("Jalrorio", "WifiNode: lostConnection, and wifiAPI is NULL");
		stopTimer();
		if (isAlive){
			DeadMessage();
			isAlive = false;
			handler.sendEmptyMessage(WIFI_NODE_LOST);
		}
	}
	public String getID()
	{
		return theID;
	}
	

	/**
	 * Heartbeat thread running wifiPing. Non-null means activateNode has already started one.
	 */
	Thread mTimer = null;
	WifiControlSocket wifiPing = null;

	
	////////////////////////////////////////////////////////
	//WifiPingReplyTask 
	//
	////////////////////////////////////////////////////////
	class WifiPingReplyTask extends AsyncTask<String, Void, Boolean> 
	{
		public WifiPingReplyTask() 
	    {
	    }

		@Override
		protected Boolean doInBackground(String... data) 
		{
			// data[0] is the ping reply string built in setAPI.
			String pingreply = data[0];

			boolean result = false;
			// Makes up to three attempts, each with 6000 ms timeouts passed to SendWithTimeout.
			// The first "OK" reply ends the loop, and any other reply counts as a failed try.
			for (int i = 0; i < 3; i++)
			{
				String resp = wifiAPI.SendWithTimeout(pingreply, 6000, 6000);
				if (resp.equals("OK"))
				{
					result = true;
					break;
				}
			}
			return result;
		}
 
		/**
		 * Runs on the UI thread. Success opens the PIN dialog, and a failure after all three
		 * attempts reports that this PC cannot be reached.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
		{
	        // Result of Ping to PC socket
			if (result == false)
			{
	            NorriTixActivity.singletone.cannotConnect(wifiAPI);
			}
			else
			{
	            NorriTixActivity.singletone.showWifiPinDialog();
			}
		}
	}
		
	/**
	 * Gates nearly every request method. activateNode sets it and lostConnection clears it.
	 */
	private boolean isAlive = false;
	private String theID = null;
	private String friendlyName = "";
	/**
	 * Listening socket opened in setAPI on the first free port from 29091 to 29099. Its port goes
	 * to the PC in the ping reply, and WifiControlSocket accepts the PC's heartbeat connection on
	 * it.
	 */
	private ServerSocket beatSocket = null;

	////////////////////////////////////////////////////////
	// WifiControlSocket
	//
	// Purpose: Maintain control socket to PC server.
	//
	////////////////////////////////////////////////////////
	public class WifiControlSocket implements Runnable 
	{
		private WifiNode ourNode = null;
		
		/**
		 * Ends the read loop once stop() sets it or after repeated end-of-stream reads.
		 */
		boolean done = false;

		public WifiControlSocket(WifiAPI ourAPI, WifiNode p) 
		{
			this.ourNode = p;
		}

		public void stop() 
		{
			done = true;
		}
		 
		@Override
		public void run() 
	    { 
			done = false;
			BufferedReader reader = null;
			Socket liveSocket = null;
			try 
			{
				// Blocks until the PC connects. If stopTimer closes beatSocket first, this throws
				// and the finally block still runs.
				liveSocket = beatSocket.accept();
				
				reader = new BufferedReader(new InputStreamReader (liveSocket.getInputStream()));
				char chars[] = new char[129];
				// With a 5 second timeout, a read that gets no data in time throws
				// SocketTimeoutException. That leaves the loop through the catch and ends the
				// connection.
				liveSocket.setSoTimeout(5000);
				int errCount=0;
				while (!done && liveSocket.isBound() && !liveSocket.isClosed() && liveSocket.isConnected() && !liveSocket.isInputShutdown() && !liveSocket.isOutputShutdown()) { 
					// Reads up to 128 chars into a 129-char buffer. The content is discarded,
					// because data arriving only shows the PC is still there.
					int readc = reader.read(chars, 0, 128);
					if (readc==-1) {
						// errCount counts end-of-stream reads in a row. The first four raise it to
						// 1, 2, 3 and 4, and the fifth in a row finds 4 and ends the loop. Any
						// read that returns data resets it to 0.
						if (errCount==4) {
							done = true;
							continue;
						}else {
							errCount++;
						}
					}else {
						errCount = 0;
					}
					// Waits 5 seconds between reads, so the PC is checked about every 5 seconds
					// plus the read time.
					Helper.sleepThread(5000);
				}
			}catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					if (reader!=null) {reader.close();reader = null;}
					if (liveSocket!=null) {liveSocket.close();liveSocket=null;}
				} catch (IOException e) {
				
				e.printStackTrace();
				}
				// Reached on every exit: loop end, read timeout, other error, or socket closed by
				// stopTimer.
				ourNode.lostConnection();
			}
		}
	}
	
	
	/**
	 * Counts rejected PIN entries for this node.
	 */
	private int pinCount = 0;
	private String thePin;
	public String getPIN()
	{
		return thePin;
	}
	/**
	 * Example with a PIN set: the first three wrong entries return "RETRY" as pinCount goes to 1,
	 * 2 and 3, and every later wrong entry returns "FAIL". A match returns "OK" at any point. pin
	 * must be non-null, since equals is called on it.
	 */
	public String isValidPIN(String pin)
	{
		String result = "FAIL";
		boolean isok = pin.equals(thePin);
		if (isok) {
			result = "OK";
		}else {
			if (pinCount < 3) {				
				pinCount++;
				result = "RETRY";
			}
		}
		return result;
	}

	public void setAPI(String thePCInfo, int thePCHTTPPort, NetInfo netinfo, String pin, String friendlyName) throws Exception
    {
		Log.d("Jalrorio", "Wifi: setAPI " + thePCInfo);
		wifiAPI = new WifiAPI(thePCInfo);
		// theID keeps this placeholder when thePCInfo is not JSON or has no "id"; that failure is
		// only logged.
		theID = "bogus";
		try {
			JSONObject jsonPath = new JSONObject(thePCInfo);
			theID = jsonPath.getString("id");
		}
		catch (Exception e) {Log.e("Jalrorio", "Wifi: failed to get theID");}
		thePin = pin;
		// The device ID comes from TelephonyManager. When it returns null, a fixed placeholder is
		// sent in its place.
		TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String uid =tManager.getDeviceId();
		if (uid==null) uid = "(000)000-0000";
		int controlPort;
		// Binds the first port that works from 29091 to 29099. If none binds, the loop ends with
		// controlPort at 29100, which is turned into port 0 with a null beatSocket, and 0 is what
		// the PC receives.
		for (controlPort = 29091; controlPort < 29100; controlPort++) {
			try {
				beatSocket = new ServerSocket(controlPort);
				break;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (controlPort == 29100) {
			beatSocket = null;
			controlPort = 0;
		}
		// pin!=null tells the PC whether a PIN is in use. The PC's HTTP port, the phone's Wi-Fi
		// address and MAC, and the control port are sent with it.
		String pingreply = wifiAPI.PingReply(NorriTixActivity.getDeviceName(), uid, friendlyName, Build.MANUFACTURER, 
				netinfo.getWifiIpAddress(), Integer.toString(thePCHTTPPort),pin!=null,netinfo.getWiFiMACAddress(),controlPort);
		// Sent on a background task, so setAPI returns before the PC answers.
		new WifiPingReplyTask().execute(pingreply);
    }

    public void activateNode(boolean _isActive)
    { 
    	if (_isActive) {
    		// Only one heartbeat thread is started; a repeated activation reuses the running one.
    		if (mTimer==null){
    			wifiPing = new WifiControlSocket(wifiAPI, this);
    			mTimer = new Thread(wifiPing);
    			mTimer.start();
    		}
    		// Used as the registered address when the API string has no "ip" property.
    		String sIP = "127.0.0.1";
			WifiAPIString string = wifiAPI.asWifiAPIString();
			try
			{
				sIP = string.getString("ip");
			}
			catch (Exception e)
			{
				Log.e("Jalrorio", "wifi node missing ip property");
				e.printStackTrace();
			}
			synchronized(NorriTixActivity.getSyncObject())
			{
	            if ( NorriTixActivity.singletone != null)
	            	NorriTixActivity.singletone.addNode(NodeFactory.NodeType.Wifi, sIP);
			}
	    	// auto load media lists
            getMusicList();
            getPhotoList();
            getVideoList();
            getDocumentList();
    	}else {
    		// Stops the heartbeat, then asks the PC to close with 1 second timeouts. Any failure
    		// while sending is swallowed.
    		stopTimer();
    		try {
	            String dienow = wifiAPI.DieNow("Closing connection");
	            wifiAPI.SendWithTimeout(dienow, 1000, 1000);
			} catch (Exception e) {}
    	}
    	// Set only after the heartbeat has been started or stopped.
    	isAlive = _isActive;
    }
    
	
	
	
	///////////////////////////////////////////////////
	//   WifiNode
	//
	///////////////////////////////////////////////////
    private WifiAPI wifiAPI = null;
    public WifiAPI getAPI()
    {
    	return wifiAPI;
    }
    
    
    public void setFrindlyName(String name){
		Log.d("Jalrorio", "Wifi: setFrindlyName " + name);
    	friendlyName = name;
    }
	@Override
	public String getNodeNameString(){
		// Uses the user-set friendly name first, then the PC name from the API, then the base
		// class default.
		if (friendlyName.length() > 0) {
			Log.d("Jalrorio", "WifiNode.getNodeNameString: returning friendlyName: " + friendlyName);
			return friendlyName;
		}
		else if (wifiAPI != null) {
			return wifiAPI.getPCName();
		}
		else {
			Log.d("Jalrorio", "WifiNode.getNodeNameString: wifiAPI is NULL, returning default name");
			return super.getNodeNameString();
		}
	}
	
	@Override
	public int getNodeName(){			return R.string.node_name_wifi;	}
	@Override
	public int getNodeIcon(){			return R.drawable.icon_wifi;	}
	@Override
	public String getNodeId() {
		// Once setAPI has run, the PC's IP address identifies the node.
		if (wifiAPI != null) {
			return wifiAPI.getPCip();
		}
		else {
			return super.getNodeId();
		}
	}

	
	/////////////////////////////////////////////////////////
	//  ASYNC BUILD LISTS
	//
	/////////////////////////////////////////////////////////

	@Override
	public ContentList getPhotoList()
	{
		// The empty list is stored before the task starts, so later calls return it instead of
		// starting a second load, and the task fills it. If the task cannot be started, the field
		// returns to null so the next call retries, the loading flag is cleared and observers are
		// notified.
		if (photoList == null)
		{
			photoList = new ContentList(this);
			try
			{
	            new WifiBuildPhotoList(this).execute();
			}
            catch (Exception e)
            {
          	  	photoList = null;
	            setMediaLoading(ContentItem.ContentType.Photo, false, false);
	    		NodeMessage msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true);
				String sErrMsg = "Failed to load photos";
				msg.SetError(sErrMsg);
				this.setChanged();
				this.notifyObservers();
            }
		}
		return photoList;
	}
	
	
	@Override
	public ContentList getMusicList()
	{
		// Same lazy load-once pattern as getPhotoList, for songs.
		if (musicList == null)
		{
			musicList = new ContentList(this);
			try
			{
	            new WifiBuildMusicList(this).execute();
			}
            catch (Exception e)
            {
          	  	musicList = null;
	            setMediaLoading(ContentItem.ContentType.Music, false, false);
	    		NodeMessage msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true);
				String sErrMsg = "Failed to load songs";
				msg.SetError(sErrMsg);
				this.setChanged();
				this.notifyObservers();
            }
		}
		return musicList;
	}


	@Override
	public ContentList getVideoList()
	{
		// Same lazy load-once pattern as getPhotoList, for videos.
		if (videoList == null)
		{
			videoList = new ContentList(this);
			try
			{
	            new WifiBuildVideoList(this).execute();
			}
            catch (Exception e)
            {
          	  	videoList = null;
	            setMediaLoading(ContentItem.ContentType.Video, false, false);
	    		NodeMessage msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true);
				String sErrMsg = "Failed to load videos";
				msg.SetError(sErrMsg);
				this.setChanged();
				this.notifyObservers();
            }
		}
		return videoList;
	}


	@Override
	public ContentList getDocumentList()
	{
		// Same lazy load-once pattern as getPhotoList, for documents.
		if (documentList == null)
		{
			documentList = new ContentList(this);
			try
			{
	            new WifiBuildDocList(this).execute();
			}
            catch (Exception e)
            {
          	  	documentList = null;
	            setMediaLoading(ContentItem.ContentType.Document, false, false);
	    		NodeMessage msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true);
				String sErrMsg = "Failed to load documents";
				msg.SetError(sErrMsg);
				this.setChanged();
				this.notifyObservers();
            }
		}
		return documentList;
	}

	
	@Override
	public boolean supportsMusic()
	{
		return true;
	}


	@Override
	public boolean supportsPhotos()
	{
		return true;
	}


	@Override
	public boolean supportsVideos()
	{
		return true;
	}
	

	@Override
	public boolean supportsDocuments()
	{
		return true;
	}

	@Override
	public boolean supportsVideoDownload()
	{
		return true;
	}

	@Override
	public boolean supportsDeleteItems()
	{
		return true;
	}


	@Override
	public boolean supportsMusicPlaylists()
	{
		return true;
	}


	@Override
	public boolean supportsPhotoAlbums()
	{
		return true;
	}


	@Override
	public boolean supportsRemovePhotosFromAlbums()
	{
		return true;
	}


	@Override
	public boolean supportsAddingAlbums()
	{
		return true;
	}


	@Override
	public boolean supportsVideoPlaylists()
	{
		return true;
	}

	@Override
	public boolean supportsRenameAlbum()
	{
		return false;
	}


	@Override
	public String getTranscodingExt()
	{
		return "mp4";
	}


	@Override
	public boolean needCaching(MemoryCache.ImageType type)
	{
		// Only thumbnails are cached; full-size images are fetched again on each request.
		return type == MemoryCache.ImageType.THUMBNAIL;
	}


	
	//////////////////////////////////////////////////////////////
	//
	//   load image or thumbnails
	//
	//////////////////////////////////////////////////////////////
	@Override
    public Bitmap loadThumbnailImage(ContentItem item)
    {
		Bitmap bitmap = null;
		if (isAlive)
		{
			String uri = "";
			if (item.getContentType() == ContentItem.ContentType.Photo) {
				PhotoItem photoItem = (PhotoItem)item;
				uri = photoItem.getThumbnailUri();
			}
			else if (item.getContentType() == ContentItem.ContentType.Video) {
				VideoItem videoItem = (VideoItem)item;
				uri = videoItem.getThumbnailUri();
			}
			// Only photos and videos carry thumbnail URIs. Any other type leaves uri empty and
			// gets null.
			if (uri.length() != 0)
				bitmap = this.loadThumbnailImage(uri);
		}
        return bitmap;
    }

	@Override
    public Bitmap loadThumbnailImage(String uri)
    {
		Bitmap bitmap = null;
		if (isAlive)
		{
			// A copy from loadLocalFile is used when present, and the network is used only when it
			// returns null.
			bitmap = loadLocalFile(uri);
			if (bitmap == null)
			{
				try
				{
					URL url = new URL(uri);
			        HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
			        InputStream is = httpcon.getInputStream();
	        
			        if (is == null) {
			            bitmap = null;
			        }
			        else {
			            try {
			                bitmap = BitmapFactory.decodeStream(is);
			            }
			            finally {
			                // The stream is closed even when decoding throws.
			                is.close();
			            }
			        }
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					// An out-of-memory error while decoding is caught, a collection is requested
					// and null is returned.
					System.gc();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
        return bitmap;
    }
	
	
	@Override
    public Bitmap loadImage(String uri)
    {
    	Bitmap bitmap = null;
    	if (isAlive)
    	{
	    	try
	    	{
	    		// Asks the PC for a copy scaled to fit 1024 x 1024 rather than the original file.
	    		String sRequest = wifiAPI.ThumbRequestFromFilePath(uri, "photo", 1024, 1024);
				URL url = new URL(sRequest);
		        HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
		        InputStream is = httpcon.getInputStream();
        
		        if (is == null) {
		            bitmap = null;
		        }
		        else {
		            try {
		                bitmap = BitmapFactory.decodeStream(is);
		            }
		            finally {
		                is.close();
		            }
		        }
	    	}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    	}
        return bitmap;
    }
    

    //////////////////////////////////////////////////////////
    //
    //     remote streaming URI
    //
    //////////////////////////////////////////////////////////
	@Override
	public InputStream getInputStream(ContentItem item, TransferCallback callback, boolean bTranscode)
	{
		// transcoded stream only for videos
		if (item.getContentType() == ContentItem.ContentType.Video && bTranscode)
			return getVideoInputStream(item);
		// Every other case, including video without transcoding, streams the item as stored.
		return getStreamingInputStream(item);
	}


	@Override
	public InputStream getInputStream(ContentItem item, TransferCallback callback)
	{
		// The callback is not used here; the stream is opened directly.
		return getStreamingInputStream(item);
	}


	public InputStream getVideoInputStream(ContentItem item)
	{
    	InputStream stream = null;
    	if (isAlive)
    	{
	    	try {
				// The PC transcodes to the screen's pixel size with the fixed MP4 profile below.
				DisplayMetrics metrics = Helper.GetDisplayMetrics();
				String videoTranscodeProfile = "MP4, MPEG-4, mp3 128kbps";
				String sUri = wifiAPI.VideoRequestFromFilePath(item.getUri(), metrics.widthPixels, metrics.heightPixels, videoTranscodeProfile);
		        URL url = new URL(sUri);
		        HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
		        stream = httpcon.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	    return stream;
	}
    
    
	@Override
	public InputStream getStreamingInputStream(ContentItem item)
	{
		InputStream stream = null;
    	// Returns null when the node is not alive or when building the URL or connecting fails, so
    	// callers must handle null.
    	if (isAlive)
    	{
			try {
				String sUri;
				// Photos stream from their largest image URI and all other items from their
				// streaming URI.
				if (item instanceof PhotoItem)
					sUri = item.getMaxImgUri();
				else
					sUri = item.getStreamingUri();
		        URL url = new URL(sUri);
		        HttpURLConnection httpcon = (HttpURLConnection)url.openConnection();
		        stream = httpcon.getInputStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
    	}
	    return stream;
	}
 
	
	
	
	/////////////////////////////////////////////////////////////////
	// DELETION
	//
	////////////////////////////////////////////////////////////////
	@Override
	public boolean remove(ContentItem item)
	{
		boolean result = false;
		if (isAlive)
		{
			String sUri;
			try {
				// Picks the delete request by content type with an empty second argument. Unlisted
				// types return false without contacting the PC.
				if (item.getContentType() == ContentItem.ContentType.Music)
					sUri = wifiAPI.DeleteMusicRequest(item.getUri(), "");
				else if (item.getContentType() == ContentItem.ContentType.Photo)
					sUri = wifiAPI.DeletePhotoRequest(item.getUri(), "");
				else if (item.getContentType() == ContentItem.ContentType.Video)
					sUri = wifiAPI.DeleteVideoRequest(item.getUri(), "");
				else if (item.getContentType() == ContentItem.ContentType.Document)
					sUri = wifiAPI.DeleteDocRequest(item.getUri());
				else
					return result;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			String resp = wifiAPI.Send(sUri);
			// The local list is changed only after the PC's JSON reply reports success.
			if (parseStatusResponce(resp))
			{
				result = super.remove(item);
			}
		}
		return result;
	}
	
	

	public boolean addAlbum(String sName, ContentItem.ContentType contentType)
	{
		boolean result = false;
		if (isAlive)
		{
			String sUri;
			try
			{
				// Only music, photo and video albums can be created; every other type returns
				// false.
				switch(contentType)
				{
					case Music:
						sUri = wifiAPI.AddPlaylistRequest(sName);
						break;
					case Photo:
						sUri = wifiAPI.AddPhotoAlbumRequest(sName);
						break;
					case Video:
						sUri = wifiAPI.AddVideoAlbumRequest(sName);
						break;	
					default:
						return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			String resp = wifiAPI.Send(sUri);
			if (parseStatusResponce(resp))
			{
				result = true;
			}
		}
		return result;
	}
	

	public boolean addToPlaylist(Playlist pl, ContentItem item) {
		boolean result = false;
		if (isAlive)
		{
			String sUri;
			try {
				if (item.getContentType() == ContentItem.ContentType.Music)
					sUri = wifiAPI.AddMusicRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else if (item.getContentType() == ContentItem.ContentType.Photo)
					sUri = wifiAPI.AddPhotoRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else if (item.getContentType() == ContentItem.ContentType.Video)
					sUri = wifiAPI.AddVideoRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else
					return result;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			String resp = wifiAPI.Send(sUri);
			if (parseStatusResponce(resp))
			{
				result = true;
			}
		}
		return result;
	}

	public boolean removeFromPlaylist(Playlist pl, ContentItem item) {
		boolean result = false;
		if (isAlive)
		{
			String sUri;
			try {
				if (item.getContentType() == ContentItem.ContentType.Music)
					sUri = wifiAPI.DeleteMusicRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else if (item.getContentType() == ContentItem.ContentType.Photo)
					sUri = wifiAPI.DeletePhotoRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else if (item.getContentType() == ContentItem.ContentType.Video)
					sUri = wifiAPI.DeleteVideoRequest(item.getUri(), Helper.PercentEncode(pl.getName()));
				else
					return result;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			String resp = wifiAPI.Send(sUri);
			if (parseStatusResponce(resp))
			{
				result = true;
			}
		}
		return result;
	}
	
	public boolean removeAlbum(Playlist pl) 
	{
		boolean result = false;
		if (isAlive)
		{
			String sUri;
			try {
				// Chooses the request by the playlist's own type, not by any item's type.
				if (pl.playlistType == ContentItem.ContentType.Music)
					sUri = wifiAPI.DelPlaylistRequest(Helper.PercentEncode(pl.getName()));
				else if (pl.playlistType == ContentItem.ContentType.Photo)
					sUri = wifiAPI.DelAlbumPhotoRequest(Helper.PercentEncode(pl.getName()));
				else if (pl.playlistType == ContentItem.ContentType.Video)
					sUri = wifiAPI.DelAlbumVideoRequest(Helper.PercentEncode(pl.getName()));
				else
					return result;
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			String resp = wifiAPI.Send(sUri);
			if (parseStatusResponce(resp))
			{
				result = true;
			}
		}
		return result;
	}
	
	
	
	
	
	/////////////////////////////////////////////////////////////////
	// save item to node
	//
	// The upload is a multipart POST with a "message" part holding the
	// upload request and a "source" part holding the file data.
	/////////////////////////////////////////////////////////////////
	private boolean parseStatusResponce(String sResp)
	{
		// Expects a JSON reply such as {"ok":true}. When "ok" is false, the "error" text is kept
		// in m_sRemoveErr. A reply that is not JSON, lacks "ok", or has "ok" false without "error"
		// returns false.
		boolean result = false;
		try 
		{
			JSONObject json = new JSONObject(sResp);
			boolean bOk = json.getBoolean("ok");
			if (!bOk)
				m_sRemoveErr = json.getString("error");
			else
				result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public boolean saveItem(ContentItem item, Playlist pl, TransferCallback callback) 
	{
		if (!isAlive)
			return false;
		HttpClient httpclient = new DefaultHttpClient();
		try
		{
            // Uses HTTP/1.1 without Expect: 100-continue, so the body is sent straight after the
            // headers.
            httpclient.getParams().setParameter("http.protocol.version",HttpVersion.HTTP_1_1);
            httpclient.getParams().setParameter("http.protocol.expect-continue", false);
            
            // Uploads go to the PC's uploadFile endpoint, identified by the node's cid.
            String path = String.format("http://%s:%s/uploadFile?cid=%s", wifiAPI.getPCip(), wifiAPI.getPCport(), wifiAPI.getCID());
            HttpPost httppost = new HttpPost(path);
    	    MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.STRICT);
    		String sAlbumName = "";
    		if ( pl != null )
    			sAlbumName = pl.getName();
    	    String sMessage = wifiAPI.UploadMessage(item, sAlbumName);
    	    ContentBody cbMessage = new StringBody(sMessage);
    	    mpEntity.addPart("message", cbMessage);
    	    // Gallery items are sent from their local file path. Items from any other node are
    	    // read through that node's input stream, capped at the item's file size.
    	    if ( item.getNode().nodeType == NodeFactory.NodeType.Gallery )
    	    {
    		    ProgressFileBody fbFile = new ProgressFileBody(new File(item.getUri()), "application/octet-stream", callback);
    		    mpEntity.addPart("source", fbFile);
    	    }
    	    else
    	    {
        	    InputStream inStream = item.getNode().getInputStream(item, callback);
        		long lItemSz = item.getFileSize();
        	    ContentBody cbFile = new LimitedInputStreamBody(inStream, lItemSz, callback);
        	    mpEntity.addPart("source", cbFile);
    	    }
    	    httppost.setEntity(mpEntity);
    	    // The callback learns of the transfer before the blocking execute and is told it
    	    // finished once execute returns.
    	    callback.startNewTransfer(item);
            HttpResponse response = httpclient.execute(httppost);
            callback.finished();
    	    
            String sStatusLine = response.getStatusLine().toString();
    		Log.d("WifiTransfer", "Upload file responce: " + sStatusLine);
    		String sEntity = "";
            // The body is read only when the status line contains "200 OK". Any other status
            // leaves sEntity empty and counts as a failure.
            if (sStatusLine.contains("200 OK"))
            {
    		    HttpEntity resEntity = response.getEntity();
    		    if (resEntity != null) {
    			sEntity = EntityUtils.toString(resEntity);
                }
    		}
    		if (sEntity.length() == 0)
    		{
    			itemFailedToAdd(item);
    			return false;
    		}
    		Log.d("WifiTransfer", "Uploade file entityString =" + sEntity);
    		boolean bOk = false;
    		String sPath = "";
    		try
    		{
   			    // Malformed JSON, "ok" false or a missing "path" all leave bOk false or sPath
   			    // empty, which fails the upload.
   			    JSONObject json = new JSONObject(sEntity);
    			bOk = json.getBoolean("ok");
    			sPath = json.getString("path");
    		} catch (JSONException e) {
    		}
    		if (!bOk || sPath.length() == 0)
    		{
    			itemFailedToAdd(item);
    			return false;
    		}
    		
    		// get the new item that was just created by copying the item we copied
    		ContentItem newItem = ContentItem.createSimilar(item, this, sPath, -1);
    		// Points the copy at the uploaded file on the PC. Photos get a 320 x 320 thumbnail and
    		// a full image, music gets a stream, videos get a video stream and thumbnail, and
    		// documents get a stream and thumbnail.
    		if (newItem.getContentType() == ContentItem.ContentType.Photo)
    		{
				PhotoItem photo = (PhotoItem)newItem;
				photo.setThumbnailUri(wifiAPI.ThumbRequestFromFilePath(sPath, "photo", 320, 320));
				photo.setMaxImgUri(wifiAPI.HTTPFromFilePath(sPath));
    		}
    		else if (newItem.getContentType() == ContentItem.ContentType.Music)
    		{
    			SongItem song = (SongItem)newItem;
    			song.setStreamingUri(wifiAPI.HTTPFromFilePath(sPath));
    		}
    		else if (newItem.getContentType() == ContentItem.ContentType.Video)
    		{
    			VideoItem video = (VideoItem)newItem;
    			video.setStreamingUri(wifiAPI.HTTPVideoFromFilePath(sPath));
    			video.setThumbnailUri(wifiAPI.ThumbRequestFromFilePath(sPath, "video"));
    		}
    		else if (newItem.getContentType() == ContentItem.ContentType.Document)
    		{
    			DocumentItem doc = (DocumentItem)newItem;
    			doc.setStreamingUri(wifiAPI.HTTPFromFilePath(sPath));
    			doc.setThumbnailUri(wifiAPI.ThumbRequestFromFilePath(sPath, "document"));
    		}
    		boolean addedtoPlaylist = false;
    		// With a target playlist, the copy is added to both the node and that playlist.
    		if (pl != null)
    		{
    			pl.addtoNodeAndList(newItem);
    			addedtoPlaylist = true;
    		}
    		itemAddedToNode(newItem, addedtoPlaylist);
    		return true;
		}
		catch (Exception e)
		{
			// Any exception reports the item as failed and falls through to return false.
			itemFailedToAdd(item);
		}
		finally
		{
			// Shuts the connection manager down on every path, including the early returns above.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}
	
	
	
	@Override
	public boolean useStreamMediaPlayer()
	{
		return false;
	}


	@Override
	public boolean isAsync()
	{
		return true;
	}
	



	@Override
	public LoginMethod getLoginMethod()
	{
		return LoginMethod.noLogin;
	}


	@Override
	public boolean onPageFinished(String url)
	{
		return false;
	}


	@Override
	public void onError(String url)
	{
	}


	public String getCID()
	{
		Log.d("Jalrorio", "WifiNode.getCID isAlive is " + String.valueOf(isAlive));
		// Returns an empty string before setAPI has created the API.
		if (wifiAPI == null) {
			Log.e("Jalrorio", "WifiNode.getCID wifiAPI is NULL");
			return "";
		}
		else 
			return wifiAPI.getCID();
	}


	@Override
	public ListOfPlaylists getMusicPlaylists()
	{
		// Created empty on first access and filled only by loadMusicPlaylists.
		if (musicPlaylists == null)
		{
			musicPlaylists = new ListOfPlaylists(this, ContentItem.ContentType.Music);
		}
		return musicPlaylists;
	}


	@Override
	public ListOfPlaylists getPhotoAlbums()
	{
		if (photoAlbums == null)
		{
			photoAlbums = new ListOfPlaylists(this, ContentItem.ContentType.Photo);
		}
		return photoAlbums;
	}

	
	@Override
	public ListOfPlaylists getVideoPlaylists()
	{
		if (videoPlaylists == null)
		{
			videoPlaylists = new ListOfPlaylists(this, ContentItem.ContentType.Video);
		}
		return videoPlaylists;
	}

	public void loadPhotoAlbums()
	{
		if (isAlive)
		{
			// An existing list is cleared instead of replaced, so code holding the reference sees
			// it refilled.
			if (photoAlbums == null)
				photoAlbums = new ListOfPlaylists(this, ContentItem.ContentType.Photo);
			else
				photoAlbums.clear();
	
			loadPlaylists(ContentItem.ContentType.Photo);
		}
	}
	

	public void loadMusicPlaylists()
	{
		if (isAlive)
		{
			if (musicPlaylists == null)
				musicPlaylists = new ListOfPlaylists(this, ContentItem.ContentType.Music);
			else
				musicPlaylists.clear();
			
			loadPlaylists(ContentItem.ContentType.Music);
		}
	}


	public void loadVideoPlaylists()
	{
		if (isAlive)
		{
			if (videoPlaylists == null)
				videoPlaylists = new ListOfPlaylists(this, ContentItem.ContentType.Video);
			else
				videoPlaylists.clear();
			
			loadPlaylists(ContentItem.ContentType.Video);
		}
	}

	
	
	
	// get the playlists of one content type asynchronously
	protected boolean loadPlaylists(ContentItem.ContentType contentType)
	{
        // The loading flag is set only after the task starts. If creating or starting it throws,
        // the flag is cleared, observers are notified and false is returned.
        try
        {
            LoadPlaylistsTask t = new LoadPlaylistsTask();
            t.execute(contentType, this);
            setMediaLoading(contentType, true, false);
        }
        catch (Exception e)
        {
    		NodeMessage msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, this, true);
    		String sErrMsg = "";
    		if (contentType == ContentItem.ContentType.Music)
    			sErrMsg = "Failed to load music playlists";
    		else if (contentType == ContentItem.ContentType.Photo)
    			sErrMsg = "Failed to load photo albums";
    		else if (contentType == ContentItem.ContentType.Video)
    			sErrMsg = "Failed to load video playlists";
    		setMediaLoading(contentType, false, false);
        	msg.SetError(sErrMsg);
    		this.setChanged();
    		this.notifyObservers();
			return false;
        }		
        return true;
	}

	/**
	 * Fetches the playlist names of one type, then fetches each playlist's items in turn. It
	 * builds Playlist objects from items already loaded on the node and reports progress after
	 * each one.
	 */
	protected class LoadPlaylistsTask extends AsyncTask<Object, Object, Boolean>
	{
		ContentItem.ContentType contentType;
		WifiNode node;
		
	    @Override
	    protected Boolean doInBackground(Object... args)
	    {
			try
			{
				// Expects the content type first and the WifiNode second.
				if (args.length < 2)
					return false;
				contentType = (ContentItem.ContentType)args[0];
				node = (WifiNode)args[1];
				
				WifiAPI api = node.getAPI();
				String req;
				if (contentType == ContentItem.ContentType.Music)
					req = api.ListMusicPlaylists();
				else if (contentType == ContentItem.ContentType.Photo)
					req = api.ListPhotoAlbums();
				else if (contentType == ContentItem.ContentType.Video)
					req = api.ListVideoAlbums();
				else
				{
					Log.d("Jalrorio", "Wifi::LoadPlaylistsTask - fail point 1");
					return false;
				}
				String resp = api.Send(req);
				// An empty reply to the list request counts as a failure.
				if (resp.length() == 0)
				{
					Log.d("Jalrorio", "Wifi::LoadPlaylistsTask - fail point 2");
					return false;
				}
				JSONObject json = new JSONObject(resp);
				String sList;
				// Music replies carry the names under "playlists", and photo or video replies
				// under "albums".
				if (contentType == ContentItem.ContentType.Music)
					sList = json.getString("playlists");
				else if (contentType == ContentItem.ContentType.Photo || 
							contentType == ContentItem.ContentType.Video)
					sList = json.getString("albums");
				else
				{
					Log.d("Jalrorio", "Wifi::LoadPlaylistsTask - fail point 3");
					return false;
				}

				WifiList listAlbums = new WifiList(sList);
				int iNumAlbums = listAlbums.length();
				for (int i=0; i<iNumAlbums; i++)
				{
	    			JSONObject jsonObj = (JSONObject)listAlbums.get(i);
	    			String sPlaylist = jsonObj.getString("name");
	    			String req2;
	    			if (contentType == ContentItem.ContentType.Music)
	    				req2 = api.ListMusicInPlaylist(sPlaylist);
	    			else if (contentType == ContentItem.ContentType.Photo)
	        			req2 = api.ListPhotosInAlbum(sPlaylist);
	    			else if (contentType == ContentItem.ContentType.Video)
	        			req2 = api.ListVideosInAlbum(sPlaylist);
	    			else
	    				break;
	    			resp = api.Send(req2);
	    			// An album whose item request returns nothing is skipped, and the task still
	    			// reports success.
	    			if (resp.length() != 0)
	    			{
	    				// The raw name goes into the request, while the URL-decoded name is used
	    				// for the created playlist.
	    				CreatePlaylist(contentType, URLDecoder.decode(sPlaylist), resp);
	    				publishProgress();
	    			}
				}
	    		return true;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("Jalrorio", "Wifi::LoadPlaylistsTask - fail point 4");
	        return false;
	    }
	    
		/**
		 * Runs on the background thread. Each "path" in the reply is matched against the node's
		 * loaded list of that type, and paths with no match are dropped. When the node's
		 * ListOfPlaylists field for the type is null, nothing is added.
		 */
		protected void CreatePlaylist(ContentItem.ContentType contentType, String sPlaylist, String sResponse)
	    {
	    	try
	    	{
				JSONObject json = new JSONObject(sResponse);
	    		ListOfPlaylists listPlaylists;
	    		ContentList listItems;
	    		String sList;
	    		if (contentType == ContentItem.ContentType.Music)
	    		{
	    			listPlaylists = node.musicPlaylists;
	        		listItems = node.getMusicList();
	    			sList = json.getString("music");
	    		}
	    		else if (contentType == ContentItem.ContentType.Photo)
	    		{
	    			listPlaylists = node.photoAlbums;
	        		listItems = node.getPhotoList();
	    			sList = json.getString("photos");
	    		}
	    		else if (contentType == ContentItem.ContentType.Video)
	    		{
	    			listPlaylists = node.videoPlaylists;
	        		listItems = node.getVideoList();
	    			sList = json.getString("videos");
	    		}
	    		else
	    			return;
	    		
	    		if (listPlaylists != null)
	    		{
		    		Playlist playlist = listPlaylists.addtoList(sPlaylist);
		    		WifiList listMusic = new WifiList(sList);
		    		int iNumItems = listMusic.length();
		    		for (int i=0; i<iNumItems; i++)
		    		{
		    			JSONObject jsonObj = (JSONObject)listMusic.get(i);
		    			String sPath = jsonObj.getString("path");
		    			ContentItem item = listItems.findItem(sPath);
		    			if (item != null)
		    			{
			    			playlist.addtoList(item);
		    			}
		    		}
	    		}
	    		return;
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	   		super.onPreExecute();
	    }
		
		private NodeMessage.NodeMessageType getMessageType()
		{
	    	NodeMessage.NodeMessageType type = NodeMessage.NodeMessageType.None;
	    	if (contentType == ContentItem.ContentType.Music)
	    		type = NodeMessage.NodeMessageType.MusicPlayListsUpdated;
			else if (contentType == ContentItem.ContentType.Photo)
				type = NodeMessage.NodeMessageType.PhotoAlbumListUpdated;
			else if (contentType == ContentItem.ContentType.Video)
				type = NodeMessage.NodeMessageType.VideoPlayListsUpdated;
			return type;
		}
		
	    @Override
	    protected void onProgressUpdate(Object... values)
	    {
			// Runs on the UI thread after each album, sending observers an update flagged as not
			// final.
			NodeMessage.NodeMessageType type = getMessageType();
			if (type != NodeMessage.NodeMessageType.None)
		    {
		    	setChanged();
				notifyObservers(new NodeMessage(type, WifiNode.this, false));
		    }
	    }

	    @Override
	    protected void onCancelled()
	    {
	    	super.onCancelled();
	    }

	    @Override
	    protected void onPostExecute(Boolean result)
	    {
	    	super.onPostExecute(result);
	    	NodeMessage msg;
	    	// Failure sends LoadFailed and clears the loading flag. Success marks the type as
	    	// loaded and sends the type's update message as the final one.
	    	if (result == false)
	    	{
				msg = new NodeMessage(NodeMessage.NodeMessageType.LoadFailed, node, true);
				Log.d("Jalrorio", "WifiNode:LoadPlaylistsTask - load error");
				msg.SetError("Load error");
				setMediaLoading(contentType, false, false);
	    	}
	    	else
	    	{
	    		setMediaLoading(contentType, false, true);
	    		NodeMessage.NodeMessageType type = getMessageType();
				msg = new NodeMessage(type, WifiNode.this, true, true);
	    	}
	    	setChanged();
	        notifyObservers(msg);
	    }
	}

	
	/**
	 * Asks the PC to drop the connection with 1 second timeouts. Failures are only printed, so
	 * lostConnection still goes on to clear isAlive.
	 */
	public void DeadMessage()
	{
		try
		{
            String dienow = wifiAPI.DieNow("Application shutdown");
            wifiAPI.SendWithTimeout(dienow, 1000, 1000);
    	}catch (Exception e) {
    		e.printStackTrace();
		}
	}	

    
	@Override
	public String getMaxImageUri(PhotoItem photoItem)
	{
		try 
		{
			// Returns an empty string when the API cannot build the address.
			return wifiAPI.HTTPFromFilePath(photoItem.uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String getThumbnailUri(PhotoItem photoItem)
	{
		try 
		{
			// Builds the same 320 x 320 thumbnail request saveItem uses for uploaded photos, or an
			// empty string on failure.
			return wifiAPI.ThumbRequestFromFilePath(photoItem.uri, "photo", 320, 320);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

        @Override
        public Boolean QueryStreamingUri(ContentItem item) {
            try {
                // Videos get the video form of the HTTP path and every other type the plain form.
                // Returns false when the API throws.
                if ( item.getContentType() == ContentItem.ContentType.Video ) {
                    item.streamingUri =
                        wifiAPI.HTTPVideoFromFilePath( item.uri );
                }
		else {
                    item.streamingUri =
                        wifiAPI.HTTPFromFilePath( item.uri );
                }
            
                return true;
            }
            catch( Exception e )
            {
                e.printStackTrace();
                return false;
            }
        }
	
}
