package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

/**
 * The rows of the contacts backup settings: each row's title, and under the data classes row the
 * names of the classes selected for backup.
 */
public class SettingsAdapter extends ArrayAdapter<SettingsRow> {

    private final LayoutInflater inflater;
    private final int layout;
    private DataClass[] dataClasses;

    public SettingsAdapter(Context context, int layout, SettingsRow[] rows, DataClass[] dataClasses) {
        super(context, layout, rows);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.dataClasses = dataClasses;
    }

    /** The data classes changed (settings dialog): the summary shows the new selection. */
    public void swapDataClass(DataClass[] dataClasses) {
        this.dataClasses = dataClasses;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        SettingsRow row = getItem(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView summary = (TextView) view.findViewById(android.R.id.text2);
        if (title != null) {
            title.setText(row.title);
        }
        if (summary != null) {
            String text = SettingsRow.DATACLASSES_IDX == row._id ? getSelectedNames() : null;
            summary.setText(text);
            summary.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    private String getSelectedNames() {
        StringBuilder names = new StringBuilder();
        if (dataClasses != null) {
            for (DataClass dataClass : dataClasses) {
                if (dataClass != null && dataClass.selected && dataClass.title != 0) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(getContext().getString(dataClass.title));
                }
            }
        }
        return names.toString();
    }
}
