/*
 * Binds the images of one flashback story into a nested RecyclerView and opens or reports a tapped
 * image. Each row shows one StoryItemDescription, drawn by the StoryVisitor, with its selected
 * look taken from the shared FlashBacksMultiSelectState. A tap does one of two things, depending
 * on listener.hasMoreItems(): it opens the item through the DescriptionFilesVisitor built in the
 * constructor and the Files view, or it hands the item to FlashBacksAdapterListener. On both paths
 * the tapped media id is first mapped to a DescriptionItem and the converter is given this story's
 * list. The PagingAdapter callbacks are empty, and the whole list arrives through the constructor.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBacksMultiSelectState;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.listeners.FlashBacksAdapterListener;
import com.bridato.syncdrive.android.ui.gui.views.Files;

import java.util.List;

/*
 * adapter for images inside flashbacks
 */

class FlashBacksImagesAdapter<T extends AbstractCursorDescriptionItem>
        extends
        RecyclerView.Adapter
        implements Constants, PagingAdapter, HomeScreenConstants {

    /**
     * Built once in the constructor from the factory, with this adapter as its paging adapter;
     * configureItem resets it and reuses it for every open.
     */
    DescriptionFilesVisitor filesVisitor;
    /**
     * Holds the image of the holder created most recently; onBindViewHolder looks its image up
     * locally instead.
     */
    ImageView imageView;
    private final LayoutInflater layoutInflater;
    /**
     * Items of one story, held by reference from the caller; the positions captured by the click
     * listeners index into this list.
     */
    List<StoryItemDescription> storyItems;
    private StoryVisitor storyVisitor;
    StoryToDescriptionItemConverter converter;
    private Files files;
    FlashBacksAdapterListener listener;
    FlashBacksMultiSelectState multiSelectState;

    /**
     * Returns 0 for any item passed in.
     */
    @Override
    public final int indexOfItem(AbstractDescriptionItem item) {
        return 0;
    }


    /**
     * The click listeners capture i, the position at bind time, and read storyItems.get(i) when
     * tapped, so a tap uses the index from the row's last bind.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {

        ViewHolder vh = (ViewHolder) holder;
        final ImageView imageView = (ImageView) vh.itemView.findViewById(R.id.dY);

        final StoryItemDescription description = storyItems.get(i);

        // The visitor fills the holder's views from the item, and it runs before the selection
        // calls below.
        description.acceptVisitor(storyVisitor, vh);

        vh.setSelectionState(description.isSelected());

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no more items pending, the image opens directly; otherwise the listener
                // receives the position, the view and both forms of the item.
                if (!listener.hasMoreItems()) {
                    openItem(i);
                } else {
                    StoryItemDescription storyItemDescription = storyItems.get(i);
                    final DescriptionItem itemDescription = converter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
                    converter.setStoryItems(storyItems);
                    listener.onFlashBackItemClick(i, view, itemDescription, description);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press acts only when no more items are pending: it requests loading,
                // empties both multi-select lists, then reports the item the same way a tap does.
                // Returning false leaves the press unconsumed, so the framework still treats the
                // release as a click.
                if (!listener.hasMoreItems()) {
                    listener.onLoadMoreRequested();
                    multiSelectState.clearItems();
                    multiSelectState.clearStoryItems();
                    StoryItemDescription storyItemDescription = storyItems.get(i);
                    final DescriptionItem itemDescription = converter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
                    converter.setStoryItems(storyItems);
                    listener.onFlashBackItemClick(i, v, itemDescription, description);
                    return false;
                }
                return false;
            }
        });
        // The image's selected flag follows membership in the shared multi-select story list,
        // which List.contains checks with equals.
        if (multiSelectState.getStoryItems().contains(description)) {
            imageView.setSelected(true);
        } else {
            imageView.setSelected(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // One ImageView serves as thumbnail, check icon, status icon, menu view and selection
        // view, and the caption is left null.
        ViewHolder vh = new ViewHolder(layoutInflater.inflate(R.layout.Y, viewGroup, false));
        imageView = (ImageView) vh.itemView.findViewById(R.id.dY);

        vh.thumbnail = imageView;
        vh.setCheckIcon(imageView);
        vh.setStatusIcon(imageView);
        vh.setMenuView(imageView);
        vh.caption = null;
        vh.setSelectionView(imageView);

        final int thumbnailBackground;

        thumbnailBackground = R.drawable.bN;
        // Guards against a layout without that image id, in which case findViewById returned null.
        if(vh.thumbnail != null) {
            vh.thumbnail.setBackgroundResource(thumbnailBackground);
        }

        return vh;
    }


    FlashBacksImagesAdapter(final Activity activity, final List<StoryItemDescription> storyItems, StoryVisitor storyVisitor, final StoryToDescriptionItemConverter converter,
                            final Files files, final DescriptionFilesVisitorFactory factory,
                            final IntentBuilder intentBuilder, final PagingActivity pagingActivity,
                            final FlashBacksAdapterListener listener, FlashBacksMultiSelectState multiSelectState) {
        this.storyItems = storyItems;
        this.storyVisitor = storyVisitor;
        this.converter = converter;
        this.files = files;
        this.listener = listener;
        this.multiSelectState = multiSelectState;
        // The visitor gets this adapter as its paging source, and every paging callback below does
        // nothing.
        filesVisitor = factory.createVisitor(pagingActivity, -1, this, intentBuilder);
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Maps the story item to its DescriptionItem by media id; if the converter finds none, nothing
     * opens. The content number is the position, so tapping the third image sets 2.
     */
    final void openItem(final int position) {
        StoryItemDescription storyItemDescription = storyItems.get(position);
       final DescriptionItem itemDescription = converter.getDescriptionItemByMediaId(storyItemDescription.getMediaId());
        converter.setStoryItems(storyItems);
        if (itemDescription != null) {
            itemDescription.setContentNumber(position);
            configureItem(itemDescription, storyItemDescription.getStoryId());
        }
    }

    @Override
    public int getItemCount() {
        return storyItems == null ? 0 : storyItems.size();
    }

    /**
     * The group key is cleared first, so a null storyKey (as addToGallery passes) doesn't carry
     * over the key of an earlier story. The total count is the size of this story's list, e.g. 12
     * for a story of 12 images.
     */
    protected final void configureItem(final DescriptionItem itemDescription, String storyKey) {
        if (itemDescription != null) {
            filesVisitor.setGroupKey((String) null);
            if (storyKey != null) {
                filesVisitor.setGroupKey(storyKey);
            }
            itemDescription.setAdapterType("GALLERY_FLASHBACKS");
            filesVisitor.setTotalCount(storyItems.size());
            files.openItemWithVisitor(itemDescription, filesVisitor);
        }
    }

    /**
     * Does nothing, because no pages are ever loaded into this adapter.
     */
    @Override
    public final void onDataChanged() {
    }

    @Override
    public final void onPageLoaded(final boolean firstPageChanged, final int c, final DescriptionContainer descriptionContainer,
                                   final boolean isCached) {
    }

    @Override
    public final void onLoadError(final Exception exception, final boolean isCached) {
    }

    /**
     * This adapter has no page tokens, so any page gets an empty array.
     */
    @Override
    public final String[] getPageTokens(final int p) {
        return new String[0];
    }

}
