/*
 * Presents a modal media picker that lists library items in selection mode and drops items whose
 * global persistent ID is in a caller-supplied exclusion set or that are RealTimes videos. It
 * closes through dismiss with 1 for the OK button or 0 for the back button. showModal stores the
 * exclusion set and a target date before presenting. The content query's filter reads that set,
 * and when a query ends with status 1 the list scrolls to the stored date.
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
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.mediatiles.MediaEntityTile;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.MediaSectionSelectionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class AddToRealTimesViewController
        extends MediaSectionSelectionViewController
{
    // the global persistent IDs of the media items to exclude
    private Set<String> mExcludedGpids;

    // the date of the media item to scroll to
    private Date mScrollToDate;

    /**
     * These views are assigned in onCreateContentView, and validateButtons and updateTitle
     * dereference them, so those helpers must run only after the content view exists.
     */
    private ImageButton mCancelButton;
    private TextView mTitleView;
    private Button mOkButton;

    public final void showModal(Set<String> excludedGpids,
                                Date scrollToDate,
                                ViewController.PresentationCompletionHandler completionHandler)
    {
        // A second call while the picker is already shown is ignored, so the stored exclusion set
        // and date are not replaced during a presentation.
        if (!isShownModally())
        {
            mExcludedGpids = excludedGpids;
            mScrollToDate = scrollToDate;

            // The fields are set before presenting so that the query filter and the scroll after
            // the query see the new values.
            showModal(completionHandler);
        }
    }

    @Override
    protected final void viewWillAppear()
    {
        super.viewWillAppear();

        // Turns selection mode on each time the view is about to appear, after the superclass has
        // done its own preparation.
        setSelectionMode(true);
    }

    @Override
    protected final View onCreateContentView(LayoutInflater layoutInflater,
                                             ViewGroup viewGroup,
                                             Bundle savedInstanceState)
    {
        View contentView = super.onCreateContentView(layoutInflater, viewGroup, savedInstanceState);

        // set up the back button
        mCancelButton = (ImageButton) contentView.findViewById(R.id.back_button);
        // The controller itself is the listener, so clicks on the back and OK buttons arrive in
        // onClick below and are told apart by identity.
        mCancelButton.setOnClickListener(this);

        // get the title
        mTitleView = (TextView) contentView.findViewById(R.id.title);

        // set up the OK button
        mOkButton = (Button) contentView.findViewById(R.id.right_button);
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setText(R.string.artvc_add_button);
        mOkButton.setOnClickListener(this);

        // update the title and validate the buttons.
        updateTitle();
        // Passing null keeps the OK button disabled until the first selection change calls
        // validateButtons again.
        validateButtons(null);

        return contentView;
    }

    @Override
    public final void onClick(View view)
    {
        if (mCancelButton == view)
        {
            // The back button dismisses with code 0 and the OK button with code 1. Any other view,
            // such as one the superclass registered, falls through to the superclass handler.
            dismiss(0);
        }
        else if (mOkButton == view)
        {
            dismiss(1);
        }
        else
        {
            super.onClick(view);
        }
    }

    @Override
    protected final int getContentViewBehavior()
    {
        return 0;
    }

    @Override
    protected final boolean shouldEnableContentOverlay()
    {
        return false;
    }

    @Override
    protected final boolean shouldRecomputeTableLayoutOnConfigurationChange()
    {
        return true;
    }

    @Override
    protected final int getViewResourceID()
    {
        return R.layout.add_to_realtimes;
    }

    @Override
    protected final void onSelectionDidChange(Selection previousSelection)
    {
        validateButtons(previousSelection);
        updateTitle();
    }

    private void validateButtons(Selection previousSelection)
    {
        // The button is enabled only when the given selection is non-null and holds at least one
        // item. A selection of size 2 enables it; null or size 0 disables it.
        boolean enableOkButton = previousSelection != null && previousSelection.size() != 0;

        mOkButton.setEnabled(enableOkButton);
    }

    private void updateTitle()
    {
        mTitleView.setText(getSelectedItemsInfoText());
    }

    @Override
    protected final MediaContentQuery createContentQuery()
    {
        return new MediaContentQuery()
        {
            @Override
            protected List<MediaEntity> filterResults(List<MediaEntity> list, MediaContentQueryDescriptor queryDescriptor)
            {
                // Builds a new list rather than removing from the incoming one, so the query's
                // original results are left untouched.
                List<MediaEntity> filteredList = new ArrayList<MediaEntity>();

                for (MediaEntity mediaItem : list)
                {
                    // This relies on showModal having stored a non-null exclusion set. For
                    // example, with three items where one ID is excluded and another item is a
                    // RealTimes video, only the remaining item is kept.
                    if (!mExcludedGpids.contains(mediaItem.getGlobalPersistentID()) &&
                        !mediaItem.isRealTimesVideo())
                    {
                        filteredList.add(mediaItem);
                    }
                }

                return filteredList;
            }
        };
    }

    @Override
    protected final Object getDefaultQueryDescriptorKey()
    {
        // A single constant key is used, so every query is built from the one descriptor returned
        // below.
        return 0;
    }

    @Override
    protected final MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key)
    {
        MediaContentQueryDescriptor queryDescriptor = new MediaContentQueryDescriptor();

        // The mask, options and reversed flag are passed through as given, and offset 0 starts
        // from the first result.
        queryDescriptor.setMask(130816);
        queryDescriptor.setOffset(0);
        queryDescriptor.setOptions(32779);
        queryDescriptor.setReversed(true);

        return queryDescriptor;
    }

    @Override
    protected final void onQueryDidEnd(MediaContentQuery mediaContentQuery,
                                       MediaContentQueryResult result,
                                       Exception e,
                                       int status)
    {
        super.onQueryDidEnd(mediaContentQuery, result, e, status);

        // Only a query that ends with status 1 triggers the scroll; any other status just runs the
        // superclass handling.
        if (status == 1)
        {
            // scroll to the date passed to showModal
            scrollToMediaItemWithReleaseDate(mScrollToDate);
        }
    }

    @Override
    protected final MediaSectionHeaderView newHeaderView(Context context,
                                                         int sectionNumber)
    {
        MediaSectionHeaderView sectionHeaderView = super.newHeaderView(context, sectionNumber);

        // Each header is created by the superclass and then only has its background replaced.
        sectionHeaderView.setBackgroundResource(R.color.theme_light_dialog);

        return sectionHeaderView;
    }

    @Override
    protected final void bindCellViewToMediaEntity(MediaTileView mediaTileView,
                                                   MediaEntity mediaEntity,
                                                   int columnIndex,
                                                   int rowIndex)
    {
        // After the default binding, the date is hidden on each tile. The cast assumes every tile
        // in this grid is a MediaEntityTile.
        super.bindCellViewToMediaEntity(mediaTileView, mediaEntity, columnIndex, rowIndex);

        ((MediaEntityTile) mediaTileView).setShowsDate(false);
    }
}
