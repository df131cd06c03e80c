/*
 * Shows a paged list of description items for one query type in a RecyclerView, with thumbnails,
 * media slides or document tiles. The query type is read once in the constructor and decides most
 * behaviour: which paging mechanism supplies items, which visitor draws them, which placeholder
 * image is used and which layout each row inflates. The paging mechanism calls back into
 * onPageLoaded, onDataChanged and onLoadError, which refresh the view and notify the listener
 * about the first page, an empty list or an error. An optional footer view adds one extra row at
 * the end. attach re-links the adapter to a new activity and RecyclerView, and destroy releases
 * them.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NullCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionGridVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.widget.DecoratedRecyclingImageView;
import com.bridato.syncdrive.android.ui.util.AutomationConstants;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

import java.util.Locale;

import javax.inject.Provider;

public class SlidesViewAdapter<T extends AbstractDescriptionItem> extends RecyclerView.Adapter implements Constants,
        PagingAdapter<T>, AutomationConstants
{

    /**
     * When set, getItemCount adds one trailing row for the footer, and getItemId gives that last
     * position a fixed id.
     */
    private View footerView;

    /**
     * Receives the query type as the filter. onItemLoaded gets the first item of the first page
     * together with the server's total count.
     */
    public interface SlidesViewAdapterListener<T> {

        void onItemLoaded(T item, String filter, int total);

        void onListEmpty(String filter);

        void onListError(String filter);
    }

    /**
     * Bound in place of a missing item in share-unviewed lists. It is static, so every adapter
     * instance shares it.
     */
    private static NullCursorDescriptionItem nullCursorItem = new NullCursorDescriptionItem();

    /**
     * Static and shared by all instances, but each constructor call replaces it with a new
     * DescriptionItem. onBindViewHolder uses it for a missing item in lists that are not
     * share-unviewed.
     */
    private static DescriptionItem defaultItem;

    protected final Log log;

    private final ListQueryDto query;

    private PagingActivity activity;

    private boolean isSong;

    private boolean forceReload;

    private DescriptionVisitor descriptionVisitor;

    private ShareVisitor shareVisitor;

    /**
     * A negative value means no cap. setMaxItems turns the cap on.
     */
    private int maxItems = -1;

    private final Provider<DescriptionGridVisitor> gridVisitorProvider;

    private final Provider<ShareVisitor> shareVisitorProvider;

    private final AbstractListPagingMechanism<T> pagingMechanism;

    private LayoutInflater layoutInflater;

    /**
     * Chosen once from the query type. Each new holder shows it until binding sets a real image.
     */
    private int placeholderResId;

    private boolean isGallery;

    private RecyclerView recyclerView;

    private SlidesViewAdapterListener<T> listener;

    private final DescriptionItemHelper itemHelper;

    private final FontUtil fontUtil;

    private boolean isDocument;

    private boolean isShareUnviewed;

    /**
     * Takes the query as given, and the constructor reads its type right away, so the query must
     * not be null.
     */
    public SlidesViewAdapter(Log log, DeviceDetails deviceDetails, DynamicListsPagingMechanismFactory factory, ShareListPagingMechanismFactory shareFactory,
            Provider<DescriptionGridVisitor> gridVisitorProvider,
            Provider<ShareVisitor> shareVisitorProvider, DescriptionItemHelper itemHelper, FontUtil fontUtil, PagingActivity activity, final SlidesViewAdapterListener<T> listener, RecyclerView recyclerView, ListQueryDto query, boolean useCache) {
        super();
        this.log = log;
        this.recyclerView = recyclerView;
        this.query = query;
        this.activity = activity;
        defaultItem = new DescriptionItem();
        this.listener = listener;
        this.gridVisitorProvider = gridVisitorProvider;
        this.shareVisitorProvider = shareVisitorProvider;
        this.itemHelper = itemHelper;
        this.fontUtil = fontUtil;
        // The returned id is not used here.
        deviceDetails.getId();

        // Visitors are only built when a RecyclerView is present. Otherwise attach builds them
        // later, and that must happen before any binding.
        if(recyclerView != null) {
            initVisitors();
        }
        // Share-unviewed queries are paged by the share factory, which gets no cache. All other
        // types use the dynamic-list factory and honour useCache. The double cast through raw
        // types lets this generic adapter be passed where a PagingAdapter of one concrete item
        // type is expected.
        if ("SHARE_UNVIEWED".equalsIgnoreCase(this.query.getTypeOfItem())) {
            this.pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) shareFactory.createPagingMechanism(activity,
                    (PagingAdapter<ShareDescriptionItem>) (PagingAdapter) this, query, false, false);
        } else {
            this.pagingMechanism = (AbstractListPagingMechanism<T>) (AbstractListPagingMechanism) factory.createPagingMechanism(activity,
                    (PagingAdapter<DescriptionItem>) (PagingAdapter) this, query, useCache, false);
        }

        // Taken from the activity once. destroy clears it, and onCreateViewHolder needs it.
        layoutInflater = this.activity.getActivity().getLayoutInflater();

        if(pagingMechanism != null) {
            // Starts loading as soon as the adapter is built, so page callbacks can follow without
            // a separate refresh call.
            pagingMechanism.invalidateAndRefresh();
        }
        // DOCUMENT and any unlisted type, such as "GALLERY", get the same fallback drawable.
        placeholderResId = "PICTURE".equals(this.query.getTypeOfItem())? R.drawable.dE:
                "MOVIE".equals(this.query.getTypeOfItem())?R.drawable.dF:
                        "SONG".equals(this.query.getTypeOfItem())?R.drawable.dD:
                                "DOCUMENT".equals(this.query.getTypeOfItem())?R.drawable.N:
                                        "SHARE_UNVIEWED".equals(this.query.getTypeOfItem())?R.drawable.az:R.drawable.N;
        isGallery = "GALLERY".equals(query.getTypeOfItem());
        isSong = "SONG".equals(query.getTypeOfItem());
        isShareUnviewed = "SHARE_UNVIEWED".equals(query.getTypeOfItem());
        isDocument = "DOCUMENT".equals(query.getTypeOfItem());
    }

    /**
     * Share-unviewed lists get a share visitor wired to the paging activity. All other lists get a
     * fresh grid visitor set up with the list's media type and an element size dimension. Each
     * call takes new instances from the providers and replaces the old ones.
     */
    private void initVisitors() {
        if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
            shareVisitor = shareVisitorProvider.get();
            ((ShareVisitorImpl) shareVisitor).setPagingActivity(activity);
        } else {
            descriptionVisitor = gridVisitorProvider.get();
            ((CachableDescriptionVisitor) descriptionVisitor).disableShadows(false);
            ((CachableDescriptionVisitor) descriptionVisitor).evictBitmap(20);
            ((CachableDescriptionVisitor) descriptionVisitor).setMediaType(getListType());
            ((DescriptionGridVisitor) descriptionVisitor).setElementSize(R.dimen.y);
            if (descriptionVisitor instanceof CachableDescriptionVisitor) {
                ((CachableDescriptionVisitor) descriptionVisitor).setPagingActivity(activity);
            }
        }
    }

    /**
     * Returns null when there is no query.
     */
    public final String getListType() {
        return query == null? null : query.getTypeOfItem();
    }

    public final DescriptionVisitor getDescriptionVisitor() {
        return descriptionVisitor;
    }

    /**
     * Tells the paging mechanism and the visitor first, then detaches from the RecyclerView and
     * drops the activity and inflater references. After this, onCreateViewHolder and document
     * binding cannot use them.
     */
    public final void destroy() {
        if (pagingMechanism != null) {
            pagingMechanism.onResume();
        }
        if (descriptionVisitor != null) {
            descriptionVisitor.reset();
        }
        if(recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        activity =  null;
        layoutInflater = null;
    }

    /**
     * Points both this adapter and its paging mechanism at the new activity, then rebuilds the
     * visitors. The RecyclerView is only stored here; it is not given this adapter.
     */
    public final void attach(PagingActivity activity, RecyclerView recyclerView) {

        this.activity = activity;
        this.pagingMechanism.setPagingActivity(activity);
        this.recyclerView = recyclerView;
        initVisitors();
    }

    public final void setMaxItems(int maxItems) {
        // The requested value is ignored; the list is always capped at 20 items.
        this.maxItems = 20;
    }

    /**
     * The id depends only on the item's file type, not on its identity. For example, every folder
     * row gets the same id. Items that are not DescriptionItem, or have an unlisted type, share
     * one fallback id.
     */
    @Override
    public long getItemId(int position) {
        long itemId;
        // The footer, when present, always occupies the last position.
        if (footerView != null && position == getItemCount() - 1) {
            itemId = R.id.en;
        } else {
            T desc = pagingMechanism.peekItem(position);
            if (desc instanceof DescriptionItem) {
                if ("DOCUMENT".equals(((DescriptionItem)desc).getFileType())) {
                    itemId = R.id.el;
                } else if ("PICTURE".equals(((DescriptionItem)desc).getFileType())) {
                    itemId = R.id.es;
                } else if ("MOVIE".equals(((DescriptionItem)desc).getFileType())) {
                    itemId = R.id.eq;
                } else if ("SONG".equals(((DescriptionItem)desc).getFileType())) {
                    itemId = R.id.er;
                } else if ("FOLDER".equals(((DescriptionItem)desc).getFileType())) {
                    itemId = R.id.em;
                } else {
                    itemId = R.id.et;
                }
            } else {
                itemId = R.id.et;
            }
        }
        return itemId;
    }

    /**
     * Delegates to the paging mechanism and can return null. onBindViewHolder handles that case.
     */
    public final T getItem(int position) {
        return pagingMechanism.getItem(position);
    }

    /**
     * Evicts cached bitmaps before reloading, so the rows drawn after the refresh are rebuilt from
     * the new data.
     */
    public final void refresh() {
        if (descriptionVisitor instanceof CachableDescriptionVisitor) {
            ((CachableDescriptionVisitor) descriptionVisitor).evictBitmap(20);
        }
        pagingMechanism.invalidateAndRefresh();
    }

    @Override
    public final void onPageLoaded(boolean value, int paddingValue, DescriptionContainer<T> descriptionContainer,
             boolean dataChanged) {
        log.verboseFormat("SlidesViewAdapter", "dataSetChanged(%s), equalContent: %b, response.final: %b, size: %d",
                query.getTypeOfItem(), dataChanged, descriptionContainer.isFinalContainer(),
                descriptionContainer.getTotalCount());
        // The listener hears only about the page starting at item 1, and only when it did not come
        // from the RAM cache. On top of that, the container must either not be final or have
        // dataChanged false. Example: start 1, not cached, final container, dataChanged true gives
        // no listener call. The same container with dataChanged false calls onItemLoaded, or
        // onListEmpty if its result list is empty.
        if(listener != null && 1 == descriptionContainer.getStartItem()
                    && !descriptionContainer.isFromRamCache()
                && (!descriptionContainer.isFinalContainer() || !dataChanged)) {
            if(!descriptionContainer.getResultList().isEmpty()){
                listener.onItemLoaded(descriptionContainer.getResultList().get(0), query.getTypeOfItem(), descriptionContainer.getTotalCount());
            } else {
                listener.onListEmpty(query.getTypeOfItem());
            }
        }
        // The whole list is redrawn only when dataChanged is false.
        if (!dataChanged) {
            onDataChanged();
        }

        // The activity's loaded callback fires for every page after the first, or once when
        // forceReload is set. The flag is then cleared.
        if (!descriptionContainer.isFirstContainer() || forceReload) {
            if (activity != null) {
                activity.onDataLoaded(true);
            }
            forceReload = false;
        }
    }

    @Override
    public final void onDataChanged() {
        log.verboseFormat("SlidesViewAdapter", "dataSetChanged()");
        notifyDataSetChanged();
    }

    /**
     * The listener is told only when shouldReload is true, but the list is redrawn on every error.
     */
    @Override
    public final void onLoadError(Exception exception, boolean shouldReload) {
        if (listener != null) {
            if(shouldReload){
                listener.onListError(query.getTypeOfItem());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * No notify call is made here, so the extra row appears at the next count or data change.
     */
    public final void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view;
        // Song and gallery rows use a single decorated image view that draws its own text with two
        // typefaces. Document lists and all other types each inflate their own layout.
        if(isSong || isGallery) {
            view = layoutInflater.inflate(R.layout.Z, parent, false);
            ((DecoratedRecyclingImageView)view).setTypeface(fontUtil.loadTypeface("Roboto-Medium.ttf"));
            ((DecoratedRecyclingImageView)view).setSecondaryTypeface(fontUtil.loadTypeface("RobotoRegular.ttf"));
        } else {
            if(isDocument){
                view = layoutInflater.inflate(R.layout.ae, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.ca, parent, false);
            }
        }
        log.verboseFormat("SlidesViewAdapter", "onCreateViewHolder, viewType: %d", viewType);

        // Every layout must contain the image view looked up below. Binding always sets its image.
        final ViewHolder viewHolder = new ViewHolder(view);

        final ImageView imageView = (ImageView) view.findViewById(R.id.dY);
        imageView.setImageResource(placeholderResId);
        viewHolder.thumbnail = imageView;
        // Stores the list's query type in the holder's text field.
        viewHolder.text =getListType();

        // In song and gallery rows the single image view also acts as the check, status,
        // selection, primary, secondary and action view. No caption or menu is used.
        if (isSong || isGallery) {
            // The single image view serves as every part of the holder.
            viewHolder.thumbnail = (ImageView) viewHolder.itemView.findViewById(R.id.dY);
            viewHolder.setCheckIcon(viewHolder.thumbnail);
            viewHolder.setMenuView(null);
            viewHolder.caption = null;
            viewHolder.setStatusIcon(viewHolder.thumbnail);
            viewHolder.setSelectionView(viewHolder.thumbnail);
            viewHolder.setSecondaryView(viewHolder.thumbnail);
            viewHolder.setPrimaryView(viewHolder.thumbnail);
            viewHolder.actionView = viewHolder.thumbnail;
        } else {
            // Share-unviewed rows wire an overlay, a title, an action view and a check icon. Their
            // drawing is left to the share visitor.
            if(isShareUnviewed) {
                viewHolder.setOverlayView(view.findViewById(R.id.iI));
                viewHolder.setPrimaryView(view.findViewById(R.id.jI));
                viewHolder.actionView = view.findViewById(R.id.A);
                viewHolder.setCheckIcon((ImageView) view.findViewById(R.id.ax));
            } else {
                // Document rows need a header text view and a selection view, because the document
                // branch of onBindViewHolder writes the title and background colour into them
                // directly.
                if(isDocument){
                    viewHolder.setHeaderView((TextView)viewHolder.itemView.findViewById(R.id.jI));
                    viewHolder.thumbnail = (ImageView) viewHolder.itemView.findViewById(R.id.dY);
                    viewHolder.setSelectionView(viewHolder.itemView.findViewById(R.id.eP));
                } else {
                    // Plain grid rows show no text, so caption, primary and secondary views are
                    // cleared.
                    viewHolder.caption = null;
                    viewHolder.setSecondaryView((View) null);
                    viewHolder.setPrimaryView((View) null);
                }
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder)  holder;

        AbstractDescriptionItem item = getItem(position);
        // The item stays null until its page is loaded. The shared placeholder items keep the
        // visitors from receiving null.
        if (item == null) {
            if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
                item = nullCursorItem;
            } else {
                item = defaultItem;
            }
        }

        // Share-unviewed lists are drawn only by the share visitor, so the item must be an
        // AbstractCursorDescriptionItem.
        if ("SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
            ((AbstractCursorDescriptionItem) item).acceptVisitor(shareVisitor, viewHolder);
        } else {
            // Selection mode is turned off on every bind, so recycled holders never keep a
            // selection state.
            descriptionVisitor.setSelectionMode(false);

            // An item that does not match the list's media type is drawn as an empty item of that type.
            if(!(query.getTypeOfItem().equals("PICTURE") ||
                    query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_ALBUM") ||
                    query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")) ||
                    ((item instanceof PictureDescriptionItem))){
                // Example: a "MOVIE" list whose item is not a MovieDescriptionItem goes to the
                // else branch below and is drawn as a new, empty movie item.
                if(!(query.getTypeOfItem().equals("MOVIE") || query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_COLLECTION") ||
                        query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")) || ((item instanceof MovieDescriptionItem))){
                    // Month-timeline lists draw any item that is not a timeline item as an empty
                    // timeline item.
                    if(query.getTypeOfItem().equals("MONTH_TIMELINE_IMAGES") && !(item instanceof TimeLineDescriptionItem)){
                        TimeLineDescriptionItem emptyItem = new TimeLineDescriptionItem();
                        emptyItem.acceptVisitor(descriptionVisitor, viewHolder);
                    } else {
                        // Document rows are drawn here rather than by the visitor: the title goes
                        // to the header, an icon is chosen by extension, and the selection view
                        // gets a colour by extension.
                        if(isDocument){
                            String title = "";
                            // Titles of other item types stay empty, which leads to an empty
                            // extension.
                            if(item instanceof DocumentDescriptionItem) {
                                title = ((DocumentDescriptionItem) item).getDisplayedTitle();
                            } else if(item instanceof NotSupportedDescriptionItem){
                                title = ((NotSupportedDescriptionItem) item).getDisplayedTitle();
                            }
                            // The extension is lower-cased before matching: "Report.PDF" gives
                            // "pdf".
                            String extension = getFileExtension(title).toLowerCase(Locale.ROOT);
                            viewHolder.getHeaderView().setText(title);
                            try {
                                // An empty extension gives icon 0. Otherwise SyncDrive looks up an
                                // icon for the extension, with a default drawable as the fallback.
                                int iconResId = (extension == null || extension.isEmpty()) ? 0 : SyncDrive.getIconResId(extension, R.drawable.N);
                                viewHolder.thumbnail.setImageResource(iconResId);
                                View selectionView = viewHolder.getSelectionView();
                                Resources resources = activity.getActivity().getResources();
                                int colorRes;
                                // An empty extension gives colour 0. Listed extensions map to
                                // their own colour, and several share one: for example, "pps",
                                // "ppsx", "potx" and "pot" all use one colour. Any unlisted
                                // extension, such as "7z", uses the default case.
                                if (extension == null || extension.isEmpty()) {
                                    colorRes = 0;
                                } else {
                                    switch (extension) {
                                        case "jpg":
                                            colorRes = R.color.E;
                                            break;
                                        case "jpeg":
                                            colorRes = R.color.D;
                                            break;
                                        case "png":
                                            colorRes = R.color.O;
                                            break;
                                        case "bmp":
                                            colorRes = R.color.e;
                                            break;
                                        case "gif":
                                            colorRes = R.color.w;
                                            break;
                                        case "txt":
                                            colorRes = R.color.ae;
                                            break;
                                        case "doc":
                                            colorRes = R.color.s;
                                            break;
                                        case "docx":
                                            colorRes = R.color.t;
                                            break;
                                        case "wpd":
                                            colorRes = R.color.ah;
                                            break;
                                        case "wpt":
                                            colorRes = R.color.ai;
                                            break;
                                        case "odp":
                                            colorRes = R.color.I;
                                            break;
                                        case "ods":
                                            colorRes = R.color.J;
                                            break;
                                        case "odt":
                                            colorRes = R.color.K;
                                            break;
                                        case "pps":
                                            colorRes = R.color.P;
                                            break;
                                        case "ppt":
                                            colorRes = R.color.Q;
                                            break;
                                        case "pptx":
                                            colorRes = R.color.R;
                                            break;
                                        case "ppsx":
                                            colorRes = R.color.P;
                                            break;
                                        case "potx":
                                            colorRes = R.color.P;
                                            break;
                                        case "pot":
                                            colorRes = R.color.P;
                                            break;
                                        case "xhtml":
                                            colorRes = R.color.A;
                                            break;
                                        case "css":
                                            colorRes = R.color.i;
                                            break;
                                        case "csv":
                                            colorRes = R.color.j;
                                            break;
                                        case "xls":
                                            colorRes = R.color.aj;
                                            break;
                                        case "xlsx":
                                            colorRes = R.color.ak;
                                            break;
                                        case "xlt":
                                            colorRes = R.color.aj;
                                            break;
                                        case "xltx":
                                            colorRes = R.color.ak;
                                            break;
                                        case "pdf":
                                            colorRes = R.color.M;
                                            break;
                                        case "xml":
                                            colorRes = R.color.al;
                                            break;
                                        case "htm":
                                            colorRes = R.color.z;
                                            break;
                                        case "html":
                                            colorRes = R.color.A;
                                            break;
                                        case "rtf":
                                            colorRes = R.color.W;
                                            break;
                                        case "ps":
                                            colorRes = R.color.T;
                                            break;
                                        case "zip":
                                            colorRes = R.color.am;
                                            break;
                                        case "rar":
                                            colorRes = R.color.U;
                                            break;
                                        case "mp3":
                                            colorRes = R.color.G;
                                            break;
                                        case "mp4":
                                            colorRes = R.color.H;
                                            break;
                                        case "3g2":
                                            colorRes = R.color.a;
                                            break;
                                        case "avi":
                                            colorRes = R.color.c;
                                            break;
                                        case "dot":
                                            colorRes = R.color.u;
                                            break;
                                        case "dotx":
                                            colorRes = R.color.u;
                                            break;
                                        default:
                                            colorRes = R.color.p;
                                    }
                                }
                                // Any exception in this block, including during the colour lookup,
                                // is caught below. The row then keeps whatever the steps before
                                // the failure had set.
                                selectionView.setBackgroundColor(resources.getColor(colorRes));
                                viewHolder.thumbnail.setContentDescription("Document");
                            } catch (Exception e) {

                            }

                        } else {
                            ((DescriptionItem) item).acceptVisitor(descriptionVisitor, viewHolder, false);
                        }
                    }
                } else{
                    // Movie lists draw any item that is not a movie item as a new, empty movie
                    // item.
                    MovieDescriptionItem emptyItem = new MovieDescriptionItem();
                    emptyItem.acceptVisitor(descriptionVisitor, viewHolder);
                }
            } else {
                // Picture, album and picture-timeline lists draw any item that is not a picture
                // item as a new, empty picture item.
                PictureDescriptionItem emptyItem = new PictureDescriptionItem();
                emptyItem.acceptVisitor(descriptionVisitor, viewHolder);
            }

        }

        // Runs after every branch, so the visibility of the text views matches whatever the
        // visitor or document branch just wrote.
        DescriptionItemHelper.updateTextVisibility(viewHolder);
        log.verboseFormat("SlidesViewAdapter", "onBindViewHolder, position: %d, viewHolder: %s", position, viewHolder);
    }

    /**
     * Clears the image and both texts and resets scale and selection, so a reused holder never
     * briefly shows the previous row's content.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ViewHolder temp = (ViewHolder) holder;
        if(temp.thumbnail != null) {
            temp.thumbnail.setImageDrawable(null);
        }
        temp.setPrimaryText((String) null);
        temp.setSecondaryText((String) null);
        temp.scale = 0.0f;
        temp.selected = false;
    }

    @Override
    public final String[] getPageTokens(int position) {
        // No page tokens are supplied for any position.
        return null;
    }

    /**
     * Returns the start of the page that holds the item, as computed by the paging mechanism, not
     * necessarily the item's own position.
     */
    @Override
    public final int indexOfItem(T item) {
        return pagingMechanism.getPageStartForItem(item);
    }

    @Override
    public int getItemCount() {
        // Example: 35 items with maxItems 20 and a footer give min(35, 20) + 1 = 21 rows. With the
        // default -1 and no footer, all 35 are counted.
        int itemCount = pagingMechanism.getItemTotal();

        if (maxItems >= 0) {
            itemCount = Math.min(itemCount, maxItems);
        }

        if (footerView != null) {
            return itemCount + 1;
        } else {
            return itemCount;
        }
    }


    /**
     * Takes everything after the last dot. With no dot, lastIndexOf gives -1, so the whole name is
     * returned: "README" gives "README", which then lower-cases to a default-colour extension.
     * "archive.tar.gz" gives "gz". A null name throws inside the try block and yields the empty
     * string.
     */
    private static String getFileExtension(String fileName){
        String extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        } catch (Exception e) {

        }
        return extension;
    }
}
