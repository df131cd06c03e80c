/*
 * Dialog for choosing a single video from a RealTimes group, titled for adding audio to a story.
 * setStory must run first: it supplies the group that createContentQuery reads and the start date
 * the list scrolls to when a query ends in mode 1. Selection mode is forced on when the view
 * appears. selectMediaEntity drops the previously tracked pick before taking a new one. The Add
 * button is enabled only while the selection is non-empty, and the back and Add buttons dismiss
 * the dialog with different result codes.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.MediaDialogViewController;
import com.altarel.IMP.ui.viewcontroller.VisibleItemsContentQuery;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
* A dialog view controller that presents a list of videos, events or stories and allows selecting only a single video item.
*/
public final class SelectVideoForRealtimesAudioViewController extends MediaDialogViewController {
    private ImageButton mCancelButton;
    private Button mOkButton;
    private Date mScrollToDate;
    /**
     * The entity this class last selected, tracked so it can be deselected when another is picked.
     */
    private MediaEntity mSelectedMediaEntity;
    private RealTimesGroup mRealTimesGroup;

    /**
     * Sets the events or stories for which the dialog will display videos.
     *
     * @param realtimesGroup Events or stories which contains the videos.
     */
    public void setStory(RealTimesGroup realtimesGroup) {
        mRealTimesGroup = realtimesGroup;
        // The group's start date is remembered so the list can scroll there after the query
        // finishes.
        mScrollToDate = realtimesGroup.getStartDate();
    };

    /**
     * Retrieves the selected video item or <code>null</code> if no video is selected.
     *
     * @return The selected video item or <code>null</code> if no video is selected.
     */
    public MediaEntity getSelectedVideo() {
          // Reads the first entry of the base class selection, not mSelectedMediaEntity.
          return this.getSelection().first() ;
    }

    @Override
    protected void viewWillAppear() {
        super.viewWillAppear();
        setSelectionMode(true); // force selection mode
    }

    @Override
	protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = super.onCreateContentView(layoutInflater, parent, savedInstanceState);
        
        // cancel button
        mCancelButton = (ImageButton) view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);
        
        // title label
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(R.string.add_audio_to_story);

        // ok button
        mOkButton = (Button) view.findViewById(R.id.right_button);
        mOkButton.setText(R.string.artvc_add_button);
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setOnClickListener(this);
        // Passing null disables Add until the user picks a video.
        validateButtons(null);
        
		return view;
	}

    @Override
    public void onClick(View view) {
        // Back dismisses with 0 and Add with 1. Any other view goes to the base class handler.
        if (mCancelButton == view) {
            dismiss(0);
        } else if (mOkButton == view) {
            dismiss(1);
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected int getContentViewBehavior() {
        return 0;
    }

    @Override
    protected boolean shouldEnableContentOverlay() {
        return false;
    }

    @Override
    protected int getViewResourceID() {
        return R.layout.select_video_for_rt_audio_dialog;
    }
    
    @Override
    protected void onSelectionDidChange(Selection selection) {
        validateButtons(selection);
    }

    @Override
    public void selectMediaEntity(MediaEntity mediaEntity) {
        // Deselecting the earlier pick first keeps one item selected. For example, picking B while
        // A is selected deselects A, then selects B.
        if (mSelectedMediaEntity != null) {
            deselectMediaEntity(mSelectedMediaEntity);
        }

        mSelectedMediaEntity = mediaEntity;
        super.selectMediaEntity(mediaEntity);
    }

    @Override
    public void deselectMediaEntity(MediaEntity mediaEntity) {
        super.deselectMediaEntity(mediaEntity);

        // The tracked pick is cleared only when it is the entity being removed; deselecting
        // another entity leaves it set.
        if (mSelectedMediaEntity == mediaEntity) {
            mSelectedMediaEntity = null;
        }
    }

    @Override
    protected MediaSectionHeaderView newHeaderView(Context context, int viewKind) {
        MediaSectionHeaderView headerView = super.newHeaderView(context, viewKind);
        headerView.setBackgroundResource(R.color.theme_light_dialog);

        return headerView;
    }

    @Override
    protected void bindHeaderView(MediaSectionHeaderView headerView, MediaEntity media, int viewMode) {
        super.bindHeaderView(headerView, media, viewMode);

        // The per-section multi-select button is hidden for every header in this dialog.
        headerView.setShowsMultiSelectButton(false);
    }

    private void validateButtons(Selection selection) {
        boolean enable = false;

    	// Both a null and an empty selection leave Add disabled.
    	if (selection != null && selection.size() != 0) {
    		enable = true;
    	}

        mOkButton.setEnabled(enable);
    }

    @Override
    protected Object getDefaultQueryDescriptorKey() {
        // Always the same key, so getDefaultQueryDescriptorForKey always builds the same
        // descriptor.
        return 0;
    }
    
    @Override
    protected MediaContentQuery createContentQuery() {
        // When IMPUtil.areAllExternal reports true for the group's items, the query is built from
        // the group's own video items; otherwise a VisibleItemsContentQuery is used.
        // mRealTimesGroup must already be set by setStory.
        MediaContentQuery query = IMPUtil.areAllExternal(mRealTimesGroup.getItems())?
            new MediaContentQuery(getVideoItemsFromRTG(mRealTimesGroup)):new VisibleItemsContentQuery();  
        return query;
    }
    
    private List<MediaEntity> getVideoItemsFromRTG(RealTimesGroup realtimesGroup) {
        // Capacity is the group's full count. Only items whose isVideo is true are kept, in group
        // order.
        List<MediaEntity> videoItems = new ArrayList<MediaEntity>(realtimesGroup.getCount());
        for (MediaItem mediaItem : realtimesGroup.getItems()) {
            if (mediaItem.isVideo()) {
                videoItems.add(mediaItem);
            }
        }
        return videoItems;
    }

    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key) {
        MediaContentQueryDescriptor querydescriptor = new MediaContentQueryDescriptor();
        querydescriptor.setMask(65280);
        querydescriptor.setOffset(0);
        querydescriptor.setOptions(32779);
        querydescriptor.setReversed(true);

        return querydescriptor;
    }

    @Override
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult queryResult, Exception e, int mode) {
        super.onQueryDidEnd(query, queryResult, e, mode);
        // The scroll to the group's start date happens only for queries ending in mode 1, after
        // the base class has handled the result.
        if(mode == 1){
            scrollToMediaItemWithReleaseDate(mScrollToDate);
        }
    }
}
