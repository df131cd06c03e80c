/*
 * Supplies the image cells of a Gallery-based cover flow, one per photo in the shared item list. A
 * recycled view whose tag already holds the requested index is returned untouched. Any other view
 * is rebound, and its thumbnail comes from the memory cache, a background download, or a direct
 * load by the activity's current node. Each rebound view is sized by the dimensions from
 * setImageDimensions; until that is called both fields are 0, so cells get zero width and height.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.MemoryCache;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;

public class CoverFlowListAdapter extends BaseAdapter {
    
    NorriTixActivity activity;
    ArrayList<ContentItem> items; 

    protected int iImageWidth;
    protected int iImageHeight;
    
    public void setImageDimensions(int width, int height) {
    	iImageWidth = width;
    	iImageHeight = height;
    }
    
    /**
     * Halves the scale for each step away from the centre, whatever the sign: offset 0 gives 1.0,
     * offset 1 or -1 gives 0.5, and offset 3 gives 0.125.
     */
    public float getScale(boolean focused, int offset) {
        /* Formula: 1 / (2 ^ |offset|) */
        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
    }
    
    private class ItemHolder
	{		
	    public ImageView iv;
		public int index;
	}  
    
    public CoverFlowListAdapter(NorriTixActivity activity, ArrayList<ContentItem> items) { 
        super();        
        this.activity = activity;        
        this.items = items;        
    }    
    
    /**
     * Inflates one cover flow cell whose image is centred without cropping, and tags it with the
     * index it was built for; the only caller shown passes an empty text.
     */
    private View createItem(int index, String text) {
        RelativeLayout item = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.coverflow_item, null);

        if (item != null) {
	        ImageView image = (ImageView) item.findViewById(R.id.CoverFlowItemImageView);

	        if (image != null) {
	        	image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        }

	        TextView textView = (TextView) item.findViewById(R.id.CoverFlowItemTextView);

	        if (textView != null) {
	                textView.setText(text);
	        }
	        
	        ItemHolder ih = new ItemHolder();            
	        ih.index = index;                
	        item.setTag(ih); 
        }

        return item;
    }    
    
    @Override
    public int getCount() {
        return items.size();
    }    

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }    
    
    @Override
    public long getItemId(int position) {
        return position;
    }    
    
     @Override
     public View getView(int i, View convertView, ViewGroup viewGroup) {

    	 	if(convertView != null ) {        	
        
	    	 	ItemHolder ih = (ItemHolder) convertView.getTag();        
	            // A recycled view already showing this index is returned as it is, without
	            // reloading the image or resetting its layout params.
	            if(ih.index == i) {
	            	return convertView;
	            }
            }
        
            View view = (convertView != null) ? convertView : createItem(i, "");

            try {
            	synchronized(items) {
            		PhotoItem simpleSong = (PhotoItem)items.get(i);
            		
            		ItemHolder ih;
            		if(convertView != null)
            			ih = (ItemHolder) convertView.getTag();
            		else 
            			ih = new ItemHolder();
            		ih.index = i;
            		
            		ih.iv = (ImageView) view.findViewById(R.id.CoverFlowItemImageView);
 
            		if( activity.getCurrentNode().isAsync()) {
            				
	            		// The cache is used only when the node wants thumbnails cached and one is
	            		// present. Otherwise a placeholder is shown at once, and ImageDownloader
	            		// is started with the node, the thumbnail URI and the image type, so the
	            		// real image arrives later.
	            		if(simpleSong.getNode().needCaching(MemoryCache.ImageType.THUMBNAIL) && MemoryCache.get(simpleSong.getThumbnailUri())!=null) {
	            			ih.iv.setImageBitmap(MemoryCache.get(simpleSong.getThumbnailUri()));
	            			Log.v("CoverFlow", "bitmap from cache");
	            		}
	            		else {
	            			ih.iv.setImageResource(R.drawable.default_photo);
	            			new ImageDownloader(ih.iv, activity).execute(activity.getCurrentNode(), simpleSong.getThumbnailUri(), MemoryCache.ImageType.THUMBNAIL);
	            		}
            		} 
            		else {
            			// Synchronous nodes load the thumbnail on the calling thread; a null
            			// bitmap falls back to the default photo.
            			Bitmap b = activity.getCurrentNode().loadThumbnailImage(simpleSong);
            			if(b != null)
            				ih.iv.setImageBitmap(b);
            			else
            				ih.iv.setImageResource(R.drawable.default_photo);
            		}
            	}
	        } 
            catch (Exception ex) {        	
            	ex.printStackTrace();
            }
                 
            final int width = iImageWidth;
    		final int height = iImageHeight;
    		
    		// Children of a Gallery need Gallery.LayoutParams; every cell gets the same width and
    		// height.
    		view.setLayoutParams(new Gallery.LayoutParams(width, height));
    		return view ;    
     }

}
