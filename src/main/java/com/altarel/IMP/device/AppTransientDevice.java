package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.util.HashMap;

/**
 * App transient device object functionality implementation.
 */
public class AppTransientDevice extends Device
{

	public AppTransientDevice(Context context)
	{
		// Autoconnect is preset, so enabling the device starts it right away.
		super(context, 32768, "app_transient", 
				"App Transient", 1);
		setExtra(true, "dev.prop.autoconnect");
	}

	// Device overrides

	public void start(HashMap<String, Object> options, ErrorCallback callback) 
	{
		// simulate immediate connection
		if (getState() != 3) {
			// Moving to state 3 happens before owner registration, so a registration failure does
			// not stop the start.
			setState(3);
			try {
				// Creates the download directory if needed and registers it for this device's
				// identifier. Any exception is ignored, and the callback still fires.
				MediaScanner.getInstance().registerOwner(getIdentifier(), getLocalFile(true));
			}
			catch (Exception ignore){
			}

			if (callback != null) {
				callback.onFinished(this, null);
			}
		}
	}

	@Override
	public void onStart()
	{
		// Used when the device is disabled: state 3 drops to 0, and any other state is left as it
		// is.
		if (getState() == 3)
			setState(0);
	}


	/**
	 * Auto-start the device if it is disconnected and the autostart property
	 * is set.
	 */
	private void autoStartIfEnabled()
	{
		if (getState() > 1)
			return;

		// Only the Boolean.TRUE instance counts, as in a reference comparison.
		boolean enabled = (getExtra("dev.prop.enabled") == Boolean.TRUE);
		boolean connect = (getExtra("dev.prop.autoconnect") == Boolean.TRUE);

		if (enabled && connect)
			start(null, null);
	}


	@Override
	protected void onExtraChanged(Object extra, String key)
	{
		// enabling the device will attempt to auto-start it,
		// disabling it stops it
		if (key.equals("dev.prop.enabled")) {
			if (extra == Boolean.TRUE)
				autoStartIfEnabled();
			else
				onStart();
		}
	}

	@Override
	public File getLocalFile(boolean create)
	{
		return ConfigManager2.getConfig().getTransientDeviceDownloadDirectory(getContext(), create);
	}


	/** Returns true if the device supports the given item type. */
	@Override
	public boolean supportsItem(MediaItem mediaItem)
	{
		return false;
	}

	/** Returns true if the device supports the given collection type. */
	@Override
	public boolean supportsEntity(MediaEntity container)
	{
		return false;
	}

	/** Returns true if the device supports the given photo type. */
	@Override
	public boolean canTransferPhoto(MediaItem photo)
	{
		return false;
	}

	/** Returns true if the device supports the given audio type. */
	@Override
	protected boolean canTransferAudio(MediaItem audio)
	{
		return false;
	}

	@Override
	public boolean canTransferVideo(MediaItem video) {
		return false;
	}

	@Override
	public boolean canTransferEntity(MediaEntity video)
	{
		return false;
	}

}
