/*
 * Click handler that opens GridListViewPager in gallery mode with stories enabled. It builds the
 * intent and bundle with the static factory methods and starts the activity from the context of
 * the card held in carouselCardView.
 */
package com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

class CarouselCardViewOnClickListener implements View.OnClickListener {
    /** Opens the gallery pager with stories enabled. */
    @Override
    public void onClick(View view) {
        final Intent mainViewIntent = IntentFactory.createIntentForClass(carouselCardView.context, GridListViewPager.class);
        final Bundle bundle = BundleFactory.createBundle();
        bundle.putString("adapter_type", "GALLERY");
        bundle.putBoolean("stories_enable", true);
        mainViewIntent.putExtras(bundle);
        carouselCardView.context.startActivity(mainViewIntent);
    }

    /**
     * Must be set before a click arrives, since onClick reads its context.
     */
    CarouselCardView carouselCardView;
}
