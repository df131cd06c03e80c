/*
 * Binds a shared list of video items to detail rows with a thumbnail, name, size, extension and
 * date, reusing rows through a tag holder. Thumbnails go through ImageDownloader when the
 * activity's current node is asynchronous and are otherwise loaded directly, with a default video
 * icon shown when none is available. Empty values are shown as "n/a", and getItems hands back the
 * same list.
 */
package com.norritix.views.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.jalrorio.providers.VideoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DetailsViewListAdapter extends ArrayAdapter<ContentItem> {

    private ArrayList<ContentItem> items;
    NorriTixActivity activity;

    LayoutInflater li;
    
    public DetailsViewListAdapter(NorriTixActivity activity, ArrayList<ContentItem> items) {
        super(activity, R.layout.videos_details_item, items);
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
        public  CheckedTextView extTV;
        public CheckedTextView dateTV;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;       
        
        // Every entry must be a VideoItem, or the cast throws.
        VideoItem vi = (VideoItem)items.get(position);
        ItemHolder ih;
        if (v == null) {
            v = li.inflate(R.layout.videos_details_item, null);
            ih = new ItemHolder();
            ih.uri = vi.getThumbnailUri();
            ih.iv = (ImageView) v.findViewById(R.id.ImageView01);            
            ih.nameTV = (CheckedTextView) v.findViewById(R.id.TextView01);
            ih.sizeTV = (CheckedTextView) v.findViewById(R.id.TextView02);
            ih.extTV = (CheckedTextView) v.findViewById(R.id.TextView03);
            ih.dateTV = (CheckedTextView) v.findViewById(R.id.TextView04);            
            ih.index = position;
            // Selection is recorded here, but a new row never takes the early return below, so it
            // is still bound.
            ih.selected = vi.getSelected();
            v.setTag(ih);
        } else {
            ih = (ItemHolder)v.getTag();
            // Only position and selection are compared, so a different item at the same position
            // is not rebound.
            if (ih.index == position && ih.selected == vi.getSelected()) return v;
        }
        // The holder's uri and index now describe this item before the holder is handed to the
        // downloader.
        ih.uri = vi.getThumbnailUri();
        ih.index = position;
        
        try {
            synchronized (items) {
                if(activity.getCurrentNode().isAsync()){
                    // The default icon shows first, and the row's own holder, not a copy, is given
                    // to the downloader.
                    ih.iv.setImageResource(R.drawable.default_video); 
                    ImageDownloader.setImageAsync(activity, activity.getCurrentNode(), 
                            vi, ih, position, null);
                }else{                            
                    Bitmap bitmap = null;
                    // An empty thumbnail uri skips loading and shows the default icon; a null uri
                    // throws here and is swallowed by the outer catch.
                    if(!vi.getThumbnailUri().equals("")){
                        bitmap = activity.getCurrentNode().loadThumbnailImage(vi);
                    }
                    if( bitmap != null){
                        ih.iv.setImageBitmap(bitmap);
                    }else{
                        // set default video icon
                        ih.iv.setImageResource(R.drawable.default_video);                               
                    }
                }
            }
                                   
                
            ih.nameTV.setChecked(vi.getSelected());
            ih.dateTV.setChecked(vi.getSelected());
            ih.extTV.setChecked(vi.getSelected());
            ih.sizeTV.setChecked(vi.getSelected());

            if( !vi.getSelected() ){
                v.setBackgroundResource(R.drawable.list_bkg);
            } else {
                v.setBackgroundColor(Color.BLACK);
            }
                
            ih.selected = vi.getSelected();

            ih.nameTV.setText(vi.getTitle());

            String sfmt = vi.getFormattedFileSize();
            // An empty formatted size is shown as "n/a".
            if(sfmt.length() == 0) sfmt = "n/a";
            ih.sizeTV.setText(sfmt);

            // If getExtension throws IndexOutOfBoundsException, the mime type is shown instead;
            // either value, if empty, becomes "n/a".
            try {
                sfmt = vi.getExtension();
            } catch(IndexOutOfBoundsException e) {
                sfmt= vi.getMimeType(); // get mime type if extension not possible
            }
            if(sfmt.length() == 0) sfmt = "n/a";
            ih.extTV.setText(sfmt);

            // A null date makes format throw NullPointerException, which is caught and shown as a
            // space-padded "n/a".
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                ih.dateTV.setText(sdf.format(vi.getDate()));
            } catch(NullPointerException e) {
                ih.dateTV.setText("             n/a");
            }
        } catch(Exception ex) {
        }
        // Also reached after a silently swallowed exception, in which case the row is only partly
        // bound while its holder already records the new index and uri.
        return v;
    }
    
    
    /**
     * Returns the same list object the adapter binds from, not a copy.
     */
    public ArrayList<ContentItem> getItems(){
        return items;
    }
}
