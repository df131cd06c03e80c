/*
 * Talks to a remote media storage service by writing raw HTTP/1.0 requests onto plain or TLS
 * sockets, and uses HttpURLConnection for one multipart upload. It signs a user in, lists and
 * creates repositories, uploads content chunks, registers files, creates playlists, fetches media
 * streams and bitmaps, and renews the session cookie. The shared instance from GetInstance holds
 * the session token, user id and cookie time that the requests read. LoginToVault must run first:
 * it fills the user id and session token, then requests a long-lived context token, which
 * GetShortLivedToken later combines with the server timestamp when RenewCookie refreshes the
 * session. Responses come back as raw text whose header and body are separated by a blank line;
 * callers split them on "\n\n" and parse the body as XML with DOM.
 */
package com.jalrorio.providers;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.Time;
import android.util.Log;

import com.norritix.core.Helper;
import com.norritix.core.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Session state lives in instance fields, so only callers holding the same instance (normally the
 * one from GetInstance) see a login's token and user id.
 */
public class VaultNetworkHelper {

	/**
	 * Created by GetInstance on first call and kept for as long as the class stays loaded.
	 */
	private static VaultNetworkHelper signetone = null;

	/**
	 * Cache of repository names. LoadListOfRepositories fills it once and CreateRepository adds to
	 * it; once it holds any name, the server is not asked for the list again.
	 */
	ArrayList<String> m_aRepositories = new ArrayList<String>();
	
	/**
	 * Value sent as the NWB cookie. It stays empty until login. Most requests add the Cookie
	 * header only when it is non-empty, but UploadChunk and CreateFile always send it.
	 */
	protected String  m_sSessionToken = "";
	
	/**
	 * Non-null while a background renewal task runs. RenewCookie does nothing while it is set, and
	 * the task clears it when it finishes.
	 */
	protected GetShortLivedTokenTask m_tokenTask = null;
	
	// Client Specific Data
	public String m_sLongLifeToken = "";
	/**
	 * Random decimal string sent when the long-lived token is created and later used as the HMAC
	 * key for short-lived tokens; GetShortLivedToken returns null while it is empty.
	 */
	public String m_sClientContextValue = "";
	
	/**
	 * Time of the last login or token renewal; RenewCookie measures the session's age from it and
	 * also locks on it while reading it.
	 */
	public Time m_dtCookie = null;
	
	/**
	 * User id taken from the login response; every user-scoped URL embeds it, so it must be set
	 * before repository, upload, playlist or token calls.
	 */
	public String m_sUID = "";
	
	/**
	 * Read only by the constructor to choose between the two host pairs; field initializers run
	 * before the constructor body, so the constructor sees the true value.
	 */
	private boolean m_bProductionServer = true;
	
	/**
	 * Set true only when login yields a non-empty session token; nothing in this class sets it
	 * back to false.
	 */
	boolean m_bLoggedIn = false;    
	
	public String m_sUsername = "";
	public String m_sPassword = "";
	
    public AlertDialog m_dLogin = null;
    
    /**
     * Result of the last LoginToVault attempt: -1 for no response or no body, the error element's
     * code attribute when the server sends one, and 10 both as the starting value and when that
     * attribute is not a number.
     */
    public int lastError = 10;
    
    /**
     * Complete header lines, CRLF included, written verbatim into each hand-built request and into
     * the multipart part written by CreateFile.
     */
    private final String m_csPlatformHeader = "X-Client-Platform: HANDSET\r\n";
	private final String m_csIdHeader = "X-Client-Identifier: YOUR_CLIENT_IDENTIFIER\r\n";
    
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static VaultNetworkHelper GetInstance()
	{
		if( signetone == null )
			signetone = new VaultNetworkHelper();
		return signetone;
	}
	
	
	
    /**
     * Milliseconds a main-thread caller waits for a worker thread. Polling in 100 ms steps gives
     * at most 100 checks; after that the caller gets an empty result while the worker may still be
     * running.
     */
    static final int HTTP_TIME_LIMIT = 10000; // 10 seconds HTTP timeout
	
    /**
     * Age in milliseconds (900000) below which RenewCookie leaves the session token alone.
     */
    public static final long TIME_INTERVAL = 15 * 60 * 1000; // 15 min
    /**
     * Age (1800000 ms) at or beyond which a main-thread RenewCookie blocks for the new token
     * instead of renewing in the background.
     */
    public static final long LONG_TIME_INTERVAL = 30 * 60 * 1000; // 30 min
    
	/**
	 * Base URL for the auth, timestamp, token and playlist endpoints.
	 */
	public String m_sExtURL;
	/**
	 * Base URL for the repository, content and file endpoints.
	 */
	public String m_sURL;
	/** The share service the vault's items are sent through (NodeVault.shareItem). */
	public String m_sShareURL = "https://share.example/sng";
	/** The streaming service: a stored item's alternate (token, format) below it (NodeVault.QueryStreamingUri). */
	public String m_sStreamingURL = "http://streaming.example/media/alternate/";
	/** The carrier's login check (checkLogin) before the vault sign-in. */
	public String m_sLoginURL = "https://login.carrier-auth.example/AuthenticationWeb/loginServlet";
	
