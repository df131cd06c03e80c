/*
 * Supplies carousel pages from a list of carousel items and builds a RecentStoryView for each
 * story item. The constructor only performs member injection through the application context. The
 * item list, the context and the inflater arrive later through setItems, which also tells the
 * carousel to redraw, and getCount reports zero until then.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bridato.syncdrive.android.model.gui.carousel.CarouselItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.RecentStoryView;
import com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselAdapter;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import java.util.List;

import javax.inject.Inject;

public class CarouselItemsAdapter extends CarouselAdapter {

    @Inject
    protected Log mLog;

    private Context context;
    private List<CarouselItem> carouselItems;
    LayoutInflater layoutInflater;

    /**
     * Injection works only if the application object implements Injector. The passed context is
     * not stored, so views are built with the context given to setItems.
     */
    public CarouselItemsAdapter(Context context) {
        ((Injector) context.getApplicationContext()).inject(this);
    }

    public final void setItems(final List<CarouselItem> items, Context ctx) {
        this.carouselItems = items;
        this.context = ctx;
        this.layoutInflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notifyDataSetChanged();
    }

    public final List<CarouselItem> getItems() {
        return this.carouselItems;
    }

    @Override
    public final View getView(final int position) {
        View view = null;
        // Must run after setItems, because both the list and the context used below are null
        // before it.
        final CarouselItem carouselItem = carouselItems.get(position);

        if (carouselItem instanceof StoryDescriptionItem) {
            final StoryDescriptionItem storyDescriptionItem = (StoryDescriptionItem) carouselItem;
            RecentStoryView recentStoryView = new RecentStoryView(context);
            recentStoryView.bindStory(storyDescriptionItem);
            view = recentStoryView;
        }
        // Any item that is not a story gives a null view.
        return view;
    }

    @Override
    public final int getCount() {
        return this.carouselItems == null ? 0 : this.carouselItems.size();
    }
}
