/*
 * JSONObject that starts with an "api" key, and optionally a "cid", plus lenient readers that
 * return defaults instead of throwing.
 */
package com.jalrorio.wifi;

import org.json.JSONObject;

public class WifiAPIString extends JSONObject {

	public WifiAPIString( String theAPI ) throws Exception
	{
		this.put("api", theAPI );
	}
	
	public WifiAPIString( String theAPI, String connectionID ) throws Exception
	{
		this.put("api", theAPI );
		this.put("cid", connectionID );
	}
	
	public WifiAPIString( JSONObject jobject ) throws Exception
	{
		super( jobject.toString() );
	}

	/**
	 * Returns false when the tag is missing or not a boolean.
	 */
	public boolean getBool(String tag)
	{
		boolean retval = false;
		try {
			retval = getBoolean(tag);
		}catch(Exception e)
		{
			
		}
		return retval;
	}
	
	/**
	 * Returns an empty WifiList when the tag is missing or not an array.
	 */
	public WifiList getList( String tag )
	{
		WifiList retval = new WifiList();
		try {
			// parsed arrays are plain JSONArrays, so copy them into a WifiList
			retval = new WifiList( getJSONArray( tag ).toString() );
		}catch( Exception e )
		{
			
		}
		return retval;
	}
	
}
