/*
 * JSONArray that is built empty or parsed from JSON text, with a package-private add that appends
 * one WifiListItem.
 */
package com.jalrorio.wifi;

import org.json.JSONArray;
import org.json.JSONException;

public class WifiList extends JSONArray{

	public WifiList( ) 
	{
	}
	
	public WifiList( String s ) throws JSONException {
		super( s);
	}
	
  void add( WifiListItem wifiListItem )
  {
  	this.put( wifiListItem );
  }
  
}
