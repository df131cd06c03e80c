/*
 * Runs a small HTTP server that lets a paired PC on the same Wi-Fi network browse, upload,
 * download and delete the media held in a NodeBase gallery, and manage its playlists and albums.
 * createInstance binds the port, starts the accept loop on its own thread and schedules a timer
 * that restarts the server through the activity when the Wi-Fi address or BSSID changes. Each
 * accepted socket gets its own thread in handleRequest, which routes uploads to recieveFile,
 * GetVideoStream URIs to sendFileContent, and JSON embedded in the URI to one handler per "api"
 * value. Handlers reply with JSON strings built by WifiAPIString and report UI-visible changes as
 * Messages to the activity's wifi handler.
 */
package com.jalrorio.wifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norritix.NorriTixActivity;
import com.norritix.core.PathUtils;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.DocumentItem;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.SongItem;
import com.jalrorio.providers.VideoItem;
import com.jalrorio.providers.WifiNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer implements Observer {

    /**
     * Message "what" codes posted to the activity's wifi handler: ADD_NODE after an accepted key,
     * MEDIA_ADDED after an upload, DELETE_MEDIA for the delete APIs, DELETE_NODE for dienow,
     * MEDIA_PLAYLISTS_UPDATED after playlist or album edits.
     */
    public static final int ADD_NODE = 1;
    public static final int MEDIA_ADDED = 2;
    public static final int DELETE_MEDIA = 3;
    public static final int DELETE_NODE = 4;
    public static final int MEDIA_PLAYLISTS_UPDATED = 5;

    /**
     * Last known Wi-Fi address and BSSID, seeded by createInstance and then compared and
     * overwritten by WifiMonitor on every tick; being static, they are shared by every instance.
     */
    public static String wifiIPAddress;
    public static String BSSID;
    /**
     * Handler on which WifiMonitor posts the restart; it is set by createInstance before the timer
     * is scheduled.
     */
    public static Handler parentHandler = null;
    /**
     * Timer that runs WifiMonitor; each createInstance call replaces it with a new one.
     */
    public static Timer mTimer = null;
    /**
     * Context that WifiMonitor needs to build a NetInfo on the timer thread; it is assigned before
     * the first tick can run.
     */
    private static Context context;

	
	/**
	 * Binding happens in the constructor, so a port already in use throws to the caller before any
	 * thread or timer exists. The order matters: the static handler and context are stored before
	 * the monitor is scheduled, and the baseline address is read before the first tick compares
	 * against it.
	 */
	public static WebServer createInstance(int port, NodeBase theG, Handler hParent, Context theContext) throws Exception {
		final WebServer server = new WebServer(port, theG);
		WebServer.parentHandler = hParent;
		WebServer.context = theContext;
		
		// Start the actual server
		Thread thread = new Thread(new Runnable() {
			public void run() {
				server.runWebServer();
			}
		}, "server thread");
		thread.start();

		//Check the WIFI status first
		NetInfo netInfo = new NetInfo(theContext);
		WebServer.wifiIPAddress = netInfo.getWifiIpAddress();
		WebServer.BSSID = netInfo.getBSSID();

		//Poll WIFI status every minute
		mTimer = new Timer();
		// First check after 30000 ms, then every 60000 ms. WifiMonitor is an inner class, so it
		// has to be created through the server instance.
		mTimer.schedule(server.new WifiMonitor(WebServer.parentHandler), 30000, 60000);		

		return server;
	}

	/**
	 * Timer task that polls NetInfo and, when the address or BSSID differs from the stored pair,
	 * stores the new pair and asks the activity to restart the web server and the Wi-Fi listener.
	 */
	class WifiMonitor extends TimerTask {
		private Handler theHandler = null;
		
		public WifiMonitor(Handler handler) {
			this.theHandler = handler;
		}

		/**
		 * Runs on the timer thread. Any exception, such as a null address making equals throw, is
		 * swallowed, so that tick does nothing and the next tick tries again.
		 */
		public void run() {
			try {
				NetInfo netInfo = new NetInfo(context);
				String ipaddress = netInfo.getWifiIpAddress();
				String bssid = netInfo.getBSSID();
				
				// A change in either value triggers a restart. For example, the same IP on a
				// different access point still counts as a change.
				if ((!ipaddress.equals(wifiIPAddress)) || (!bssid.equals(BSSID)))
				{
					String msg = String.format("Old: IP=%s, SSID=%s. New: IP=%s, SSID=%s.", wifiIPAddress, BSSID, ipaddress, bssid);									
					Log.d("WifiMonitor", msg);
					
					// The statics are updated before posting, so the next tick compares against
					// the new pair and does not post a second restart for the same change.
					wifiIPAddress = ipaddress;
					BSSID = bssid;
					
					// The restart runs on the handler's thread, not on the timer thread.
					theHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The shared sync object serialises this with the other code that
							// touches the activity singleton, and the null check skips the restart
							// when no activity instance exists.
							synchronized(NorriTixActivity.getSyncObject())
							{
								if (NorriTixActivity.singletone != null) {
									NorriTixActivity.singletone.startWebServer();
									NorriTixActivity.singletone.startWifiListener();
								}
							}
						}
					});
				}
			} catch (Exception ex) {
			}
		}
	}

	
	private static final String TAG = "WebServer";
    /**
     * Bound in the constructor. Closed by stopWebServer, or by runWebServer when its loop ends.
     */
    private ServerSocket mServerSocket;
    /**
     * Loop condition for runWebServer: set true when the loop starts and false by stopWebServer.
     */
    private boolean mRunServer;
	private int mPort;
	/**
	 * Source of every list and playlist served here. Upload, thumbnail and album lookups cast it
	 * to GalleryNode, so those paths need that subtype.
	 */
	private NodeBase theGallery;
	/**
	 * Maps a cid to the reason it is shunned. shunPC writes it and beatReply reads and removes
	 * entries, all while holding this object's monitor.
	 */
	private HashMap<String, String> mShunnedMachines = new HashMap<String, String>();

	public int getPort() {
		return (mPort);
	}
	
	/**
	 * A ServerSocket created with only a port is bound to the wildcard address, so this reports
	 * that address rather than the Wi-Fi IP.
	 */
	public String getIP() {
		return (mServerSocket.getInetAddress().getHostAddress());
	}
	
	/**
	 * Stores the port and gallery and binds the listening socket immediately; any IOException from
	 * binding reaches createInstance.
	 */
	public WebServer(int port, NodeBase theG) throws IOException {
		mPort = port;
		theGallery = theG;

		mServerSocket = new ServerSocket(mPort);
		mServerSocket.setReuseAddress(true);
	}
	
	/**
	 * Closing the socket makes a blocked accept() throw, which ends runWebServer through its
	 * catch. Clearing the flag first ends the loop after an accept that was already in progress.
	 */
	public void stopWebServer()
	{
		Log.d("WebServer", "stopWebServer");
		mRunServer = false;
		try {
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Accept loop: every connection is handed to a new thread running handleRequest, so one slow
	 * upload or download does not hold up other clients. The loop ends either when the flag is
	 * seen false or when accept throws.
	 */
	public void runWebServer() {
        mRunServer = true;

        try {
            while (mRunServer) {
                Log.i(TAG, "Running main webserver thread");
                // Blocks until a client connects. The socket is final so the request thread can
                // capture it.
                final Socket socket = mServerSocket.accept();
                Log.d(TAG, "Socket accepted");
                // handle each request on its own thread

                Thread t = new Thread()
                {
                	public void run() {
                		handleRequest(socket);
                	}
                };
                t.start(); 
                
            }
            mServerSocket.close();
        }
        catch (IOException e) {
            Log.e(TAG, "Problem accepting socket " + e.toString());
            e.printStackTrace();
        }
	}
	
	// accepts the Socket connection and sends an HttpResponse
	public void handleRequest(Socket socket) {
		
		// parse and handle the request
		DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
		try {
			String error = "Invalid payload";

			// Wraps the raw socket in an HttpCore server connection with default parameters. Only
			// the request header is read here; the body is read only for uploads.
			serverConnection.bind(socket, new BasicHttpParams());

			HttpRequest theRequest = serverConnection.receiveRequestHeader();
			RequestLine theLine = theRequest.getRequestLine(); 
			String theRq = theLine.toString();
			// The whole request line is matched as text, for example "POST /uploadFile HTTP/1.1".
			if  (theRq.contains("POST /uploadFile") == true) {
				
				// receive the file
				boolean invoke = recieveFile(serverConnection, theRequest);
				
				// A failed receive is turned into an exception so that the catch at the end sends
				// a 500 with this message.
				if (invoke == false)
					throw new Exception("Failed file receive");
				
				// clean up
				serverConnection.close();
			} else {
				// Percent escapes and '+' are decoded before the markers and braces are searched
				// for.
				String theURI = URLDecoder.decode(theLine.getUri());
				
				// Everything after the marker is the path. For example,
				// "/s?GetVideoStream=/sdcard/Movies/a.mp4" gives "/sdcard/Movies/a.mp4", which
				// sendFileContent serves only if it is a gallery item.
				if  (theURI.contains("GetVideoStream=") == true) {
					String lookfor_header = "GetVideoStream=";
					int theStart = theURI.indexOf(lookfor_header);
					theStart += lookfor_header.length();
					
					String videopath = theURI.substring(theStart);
					
					sendFileContent(serverConnection, videopath);
					
                    // clean up
					serverConnection.close();
				}
				else
				{
					// The JSON runs from the first '{' to the last '}', both included. For
					// example, "/api?{"api":"beat","cid":"A1"}" yields {"api":"beat","cid":"A1"};
					// using the last brace keeps nested objects whole.
					int theFirst = theURI.indexOf('{');
					int theLast = theURI.lastIndexOf('}');
					
					if ((theFirst != -1) && (theLast != -1) ) {
						String thepage = theURI.substring(theFirst, theLast+1);
						
						JSONObject theJson = new JSONObject(thepage);
						WifiAPIString apistring = new WifiAPIString(theJson);
						
						// A missing "api" key throws JSONException, which ends in a 500.
						String myApi = apistring.getString("api");
						
						/* All API's used by the WiFi node; a PC that is not paired may only send its key and beat */
						if (!myApi.equals("keyresponse") && !myApi.equals("beat") && !NodeFactory.wifiNodeExists(apistring.optString("cid"))) {
							sendErrorResponse(serverConnection, 403, "Not paired");
						} else if (myApi.equals("listmusic")) {
							// Each handler writes its own response. Handlers that catch their own
							// exceptions may write none, and the connection is still flushed and
							// closed below.
							listMusic(serverConnection, apistring);
						} else if (myApi.equals("listphotos")) {
							listPhotos(serverConnection, apistring);
						} else if (myApi.equals("listvideos")) {
							listVideos(serverConnection, apistring);
						} else if (myApi.equals("listdocuments")) {
							listDocuments(serverConnection, apistring);
						} else if (myApi.equals("beat")) {
							beatReply(serverConnection, apistring);
						} else if (myApi.equals("listvideoalbums")) {
							listVideoAlbums(serverConnection, apistring);
						} else if (myApi.equals("videosinalbum")) {
							videosInAlbum(serverConnection, apistring);
						} else if (myApi.equals("musicplaylists")) {
							musicPlaylists(serverConnection, apistring);
						} else if (myApi.equals("musicinplaylist")) {
							musicInPlaylist(serverConnection, apistring);
						} else if (myApi.equals("keyresponse")) {
							keyReply(serverConnection, apistring);
						} else if (myApi.equals("file")) {
							sendFileContent(serverConnection, apistring);
						}else if (myApi.equals("thumbnail")) {
							sendThumbnail(serverConnection, apistring);
						}else if (myApi.equals("listphotoalbums")) {
							listPhotoAlbums(serverConnection, apistring);
						} else if (myApi.equals("photosinalbum")) {
							photosInAlbum(serverConnection, apistring);
						} else if (myApi.equals("createmusicplaylist")) {
							createMusicPlaylist(serverConnection, apistring);
						} else if (myApi.equals("deletemusicplaylist")) {
							deleteMusicPlaylist(serverConnection, apistring);
						} else if (myApi.equals("addmusictoplaylist")) {
							addMusicToPlaylist(serverConnection, apistring);
						} else if (myApi.equals("createphotoalbum")) {
							createPhotoAlbum(serverConnection, apistring);
						} else if (myApi.equals("createvideoalbum")) {
							createVideoAlbum(serverConnection, apistring);
						} else if (myApi.equals("deletemusic")) {
							deleteMusic(serverConnection, apistring);
						}  else if (myApi.equals("deletedocument")) {
							deleteDocument(serverConnection, apistring);
						} else if (myApi.equals("deletephoto")) {
							deletePhoto(serverConnection, apistring);
						} else if (myApi.equals("deletevideo")) {
							deleteVideo(serverConnection, apistring);
						} else if (myApi.equals("dienow")) {
								dieNow(serverConnection, apistring);
						} else {
							// unknown API
							sendErrorResponse(serverConnection, 500, error);
						}
						
						//  flush and close
						serverConnection.flush();
						serverConnection.close();
					} else {
						// A URI with no braces gets a 500 with the text "Invalid payload".
						sendErrorResponse(serverConnection, 500, error);
						serverConnection.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including bad JSON or protocol errors, becomes a 500 whose reason
			// phrase and body are the exception text. The send has its own try because the
			// connection may already be broken.
			String error = e.toString();

			e.printStackTrace();
			try {
				sendErrorResponse(serverConnection, 500, error);
				serverConnection.close();
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Observer callback; notifications are accepted and ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}
	/**
	 * Handles an upload. The first chunk carries a text header: a "message" section whose
	 * URL-encoded JSON describes the file, then a "source" section whose blank line precedes the
	 * file bytes. The method saves the bytes to a folder chosen by media type, replies with the
	 * saved path, builds the matching ContentItem, stores it, adds it to the gallery list and any
	 * named playlist, and notifies the activity. It returns false on every failure so
	 * handleRequest sends a 500.
	 */
	private boolean recieveFile(DefaultHttpServerConnection serverConnection,
			HttpRequest request) {
		WifiAPIString apistring = null;
		HttpEntity theEntity = null;
		
		try
		{
			// Only requests that can carry a body are read. Any other request leaves theEntity
			// null and returns false below.
			if (request instanceof HttpEntityEnclosingRequest) {

				HttpEntityEnclosingRequest netReq = (HttpEntityEnclosingRequest) request;

				// Read the request into invisible buffer.
				serverConnection.receiveRequestEntity(netReq);

				//
				// If an entity is present in request, receive it. It carries
				// the uploaded file.
				//

				theEntity = netReq.getEntity();
			} 
		}
		catch (Exception ex) {
			return false;
		}

		//No content, so we probably have a bad request
		if (theEntity == null)
			return false;

        try {

    		String mediaType = "";
    		String playlist = "";
    		String artist = "";
    		String album = "";
    		String title = "";
    		String composer = "";
    		String genre = "";
    		String track = "";
    		String year = "";
    		String mimetype = "";
    		String filesize = "";
    		String duration = "";
    		String date = "";
    		File savedFile = null;
    		Playlist pl = null;
    		
    		InputStream input = theEntity.getContent();

    		BufferedOutputStream out = null;
 	  		// Each read fills at most 12 KB; the buffer holds 1 KB more than a read ever fills.
 	  		int nChunkLen = 12 * 1024;
    		byte[] buf = new byte[nChunkLen+1024];

    		int read = 0;

    		// stays set until the message header has been parsed
    		boolean bFirstChunk = true;
    		
    		try {
    		while ((read = input.read(buf, 0, nChunkLen)) > 0)
    		{
    			if (bFirstChunk) {
    				// Decodes the whole buffer with the default charset. The indexes found in this
    				// text are used below as byte offsets into buf.
    				String chunkText = new String(buf);

    				int indStartMessage = chunkText.indexOf("message");
    				// The header end is the first blank line in the chunk, and it must not come
    				// before the "message" marker.
    				int indEndMessage = chunkText.indexOf("\r\n\r\n");
    				
    				if ((indStartMessage != -1) && (indEndMessage != -1) ) {

    					if (indEndMessage >= indStartMessage) {

    						//Read the message part
    						String message = chunkText.substring(indEndMessage);
    						int indStartPayload = message.indexOf('{');
    						int indEndPayload = message.indexOf('}') + 1;
    						
    						if ((indEndPayload != -1) && (indStartPayload != -1)) {
    							String payload = message.substring(indStartPayload, indEndPayload);
    							payload = URLDecoder.decode(payload);

    							JSONObject theJson = new JSONObject(payload);
    							apistring = new WifiAPIString(theJson);
    							new WifiAPI(apistring);
    							//Only a paired PC may add media
    							if (!NodeFactory.wifiNodeExists(apistring.optString("cid")))
    								return false;
    							
        						// These six fields are required for every media type; a missing
        						// one throws and the method returns false. The fields below are
        						// read only for the type that uses them.
        						mediaType = apistring.getString("api");
        						playlist = apistring.getString("playlist");
        						// The client's file name is passed through PathUtils.MakeValidName
        						// before it is joined to the target folder.
        						String filename = PathUtils.MakeValidName(apistring.getString("file"));
        						filesize = apistring.getString("filesize");
        						mimetype = apistring.getString("mimetype");
        						title =  apistring.getString("title");

        						if (mediaType.equalsIgnoreCase("music")) {
            						artist =  apistring.getString("artist");
            						album =  apistring.getString("album");
            						composer =  apistring.getString("composer");
            						genre =  apistring.getString("genre");
            						track =  apistring.getString("track");
            						year =  apistring.getString("year");
            						duration =  apistring.getString("duration");
        						}
        						else if (mediaType.equalsIgnoreCase("photo") || mediaType.equalsIgnoreCase("document")) {
        							date =  apistring.getString("date");
        						}
        						else if (mediaType.equalsIgnoreCase("video")) {
        							date =  apistring.getString("date");
        							duration =  apistring.getString("duration");
        						}
        						
        						//Based on the file type, look for the appropriate directory
        						File targetDir = null;
        						String val = "";
        						// Music goes to the public Music folder, then an artist folder,
        						// then an album folder, each added only when its cleaned name is
        						// non-empty. For example, artist "A" with no album gives Music/A.
        						if (mediaType.equalsIgnoreCase("music")) {
        							//Use external storage music directory (NOTE: After the scan, we should have permanent uri)
        							targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);	
        							
        							val = "";
        							if (artist.length() > 0) {
        								val = PathUtils.createValidPathSegment(artist, true);
        							}
        							if (val.length() > 0)
        								targetDir = new File(targetDir, val);
        							val = "";
        							if (album.length() > 0) {
        								val = PathUtils.createValidPathSegment(album, true);
        							}
        							if (val.length() > 0)
        								targetDir = new File(targetDir, val);
        						} else if (mediaType.equalsIgnoreCase("photo")) {
        							//Use the album folder if there is one, else the external storage pictures directory
        							String sAlbumUri = "";
        							// A photo uses the named album's folder when the gallery knows
        							// one, and otherwise the public Pictures folder.
        							if (playlist.length() > 0) {
        								sAlbumUri = ((GalleryNode) theGallery).getAlbumPath(playlist, ContentItem.ContentType.Photo);
    	    	    					if (sAlbumUri.length() > 0)
    	    	    						targetDir = new File(sAlbumUri);
        							}
        							if (targetDir == null) {
	        							targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        							val = "";
	        							if (val.length() > 0)
	        								targetDir = new File(targetDir, val);
        							}
        						} else if (mediaType.equalsIgnoreCase("video")) {
        							 //Did we receive the playlist? Find if we have the folder for albums
        							String sAlbumUri = "";
        							// A video uses the named album's folder when one exists, and
        							// otherwise the public Movies folder.
        							if (playlist.length() > 0) {
	    	    	    				sAlbumUri = ((GalleryNode) theGallery).getAlbumPath(playlist, ContentItem.ContentType.Video);
	    	    	    				if (sAlbumUri.length() > 0)
	    	    	    					targetDir = new File(sAlbumUri);
        							}
    	    	    				//Use external storage video directory (NOTE: After the scan, we should have permanent uri)
    	    	    				if (targetDir == null) {
            							targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            							val = "";
            							if (val.length() > 0)
            								targetDir = new File(targetDir, val);
    	    	    				}
        						} else if (mediaType.equalsIgnoreCase("document")) {
        							// Documents go to a "Documents" folder at the root of external
        							// storage.
        							File sdCard =  Environment.getExternalStorageDirectory();
        							targetDir = new File(sdCard, "Documents");
        						} else {
        							//Invalid media type
        							return false;
        						}
        						
    							// Creates any missing folders; an existing folder is fine. If
    							// creation fails, the FileOutputStream below throws and the method
    							// returns false.
    							targetDir.mkdirs();

    	    					savedFile = new File (targetDir, filename);
        						
    	    					// FileOutputStream truncates an existing file of the same name, so
    	    					// a repeated upload overwrites it.
    	    					out = new BufferedOutputStream(
	    								new FileOutputStream(savedFile));

    	    					bFirstChunk = false;

    	    					//
    							// Find the start of the source
    							//

    							int indStartStreamHeader = chunkText.indexOf("source");
    							
    							String streamHeader = chunkText.substring(indStartStreamHeader);
    							int indEndStreamHeader = streamHeader.indexOf("\r\n\r\n");

    							int offsetInBuffer = indStartStreamHeader
    									+ indEndStreamHeader + 4;
    							out.write(buf, offsetInBuffer, read - offsetInBuffer);
    						}
    					}
    				}
    				
    			}
    			else
    				out.write(buf, 0, read);
    		}
    				
    		} finally {
    			if (out != null)
    				out.close();
    			input.close();
    		}

    		//Create the result message
   			WifiAPIString ourResult = new WifiAPIString(mediaType, apistring.getString("cid"));
   			ourResult.put("ok", true);
   			// The path is URL-encoded so spaces and other special characters survive inside the
   			// JSON string.
   			ourResult.put("path", URLEncoder.encode(savedFile.getPath()));

   			String result = ourResult.toString();
			this.sendAPIResponse(serverConnection, result);

			ContentItem item = null;
			ContentList cl = null;
			if (mediaType.equalsIgnoreCase("music")) {
    			SongItem song = new SongItem(theGallery);
    			song.setArtist(artist);
    			song.setAlbum(album);
    			song.setComposer(composer);
    			song.setGenre(genre);
    			// Numeric fields are parsed only when non-empty; text that is not a number throws
    			// and the method returns false.
    			if (track.length() > 0)
    				song.setTrack(Integer.parseInt(track));
    			if (year.length() > 0)
    				song.setYear(Integer.parseInt(year));
    			// Duration arrives in seconds and is stored in milliseconds. For example, "215"
    			// becomes 215000; listMusic divides it back by 1000.
    			if (duration.length() > 0)
    				song.setDuration(Long.parseLong(duration) * 1000);

    			song.setUri(savedFile.getPath());
    			item = song;
    			// The playlist may be absent, in which case the item is added only to the main
    			// list.
    			pl = theGallery.getMusicPlaylists().find(playlist);
    			cl = theGallery.getMusicList();
			}
			else if (mediaType.equalsIgnoreCase("video")) {
				VideoItem video = new VideoItem(theGallery);
				video.setUri(savedFile.getPath());
				if (duration.length() > 0)
					video.setDuration(Long.parseLong(duration) * 1000);
				// A date is taken as given. When none is sent, the current time in milliseconds is
				// used.
				if (date.length() > 0)
					video.setDate(Long.parseLong(date));
				else
					video.setDate(new Date().getTime());
				item = video;
    			pl = theGallery.getVideoPlaylists().find(playlist);	
    			cl = theGallery.getVideoList();

			}
			else if (mediaType.equalsIgnoreCase("photo")) {
    			PhotoItem photo = new PhotoItem(theGallery);
    			photo.setUri(savedFile.getPath());
				if (date.length() > 0)
					photo.setDate(Long.parseLong(date));
				else
					photo.setDate(new Date().getTime());
				pl = theGallery.getPhotoAlbums().find(playlist);
				cl = theGallery.getPhotoList();
    			item = photo;
			}
			else if (mediaType.equalsIgnoreCase("document")) {
    			DocumentItem doc = new DocumentItem(theGallery);
    			doc.setUri(savedFile.getPath());
    			// The document type is taken from the saved file name.
    			doc.setDocType(savedFile.getName());
    			if (date.length() > 0)
    				doc.setDate(Long.parseLong(date));
    			else
    				doc.setDate(new Date().getTime());
    			cl = theGallery.getDocumentList();
    			item = doc;
			}
			else {
				return false;
			}
				
    		item.setMimeType(mimetype);
    		// The size the client declared wins; the length on disk is used only when none was
    		// sent.
    		item.setFileSize(filesize.length() > 0 ? Long.parseLong(filesize) : savedFile.length());
    		
    		// Without a title, one is derived from the saved path.
    		if (title.length() > 0)
    			item.setTitle(title);
    		else
    			item.setTitle(PathUtils.GetFileTitle(item.getUri()));
    			
    		//Save it in the database
			int id = ((GalleryNode) theGallery).addToStore(item);  
			item.setID(id);

			//Add it to our lists
			cl.add(item);
			if (pl != null) {
				pl.addtoNodeAndList(item);
			}
			// Notifies the activity with MEDIA_ADDED and the media type under the key "media".
			updateTheActivity(MEDIA_ADDED, "media", mediaType);
        }
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Posts a Message with the given code and one string extra to the activity's wifi handler
	 * while holding the shared sync object. It does nothing without an activity, and it swallows
	 * its own exceptions, so a caller's reply never depends on it.
	 */
	private void updateTheActivity(int code, String key, String val)
	{
        try
        {
			//Update UI
			synchronized(NorriTixActivity.getSyncObject())
			{
				if (NorriTixActivity.singletone != null)
				{
					Handler handler = NorriTixActivity.singletone.getWifiHandler();
			    	Message msg = Message.obtain(handler, code);

			    	Bundle data = new Bundle();
			    	data.putString(key, val);
			    	msg.setData(data);
			    	handler.sendMessage(msg);
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
    	} 
	}
	
	/**
	 * Same as updateTheActivity, but with two string extras. The delete APIs use it to send both
	 * the media type and the path.
	 */
	private void updateTheActivityMore(int code, String key, String val, String key2, String val2)
	{
        try
        {
			//Update UI
			synchronized(NorriTixActivity.getSyncObject())
			{
				if (NorriTixActivity.singletone != null)
				{
					Handler handler = NorriTixActivity.singletone.getWifiHandler();
			    	Message msg = Message.obtain(handler, code);

			    	Bundle data = new Bundle();
			    	data.putString(key, val);
			    	data.putString(key2, val2);
			    	msg.setData(data);
			    	handler.sendMessage(msg);
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
    	} 
	}

	/**
	 * The error text serves as both the reason phrase and the body. The header must be sent before
	 * the entity.
	 */
	private void sendErrorResponse(DefaultHttpServerConnection serverConnection, int code, String error)
		throws UnsupportedEncodingException, HttpException, IOException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), code, error);
		response.setEntity(new StringEntity(error));
		
		serverConnection.sendResponseHeader(response);
        serverConnection.sendResponseEntity(response);
	}
	
	/**
	 * Sends a 200 OK whose body is the given string, usually a JSON reply; header first, then
	 * entity.
	 */
	private void sendAPIResponse(DefaultHttpServerConnection serverConnection, String val)
		throws UnsupportedEncodingException, HttpException, IOException {

		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setEntity(new StringEntity(val));

		serverConnection.sendResponseHeader(response);
        serverConnection.sendResponseEntity(response);
	}
	
	/**
	 * A later call for the same ID replaces the stored reason. The entry is consumed by that PC's
	 * next beat.
	 */
	public synchronized void shunPC(String theID, String why)
	{
		//To shun a PC, add it to the mShunnedMachines hash table. It is checked on the next heartbeat from that PC
		mShunnedMachines.put(theID, why);
	}
	
	private synchronized boolean isShunned(String theID)
	{
		return mShunnedMachines.containsKey(theID);
	}
	
	/**
	 * Chooses one of three heartbeat replies. A shunned PC gets a flagged reply with its reason,
	 * and the entry is dropped so the reason is sent once. An unpaired PC gets a flagged reply
	 * with an empty reason. A paired PC gets a plain reply. On an exception, no response is
	 * written.
	 */
	private void beatReply(DefaultHttpServerConnection serverConnection, WifiAPIString apistring) {
		String result;
		try {
			WifiAPI myAPI = new WifiAPI(apistring);
			String cid = myAPI.getCID();
			
			if (isShunned(cid))
			{
				//Show a message
				synchronized (this) {
				result = myAPI.BeatReply(true, mShunnedMachines.get(cid));
				
				//Remove from the shunned machines
				mShunnedMachines.remove(cid);
				}
			}
			else if (!NodeFactory.wifiNodeExists(cid)) {
				result = myAPI.BeatReply(true, "");
			} else {
				result = myAPI.BeatReply();
			}
				
			sendAPIResponse(serverConnection, result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replies ok even when no playlist has that name.
	 */
	private void deleteMusicPlaylist(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			new WifiAPI(theRequest);
    		
    		String playlist = theRequest.getString("playlist");
    		ListOfPlaylists theList = theGallery.getMusicPlaylists();
    		
			Playlist pl = theList.find(playlist);
			
			if (pl != null)
			{
				theList.remove(pl, false);
			}
			
			//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("deletemusicplaylist", theRequest.getString("cid"));
    		
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
			
			updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "music");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * "ok" reports whether addtoNodeAndList returned a playlist. The activity is notified in both
	 * cases.
	 */
	private void createMusicPlaylist(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			new WifiAPI(theRequest);
    		
    		String playlist = theRequest.getString("playlist");
    		ListOfPlaylists theList = theGallery.getMusicPlaylists();
    	
    		//Create a new playlist
    		Playlist newPl = theList.addtoNodeAndList(playlist, false);

    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("createmusicplaylist", theRequest.getString("cid"));
    		  
    		if (newPl != null)
    			ourResult.put("ok", true);
    		else
    			ourResult.put("ok", false);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
			
			updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "music");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Completes pairing. The pending node is looked up by cid in the activity's mWifiNodes map,
	 * and an unknown cid gets a 500 "Invalid node". The friendly name is stored before the PIN is
	 * checked, so even a wrong PIN updates it. The reply carries the result of isValidPIN, and
	 * only "OK" tells the activity to add the node.
	 */
	private void keyReply(DefaultHttpServerConnection serverConnection, WifiAPIString apistring) {
		WifiNode theWifiNode;
		String result;
		try {

			WifiAPI myAPI = new WifiAPI(apistring);
			String id = apistring.getString("cid");
			String pin = apistring.getString("key");
			String friendlyName = apistring.getString("friendlyname");
			
			//Get the node with the ID
			theWifiNode = NorriTixActivity.mWifiNodes.get(id);
			
			if (theWifiNode == null)
			{
				sendErrorResponse(serverConnection, 500, "Invalid node");
			}
			else
			{
				//Set the node friendly name from PC
				theWifiNode.setFrindlyName(friendlyName);
				
				//Validate the PIN
				String response = theWifiNode.isValidPIN(pin);
				result = myAPI.KeyReply(response);
				sendAPIResponse(serverConnection, result);
				
				//Update the activity with ADD_NODE so the node can be hooked up under HUB
				//only if it is a valid PIN
				
				if (response.equals("OK")) {
					updateTheActivity(ADD_NODE, "node", id);
				}
					
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Lists every music playlist as an index and a URL-encoded name. An index is only the
	 * playlist's position when the list was built.
	 */
	private void musicPlaylists(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the music playlists from the gallery
    		ListOfPlaylists theList = theGallery.getMusicPlaylists();
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("playlistsmusic", theRequest.getString("cid"));
    		
			WifiList theWifiList = new WifiList();
			
			// count() bounds the loop over getList(), so the two must agree in size.
			for (int ix=0;ix<theList.count();ix++) {
				WifiListItem item = new WifiListItem();
				
				Playlist citem = theList.getList().get(ix);
				
    			item.add("item", Integer.toString(ix));
    			
				String val = citem.getName();

				// A null name is sent as an empty string; a non-empty name is URL-encoded.
				if (val == null)
    				val = "";

				if (val.length() > 0)
    				val = URLEncoder.encode(val);

				item.add("name", val);
				
				theWifiList.add(item);
			}
			
			ourResult.put("playlists", theWifiList);
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Same shape as musicPlaylists, but over photo albums, with the result under "albums".
	 */
	private void listPhotoAlbums(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the photo albums from the gallery
    		ListOfPlaylists theList = theGallery.getPhotoAlbums();
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("photoalbumlist", theRequest.getString("cid"));
    		
			WifiList theWifiList = new WifiList();
			
			for (int ix=0;ix<theList.count();ix++) {
				WifiListItem item = new WifiListItem();
				
				Playlist citem = theList.getList().get(ix);
				
    			item.add("item", Integer.toString(ix));
    			
				String val = citem.getName();

				if (val == null)
    				val = "";

				if (val.length() > 0)
    				val = URLEncoder.encode(val);

				item.add("name", val);
				
				theWifiList.add(item);
			}
			
			ourResult.put("albums", theWifiList);
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * Same shape as musicPlaylists, but over video albums, with the result under "albums".
	 */
	private void listVideoAlbums(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the video albums from the gallery
    		ListOfPlaylists theList = theGallery.getVideoPlaylists();
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("videoalbumlist", theRequest.getString("cid"));
    		
			WifiList theWifiList = new WifiList();
			
			for (int ix=0;ix<theList.count();ix++) {
				WifiListItem item = new WifiListItem();
				
				Playlist citem = theList.getList().get(ix);
				
    			item.add("item", Integer.toString(ix));
    			
				String val = citem.getName();

				if (val == null)
    				val = "";

				if (val.length() > 0)
    				val = URLEncoder.encode(val);

				item.add("name", val);
				
				theWifiList.add(item);
			}
			
			ourResult.put("albums", theWifiList);
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * The song must already be in the music list under that exact path, and the playlist must
	 * exist. Either miss gets the same 404 text. Only on success is the playlist changed, the
	 * reply sent and the activity notified.
	 */
	private void addMusicToPlaylist(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the music playlists from the gallery
    		ListOfPlaylists theList = theGallery.getMusicPlaylists();

    		String sPlaylist = theRequest.getString("playlist");
    		String path = theRequest.getString("path");
			
    		ContentList theMusicList = theGallery.getMusicList();

    		SongItem song = (SongItem)theMusicList.findItem(path);
    		
    		if (song == null) {
    			sendErrorResponse(serverConnection, 404, "File not found");
    		}
    		else
    		{
	    		//Create the result message
	    		WifiAPIString ourResult = new WifiAPIString("addedmusictoplaylist", theRequest.getString("cid"));
	    			
	    		Playlist thePlaylist = theList.find(sPlaylist);
	    		
	    		if (thePlaylist == null) {
	    			sendErrorResponse(serverConnection, 404, "File not found");
	    		}
	    		else
	    		{
	    			thePlaylist.addtoList(song);
	    			
		    		ourResult.put("ok", true);
	
					String result = ourResult.toString();
		
					sendAPIResponse(serverConnection, result);

					updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "music");
	    		}
    		}
    		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lists the URL-encoded path of every item in the named playlist under "music", or sends 404
	 * when no playlist has that name.
	 */
	private void musicInPlaylist(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the music playlists from the gallery
    		ListOfPlaylists theList = theGallery.getMusicPlaylists();

    		String sPlaylist = theRequest.getString("playlist");
			
    		WifiAPIString ourResult = new WifiAPIString("musicinplaylist", theRequest.getString("cid"));
    			
			WifiList theWifiList = new WifiList();
			
			Playlist thePlaylist = theList.find(sPlaylist);
			
			if (thePlaylist == null)
			{
    			sendErrorResponse(serverConnection, 404, "File not found");
			}
			else
			{
				ArrayList<ContentItem> theMusicList = thePlaylist.getList();
				
				for (int ix=0;ix<theMusicList.size();ix++) {
					WifiListItem item = new WifiListItem();
					
					ContentItem citem = theMusicList.get(ix);
					
	    			item.add("item", Integer.toString(ix));
	    			
					String val = citem.getUri();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("music", theWifiList);
	    		ourResult.put("ok", true);
	
				String result = ourResult.toString();
	
				sendAPIResponse(serverConnection, result);
			}
			
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * Like createMusicPlaylist, but over photo albums, and the name is read from the "album" key.
	 */
	private void createPhotoAlbum(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			new WifiAPI(theRequest);
    		
    		String playlist = theRequest.getString("album");
    		ListOfPlaylists theList = theGallery.getPhotoAlbums();
    	
    		//Create a new album
    		Playlist newPl = theList.addtoNodeAndList(playlist, false);

    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("createphotoalbum", theRequest.getString("cid"));
    		  
    		if (newPl != null)
    			ourResult.put("ok", true);
    		else
    			ourResult.put("ok", false);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);

			updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "photo");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Lists the URL-encoded path of every photo in the named album under "photos", or sends 404
	 * when the album is unknown.
	 */
	private void photosInAlbum(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the photo albums from the gallery
    		ListOfPlaylists theList = theGallery.getPhotoAlbums();

    		String sAlbum = theRequest.getString("album");

    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("photosinalbum", theRequest.getString("cid"));
    			
			WifiList theWifiList = new WifiList();
			
			Playlist thePlaylist = theList.find(sAlbum);
			
			
			if (thePlaylist == null) {
    			sendErrorResponse(serverConnection, 404, "File not found");
    		} else { 
				ArrayList<ContentItem> thePhotoList = thePlaylist.getList();
				
				for (int ix=0;ix<thePhotoList.size();ix++) {
					WifiListItem item = new WifiListItem();
					
					ContentItem citem = thePhotoList.get(ix);
					
	    			item.add("item", Integer.toString(ix));
	    			
					String val = citem.getUri();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("photos", theWifiList);
	    		ourResult.put("ok", true);
	
				String result = ourResult.toString();
	
				sendAPIResponse(serverConnection, result);
			}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * Like createPhotoAlbum, but over video albums.
	 */
	private void createVideoAlbum(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			new WifiAPI(theRequest);
    		
    		String playlist = theRequest.getString("album");
    		ListOfPlaylists theList = theGallery.getVideoPlaylists();
    	
    		//Create a new album
    		Playlist newPl = theList.addtoNodeAndList(playlist, false);

    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("createvideoalbum", theRequest.getString("cid"));
    		  
    		if (newPl != null)
    			ourResult.put("ok", true);
    		else
    			ourResult.put("ok", false);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);

			updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "video");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * An empty playlist name means the file itself: deletion is handed to the activity with
	 * DELETE_MEDIA, and the reply is ok whether or not an activity received it. A named playlist
	 * loses only that entry. A missing playlist returns a 404 without the ok reply.
	 */
	private void deleteMusic(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {

			String sPlaylist = theRequest.getString("playlist");
    		String path = theRequest.getString("path");

    		if (sPlaylist.length() == 0)
    		{
    			//Delete the file through the main activity
    			updateTheActivityMore(DELETE_MEDIA, "media", "music", "path", path);
    		}
    		else {
	    		//Remove the song from the playlist only
	    		SongItem song = new SongItem(theGallery);
	    		song.setUri(path);
	    		
	    		ListOfPlaylists theList = theGallery.getMusicPlaylists();
	    		Playlist pl = theList.find(sPlaylist);
				
				if (pl == null)
				{
	    			sendErrorResponse(serverConnection, 404, "File not found");
	    			return;
				}
				
				pl.removeFromNodeAndList(song, false);
				
				//Update UI
				updateTheActivity(MEDIA_PLAYLISTS_UPDATED, "media", "music");
    		}

			WifiAPIString ourResult = new WifiAPIString("musicdeleted", theRequest.getString("cid"));
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
		
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
    	} 
	}

	/**
	 * The photo is deleted by the activity, not here. The ok reply only confirms that the request
	 * was posted.
	 */
	private void deletePhoto(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			String path = theRequest.getString("path");
			
			//Update UI
			updateTheActivityMore(DELETE_MEDIA, "media", "photo", "path", path);
			
			WifiAPIString ourResult = new WifiAPIString("photodeleted", theRequest.getString("cid"));
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);

    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
    	}
	}
	
	/**
	 * Asks the activity to drop the node with this cid. The reply is the plain text "OK", not
	 * JSON.
	 */
	private void dieNow(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			String id = theRequest.getString("cid");
			
			//Update UI
			String result = "OK";
			updateTheActivity(DELETE_NODE, "id", id);

			sendAPIResponse(serverConnection, result);

    	}  catch (Exception e) {
			e.printStackTrace();
    	}
	}

	/**
	 * Video deletion is handed to the activity; the ok reply confirms only that the request was
	 * posted.
	 */
	private void deleteVideo(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			String path = theRequest.getString("path");

			//Update UI
			updateTheActivityMore(DELETE_MEDIA, "media", "video", "path", path);
			
			WifiAPIString ourResult = new WifiAPIString("videodeleted", theRequest.getString("cid"));
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);

    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
    	}
	}

	/**
	 * Document deletion is handed to the activity; the ok reply confirms only that the request was
	 * posted.
	 */
	private void deleteDocument(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
		try {
			String path = theRequest.getString("path");
			
			//Update UI
			updateTheActivityMore(DELETE_MEDIA, "media", "document", "path", path);
			
			WifiAPIString ourResult = new WifiAPIString("documentdeleted", theRequest.getString("cid"));
    		ourResult.put("ok", true);

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);

    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
    	}
	}

	/**
	 * Lists the URL-encoded path of every video in the named album under "videos", or sends 404
	 * when the album is unknown.
	 */
	private void videosInAlbum(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the video albums from the gallery
    		ListOfPlaylists theList = theGallery.getVideoPlaylists();

    		String sAlbum = theRequest.getString("album");

    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("videosinalbum", theRequest.getString("cid"));
    			
			WifiList theWifiList = new WifiList();
			
			Playlist thePlaylist = theList.find(sAlbum);
			
			if (thePlaylist == null) {
    			sendErrorResponse(serverConnection, 404, "File not found");
    		} else { 
    			ArrayList<ContentItem> theVideoList = thePlaylist.getList();
				
				for (int ix=0;ix<theVideoList.size();ix++) {
					WifiListItem item = new WifiListItem();
					
					ContentItem citem = theVideoList.get(ix);
					
	    			item.add("item", Integer.toString(ix));
	    			
					String val = citem.getUri();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("videos", theWifiList);
	    		ourResult.put("ok", true);
	
				String result = ourResult.toString();
	
				sendAPIResponse(serverConnection, result);
			}
			
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * Pages through the music list. A "from" or "to" of -1 asks only for the range: for 25 songs
	 * the reply holds from 0, to 24 and an empty list. Otherwise "to" is clamped, so from 20 and
	 * to 49 over 25 songs returns items 20 to 24 and reports to as 24. The "finished" flag tells
	 * the client whether the gallery has loaded all its music yet.
	 */
	private void listMusic(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the music list from the gallery
    		ContentList theMusicList = theGallery.getMusicList();
    		// A missing "from" or "to" throws, the exception is printed, and no reply is sent.
    		int from = theRequest.getInt("from");
    		int to = theRequest.getInt("to");
    		
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("musiclist", theRequest.getString("cid"));
    		
    		if ((from == -1) || (to == -1)) {
    			//Only report the full range, no records
    			from = 0;
    			// With an empty list, "to" is reported as -1.
    			to = theMusicList.count()-1;
    			ourResult.put("music", new WifiList());
    		}
    		else
    		{
				WifiList theWifiList = new WifiList();
				
				// Clamped to the last index, so an over-long request is cut short. A "from" below
				// zero other than -1 makes get throw and no reply is sent.
				to = Math.min(to, theMusicList.count()-1);
				for (int ix=from;ix<=to;ix++) {
					WifiListItem item = new WifiListItem();
					
					SongItem citem = (SongItem)theMusicList.getList().get(ix);
					
	    			item.add("item", Integer.toString(ix));
	
					String val = citem.getMimeType();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("mimetype", val);
	    			item.add("filesize", Long.toString(citem.getFileSize()));
	    			
					val = citem.getTitle();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("title", val);
	
					val = citem.getAlbum();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("album", val);
					
					val = citem.getArtist();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("artist", val);
	
					val = citem.getComposer();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("composer", val);

					val = citem.getGenre();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("genre", val);
					
	    			// Stored milliseconds are sent as whole seconds; for example, 215000 becomes
	    			// "215".
	    			item.add("duration", Long.toString(citem.getDuration()/1000));
	    			item.add("track", Integer.toString(citem.getTrack()));
	    			item.add("year", Integer.toString(citem.getYear()));
					
					val = citem.getUri();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("music", theWifiList);
    		}
    		
    		ourResult.put("from", from);
    		ourResult.put("to", to);
    		ourResult.put("ok", true);
    		ourResult.put("finished", theGallery.mediaFullyLoaded(ContentItem.ContentType.Music));

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Same paging protocol as listMusic, over documents, sending only size and path. Here "to" is
	 * used as given, so it must stay below the list's count. An index outside the list throws
	 * inside the loop, the catch swallows it, and no reply is written.
	 */
	private void listDocuments(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the document list from the gallery
    		ContentList theDocList = theGallery.getDocumentList();
    		int from = theRequest.getInt("from");
    		int to = theRequest.getInt("to");
    		
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("documentlist", theRequest.getString("cid"));
    		
    		if ((from == -1) || (to == -1)) {
    			//Only report the full range, no records
    			from = 0;
    			to = theDocList.count()-1;
    			ourResult.put("documents", new WifiList());
    		}
    		else
    		{
				WifiList theWifiList = new WifiList();
				
				for (int ix=from;ix<=to;ix++) {
					WifiListItem item = new WifiListItem();
					
					DocumentItem citem = (DocumentItem)theDocList.getList().get(ix);
					
	    			item.add("item", Integer.toString(ix));

	    			item.add("filesize", Long.toString(citem.getFileSize()));
	    			
					String val = citem.getUri();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("documents", theWifiList);
    		}
    		
    		ourResult.put("from", from);
    		ourResult.put("to", to);
    		ourResult.put("ok", true);
    		ourResult.put("finished", theGallery.mediaFullyLoaded(ContentItem.ContentType.Document));

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Same paging protocol as listDocuments, over photos, adding the MIME type. "to" is used as
	 * given, so it must stay within the list.
	 */
	private void listPhotos(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the photo list from the gallery
    		ContentList thePhotoList = theGallery.getPhotoList();
    		int from = theRequest.getInt("from");
    		int to = theRequest.getInt("to");
    		
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("photolist", theRequest.getString("cid"));
    		
    		if ((from == -1) || (to == -1)) {
    			//Only report the full range, no records
    			from = 0;
    			to = thePhotoList.count()-1;
    			ourResult.put("photos", new WifiList());
    		}
    		else
    		{
				WifiList theWifiList = new WifiList();
				
				for (int ix=from;ix<=to;ix++) {
					WifiListItem item = new WifiListItem();
					
					PhotoItem citem = (PhotoItem)thePhotoList.getList().get(ix);
					
	    			item.add("item", Integer.toString(ix));
	
					String val = citem.getMimeType();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("mimetype", val);
	    			item.add("filesize", Long.toString(citem.getFileSize()));
	    			
					val = citem.getUri();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("photos", theWifiList);
    		}
    		
    		ourResult.put("from", from);
    		ourResult.put("to", to);
    		ourResult.put("ok", true);
    		ourResult.put("finished", theGallery.mediaFullyLoaded(ContentItem.ContentType.Photo));

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Same paging protocol as listPhotos, over videos, adding the duration in whole seconds. "to"
	 * is used as given, so it must stay within the list.
	 */
	private void listVideos(DefaultHttpServerConnection serverConnection, WifiAPIString theRequest) {
    	try {
    		//Get the video list from the gallery
    		ContentList theVideoList = theGallery.getVideoList();
    		int from = theRequest.getInt("from");
    		int to = theRequest.getInt("to");
    		
    		//Create the result message
    		WifiAPIString ourResult = new WifiAPIString("videolist", theRequest.getString("cid"));
    		
    		if ((from == -1) || (to == -1)) {
    			//Only report the full range, no records
    			from = 0;
    			to = theVideoList.count()-1;
    			ourResult.put("videos", new WifiList());
    		}
    		else
    		{
				WifiList theWifiList = new WifiList();
				
				for (int ix=from;ix<=to;ix++) {
					WifiListItem item = new WifiListItem();
					
					VideoItem citem = (VideoItem)theVideoList.getList().get(ix);
					
	    			item.add("item", Integer.toString(ix));
	
					String val = citem.getMimeType();
	
					if (val == null)
	    				val = "";
	
					if (val.length() > 0)
	    				val = URLEncoder.encode(val);
	
					item.add("mimetype", val);
	    			item.add("filesize", Long.toString(citem.getFileSize()));
	    			item.add("duration", Long.toString(citem.getDuration()/1000));
	    			
					val = citem.getUri();

					if (val == null)
	    				val = "";

					if (val.length() > 0)
	    				val = URLEncoder.encode(val);

					item.add("path", val);
					
					theWifiList.add(item);
				}
				
				ourResult.put("videos", theWifiList);
    		}
    		
    		ourResult.put("from", from);
    		ourResult.put("to", to);
    		ourResult.put("ok", true);
    		ourResult.put("finished", theGallery.mediaFullyLoaded(ContentItem.ContentType.Video));

			String result = ourResult.toString();

			sendAPIResponse(serverConnection, result);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Serves a file only if its exact path belongs to one of the gallery lists and exists on disk;
	 * otherwise it sends 404. The empty ext makes the content type come from the file's own name.
	 */
	private void sendFileContent(DefaultHttpServerConnection serverConnection, String path)
		throws IOException, HttpException {

		File file = new File(path);

		if (!isGalleryItem(path) || !file.exists()) {
			sendErrorResponse(serverConnection, 404, "File not found");
    	}
		else
		{
			HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200,
		            "OK");
			
	    	String ext = "";
	    	
			addFileEntity(file, ext, serverConnection, response);
	
			serverConnection.sendResponseHeader(response);
	        serverConnection.sendResponseEntity(response);
		}
	}

	/**
	 * Exact-path lookup in the music, video, photo and document lists. The check stops at the
	 * first list that holds the path.
	 */
	private boolean isGalleryItem(String path) {
		return (theGallery.getMusicList().findItem(path) != null)
				|| (theGallery.getVideoList().findItem(path) != null)
				|| (theGallery.getPhotoList().findItem(path) != null)
				|| (theGallery.getDocumentList().findItem(path) != null);
	}

	/**
	 * Reads "path" from the request JSON. A missing key is printed and leaves the response empty.
	 */
	private void sendFileContent(DefaultHttpServerConnection serverConnection, WifiAPIString apistring)
		throws IOException, HttpException {
		try {
			//get the parameters from the request
			String path = apistring.getString("path");

			sendFileContent(serverConnection, path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Serves a thumbnail. Music uses the song's album-art path. "videos" and "photos", both
	 * plural, find the item through a probe holding the path and use its thumbnail path. When that
	 * file is missing, a bitmap is generated, saved as a JPEG temp file and served instead. Any
	 * other media value keeps the path as sent.
	 */
	private void sendThumbnail(DefaultHttpServerConnection serverConnection, WifiAPIString apistring) 
			throws IOException, HttpException 
	{
		try {
			//get the parameters from the request
			String path =  apistring.getString("path");
			String media =  apistring.getString("media");
			
			ContentItem mediaItem = null;
			if (media.equalsIgnoreCase("music")) {
				//Get the music list from the gallery
	    		ContentList theMusicList = theGallery.getMusicList();
				SongItem song = (SongItem)theMusicList.findItem(path);
    		
	    		if (song == null) {
		    			// An unknown song gets a 404 and the method stops here.
		    			this.sendErrorResponse(serverConnection, 404, "File not found");
		    			return;
		    	}
		    	
		    	path = song.getAlbumArt();
	    		mediaItem = song;
			}
			else if (media.equalsIgnoreCase("videos")) {
				//Get the video list from the gallery
				VideoItem item = new VideoItem(theGallery);
				item.setUri(path);
				
	    		ContentList theVideoList = theGallery.getVideoList();
	    		// The probe holds only the path, and a negative position means the video is not in
	    		// the list.
	    		int pos = theVideoList.find(item);
	    		
	    		if (pos < 0) {
	    			this.sendErrorResponse(serverConnection, 404, "File not found");
	    			return;
	    		}
	    		
				VideoItem video = (VideoItem)theVideoList.getList().get(pos);
				
				path = video.getThumbnailUri();
	    		mediaItem = video;
	    	}
			else if (media.equalsIgnoreCase("photos")) {
				PhotoItem item = new PhotoItem(theGallery);
				item.setUri(path);

				//Get the photo list from the gallery
	    		ContentList thePhotoList = theGallery.getPhotoList();
	    		int pos = thePhotoList.find(item);

	    		if (pos < 0) {
	    			this.sendErrorResponse(serverConnection, 404, "File not found");
	    			return;
	    		}
				PhotoItem photo = (PhotoItem)thePhotoList.getList().get(pos);

				path = photo.getThumbnailUri();
	    		mediaItem = photo;
	    	}

			String ext = "";
			File file = new File(path);
			
			// When media matched none of the three names and this path is missing, mediaItem is
			// still null, so the calls below throw and handleRequest replies with a 500.
			if (!file.exists()) {
				
	    		Bitmap bmp  = ((GalleryNode) theGallery).loadThumbnailImage(mediaItem);

				// Generated thumbnails are cached in a "HubCache" folder at the root of external
				// storage.
				File cacheRoot = Environment.getExternalStorageDirectory();
	    		File targetDir = new File(cacheRoot, "HubCache");
				targetDir.mkdirs();

				//Get the original extension
				String filename = mediaItem.getUri();

				int pos = filename.lastIndexOf('.');
				if (pos > 0)
					ext = filename.substring(pos+1);
				// Generated thumbnails are always JPEG, so the content type is looked up for "jpg"
				// whatever the temp file's name.
				ext = "jpg";
	    		
				//Create a temp file for the thumbnail
				File ftmp = File.createTempFile(mediaItem.getTitle(), ".tmp", targetDir);

				//Write the contents out to the file
				FileOutputStream os = new FileOutputStream(ftmp);
				try {
					// Writes the bitmap as a JPEG at quality 75. The stream is closed even if
					// compressing fails.
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, os);
				} finally {
					if (os != null)
						os.close();
				}

				file = ftmp;
			}
			
	    	if (!file.exists()) {
    			sendErrorResponse(serverConnection, 404, "File not found");
	    	}
	    	else
	    	{
				HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200,
			            "OK");
				addFileEntity(file, ext, serverConnection, response);
		
				serverConnection.sendResponseHeader(response);
		        serverConnection.sendResponseEntity(response);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Attaches the file to the response as a streamed entity with Content-Type and Content-Length
	 * headers. The caller still has to send the header and then the entity.
	 */
	private void addFileEntity(File file, String ext, DefaultHttpServerConnection serverConnection,
			HttpResponse response) throws IOException {

        String uri = file.getAbsolutePath();
		long sizeBytes = file.length();
		// The stream is opened now and read only when the caller sends the entity.
		InputStream input = new FileInputStream(uri);
		// Default used when the name has no extension, or when its only dot is the first
		// character, as in ".nomedia".
		String contentType = "application/octet-stream";  

		String name = file.getName();
		int pos = name.lastIndexOf('.');
        if (pos > 0)
        {
        	String extension;

        	// A non-empty ext overrides the extension in the file name. For example, "song.mp3"
        	// maps to "audio/mpeg", while a thumbnail served with ext "jpg" maps to "image/jpeg".
        	if (ext.length() == 0)
        		extension = name.substring(pos+1);
        	else
        		extension = ext;

			final MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
			contentType = mimeMap.getMimeTypeFromExtension(extension);
	    }
        
	    response.addHeader("Content-Type", contentType);  
	    // The length is measured before streaming and must match the bytes the entity sends.
	    response.addHeader("Content-Length", sizeBytes + "");

	    response.setEntity(new InputStreamEntity(input, sizeBytes));
	}
	
}
