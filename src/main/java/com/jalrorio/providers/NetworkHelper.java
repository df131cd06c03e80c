/*
 * Lazily created single instance whose image and media lookups both return null.
 */
package com.jalrorio.providers;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

public class NetworkHelper {
 
	private  static NetworkHelper signetone = null;
	
	/**
	 * The instance is built on the first call and reused after that.
	 */
	public static NetworkHelper GetInstance() {
		if (signetone==null)
			signetone = new NetworkHelper();
        return signetone;
    }	
	
	public Drawable GetImageDrawable(String sUri){
		return null;
	}
	
	public MediaPlayer GetMediaInputStream(String sUri){
		return null;
	}
	
	
}
