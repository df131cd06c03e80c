package com.bridato.syncdrive.android.ui.cast.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.ui.R;

/**
 * The note shown when the slideshow item starts the selection on a list (AbstractDataFragment):
 * pick the photos and videos of the slideshow. "Don't show again" keeps it away through the
 * "cast_pref" preference select_slideshow_content_dialog_dont_show, which the caller reads.
 */
public class SelectSlideShowContentDialogFragment extends DialogFragment {

    static final String PREFERENCES = "cast_pref";
    static final String DONT_SHOW = "select_slideshow_content_dialog_dont_show";

    public static SelectSlideShowContentDialogFragment newInstance() {
        return new SelectSlideShowContentDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.select_slideshow_content_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setNeutralButton(R.string.select_slideshow_content_dont_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                                .putBoolean(DONT_SHOW, true).apply();
                        dismiss();
                    }
                })
                .create();
    }
}
