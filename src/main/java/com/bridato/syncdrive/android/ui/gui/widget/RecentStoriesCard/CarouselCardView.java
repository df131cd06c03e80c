/*
 * Home-screen card that wraps a CarouselView showing recent stories and flashbacks. The
 * constructor injects its dependencies through the application context, inflates the layout,
 * creates the adapter and sets the carousel's static loop threshold from the screen width.
 * setStories loads the items, chooses the start page, starts auto-scroll for three or more items
 * and reports the item count to the refresh callback; a null or empty list hides the carousel and
 * reports zero. A configuration change recomputes the loop threshold and redraws the items.
 */
package com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.carousel.CarouselItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.CarouselItemsAdapter;
import com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.OnDataClassRefresh;
import com.bridato.syncdrive.android.ui.gui.widget.carousel.CarouselView;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.List;

import javax.inject.Inject;

public class CarouselCardView extends LinearLayout implements HomeScreenConstants {

    /**
     * Static, so it is shared by every card; -1 means no override, and any other value replaces
     * the computed start page in setStories.
     */
    public static int forcedPosition = -1;

    @Inject
    protected Log mLog;

    @Inject
    protected IntentFactory mIntentFactory;

    @Inject
    protected BundleFactory mBundleFactory;

    @Inject
    protected StoryStore mStoryStore;

    @Inject
    protected FlashBacksStore flashBacksStore;

    @Inject
    protected ApiConfigManager apiConfigManager;

    protected Context context;

    protected LayoutInflater inflater;

    protected CarouselView carouselView;

    protected CarouselItemsAdapter adapter;

    private OnDataClassRefresh refreshCallback;

    public CarouselCardView(Context context, OnDataClassRefresh refreshCallback) {
        super(context);
        // The application context must implement Injector, otherwise the cast throws; injection
        // runs first so the injected fields are set before any later use.
        Injector injector = (Injector) context.getApplicationContext();
        injector.inject(this);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bh, this);
        carouselView = (CarouselView) view.findViewById(R.id.fN);
        adapter = new CarouselItemsAdapter(context);
        this.refreshCallback = refreshCallback;
        // Runs after this.context is assigned, since updateColumnCount reads resources through it
        // and does nothing while it is null.
        updateColumnCount();
    }

    public final void stopScrolling() {
        carouselView.clearResumePending(false);
    }

    public final void setStories(final List<CarouselItem> stories) {
        // A null list and an empty list both take the else branch.
        if (stories != null && !stories.isEmpty()) {
            int currentPos = 0;

            int size = stories.size();

            // Items are given to the adapter before the adapter is attached to the carousel.
            adapter.setItems(stories, context);
            carouselView.setCarouselAdapter(adapter);

            // Start page: the last item if it is a flashback, otherwise the second-to-last if it
            // is a flashback, otherwise 0. For example, with 5 items where item 4 is not a
            // flashback but item 3 is, currentPos becomes 3. The currentPos == 0 check keeps the
            // second-to-last from overriding a flashback found in last place.
            if (2 < size) {
                if (stories.get(size - 1) instanceof StoryDescriptionItem) {
                    if (((StoryDescriptionItem) (stories.get(size - 1))).isFlashBack()) {
                        currentPos = size - 1;
                    }
                }
                if (stories.get(size - 2) instanceof StoryDescriptionItem
                        && currentPos == 0) {
                    if (((StoryDescriptionItem) (stories.get(size - 2))).isFlashBack()) {
                        currentPos = size - 2;
                    }
                }
            }
            // For int sizes this is the same test as 2 < size, so auto-scroll restarts exactly
            // when the flashback search ran.
            if (3 <= size) {
                carouselView.restartAutoScroll();
            }

            // A forced position wins even over a flashback page and is passed on without a range
            // check.
            int forcedpos = CarouselCardView.forcedPosition;
            if (-1 != forcedpos) {
                currentPos = forcedpos;
            }
            carouselView.selectPage(currentPos, false);
            adapter.notifyDataSetChanged();
            carouselView.setVisibility(View.VISIBLE);
            // Reports the full list size, while the empty branch reports 0.
            refreshCallback.onRefresh(stories.size());
        } else {
            mLog.verboseFormat("RecentStoriesCardView", "There is no stories to show on home screen !");
            carouselView.setVisibility(View.GONE);
            refreshCallback.onRefresh(0);
       }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The threshold is only recomputed when the adapter already holds items, so a card that
        // has not received stories is left untouched.
        if (adapter != null && adapter.getItems() != null && !adapter.getItems().isEmpty()) {
            updateColumnCount();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the carousel's item count from how many items fit across the screen,
     * falling back to 2 when fewer than three fit.
     */
    private void updateColumnCount() {
        if (context != null) {
            final int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.d);
            final int itemSpace = context.getResources().getDimensionPixelSize(R.dimen.e);
            final int screen_width = context.getResources().getDisplayMetrics().widthPixels;
            // Integer division floors the count. For example, a width of 1080 with an item plus
            // spacing of 300 gives 3, so the threshold becomes 3; a width of 720 gives 2, so it
            // stays 2.
            int columnCount = screen_width / (itemWidth + itemSpace);

            // loopThreshold is static on CarouselView, so this value applies to every carousel,
            // not just this card's.
            CarouselView.loopThreshold = 2;
            if (columnCount >= 3) {
                CarouselView.loopThreshold = columnCount;
            }
        }
    }
}
