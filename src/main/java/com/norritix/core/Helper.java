/*
 * Static helpers used across the app: formatting times and byte sizes, parsing and encoding
 * strings, HMAC-SHA1 and SHA-256 hashing, XML serialization, and queries about the device, network
 * and app state. The static initializer reads the SDK level once, and the version checks compare
 * against that value. Display metrics and Flash availability are worked out on the first call that
 * needs them and then reused for the life of the process. The transfer and delete checks scan the
 * node list from NodeFactory.
 */
package com.norritix.core;

import java.util.ArrayList;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norritix.NorriTixActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.VaultNetworkHelper;
import com.jalrorio.wifi.NetInfo;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Helper
{
	/**
	 * Filled by GetDisplayMetrics on its first call and never refreshed, so the metrics captured
	 * then are returned from that point on.
	 */
	private static DisplayMetrics s_metrics = null;
	/**
	 * These are doubles, so the divisions in getStringFromBytes are floating point: oneMeg is
	 * 1,048,576 and oneGig is 1,073,741,824.
	 */
	static final double oneKB = 1024 ;
	static final double oneGig = Math.pow(oneKB, 3);
	static final double oneMeg = Math.pow(oneKB, 2);
	/**
	 * Null means not yet checked; isFlashAvailable fills it on the first call that has a non-null
	 * context.
	 */
	private static Boolean s_flashAvailable = null;
	private static int sdkVersion = 0;

	/**
	 * Runs once when the class loads; if the SDK string cannot be parsed, sdkVersion stays 0 and
	 * both isAndroid checks return false.
	 */
	static
	{
		try
		{
			sdkVersion =  Integer.parseInt(android.os.Build.VERSION.SDK);
		} catch (Exception e) {
			// no other option
		}
	}

	/**
	 * Partial seconds are dropped and minutes never roll over into hours: 65,000 ms gives "1:05"
	 * and 3,600,000 ms gives "60:00".
	 */
	public static String parseTime (int milliseconds)
	{
		int x = milliseconds/1000;
		int minutes = x/60;
		int seconds = x%60;

		if (seconds < 10)
		{
			return minutes + ":0" + seconds;
		}
		return minutes + ":" + seconds;
	}

	public static final String asUpperCaseFirstChar(final String target)
	{
		return (target == null || target.length() == 0) ? target : Character
				.toUpperCase(target.charAt(0))
				+ (target.length() > 1 ? target.substring(1) : "");
	}

	/**
	 * Passing the text as the scheme-specific part of a URI with no scheme or fragment makes
	 * toASCIIString quote illegal and non-ASCII characters, so "a b" becomes "a%20b"; on a syntax
	 * error the input is returned unchanged.
	 */
	public static final String PercentEncode(String sInString)
	{
		String sEcodedString = sInString;
        try
        {
        	URI tmpURI = new URI(null, sInString,null);
        	sEcodedString = tmpURI.toASCIIString();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
        return sEcodedString;
	}

	/**
	 * Serializes the document with an identity Transformer and returns null if the transform
	 * fails.
	 */
	public static String getStringFromXMLDocument(Document doc)
	{
		String s = null;
        try
        {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            s = writer.toString();
        }
        catch (TransformerException ex)
        {
            ex.printStackTrace();
        }
        return s;
	}

	/**
	 * Returns Base64 of the 20-byte HMAC-SHA1 of input under key, with the line break that
	 * Base64.DEFAULT appends; any caught exception yields "".
	 */
	public static String sha1HMacBin64(byte[] key, byte[] input)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(key, "HRAWmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			mac.update(input);
			byte [] rawHmac = mac.doFinal();
			return new String(Base64.encode(rawHmac,0, 20, Base64.DEFAULT));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Maps '+' to '-' and '/' to '_', so "a+b/" becomes "a-b_"; '=' padding and line breaks pass
	 * through unchanged.
	 */
	public static String Bin64MakeURLSafe(String sString)
	{
		String sOutput = "";
		int len = sString.length();
		for (int i =0 ;i<len;i++)
		{
			char ch = sString.charAt(i);
			switch (ch)
			{
			case '+':
				ch = '-';
				break;
			case '/':
				ch = '_';
				break;
			default:
				break;
			}
			sOutput += ch;
		}
		return sOutput;
	}
	/**
	 * Both strings are turned into bytes with the platform default charset.
	 */
	public static String sha1HMacBin64(String sKey, String sInput)
	{
		return sha1HMacBin64(sKey.getBytes(), sInput.getBytes());
	}

	/**
	 * Uses the activity's default display when NorriTixActivity.singletone is set, otherwise
	 * default metrics; either result is cached.
	 */
	public static DisplayMetrics GetDisplayMetrics()
	{
		if (s_metrics == null)
		{
			NorriTixActivity c = NorriTixActivity.singletone;
			s_metrics = new DisplayMetrics();
			if (c != null)
			{
				c.getWindowManager().getDefaultDisplay().getMetrics(s_metrics);
			}
			else
			{
				s_metrics.setToDefaults();
			}
		}
		return s_metrics;
	}

	/**
	 * Picks the largest unit whose quotient is strictly above 1, so 1,536 bytes gives "1.5" plus
	 * the kilobyte label, while exactly 1,024 bytes stays in bytes as "1,024" in a grouping
	 * locale. Gigabytes get up to two fraction digits and the other units get one.
	 */
	public static String getStringFromBytes(Context context, long lBytes)
	{
		String s;
		NumberFormat fmt = NumberFormat.getNumberInstance();
		double val = lBytes / oneGig;
		if(val > 1)
		{
			fmt.setMaximumFractionDigits(2);
			s = fmt.format(val).concat(" " + context.getString(R.string.giga_bytes));
		}
		else
		{
			fmt.setMaximumFractionDigits(1);
			val = lBytes / oneMeg;
			if(val > 1)
				s = fmt.format(val).concat(" " + context.getString(R.string.mega_bytes));
			else
			{
				val = lBytes / oneKB;

				if(val > 1)
					s = fmt.format(val).concat(" " + context.getString(R.string.kilo_bytes));
				else
					s = fmt.format(lBytes).concat(" " + context.getString(R.string.bytes));
			}
		}

		return s;
	}

	/**
	 * Multiplies into bytes as a long before formatting, so 2,048 KB comes out as "2" plus the
	 * megabyte label.
	 */
	public static String getStringFromKBytes(Context context, long lKBytes)
	{
		return getStringFromBytes(context, lKBytes * (int)oneKB);
	}
	public static boolean isMainThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Returns the text after the first occurrence of sKey that is directly followed by '=', up to
	 * the next '&' or the end. Occurrences without '=' are skipped, an empty value also keeps the
	 * search going to later occurrences, and "" is returned if none matches.
	 */
	public static String GetValueFromHTMLRequest(String sHtml, String sKey)
	{
		String sValue = "";
		int iStart = 0;
		while (iStart != -1 && sValue.length() == 0 )
		{
			iStart = sHtml.indexOf(sKey, iStart);
			if (iStart >= 0)
			{
				iStart += sKey.length();
				if (iStart < sHtml.length() && sHtml.charAt(iStart) == '=')
				{
					iStart += 1;
					int iEnd = sHtml.indexOf("&", iStart);
					if (iEnd == -1)
					{
						sValue = sHtml.substring(iStart);
					}
					else
					{
						sValue = sHtml.substring(iStart, iEnd);
					}
				}
			}
		}
		return sValue;
	}

	public static String removeCharAt(String s, int pos)
	{
		// pos must lie in 0..length-1 or substring throws; "abc" with pos 1 gives "ac".
		StringBuffer buf = new StringBuffer( s.length() - 1 );
		buf.append( s.substring(0,pos) ).append( s.substring(pos+1) );
		return buf.toString();
	}

	/**
	 * An interrupt ends the sleep early and is only logged.
	 */
	public static void sleepThread(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			Log.e("Jalrorio", "Thread sleep interrupted");
		}
	}

	/**
	 * A null context returns false without caching. Otherwise the result of the Flash package
	 * lookup is cached on the first call and reused, even if the package is later installed or
	 * removed.
	 */
	public static boolean isFlashAvailable(Context context)
	{
		if (context != null)
		{
			if (s_flashAvailable == null)
			{
				s_flashAvailable = new Boolean(false);
				try
				{
					if (context.getPackageManager().getApplicationInfo("com.adobe.flashplayer", 0) != null)
						s_flashAvailable = new Boolean(true);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					s_flashAvailable = new Boolean(false);
				}
			}
			return s_flashAvailable;
		}
		return false;
	}

	public static int getSdkVersion()
	{
		return sdkVersion;
	}

	/**
	 * API level 11 is Android 3.0; level 14 below is Android 4.0.
	 */
	public static boolean isAndroid30()
	{
		return sdkVersion >= 11;
	}

	public static boolean isAndroid40()
	{
		return sdkVersion >= 14;
	}

	/**
	 * Streams the item's content through SHA-256 in 16 KB chunks and returns the hex digest, or ""
	 * on any exception; the stream is closed in finally on both paths.
	 */
	public static String sha256File(ContentItem i)
	{
		int buff = 16384;
		String ret = "";
		InputStream inputStream = null;
		try
		{
			inputStream = i.getNode().getInputStream(i, null);
			MessageDigest hashSum =  MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[buff];
			int unitsize;
			long bytesread = 0;
			while ((unitsize = inputStream.read(buffer, 0, buff)) != -1)
			{
				hashSum.update(buffer, 0, unitsize);
				bytesread = bytesread + unitsize;
			}

			byte[] mdbytes = new byte[hashSum.getDigestLength()];
			ret = VaultNetworkHelper.getHexString(hashSum.digest());

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * True while PlaybackService has its singleton set.
	 */
	public static boolean appIsRunning()
	{
		return PlaybackService.singletone != null;
	}


	public static void logMemory()
	{
			logMemory("Memory usage");
	}

	public static void logMemory(String sMessage)
	{
		// Used heap in bytes: allocated memory minus free memory.
		long lMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.d("Jalrorio", sMessage + " " + String.valueOf(lMem) );
	}

	public static boolean isNetworkConnected(Context context)
	{
		NetInfo netInfo = new NetInfo(context);
		NetworkInfo ni = netInfo.getCurrentNetworkInfo();
		// No current network info counts as not connected.
		return (ni != null && ni.isConnected());
	}

	/**
	 * Returns true as soon as any node reports a running transfer; an empty node list gives false.
	 */
	public static boolean isTransferRunning()
	{
		ArrayList<NodeBase> nbArr = NodeFactory.getNodesArray();
		for(NodeBase n : nbArr)
		{
			if(n.isTransferRunning())
				return true;
		}

		return false;
	}

	/**
	 * Same scan as isTransferRunning, but for deletes.
	 */
	public static boolean isDeleteRunning()
	{
		ArrayList<NodeBase> nbArr = NodeFactory.getNodesArray();
		for(NodeBase n : nbArr)
		{
			if(n.isDeleteRunning())
				return true;
		}

		return false;
	}
}
