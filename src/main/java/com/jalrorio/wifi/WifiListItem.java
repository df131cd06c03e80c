/*
 * JSONObject of string values whose add and get never throw. add ignores failures, and get returns
 * "" for a missing name or String.valueOf of any stored value.
 */
package com.jalrorio.wifi;

import org.json.JSONObject;

public class WifiListItem extends JSONObject
{
	public void add( String name, String value )
	{
    	
    	try {
    	  this.put(name, value);
    	} catch (Exception eLog)
    	{
    		
    	}
	}
	
	@Override
	public String get( String name )
	{
		String sResult = "";
    	
    	try {
    		sResult = String.valueOf(super.get(name));
    	} catch (Exception eLog)
    	{
    		
    	}
    	return sResult;
	}
}
