/*
 * Backs a RecyclerView that shows one slide per ResourceSummaryGroup in an array fixed at
 * construction. onCreateViewHolder inflates a single layout and caches its child views in a
 * ViewHolder. onBindViewHolder has the ShareVisitor fill that holder from the group at the
 * position, together with the shared title. onViewRecycled clears the thumbnail before the holder
 * is reused.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.minonia.android.util.Log;

public class ShareSlidesViewAdapter extends RecyclerView.Adapter {

    private final Log log;
    private PagingActivity pagingActivity;
    /**
     * The caller's array is kept as is, not copied, so later writes to it show up on the next
     * bind. A null array means an empty list.
     */
    private ResourceSummaryGroup[] groups;
    private ShareVisitor visitor;
    private LayoutInflater layoutInflater;
    private final DescriptionItemHelper descriptionItemHelper;
    private String title;

    /**
     * Every position reports the same id, 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null array gives zero items, so RecyclerView never asks to bind and groups is never
        // indexed while null.
        int itemCount = groups != null ? groups.length : 0;
        log.verboseFormat("ShareSlidesViewAdapter", "getItemCount, itemCount: %d", itemCount);
        return itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        log.verboseFormat("ShareSlidesViewAdapter", "onBindViewHolder, position: %d, holder: %s", position, viewHolder);
        // The position indexes straight into groups. It is valid only while the array length still
        // matches the count last returned.
        visitor.visitResourceSummaryGroup(groups[position], viewHolder, title);
        // Runs after the visitor so it works on the views as the visitor has just filled them.
        DescriptionItemHelper.updateTextVisibility(viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so all items share one layout.
        log.verboseFormat("ShareSlidesViewAdapter", "onCreateViewHolder.called");

        // Create a new view, defines the UI of the list item
        View scannerItemView = layoutInflater
                .inflate(R.layout.ca, parent, false);

        // Creates a ViewHolder and stores references to the child views
        ViewHolder viewHolder = new ViewHolder(scannerItemView);
        // Child views are looked up once here and stored in the holder, so binding needs no
        // findViewById. The thumbnail starts with a fixed drawable until the visitor changes it.
        ImageView thumbnailImage = (ImageView)scannerItemView.findViewById(R.id.dY);
        thumbnailImage.setImageResource(R.drawable.N);
        viewHolder.thumbnail = thumbnailImage;
        scannerItemView.findViewById(R.id.iI).setVisibility(View.VISIBLE);
        viewHolder.setPrimaryView(scannerItemView.findViewById(R.id.jI));
        viewHolder.setSecondaryView(scannerItemView.findViewById(R.id.A));
        viewHolder.setCheckIcon((ImageView)scannerItemView.findViewById(R.id.ax));

        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing the thumbnail drawable stops a reused holder from briefly showing the previous
        // slide's image. It also leaves the old drawable unreferenced by the view.
        ViewHolder viewHolderSrc = (ViewHolder) holder;
        super.onViewRecycled(viewHolderSrc);
        if(viewHolderSrc.thumbnail != null){
            viewHolderSrc.thumbnail.setImageDrawable(null);
        }
    }

    /**
     * pagingActivity and its activity must be non-null, because the inflater is derived from them
     * here using the application context.
     */
    protected ShareSlidesViewAdapter(Log log, ResourceSummaryGroup[] resourceArray, ShareVisitor visitor,
                                     String title, DescriptionItemHelper descriptionItemHelper, PagingActivity pagingActivity) {
        this.log = log;
        this.pagingActivity = pagingActivity;
        groups = resourceArray;
        this.descriptionItemHelper = descriptionItemHelper;
        this.title = title;
        this.visitor = visitor;
        this.layoutInflater = LayoutInflater.from(this.pagingActivity.getActivity().getApplicationContext());
    }
}
