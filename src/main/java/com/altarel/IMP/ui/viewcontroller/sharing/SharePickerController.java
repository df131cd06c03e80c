/*
 * Presents share options in a modal dialog and forwards the chosen one. present stores the items
 * and the click handler before calling showModal, because onCreateContentView reads both when it
 * fills the ShareOptionsPanel. A tap calls the handler and then dismisses with flag 1, and tapping
 * outside the dialog cancels it.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

import java.util.List;

public class SharePickerController extends ViewController {

    private List<ShareOption> items;
    protected ShareOptionsPanel.ShareOptionClickHandler clickHandler;

    public SharePickerController() {
        // The modal width settings apply only on tablets. Other devices keep the ViewController
        // defaults.
        if (isTablet()) {
            setModalWidth(0.85f, 1);
            setModalWidth(0.55f, 2);
        }
    }

    public void present(List<ShareOption> items, PresentationCompletionHandler completionHandler,
                        ShareOptionsPanel.ShareOptionClickHandler clickHandler) {
        this.items = items;
        this.clickHandler = clickHandler;

        showModal(completionHandler);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.share_picker_dialog_base, null);

        // The panel's layout mode is not set here, so it comes from the layout's attribute or the
        // panel's default.
        ShareOptionsPanel panel = (ShareOptionsPanel) view.findViewById(R.id.share_options_panel);
        panel.setShareOptionClickHandler(new ShareOptionsPanel.ShareOptionClickHandler() {
            @Override
            public void onShareOptionClicked(ShareOption item) {
                if (clickHandler != null) {
                    clickHandler.onShareOptionClicked(item);
                }
                // The handler runs first, while the dialog is still showing. Dismissal with flag 1
                // follows every tap, even when there is no handler.
                dismiss(1);
            }
        });
        panel.addItems(items);

        return view;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog;
    }
}
