/*
 * Each row shows the plan's quota string and title, its price, and a check mark from the plan's
 * selected flag. isEnabled compares the plan's size with the usage passed at construction; getView
 * uses the same test to disable the row and its check box, so clicks and looks agree.
 */
package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.nab.model.DataPlan;

import java.util.List;

/**
 * The storage plans the user can move to: each plan's quota and name, its price per period, the
 * chosen one checked. A plan smaller than what the account already holds can't be chosen.
 */
public class QuotaManagementAdapter extends ArrayAdapter<DataPlan> {

    private final LayoutInflater inflater;
    private final int layout;
    private final long currentUsage;

    public QuotaManagementAdapter(Context context, int layout, List<DataPlan> plans, long currentUsage) {
        super(context, layout, plans);
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.currentUsage = currentUsage;
    }

    @Override
    public boolean isEnabled(int position) {
        // A plan exactly equal to the usage stays allowed: with usage 5, size 5 is enabled and
        // size 4 disabled.
        return getItem(position).size >= currentUsage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        DataPlan plan = getItem(position);
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView price = (TextView) view.findViewById(android.R.id.text2);
        View check = view.findViewById(android.R.id.checkbox);
        if (name != null) {
            name.setText(TextUtils.isEmpty(plan.title) ? plan.getQuotaString()
                    : plan.getQuotaString() + " " + plan.title);
        }
        if (price != null) {
            // TextUtils.isEmpty also covers null: price "9.99" with frequency "month" shows
            // "9.99/month", and with no frequency just "9.99".
            price.setText(TextUtils.isEmpty(plan.frequency) ? plan.price : plan.price + "/" + plan.frequency);
        }
        if (check instanceof Checkable) {
            ((Checkable) check).setChecked(plan.selected);
        }
        boolean enabled = isEnabled(position);
        // Set on every bind, so a recycled row that showed a disabled plan is enabled again for an
        // allowed one.
        view.setEnabled(enabled);
        if (check != null) {
            check.setEnabled(enabled);
        }
        return view;
    }
}
