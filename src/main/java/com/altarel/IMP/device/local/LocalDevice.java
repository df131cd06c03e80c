/*
 * Represents one storage volume as a media device rooted at a folder, linking its files to
 * MediaLibrary and MediaScanner. scan() sets state 3, subscribes to the scanner's will/did-scan
 * notifications and registers the root with MediaScanner; onStart() undoes all three only while
 * state is 3. saveItem and removeItem suspend MediaScanner while they change files and resume it
 * when done. Transfer checks combine bits of the item's device-type mask with the writable flag
 * and the free space on root. Setting "dev.prop.enabled" to TRUE leads to autoConnect, and
 * anything else leads to onStart.
 */
package com.altarel.IMP.device.local;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.StorageLocator;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDevice extends Device implements NotificationObserver
{
	private File root;
	private String volumeName;
	private boolean readOnly;
	
	public LocalDevice(Context context, int type, String volumeName, File root, boolean readOnly) throws IOException
	{
		super(context, type, "local://dev/" + volumeName, Build.MODEL, 1);
	
		this.root = root;
		this.volumeName = volumeName;
		this.readOnly = readOnly;
		
		// onExtraChanged ignores this key, so nothing starts here; once auto-connect is on, only
		// "dev.prop.enabled" decides when scanning begins.
		setExtra(Boolean.TRUE, "dev.prop.autoconnect");
	}

	public final String getVolumeName()
	{
		return volumeName;
	}

	public final File getRoot()
	{
		return root;
	}

	@Override
	public File getLocalFile(boolean createDir)
	{
		// Uses the names from StorageLocator entry 0 in order, under root; with createDir set, the
		// list must hold at least one name, because index 0 is read.
		String[] folderNames = StorageLocator.getInstance().getFolderNames(0);
		
		// look for the first existing folder
		File folder = null;
		
		for (int i = 0; i < folderNames.length; i++)
    	{
			File candidate = new File(root, folderNames[i]);
		
    		if (candidate.exists())
    		{
    			folder = candidate;
    			break;
    		}
    	}
		
		// mkdirs returns false when the folder already exists or cannot be made, so the loop's
		// result is returned then; it is null if no candidate exists.
		if (createDir)
		{
			File newFolder = new File(root, folderNames[0]);			
			if (newFolder.mkdirs())
				return newFolder;
		}

		return folder;
	}

	public void saveItem(MediaItem item, File file) throws IOException
	{
		MediaLibrary library = MediaLibrary.getInstance();
		String deviceId = getIdentifier();
		// The canonical path of the item's asset is both the move target and the key for the
		// scanner lookups below.
		String itemPath = item.getAssetUrl().getFile().getCanonicalPath();
		
		// Suspending the scanner keeps it from indexing the file mid-move; the finally block
		// resumes it on every path, including the IOException thrown below.
		MediaScanner.getInstance().suspend();
		
		try
		{
			String persistentID;
			
			// With a file to move, the persistent ID comes from the scanner's sandbox form of the
			// target path; without one, the item keeps its own ID.
			if (file != null)
			{
				persistentID = MediaScanner.getInstance().toSandboxPath(itemPath);
			}
			else
			{
				persistentID = item.getPersistentID();				
			}
		
			// entities with the same persistent ID and device ID are handed to the library first
			List<MediaEntity> entities = library.executeBlockingQuery(MediaQuery.forPersistentAndDeviceId(persistentID, deviceId));
		
			if (!entities.isEmpty())
			{
				library.updateEntities(entities);				
			}
		
			item.setDeviceID(deviceId);
			item.setPersistentID(persistentID);
			// The local file location is the scanner's item count for this path.
			item.setLocalFileLocation(MediaScanner.getInstance().countItemsForPath(itemPath, false));
		
			// assign the item to a person group
			MediaItemGroup personGroup = MediaScanner.getInstance().getGroupForPath(itemPath);
			if (personGroup != null)
			{
				ArrayList<String> personIDs = new ArrayList<String>();
			
				personIDs.add(personGroup.getPersistentID());
			
				item.setPersonIds(personIDs);
			}
		
			// add the item to the library
		
			List<MediaItem> newItems = new ArrayList<MediaItem>();
			newItems.add(item);
		
			List<MediaItemGroup> newGroups = null;
		
			if (personGroup != null)
			{
				newGroups = new ArrayList<MediaItemGroup>();
			
				newGroups.add(personGroup);
			}
		
			// move the file to the item's location if one was given
		
			if (file != null)
			{
				File destFile = new File(itemPath);
			
				// The old file at the target path is moved aside first, so renameTo is not blocked by
				// an existing file. It is put back if the move fails.
				File backupFile = null;
				if (destFile.exists())
				{
					backupFile = File.createTempFile("save", null, destFile.getParentFile());
					if (!destFile.renameTo(backupFile))
					{
						backupFile.delete();
						backupFile = null;
					}
				}
			
				// On failure the backup is restored, the new item goes to updateEntities instead
				// of being reconciled, and an IOException naming the path is thrown.
				if (file.renameTo(destFile) == false)
				{
					if (backupFile != null)
						backupFile.renameTo(destFile);
					
					library.updateEntities(newItems);
				
					throw new IOException("can't move to: " + itemPath);
				}
			
				if (backupFile != null)
					backupFile.delete();
			
				try
				{
					// An AbortedException is ignored, so the system media store is still asked to
					// index the moved file.
					library.reconcileChangesForDeviceWithIdentifier(deviceId, null, newItems, null, newGroups, null, 2, null);
				}
				catch (AbortedException e)
				{
				}
					
				MediaScannerConnection.scanFile(getContext(), new String[] { itemPath }, null, null);
			}
			else
			{
				try
				{
					library.reconcileChangesForDeviceWithIdentifier(deviceId, null, newItems, null, newGroups, null, 2, null);
				}
				catch (AbortedException e)
				{
				}
			}
		}
		finally
		{
			MediaScanner.getInstance().resume();
		}
	}
	
	@Override
	public void removeEntity(MediaEntity entity, HashMap<String, Object> options, Device.CompletionCallback callback)
	{
		super.removeEntity(entity, options, callback);
		
		// The base class removes the entity first; the library's last-update mark is then bumped.
		MediaLibrary.getInstance().touchLastUpdate();
	}

	public void scan(HashMap<String, Object> options, Device.ErrorCallback errorCallback)
    {
    	// State 3 marks an active scan; a repeat call returns without subscribing twice.
    	if (getState() == 3)
    		return;
    	
		setState(3);
		
		NotificationCenter.getInstance().addObserver(this, "scanner.will.scan");
		NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");

    	try
    	{
    		// Registration errors are swallowed, so the callback below still reports success with
    		// a null error.
    		MediaScanner.getInstance().registerOwner(getIdentifier(), root);
    	}
    	catch (Exception e)
    	{
    	}
    	
		if (errorCallback != null)
			errorCallback.onFinished(this, null);
   }

	@Override
	public void onStart()
	{
		// Acts as the teardown for scan(): it clears refreshing, sets state 0, unregisters the
		// scanner owner and drops both observers.
		if (getState() == 3)
		{
			setRefreshing(false);
		
			setState(0);
			
			try
			{
				MediaScanner.getInstance().unregisterOwner(getIdentifier());
			}
			catch (Exception e)
			{
			}
			
	    	NotificationCenter.getInstance().removeObserver(this, "scanner.will.scan");
	    	NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");
		}
	}
    
	private void autoConnect()
    {
    	// Skips while the state is above 1, for example 3 during a scan.
    	if (getState() > 1)
    		return;

    	// Scanning starts only when both the enabled and the auto-connect properties are set.
    	
    	boolean enabled = getExtra("dev.prop.enabled") == Boolean.TRUE;
    	boolean autoConnect = getExtra("dev.prop.autoconnect") == Boolean.TRUE;
    	
    	if (enabled && autoConnect)
    	{
    		scan((HashMap<String, Object>) null, (Device.ErrorCallback) null);
    	}
    }

	@Override
	protected void onExtraChanged(Object value, String key)
	{
		if (key.equals("dev.prop.enabled"))
		{
		    // Only the exact Boolean.TRUE instance enables; FALSE, null or another object stops
		    // scanning through onStart.
		    if (value == Boolean.TRUE)
		    	autoConnect();
		    else
			    onStart();
		}
	}

	@Override
	public void onProgress(int size)
	{
		// A size of 1 requests a full rescan from MediaScanner; other sizes do nothing.
		if (size == 1)
			MediaScanner.getInstance().requestFullScan((Object) null);
	}

	@Override
	public boolean supportsItem(MediaItem item)
	{
		if (!readOnly)
		{
			int deviceTypesMask = item.getDeviceTypeMask();
			int local = item.getLocalFileLocation();
		
			// Read-only devices never support items. Otherwise the mask needs a bit of 0x8003 and
			// the low byte of the location must be non-zero: mask 0x0001 with location 0x0100
			// gives false, with 0x0101 gives true.
			return ((deviceTypesMask & 0x8003) != 0 && (local & 0xff) != 0);
		}
		
		return false;
	}

	@Override
	public boolean supportsEntity(MediaEntity entity)
	{
		return false;
	}

	@Override
	protected boolean canTransferAudio(MediaItem item)
	{
		int deviceTypesMask = item.getDeviceTypeMask();
		
		// Audio needs no bit of 0x8003 and bit 0x40: mask 0x40 gives true, 0x41 gives false.
		if ((deviceTypesMask & 0x8003) == 0 && (deviceTypesMask & 0x40) != 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canTransferPhoto(MediaItem item)
	{
		int deviceTypesMask = item.getDeviceTypeMask();
		
		// Either bit of 0x208 qualifies, under the same 0x8003 exclusion as audio.
		if ((deviceTypesMask & 0x8003) == 0 && (deviceTypesMask & 0x208) != 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean canTransferVideo(MediaItem item)
	{
		int deviceTypesMask = item.getDeviceTypeMask();
		
		// Video adds the writable condition, which the audio and photo checks lack.
		if ((deviceTypesMask & 0x8003) == 0 && (deviceTypesMask & 8) != 0 && !readOnly)
		{
			return true;
		}

		return false;
	}

	@Override
	public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException
	{
        // ensure sufficient storage space is available
        long fileSize = item.getFileSize();
        long freeSpace = root.getFreeSpace();
        
        // The exception carries the shortfall: 500 bytes needed with 200 free gives 300.
        if (fileSize > freeSpace)
        	throw new NotEnoughStorageException(fileSize - freeSpace);
        
    	return TransferManager.getInstance().enqueue(this, item);
	}

	@Override
	public boolean enqueueAll(List<MediaItem> items)
	{
		// Only checks space; nothing is enqueued. The sum must be strictly below free space, so an
		// empty list passes whenever any space is free.
		long totalFileSize = 0;
		
		for (MediaItem item : items)
		{
			totalFileSize += item.getFileSize();
		}
		
		return (totalFileSize < root.getFreeSpace());
	}

	@Override
	public boolean canTransferEntity(MediaEntity entity)
	{
		return false;
	}

	@Override
	public void removeItem(final MediaItem item, HashMap<String, Object> options, final Device.CompletionCallback callback)
	{
		URL assetURL = item.getAssetUrl();
		
		MediaScanner.getInstance().suspend();
		
		final File file = assetURL.getFile();
		Exception exception = null;
		
		try
		{
			// A failed delete is an error only if the file still exists, so an already missing
			// file counts as removed.
			if (!file.delete())
		    {
		    	if (file.exists())
		    		throw new IOException();
		    }
		    
			IMPUtil.scanMediaFile(file);
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		// On error the scanner is resumed and the exception goes to the callback; the library
		// entry is left alone.
		if (exception != null)
		{
			MediaScanner.getInstance().resume();

			if (callback != null)
				callback.onComplete(this, exception);

			return;
		}
		
		// scan the parent folder, then remove the item
		
		final String parentPath = file.getParent();
		
		// The client connects in its initializer, scans the parent folder once connected, then
		// disconnects, removes the item through the base class and resumes MediaScanner, so the
		// scanner stays suspended until the system scan completes.
		new MediaScannerConnection.MediaScannerConnectionClient()
		{
			private MediaScannerConnection connection = null;
			
			{
				connection = new MediaScannerConnection(getContext(), this);
				connection.connect();
			}
			
			@Override
			public void onMediaScannerConnected()
			{
				connection.scanFile(parentPath, null);	
			}
			
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				connection.disconnect();
				
				LocalDevice.super.removeItem(item, null, callback);
				
				MediaScanner.getInstance().resume();
			}
		};
	}

	@Override
	public String toString()
	{
		String str = "";

		try
		{
			// An IOException from getCanonicalPath leaves the result as the empty string.
			str = "<id: " + getIdentifier() + "\n" + "type: " + getTypeName(getType()) + "\n" + "path: " + root.getCanonicalPath() + "\n" + "fsid: " + volumeName + "\n>";
		}
		catch (IOException e)
		{
		}
		
		return str;
	}
	
	@Override
	public void handleNotification(String name, Object object, Object userInfo)
	{
		// Both notifications only switch the refreshing flag, and only for events that isScanEvent
		// accepts.
		if (name == "scanner.will.scan")
		{
			if (isScanEvent(object))
				setRefreshing(true);
		}
		else if (name == "scanner.did.scan")
		{
			if (isScanEvent(object))
				setRefreshing(false);
		}
	}
	
	private boolean isScanEvent(Object object)
	{
		if (object instanceof Map)
		{
			// Accepts a map whose "scan.type" is 0 or 1 while this device is in state 3; other
			// objects or types are ignored.
			Integer scanType = (Integer) ((Map<String, Object>) object).get("scan.type");
			
			if (scanType != null && (scanType == 0 || scanType == 1) && getState() == 3)
			{
				return true;
			}
		}
		
		return false;
	}
}
