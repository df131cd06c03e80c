package com.altarel.IMP.device;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App Sandbox device object functionality implementation.
 */
public class AppSandboxDevice extends Device {

	public AppSandboxDevice(Context context) {
		// Autoconnect is preset, so simply enabling the device starts it.
		super(context, 16384, "app", "App Sandbox", 1);
		setExtra(true, "dev.prop.autoconnect");
	}

	// Device overrides
	
	public void start(HashMap<String, Object> options, ErrorCallback callback) {
		// simulate immediate connection
		if (getState() != 3) {
			// A start while already in state 3 does nothing and does not invoke the callback.
			setState(3);
			
			if (callback != null) {
				callback.onFinished(this, null);
			}
		}
	}

	@Override
	public void onStart() {
		if (getState() == 3)
			setState(0);
	}

	/**
	 * Auto-start the device if it is disconnected and the autostart property
	 * is set.
	 */
	private void autoStartIfEnabled() {
		// Only states 0 and 1 may be started here.
		if (getState() > 1)
			return;

		// Reference comparison: only the Boolean.TRUE instance counts. An autoboxed true is that
		// instance.
		boolean enabled = (getExtra("dev.prop.enabled") == Boolean.TRUE);
		boolean connect = (getExtra("dev.prop.autoconnect") == Boolean.TRUE);

		if (enabled && connect)
			start(null, null);
	}

	@Override
	protected void onExtraChanged(Object extra, String key) {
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
		return ConfigManager2.getConfig().getRtaDownloadDirectory(getContext(), create);
	}
	
	@Override
	public boolean supportsItem(MediaItem mediaItem) {
		// this device does not support any item type
		return false;
	}

	@Override
	public boolean supportsEntity(MediaEntity container) {
		// this device does not support any collection type
		return false;
	}

	@Override
	public boolean canTransferPhoto(MediaItem photo) {
		// this device does not support any item type
		return false;
	}

	@Override
	protected boolean canTransferAudio(MediaItem audio) {
		return true;
	}

    @Override
    public boolean canTransferVideo(MediaItem video) {
        // this device does not support any item type
        return false;
    }

	@Override
	public boolean canTransferEntity(MediaEntity container) {
		// this device does not support any collection type
		return false;
	}

	public void importItem(MediaItem item, File file) throws IOException
	{
		MediaLibrary library = MediaLibrary.getInstance();
		String uid = getIdentifier();
		String path = item.getAssetUrl().getFile().getCanonicalPath();

		MediaScanner scanner = MediaScanner.getInstance();
		// Suspended for the whole import and resumed in finally, so a failure cannot leave the
		// scanner suspended.
		scanner.suspend();

		try {
			String persistentId;
			if (file != null) {
				// With a file, the persistent id comes from the sandbox form of the asset path.
				// Without one, the item keeps its own id.
				persistentId = scanner.toSandboxPath(path);
			}
			else {
				persistentId = item.getPersistentID();
			}

			List<MediaItem> added = new ArrayList<MediaItem>();

			// delete media items with same persistent id
			List<MediaItem> replaced = library.executeBlockingQuery(
					MediaQuery.forPersistentAndDeviceId(persistentId, uid));

			if (!replaced.isEmpty()) {
				library.updateEntities(replaced);
			}

			item.setDeviceID(uid);
			item.setPersistentID(persistentId);

			added.add(item);

			if (file != null) {
				// move the file to its destination
				File dest = new File(path);

				// Removed first because File.renameTo can fail when the target exists on some
				// platforms.
				if (dest.exists())
					dest.delete();

				// If the move fails, the prepared item is still passed to updateEntities before
				// the error is thrown.
				if (!file.renameTo(dest))
				{
					library.updateEntities(added);
					throw new IOException("can't move to: " + path);
				}

				try {
					library.reconcileChangesForDeviceWithIdentifier(uid, null, added, null, null, null, 
							2, null);
				}
				catch (AbortedException e) {
				}

				// Lets the Android media index pick up the newly placed file.
				MediaScannerConnection.scanFile(getContext(), new String[] { path }, null, null);
			}
			else {
				// apply the changes
				try {
					library.reconcileChangesForDeviceWithIdentifier(uid, null, added, null, null, null, 
							2, null);
				}
				catch (AbortedException e) {
				}
			}
		}
		finally {
			scanner.resume();
		}
	}

}
