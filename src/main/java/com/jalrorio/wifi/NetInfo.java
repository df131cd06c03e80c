package com.jalrorio.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * The device's current network: the active connection, and the Wi-Fi address, access point and
 * MAC address the PC link reports.
 */
public class NetInfo
{
	private final Context context;

	public NetInfo(Context context)
	{
		this.context = context;
	}

	/** The active network, or null when there is none. */
	public NetworkInfo getCurrentNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private WifiInfo getWifiInfo()
	{
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}

	/** The Wi-Fi IPv4 address in dotted form, "" when not on Wi-Fi. */
	public String getWifiIpAddress()
	{
		WifiInfo info = getWifiInfo();
		if (info == null || info.getIpAddress() == 0)
		{
			return "";
		}
		int ip = info.getIpAddress();
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	/** The access point's BSSID, "" when not known. */
	public String getBSSID()
	{
		WifiInfo info = getWifiInfo();
		String bssid = info == null ? null : info.getBSSID();
		return bssid == null ? "" : bssid;
	}

	/** The Wi-Fi MAC address, "" when not known. */
	public String getWiFiMACAddress()
	{
		WifiInfo info = getWifiInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
}
