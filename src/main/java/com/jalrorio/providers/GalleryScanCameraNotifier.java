package com.jalrorio.providers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands one file to the media scanner, so a picture in the camera folder gets its row in the
 * media store; disconnects once the scan is done.
 */
public class GalleryScanCameraNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	public GalleryScanCameraNotifier(Context context, String path, String mimeType)
	{
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		connection.disconnect();
	}
}
