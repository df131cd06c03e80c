package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.app.FragmentActivity;

import com.bridato.syncdrive.android.ui.gui.activities.PickerDocumentsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;

/**
 * Opens a picker chosen by its position in the dialog.
 */
class AddToShareOptionListener implements SelectionDialog.OnItemSelectionListener {
    final ShareMetaDataFragment fragment;

    AddToShareOptionListener(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(int selectedIndex, SelectionDialog dialog) {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity != null) {
            // Index 0 opens the picture picker, 1 the video picker and 2 the
            // documents picker. Any other index, or a fragment with no activity, does nothing, so
            // the dialog's item order must match.
            if (selectedIndex == 0) {
                PickerGridActivity.startPicturePicker(activity, null, true);
            } else if (1 == selectedIndex) {
                PickerGridActivity.startMoviePicker(activity, null, true);
            } else if (2 == selectedIndex) {
                PickerDocumentsActivity.launchPicker(activity, null, true);
            }
        }
    }

    @Override
    public final void onDismissed() {
    }
}