	/**
	 * Only fills the two base URLs; no network traffic happens until a method is called.
	 */
	public VaultNetworkHelper()
	{
		if( m_bProductionServer )
		{
			m_sExtURL = "https://api.media-vault.example/dv/ext"; 
			m_sURL = "https://api.media-vault.example/dv/api";
		}
		else
		{
			m_sExtURL = "http://internal-api.media-vault.example/dv/ext";
			m_sURL = "http://internal-api.media-vault.example/dv/api";
		}
	}
	
	
	/*
	* Login & Create Repository
	*/
	public boolean LoginToVault( String sUsername, String sPassword )
	{
		// Both values are form-encoded as UTF-8, so a '&' or '=' inside a password cannot split
		// the form body into extra fields.
		String sLoginBody = "username=" + formEncode(sUsername) + "&password=" + formEncode(sPassword);
		// HTTPPost labels this body as form data because it is non-empty and does not start with
		// "<?xml".
		String sResult = HTTPPost(m_sExtURL+"/auth/user", sLoginBody );
		
		// An empty result covers a failed request, a main-thread timeout and an empty reply alike.
		if( sResult.length() == 0 )
		{
			lastError = -1;
			return false;
		}
		
		// Split Header and body
		String [] sMessage = sResult.split("\n\n");
		// The read loops rejoin response lines with "\n", so the blank line after the headers
		// becomes "\n\n". Fewer than two parts means there is no body. Only the second part is
		// parsed, so a body that contains its own blank line is cut off there.
		if( sMessage.length < 2 )
		{
			lastError = -1;
			return false;
		}
		String sBody = sMessage[1];
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			
			// An error element anywhere in the document counts as failure, and only the first
			// one's code is kept.
			NodeList errorList = root.getElementsByTagName("error");
			if( errorList.getLength() > 0 )
			{
				Node error = errorList.item(0);
				Element errorElement = (Element) error;
				String sCode = errorElement.getAttribute("code");
				try
				{
					// For example, code="7" sets lastError to 7.
					lastError = Integer.parseInt(sCode);
				}
				catch (Exception ex )
				{
					lastError = 10;
				}
				return false;
			}
			
			// If the token or userUid element is missing, item(0) returns null and the next call
			// throws; the outer catch then returns false, leaving the session token unchanged.
			NodeList tokenList = root.getElementsByTagName("token");
			Node token = tokenList.item(0);
			
			Node uid = root.getElementsByTagName("userUid").item(0);
			m_sUID = uid.getTextContent();
			
			
			// This token becomes the NWB cookie on later requests.
			m_sSessionToken = token.getTextContent(); 
			// Created once and then reused, because RenewCookie synchronizes on this object.
			if( m_dtCookie == null )
				m_dtCookie = new Time();
			// Marks the start of the session, so RenewCookie measures the cookie's age from this
			// moment.
			m_dtCookie.setToNow();
			
			if(m_sSessionToken.length() > 0 )
				m_bLoggedIn = true;
						
			// Called only after m_sUID and the session token are set, because its URL and cookie
			// need them; its result does not change what this method returns.
			CreateLongLifeToken();
			
			return m_bLoggedIn;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
    // Thread is created if it is called from GUI thread
    // Won't create the thread if you call it from non-GUI threads.
    public String HTTPGet( final String sURL )
    {
    	String m_sHttpResult="";
    	// On the main thread the request runs on a new thread so network I/O stays off the UI
    	// thread, but the caller still blocks while it polls.
    	if (Helper.isMainThread())
    	{
            // Null means the worker has not finished. doHTTPGet returns "" rather than null on
            // failure, so a failed request also ends the wait.
            final AtomicReference<String> aResult = new AtomicReference<String>();

            Thread t = new Thread( new Runnable() {

                    @Override
                    public void run() {
                            aResult.set( doHTTPGet( sURL ) );
                    }
            });

            t.start();

            int iWaitingTime = 0;
            // Ends at the first result or once HTTP_TIME_LIMIT is reached; for example, a reply
            // that arrives after 2.35 s is seen at the 2.4 s check.
            while( aResult.get() == null && iWaitingTime < HTTP_TIME_LIMIT )
            {
                    Helper.sleepThread(100);
                    iWaitingTime += 100;
            }

            // A timed-out request reads as "", the same as a failed one, so callers cannot tell
            // the two apart.
            m_sHttpResult = aResult.get() != null ? aResult.get() : "";
    	}
    	else
    	{
    		m_sHttpResult = doHTTPGet(sURL);
    	}
    	return m_sHttpResult;
    }
	
	/**
	 * Sends one GET and returns the whole response (status line, headers, blank line, body), each
	 * line ended by "\n". On an exception it returns whatever was read before it, which is "" if
	 * nothing was read.
	 */
	public String doHTTPGet( String sURL )
	{
		String sRet = "";
		Socket sock = null;
		try
		{
			URL aURL = new URL(sURL);
			String sProtocol = aURL.getProtocol();
			String hostname = aURL.getHost();
			// The default port comes from the scheme: 80 for http and 443 for https. Any other
			// scheme keeps 80 unless the URL names a port.
			int port = 80;
			if ( sProtocol.compareToIgnoreCase("http")== 0)
			{
				port = 80;
			}
			else if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				port = 443;
			}
			// a port the address names is the one to use
			if ( aURL.getPort() != -1 )
				port = aURL.getPort();

			InetAddress addr = InetAddress.getByName(hostname);
			// The TCP connection is opened first and then wrapped in TLS for https; the final true
			// lets closing the TLS socket also close the plain one.
			sock = new Socket(addr, port);
			if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				sock = factory.createSocket(sock, hostname, port, true);
			}

			// A 30 s read timeout; a stalled server makes readLine throw, and readLineFromSocket
			// then retries.
			sock.setSoTimeout(30*1000); // 30 secs

			String sQuery = aURL.getQuery();

			// Send HTTP GET request
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));

			if( sQuery == null )
				wr.write("GET " + aURL.getPath() + " HTTP/1.0\r\n");
			else
				wr.write("GET " + aURL.getPath() + "?" + sQuery + " HTTP/1.0\r\n");
			wr.write( "Host: " + aURL.getHost() + "\r\n" );
			wr.write( "Accept: application/vnd.bridato.dv-1.0+xml\r\n" );
			wr.write( m_csPlatformHeader );
			wr.write( m_csIdHeader );
			// This cookie line has no CRLF of its own; the "\r\n\r\n" written next ends it and
			// then ends the header block.
			if( m_sSessionToken.length() > 0 )
				wr.write("Cookie: $Version=0; NWB=" + m_sSessionToken + "; Path=/");		
			wr.write("\r\n\r\n");
			wr.flush();

			// Receive response
			BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			// HTTP/1.0 makes the server close the connection after its reply, so a null line marks
			// the end of the response.
			for(;;) 
			{
				String sLine = readLineFromSocket(rd);
				if ( sLine == null) break;

				// readLine drops the CRLF endings and "\n" replaces them, which is what turns the
				// header/body gap into the "\n\n" that callers split on.
				sRet += sLine + "\n";
			}	
			// The socket is closed here and again in the finally block; closing an already closed
			// socket has no effect.
			sock.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSocket(sock);
		}
		return sRet;
	}
	
	/**
	 * A null socket means the connection was never made; close errors are ignored.
	 */
	private static void closeSocket( Socket sock )
	{
		if( sock == null )
			return;
		try { sock.close(); } catch (IOException e) {}
	}
	
	/**
	 * Java platforms must support UTF-8, so the fallback that returns the input unchanged is not
	 * reached in practice.
	 */
	private static String formEncode( String s )
	{
		try { return URLEncoder.encode(s, "UTF-8"); }
		catch (UnsupportedEncodingException e) { return s; }
	}
	
	// Reads one line, retrying up to 5 times on read errors
	private String readLineFromSocket( BufferedReader rd )
	{
		// The loop continues while sLine is null. A line read on any try returns at once. At end
		// of stream readLine returns null each time, so it is called five times before null comes
		// back. Five IOExceptions in a row also return null, which callers treat as the end of the
		// response.
		String sLine = null;	
		for(int i = 0; (i < 5/*MAX_RETRY*/) && (sLine == null); ++i) 
		{
			try 
			{
				sLine = rd.readLine();
			} 
			catch (IOException ie) 
			{
				Log.d("Jalrorio", "Vault:HTTPGet Read exception, attempt " + String.valueOf(i ) );
				ie.printStackTrace();
			}
		}
		return sLine;
	}
	
	//
	// Runs HTTPDelete on a separate thread and waits up to HTTP_TIME_LIMIT ms
	//
	public String HTTPDeleteInThread( final String sURL )
    {
            // Unlike HTTPGet, this always uses a worker thread, whatever thread the caller is on.
            final AtomicReference<String> aResult = new AtomicReference<String>();

            Thread t = new Thread( new Runnable() {

                    @Override
                    public void run() {
                            aResult.set( HTTPDelete( sURL ) );
                    }
            });

            t.start();

            int iWaitingTime = 0;
            while( aResult.get() == null && iWaitingTime < HTTP_TIME_LIMIT )
            {
                    Helper.sleepThread(100);
                    iWaitingTime += 100;
            }

            // A timeout and a failure both give "".
            return aResult.get() != null ? aResult.get() : "";
    } 
    
    /**
     * Follows the same steps as doHTTPGet but sends DELETE; it returns the raw response text, or
     * "" if nothing was read.
     */
    public String HTTPDelete( String sURL )
	{
		String sRet = "";
		Socket sock = null;
		try
		{
			URL aURL = new URL(sURL);
			String sProtocol = aURL.getProtocol();
			String hostname = aURL.getHost();
			int port = 80;
			if ( sProtocol.compareToIgnoreCase("http")== 0)
			{
				port = 80;
			}
			else if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				port = 443;
			}
			// a port the address names is the one to use
			if ( aURL.getPort() != -1 )
				port = aURL.getPort();

			InetAddress addr = InetAddress.getByName(hostname);
			sock = new Socket(addr, port);
			if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				sock = factory.createSocket(sock, hostname, port, true);
			}

			String sQuery = aURL.getQuery();

			// Send HTTP DELETE request
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));

			if( sQuery == null )
				wr.write("DELETE " + aURL.getPath() + " HTTP/1.0\r\n");
			else
				wr.write("DELETE " + aURL.getPath() + "?" + sQuery + " HTTP/1.0\r\n");
			wr.write( "Host: " + aURL.getHost() + "\r\n" );
			wr.write( "Accept: application/vnd.bridato.dv-1.0+xml\r\n" );
			wr.write( m_csPlatformHeader );
			wr.write( m_csIdHeader );
			// The same unterminated cookie line as in doHTTPGet, ended by the next write.
			if( m_sSessionToken.length() > 0 )
				wr.write("Cookie: $Version=0; NWB=" + m_sSessionToken + "; Path=/");		
			wr.write("\r\n\r\n");
			wr.flush();

			// Receive response
			BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			for(;;) 
			{
				String sLine = readLineFromSocket(rd);
				if ( sLine == null) break;

				sRet += sLine + "\n";

			}	
			sock.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSocket(sock);
		}
		return sRet;
	}
	
	
	/**
	 * Fetches the repository names at most once per instance. While the cache is non-empty it
	 * returns true without a request, so only names added by CreateRepository appear later.
	 */
	private Boolean LoadListOfRepositories( )
	{
		if( m_aRepositories.size() > 0 )
			return true;
		
		// Depends on m_sUID from a successful login.
		String sResult = HTTPGet( m_sURL+"/user/" + m_sUID + "/repository" );

		// Check if HTTP communication failed
		if( sResult == null || sResult.length() == 0 )
		{
			Log.e("Jalrorio", "Vault: LoadListOfRepositories failed" );
			return false;
		}

		String [] sMessage = sResult.split("\n\n");
		if( sMessage.length < 2 )
		{
			Log.e("Jalrorio", "Vault: LoadListOfRepositories failed. Result " + sResult );
			return false;
		}


		String sBody = sMessage[1];
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			NodeList repositoryList = root.getElementsByTagName("repository");
			
			for( int i = 0; i < repositoryList.getLength(); i++ )
			{
				Node repository = repositoryList.item(i);
				String sName = repository.getNodeName();
				if( sName.compareTo("repository") == 0 )
				{
					// Takes each direct child of a repository element that is named name; name
					// elements nested deeper are not collected.
					NodeList children = repository.getChildNodes();
					for( int j = 0; j < children.getLength(); j++ )
					{
						Node child = children.item(j);
						String sChildName = child.getNodeName();
						if( sChildName.compareTo("name") == 0 )
						{
							m_aRepositories.add(child.getTextContent());
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Names added before a parse error stay in the cache, so the next call finds a
			// non-empty list and returns true.
			e.printStackTrace();
			return false;
		}			
		return true;
	}
	
	/**
	 * Matching ignores case, so "Photos" matches "photos". False means either that the name was
	 * not found or that the list could not be loaded.
	 */
	public boolean RepositoryExists( String sRepository )
	{
		if( LoadListOfRepositories() == false )
			return false;
		
		for( int i = 0; i < m_aRepositories.size(); i++ )
		{
			if( m_aRepositories.get(i).compareToIgnoreCase(sRepository) == 0 )
				return true;
		}
		return false;
	}
	
	public boolean CreateRepository( String sRepositoryName )
	{
		// An existing name, ignoring case, returns true without any request.
		if( RepositoryExists( sRepositoryName ) )
		{
			return true;
		}

		// The name is appended exactly as given, so it must already be valid in a query string.
		String sUrl = m_sURL + "/user/" + m_sUID + "/repository?name=" + sRepositoryName;

		// Do Http communication
		String sResult = HTTPPost( sUrl,  "" );
		if( sResult.length() == 0 )
			return false;

		// Analyze the result
		String [] sMessage = sResult.split("\n\n");
		if( sMessage.length < 2 )
			return false;
		String sBody = sMessage[1];

		// Check the response for the repository name
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			// Success is judged only by a name element appearing in the body; the status line is
			// not checked.
			NodeList tokenList = root.getElementsByTagName("name");
			if( tokenList.getLength() == 0 )
				return false;

		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}

		// Cached with the caller's spelling, so later RepositoryExists calls succeed without a
		// request.
		m_aRepositories.add(sRepositoryName);
		return true;
	}
	
	//
	// Upload to Vault
	//

	public String UploadChunk( byte[] buffer, String mimeType )
	{
		String sRet = "";
		Socket sock = null;
		try
		{
			// The digest is 64 lowercase hex characters.
			String signture = sha256buffer(buffer);

			String sURL = m_sURL +"/user/" + m_sUID + "/content?checksum=" + signture 
					+ "&size=" + Integer.toString(buffer.length);

			URL aURL = new URL(sURL);
			String sProtocol = aURL.getProtocol();
			String hostname = aURL.getHost();
			int port = 80;
			if ( sProtocol.compareToIgnoreCase("http")== 0)
			{
				port = 80;
			}
			else if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				port = 443;
			}
			// a port the address names is the one to use
			if ( aURL.getPort() != -1 )
				port = aURL.getPort();

			InetAddress addr = InetAddress.getByName(hostname);
			sock = new Socket(addr, port);
			if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				sock = factory.createSocket(sock, hostname, port, true);
			}

			sock.setSoTimeout(30*1000); // 30 secs

			// Insert the actual data
			OutputStream os = sock.getOutputStream();
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// getQuery cannot be null here, because the URL built above always has a query.
			String headers = "POST " + aURL.getPath() + "?" + aURL.getQuery() + " HTTP/1.0\r\n"; // HTTP 1.0 don't support chunk       
			headers += "Host: " + aURL.getHost() + "\r\n"; 
			// Unlike the other raw requests, this sends the cookie even when the token is empty.
			headers += "Cookie: $Version=0; NWB=" + m_sSessionToken + "; Path=/\r\n";
			// The length is the raw byte count, because the buffer goes onto the socket unencoded
			// right after the headers.
			headers += "Content-Length: " + Long.toString(buffer.length) + "\r\n";
			headers += "Accept: application/vnd.bridato.dv-1.0+xml\r\n";
			headers += m_csPlatformHeader;
			headers += m_csIdHeader;
			headers += "Content-Type: " + mimeType + "\r\n\r\n";
			// Headers and data are written straight to the socket's byte stream, so no character
			// encoder touches the binary chunk.
			os.write(headers.getBytes());
			os.write(buffer);
			os.flush();

			// Receive response
			BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			for(;;) 
			{
				String sLine = readLineFromSocket(rd);
				if ( sLine == null) break;

				sRet += sLine + "\n";
			}	

			// If a 200 or 201 reply has no blank line, response[1] throws, and the generic catch
			// returns "".
			String[] response = sRet.split("\n\n");
			String sHeader = response[0];

			// Only HTTP/1.1 status lines count: "HTTP/1.1 201 Created" passes, but "HTTP/1.0 200
			// OK" does not.
			if ( sHeader.contains("HTTP/1.1 200 OK") || sHeader.contains("HTTP/1.1 201 Created")) 
			{ 
				sock.close();
				return response[1];	
			}
			else
			{
				Log.d("Vault Network", "Server error response header: " + sHeader );
				return "";
			}		
		}
		catch (SocketTimeoutException e) 
		{
			Log.d("VaultNetwork", "Socket timeout" );
		} 
		catch (Exception e) 
		{
			Log.d("VaultNetwork", e.getMessage() );
		}
		finally
		{
			closeSocket(sock);
		}
		return "";
		
	}
	
	/**
	 * Returns 64 lowercase hex characters for the 32-byte digest, or "" if SHA-256 is not
	 * available.
	 */
	public String sha256buffer(byte[] buffer) 
	{
		String s="";
		try 
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			byte[] input = digest.digest(buffer);
			s = getHexString(input);
		} 
		catch (NoSuchAlgorithmException e) {}
		return s;
	}
	
	/**
	 * Posts a playlistDefinition XML naming the playlist and its media type. Returns the full raw
	 * response, headers included, on 200 or 201, and "" otherwise.
	 */
	public String createPlaylist( String sName, ContentItem.ContentType type )
	{
		String sType = "";
		
		// Any other content type leaves the type element empty.
		if( type == ContentItem.ContentType.Music )
			sType = "music";
		else if( type == ContentItem.ContentType.Photo )
			sType = "image";
		else if ( type == ContentItem.ContentType.Video )
			sType = "video";
		
		String sURL = m_sExtURL +"/user/" + m_sUID + "/playlist";
		
		// The name is escaped, so "Rock & Roll" is sent as "Rock &amp; Roll".
		String csAlbum = encodeForXml( sName );
		
		// Starting with "<?xml" makes HTTPPost label the body with the service's XML content type.
		String sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> ";
		sXml += "<playlistDefinition xmlns=\"http://playlist.dv.bridato.com/ns/1.0\" ";
		sXml += "xmlns:a=\"http://alternate.bridato.com/ns/1.0\" ";
		sXml += "xmlns:dv=\"http://dv.bridato.com/ns/1.0\" ";
		sXml += "xmlns:dvi=\"http://internal.dv.bridato.com/ns/1.0\" xmlns:ext=\"http://dv.webextensions.bridato.com/ns/1.0\">";
		sXml += "<name>" + csAlbum + "</name>";
		sXml += "<type>" + sType + "</type>";
		sXml += "</playlistDefinition>\n";
		
		String sResult = HTTPPost(sURL, sXml);
		
		// Parse Result
		if ( !sResult.contains("HTTP/1.1 200 OK") && !sResult.contains("HTTP/1.1 201 Created")) 
		{ 
			sResult = "";
		}

		return sResult;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first. For example, byte 0xA5 is
	 * -91 as a signed byte; & 0xFF gives 165, 165 >>> 4 = 10 gives 'a', and 165 & 0xF = 5 gives
	 * '5', so the result is "a5".
	 */
	public static String getHexString(byte[] raw) 
	{
	   byte[] HEX_CHAR_TABLE =  {
			(byte)'0', (byte)'1', (byte)'2', (byte) '3',
			(byte)'4', (byte)'5', (byte)'6', (byte) '7',
			(byte)'8', (byte)'9', (byte)'a', (byte) 'b',
			(byte)'c', (byte)'d', (byte)'e', (byte) 'f'
		};
	   byte[] hex = new byte[2 * raw.length];
	   int index = 0;

	   for (byte b : raw) 
	   {
	      // The mask removes sign extension, so both table indexes stay within 0 to 15.
	      int v = b & 0xFF;
	      hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	      hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	   }

	   String s = "";
	   try{
		   // ASCII is a required charset, and the table holds only ASCII digits and letters.
		   s = new String(hex, "ASCII");
	   }
	   catch (UnsupportedEncodingException e) {}
	   
	   return s;
	}
	
	private String ConvertPathToVaultFormat( String sLocalPath, String sRepository )
	{
		String sWebPath = "";
		if( sWebPath.length() > 0 )
		{
			String sRepStr = sLocalPath.substring(0, sWebPath.length());
			if( sRepStr.compareToIgnoreCase(sWebPath) == 0 )
			{
				sWebPath = "";
			}
		}
		
		if( sLocalPath.startsWith("file://") )
			sLocalPath = sLocalPath.substring("file://".length());
		
		for( int i =0; i < sLocalPath.length(); i++ )
		{
			switch( sLocalPath.charAt(i) )
			{
			case '\\':
				sWebPath += "/";
				break;
			case ':':
				//do nothing
				break;
			default:
				sWebPath += sLocalPath.charAt(i);
				break;
			}
		}
		return sWebPath;
	}
	
	/**
	 * Non-async nodes map their decoded URI through ConvertPathToVaultFormat. Async nodes use "/"
	 * + node name + "/" + file name instead.
	 */
	public String GetVaultPath( ContentItem item, String sRepository )
	{
		String sURL = item.getDecodedUri();
		String sWebPath;
		if( item.getNode().isAsync() == false )
			sWebPath = ConvertPathToVaultFormat( sURL, sRepository );
		else 
		{
			sWebPath = "/" + item.getNode().getNodeNameString() + "/" + PathUtils.GetFilename(sURL);
		}
		return sWebPath;
	}
	
    // Convert text to XML format
    String encodeForXml(String sSrc) 
    {
	    // Escapes the five XML special characters. Characters below 32 or above 127 are written as
	    // hex character references: a tab becomes "&#x9;" and 'é' (233) becomes "&#xe9;".
	    // Character 127 itself passes through unchanged.
	    String sRet = "";
            for (int i = 0; i < sSrc.length(); ++i ) 
            {
                char c = sSrc.charAt(i);

                switch (c) 
                {
                case '&':
                    sRet += "&amp;";
                    break;
                case '<':
                    sRet += "&lt;";
                    break;
                case '>':
                    sRet += "&gt;";
                    break;
                case '"':
                    sRet += "&quot;";
                    break;
                case '\'':
                    sRet += "&apos;";
                    break;
                default:
                    if ( (c < 32) || (c > 127))
                    {
                        int nChar = c;
                        sRet += String.format("&#x%x;", nChar);
                    }
                    else
                    {
                    	sRet += c;
                    }
                }
            }
              
            return sRet;
    }
    
	/**
	 * The cookie value without the Path attribute, for callers that build their own Cookie header.
	 */
	public String GetCookie()
	{
		return "$Version=0; NWB=" + m_sSessionToken;
	}
	
	/**
	 * Status code from the last CreateFile call; it is 200 until one runs.
	 */
	public int getServerResposeCode() 
	{
		return serverResponseCode;
	}
	
	public String getServerResponseMsg() 
	{
		return serverResponseMessage;
	}
	
    /**
     * Written only by CreateFile, just before its response is read.
     */
    private int serverResponseCode = 200;
    private String serverResponseMessage = new String("");
	/**
	 * Registers an uploaded file. It builds a files XML with the name, parent path, size, checksum
	 * and comma-joined content tokens, posts it as a single multipart part through
	 * HttpURLConnection, and returns the response lines joined with no separator, or "" on any
	 * exception.
	 */
	public String CreateFile( ArrayList<String> listOfContentTokens,
								ContentItem originalItem,
								String sWebPath,
								String sRepository,
								MessageDigest digest
					)
	{
		// Splits at the last '/': "/Music/a.mp3" gives the name "a.mp3" and the parent "/Music". A
		// path with no '/' makes substring(0, -1) throw, and this happens before the try block.
		String sFileName = sWebPath.substring(sWebPath.lastIndexOf('/') + 1 );
    	String sParentDir = sWebPath.substring(0, sWebPath.lastIndexOf('/') );
    	
    	// Get digest info
        String sDigest = getHexString( digest.digest() );
		
		String strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        strXml += "<files xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
        strXml += " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";
        strXml += " xmlns=\"http://dv.bridato.com/ns/1.0\">";
        strXml += "<file>";
        strXml += "<name>" + encodeForXml(sFileName) +"</name>";
        strXml += "<parentPath>" + encodeForXml(sParentDir) +"</parentPath>";
        strXml += "<size>" + Long.toString( originalItem.getFileSize() ) +"</size>";
        strXml += "<checksum>"+ sDigest +"</checksum>";
        // Tokens are joined in list order, so the list must follow the order of the chunks.
        strXml += "<contentToken>"+ join(listOfContentTokens,",") +"</contentToken>";
        strXml += "</file>";
        strXml += "</files>";
		
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with "--" plus this value, and the closing line adds a trailing "--".
        String boundary =  "--DATA--BOUNDARY--";
        
        String sResponse = "";

		HttpURLConnection connection = null;
		try
        {
        	String sURL = m_sURL +"/user/" + m_sUID + "/repository/"  + sRepository + "/file";
        	connection = (HttpURLConnection)(new URL(sURL).openConnection());
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
             
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
            connection.setRequestProperty("Cookie", "$Version=0; NWB=" + m_sSessionToken );
            connection.setRequestProperty("Accept", "application/vnd.bridato.dv-1.0+xml" );
            
            DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream( ) );
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            
            outputStream.writeBytes("Content-Disposition: form-data; name=\"files\" ; filename=\"files\"\r\n" );
            // These two lines are written among the part's headers, not as HTTP request headers.
            outputStream.writeBytes(m_csPlatformHeader);
            outputStream.writeBytes(m_csIdHeader);
            outputStream.writeBytes("Content-Type: application/vnd.bridato.dv-1.0+xml\r\n" );  
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(strXml );  
            outputStream.writeBytes(lineEnd);
            
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            
            // getResponseCode sends the request and blocks for the reply; the code and message are
            // kept for the two getters.
            serverResponseCode = connection.getResponseCode();
            serverResponseMessage = connection.getResponseMessage();
            
            // Receive response
            InputStream isResponse = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(isResponse);
			BufferedReader rd = new BufferedReader(isr);
			for(;;) 
			{
				String sLine = readLineFromSocket(rd);
				if ( sLine == null) break;
				sResponse += sLine;
			}	
			rd.close();
            
            outputStream.flush( );
            outputStream.close( );
			
        } 
        catch (Exception e)
        {
        	sResponse = "";
        }
        finally
        {
        	if( connection != null )
        		connection.disconnect();
        }
        return sResponse;
	}
	
	/**
	 * Puts the delimiter only between items: ["a","b","c"] with "," gives "a,b,c", and an empty
	 * list gives an empty result.
	 */
	public static String join(ArrayList<String> s, String delimiter) {
	    StringBuffer buffer = new StringBuffer();
	    Iterator<String> iter = s.iterator();
	    while (iter.hasNext())
	    {
	        buffer.append(iter.next());
	        if (iter.hasNext()) 
	        {
	            buffer.append(delimiter);
	        }
	    }
	    return buffer.toString();
	}
	
	public String HTTPPost(String sURL, String sBody )
	{
		// Posts with no extra header line.
		return HTTPPost( sURL, new String(""), sBody );
	}

    // Thread is created if it is called from GUI thread
    // Won't create the thread if you call it from non-GUI threads. 
	public String HTTPPost(final String sURL, final String sHeader, final String sBody )
    {
    	String m_sHttpResult = "";
    	if ( Helper.isMainThread() )
    	{
            final AtomicReference<String> aResult = new AtomicReference<String>();

            Thread t = new Thread( new Runnable() 
            {
                    @Override
                    public void run() 
                    {
                            aResult.set( doHTTPPost( sURL, sHeader, sBody ) );
                    }
            });

            t.start();

            int iWaitingTime = 0;
            while( aResult.get() == null && iWaitingTime < HTTP_TIME_LIMIT )
            {
                    Helper.sleepThread(100);
                    iWaitingTime += 100;
            }

            m_sHttpResult = aResult.get() != null ? aResult.get() : "";
    	}
    	else
    	{
    		m_sHttpResult = doHTTPPost(sURL, sHeader, sBody);
    	}
    	return m_sHttpResult;
    }
	
 // Do posting, can be finished in same thread, or separate thread
	private String doHTTPPost(String sURL, String sHeader, String sBody )
	{
		String sRet = "";
		Socket sock = null;
		try
		{
			URL aURL = new URL(sURL);
			String sProtocol = aURL.getProtocol();
			String hostname = aURL.getHost();
			int port = 80;
			if ( sProtocol.compareToIgnoreCase("http")== 0)
			{
				port = 80;
			}
			else if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				port = 443;
			}
			// a port the address names is the one to use
			if ( aURL.getPort() != -1 )
				port = aURL.getPort();

			InetAddress addr = InetAddress.getByName(hostname);
			sock = new Socket(addr, port);

			if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				sock = factory.createSocket(sock, hostname, port, true);
			}

			sock.setSoTimeout(30*1000); // 30 secs

			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));

			if( aURL.getQuery() == null )
				wr.write("POST " + aURL.getPath() + " HTTP/1.0\r\n"); // HTTP 1.0 don't support chunk
			else
				wr.write("POST " + aURL.getPath() + "?" + aURL.getQuery() + " HTTP/1.0\r\n"); // HTTP 1.0 don't support chunk       

			wr.write( "Host: " + aURL.getHost() + "\r\n" );
			wr.write( m_csPlatformHeader );
			wr.write( m_csIdHeader );
			// This cookie line carries its own CRLF because further headers follow it.
			if( m_sSessionToken.length() > 0 )
				wr.write("Cookie: $Version=0; NWB=" + m_sSessionToken + "; Path=/\r\n");	

			if( sHeader.length() > 0 )
				wr.write(sHeader + "\r\n");
			if ( sBody.startsWith("<?xml") )
				wr.write("Content-Type: application/vnd.bridato.dv-1.0+xml\r\n");
			else if( sBody.length() > 0 )
				wr.write("Content-Type: application/x-www-form-urlencoded; charset=utf-8\r\n"); // for login
			else
				wr.write("Content-Type: application/vnd.bridato.dv-1.0+xml\r\n");
			
			wr.write( "Accept: application/vnd.bridato.dv-1.0+xml\r\n" );
			// Counts UTF-8 bytes, not chars: "é" counts as 2 even though length() is 1.
			wr.write( "Content-Length: " + sBody.getBytes("UTF-8").length + "\r\n" );
			wr.write( "\r\n" );
			if( sBody.length() > 0 )
				wr.write( sBody + "\r\n" );
			wr.flush();

			// Receive response
			BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			for(;;) 
			{
				String sLine = readLineFromSocket(rd);
				if ( sLine == null) break;

				sRet += sLine + "\n";
			}	
			sock.close();
		}
		catch (SocketTimeoutException e) 
		{
			Log.d( "VaultNetwork", "Socket timeout" );
			System.gc();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if(e.getMessage()!=null)Log.d( "VaultNetwork", e.getMessage() );
			System.gc();
		}
		finally
		{
			closeSocket(sock);
		}
		return sRet;
	}
	
	/**
	 * Downloads the whole image into memory, reads its bounds, then decodes it with a power-of-two
	 * sample size. Returns null on any failure, including running out of memory.
	 */
	public Bitmap GetImageBitmap( String sUri, int width, int height )
	{
		InputStream input = null;
		try
		{
			final int BUFFER_IO_SIZE = 8000;
            
			input = GetMediaInputStream( sUri );
			
			if( input == null )
				return null;
			
			BufferedInputStream bis = new BufferedInputStream(input, BUFFER_IO_SIZE);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_IO_SIZE);
			copy(bis, bos);
			bos.flush();
			
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), o);
	        
	        // Calculate inSampleSize
	        int scale = 1;
	        if ( o.outHeight > height || o.outWidth > width ) 
	        {
	            // This works out to 2^round(log2(longest side / width)). For example, a 1600 px
	            // longest side with width 200 gives a ratio of 8, so log2 is 3 and scale is 8.
	            // Only width is used in the formula, and it is compared against the longer side.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(width / 
	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	        
	        input.close();
			
	        
	        // Decode bitmap with inSampleSize set
	        BitmapFactory.Options o2 = new BitmapFactory.Options();	        
	        // A sample size of 8 keeps every 8th pixel in each direction, so a 1600x1200 image
	        // decodes to 200x150.
	        o2.inSampleSize = scale;
	        
	        Bitmap bitmap = null;
	        try
	        {
	        	bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), o2);
	        }
	        catch( OutOfMemoryError e )
	        {
	            System.gc();
	        	bitmap = null;
	        }
			
			return bitmap;
		}
		catch( Exception ex )
		{
		}
		finally
		{
			if( input != null )
			{
				try { input.close(); } catch (IOException e) {}
			}
		}
		return null;
	}

    private void copy(InputStream bis, OutputStream baos) throws IOException 
    {
    	final int BUFFER_COPY_SIZE = 256;
    	byte [] buf = new byte[BUFFER_COPY_SIZE];
		int l;
		// Copies until read returns -1, writing only the l bytes that each read filled.
		while ((l = bis.read(buf)) >= 0)
		{
			baos.write(buf, 0, l);
		}
	}
	public InputStream GetMediaInputStream( final String sUri )
	{
		InputStream m_InputStream = null;
		if( Helper.isMainThread() )
    	{
            // The one-element array wrapper means a null stream still gives a non-null result, so
            // the wait loop ends when the worker fails too.
            final AtomicReference<InputStream[]> aResult = new AtomicReference<InputStream[]>();

            Thread t = new Thread( new Runnable() 
            {
                    @Override
                    public void run() 
                    {
                    		aResult.set( new InputStream[] { doGetMediaInputStream( sUri ) } );
                    }
            });

            t.start();

            int iWaitingTime = 0;
            while( aResult.get() == null && iWaitingTime < HTTP_TIME_LIMIT )
            {
                    Helper.sleepThread(100);
                    iWaitingTime += 100;
            }

            m_InputStream = aResult.get() != null ? aResult.get()[0] : null;
    	}
    	else
    	{
    		m_InputStream = doGetMediaInputStream( sUri );
    	}
		return m_InputStream;
	}

	/**
	 * Sends a GET and returns the socket's input stream positioned just after the header block, or
	 * null on any exception. The caller owns the stream, and closing it also closes the socket.
	 */
	private InputStream doGetMediaInputStream(String sUri) 
	{
		try
		{
			URL aURL = new URL(sUri);
			String sProtocol = aURL.getProtocol();
			String hostname = aURL.getHost();
			int port = 80;
			if ( sProtocol.compareToIgnoreCase("http")== 0)
			{
				port = 80;
			}
			else if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				port = 443;
			}
			// a port the address names is the one to use
			if ( aURL.getPort() != -1 )
				port = aURL.getPort();
			
			String sQuery = aURL.getQuery();

			InetAddress addr = InetAddress.getByName(hostname);
			Socket sock = new Socket(addr, port);
			if ( sProtocol.compareToIgnoreCase("https") == 0 )
			{
				SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
				sock = factory.createSocket(sock, hostname, port, true);
			}		
			sock.setSoTimeout(30*1000); // 30 secs

			// Send HTTP GET request
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
			
			if( sQuery == null )
				wr.write("GET " + aURL.getPath() + " HTTP/1.0\r\n");
			else
				wr.write("GET " + aURL.getPath() + "?" + sQuery + " HTTP/1.0\r\n");
			wr.write( "Host: " + aURL.getHost() + "\r\n" );
			wr.write( "Accept: application/vnd.bridato.dv-1.0+xml\r\n" );
			wr.write( m_csPlatformHeader );
			wr.write( m_csIdHeader );
			if( m_sSessionToken.length() > 0 )
				wr.write("Cookie: $Version=0; NWB=" + m_sSessionToken + "; Path=/");	    
			wr.write("\r\n\r\n");
			wr.flush();
			
			
			// Skip the response header, leaving the stream at the body
			InputStream inputStream = sock.getInputStream();
			// Reads one byte at a time so that no buffer consumes body bytes, and stops at the
			// first "\r\n\r\n" or at end of stream. The status is not checked, so an error reply's
			// body is returned as well.
			String sRespHeader="";
			int iByte;
			do
			{
				iByte = inputStream.read();
				if( iByte == -1 )
					break;
				sRespHeader += (char)iByte;						
			}while( sRespHeader.indexOf("\r\n\r\n")==-1);
			
			Log.v("log_tag", sRespHeader);
			return inputStream;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Posts a fresh random context value to the contextToken endpoint and stores the returned
	 * token in m_sLongLifeToken. Returns true only when the status is 200 or 201 and exactly one
	 * token element is parsed.
	 */
	public boolean CreateLongLifeToken()
	{
		boolean bResult = false;
		// Generate random context value
		Random rand = new SecureRandom();
		// 128 random bits written as a decimal number of up to 39 digits; digits need no form
		// encoding. The value is replaced before the request, so a failed call still changes the
		// HMAC key that GetShortLivedToken uses.
		m_sClientContextValue = new BigInteger(128, rand).toString();

		String sURL = m_sExtURL + "/auth/user/" + m_sUID + "/contextToken";

		// Perform http communication
		String sResult = HTTPPost(sURL, "clientContextValue=" + m_sClientContextValue ); 
		if( sResult.length() == 0 )
			return false;

		// Split Header and body
		String [] sMessage = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if ( !sHeader.contains("HTTP/1.1 200 OK") && !sHeader.contains("HTTP/1.1 201 Created"))
		{
			return false;
		}
		String sBody = sMessage[1];

		// A. Parse Token
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			// 1. Retrieve Body Content
			NodeList lstTokens = root.getElementsByTagName("token");
			if( lstTokens.getLength() != 1 )
				return false;
			Node nodeToken = lstTokens.item(0);
			m_sLongLifeToken = nodeToken.getTextContent();
			bResult = true;
		}
		catch (ParserConfigurationException e) {}
		catch (SAXException e) {} 
		catch (IOException e) {}

		return bResult;
	}
	
	/**
	 * Returns the text of the single serverTime element, or "" on any failure, including a status
	 * other than 200 or 201.
	 */
	private String GetTimeStamp()
	{
		String sURL = m_sExtURL + "/auth/timestamp";

		// HTTP communication
		String sResult = HTTPGet( sURL );

		// Check if HTTP communication failed
		if( sResult.length() == 0 )
		{
			Log.e("Jalrorio", "Vault: GetTimeStamp failed" );
			return "";
		}

		// For success, header must be 200 OK or 201 Created
		String [] sMessage = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if ( !sHeader.contains("HTTP/1.1 200 OK") && !sHeader.contains("HTTP/1.1 201 Created"))
		{
			return "";
		}

		// Retrieve body
		String sBody = sMessage[1];
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			// 1. Retrieve Body Content
			NodeList lstTmStamps = root.getElementsByTagName("serverTime");
			if( lstTmStamps.getLength() != 1 )
				return "";
			Node nodeTmStamp = lstTmStamps.item(0);
			return nodeTmStamp.getTextContent();
		} 
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		catch (SAXException e) { 
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * getShortLivedToken
	 * field description
	 * contextToken long-lived context token
	 * timestamp Server timestamp
	 * nonce random integer
	 * hmac Message authentication code
	 */
	protected String GetShortLivedToken()
	{
		// No client context value means no long-lived token has been created
		if( m_sClientContextValue.length() <= 0 )
			return null;
		
		Log.d("VaultNetwork", "GetShortLivedToken");

		// A. Get server timestamp
		String sTimestamp = Helper.PercentEncode( GetTimeStamp() );

		// B. Generate a random nonce
		Random rand = new Random();
		// The nonce is a decimal from 0 to 19, such as "7".
		String sNonce = String.valueOf(rand.nextInt(20));

		// C. Merge timestamp and nonce 
		String sAppended = sTimestamp+sNonce;

		// D. Generate hmac
		String sHMac = Helper.sha1HMacBin64( m_sClientContextValue, sAppended );

		// E. Make url safe
		sHMac = Helper.Bin64MakeURLSafe( sHMac );

		// 4. Construct URL string
		String sURL = m_sExtURL + "/auth/user/" + m_sUID + "/shortLivedToken";
		String sInBody = "contextToken="+m_sLongLifeToken
				+"&timestamp=" + sTimestamp
				+"&nonce=" + sNonce
				+ "&hmac=" + sHMac;

		// 5. Do HTTP POST
		String sResult = HTTPPost(sURL, sInBody);
		Log.d( "VaultNetwork", "GetShortLivedToken: result length = " + sResult.length() );

		// 5.A  Split sResult
		String [] sMessage = sResult.split("\n\n");
		String sHeader = sMessage[0];
		if ( !sHeader.contains("HTTP/1.1 200 OK") && !sHeader.contains("HTTP/1.1 201 Created"))
		{
			Log.d( "VaultNetwork", "GetShortLivedToken failed" );
			return null;
		}
		String sBody = sMessage[1];

		// 6. Parse Token
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		String sToken = null;
		try 
		{
			InputStream is = new ByteArrayInputStream(sBody.getBytes("UTF-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			// 1. Retrieve Body Content
			NodeList lstTokens = root.getElementsByTagName("token");
			if( lstTokens.getLength() != 1 )
				return null;
			Node nodeToken = lstTokens.item(0);
			sToken = nodeToken.getTextContent();
		} 
		catch (ParserConfigurationException parseEx)
		{
			Log.d( "VaultNetwork", "GetShortLivedToken failed with ParserConfigurationException" );
			parseEx.printStackTrace();
			return null;
		}
		catch (SAXException saxEx) 
		{
			Log.d( "VaultNetwork", "GetShortLivedToken failed with SAXException" );
			saxEx.printStackTrace();
			return null;
		} 
		catch (IOException ioEx) 
		{
			Log.d( "VaultNetwork", "GetShortLivedToken failed with IOException" );
			ioEx.printStackTrace();
			return null;
		}
		Log.d("VaultNetwork", "GetShortLivedToken succeeded");

		return sToken;
	}
	
	
	/**
	 * Renews the session cookie once it is at least 15 minutes old and no background task is
	 * running. Returns true when a new token was stored, or when a background task was started, in
	 * which case the token has not arrived yet.
	 */
	public boolean RenewCookie()
	{
        boolean bResult = false;
		if( m_tokenTask == null)
		{
            long lInterval = 0;
        	// With no cookie time, lInterval stays 0: the age check is skipped, and on the main
        	// thread the background branch is taken.
        	if (m_dtCookie != null)
        	{
				Time dtCurrent = new Time();
				dtCurrent.setToNow();
	            synchronized (m_dtCookie)
				{
	            	// For example, 20 minutes gives 1200000 ms, which is at least 900000, so the
	            	// token is renewed; it is under 1800000, so a main-thread caller does not
	            	// block.
	            	lInterval = dtCurrent.toMillis(true) - m_dtCookie.toMillis(true);
	                if( lInterval < TIME_INTERVAL )
	                	return bResult;
				}
        	}
			if (Helper.isMainThread())
			{
				if( lInterval < LONG_TIME_INTERVAL )
                {
					Log.d("VaultNetwork", "We are in GUI Thread. Get token in separate thread" );
					new GetShortLivedTokenTask(this).execute();
					bResult = true;
                }
                else
                {
                    final AtomicReference<String> aResult = new AtomicReference<String>();

                    Thread t = new Thread( new Runnable() 
                    {
                            @Override
                            public void run() 
                            {
                            	String sToken = GetShortLivedToken();
                            	// "" stands for failure so that the wait loop ends in that case
                            	// too.
                            	aResult.set( sToken != null ? sToken : "" );
                            }
                    });

                    t.start();

                    // Wait for the new short-lived token before returning
                    int iWaitingTime = 0;
                    while( aResult.get() == null && iWaitingTime < HTTP_TIME_LIMIT )
                    {
                            Log.d("Jalrorio", "More than half hour, wait to renew token");
                            Helper.sleepThread(100);
                            iWaitingTime += 100;
                    }
                    String sToken = aResult.get();
                    if( null != sToken && sToken.length() > 0 )
                    {
                    	// Locks on the helper, the same lock the task's onPostExecute takes before
                    	// it writes the token.
                    	synchronized (this) 
                    	{
                    		m_sSessionToken = sToken;
                        	m_dtCookie.setToNow();
                        	bResult = true;
						}
                    }
                    
                }
			}
            else
			{
				Log.d("VaultNetwork", "We are not in GUI Thread. Get token in same thread");
				String sToken = GetShortLivedToken();
                if( null != sToken && sToken.length() > 0 )
                {
	             	synchronized (this) 
		            {
	                	m_sSessionToken = sToken;
		            	m_dtCookie.setToNow();
		            	bResult = true;
					}
                }
			}
		}
		return bResult;
	}
	
    // return true if logon is succeeded 
	boolean checkLogin( String sLogin, String sPassword )
	{
		// m_sLoginURL becomes part of the format string, so it must contain no '%'. The encoded
		// values enter through %s, so their own '%' escapes are kept.
		String sUrl = String.format(m_sLoginURL + "?mobileNumber=%s&password=%s",
									formEncode(sLogin),
									formEncode(sPassword) );
		String sResult = HTTPGet( sUrl );
		
		if( sResult.length() == 0 )
			return false;
		
		String [] sMessage = sResult.split("\n\n");
		if( sMessage[0].contains("HTTP/1.1 200 OK") == false )
			return false;
		String sBody = sMessage[1];
		if( sBody.length() == 0 )
			return false;
		
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try 
        {
	        InputStream is = new ByteArrayInputStream((sBody.getBytes("UTF-8")));
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document dom = builder.parse(is);
	        Element root = dom.getDocumentElement();
        
        
	        NodeList codes = root.getElementsByTagName("code");
	        if( codes.getLength() > 0 )
	        {
	        	String sCode = codes.item(0).getTextContent();
	        	// A code that is not a number throws, and the catch makes the result false.
	        	int iCode = Integer.parseInt(sCode);
	        	
	        	if( iCode == 1 || iCode == 2 )
	        	{
	        		return true;
	        	}	
	        }
        }
        catch( Exception ex )
        {
        	ex.printStackTrace();
        }
		return false;
	}
	
	/*
	 * Fetches a short-lived token in the background and stores it as the session token
	 */
	
    private class GetShortLivedTokenTask extends CustomAsyncTask <Void, Void, String> 
    {
    	/**
    	 * The helper whose session this task updates.
    	 */
    	VaultNetworkHelper vaultNetwork;
    	
    	protected GetShortLivedTokenTask(VaultNetworkHelper vaultNetwork) 
    	{
    		this.vaultNetwork = vaultNetwork;
    	}
    	
		@Override
		protected String doInBackground( Void... args) 
		{
           return vaultNetwork.GetShortLivedToken();
        }
		
		@Override
		protected void onPreExecute ()
		{
		    vaultNetwork.m_tokenTask = this;			
		}
        
        @Override
        protected void onPostExecute(String sToken) 
        {
            if( null != sToken && sToken.length() > 0 )
            {
            	synchronized (vaultNetwork) 
            	{
            		// Written under the helper's lock, together with the new cookie time.
            		vaultNetwork.m_sSessionToken = sToken;
                	vaultNetwork.m_dtCookie.setToNow();
				}
            }
            // Cleared whether or not a token came back, so a later RenewCookie call can try again.
            vaultNetwork.m_tokenTask = null;
        }
     }
}
