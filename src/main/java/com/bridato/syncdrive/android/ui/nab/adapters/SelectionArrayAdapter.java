package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;

import java.util.List;

/**
 * A list whose rows the share editing screens select in their action mode: the selected
 * positions, toggling one, removing a row (the selection after it moves up with it), and the row
 * shown activated (and its check box checked) while selected.
 */
abstract class SelectionArrayAdapter<T> extends ArrayAdapter<T> {

    protected final LayoutInflater inflater;
    protected final int layout;
    private SparseBooleanArray selectedIds = new SparseBooleanArray();

    SelectionArrayAdapter(Context context, int layout, List<T> items) {
        super(context, layout, items);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
    }

    public void toggleSelection(int position) {
        if (selectedIds.get(position)) {
            selectedIds.delete(position);
        } else {
            selectedIds.put(position, true);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public void removeSelection() {
        selectedIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /** Removes the row at position; the selection of the rows below it follows them. */
    public void remove(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        SparseBooleanArray moved = new SparseBooleanArray();
        for (int i = 0; i < selectedIds.size(); i++) {
            int key = selectedIds.keyAt(i);
            if (key < position) {
                moved.put(key, selectedIds.valueAt(i));
            } else if (key > position) {
                moved.put(key - 1, selectedIds.valueAt(i));
            }
        }
        selectedIds = moved;
        remove(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        bind(view, getItem(position));
        boolean selected = selectedIds.get(position);
        view.setActivated(selected);
        View check = view.findViewById(android.R.id.checkbox);
        if (check instanceof Checkable) {
            ((Checkable) check).setChecked(selected);
        }
        return view;
    }

    protected abstract void bind(View view, T item);

    /** The first of the ids the row's layout holds. */
    protected static View find(View view, int... ids) {
        for (int id : ids) {
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
