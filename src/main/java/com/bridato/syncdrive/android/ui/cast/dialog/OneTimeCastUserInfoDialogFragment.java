package com.bridato.syncdrive.android.ui.cast.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.bridato.syncdrive.android.ui.R;

/**
 * The note shown once, when a TV is first found, that the cast button sends photos and videos to it
 * (CastInteractionManager decides the once; DialogFactory.showFragment shows it). Written from its callers.
 */
public class OneTimeCastUserInfoDialogFragment extends DialogFragment {

    public static OneTimeCastUserInfoDialogFragment newInstance() {
        return new OneTimeCastUserInfoDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cast_info_title_uiwidgets)
                .setMessage(R.string.cast_info_message_uiwidgets)
                .setPositiveButton(R.string.cast_info_ok_uiwidgets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
