/*
 * Binds a list of quota plans to RecyclerView rows showing each plan's name and price plus a
 * select button. The adapter is the one click listener for every row's button. Each bind stores
 * that row's SKU in the button's tag, and onClick reads it back and passes it to the selection
 * handler.
 */
package com.bridato.syncdrive.android.ui.vzselect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.customViews.FontTextView;

import java.util.List;

public class VzSelectsPlanAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * The list is kept by reference, so changes made to it outside the adapter show up in
     * getItemCount and binding.
     */
    private List<VzSelectsQuotaPlan> plans;
    private VzSelectPlanSelectionHandler selectionHandler;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public FontTextView nameView;
        public FontTextView priceView;
        public Button       selectButton;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = (FontTextView)itemView.findViewById(R.id.jx);
            priceView = (FontTextView)itemView.findViewById(R.id.jw);
            selectButton = (Button) itemView.findViewById(R.id.ab);
            // Every row's button shares this listener, so the tag set in onBindViewHolder is what
            // tells rows apart.
            selectButton.setOnClickListener(VzSelectsPlanAdapter.this);
        }
    }

    public VzSelectsPlanAdapter(List<VzSelectsQuotaPlan> plans, VzSelectPlanSelectionHandler selectionHandler) {
        this.plans = plans;
        this.selectionHandler = selectionHandler;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View planView = inflater.inflate(R.layout.cJ, parent, false);
        ViewHolder viewHolder = new ViewHolder(planView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder v = (ViewHolder)holder;
        final VzSelectsQuotaPlan plan = plans.get(position);
        v.priceView.setText(plan.getPrice());
        v.nameView.setText(plan.getName());
        // The tag is overwritten on each bind, so a recycled button always carries the SKU of the
        // plan it currently shows.
        v.selectButton.setTag(plan.getSku());
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the select button id are handled; any other view is ignored.
        if(v.getId() == R.id.ab) {
            String sku = (String)v.getTag();
            // A null or empty SKU, or a missing handler, makes the click do nothing.
            if (!TextUtils.isEmpty(sku) && selectionHandler != null) {
                selectionHandler.selectedUserPlanAction(sku);
            }
        }
    }
}
