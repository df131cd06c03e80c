package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBacksMultiSelectState;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.fragments.FlashBacksFragment;
import com.bridato.syncdrive.android.ui.gui.listeners.FlashBacksAdapterListener;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.widget.SquareGridLayoutManager;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.PrintServiceUtil;
import com.bridato.syncdrive.android.ui.util.ShareErrorDialogHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;

import java.util.ArrayList;
import java.util.List;

/*
 * adapter for list of FlashBacks( with recycler view per story)
 */

public class FlashBacksListAdapter extends RecyclerView.Adapter implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, Constants, HomeScreenConstants {

    protected ShareErrorDialogHelper shareErrorHelper;
    /**
     * Replaced on every bind, so it holds the images adapter of the row bound last; addToGallery
     * works through it.
     */
    protected FlashBacksImagesAdapter imagesAdapter;
    /**
     * Set true when the menu opens an album picker; nothing in this adapter resets it.
     */
    public boolean addingToAlbum = false;
    Activity activity;
    FlashBacksFragment fragment;
    PagingActivity pagingActivity;
    FragmentAlbumHelper albumHelper;
    private List<StoryDescriptionItem> stories;
    /**
     * Row whose menu was opened last; getSelectedItems reads the story at this index, which starts
     * at 0.
     */
    private int selectedPosition = 0;
    private StoryVisitor storyVisitor;
    private IntentBuilder intentBuilder;
    private WindowManager windowManager;
    private Files files;
    private StoryToDescriptionItemConverter converter;
    private DescriptionFilesVisitorFactory visitorFactory;
    private FlashBacksAdapterListener listener;
    private FlashBacksMultiSelectState multiSelectState;
    private ApiConfigManager apiConfigManager;
    private PrintServiceUtil printServiceUtil;

    /**
     * Each bind builds a new images adapter and layout manager for the row, replacing the ones the
     * recycled holder had.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {

        ListHolder vh = (ListHolder) holder;
        vh.menuButton.setOnClickListener(this);
        // The position is stored as a tag so the shared onClick handler can tell which row's
        // button was tapped.
        vh.menuButton.setTag(R.id.dA, i);

        final StoryDescriptionItem storyDescriptionItem = stories.get(i);

        vh.titleView.setText(storyDescriptionItem.getStoryTitle());

        // The menu button is hidden while the fragment's action mode is on, and onClick ignores
        // taps on a hidden button.
        if (fragment.isActionModeActive()) {
            vh.menuButton.setVisibility(View.INVISIBLE);
        } else {
            vh.menuButton.setVisibility(View.VISIBLE);
        }

        imagesAdapter =
                new FlashBacksImagesAdapter<>(activity, storyDescriptionItem.getStoryItems(), storyVisitor, converter, files, visitorFactory, intentBuilder, pagingActivity, listener,
                        multiSelectState);

        // Bottom padding comes from one of two dimension resources, chosen by the config flag.
        int paddingBottom = (int) activity.getResources().getDimension(R.dimen.k);
        if (apiConfigManager.isResourceFlagJ()) {
            paddingBottom = (int) activity.getResources().getDimension(R.dimen.l);
        }

        // Cell width is a fraction of the screen width: a fifth in portrait, a ninth in landscape.
        // A 1080 px portrait screen gives 216 px, and a 1920 px landscape screen gives 213 px. The
        // width is packed into a MeasureSpec with UNSPECIFIED mode and passed to the layout
        // manager.
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels / 5;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
        if (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation) {
            width = metrics.widthPixels / 9;
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
        }
        SquareGridLayoutManager layoutManager = new SquareGridLayoutManager(activity, widthMeasureSpec,
                paddingBottom, true);

        vh.recyclerView.setLayoutManager(layoutManager);
        vh.recyclerView.setAdapter(imagesAdapter);

        // Asks the new images adapter to draw all its items.
        imagesAdapter.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {

        // Inflated with a null root, so the root's layout_ attributes are not resolved against a
        // parent.
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.am, null);

        return new ListHolder(view);
    }


    /**
     * The StoryVisitor is cast to StoryVisitorImpl to attach the activity, so any other
     * StoryVisitor implementation throws ClassCastException here.
     */
    public FlashBacksListAdapter(final FlashBacksFragment fragment, FragmentActivity activity, final List<StoryDescriptionItem> storyDescriptionItem, final StoryVisitor storyVisitor,
                                 final Files files, final StoryToDescriptionItemConverter converter,
                                 final DescriptionFilesVisitorFactory factory, final IntentBuilder builder,
                                 final WindowManager windowManager, final PagingActivity pagingActivity,
                                 final FlashBacksAdapterListener listener, FlashBacksMultiSelectState state,
                                 final ApiConfigManager apiConfigManager, final PrintServiceUtil printServiceUtil, final FragmentAlbumHelper fragmentAlbumHelper, final ShareErrorDialogHelper shareErrorDialogHelper) {
        this.fragment = fragment;
        this.activity = activity;
        this.stories = storyDescriptionItem;
        this.storyVisitor = storyVisitor;
        this.intentBuilder = builder;
        this.pagingActivity = pagingActivity;
        this.windowManager = windowManager;
        this.files = files;
        this.converter = converter;
        this.visitorFactory = factory;
        this.listener = listener;
        this.multiSelectState = state;
        this.apiConfigManager = apiConfigManager;
        this.printServiceUtil = printServiceUtil;
        this.albumHelper = fragmentAlbumHelper;

        this.shareErrorHelper = shareErrorDialogHelper;

        ((StoryVisitorImpl) storyVisitor).attachActivity(activity);
        
    }

