/*
 * Builds the JSON messages of a PC-to-device protocol and sends them to a PC over HTTP. Each
 * message is a WifiAPIString whose "api" key names the call and whose "cid" key carries this
 * object's connection id; most methods just fill keys and return the JSON text. A ping message
 * parsed by the second constructor supplies the PC's name, id, ip and port, which Send and the URL
 * builders then use as the target. Send and SendWithTimeout put the JSON in the query of a GET; on
 * the main thread the request runs on a worker thread while the caller polls for a bounded time.
 */
package com.jalrorio.wifi;

import android.util.DisplayMetrics;
import android.util.Log;

import com.norritix.core.Helper;
import com.norritix.core.PathUtils;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiAPI
{
	/**
	 * Longest time, in milliseconds, that the main thread polls for a worker's HTTP result in
	 * SendWithTimeout before it gives up with an empty string.
	 */
	final static int HTTP_TIME_LIMIT = 10000;
	static public final String KEY_OK = "OK";
	static public final String KEY_FAIL = "FAIL";
	static public final String KEY_RETRY = "RETRY";

	private String nameofPC;
	private String idofPC;
	private String ipofPC;
	private String portofPC;
	private String cid; //identify a connection
	private String pcInfo;

	/**
	 * Set by the worker of the newest main-thread send once its result is stored, and polled by
	 * SendWithTimeout.
	 */
	private volatile boolean m_bHTTPFinished = false;
	private volatile String m_sHttpResult;
	/**
	 * Identity of the newest main-thread send. A worker stores its result only if its own token
	 * still matches, so a late worker from an earlier timed-out send cannot overwrite a newer
	 * result.
	 */
	private Object m_oHttpToken;
	
	/**
	 * Builds an API object from a received message, taking only its cid; PC name, id, ip, port and
	 * pcInfo stay null here.
	 */
	public WifiAPI( WifiAPIString apicall ) throws Exception
	{		
		cid = apicall.getString( "cid" );
		if( cid == null ){
			Log.d("Jalrorio", "WifiAPI cid is null");
			// Falls back to the current time in milliseconds as the connection id.
			cid = String.valueOf( System.currentTimeMillis() );
		}
	}
	
	/**
	 * Parses a raw JSON message and succeeds only for an "api" of "ping" with non-empty "pc", "ip"
	 * and "port". For example, {"api":"ping","pc":"DESK","port":"8080"} plus an ip value, with no
	 * "cid" or "id", gives cid = current millis and idofPC = "DESK". Any other api, a parse error
	 * or an empty field leaves a required field empty and ends in the thrown Exception.
	 */
	public WifiAPI( String initialPCinfo ) throws Exception
	{
		Log.d("Jalrorio", "WifiAPI constructor " + initialPCinfo);
		// Start empty rather than null so the length checks below work even when parsing fails.
		nameofPC = "";
		idofPC = "";
		ipofPC = "";
		portofPC = "";
		// Kept so asWifiAPIString can re-parse the whole message later.
		pcInfo = initialPCinfo;
		try {
			JSONObject jinfopc = new JSONObject(pcInfo);
			String apitype = jinfopc.getString( "api" );
			try{ //if there isn't a "cid" in the message
				cid = jinfopc.getString( "cid" );
			}catch(JSONException e)
			{
				cid = String.valueOf( System.currentTimeMillis() );
			}

			if (apitype.compareTo( "ping" ) == 0) {
				nameofPC = jinfopc.getString("pc");
				idofPC = jinfopc.optString("id", "");
				ipofPC = jinfopc.getString("ip");
				portofPC = jinfopc.getString("port");
			}

		} catch (Exception e)
		{
			// Errors are only printed here; the emptiness check below turns them into the thrown
			// Exception.
			e.printStackTrace();
		}

		boolean success = (nameofPC.length() != 0 && ipofPC.length() != 0 && portofPC.length() != 0);
		if( idofPC.length() == 0 )
			idofPC = nameofPC; //if empty, just set it the same as nameofPC

		if( !success )
		{
			Log.e("Jalrorio", "Bad packet data received");
			// toss out...
			throw new Exception("Bad packet data received");
		}
		Log.d("Jalrorio", "WifiAPI constructor: nameofPC = " + nameofPC + ", idofPC = " + idofPC + ", cid = " + cid);
	}

	public String getPCName()
	{
		return nameofPC;
	}

	public String getPCID()
	{
		return idofPC;
	}

	public String getPCip()
	{
		return ipofPC;
	}

	public String getPCport()
	{
			return portofPC;
	}
	
	/**
	 * Builds a ping from the given PC fields; unlike the other builders it adds no cid.
	 */
	public String Ping( String pcName, String pcIP, String pcPort) throws Exception
	{
		WifiAPIString apicall = new WifiAPIString( "ping" );
		apicall.put("pc", pcName );
		apicall.put("ip", pcIP);
		apicall.put("port",pcPort);
		return apicall.toString();
	}

	/**
	 * Builds the device's answer to a ping. It echoes this connection's cid and adds the screen
	 * size from Helper.GetDisplayMetrics and a fixed preset string.
	 */
	public String PingReply(String deviceName, String MDN, String deviceType, String deviceModel,
			String deviceIP, String devicePort, boolean keyfirst, String uniqueID, int controlPort )
			throws Exception
	{
		WifiAPIString replycall = new WifiAPIString("pingreply");
		replycall.put("device",deviceName);
		replycall.put("mdn", MDN);
		replycall.put("type", deviceType);
		replycall.put("model", deviceModel);
		replycall.put("ip", deviceIP);
		replycall.put("port", devicePort);
		replycall.put("keyfirst", keyfirst );
		replycall.put( "cid", cid );
		replycall.put( "id",uniqueID );
		replycall.put( "controlport",controlPort );
		DisplayMetrics dMets = Helper.GetDisplayMetrics();
		replycall.put( "width", dMets.widthPixels );
		replycall.put( "height", dMets.heightPixels );
		replycall.put( "preset", "MP4, MPEG-4, mp3 128kbps" );
		return replycall.toString();
	}
	
	public String KeyResponse( String pin ) throws Exception
	{
		WifiAPIString keycall = new WifiAPIString("keyresponse", cid );
		keycall.put("key", pin);
		return keycall.toString();
	}
	
	public String KeyReply( String response ) throws Exception
	{
		WifiAPIString responsecall = new WifiAPIString("keyreply", cid );
		responsecall.put("response",response);
		return responsecall.toString();
	}
	
	public String Beat() throws Exception
	{
		WifiAPIString beatcall = new WifiAPIString("beat", cid );
		return beatcall.toString();
	}
	
	/**
	 * Shorthand for a non-closing beat reply with an empty reason.
	 */
	public String BeatReply() throws Exception
	{
		return (BeatReply( false, "" ));
	}
	
	public String BeatReply( boolean closing, String why ) throws Exception
	{
		WifiAPIString beatcall = new WifiAPIString("beatreply", cid );
		beatcall.put("closing",closing);
		beatcall.put("why",why);
		return beatcall.toString();
	}
	
	/**
	 * Sends from and to as -1; the values pass through unchanged and this class gives them no
	 * meaning of its own.
	 */
	public String ListMusic() throws Exception
	{
		return (ListMusic( -1,-1 ));
	}

	public String ListMusic( int from, int to ) throws Exception
	{
		WifiAPIString musicAPI = new WifiAPIString("listmusic", cid );
		musicAPI.put("from",from);
		musicAPI.put("to",to);
		return musicAPI.toString();
	}
	
	public String ListMusicPlaylists() throws Exception
	{
		WifiAPIString musicAPI = new WifiAPIString("musicplaylists", cid );
		return musicAPI.toString();
	}
	
	public String ListMusicInPlaylist( String sPlaylist ) throws Exception
	{
		WifiAPIString musicAPI = new WifiAPIString("musicinplaylist", cid );
		musicAPI.put("name",sPlaylist);
		return musicAPI.toString();
	}
	
	/**
	 * Wraps a page of results: from, to, an ok flag and the WifiList nested as a JSON array.
	 * PhotosList, VideosList and DocumentsList use the same layout under their own keys.
	 */
	public String MusicList( boolean isOK, int from, int to, WifiList wlMusic ) throws Exception
	{
		WifiAPIString musicAPI = new WifiAPIString("musiclist", cid );
		musicAPI.put("from",from);
		musicAPI.put("to",to);
		musicAPI.put("ok", isOK);
		musicAPI.put("music", wlMusic );
		return musicAPI.toString();
	}	
	
	public String ListPhotoAlbums() throws Exception
	{
		WifiAPIString photoAPI = new WifiAPIString("photoalbums", cid );
		return photoAPI.toString();
	}
	
	public String ListPhotosInAlbum( String sAlbum ) throws Exception
	{
		WifiAPIString photoAPI = new WifiAPIString("photosinalbum", cid );
		photoAPI.put("name",sAlbum);
		return photoAPI.toString();
	}

	public String ListPhotos() throws Exception
	{
		return (ListPhotos(-1,-1));
	}
	
	public String ListPhotos( int from, int to ) throws Exception
	{
		WifiAPIString photoAPI = new WifiAPIString("listphotos", cid );
		photoAPI.put("from",from);
		photoAPI.put("to",to);
		return photoAPI.toString();
	}
	
	public String PhotosList( boolean isOK, int from, int to, WifiList wlPhotos ) throws Exception
	{
		WifiAPIString photoAPI = new WifiAPIString("photoslist", cid );
		photoAPI.put("from",from);
		photoAPI.put("to",to);
		photoAPI.put("ok",isOK);
		photoAPI.put("photos",wlPhotos);
		return photoAPI.toString();
	}	

	public String ListVideoAlbums() throws Exception
	{
		WifiAPIString videoAPI = new WifiAPIString("videoalbums", cid );
		return videoAPI.toString();
	}
	
	public String ListVideosInAlbum( String sAlbum ) throws Exception
	{
		WifiAPIString videoAPI = new WifiAPIString("videosinalbum", cid );
		videoAPI.put("name",sAlbum);
		return videoAPI.toString();
	}
	
	public String ListVideos() throws Exception
	{
		return (ListVideos(-1,-1));
	}

	public String ListVideos( int from, int to ) throws Exception
	{
		WifiAPIString videoAPI = new WifiAPIString("listvideos", cid );
		videoAPI.put("from",from);
		videoAPI.put("to",to);
		return videoAPI.toString();
	}
	
	public String VideosList( boolean isOK, int from, int to, WifiList wlVideos ) throws Exception
	{
		WifiAPIString videoAPI = new WifiAPIString("videoslist", cid );
		videoAPI.put("from",from);
		videoAPI.put("to",to);
		videoAPI.put("ok",isOK);
		videoAPI.put("videos",wlVideos);
		return videoAPI.toString();
	}	
	
	public String ListDocuments() throws Exception
	{
		return (ListDocuments(-1,-1));
	}

	public String ListDocuments( int from, int to ) throws Exception
	{
		WifiAPIString docAPI = new WifiAPIString("listdocuments", cid );
		docAPI.put("from",from);
		docAPI.put("to",to);
		return docAPI.toString();
	}
	
	public String DocumentsList( boolean isOK, int from, int to, WifiList wlDocuments ) throws Exception
	{
		WifiAPIString docAPI = new WifiAPIString("documentslist", cid );
		docAPI.put("from",from);
		docAPI.put("to",to);
		docAPI.put("ok",isOK);
		docAPI.put("documents",wlDocuments);
		return docAPI.toString();
	}	
	
	public String DieNow( String why ) throws Exception
	{
		WifiAPIString docAPI = new WifiAPIString("dienow", cid );
		docAPI.put("why",why);
		return docAPI.toString();
	}
	
	// synchronous Send function
	public String Send( final String reply )
	{
		// Allows 5 s to connect and 5 min to read, but on the main thread SendWithTimeout still
		// waits at most HTTP_TIME_LIMIT for the result.
		int httpConTimeout = 5000;
		int httpReadTimeout = 5*60*1000;
		return SendWithTimeout( reply, httpConTimeout, httpReadTimeout );
	}
	
	/**
	 * Returns the response body with line breaks dropped, or an empty string on any failure. On
	 * the main thread it also returns empty when the worker has not finished within
	 * HTTP_TIME_LIMIT, though the worker keeps running until its own timeouts end.
	 */
	public String SendWithTimeout( final String reply, final int timeoutConnection, final int timeoutResponse )
	{		
		String sResult;

		if( Helper.isMainThread() )
		{
			final Object oToken = new Object();
			// Resets token, flag and result together under the lock, so any worker from an earlier
			// call sees a foreign token and drops its result.
			synchronized( this )
			{
				m_oHttpToken = oToken;
				m_bHTTPFinished = false;
				m_sHttpResult = "";
			}
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// do HTTP stuff
					String sOut = doSendWithTimeout( reply, timeoutConnection, timeoutResponse );
					// Doing the token check, result store and flag set under one lock keeps a
					// stale worker from writing after a newer call has reset the state.
					synchronized( WifiAPI.this )
					{
						if( m_oHttpToken == oToken )
						{
							m_sHttpResult = sOut;
							m_bHTTPFinished = true;
						}
					}
				}
			}).start();
			
			// wait for a maximum amount of time
			int iWaitingTime = 0;
			// Polls every 100 ms. With HTTP_TIME_LIMIT at 10000 the loop runs at most 100 times,
			// so the caller blocks for about 10 s at most.
			while( !m_bHTTPFinished && iWaitingTime < HTTP_TIME_LIMIT  )
			{
				Helper.sleepThread(100);
				iWaitingTime+= 100;
			}
			// either take the result or if the time was exceeded give back an empty string
			sResult = m_sHttpResult;
		}else
		{
			// already off the UI thread, so the request can run directly
			sResult = doSendWithTimeout( reply, timeoutConnection, timeoutResponse );
		}
		return sResult;
	}

	/**
	 * Performs one blocking GET to ipofPC:portofPC with reply as the query. Every exception,
	 * including one from a null or non-numeric port, is caught and yields an empty string.
	 */
	private String doSendWithTimeout( String reply, int timeoutConnection, int timeoutResponse )
	{
		String resultOfGet = "";
		DefaultHttpClient tp = null;
			
		try
		{
			int iPCPort = Integer.parseInt(portofPC);
			// The multi-argument URI constructor percent-encodes characters that are not legal in
			// a query, so the raw JSON text can be passed as is.
			URI uriString = new URI("http", "", ipofPC, iPCPort, "", reply, "");
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutResponse);
			tp = new DefaultHttpClient( httpParameters );
			HttpGet hg = new HttpGet();
			hg.setURI(uriString);
			HttpResponse response;
			response = tp.execute(hg);
	
			// readLine strips line terminators, so a multi-line body comes back joined into one
			// line.
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			StringBuffer sb = new StringBuffer("");
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			
			resultOfGet = sb.toString();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			// Shutting down the connection manager in finally releases the connections on both
			// success and failure; each call builds a fresh client.
			if( tp != null )
				tp.getConnectionManager().shutdown();
		}
		
		return resultOfGet;
	}
	
	/**
	 * Puts filePath into the URL as is, with no encoding and no cid.
	 */
	public String HTTPVideoFromFilePath(String filePath) throws Exception{
		String sURL = String.format("http://%s:%s/?GetVideoStream=%s", ipofPC, portofPC,filePath);	
		return sURL;
	}
	
	public String HTTPFromFilePath( String filePath ) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("file", cid );
		fileAPI.put("path",filePath);
		// The JSON text goes into the URL string without percent-encoding here.
		String sURL = String.format("http://%s:%s/?%s", ipofPC, portofPC,fileAPI.toString());
		return sURL;
	}
	
	public String ThumbRequestFromFilePath(String filePath, String sType, int iWidth, int iHeight) throws Exception{
		WifiAPIString thumbAPI = new WifiAPIString("thumbnail", cid );
		thumbAPI.put("media",sType);
		thumbAPI.put("path",filePath);
		thumbAPI.put("width",iWidth);
		thumbAPI.put("height",iHeight);

		String sURL = String.format("http://%s:%s/?%s", ipofPC, portofPC,thumbAPI.toString());	
		return sURL;
	}

	/**
	 * Thumbnail request with width and height set to 0.
	 */
	public String ThumbRequestFromFilePath(String filePath, String sType) throws Exception{
		return (ThumbRequestFromFilePath(filePath, sType, 0, 0));
	}
	
	public String VideoRequestFromFilePath(String filePath, int iWidth, int iHeight, String sFormat) throws Exception{
		WifiAPIString videoAPI = new WifiAPIString("video", cid );
		videoAPI.put("path",filePath);
		videoAPI.put("width",iWidth);
		videoAPI.put("height",iHeight);
		videoAPI.put("preset",sFormat);

		String sURL = String.format("http://%s:%s/?%s", ipofPC, portofPC,videoAPI.toString());
	

		return sURL;
	}	
	
	public String DeletePhotoRequest(String filePath, String sAlbum) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletephoto", cid );
		fileAPI.put("path",filePath);
		fileAPI.put("album",sAlbum);
		return fileAPI.toString();
	}
	
	public String DeleteMusicRequest(String filePath, String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletemusic", cid );	
		fileAPI.put("path",filePath);
		fileAPI.put("playlist",sPlaylist);
		return fileAPI.toString();
	}	
	
	public String DeleteVideoRequest(String filePath, String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletevideo", cid );	
		fileAPI.put("path",filePath);
		fileAPI.put("album",sPlaylist);
		return fileAPI.toString();
	}	
	
	public String DeleteDocRequest(String filePath) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletedocument", cid );
		fileAPI.put("path",filePath);
		return fileAPI.toString();
	}	

	public String AddPhotoRequest(String filePath, String sAlbum) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("addphototoalbum", cid );
		fileAPI.put("path",filePath);
		fileAPI.put("album",sAlbum);
		return fileAPI.toString();
	}
	
	public String AddMusicRequest(String filePath, String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("addmusictoplaylist", cid );
		fileAPI.put("path",filePath);
		fileAPI.put("playlist",sPlaylist);
		return fileAPI.toString();
	}
	
	public String AddVideoRequest(String filePath, String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("addvideotoalbum", cid );
		fileAPI.put("path",filePath);
		fileAPI.put("album",sPlaylist);
		return fileAPI.toString();
	}
	
	public String AddPhotoAlbumRequest(String sAlbum) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("createphotoalbum", cid );
		fileAPI.put("album",sAlbum);
		return fileAPI.toString();
	}
	
	public String AddPlaylistRequest(String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("createmusicplaylist", cid );
		fileAPI.put("playlist",sPlaylist);
		return fileAPI.toString();
	}
	
	public String AddVideoAlbumRequest(String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("createvideoalbum", cid );
		fileAPI.put("album",sPlaylist);
		return fileAPI.toString();
	}
	
	public String DelAlbumPhotoRequest(String sAlbum) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletephotoalbum", cid );
		fileAPI.put("album",sAlbum);
		return fileAPI.toString();
	}
	
	public String DelPlaylistRequest(String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletemusicplaylist", cid );
		fileAPI.put("playlist",sPlaylist);
		return fileAPI.toString();
	}
	
	public String DelAlbumVideoRequest(String sPlaylist) throws Exception{
		WifiAPIString fileAPI = new WifiAPIString("deletevideoalbum", cid );
		fileAPI.put("album",sPlaylist);
		return fileAPI.toString();
	}
		
	/**
	 * Builds the upload announcement for one ContentItem. Music items are cast to SongItem to add
	 * album and artist; photo, video and document items set only the media type, and any other
	 * type leaves the api name empty. sPlaylist must be non-null, and for music so must album and
	 * artist, because their lengths are read.
	 */
	public String UploadMessage( ContentItem ciItem, String sPlaylist ) throws Exception{
		String sMediaType = "";
		String sAlbum = "";
		String sArtist = "";
		
		switch (ciItem.getContentType()) {
		case Music: sMediaType = "music";
			SongItem siSong = (SongItem)ciItem;
			sAlbum = siSong.getAlbum();
			sArtist = siSong.getArtist();
			break;
		case Photo: sMediaType = "photo"; break;
		case Video: sMediaType = "video"; break;
		case Document: sMediaType = "document"; break;
		default: break;
		}
		
		WifiAPIString fileAPI = new WifiAPIString(sMediaType, cid );
		if (sPlaylist.length() > 0){
			fileAPI.put("playlist", sPlaylist);
		}

		// The one-argument URLEncoder.encode uses the platform default charset.
		fileAPI.put("title", URLEncoder.encode(ciItem.getTitle()));
					
		String sURI = ciItem.getUri();
		int iMaxTries = 3;
		int iTries = 0;
		// Undoes up to three layers of percent-encoding. For example, "a%2520b" decodes to
		// "a%20b", then to "a b", and the loop stops after two passes because no '%' remains. Only
		// PathUtils.GetFileTitle's result plus the item's extension is then re-encoded and sent.
		while ((sURI.contains("%")) && (iTries < iMaxTries))
		{
			sURI = URLDecoder.decode( sURI );
			iTries++;
		}
		fileAPI.put("uri", URLEncoder.encode( PathUtils.GetFileTitle( sURI ) + "." + ciItem.getExtension() ));
					
		fileAPI.put("filesize", ciItem.getFileSize());
		if (sAlbum.length() > 0){
			fileAPI.put("album", URLEncoder.encode( sAlbum ));
		}
		if (sArtist.length() > 0){
			fileAPI.put("artist", URLEncoder.encode( sArtist ));
		}
		return fileAPI.toString();
		
	}
	
	/**
	 * Re-parses the message the second constructor kept in pcInfo into a fresh WifiAPIString;
	 * returns null if it cannot be parsed.
	 */
	public WifiAPIString asWifiAPIString() 
	{
		WifiAPIString jsonObj = null;

		try
		{
			jsonObj= new WifiAPIString(new JSONObject(pcInfo));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}catch( Exception e )
		{
			e.printStackTrace();
		}
  
		return jsonObj;
	}

	/**
	 * Lazily assigns a time-based cid if none is set, so later messages from this object share
	 * that id.
	 */
	public String getCID() {
		if( cid == null ){
			Log.d("Jalrorio", "WifiAPI:getCID cid is null");
			cid = String.valueOf( System.currentTimeMillis() );
		}
		return cid;
	}
}
