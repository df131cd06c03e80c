/*
 * Shows share options in a modal grid and remembers the one tapped. Callers must pass items with
 * setShareItems before showing, since onCreateContentView puts them into a ShareOptionsPanel in
 * grid mode. A tap stores the item and dismisses with flag 1. The back button or back key
 * dismisses with flag 0 and leaves selectedItem as it was.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that displays share options.
 */
public final class SharePickerDialog extends ViewController implements View.OnClickListener {
    private ShareOption selectedItem;
    private ArrayList<ShareOption> shareItems;

    /**
     * Sets the share items.
     *
     * @param items share options
     */
    public final void setShareItems(@NonNull List<ShareOption> items) {
        // Copies the list, so later changes to the caller's list do not reach the dialog.
        shareItems = new ArrayList<>(items);
    }

    /**
     * Gets the selected item.
     *
     * @return the selected share option if there is one, {@code null} otherwise
     */
    @Nullable
    public final ShareOption getSelectedItem() {
        return selectedItem;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    
    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.share_picker_dialog_base, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.share_via);

        view.findViewById(R.id.back_button).setOnClickListener(this);

        ShareOptionsPanel panel = (ShareOptionsPanel) view.findViewById(R.id.share_options_panel);
        panel.setShareOptionClickHandler(new ShareOptionsPanel.ShareOptionClickHandler() {

            @Override
            public void onShareOptionClicked(ShareOption item) {
                selectedItem = item;
                dismiss(1);
            }
        });
        // Mode 2 is the grid. The mode is set before addItems, and the panel builds its children
        // only at its next measure.
        panel.setContentLayoutMode(2);
        panel.addItems(shareItems);

        return view;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {
            dismiss(0);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are consumed on the way down, so the dismissal happens once, on key up,
        // with flag 0.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss(0);
            return true;
        }

        return false;
    }

}