    /**
     * Ids equal positions, so an item's id changes when rows shift.
     */
    @Override
    public long getItemId(final int p) {
        return p;
    }

    @Override
    public int getItemCount() {
        // A null story list counts as empty.
        return stories == null ? 0 : stories.size();
    }

    public final List<StoryDescriptionItem> getStories() {
        return stories;
    }

    /**
     * Holds the views of one story row, and gives the menu button an enlarged touch area.
     */
    public class ListHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected RecyclerView recyclerView;
        private ImageView menuButton;

        ListHolder(final View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.dl);
            recyclerView = (RecyclerView) view.findViewById(R.id.dy);
            menuButton = (ImageView) view.findViewById(R.id.dA);

            final ImageView button = menuButton;
            final View parent = (View) menuButton.getParent();

            // Posted so it runs after layout, since getHitRect returns the button's bounds in its
            // parent only once the button is laid out. Each side grows by 100 px: a 48 by 48
            // button at (10,10) gets a touch area from (-90,-90) to (158,158). A view holds only
            // one touch delegate, so this replaces any earlier delegate on the parent.
            parent.post(new Runnable() {
                @Override
                public void run() {

                    final Rect delegateArea = new Rect();
                    button.getHitRect(delegateArea);
                    delegateArea.top -= 100;
                    delegateArea.left -= 100;
                    delegateArea.bottom += 100;
                    delegateArea.right += 100;

                    parent.setTouchDelegate(new TouchDelegate(delegateArea, button));
                }
            });
        }
    }

    /**
     * Opens the item with no group key through the images adapter of the row bound last; before
     * any row binds, imagesAdapter is null.
     */
    public final void addToGallery(DescriptionItem itemDescription) {
        imagesAdapter.configureItem(itemDescription, null);
    }

    @Override
    public void onClick(final View view) {
        // A tap that arrives while the button is hidden, as during action mode, opens no menu.
        if (view.getVisibility() == View.VISIBLE) {
            selectedPosition = (int) view.getTag(R.id.dA);
            final PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(R.menu.A);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    /**
     * Every menu id handled here returns true, even when the album item opens nothing because the
     * list is empty; any other id returns false.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean result = false;

        final int id = item.getItemId();
        // The selected items are built before the id is checked, so every click maps the whole
        // story, even for an id that isn't handled.
        final List<DescriptionItem> selectedItems = getSelectedItems();
        // The bU and cL items both call performDownload with the same list.
        if (id == R.id.bU) {
            fragment.performDownload(selectedItems);
            result = true;
        } else if (id == R.id.gv) {
            printServiceUtil.launchPrintShop(new PrintServiceInfo.Builder().setActivity(activity)
                            .setFragment(fragment).setQuery(new ListQueryDto("GALLERY_FLASHBACKS"))
                            .setItems(selectedItems)
                            .setTitle("Flashbacks").build());
            result = true;
        } else if (id == R.id.hN) {
            shareErrorHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    fragment.shareOrSelect(null, selectedItems);
                }
            });
            result = true;
        } else if (id == R.id.bR) {
            shareErrorHelper.showCopyrightWarning(activity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    fragment.shareItemsWithOptions(null, selectedItems);
                }
            });
            result = true;
        } else if (id == R.id.j) {
            // The picker gets only the first item and the menu item's title, and an empty list
            // opens no picker.
            if (!selectedItems.isEmpty()) {
                addingToAlbum = true;
                albumHelper.openPicker(new ListQueryDto("GALLERY_FLASHBACKS"), selectedItems.get(0),
                        item.getTitle().toString(), fragment);
            }
            result = true;
        } else if (id == R.id.k) {
            fragment.performFavorite(true, selectedItems);
            result = true;
        } else if (id == R.id.cL) {
            fragment.performDownload(selectedItems);
            result = true;
        }
        return result;
    }

    @NonNull
    public final List<DescriptionItem> getSelectedItems() {
        final List<DescriptionItem> selectedItems = new ArrayList<>();
        for (StoryItemDescription itemDescription : stories.get(selectedPosition).getStoryItems()) {
            DescriptionItem description = converter.getDescriptionItemByMediaId(itemDescription.getMediaId());
            if (description != null) {
                selectedItems.add(description);
            }
        }
        return selectedItems;
    }
}
