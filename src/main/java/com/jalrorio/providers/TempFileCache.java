package com.jalrorio.providers;

import android.os.Environment;

import com.norritix.core.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

//A single purpose cache that temporary caches files on the device
//This is used so that files can be sent to different applications in 
//an intent. For example videos can be sent to a video player.
public class TempFileCache {
	public static final String CACHE_DIR_NAME = "HubCache";
		
	private HashMap<String, String> tempCache = null;
	
	public TempFileCache() {
		this.tempCache = new HashMap<String, String>();
	}
	
	//retrieves a files uri
	//if the file exists in the cache, it returns the cached version
	//if the file doesn't exist, it is downloaded and the location of the temp file is returned
	public String getTempFile(ContentItem item) {
		// The cache is keyed by the item's uri. A stored empty path counts as a miss, the same as
		// no entry.
		String filePath = tempCache.get(item.getUri()); 
		
		if(null != filePath) {
			if(0 < filePath.length()) {
				//the file was previously downloaded, use the cached file
				return filePath;
			}
		}

		//use the old URI as the new file name
		String filename = item.getUri(); 
		
		//create the destination .ext
		String ext = item.getExtension();
		// An item with no extension gets a ".txt" suffix, so a suffix is always passed to
		// createTempFile. For example "mp4" becomes ".mp4".
		if(0 == ext.length()) {
			ext = "txt";
		}
		ext = "." + ext;
		
		//create the destination filename
		if(0 < item.getTitle().length()) {
			filename = PathUtils.createValidPathSegment(item.getTitle(), false);
		}
		else {
			filename = PathUtils.createValidPathSegment(filename, false);
		}

		//createTempFile needs a prefix of at least three characters
		if(3 > filename.length()) filename = filename + "___";

		//cache the file locally
		InputStream is = null;
		FileOutputStream os = null;		
		try {
			File file = Environment.getExternalStorageDirectory();		
			File newFolder = new File(file, CACHE_DIR_NAME);
			// The result of mkdirs is ignored. If the folder cannot be created, createTempFile
			// throws an IOException and the original uri is returned.
			newFolder.mkdirs();
			//create a temporary file name, by first creating the file
			//and then deleting it, so we have a free destination filename
			File temp = File.createTempFile(filename, ext, newFolder);
			filePath = temp.getAbsolutePath(); //store the download location
			// Only the unique name is kept. The file is created again by the FileOutputStream
			// below.
			temp.delete(); //we only need the filename from the temp file
			
			is = item.getNode().getInputStream(item, null);
			// Nothing is cached here, so the next call for this item tries again.
			if(null == is) {
				//node doesn't have a stream, use the original file path
				return item.getUri();
			}
			
			os = new FileOutputStream(filePath);	
	        byte[] buffer = new byte[4096];
	        int read = is.read(buffer);	
	        // The loop ends when read returns -1 at end of stream, and also if it returns 0.
	        while(0 < read) {
	        	os.write(buffer, 0, read);
	        	read = is.read(buffer);	 
	        }
			
	        // The path is recorded only after the whole stream was copied. A failed copy leaves no
	        // entry, so a partial file is never returned from the cache.
	        this.tempCache.put(item.getUri(), filePath);	      
		} catch (IOException e) {
			//something went wrong, return the original URI instead of the temp file
			e.printStackTrace();
			return item.getUri();
		} finally {
			try {
				if(null != is) is.close();
				if(null != os) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return filePath;
	}
	
	//removes all the cached files
	public void deleteCache() {
		// Only files tracked in the map are deleted here. The background task then empties the
		// whole cache folder, including files not in the map.
		if(null != this.tempCache) {
			for(Map.Entry<String, String> e : this.tempCache.entrySet()) {
				File file = new File(e.getValue());
				file.delete();
			}
			tempCache.clear();
		}
		//also clear the cache directory in the background
		try { new RemoveCache().execute(); } catch(Exception e) {/*just ignore any errors here*/}
	}
	
	
	//deletes the cache directory and its files in the background
	private class RemoveCache extends CustomAsyncTask<Void, Void, Void> { 
		protected RemoveCache() {
			
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			File file = Environment.getExternalStorageDirectory();
			File directory = new File(file, CACHE_DIR_NAME);
			if(directory.exists()) {
		        // listFiles returns null if the path is not a directory or cannot be read. Only
		        // files directly in the folder are deleted.
		        File[] entries = directory.listFiles();
		        if(null != entries) {
			        for(File f : entries) {
			        	f.delete();
			        }
		        }
		        //delete the directory, this can only be done when it's empty
				directory.delete();	
			}
			return null;
		}
	}
}
