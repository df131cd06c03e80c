/*
 * Walks DCIM/Camera under external storage on a new background thread and creates a
 * GalleryScanCameraNotifier for each entry, using the stored context. scan returns at once without
 * waiting for that thread.
 */
package com.jalrorio.providers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class GalleryScanCamera
{
	Context context;
	
	public GalleryScanCamera(Context context)
	{
		this.context = context;
	}
	
	public void scan()
	{
        Thread t = new Thread()
        {
            public void run()
            {
            	File photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
            	File[] photoList;
            	
            	photoList = photos.listFiles();
            	// listFiles gives null when the folder is missing or unreadable; in that case
            	// nothing is notified.
            	if(photoList != null)
            	{
	            	for(File nextFile : photoList)
	            	{
	            		new GalleryScanCameraNotifier(context, nextFile.getAbsolutePath(), null);
	            	}
            	}
            }
        };
        
        t.start();
	}
	
}
