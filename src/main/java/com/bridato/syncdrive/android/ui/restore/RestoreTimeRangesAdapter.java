/*
 * Draws each RestoreTimeRange as a checkable row showing its type's label, optionally followed by
 * its total item count.
 */
package com.bridato.syncdrive.android.ui.restore;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.bridato.syncdrive.android.ui.R;

import java.util.List;

public class RestoreTimeRangesAdapter extends ArrayAdapter<RestoreTimeRange> {

	boolean showCount;

	public RestoreTimeRangesAdapter(Context context, List<RestoreTimeRange> places, boolean showCount) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0, places);
		this.showCount = showCount;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// A layout is inflated only when no recycled row is offered.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.bs, parent, false);
		}

		CheckedTextView tv = (CheckedTextView) convertView.findViewById(R.id.jF);

		RestoreTimeRange item = getItem(position);

		String rangeText = getContext().getString(item.getType().getLabelResourceId());
		if (showCount) {
			// A range with 12 items, for example, shows its label followed by " (12)".
			rangeText += " (" + item.getTotalCount() + ")";
		}
		tv.setText(rangeText);
		return convertView;
	}
}
