/*
 * Presents playlists as an expandable list: each playlist is a group row with its name and video
 * count, and its videos are child rows with name, size, extension, date and thumbnail. Lookups and
 * binding lock on the current ListOfPlaylists, and bad group or child indexes are caught and
 * turned into null or zero instead of being thrown. Ids are plain positions and are declared
 * unstable. setNew swaps the data source and asks the list to refresh. Rows are rebound on every
 * call, with selection choosing dark or light colours.
 */
package com.norritix.views.videos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.VideoItem;

import java.text.SimpleDateFormat;

public class PlaylistsViewListAdapter extends BaseExpandableListAdapter {

    private NorriTixActivity activity;
    /**
     * Replaced by setNew; each synchronized block locks whichever instance is current at the time
     * of the call.
     */
    private ListOfPlaylists playlists;
    private LayoutInflater li;
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");

    public PlaylistsViewListAdapter(NorriTixActivity activity, ListOfPlaylists playlists) {
        this.activity = activity;
        this.playlists = playlists;
        this.li = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }


    /**
     * A null argument keeps the current playlists, but observers are still notified.
     */
    public void setNew(ListOfPlaylists pls){
        if( pls != null){
            playlists = pls;
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            // An out-of-range group or child, or a null list along the way, is printed and yields
            // null.
            synchronized (playlists) {
                return playlists.getList().get(groupPosition).getList().get(childPosition);
            }
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch(IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so they shift when entries move, which matches hasStableIds returning
        // false.
        return childPosition;
    }

    
    /**
     * Child row cache of views and the positions last bound; getChildView rebinds on every call
     * regardless of these values.
     */
    public class VideoItemHolder{
        public int childPosition;
        public int groupPosition;
        public TextView nameTV;
        public TextView sizeTV;
        public TextView typeTV;
        public TextView dateTV;
        public ImageView iv;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,   View convertView, ViewGroup parent) {         
        
        View v = convertView;
        try {            
            
            if (playlists == null){
                return null;
            }
            final VideoItem pi;            
            VideoItemHolder ih;
            if (v == null) {            
                // Child rows reuse the picture details layout and its TextView and ImageView ids.
                v = li.inflate(R.layout.pictures_details_item, null);                            
                ih = new VideoItemHolder();    
                ih.childPosition = childPosition;
                ih.groupPosition = groupPosition;
                ih.nameTV = (TextView) v.findViewById(R.id.TextView01);
                ih.sizeTV = (TextView) v.findViewById(R.id.TextView03);
                ih.typeTV = (TextView) v.findViewById(R.id.TextView04);
                ih.dateTV = (TextView) v.findViewById(R.id.TextView05);                        
                ih.iv = (ImageView) v.findViewById(R.id.ImageView01);
                v.setTag(ih);
            } else {
                ih = (VideoItemHolder)v.getTag();                
            }            
            ih.childPosition = childPosition;
            ih.groupPosition = groupPosition;
            
            synchronized (playlists) {                
                // getChild locks playlists again, which a Java monitor allows on the same thread.
                // If it returns null, the dereference below throws and the outer catch prints it,
                // leaving the row as it was.
                pi = (VideoItem)getChild(groupPosition,childPosition);           
                // Selected videos get a black row with white text, and all others get the list
                // background with black text. Both branches set all four colours because rows are
                // reused.
                if( pi.getSelected() ){
                    v.setBackgroundColor(Color.BLACK);
                    ih.nameTV.setTextColor(Color.WHITE);
                    ih.sizeTV.setTextColor(Color.WHITE);
                    ih.typeTV.setTextColor(Color.WHITE);
                    ih.dateTV.setTextColor(Color.WHITE);
                } else {
                    v.setBackgroundResource(R.drawable.list_bkg);
                    ih.nameTV.setTextColor(Color.BLACK);
                    ih.sizeTV.setTextColor(Color.BLACK);
                    ih.typeTV.setTextColor(Color.BLACK);
                    ih.dateTV.setTextColor(Color.BLACK);
                }
                ih.nameTV.setText(pi.getTitle());
                ih.sizeTV.setText(pi.getFormattedFileSize());
                ih.typeTV.setText(pi.getExtension());
                ih.dateTV.setText(sdf.format(pi.getDate()));
                if(activity.getCurrentNode().isAsync()){
                    CommonItemHolder cih = new CommonItemHolder();
                    cih.iv = ih.iv;
                    cih.uri = pi.getThumbnailUri();
                    cih.item = pi;
                    // The downloader gets a fresh holder with the image view, thumbnail uri and
                    // item, and it receives the item's ID where the other adapters pass a
                    // position.
                    ImageDownloader.setImageAsync(activity, activity.getCurrentNode(), 
                            pi, cih, pi.getID(), null);
                }else{                           
                    // Loaded on the calling thread while the playlists lock is held; a null result
                    // shows the default video icon.
                    Bitmap b = activity.getCurrentNode().loadThumbnailImage(pi);                
                    if ( b== null ){
                        ih.iv.setImageResource(R.drawable.default_video);  
                    } else {
                        ih.iv.setImageBitmap(b);
                    }                
                }
            }                     
   
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            // Zero when playlists is null, the group index is out of range, or a list along the
            // way is null.
            return playlists == null ? 0 : (playlists.getList().get(groupPosition).getList().size());           
        }  catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch(IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object o = null;
        try {
            // Null when playlists is null or no group exists at that index.
            if(playlists != null) o = playlists.getList().get(groupPosition);
        } catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch(IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return o;
    }

    @Override
    public int getGroupCount() {
        int i = 0;
        try {
            // Zero when playlists or its list is null.
            if(playlists != null && playlists.getList() != null) {
                i = playlists.getList().size();
            }
        }  catch(NullPointerException ex) {
            ex.printStackTrace();
        } catch(IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return i;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    
    public class PlaylistItemHolder{
        public TextView nameTV;
        public TextView countTV;
        public RelativeLayout rootRL;
        public ImageView iv;        
        public int groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
        // Prints the group position to standard output on every group bind.
        System.out.println(groupPosition);        
        if (playlists == null){
            return null;
        }
        View v = convertView;
        PlaylistItemHolder ih;
        if (v == null) {
            // Group rows reuse the picture folder layout; the holder keeps the root RelativeLayout
            // so that both it and the row get backgrounds.
            v = li.inflate(R.layout.pictures_folder_item, null);
            ih = new PlaylistItemHolder();
            ih.rootRL = (RelativeLayout)v.findViewById(R.id.RelativeLayout01);
            ih.nameTV = (TextView) v.findViewById(R.id.TextView01);
            ih.countTV = (TextView) v.findViewById(R.id.TextView02);
            ih.iv = (ImageView) v.findViewById(R.id.ImageView01);
            v.setTag(ih);
        } else {
            ih = (PlaylistItemHolder) v.getTag();
        }
        
        ih.groupPosition = groupPosition;
        try {
            
            synchronized (playlists) {
                Playlist pl = (Playlist)getGroup(groupPosition);
                
                // A selected playlist shows a black row, white text and the down folder icon.
                // Otherwise it shows a white row, the list background on the root, black text and
                // the up icon.
                if( pl.getSelected() ){
                    v.setBackgroundColor(Color.BLACK);
                    ih.rootRL.setBackgroundColor(Color.BLACK);
                    ih.iv.setImageResource(R.drawable.icon_folders_down);
                    ih.nameTV.setTextColor(Color.WHITE);
                    ih.countTV.setTextColor(Color.WHITE);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                    ih.rootRL.setBackgroundResource(R.drawable.list_bkg);
                    ih.iv.setImageResource(R.drawable.icon_folders_up);
                    ih.nameTV.setTextColor(Color.BLACK);
                    ih.countTV.setTextColor(Color.BLACK);
                }
                
                ih.nameTV.setText(pl.getName());            
                
                // The text is the size followed by " Videos", for example a playlist of 3 shows "3
                // Videos".
                ih.countTV.setText(pl.getList().size() + " Videos");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }


}
