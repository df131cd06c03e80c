package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.util.FontUtil;

/**
 * Wraps a spinner's adapter with a placeholder row at position 0 (the nothingSelectedLayout,
 * shown in the closed spinner while nothing is picked, never in the drop-down); the wrapped
 * adapter's rows follow from position 1.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    private static final int EXTRA = 1;

    private final SpinnerAdapter adapter;
    private final int nothingSelectedLayout;
    private final LayoutInflater inflater;
    private final FontUtil fontUtil;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context,
            FontUtil fontUtil) {
        this.adapter = adapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.inflater = LayoutInflater.from(context);
        this.fontUtil = fontUtil;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            View view = inflater.inflate(nothingSelectedLayout, parent, false);
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if (text != null && fontUtil != null) {
                text.setTypeface(fontUtil.loadTypeface("RobotoRegular.ttf"));
            }
            return view;
        }
        // the placeholder's view is never handed back for recycling
        return adapter.getView(position - EXTRA, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // the placeholder takes no row in the drop-down
        return position == 0 ? new View(parent.getContext())
                : adapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        // the placeholder's own view is not recycled into a row (the spinner measures its rows)
        return position == 0 ? android.widget.AdapterView.ITEM_VIEW_TYPE_IGNORE : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
