/*
 * Watches a set of paths for deletions and forwards every event to one listener. Each path gets
 * its own SingleFileObserver registered for DELETE and DELETE_SELF. Paths given to the constructor
 * deliver nothing until startWatching is called. addObservedPath starts its observer at once and
 * first stops and drops any existing observer for the same path.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.os.FileObserver;
import android.text.TextUtils;

import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

@Singleton
public class MediaFileObserver {

	private final Log log;
	private ArrayList<SingleFileObserver> observers = new ArrayList<SingleFileObserver>();
	
	private OnMediaChangedListener listener;
	
	public MediaFileObserver (Log log, List<String> observedPathes, int mask, OnMediaChangedListener listener) {
		this.log = log;
		int size = observedPathes.size();
		for (int i=0; i< size; i++) {
    		observers.add(new SingleFileObserver(observedPathes.get(i), 
                    FileObserver.DELETE | FileObserver.DELETE_SELF));
    	}
		this.listener = listener;
	}
	
	public final void addObservedPath(String path, int mask) {
		SingleFileObserver sfo = new SingleFileObserver(path, FileObserver.DELETE | FileObserver.DELETE_SELF);
    	// indexOf finds an existing observer through equals, which compares only the path string.
    	int index = observers.indexOf(sfo);
    	if (index >= 0) {
    		observers.get(index).stopWatching();
    		observers.remove(index);
    		log.verboseFormat("MediaFileObserver", "addObservedPath, remove old existing, path: %s", path);
    	}
    	observers.add(sfo);
    	sfo.startWatching();
	}
	
    public final void startWatching() {
        for (SingleFileObserver observer : observers) {
            observer.startWatching();
        }
    }
    
    public final void stopWatching() {
        for (SingleFileObserver observer : observers) {
            observer.stopWatching();
        }
    }
	
	private class SingleFileObserver extends FileObserver {
        
        private String path;
        
        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }
        
        @Override
        public void onEvent(int event, String fileName) {  
            // Builds the full path of the affected entry: "/sdcard/DCIM" with "a.jpg" gives
            // "/sdcard/DCIM/a.jpg". A null file name gives "/sdcard/DCIM/". The listener is called
            // on FileObserver's own event thread.
            String hit = path + "/" + (fileName == null ? "" : fileName);
            listener.onMediaChanged(event, hit);
        }
        
        @Override
        public boolean equals(Object o) {
            return o instanceof SingleFileObserver &&
                TextUtils.equals(((SingleFileObserver) o).path, this.path);
        }
        
    }
	
	interface OnMediaChangedListener {

        public void onMediaChanged(int event, String path);

    }

}
