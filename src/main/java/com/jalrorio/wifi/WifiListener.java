package com.jalrorio.wifi;

import android.util.Log;

import com.norritix.NorriTixActivity;
import com.jalrorio.providers.CustomAsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Listens for the PCs of the Wi-Fi link: each one announces itself with a "ping" message (JSON,
 * one datagram) on the given UDP port. A well-formed ping is handed to the activity, which asks
 * the user and connects; anything else is dropped. Runs until stopListener().
 */
public class WifiListener extends CustomAsyncTask<Integer, String, Void>
{
	private static final int MAX_PACKET = 8192;

	private volatile DatagramSocket socket;
	private volatile boolean running = true;

	@Override
	protected Void doInBackground(Integer... ports)
	{
		try
		{
			socket = new DatagramSocket(ports[0]);
			byte[] buffer = new byte[MAX_PACKET];
			while (running)
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				try
				{
					new WifiAPI(message);
					publishProgress(message);
				}
				catch (Exception e)
				{
					Log.d("WifiListener", "dropped: " + message);
				}
			}
		}
		catch (SocketException e)
		{
			// closed by stopListener, or the port could not be bound
			if (running)
			{
				Log.d("WifiListener", e.toString());
			}
		}
		catch (IOException e)
		{
			Log.d("WifiListener", e.toString());
		}
		finally
		{
			stopListener();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... messages)
	{
		if (running && NorriTixActivity.singletone != null)
		{
			NorriTixActivity.singletone.wifiPCRequestConnection(messages[0]);
		}
	}

	public void stopListener()
	{
		running = false;
		DatagramSocket s = socket;
		if (s != null)
		{
			s.close();
		}
	}
}
