/*
 * Binds paged description items to RecyclerView rows, choosing layouts and view slots from the
 * list query's type-of-item string and from grid mode. The constructor picks a list or grid
 * visitor, creates the paging mechanism and refreshes it at once, and in some cases adds a
 * thumbnail-swapping handler. onCreateViewHolder inflates one of several layouts and fills the
 * shared ViewHolder's slots. onBindViewHolder maps each position either to a header item from an
 * attached DataViewFragment's adapter or to a paged item shifted by headerCount, then hands it to
 * the visitor. headerCount is shared state that setDataViewFragment and a data observer on the
 * fragment's adapter keep in step, and every binding depends on it.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.ContentPermission;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.widget.DecoratedRecyclingImageView;
import com.bridato.syncdrive.android.ui.gui.widget.SquareGridLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Provider;

@AutoFactory
public class DescriptionItemAdapter extends AbstractDescriptionItemAdapter implements Constants,
        MosaicLayoutManager.OnSpanSizeChangedListener {

    /**
     * One instance shared by all adapters; onBindViewHolder gives it to each placeholder item
     * before that item is visited, so an empty substitute still carries a share permission with no
     * detail.
     */
    private static final ContentPermission sharePermission = new ContentPermission(ContentPermission.Permission.SHARE,
            ContentPermission.Detail.NONE);

    /**
     * Held as providers so that initVisitor can obtain a visitor whenever it runs, both from the
     * constructor and again from attachToActivity.
     */
    private final Provider<DescriptionVisitor> visitorProvider;
    private final Provider<DescriptionGridVisitor> gridVisitorProvider;
    /**
     * Used only by clearSelection, which calls deselectAll on a background thread.
     */
    private final RamDescriptionContainerHandler containerHandler;

    /**
     * Stays null until initVisitor runs, which happens in the constructor only when a RecyclerView
     * is present, or later in attachToActivity; onBindViewHolder and reset both depend on it.
     */
    private DescriptionVisitor visitor;
    private SectionListener sectionListener;
    /**
     * True only for the four listing types tested in the constructor; it is passed when the
     * resolved item itself is visited, but not when a placeholder is drawn.
     */
    private boolean sectionIndexEnabled;
    private final DescriptionItemHelper itemHelper;
    private final FontUtil fontUtil;

    /**
     * Static and public, so every constructor call replaces it and all instances share the newest
     * empty item. onBindViewHolder draws it when no item resolves for a position, and the
     * section-label code compares against it by identity to hide the label.
     */
    public static DescriptionItem headerItem;

    /**
     * Registered only for DOCUMENT lists, in setDataViewFragment. When the fragment's adapter
     * changes, headerCount is read again from its item count and this whole adapter is refreshed,
     * because every paged position is offset by headerCount. Example: if the fragment's adapter
     * grows from 2 to 3 items, position 5 maps to paged index 2 instead of 3.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            if (null != dataViewFragment) {

                headerCount = dataViewFragment.getAdapter().getItemCount();

                DescriptionItemAdapter.this.notifyDataSetChanged();
            }
        }
    };

    private boolean firstContainerHandled;

    /**
     * Order matters near the end: the thumbnail-swapping handler is built around pagingMechanism,
     * so the paging mechanism must be created and refreshed first. gridMode, thumbnailSwapping and
     * isTablet belong to the superclass and are read here after super has run.
     */
    public DescriptionItemAdapter(
            @Provided Context context, @Provided Log log,
            @Provided ApiConfigManager apiConfigManager,
            @Provided DeviceProperties deviceProperties,
            @Provided DynamicListsPagingMechanismFactory pagingMechanismFactory,
            @Provided RamDescriptionContainerHandler containerHandler,
            @Provided Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            @Provided Provider<DescriptionVisitor> visitorProvider,
            @Provided Provider<DescriptionGridVisitor> gridVisitorProvider,
            @Provided ResourcesHelper resourcesHelper, @Provided BaseActivityUtils activityUtils,
            @Provided DescriptionItemHelper itemHelper,
            @Provided FontUtil fontUtil, PagingActivity pagingActivity, RecyclerView recyclerView,
            ListQueryDto listQueryDto, boolean invalidateAndRefresh, int pageSize,
            boolean checkEmpty) {
        super(context, log, apiConfigManager, activityUtils, resourcesHelper, pagingActivity,
                thumbnailCacheManagerProvider, listQueryDto, recyclerView, pageSize);

        this.visitorProvider = visitorProvider;
        this.gridVisitorProvider = gridVisitorProvider;
        this.itemHelper = itemHelper;
        this.fontUtil = fontUtil;

        this.containerHandler = containerHandler;

        // Swapping is read from the device properties only when the layout manager is a
        // GridLayoutManager; in every other case this constructor leaves thumbnailSwapping as the
        // superclass set it.
        if (this.recyclerView != null && this.recyclerView.getLayoutManager() != null
                && this.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            thumbnailSwapping = deviceProperties.isThumbnailSwapEnabled();
        }

        // The section index is turned on for the ALL type and the three folder-scoped file
        // listings, and stays off for every other type.
        if ("ALL".equals(this.listQueryDto.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(this.listQueryDto.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(this.listQueryDto.getTypeOfItem())
                || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(this.listQueryDto.getTypeOfItem())) {
            sectionIndexEnabled = true;
        }

        // This replaces the static placeholder shared by every instance, not just this adapter's
        // own copy.
        headerItem = new DescriptionItem();

        // Without a RecyclerView the visitor is not created here; attachToActivity creates it
        // later.
        if (this.recyclerView != null) {
            initVisitor();
        }

        pagingMechanism = pagingMechanismFactory
                .createPagingMechanism(pagingActivity, this, listQueryDto,
                        invalidateAndRefresh, checkEmpty);
        // A refresh is requested unconditionally; the invalidateAndRefresh argument only reaches
        // the factory call above.
        pagingMechanism.invalidateAndRefresh();

        if (thumbnailSwapping) {
            thumbnailSwappingHandler = new RamThumbnailSwappingHandler<>(
                    this.log, thumbnailCacheManagerProvider, pagingMechanism, gridMode);

            // These column settings are only a first guess (12 items in one column for lists, 24
            // in four columns for grids); onSpanSizeChanged and reloadData replace them once the
            // real visible count is known.
            if (!gridMode) {
                thumbnailSwappingHandler.setColumns(12, 1);
            } else {
                thumbnailSwappingHandler.setColumns(24, 4);
            }
        }
    }

    /**
     * A viewType below headerCount is treated as a header row and wraps the single headerView.
     * Every other row is built from the query type: grid mode uses one of two tile layouts, and
     * list mode uses one of three row layouts plus size and margin settings on the thumbnail.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        if (hasHeader && viewType < headerCount) {
            holder = new ViewHolder(headerView);
        } else {

            String typeOfItem = listQueryDto.getTypeOfItem();

            // Types in this set get the decorated image tile in grid mode, with primary and
            // secondary text routed to the thumbnail. The song-group types (ARTISTS, ALBUMS,
            // GENRES, PLAYLISTS) appear in this set as well.
            boolean pictures = "MONTH_TIMELINE_IMAGES".equals(typeOfItem)
                    || "MONTH_TIMELINE_VIDEOS".equals(typeOfItem)
                    || "PICTURE_ALBUMS".equals(typeOfItem)
                    || "PICTURE_ALBUMS_SELECTED".equals(typeOfItem)
                    || "MONTH_TIMELINE_GALLERY".equals(typeOfItem)
                    || "GALLERY_ALBUMS".equals(typeOfItem)
                    || "GALLERY_ALBUMS_SELECTED".equals(typeOfItem)
                    || "COLLECTIONS".equals(typeOfItem)
                    || "VIDEO_PLAYLIST_SELECTED".equals(typeOfItem)
                    || "ARTISTS".equals(typeOfItem) || "ALBUMS".equals(typeOfItem)
                    || "GENRES".equals(typeOfItem) || "PLAYLISTS".equals(typeOfItem)
                    || "SONG_PLAYLIST_SELECTED".equals(typeOfItem)
                    || "DOCUMENT".equals(typeOfItem) || "DOCUMENT_FAVORITES".equals(typeOfItem)
                    || "ALL".equals(typeOfItem)
                    || "REPOSITORY".equals(typeOfItem)
                    || "GALLERY".equals(typeOfItem)
                    || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(typeOfItem)
                    || "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES".equals(typeOfItem)
                    || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(typeOfItem)
                    || "MOVIE".equals(typeOfItem)
                    || "GALLERY_FAVORITES".equals(typeOfItem)
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equals(typeOfItem);
            boolean songs = "ARTISTS".equals(typeOfItem) || "ALBUMS".equals(typeOfItem)
                    || "GENRES".equals(typeOfItem) || "PLAYLISTS".equals(typeOfItem)
                    || "SONG".equals(typeOfItem)
                    || "SONG_PLAYLIST_SELECTED".equals(typeOfItem)
                    || "SONG_FAVORITES".equals(typeOfItem);

            if (gridMode) {
                if (pictures) {
                    // The root of this layout is cast to DecoratedRecyclingImageView to set both
                    // typefaces, so the layout must keep that class at its root or creation throws
                    // ClassCastException.
                    View item = layoutInflater.inflate(R.layout.Y, parent, false);
                    ((DecoratedRecyclingImageView) item)
                            .setTypeface(fontUtil.loadTypeface("ApexNewMedium.otf"));
                    ((DecoratedRecyclingImageView) item)
                            .setSecondaryTypeface(fontUtil.loadTypeface("ApexBook.otf"));
                    holder = new ViewHolder(item);
                } else {
                    holder = new ViewHolder(layoutInflater.inflate(R.layout.X, parent, false));
                }

                // The badge and progress bar are borrowed from the hosting GridActivity only when
                // the paging activity is a DataViewFragment inside one; otherwise they stay unset.
                if (pagingActivity instanceof DataViewFragment
                        && ((DataViewFragment) pagingActivity).getActivity() instanceof GridActivity) {
                    holder.setBadge(((GridActivity) ((DataViewFragment) pagingActivity)
                            .getActivity()).getHeroImageView());
                    holder.setProgressBar(((GridActivity) ((DataViewFragment) pagingActivity)
                            .getActivity()).getProgressBar());
                }

                // In grid mode the check, status, menu and selection slots all point at the one
                // thumbnail view and caption is cleared, so everything the visitor binds goes to
                // that single view.
                ImageView thumbnail = (ImageView) holder.itemView.findViewById(R.id.dY);
                holder.thumbnail = thumbnail;
                holder.setCheckIcon(thumbnail);
                holder.setStatusIcon(thumbnail);
                holder.setMenuView(thumbnail);
                holder.caption = null;
                holder.setSelectionView(thumbnail);

                if (pictures) {
                    holder.setSecondaryView(thumbnail);
                    holder.setPrimaryView(thumbnail);
                } else {
                    holder.setSecondaryView(null);
                    holder.setPrimaryView(null);
                }
            } else {
                // List mode uses three layouts: one for PICTURE and MOVIE, one with header, avatar
                // and footer for document and folder listings, and a general one for every other
                // type.
                if ("PICTURE".equals(typeOfItem) || "MOVIE".equals(typeOfItem)) {
                    holder = new ViewHolder(layoutInflater.inflate(R.layout.ay, parent, false));
                } else if ("DOCUMENT".equals(typeOfItem)
                        || "DOCUMENT_SELECTED".equals(typeOfItem)
                        || "DOCUMENT_FAVORITES".equals(typeOfItem)
                        || "ALL".equals(typeOfItem)
                        || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(typeOfItem)
                        || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(typeOfItem)
                        || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(typeOfItem)) {
                    holder = new ViewHolder(layoutInflater.inflate(R.layout.al, parent, false));

                    // Only this layout wires the header, avatar and footer; for the other two
                    // layouts getFooter() is never set here.
                    holder.setHeaderView((TextView) holder.itemView.findViewById(R.id.hz));
                    holder.setAvatar((ImageView) holder.itemView.findViewById(R.id.hw));
                    holder.setFooter((LinearLayout) holder.itemView.findViewById(R.id.hx));

                    // The view with id cD is hidden for ALL and the folder listings and kept for
                    // the three document types.
                    View tabBund = holder.itemView.findViewById(R.id.cD);
                    if (tabBund != null && !isDocumentType(typeOfItem)) {
                        tabBund.setVisibility(View.GONE);
                    }

                } else {
                    holder = new ViewHolder(layoutInflater.inflate(R.layout.aR, parent, false));
                }

                if (isSongListType()) {
                    holder.label = (TextView) holder.itemView.findViewById(R.id.hK);
                }

                // Every document type also took the branch that set the footer above, so
                // getFooter() is non-null here.
                if (isDocumentType(typeOfItem)) {
                    holder.getFooter().setVisibility(View.VISIBLE);
                }

                holder.setPrimaryView(holder.itemView.findViewById(R.id.jI));

                // The detail text is made visible only for the three document types; other layouts
                // keep whatever visibility the layout declares.
                holder.detail = (TextView) holder.itemView.findViewById(R.id.cd);
                if (holder.detail != null && ("DOCUMENT"
                        .equals(listQueryDto.getTypeOfItem())
                        || "DOCUMENT_FAVORITES"
                        .equals(listQueryDto.getTypeOfItem())
                        || "DOCUMENT_SELECTED"
                        .equals(listQueryDto.getTypeOfItem()))) {
                    holder.detail.setVisibility(View.VISIBLE);
                }
                holder.subtitle = (TextView) holder.itemView.findViewById(R.id.iq);
                holder.caption = (TextView) holder.itemView.findViewById(R.id.cj);

                holder.setSecondaryView(holder.itemView.findViewById(R.id.eH));
                holder.thumbnail = (ImageView) holder.itemView.findViewById(R.id.dY);
                holder.setMenuView(holder.itemView.findViewById(R.id.dr));

                ViewGroup.MarginLayoutParams lp;

                // Tablets get a square thumbnail using dimension s for both sides, and phones get
                // width t and height p. The result is cast to MarginLayoutParams, so setLayoutSize
                // must return margin-capable params for this thumbnail.
                if (isTablet) {
                    lp = (ViewGroup.MarginLayoutParams) BaseActivityUtils.setLayoutSize(
                            holder.thumbnail.getLayoutParams(),
                            resourcesHelper.getDimensionPixels(
                                    R.dimen.s), resourcesHelper.getDimensionPixels(
                                    R.dimen.s),
                            16);
                } else {
                    lp = (ViewGroup.MarginLayoutParams) BaseActivityUtils.setLayoutSize(
                            holder.thumbnail.getLayoutParams(),
                            resourcesHelper.getDimensionPixels(
                                    R.dimen.t), resourcesHelper.getDimensionPixels(
                                    R.dimen.p),
                            16);
                }

                // Only the horizontal margins are set, left from r and right from q; top and
                // bottom are forced to zero.
                lp.setMargins(
                        resourcesHelper.getDimensionPixels(R.dimen.r),
                        0,
                        resourcesHelper.getDimensionPixels(R.dimen.q),
                        0);

                holder.thumbnail.setLayoutParams(lp);
                holder.setSelectionView(holder.itemView.findViewById(R.id.hI));

            }
        }

        return holder;
    }

    /**
     * The thumbnail's tag and drawable are cleared so a reused row cannot show the previous item's
     * image. Grid tiles also drop their primary and secondary text, and scale and selected are
     * reset in both modes.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ViewHolder itemHolder = (ViewHolder) holder;

        super.onViewRecycled(itemHolder);

        if (gridMode) {
            itemHolder.setPrimaryText((String) null);
            itemHolder.setSecondaryText((String) null);
            if (itemHolder.thumbnail != null) {
                itemHolder.thumbnail.setTag(null);
                itemHolder.thumbnail.setImageDrawable(null);
            }
            itemHolder.scale = 0.0f;
            itemHolder.selected = false;
        } else {
            if (itemHolder.thumbnail != null) {
                itemHolder.thumbnail.setTag(null);
                itemHolder.thumbnail.setImageDrawable(null);
            }
            itemHolder.scale = 0.0f;
            itemHolder.selected = false;
        }
    }

    /**
     * The visitor is reset together with the superclass state; it may still be null if no
     * RecyclerView has been attached yet.
     */
    @Override
    public final void reset() {
        super.reset();

        if (visitor != null) {
            visitor.reset();
        }
    }

    /**
     * The list visitor is cast to DescriptionVisitorImpl, so the list provider must supply that
     * class; track numbers are shown only for songs within a specific album. A cacheable visitor
     * starts by evicting down to 24, the same count the grid swapping handler starts with, and
     * onSpanSizeChanged and reloadData later update both with one value.
     */
    private void initVisitor() {
        if (!gridMode) {
            visitor = visitorProvider.get();
            ((DescriptionVisitorImpl) visitor).setShowTrackNumbers(
                    "SONG_WITH_SPECIFIC_ALBUM"
                            .equals(listQueryDto.getTypeOfItem()));
        } else {
            visitor = gridVisitorProvider.get();
        }

        if (visitor instanceof CachableDescriptionVisitor) {
            ((CachableDescriptionVisitor) visitor).setPagingActivity(pagingActivity);
            ((CachableDescriptionVisitor) visitor).evictBitmap(24);
            ((CachableDescriptionVisitor) visitor)
                    .setDisplayFlags(false, "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME"
                            .equals(listQueryDto.getTypeOfItem()));
        }
    }

    /**
     * The visitor is set up again after the superclass attaches, so it is bound to the new paging
     * activity.
     */
    @Override
    public final void attachToActivity(PagingActivity pagingActivity, RecyclerView recyclerView) {
        super.attachToActivity(pagingActivity, recyclerView);

        initVisitor();
    }

    /**
     * Any paging mechanism other than DynamicListsPagingMechanism allows selection; a
     * dynamic-lists mechanism allows it only after it has failed.
     */
    @Override
    public final boolean isSelectable() {
        return !(pagingMechanism instanceof DynamicListsPagingMechanism) || ((DynamicListsPagingMechanism) pagingMechanism)
                .hasFailed();
    }

    /**
     * The id encodes the row's kind, not the item: header positions return ep, and paged items
     * return one resource id per file type, with et for unknown types or items not yet cached. Two
     * items of the same file type therefore share an id.
     */
    @Override
    public long getItemId(int position) {
        long viewType;

        if (hasHeader && position < headerCount) {
            viewType = R.id.ep;
        } else {

            DescriptionItem item = (DescriptionItem) getCachedItem(position);
            if (item != null) {
                if ("DOCUMENT".equals(item.getFileType())) {
                    viewType = R.id.el;
                } else if ("PICTURE".equals(item.getFileType())) {
                    viewType = R.id.es;
                } else if ("GALLERY".equals(item.getFileType())) {
                    viewType = R.id.eo;
                } else if ("MOVIE".equals(item.getFileType())) {
                    viewType = R.id.eq;
                } else if ("SONG".equals(item.getFileType())) {
                    viewType = R.id.er;
                } else if ("FOLDER".equals(item.getFileType())) {
                    viewType = R.id.em;
                } else {
                    viewType = R.id.et;
                }
            } else {
                viewType = R.id.et;
            }
        }

        return viewType;
    }

    /**
     * Rows of view type 0 are left untouched. For all other rows this resolves the item, keeps the
     * thumbnail swapping going, lets the visitor draw the item or a typed placeholder, and then
     * decides the section label.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DescriptionItem item;
        DescriptionItem placeholderItem = null;
        ViewHolder ramHolder = (ViewHolder) holder;

        if (getItemViewType(position) != 0) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

            // Swapping runs only when every condition holds: it is enabled, the activity allows
            // it, the layout manager is linear or mosaic, the row is not position 0, the adapter
            // is in grid mode, and the handler's memory check passes for the current scrollOffset.
            if (thumbnailSwapping && pagingActivity != null
                    && pagingActivity.canSwapThumbnails() && (layoutManager instanceof LinearLayoutManager
                    || layoutManager instanceof MosaicLayoutManager)
                    && position != 0 && gridMode
                    && thumbnailSwappingHandler.checkMemory(scrollOffset)) {
                int lastVisibleItemPosition = -1;

                // When scrolling toward the top the first visible position is reported, otherwise
                // the last; the outer condition guarantees that one of the two layout-manager
                // branches assigns the value, so -1 is not passed on.
                if (RamThumbnailSwappingHandler.ViewMovingAction.TO_TOP == viewMovingAction) {
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition =
                                ((LinearLayoutManager) layoutManager)
                                        .findFirstVisibleItemPosition();
                    } else if (layoutManager instanceof MosaicLayoutManager) {
                        lastVisibleItemPosition =
                                ((LinearLayoutManager) layoutManager)
                                        .findFirstVisibleItemPosition();
                    }
                } else {
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition =
                                ((LinearLayoutManager) layoutManager)
                                        .findLastVisibleItemPosition();
                    } else if (layoutManager instanceof MosaicLayoutManager) {
                        lastVisibleItemPosition =
                                ((LinearLayoutManager) layoutManager)
                                        .findLastVisibleItemPosition();
                    }
                }

                thumbnailSwappingHandler.onScrolled(lastVisibleItemPosition, viewMovingAction);
            }

            // The holder carries the current scroll offset, the query type, and in selected
            // whether this position is at a scroll boundary for the current page size.
            ramHolder.scale = scrollOffset;
            ramHolder.text = listQueryDto.getTypeOfItem();
            ViewHolder.noOp();

            ramHolder.selected = isAtScrollBoundary(position, getPageSize());

            // Position 0 becomes a favorites header for non-DOCUMENT lists when a fragment is
            // attached and headerCount is positive. PLAYLISTS builds a new song group counting the
            // fragment's items; GALLERY_ALBUMS retitles and flags the fragment adapter's own first
            // item in place; any other type gets null here and falls back to headerItem.
            if (dataViewFragment != null && 0 == position
                    && !listQueryDto.getTypeOfItem().equals("DOCUMENT") && headerCount > 0) {
                if (listQueryDto.getTypeOfItem().equals("PLAYLISTS")) {
                    SongGroupsDescriptionItem songGroup = new SongGroupsDescriptionItem(
                            listQueryDto.getTypeOfItem());
                    item = songGroup;
                    songGroup.setCollectionName("Favorites");
                    songGroup.setFavItemType(true);
                    songGroup.setNumberOfElements(dataViewFragment.getAdapter().getItemCount());
                    item.setPublicShare(false);

                } else if (listQueryDto.getTypeOfItem().equals("GALLERY_ALBUMS")) {

                    item = (DescriptionItem) dataViewFragment.getAdapter().getItem(0);
                    if (item != null) {
                        item.setTitle("Favorites");
                        item.setFavItem(true);
                        item.setNumberOfElements(dataViewFragment.getAdapter().getItemCount());
                    }

                } else {
                    item = null;
                }

            } else if (listQueryDto.getTypeOfItem().equals("DOCUMENT")
                    && position < headerCount) {
                item = (DescriptionItem) dataViewFragment.getAdapter().getItem(position);
                if (dataViewFragment.getAdapter().getItemCount() <= 0) {

                    headerCount = 0;
                }

                if (position == 0 && item != null) {
                    item.setFavItem(true);
                }
                if (item instanceof DocumentDescriptionItem) {
                    ((DocumentDescriptionItem) item).setSectionIndex("");
                }
            } else {
                // Paged items are offset past the header rows; for example, with headerCount 1,
                // position 3 reads paged index 2.
                item = (DescriptionItem) pagingMechanism.getItem(position - headerCount);
            }

            // For DOCUMENT lists the footer shows only when sorting by name, and the item's
            // selected flag is reset on every bind from getSelectedItems, because item objects are
            // reused across binds.
            if (item != null && ramHolder != null && "DOCUMENT"
                    .equalsIgnoreCase(listQueryDto.getTypeOfItem())) {
                if (ramHolder.getFooter() != null) {
                    if (listQueryDto.getSorting() != null && "name".equalsIgnoreCase(
                            listQueryDto.getSorting().getField())) {
                        ramHolder.getFooter().setVisibility(View.VISIBLE);
                    } else {
                        ramHolder.getFooter().setVisibility(View.GONE);
                    }
                }

                if (getSelectedItems().contains(item)) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }

            // An unresolved position is drawn from the shared headerItem, and sessionAllSet is
            // cleared.
            if (item == null) {
                item = headerItem;
                sessionAllSet = false;
            }

            // Selection mode is turned on for the visitor only while more data is loading.
            visitor.setSelectionMode(false);

            if (loadingMore) {
                visitor.setSelectionMode(true);
            }

            String typeOfItem = listQueryDto.getTypeOfItem();

            // an item whose class does not match the listed type is drawn from an empty item of the expected class
            if (!(item instanceof PictureDescriptionItem) && !(item instanceof MovieDescriptionItem)
                    && ("PICTURE".equals(typeOfItem)
                    || "PICTURES_WITH_SPECIFIC_ALBUM".equals(typeOfItem)
                    || "PICTURES_WITH_SPECIFIC_TIMELINE".equals(typeOfItem)
                    || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(typeOfItem)
                    || "PICTURE_SELECTED".equals(typeOfItem)
                    || "GALLERY".equals(typeOfItem)
                    || "GALLERY_WITH_SPECIFIC_ALBUM".equals(typeOfItem)
                    || "GALLERY_WITH_SPECIFIC_TIMELINE".equals(typeOfItem))) {

                placeholderItem = new PictureDescriptionItem();

            } else if (!(item instanceof MovieDescriptionItem) && ("MOVIE"
                    .equals(typeOfItem) || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(typeOfItem)
                    || "MOVIES_WITH_SPECIFIC_TIMELINE".equals(typeOfItem)
                    || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(typeOfItem)
                    || "VIDEO_SELECTED".equals(typeOfItem))) {
                placeholderItem = new MovieDescriptionItem();

            } else if (!(item instanceof TimeLineDescriptionItem)
                    && ("MONTH_TIMELINE_IMAGES".equals(typeOfItem)
                    || "MONTH_TIMELINE_GALLERY".equals(typeOfItem)
                    || "MONTH_TIMELINE_VIDEOS".equals(typeOfItem))) {
                placeholderItem = new TimeLineDescriptionItem();

            } else if (!(item instanceof PictureAlbumsDescriptionItem) && "PICTURE_ALBUMS"
                    .equals(typeOfItem)) {
                placeholderItem = new PictureAlbumsDescriptionItem();

            } else if (!(item instanceof GalleryAlbumsDescriptionItem) && "GALLERY_ALBUMS"
                    .equals(typeOfItem) && (dataViewFragment == null || position != 0)) {
                placeholderItem = new GalleryAlbumsDescriptionItem();

            } else if (!(item instanceof VideoCollectionsDescriptionItem) && "COLLECTIONS"
                    .equals(typeOfItem)) {
                placeholderItem = new VideoCollectionsDescriptionItem();

            } else {
                item.acceptVisitor(visitor, ramHolder, sectionIndexEnabled);
            }

            if (placeholderItem != null) {
                placeholderItem.setContentPermission(sharePermission);
                placeholderItem.acceptVisitor(visitor, ramHolder);
            }

            // The label uses the resolved item, even when a placeholder was drawn. Its letter is
            // the first character of the trimmed displayed title, shown when it differs
            // case-insensitively from the previous paged item's letter, which peekItem reads at
            // position - headerCount - 1. Example: "Banana" after "avocado" shows B, while "apple"
            // after "Avocado" shows nothing.
            String sectionIndex = "";
            boolean showLabel = false;

            DescriptionItemHelper.updateTextVisibility(ramHolder);

            if (ramHolder.label != null) {
                String itemTitle = item.getDisplayedTitle();
                if (itemTitle != null) {
                    itemTitle = itemTitle.trim();
                }
                if (item == headerItem || TextUtils.isEmpty(itemTitle)) {
                    showLabel = false;
                } else {
                    sectionIndex = itemTitle.substring(0, 1);
                    if (position == 0) {
                        // the first item always shows its section letter
                        showLabel = true;
                    } else {
                        DescriptionItem previous = (DescriptionItem) pagingMechanism
                                .peekItem(position - headerCount - 1);
                        String previousTitle = (previous == null) ? ""
                                : previous.getDisplayedTitle();
                        showLabel = (previousTitle != null)
                                && !(previousTitle.trim().isEmpty()) && !(sectionIndex
                                .equalsIgnoreCase(previous.getDisplayedTitle().trim().substring(
                                        0, 1)));
                    }
                }
                if (showLabel && !TextUtils.isEmpty(sectionIndex)) {

                    ramHolder.label.setText(sectionIndex.toUpperCase());
                    ramHolder.label.setVisibility(View.VISIBLE);

                } else {

                    // Song lists keep the hidden label's space with INVISIBLE so rows stay
                    // aligned; other lists collapse it with GONE.
                    if (isSongListType()) {
                        ramHolder.label.setVisibility(View.INVISIBLE);
                    } else {
                        ramHolder.label.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public final String[] getPageTokens(int position) {

        return null;
    }

    /**
     * Covers the three document types that use the footer and detail views.
     */
    private static boolean isDocumentType(String typeOfItem) {
        boolean retVal = "DOCUMENT".equals(typeOfItem)
                || "DOCUMENT_SELECTED".equals(typeOfItem)
                || "DOCUMENT_FAVORITES".equals(typeOfItem);

        return retVal;
    }

    /**
     * Song list types get the section label view; the type is read from listQueryDto on every
     * call, so a changed query takes effect at once.
     */
    private boolean isSongListType() {
        return ("ARTISTS".equals(listQueryDto.getTypeOfItem()) || "ALBUMS"
                .equals(listQueryDto.getTypeOfItem())
                || "SONG".equals(
                listQueryDto.getTypeOfItem())
                || "SONG_FAVORITES".equals(listQueryDto.getTypeOfItem())
                || "SONG_SELECTED"
                .equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_GENRE".equals(listQueryDto.getTypeOfItem()) || "SONG_WITH_SPECIFIC_PLAYLIST"
                .equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED"
                .equals(listQueryDto.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_ARTIST".equals(listQueryDto.getTypeOfItem()));
    }

    /**
     * The old fragment is captured before super replaces dataViewFragment. GALLERY_ALBUMS and
     * PLAYLISTS get one header row when the fragment's adapter has items. DOCUMENT gets one row
     * per fragment item, and the observer is moved to the new adapter only when the fragment
     * actually changes, which keeps a single registration. Any other case sets headerCount to 0
     * and, for DOCUMENT, unregisters from the old adapter.
     */
    @Override
    public final void setDataViewFragment(DataViewFragment md) {
        DataViewFragment oldMd = dataViewFragment;
        super.setDataViewFragment(md);

        if (dataViewFragment != null && ("DOCUMENT".equals(listQueryDto.getTypeOfItem())
                || "GALLERY_ALBUMS".equals(listQueryDto.getTypeOfItem())
                || "PLAYLISTS".equals(listQueryDto.getTypeOfItem()))) {
            if (!listQueryDto.getTypeOfItem().equals("DOCUMENT")) {
                if (dataViewFragment.getAdapter().getItemCount() > 0) {
                    headerCount = 1;
                } else {
                    headerCount = 0;
                }
            } else {
                headerCount = dataViewFragment.getAdapter().getItemCount();
                if (oldMd != md) {
                    if (oldMd != null) {
                        oldMd.getAdapter().unregisterAdapterDataObserver(dataObserver);
                    }

                    md.getAdapter().registerAdapterDataObserver(dataObserver);
                }
            }
        } else {
            headerCount = 0;
            if (oldMd != null && "DOCUMENT".equals(listQueryDto.getTypeOfItem())) {
                oldMd.getAdapter().unregisterAdapterDataObserver(dataObserver);
            }
        }
    }

    /**
     * The container is dereferenced, so it must be non-null. The section listener is notified
     * after every loaded page so it can rebuild its sections.
     */
    @Override
    public final void onPageLoaded(boolean success, int i, DescriptionContainer container,
            boolean isReload) {
        super.onPageLoaded(success, i, container, isReload);

        if (!container.isFirstContainer() || firstContainerHandled)

        {
            firstContainerHandled = false;
        }

        if (sectionListener != null) {
            sectionListener.onSectionsChanged();
        }
    }

    /**
     * Only a ModelException carrying this code is handled here; it hides the loading indicator and
     * refreshes the list on the UI thread, because RecyclerView adapter notifications must run on
     * the main thread. All other errors are ignored by this method.
     */
    @Override
    public final void onLoadError(Exception ex, boolean isReload) {
        if (pagingActivity != null && ex instanceof ModelException && "err_need_clear_thumbnails"
                .equals(((ModelException) ex).getCode())) {
            pagingActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagingActivity.showLoading(false);
                    DescriptionItemAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The visible count is last minus first visible position; for example, 10 to 34 gives 24. That
     * count becomes the page size, the swapping handler's item count (with the manager's columns),
     * and the visitor's eviction size. A count of zero or less is only logged.
     */
    @Override
    public final void onSpanSizeChanged(MosaicLayoutManager manager) {
        if (visitor instanceof CachableDescriptionVisitor) {
            int visibleItems =
                    manager.getLastVisiblePosition() - manager.getFirstVisiblePosition();

            if (visibleItems > 0) {
                log.verboseFormat("adapters.DescriptionItemAdapter", "visibleItemsOnScreen: %d",
                        visibleItems);
                pageSize = visibleItems;
                if (thumbnailSwappingHandler != null) {
                    thumbnailSwappingHandler.setColumns(visibleItems, manager.getColumnCount());
                }
                ((CachableDescriptionVisitor) visitor).evictBitmap(visibleItems);
            } else {
                log.verboseFormat("adapters.DescriptionItemAdapter",
                        "visibleItemsOnScreen is zero, ignore");
            }
        }
    }

    /**
     * The layout manager is cast to SquareGridLayoutManager, so this must only be called with that
     * manager installed. The visible count is rows times span; for example, 6 rows of 4 give 24,
     * applied as in onSpanSizeChanged.
     */
    @Override
    public final void reloadData() {
        SquareGridLayoutManager layoutManager = (SquareGridLayoutManager) recyclerView
                .getLayoutManager();

        if (visitor instanceof CachableDescriptionVisitor) {
            int visibleItems =
                    layoutManager.getVisibleRowCount() * layoutManager.getSpanCount();

            if (visibleItems > 0) {
                log.verboseFormat("adapters.DescriptionItemAdapter", "visibleItemsOnScreen: %d",
                        visibleItems);
                pageSize = visibleItems;
                if (thumbnailSwappingHandler != null) {
                    thumbnailSwappingHandler.setColumns(visibleItems, layoutManager.getSpanCount());
                }
                ((CachableDescriptionVisitor) visitor).evictBitmap(visibleItems);
            } else {
                log.verboseFormat("adapters.DescriptionItemAdapter",
                        "visibleItemsOnScreen is zero, ignore");
            }
        }
    }

    /**
     * The superclass clears its selection first, then deselectAll runs on a new thread so the
     * caller does not wait for it.
     */
    @Override
    public final void clearSelection() {
        super.clearSelection();

        new Thread(new Runnable() {
            @Override
            public void run() {
                containerHandler.deselectAll();
            }
        }).start();
    }

    /**
     * Returns null when the paging mechanism is not a dynamic-lists one; otherwise it returns the
     * repository path of each selected item, in the mechanism's order.
     */
    @Override
    public final List<String> getItemIds() {
        List<String> list = null;

        if (pagingMechanism instanceof DynamicListsPagingMechanism) {
            DynamicListsPagingMechanism mechanism = (DynamicListsPagingMechanism) pagingMechanism;

            list = new ArrayList<>();
            for (DescriptionItem item : mechanism.getSelectedItems()) {
                list.add(item.getSingleDescriptionItemRepoPath());
            }
        }

        return list;
    }

    /**
     * The container is looked up for the page of itemPosition, and the map keys are indices within
     * that container, not adapter positions. Each year is recorded only at its first index: for
     * years Y1, Y1, Y2 the result is {0: Y1, 2: Y2}. Dates equal to the fallback timeline date, or
     * before the epoch, map to one string resource. The calendar uses GMT so the year does not
     * depend on the device's time zone.
     */
    public final HashMap<Integer, String> getYearLabels(int itemPosition) {
        DescriptionContainer<DescriptionItem> container = pagingMechanism
                .getContainerByPage(itemPosition);
        HashMap<Integer, String> yearStringsMap = new HashMap<>();

        if (container != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            List<DescriptionItem> mResourceDescriptionItems = container.getResultList();

            for (int i = 0; i < mResourceDescriptionItems.size(); i++) {
                DescriptionItem tmpDescriptionItem = mResourceDescriptionItems.get(i);
                Date tmpDate = tmpDescriptionItem.getCreationDate();
                String yearString;

                if ((tmpDate.getTime() != apiConfigManager.getFallbackTimelineDate()) && (0 <= tmpDate
                        .getTime())) {
                    calendar.setTime(tmpDate);
                    yearString = String.valueOf(calendar.get(Calendar.YEAR));
                } else {
                    yearString = context.getResources().getString(R.string.ds);
                }

                if (!yearStringsMap.containsValue(yearString)) {
                    yearStringsMap.put(i, yearString);
                }
            }
        }
        return yearStringsMap;
    }

    /**
     * The listener is called after each loaded page; passing null stops the notifications.
     */
    public final void setSectionListener(SectionListener sectionListener) {
        this.sectionListener = sectionListener;
    }
}
