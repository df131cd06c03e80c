/*
 * An ArrayAdapter of ContentItem rows with two constructors, each keeping a LayoutInflater built
 * from the context. prepareView styles one row view from two facts: whether the item is the song
 * now playing and whether it is selected.
 */
package com.norritix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.norritix.PlaybackService;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

public class CheckableListAdapter extends ArrayAdapter<ContentItem> {
    /**
     * Protected, so subclasses can use the same inflater that both constructors build from the
     * context.
     */
    protected LayoutInflater mInflater;

    public CheckableListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
    }

    public CheckableListAdapter(Context context, int resource, ArrayList<ContentItem> items) {
        super(context, resource, items);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Playing rows only get a background color, picked by selection. Other rows also get their
     * three labels recolored: selected rows use the black background and black-text color.
     * Unselected rows use the white-text color and a striped background by position, so position 3
     * gets list_item_odd and position 4 gets list_item_even.
     */
    protected void prepareView(ViewGroup parent, View v, int position, ContentItem ci) {
        boolean playing = false;
        // The current song is only compared when the parent is a ListView. With any other parent,
        // or when any step of the lookup throws, playing stays false.
        if(parent instanceof ListView){
            try{
                playing = ci.getUri().equals(PlaybackService.singletone.getPlayback().getCurrentSong().getUri());
            }
            catch (Exception e){
                // can receive null pointer if the playback service isn't loaded yet
            }
        }

        if(playing){
            if(ci.getSelected()){
                v.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_now_playing_selected_background));
            }
            else {
                v.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_now_playing_background));
            }
        }
        else {

            // For non-playing rows, v must contain all three label ids as CheckedTextView.
            // Otherwise the cast throws, or setTextColor fails on a missing view.
            CheckedTextView titleTextView = (CheckedTextView) v.findViewById(R.id.SongNameLabel);
            CheckedTextView artistTextView = (CheckedTextView) v.findViewById(R.id.SongArtistLabel);
            CheckedTextView albumTextView = (CheckedTextView) v.findViewById(R.id.SongAlbumLabel);
            if(ci.getSelected()){
                v.setBackgroundColor(getContext().getResources().getColor(R.color.songs_list_black_bg));

                titleTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_black_text_color));
                artistTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_black_text_color));
                albumTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_black_text_color));
            }
            else {
                titleTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_white_text_color));
                artistTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_white_text_color));
                albumTextView.setTextColor(getContext().getResources().getColor(R.color.songs_list_white_text_color));

                if(position % 2 != 0)
                    v.setBackgroundResource(R.drawable.list_item_odd);
                else
                    v.setBackgroundResource(R.drawable.list_item_even);
            }

        }
    }
}
