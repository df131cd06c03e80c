package com.norritix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritix.R;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.NodeFactory;

import java.util.ArrayList;

/**
 * Displays the list of context menu items.
 */
public class ContextMenuAdapter extends ArrayAdapter<ContextMenuItem> {

    /**
     *
     * @param ContextMenuOptions items to display
     * @param IconResources is the name of the drawable resource.  This is converted to an integer (for Android object)
     *                      within the constructor by looking into the given context.
     */
    public ContextMenuAdapter(Context context, CharSequence[] ContextMenuOptions, CharSequence[] IconResources) {
        // The base list starts empty; items are added one at a time below.
        super(context, R.layout.media_context_dialog_item);

        //need to grab the lesser size, but allowing NULL parameters (both null : 0 size),
        //(either one null : respective other size), neither null : lesser size)
        int _iNumberOf = 0;
        if (ContextMenuOptions != null && IconResources != null) {
            // For example, 5 labels and 3 icons give 3 items, and the extra labels are dropped.
            _iNumberOf = Math.min(ContextMenuOptions.length, IconResources.length);
        } else if (ContextMenuOptions != null) {
            _iNumberOf = ContextMenuOptions.length;
        } else if (IconResources != null) {
            _iNumberOf = IconResources.length;
        }

        for (int i = 0; i < _iNumberOf; i++) {
            // When only icons are given, every label is null and nothing is added, so the adapter
            // stays empty.
            CharSequence item = ContextMenuOptions != null ? ContextMenuOptions[i] : null;
            CharSequence icon = IconResources != null ? IconResources[i] : null;
            // Icon names are looked up as drawables in this app's package. An unknown name gives
            // id 0.
            int icon_id = icon != null ? context.getResources()
                    .getIdentifier(icon.toString(), "drawable", context.getPackageName()) : 0;
            // Null labels are skipped, so the adapter can hold fewer than _iNumberOf items.
            if (item != null) {
                add(new ContextMenuItem(item.toString(), icon_id));
            }
        }
    }


    /**
     * Same counting rules as above, but the icons are already resource ids.
     */
    public ContextMenuAdapter(Context context, CharSequence[] ContextMenuOptions, int[] IconResources) {
        super(context, R.layout.media_context_dialog_item);

        //need to grab the lesser size, but allowing NULL parameters (both null : 0 size),
        //(either one null : respective other size), neither null : lesser size)
        int _iNumberOf = 0;
        if (ContextMenuOptions != null && IconResources != null) {
            _iNumberOf = Math.min(ContextMenuOptions.length, IconResources.length);
        } else if (ContextMenuOptions != null) {
            _iNumberOf = ContextMenuOptions.length;
        } else if (IconResources != null) {
            _iNumberOf = IconResources.length;
        }

        for (int i = 0; i < _iNumberOf; i++) {
            CharSequence item = ContextMenuOptions != null ? ContextMenuOptions[i] : null;
            int icon_id = IconResources != null ? IconResources[i] : 0;
            if (item != null) {
                add(new ContextMenuItem(item.toString(), icon_id));
            }
        }

    }




        /**
         * One item per node type. A null list throws.
         */
        public ContextMenuAdapter(Context context, ArrayList<NodeFactory.NodeType> ContextMenuOptions) {
        super(context, R.layout.media_context_dialog_item);

        for (NodeFactory.NodeType item : ContextMenuOptions) {
            add(new ContextMenuItem(item, context));
        }
    }

    // The return value of this method represents the actual
    // row in the menu list
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.media_context_dialog_item, parent, false);

        TextView textView = (TextView) view.findViewById(R.id.text_item);
        textView.setText(getItem(position).getName()); // The context menu item list
        ImageView imageView = (ImageView) view.findViewById(R.id.icon_item);
        imageView.setImageResource(getItem(position).getResource()); // The image resources list

        return view;
    }

    /**
     * Removes only the first item whose icon id matches. An id of 0 matches items that have no
     * icon.
     */
    public void disableItem(int resourceId){
        for (int i = 0; i < getCount(); i++) {
            ContextMenuItem item = getItem(i);
            if(item.getResource() == resourceId){
                remove(item);
                break;
            }
        }
    }

    /**
     * newLabel is a string resource id, resolved with the adapter's context. Only the first
     * matching item is renamed.
     */
    public void modifyItemLabel(int resourceId, int newLabel){
        for (int i = 0; i < getCount(); i++) {
            ContextMenuItem item = getItem(i);
            if(item.getResource() == resourceId){
                item.setName(getContext().getString(newLabel));
                break;
            }
        }
    }
}
