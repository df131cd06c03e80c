/*
 * Turns storage volumes into LocalDevice objects and reports their arrival and removal. The
 * constructor starts a worker thread and registers two receivers whose callbacks run on it;
 * close() unregisters them and stops the thread. onAttach creates the primary volume's device
 * (type 2 for others, 1 for primary) and one per extra storage root, while onMounted adds a device
 * for a newly mounted non-primary volume unknown to DeviceManager. onUnmounted finds the device
 * for a path, stops its scanning, closes it and reports the removal. Each new device is enabled
 * before notifyListener receives it.
 */
package com.altarel.IMP.device.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.device.DeviceHolder;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LocalDeviceMonitor extends DeviceHolder
{
	private BroadcastReceiver mountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only the mount action is forwarded, with the path of the intent's data URI.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
				onMounted(intent.getData().getPath());
		}
	};
	
	private BroadcastReceiver unmountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))
			{
				try
				{
					// Any exception here, such as an intent without data, is swallowed.
					onUnmounted(intent.getData().getPath());
				}
				catch (Exception e)
				{
				}
			}
		}
	};
	
	/**
	 * Broadcasts are handled on this thread, not the main thread, through the handler passed at
	 * registration.
	 */
	private HandlerThread workerThread = new HandlerThread("local_dev_dis");

	public LocalDeviceMonitor(Context context)
	{
		super(context);
		
    	workerThread.start();
    	
		Handler workerHandler = new Handler(workerThread.getLooper());
		
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    // Media mount intents carry a file: URI for the mount point, so without this scheme the
	    // filter would not match them.
	    filter.addDataScheme("file");
	    
		context.registerReceiver(mountReceiver, new IntentFilter(filter), null, workerHandler);

		filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
	    filter.addDataScheme("file");
	    
		context.registerReceiver(unmountReceiver, new IntentFilter(filter), null, workerHandler);
	}
	
	@Override
	public void close() throws IOException
	{
		getContext().unregisterReceiver(mountReceiver);
		getContext().unregisterReceiver(unmountReceiver);
		
		workerThread.quit();
		// After close the thread is gone, and the monitor cannot register receivers again.
		workerThread = null;
		
		super.close();
	}
	
	private void onMounted(String mountPath)
	{
		Context context = getContext();
		
		TagLogger.info("RP-MediaScanner", "onMounted(" + mountPath + ")");
		
		String excludePath = null;
		
		try
		{
			// If this fails, excludePath stays null and equalsIgnoreCase never matches, so no
			// volume is excluded.
			excludePath = StorageLocator.getExternalStorageDir().getCanonicalPath();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	
		try
		{
			File root = new File(mountPath);
			String path = root.getCanonicalPath();
	    		
			// exclude the primary storage device
    		
			if (path.equalsIgnoreCase(excludePath))
				return;
    		
			boolean readOnly = false;
			String volumeId = StorageLocator.getInstance().getVolumeId(path);
	    		
			// A volume without an ID is kept only if its root has contents, as a read-only device
			// under a fixed shared ID; an empty root is ignored.
			if (volumeId == null)
			{
				if (StorageLocator.getInstance().isNonEmptyDir(root))
				{
					volumeId = "ro_extSdCard";
					
					readOnly = true;
				}
				else
				{
	    			return;					
				}
			}
    		
	    	// Repeated mount broadcasts for a known ID add nothing; because the fallback ID is
	    	// shared, only one read-only fallback device can exist.
	    	if (DeviceManager.getInstance().getFileDeviceById(volumeId) == null)
	    	{
				LocalDevice device = new LocalDevice(context, 2, volumeId, root, readOnly);
				// LocalDevice.onExtraChanged reacts to this key with autoConnect, which can start
				// a scan.
				device.setExtra(Boolean.TRUE, "dev.prop.enabled");
				
				notifyListener(device);
				
				TagLogger.debug("RP-MediaScanner", "mounted device: " + volumeId + ", root: " + root.getCanonicalPath());
			}
		}
		catch (Exception e)
		{
		}
	}

	private void onUnmounted(String mountPath)
	{
		TagLogger.info("RP-MediaScanner", "onUnmounted(" + mountPath + ")");
		
		LocalDevice device = null;
		
		try
		{
			// If the lookup throws or finds nothing, device stays null and the broadcast is
			// ignored.
			device = DeviceManager.getInstance().getFileDeviceForPath(mountPath);
		}
		catch (IOException e)
		{
		}
		
        // if a device was "decommissioned", discard it
        
    	if (device != null)
    	{
    		try
    		{
    	    	File root = device.getRoot();
    	    	String volumeId = device.getVolumeName();
    	    	
    	    	TagLogger.debug("RP-MediaScanner", "unmounting device: " + volumeId + ", root: " + root.getCanonicalPath());
    			
    			// onStart ends any scan and unregisters the root from MediaScanner before the
    			// device is closed.
    			device.onStart();
    			
    			try
    			{
    				device.close();
    			}
    			catch (Exception e)
    			{
    			}
    			
    			// Removal is reported even when close threw.
    			DeviceManager.getInstance().onDeviceRemoved(this, device);
    	    	
    	    	TagLogger.debug("RP-MediaScanner", "unmounted device: " + volumeId + ", root: " + root.getCanonicalPath());
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}

	@Override
	public void onAttach()
	{
		Context context = getContext();
		StorageLocator storageLocator = StorageLocator.getInstance();
		Collection<File> roots = storageLocator.getStorageRoots();
		Set<String> volumeIds = new HashSet<String>();
		File primary = StorageLocator.getExternalStorageDir();
		String base = null;
    	
    	try
    	{
    		// If resolving the primary fails, base stays null and no root below is skipped by
    		// path.
    		base = primary.getCanonicalPath();
    		
    		String volumeId = storageLocator.getVolumeId(base);
    		LocalDevice device = new LocalDevice(context, 1, volumeId, primary, false);
    		
    		device.setExtra(Boolean.TRUE, "dev.prop.enabled");
            
    		notifyListener(device);
            
    		volumeIds.add(volumeId);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	for (File root : roots)
    	{
    		try
    		{
    			String path = root.getCanonicalPath();
    			
    			// exclude the primary storage device
    			
    			if (path.equalsIgnoreCase(base))
    				continue;
    			
    			boolean readOnly = false;
    			String volumeId = StorageLocator.getInstance().getVolumeId(path);
    			
    			// Same fallback as onMounted: a non-empty root becomes the read-only device, and
    			// an empty one is skipped.
    			if (volumeId == null)
    			{
    				if (StorageLocator.getInstance().isNonEmptyDir(root))
    				{
    					volumeId = "ro_extSdCard";
    					
    					readOnly = true;
    				}
    				else
    				{
    	    			continue;					
    				}
    			}
    			
    			// Guards against duplicates by ID, including the primary and a second root that
    			// falls back to the shared read-only ID.
    			if (!volumeIds.contains(volumeId))
    			{
    				LocalDevice device = new LocalDevice(context, 2, volumeId, root, readOnly);

    				device.setExtra(Boolean.TRUE, "dev.prop.enabled");
    				
    	    		notifyListener(device);
    	            
    	    		volumeIds.add(volumeId);
    			}
    		}
    		catch (Exception e)
    		{
    		}
        }
	}
}
