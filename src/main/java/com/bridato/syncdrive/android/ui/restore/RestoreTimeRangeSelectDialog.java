/*
 * Shows a single-choice dialog of restore time ranges drawn by RestoreTimeRangesAdapter. configure
 * must be called before the dialog is created, because the ranges, initial index, callback and
 * count flag are read there. Tapping a row only moves selectedIndex. The callback gets that index
 * only when the positive button is pressed, and the negative button dismisses without calling it.
 * Both buttons are recolored once the dialog shows.
 */
package com.bridato.syncdrive.android.ui.restore;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

public class RestoreTimeRangeSelectDialog extends DialogFragment {

	private ArrayList<RestoreTimeRange> ranges;
	/**
	 * Starts at the configured index and follows each tapped row until the dialog is confirmed.
	 */
	private int selectedIndex;
	private RestoreTimeRangeSelectCallback callback;
	boolean showCount;

	public final void configure(List<RestoreTimeRange> list, int selectedIndex, RestoreTimeRangeSelectCallback callback,
			boolean showCount) {
		// The list is copied, so later changes to the caller's list do not reach the dialog.
		this.ranges = new ArrayList<>(list);
		this.selectedIndex = selectedIndex;
		this.callback = callback;
		this.showCount = showCount;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.lW);

		// Single choice mode
		builder.setSingleChoiceItems(new RestoreTimeRangesAdapter(getActivity(), ranges, showCount),
				selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = which;
					}
				});
		builder.setNegativeButton(R.string.ck, null);
		builder.setPositiveButton(R.string.jY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no callback, confirming just closes the dialog.
				if (callback != null) {
					callback.onRangeSelected(selectedIndex);
				}
			}
		});

        final AlertDialog alertDialog = builder.create();
        // Button colors are applied once the dialog is shown, and getButton may still return null,
        // which the checks below allow for.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button =  alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getActivity().getResources().getColor(R.color.ag));
                }
                button =  alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(getActivity().getResources().getColor(R.color.aa));
                }
            }
        });
		return alertDialog;
	}
}
