/*
 * Shows home screen cards by placing, in each holder's container, the view registered under the
 * card's name. Views are registered through registerView and then moved between containers as rows
 * bind. Position 0 shows the status view whenever its card's view is found. Rows whose view is
 * missing, or whose card is inactive, are hidden with GONE.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.homescreen.CardDescriptor;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeScreenAdapter extends RecyclerView.Adapter implements Constants,
        HomeScreenConstants {

    /**
     * Views keyed by card name; registering a name again replaces its view.
     */
    protected HashMap<String, View> viewsByName;
    protected List<CardDescriptor> cards;

    private StatusItemView statusView;
    private Activity activity;

    public HomeScreenAdapter(final StatusItemView statusView, final Activity activity) {
        cards = new ArrayList<>();
        viewsByName = new HashMap<>();

        this.statusView = statusView;
        this.activity = activity;
    }

    public final void registerView(final String cardViewName, final View view) {
        viewsByName.put(cardViewName, view);
    }

    /**
     * The name back_status, in any letter case, maps to the status view. Other names are looked up
     * in the registry and give null when unregistered, and a null name throws
     * NullPointerException.
     */
    public final View getView(final String cardViewName) {
        View view;
        if (cardViewName.equalsIgnoreCase("back_status")) {
            view = statusView;
        } else {
            view = viewsByName.get(cardViewName);
        }
        return view;
    }

    /**
     * Stores the list by reference and sends no change notification, so the caller has to notify
     * for the list to redraw.
     */
    public final void setCards(final List<CardDescriptor> cards) {
        this.cards = cards;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {

        ViewHolder vh = (ViewHolder) holder;

        // Holders are recycled, so the container is emptied before a card's view is placed in it.
        vh.cardContainer.removeAllViews();
        vh.cardContainer.setVisibility(View.VISIBLE);

        final CardDescriptor descriptor = cards.get(i);

        final View view = getView(descriptor.getCardName());

        // A view can have only one parent, so the card's view is detached from its previous
        // container first; otherwise addView throws IllegalStateException.
        if (view != null && view.getParent() != null) {
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        // The order of checks matters: a missing view hides the row even at position 0, and
        // position 0 shows statusView even when its card is inactive.
        if (view == null) {
            vh.cardContainer.setVisibility(View.GONE);
        } else if (i == 0) {

            vh.cardContainer.addView(statusView);

        } else if (!descriptor.active) {

            vh.cardContainer.setVisibility(View.GONE);

        } else {
            vh.cardContainer.addView(view);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        return new ViewHolder(activity.getLayoutInflater().inflate(R.layout.av, viewGroup, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewGroup cardContainer;

        ViewHolder(final View cardView) {
            super(cardView);
            cardContainer = (ViewGroup) cardView.findViewById(R.id.ak);
        }
    }
}
