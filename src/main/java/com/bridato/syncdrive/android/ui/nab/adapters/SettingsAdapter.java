package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

/**
 * The rows of the contacts backup settings: each row's title, under the data classes row the
 * names of the classes selected for backup and under "When to back up" the interval chosen.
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
            String text = SettingsRow.DATACLASSES_IDX == row._id ? getSelectedNames()
                    : SettingsRow.INTERVAL_IDX == row._id ? getIntervalName() : null;
            summary.setText(text);
            summary.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    /** The "sync.interval.seconds" setting as the interval dialog shows it: any other value is hourly. */
    private String getIntervalName() {
        Integer seconds = Settings.SettingsTable.getIntSetting(getContext().getContentResolver(), "sync.interval.seconds");
        int interval = seconds == null ? 3600 : seconds;
        return getContext().getString(86400 == interval ? R.string.settings_interval_daytime
                : -86400 == interval ? R.string.settings_interval_night : R.string.settings_interval_hourly);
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
