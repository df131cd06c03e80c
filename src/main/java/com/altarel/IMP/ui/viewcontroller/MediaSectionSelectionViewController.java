package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;

import java.util.List;

/**
 * Abstract base class for view controllers that wish to present themselves
 * as media selection controllers.
 */
public abstract class MediaSectionSelectionViewController extends MediaDialogViewController {

    /**
     * The header's tag must be a MediaItemGroup. Only children that pass isMediaEntitySelectable
     * are selected. The batch brackets the changes and reloadData refreshes the views afterwards.
     */
    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView sectionHeader) {
        // step 1 -- get the group entity this header is associated with...
        MediaItemGroup group = (MediaItemGroup) sectionHeader.getTag();
        
        beginBatchSelection();

        // step 2 -- select all the selection-sensitive child media items
        for (MediaItem child : group.getItems()) {
            if (isMediaEntitySelectable(child)) {
                 selectMediaEntity(child);
            }
        }

        endBatchSelection();

        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView sectionHeader) {
        // step 1 -- get the group entity this header is associated with...
        MediaItemGroup group = (MediaItemGroup) sectionHeader.getTag();
        
        beginBatchSelection();
    
        // step 2 -- deselect all the child media items
        for (MediaItem child : group.getItems()) {
            // Every child is deselected, whether or not it is selectable.
            deselectMediaEntity(child);
        }
    
        endBatchSelection();

        reloadData();
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView sectionHeader) {
        return true;
    }

    @Override
    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView sectionHeader) {
        if (isSelectionMode()) {
            // 0 = none, 1 = partially, 2 = all items selected
            int selectedState = 0;

            MediaItemGroup group = (MediaItemGroup) sectionHeader.getTag();
            List<MediaItem> items = group.getItems();

            // Counts only children that isMediaEntitySelectable accepts, so state 2 needs
            // every selectable child selected. An empty group stays at state 0.
            int totalSelectable = 0;
            int totalSelected = 0;

            for (MediaItem item : items) {
                if (isMediaEntitySelectable(item)) {
                    totalSelectable++;
                    if (isMediaEntitySelected(item)) {
                        totalSelected++;
                    }
                }
            }

            if (totalSelected > 0) {
                if (totalSelected == totalSelectable) {
                    selectedState = 2;
                } else {
                    selectedState = 1;
                }
            }

            sectionHeader.setSelectedState(selectedState);
            sectionHeader.setMultiSelectModeActive(true);
        }
        else {
            // Outside selection mode only multi-select display is turned off; the header's
            // selected state is left as it was.
            sectionHeader.setMultiSelectModeActive(false);
        }
    }
}
