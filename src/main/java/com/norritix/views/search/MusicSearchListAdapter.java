/*
 * Binds a shared list of song items to rows showing title, artist and album, caching each row's
 * child views and last bound state in a tag holder so getView can skip rebinding unchanged rows.
 * The same list object backs the ArrayAdapter, and additions, lookups and binding all lock on it.
 * prepareView then sets the checked state of the row's direct checkable children and picks a
 * striped or highlighted background from the item's selection.
 */
package com.norritix.views.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

public class MusicSearchListAdapter extends ArrayAdapter<ContentItem> {

   
    /**
     * The same list passed to the ArrayAdapter superclass, so adding to it changes what the
     * adapter counts and returns.
     */
    private ArrayList<ContentItem> items;
    LayoutInflater li;
    Context context;
   

    public MusicSearchListAdapter(Context context, ArrayList<ContentItem> items) {
        super(context, R.layout.music_song_item, items);
        this.items = items;                
        this.context = context;                    
        li = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    
    /**
     * Adds under the list lock but does not notify observers, so the shown list refreshes only
     * when something else triggers it.
     */
    public void addItem(ContentItem ss){
        synchronized (items) {
            items.add(ss);
        }
    }
    
    public int getSongIndex(ContentItem song){
        synchronized (items) {
            return items.indexOf(song);
        }
    }
    
    public ArrayList<ContentItem> getList(){
        return items;
    }
    
  
    /**
     * Per-row cache holding the found child views plus the position, item and selection last
     * bound, which getView compares to decide whether to rebind.
     */
    class ItemHolder {
        
        public Button bgBtn;
        public TextView song;
        public TextView artist;
        public TextView album;
        public View view;
        public int position;
        public boolean selected;
        public SongItem item;
      
        
    }

    
    /**
     * Recycled rows carry an ItemHolder tag. A row is rebound only when its position, item or
     * selection state differs from what it last showed.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Every entry must be a SongItem, or the cast throws.
        final SongItem simpleSong = (SongItem)items.get(position);
        ItemHolder holder;
        if (v == null) 
        {
            v = li.inflate(R.layout.music_song_item, null);
            holder = new ItemHolder();
            
            holder.view = v;
            
            
            holder.song = (TextView) v.findViewById(R.id.SongNameLabel);
            holder.artist = (TextView) v.findViewById(R.id.SongArtistLabel);
            holder.album = (TextView) v.findViewById(R.id.SongAlbumLabel);
                        
            // A new holder has no item yet, so a freshly inflated row always falls through to
            // binding.
            holder.position = position;
            v.setTag(holder);
        } else {
            holder = (ItemHolder)v.getTag();
            // Position, item identity and selection are the cache key. Changes made in place to the
            // same item, such as a new title, are not redrawn by this call.
            if (holder.position == position && holder.item == simpleSong && simpleSong.getSelected() ==  holder.selected) return v;
        }
        
        
        synchronized (items) {
            // For a fresh row, a null entry leaves the inflated layout without text.
            if (simpleSong == null) {
                return v;
            }           
            
            
            holder.song.setText(simpleSong.getTitle());
            holder.artist.setText(simpleSong.getArtist());
            holder.album.setText(simpleSong.getAlbum());
            // These three fields form the cache key checked on the next reuse of this row.
            holder.position = position;
            holder.selected = simpleSong.getSelected();
            holder.item = simpleSong;
            
            prepareView(v, position, simpleSong);
            
        }
        return v;
    }


    protected void prepareView(View v, int position, ContentItem item) {       
        
        boolean checked = item.getSelected();
        if (v instanceof LinearLayout)
        {
            LinearLayout ll = (LinearLayout)v;
            int count = ll.getChildCount();
            // Only direct children of a LinearLayout root are visited; checkables nested deeper
            // keep their old state.
            for (int i = 0; i < count; i++){
                View cv = ll.getChildAt(i);
                if (cv instanceof Checkable) ((Checkable)cv).setChecked(checked);
            }
        }
        // Unselected rows alternate by position, for example position 3 gives the odd background
        // and 4 the even one; selected rows use one solid colour.
        if (!checked)
        {   
            if ( position % 2 != 0 ){
                v.setBackgroundResource(R.drawable.list_item_odd);
            }
            else
            {
                v.setBackgroundResource(R.drawable.list_item_even);
            }
        }
        else
        {      
            v.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_checked_background));
        }
    }

    int prev = -1;

}
