/*
 * Adapter that shows video thumbnails from a shared list of ContentItems, each treated as a
 * VideoItem. A reused row carries a CommonItemHolder. If that holder already shows the same
 * position, only the selection background is refreshed. Otherwise the thumbnail is loaded,
 * asynchronously through ImageDownloader for async nodes or directly from the current node. The
 * background colour is then set from the selection. addItem and the loading block lock the same
 * list.
 */
package com.norritix.views.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.VideoItem;

import java.util.ArrayList;

public class ThumbsViewListAdapter  extends ArrayAdapter<ContentItem> {

	LayoutInflater li;
	private ArrayList<ContentItem> items;
	NorriTixActivity activity;

	public ThumbsViewListAdapter(NorriTixActivity activity, ArrayList<ContentItem> data) {
		super(activity, R.layout.videos_thumb_item, data);
		synchronized(data) {
			// The list is kept by reference and also passed to ArrayAdapter, so outside changes to
			// it show up here.
			this.items = data;
			
		}
		this.activity = activity;
		li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(ContentItem vi){
		synchronized (items) {
			this.items.add(vi);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// Every item must be a VideoItem, or the cast throws ClassCastException.
		VideoItem video = (VideoItem)items.get(position);
		if(vi == null){
			vi = li.inflate(R.layout.videos_thumb_item, null);
			CommonItemHolder holder=new CommonItemHolder();
			holder.iv=(ImageView)vi.findViewById(R.id.ImageView01);
			holder.index = position;
			holder.selected = video.getSelected();
			vi.setTag(holder);
		}else{
			CommonItemHolder holder=(CommonItemHolder)vi.getTag();
			// The same position means the image is already in place, so returning early avoids
			// reloading the thumbnail on every redraw.
			if(holder.index == position){
				// The background is repainted only when the selection has changed since the last
				// bind.
				if(holder.selected != video.getSelected()){
					if(video.getSelected())
						vi.setBackgroundColor(getContext().getResources().getColor(R.color.thumb_border_selected));
					else
						vi.setBackgroundColor(getContext().getResources().getColor(R.color.thumb_border_normal));
				}
				holder.selected  = video.getSelected();
				return vi;
			}
		}
		CommonItemHolder holder=(CommonItemHolder) vi.getTag();
		try{
			// Idea: image will be set async for async nodes, otherwise loaded directly
			synchronized (items) {
				//Post async request to download thumb
				if(activity.getCurrentNode().isAsync())
					ImageDownloader.setImageAsync(activity,activity.getCurrentNode(),video,holder, position, null);
				else{
					Bitmap bm=activity.getCurrentNode().loadThumbnailImage(video);
					if(bm!=null){
						holder.iv.setImageBitmap(bm);
					}
					else
						holder.iv.setImageResource(R.drawable.default_video);			}
				// Recording the position lets the next call for this row take the early return.
				holder.index = position;
				if(video.getSelected())
					vi.setBackgroundColor(getContext().getResources().getColor(R.color.thumb_border_selected));
				else
					vi.setBackgroundColor(getContext().getResources().getColor(R.color.thumb_border_normal));
				holder.selected  = video.getSelected();
			}
		}catch (Exception e) {
			Log.e("ThumbsViewListAdapter", "Could not set thumbnail for position " + position, e);
			holder.iv.setImageResource(R.drawable.default_video);
		}
		return vi;
	}


}
