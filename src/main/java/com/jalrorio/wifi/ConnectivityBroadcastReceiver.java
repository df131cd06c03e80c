/*
 * Reacts to a broadcast by reading the current network state through NetInfo and logging its type.
 * It calls SmartBackupAgent.notifyNetworkConnected only when a connected network is reported; a
 * null NetworkInfo counts as not connected.
 */
package com.jalrorio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.util.Log;

import com.norritix.core.SmartBackupAgent;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
   {
   	NetInfo ni = new NetInfo( context );
   	NetworkInfo nif = ni.getCurrentNetworkInfo();
   	// Stays false unless a non-null NetworkInfo reports isConnected, so missing info is handled
   	// like a disconnect.
   	boolean bConnected = false;
		if(nif != null)
		{
	    bConnected = nif.isConnected();
	    Log.d( "Jalrorio", "Network type: " + nif.getTypeName() );
	    Log.d( "Jalrorio", "Network type number: " + Integer.toString( nif.getType() ) );
		}else
		{
			Log.d("Jalrorio", "Network change: no network Info available");
		}
		
    if( bConnected )
    {
			SmartBackupAgent.notifyNetworkConnected();
			Log.d("Jalrorio", "Network change: connected" );
    }else
    {
    	Log.d("Jalrorio", "Network change: not connected" );
    }
   }
}
