/*
 * Feeds a list widget with one row per DescriptionItem. Each row shows the item's title, a
 * progress bar that is swapped for a completed label at exactly 100, a size and resolution line,
 * and a thumbnail that Glide loads from the item's local file. getView reuses recycled rows
 * through the PrintItemViewHolder stored in each row's tag, so child views are looked up only when
 * a row is first inflated.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;

import java.util.List;

class PrintItemAdapter extends BaseAdapter
{

    /**
     * The constructor stores the caller's list without copying it, and getCount, getItem and
     * getView all read it directly.
     */
    private List<DescriptionItem> items;
    private Converter converter;

    PrintItemAdapter(List<DescriptionItem> items, Converter converter )
    {
        this.items = items;
        this.converter = converter;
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PrintItemViewHolder viewHolder;
        View view = convertView;

        // A null convertView means there is no recycled row, so one is inflated under the parent
        // without attaching it, and its holder is cached in the tag. The inflater comes from
        // casting the parent's context, so the list must be hosted in an Activity.
        if(view == null)
        {
            view = ((Activity)parent.getContext()).getLayoutInflater().inflate(R.layout.z,parent,false);
            viewHolder = new PrintItemViewHolder(view);
            view.setTag(viewHolder);

        }
        else
        {
            // A recycled row already carries the holder that was set when it was inflated, so no
            // view lookups are repeated.
            viewHolder = (PrintItemViewHolder)convertView.getTag();
        }
        DescriptionItem item = (DescriptionItem)getItem(position);
        if(item != null)
        {
            viewHolder.title.setText(item.getTitle());
            int progress = item.getProgress();
            // Only an exact 100 counts as done: at 100 the bar hides and the completed label
            // shows, while 99 or any other value keeps the bar visible at that progress.
            boolean isCompleted = 100 == progress;
            viewHolder.progressBar.setVisibility(isCompleted?View.GONE:View.VISIBLE);
            viewHolder.progressBar.setProgress(progress);

            viewHolder.completedView.setVisibility(isCompleted?View.VISIBLE:View.GONE);

            // The details text is the size passed through Converter.toByteUnitValue. When the item
            // reports a resolution, a comma and that resolution follow. The cast below requires
            // each item to be a PictureDescriptionItem.
            String details = Converter.toByteUnitValue(item.getContentType().getSize()).toString();
            String resolution = ((PictureDescriptionItem) item).getResolution();
            if(resolution != null)
            {
                details += ", " + resolution;
            }
            viewHolder.details.setText(details);
            Context context = view.getContext();
            String localFilePath = item.getLocalFilePath();
            boolean hasLocalFile = localFilePath!=null;
            ImageView thumbnailView = viewHolder.thumbnail;
            // The thumbnail is loaded only when the item has a local file path, and cleared otherwise.
            if(hasLocalFile)
            {
                Glide.with(context)
                        .load(localFilePath)
                        .centerCrop()
                        .into(thumbnailView);

            }
            else
            {
                // Clearing both the Glide request and the drawable matters for recycled rows,
                // which could otherwise keep, or later receive, the image of the item they showed
                // before.
                Glide.clear(thumbnailView);
                thumbnailView.setImageDrawable(null);
            }

        }
        return view;
    }
}
