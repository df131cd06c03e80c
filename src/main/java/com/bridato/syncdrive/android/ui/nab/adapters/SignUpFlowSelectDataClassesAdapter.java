package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;

/**
 * The rows of the data classes to back up (sign-up and settings): icon, name, with showDetail the
 * size found on the device (maxSize, in MB) or the number of items, and a check box that carries
 * its DataClass as tag and reports to the listener. The array is shared with the screen, which
 * changes the selection in it and notifies.
 */
public class SignUpFlowSelectDataClassesAdapter extends BaseAdapter {

    protected final Context context;
    protected final LayoutInflater inflater;
    protected final int layout;
    protected final CompoundButton.OnCheckedChangeListener listener;
    /** Whether the sizes are counted for the connection the backup runs on (Wi-Fi or mobile). */
    protected final boolean wifi;
    /** Whether the device's sizes are known (a new user's scan): only then a size is shown. */
    protected final boolean showSizes;

    public DataClass[] data;

    public boolean showDetail;

    public SignUpFlowSelectDataClassesAdapter(Context context, int layout, DataClass[] data,
            CompoundButton.OnCheckedChangeListener listener, boolean showDetail, boolean wifi,
            boolean showSizes) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.data = data;
        this.listener = listener;
        this.showDetail = showDetail;
        this.wifi = wifi;
        this.showSizes = showSizes;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length;
    }

    @Override
    public DataClass getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataClasseHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new DataClasseHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.detail = (TextView) convertView.findViewById(android.R.id.text2);
            holder.cbxSelected = (CheckBox) convertView.findViewById(R.id.ar);
            convertView.setTag(holder);
        } else {
            holder = (DataClasseHolder) convertView.getTag();
        }
        DataClass dataClass = data[position];
        if (holder.icon != null) {
            holder.icon.setImageResource(dataClass.icon);
        }
        if (holder.title != null) {
            holder.title.setText(dataClass.title);
        }
        if (holder.detail != null) {
            String detail = getDetail(dataClass);
            holder.detail.setText(detail);
            holder.detail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        }
        // the listener is set after the state, so binding reports no change
        holder.cbxSelected.setOnCheckedChangeListener(null);
        holder.cbxSelected.setTag(dataClass);
        holder.cbxSelected.setChecked(dataClass.selected);
        holder.cbxSelected.setEnabled(dataClass.enabled);
        holder.cbxSelected.setOnCheckedChangeListener(listener);
        if (listener instanceof View.OnClickListener) {
            holder.cbxSelected.setOnClickListener((View.OnClickListener) listener);
        }
        convertView.setEnabled(dataClass.enabled);
        return convertView;
    }

    /** The row's second line, or null for none. */
    protected String getDetail(DataClass dataClass) {
        if (!showDetail) {
            return null;
        }
        if (showSizes && dataClass.maxSize > 0) {
            return Formatter.formatShortFileSize(context, dataClass.maxSize * 1024L * 1024L);
        }
        return dataClass.count > 0 ? String.valueOf(dataClass.count) : null;
    }

    /** The views of one row; the row's tag. */
    public static class DataClasseHolder {
        public ImageView icon;
        public TextView title;
        public TextView detail;
        public CheckBox cbxSelected;
    }
}
