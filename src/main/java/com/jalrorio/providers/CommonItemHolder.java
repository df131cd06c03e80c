/*
 * Mutable per-row holder that pairs an ImageView with its item, list index, retry count, uri and
 * selection flags.
 */
package com.jalrorio.providers;

import android.widget.ImageView;

public class CommonItemHolder {
	public CommonItemHolder(){
		retryCount=0;
	}

	public CommonItemHolder(ImageView iv, int index){
		this.iv=iv;
		this.retryCount=0;
		this.index=index;
	}
	
	public int retryCount;
	public ImageView iv;
	public ContentItem item;
	public int index;
	public boolean isThumbnail=true;
	public String uri;
	public boolean selected=false;
}
