/*
 * Binds a shared list of photo items to rows showing name, file size, extension, date and a
 * thumbnail, caching child views in a tag holder. Selection drives both the row background and the
 * checked state of the four text views. Thumbnails come through ImageDownloader when the
 * activity's current node is asynchronous; otherwise they are loaded on the spot from that node,
 * with a default icon as fallback.
 */
package com.norritix.views.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.PhotoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PhotoSearchListAdapter extends ArrayAdapter<ContentItem> {

    private ArrayList<ContentItem> items;
    LayoutInflater li;
    NorriTixActivity activity;

    /**
     * The pattern gives an abbreviated month name, an unpadded day and a four-digit year; one
     * instance is shared by all rows of this adapter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
    
    public PhotoSearchListAdapter(NorriTixActivity activity, ArrayList<ContentItem> items) {
        super(activity, R.layout.pictures_details_item, items);
        synchronized (items) {
            this.items = items;
        }
        this.activity = activity;                
        li = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }


    public void addItem(ContentItem ci){
        synchronized (items) {
            items.add(ci);
        }
    }
    
    private class ItemHolder extends CommonItemHolder{
        public CheckedTextView nameTV;
        public CheckedTextView sizeTV;
        public CheckedTextView typeTV;
        public CheckedTextView dateTV;
        public ImageView iv;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;       
        // Every entry must be a PhotoItem, or the cast throws.
        final PhotoItem pi = (PhotoItem)items.get(position);
        ItemHolder ih;
        
        if (v == null) {            
            v = li.inflate(R.layout.pictures_details_item, null);
            ih = new ItemHolder();
            ih.nameTV = (CheckedTextView) v.findViewById(R.id.TextView01);
            ih.sizeTV = (CheckedTextView) v.findViewById(R.id.TextView03);
            ih.typeTV = (CheckedTextView) v.findViewById(R.id.TextView04);
            ih.dateTV = (CheckedTextView) v.findViewById(R.id.TextView05);                        
            ih.iv = (ImageView) v.findViewById(R.id.ImageView01);
            ih.index = position;
            v.setTag(ih);
        } else {
            ih = (ItemHolder)v.getTag();
            // Reuse skips rebinding when the row last showed this position with the same
            // selection; item identity is not compared, so a different item now at that position
            // keeps the old content.
            if (ih.index == position && ih.selected == pi.getSelected()) return v;
            ih.index = position;
        }

        // Any exception is printed and the row is returned as far as it got. Index and selection
        // are already recorded by then, so a later call with the same position and selection
        // returns it unchanged.
        try {
            synchronized (items) {
                if( pi.getSelected() ){
                    v.setBackgroundColor(v.getContext().getResources().getColor(R.color.songs_list_black_bg));
                } else {
                    v.setBackgroundResource(R.drawable.list_bkg);
                }
                
                ih.selected = pi.getSelected();

                ih.nameTV.setChecked(pi.getSelected());
                ih.sizeTV.setChecked(pi.getSelected());
                ih.typeTV.setChecked(pi.getSelected());
                ih.dateTV.setChecked(pi.getSelected());

                ih.nameTV.setText(pi.getTitle());
                ih.sizeTV.setText(pi.getFormattedFileSize());
                ih.typeTV.setText(pi.getExtension());
                ih.dateTV.setText(sdf.format(pi._getDate()));

                Bitmap bmp;
                // The downloader gets a fresh holder carrying only this row's image view, plus the
                // row position.
                if(activity.getCurrentNode().isAsync()){
                    CommonItemHolder cih = new CommonItemHolder();
                    cih.iv = ih.iv;
                    ImageDownloader.setImageAsync(activity, activity.getCurrentNode(), 
                            pi, cih, position, null);
                }else{
                    // Loaded on the calling thread while the list lock is held.
                    bmp= activity.getCurrentNode().loadThumbnailImage(pi);
                    if( bmp != null){
                        ih.iv.setImageBitmap(bmp);
                    }else{
                        // set default photo icon
                        ih.iv.setImageResource(R.drawable.default_photo);
                    }
                }
               
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }
}
