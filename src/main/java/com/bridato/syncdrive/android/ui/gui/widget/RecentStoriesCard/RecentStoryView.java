/*
 * A single story tile for the recent-stories card. The constructor injects dependencies through
 * the application context, inflates the tile layout and gathers its icon, title, subtitle,
 * progress bar and badge into a StoryViewHolder. bindStory has StoryVisitor fill the holder from a
 * story item and puts a click handler on the icon. On a click, a flashback opens GridListViewPager
 * on its flashback tab, and any other story opens GridActivity for that story. Each click records
 * an analytics event, stores the item in StoryDescriptionItemManager under its story ID and passes
 * that ID and a display title in the extras.
 */
package com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.analytics.AnalyticsConstants;
import com.minonia.android.di.Injector;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class RecentStoryView extends LinearLayout implements Constants, AnalyticsConstants {

    StoryViewHolder viewHolder;
    Context context;
    @Inject
    StoryVisitor mStoryVisitor;
    @Inject
    StoryStore mStoryStore;
    @Inject
    BundleFactory mBundleFactory;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    IntentFactory mIntentFactory;
    @Inject
    StoryDescriptionItemManager storyManager;
    @Inject
    StoryVistorUtil storyVistorUtil;

    public RecentStoryView(Context context) {
        super(context);
        // The application context has to implement Injector for this cast; injecting before
        // inflation makes the fields available from the start.
        Injector injector = (Injector) context.getApplicationContext();
        injector.inject(this);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the returned view is this layout and the lookups below search
        // its inflated children.
        View view = inflater.inflate(R.layout.bi, this, true);
        ImageView iconView = (ImageView) view.findViewById(R.id.dR);
        // The holder is created from the root view, and each subview is then attached to it so the
        // visitor can reach them all.
        viewHolder = new StoryViewHolder(view);
        viewHolder.setIconView(iconView);
        TextView titleView = (TextView) view.findViewById(R.id.jI);
        viewHolder.setTitleView(titleView);
        TextView subtitleView = (TextView) view.findViewById(R.id.cd);
        viewHolder.setSubtitleView(subtitleView);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.gB);
        viewHolder.setProgressBar(progressBar);
        ImageView badgeView = (ImageView) view.findViewById(R.id.jZ);
        viewHolder.setBadgeView(badgeView);
    }

    public final void bindStory(final StoryDescriptionItem item) {
        // A null item binds nothing and leaves any earlier click listener in place.
        if (item != null) {
            // The visitor fills the holder before the listener is set, so the tile shows the
            // item's content before it can be clicked.
            mStoryVisitor.visitStoryItemBound(item, viewHolder);
            viewHolder.getIconView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item != null) {
                        Intent galleryIntent = null;
                        Bundle bundle = BundleFactory.createBundle();
                        // The flashback flag alone picks the target activity, the menu resource
                        // and the analytics event.
                        if (item.isFlashBack()) {
                            galleryIntent = IntentFactory.createIntentForClass(context, GridListViewPager.class);
                            bundle.putString("adapter_type", "GALLERY");
                            bundle.putInt("tab_name", 105);
                            bundle.putInt("options_menu_res_id", R.menu.J);
                            bundle.putBoolean("flashback_enable", true);
                            Map<String, String> attributes = new HashMap<>();
                            attributes.put("Source", "Home Screen Card");
                            mClientAnalytics.trackEventWithParams("Flashback Tab Opened", attributes);
                        } else {
                            galleryIntent = IntentFactory.createIntentForClass(context, GridActivity.class);
                            bundle.putString("adapter_type", "TYPE_GALLERY_WITH_SPECIFIC_STORY");
                            bundle.putInt("options_menu_res_id", R.menu.R);
                            bundle.putBoolean("is_from_home_screen", true);
                            Map<String, String> attributes = new ArrayMap<>();
                            attributes.put("Media Type", "Story");
                            attributes.put("Page", "Home Screen");
                            mClientAnalytics.trackEventWithParams("Media Open", attributes);
                        }
                        // These extras are shared by both branches: the display title, and the
                        // story ID as the key of the stored item.
                        bundle.putString("name", storyVistorUtil.getDisplayTitle(item));
                        // The item is stored before the activity starts, so it is already in the
                        // manager under this ID when the intent is sent.
                        storyManager.putItem(item.getStoryID(), item);
                        bundle.putString("group_description_item_key",
                                item.getStoryID());
                        // Extras are attached only after every value is in the bundle, because
                        // putExtras copies what the bundle holds at this point.
                        galleryIntent.putExtras(bundle);
                        context.startActivity(galleryIntent);
                    }
                }
            });
        }
    }
}
