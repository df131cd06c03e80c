package com.jalrorio.providers;

import android.util.Log;

public class MediaProxy {

	// local proxy url prefix
	private static final String proxyPrefix = "http://127.0.0.1:20000/?url=";

	static {
		 System.loadLibrary("application");
		 Log.v("MediaProxy", "load");
	}
	
	public static String getProxyPrefix()
	{
		return proxyPrefix;
	}

	/**
	 * Starting the local proxy
	 * @param port local port number
	 */
	public static native void startProxy(String port);	
	
	/**
	 * stopping the local proxy
	 */
	public static native void stopProxy();	
	
}
