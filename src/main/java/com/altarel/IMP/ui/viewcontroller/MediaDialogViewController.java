/*
 * Base for media dialogs that use the media dialog layout, a wider modal on tablets, a grid for
 * view type 0, and a text giving the number of selected items.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;

import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.RealTimesSDK.R;

/**
 * Abstract MediaDialogViewController class which streamlines and standardizes the presentation of 
 * a media content dialog. 
 */
public abstract class MediaDialogViewController extends MediaContentViewController {

    public MediaDialogViewController() {
        // set up the modal width based on the device...
        
        if (isTablet()) {
            // On tablets the modal takes 0.9 of the width in portrait and 0.65 in landscape; other
            // devices keep the inherited width.
            setModalWidth(0.9f, Configuration.ORIENTATION_PORTRAIT);
            setModalWidth(0.65f, Configuration.ORIENTATION_LANDSCAPE);
        }
    }
    
    @Override
    protected int getViewResourceID() {
        return R.layout.media_dialog_layout;
    }

    @Override
    protected int getNumberOfColumnsForScreenConfiguration(Configuration config, int viewType) {
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        int columns = 1;
        
        // View type 0 is a grid with 4 columns in landscape, 2 on a phone in portrait and 3 on
        // other devices in portrait.
        if (viewType == 0) {
            if (isLandscape) {
                columns = 4;

            } 
            else {
                if (DeviceClassifier.getInstance().isPhone()) {
                    columns = 2;

                } else {
                    columns = 3;
                }
            }
        }
        else {
            // other view types use a single column
            columns = 1;
        }
        
        return columns;
    }

    protected String getSelectedItemsInfoText() {
        int count = getSelection().size();
        
        String infoText = null;
        
        // Zero items get their own message, one item gets the singular format filled with 1, and
        // any larger count gets the plural format, so 5 gives the plural text with 5.
        if (count == 0) {
            infoText = getString(R.string.cv_no_items_selected);
        }
        else if (count == 1) {
            String fmt = getString(R.string.cv_selected_item);
            infoText = String.format(fmt, 1);
        }
        else {
            String fmt = getString(R.string.cv_selected_items);
            infoText = String.format(fmt, count);
        }
        
        return infoText;
    }
}
