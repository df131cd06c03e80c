/*
 * Fills share list and grid rows. Each visit method takes a share item, a resource summary group
 * or a single shared resource together with a view holder, and sets texts, view visibility and an
 * image. Images come from two sources. Default type icons are decoded once per resource id and
 * kept in the ThumbnailCacheManager by loadBitmapDrawable. Remote thumbnails are requested through
 * pooled CloudLoadRequest objects in loadThumbnail, loadCollectionThumbnail and visitShareItem.
 * Those requests carry the inner ShareOnLoadResponseAdapter, which wraps loaded images in shadows
 * and writes resolved sharer names back into rows and into displayedNames.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager.ShareCollectionItemRequestTag;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.CloudLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ContactLoadRequest;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.ShareSlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.RecyclerViewClickHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ShareIconsHelper;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;
import com.bridato.syncdrive.android.ui.util.SimpleOnLoadResponseAdapter;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

public class ShareVisitorImpl implements ShareVisitor {
    /**
     * Sentinel value -1. setSizeText clears the size text when a resource's size equals it, and
     * getIconDrawable decodes nothing when the icon id still holds it.
     */
    private static final int RESOURCE_NOT_SUPPORTED = -1;
    private static final String TAG = "ShareVisitorImpl";

    private final Context context;
    protected final Log log;

    protected final ResourcesHelper resourcesHelper;
    protected final ShareStringsHelper shareStringsHelper;
    protected final ShareIconsHelper shareIconsHelper;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    protected final CsDtoBuilder csDtoBuilder;
    private final ShareOnLoadResponseAdapter onLoadResponseAdapter;
    private final ThumbnailShadowsUtils thumbnailShadowsUtils;
    private final BaseActivityUtils baseActivityUtils;

    // sharer display names resolved from contacts, keyed by contact key
    private final Map<String, String> displayedNames = new HashMap<String, String>();

    /**
     * Edge length in pixels of the square list and grid thumbnails; every call to loadThumbnail
     * and loadCollectionThumbnail passes it for both the request size and the target size.
     */
    private int thumbnailSize;
    private ShareSlidesViewAdapterFactory slidesViewAdapterFactory;
    private Converter converter;

    /**
     * Request and target width of the large single-resource image in visitShareItem, and also the
     * widest size loadBitmapDrawable keeps for a decoded icon.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Invoked from the click helper set up in visitShareItem without a null check, so it has to be
     * set before rows with several groups can be tapped.
     */
    private ShareVisitor.OnResourceClickListener resourceClickListener;
    /**
     * Must be set through setPagingActivity before any visit starts a thumbnail request, because
     * loadThumbnail, loadCollectionThumbnail and visitShareItem read its fade-in flag. It is also
     * handed to the slides adapter factory.
     */
    private PagingActivity pagingActivity;
    /**
     * Only visitShareResourceItem reads this, to build collection request tags; the other visit
     * methods take the token from the share item or from a parameter.
     */
    private String contentToken;

    @Inject
    public ShareVisitorImpl(Context pContext, Log log, ApiConfigManager apiConfigManager,
                    Converter pConverter, CsDtoBuilder csDtoBuilder, ThumbnailCachingConfig config,
                    Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                    ShareSlidesViewAdapterFactory slidesViewAdapterFactory,
                    ResourcesHelper resourcesHelper,
                    ShareStringsHelper shareStringsHelper,
                    ShareIconsHelper shareIconsHelper,
                    ThumbnailShadowsUtils thumbnailShadowsUtils,
                    BaseActivityUtils baseActivityUtils) {
        context = pContext;
        this.log = log;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        // Read once here and never reassigned, so later changes in the caching config don't reach
        // this visitor.
        thumbnailSize = config.getThumbnailSize(context, R.dimen.i);
        screenWidth = config.getDeviceCategory();
        // The int cast truncates toward zero: a width of 1000 gives 1000 / 1.7777777778 =
        // 562.49..., so screenHeight becomes 562.
        screenHeight = (int) (screenWidth / 1.7777777778);
        this.slidesViewAdapterFactory = slidesViewAdapterFactory;
        converter = pConverter;
        this.csDtoBuilder = csDtoBuilder;
        this.resourcesHelper = resourcesHelper;
        this.shareStringsHelper = shareStringsHelper;
        this.shareIconsHelper = shareIconsHelper;
        this.thumbnailShadowsUtils = thumbnailShadowsUtils;
        this.baseActivityUtils = baseActivityUtils;
        // Loads the shadow resources before any visit method asks thumbnailShadowsUtils for a
        // shadow drawable.
        this.thumbnailShadowsUtils.loadShadowResources();
        // One response adapter serves every request started by this visitor.
        onLoadResponseAdapter = new ShareOnLoadResponseAdapter(this.log);
        this.log.verboseFormat(TAG, "sw: %d, sh: %d", screenWidth, screenHeight);
    }

    public final void setPagingActivity(PagingActivity pPagingActivity) {
        pagingActivity = pPagingActivity;
        // A null paging activity is stored as is, while the response adapter keeps whatever
        // activity it held before.
        if (pagingActivity != null) {
            onLoadResponseAdapter.setActivity(pagingActivity.getActivity());
        }
    }

    public final void cancelThumbnail(int trimLevel) {
        // Only forwards the level to the cache manager's trimMemory; no individual request is
        // touched here.
        if (thumbnailCacheManagerProvider != null) {
            ThumbnailCacheManager instance = thumbnailCacheManagerProvider.get();
            instance.trimMemory(trimLevel);
        }
    }

    public final void setContentToken(String pContentToken) {
        contentToken = pContentToken;
    }

    @Override
    public final void setOnResourceClickListener(OnResourceClickListener listener) {
        resourceClickListener = listener;
    }

    // --- Start Support methods (utility methods for setting data on views, etc...) ---

    private static void setNameText(ViewHolder holder, String pName) {
        // Each of these setters skips a view the holder lacks, so holders built from different
        // layouts can share them.
        if (holder.getPrimaryView() != null) {
            holder.setPrimaryText(pName);
        }
    }

    private static void setDateText(ViewHolder holder, String pDate) {
        if (holder.subtitle != null) {
            // A null date clears the text, so a recycled view doesn't keep the previous row's
            // date.
            if (pDate != null) {
                holder.subtitle.setText(pDate);
            } else {
                holder.subtitle.setText("");
            }
        }
    }

    private static void setSizeText(ViewHolder holder, long pSize, String pFormattedSize) {
        if (holder.detail != null) {
            // A size equal to RESOURCE_NOT_SUPPORTED clears the text instead of showing the
            // formatted value.
            if (RESOURCE_NOT_SUPPORTED != pSize) {
                holder.detail.setText(pFormattedSize);
            } else {
                holder.detail.setText("");
            }
        }
    }

    private static void setCountText(ViewHolder holder, String pCount) {
        if (holder.caption != null) {
            holder.caption.setText(pCount);
        }
    }

    private static void setLabelText(ViewHolder holder, String pLabel) {
        if (holder.getSecondaryView() != null) {
            holder.setSecondaryText(pLabel);
        }
    }

    private static void setBackgroundColor(ViewHolder holder, int pColor) {
        if (holder.container != null) {
            holder.container.setBackgroundColor(Color.BLACK);
        }
    }

    private static void setImageDrawable(ViewHolder holder, Drawable pDrawable) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageDrawable(pDrawable);
        }
    }

    private static void setImageResourceId(ViewHolder holder, int pThumbnailResId) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageResource(pThumbnailResId);
        }
    }

    // --- Start Implementation of visitor methods ---

    @Override
    public final void visitResourceSummaryGroup(ResourceSummaryGroup group, ViewHolder item, String pContentToken) {
        setBackgroundColor(item, Color.BLACK);

        // A count of 1 shows the sample's own name, and a count above 1 shows a group description
        // from shareStringsHelper. Zero or less only logs, leaving the holder untouched apart from
        // the background.
        int count = group.getCount();
        if (count > 0) {
            if (1 == count) {
                ShareResourceDescriptionItem sampleItem = group.getSample();
                if (item.getPrimaryView() != null) {
                    item.setPrimaryText(sampleItem.getName());
                }
            } else if (1 < count) {
                if (item.getPrimaryView() != null) {
                    item.setPrimaryText(shareStringsHelper.getGroupDescription(group));
                }
            }

            Drawable thumbnail;
            // This token comes from the sample item. pContentToken is used only for the collection
            // request tag.
            String thumbnailContentToken = group.getSample().getContentToken();
            // Picture albums and video collections are loaded by uid with a collection tag. Every
            // other group type goes through the sample's thumbnail link, and when that builder
            // isn't valid loadThumbnail returns the shadowed type icon.
            if ((!csDtoBuilder.isPictureAlbum(group)) && (!csDtoBuilder.isVideoCollection(group)))
            {
                String thumbnailHref = getThumbnailHref(group);
                thumbnail = loadThumbnail(group.getSample().getItemUid(),
                        createThumbnailLinkBuilder(thumbnailHref, thumbnailContentToken, thumbnailSize, thumbnailSize),
                        item, thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize, getIconDrawable(group, false), true);
            }
            else
            {
                thumbnail = loadCollectionThumbnail(group.getSample().getItemUid(),
                        createShareCollectionItemTag(pContentToken, group.getSample(), item.text), item, thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize,
                        getIconDrawable(group, false), true);
            }
            setImageDrawable(item, thumbnail);
            // Selection is set to false on each bind of a group. The check mark is shown only for
            // movies and video collections.
            item.setSelectionState(false);
            item.setCheckVisible(csDtoBuilder.isMovie(group) || csDtoBuilder.isVideoCollection(group));
        } else {
            log.verboseFormat(TAG, "empty share!");
        }
    }

    /**
     * Picks an icon resource from the first type check that matches the group, and loadFullSize
     * chooses between the large and small variant. The resource is returned through
     * loadBitmapDrawable, and a null group gives null. For a group of exactly one document,
     * shareIconsHelper may swap the id for one chosen by file extension, with the type icon as
     * fallback.
     */
    private BitmapDrawable getIconDrawable(ResourceGroup group, boolean loadFullSize) {
        BitmapDrawable icon = null;

        int iconId = -1;
        if (group != null) {
            // Default for groups whose type matches none of the checks below; it stays the same
            // even when loadFullSize is true.
            iconId = R.drawable.az;
            if (csDtoBuilder.isContacts(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.m;
                } else {
                    iconId = R.drawable.l;
                }
            } else if (csDtoBuilder.isMessage(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.k;
                } else {
                    iconId = R.drawable.j;
                }
            } else if (csDtoBuilder.isPicture(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.dr;
                } else {
                    iconId = R.drawable.dq;
                }
            } else if (csDtoBuilder.isMovie(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.dP;
                } else {
                    iconId = R.drawable.dO;
                }
            } else if (csDtoBuilder.isFolder(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.cV;
                } else {
                    iconId = R.drawable.cU;
                }
            } else if (csDtoBuilder.isDocument(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.bK;
                } else {
                    iconId = R.drawable.az;
                }
                // Only a single-document group has one extension to go by; larger document groups
                // keep the generic document icon.
                if (1 == group.getCount()) {
                    ShareResourceDescriptionItem sampleItem = group.getSample();
                    iconId = shareIconsHelper.getIconResId(sampleItem.getExtension(), iconId, loadFullSize);
                }
            } else if (csDtoBuilder.isSong(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.bK;
                } else {
                    iconId = R.drawable.bJ;
                }
            } else if (csDtoBuilder.isPictureAlbum(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.dw;
                } else {
                    iconId = R.drawable.dv;
                }
            } else if (csDtoBuilder.isVideoCollection(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.dS;
                } else {
                    iconId = R.drawable.dR;
                }
            } else if (csDtoBuilder.isSongPlaylist(group)) {
                if (loadFullSize) {
                    iconId = R.drawable.cZ;
                } else {
                    iconId = R.drawable.cY;
                }
            }
            if (RESOURCE_NOT_SUPPORTED != iconId) {
                icon = loadBitmapDrawable(iconId);
            }
        }

        return icon;
    }

    /**
     * Returns the icon for a resource id and decodes it only on a cache miss. The decoded bitmap
     * is stored in the thumbnail cache under the resource id, so later calls reuse it. Bitmaps
     * wider than screenWidth are scaled down first and cached in that scaled form.
     */
    private BitmapDrawable loadBitmapDrawable(int pDefaultIconResId) {
        Bitmap icon = thumbnailCacheManagerProvider.get().getBitmap(pDefaultIconResId);
        if (icon == null) {
            try {
                icon = BitmapFactory.decodeResource(context.getResources(), pDefaultIconResId);
                if (icon.getWidth() > screenWidth) {
                    // Multiplying before dividing keeps integer precision while keeping the aspect
                    // ratio: a 1600x900 icon with screenWidth 1080 becomes 1080 x (1080*900/1600)
                    // = 1080 x 607.
                    icon = Bitmap.createScaledBitmap(icon, screenWidth, screenWidth * icon.getHeight()
                            / icon.getWidth(), true);
                }
                thumbnailCacheManagerProvider.get().putBitmap(pDefaultIconResId, icon);
            } catch (Exception ex) {
                // A failed decode is only logged; icon stays null and nothing is cached for this
                // id.
                log.warn(TAG, "ERROR loading bitmap from resources: %d", pDefaultIconResId);
            }
        }
        // A new drawable is created on each call, so callers get separate drawable objects around
        // one cached bitmap.
        BitmapDrawable result = new BitmapDrawable(context.getResources(), icon);

        return result;
    }

    private static ThumbnailLinkBuilder createThumbnailLinkBuilder(String thumbnailHref, String contentToken,
                    int thumbWidth, int thumbHeight) {
        return new ShareThumbnailLinkBuilder(thumbnailHref, contentToken, thumbWidth, thumbHeight, null);
    }

    private String getThumbnailHref(ResourceSummaryGroup group) {
        String thumbnailHref = null;
        // A missing sample or link list, or a group type for which csDtoBuilder reports no
        // thumbnail support, leaves the href null.
        if (group != null && group.getSample() != null && group.getSample().getLinks() != null) {
            if (csDtoBuilder.supportsThumbnails(group)) {
                // only get thumbnail if thumbnails are supported
                thumbnailHref = getThumbnailLinkHref(group.getSample().getLinks());
            }
        }

        return thumbnailHref;
    }

    private static String getThumbnailLinkHref(List<Link> itemLinks) {
        if (itemLinks != null) {
            // The first link whose rel is thumbnail wins; a null list or one without such a link
            // gives null.
            for (Link link : itemLinks) {
                if ("thumbnail".equals(link.getRel())) {
                    return link.getHref();
                }
            }
        }
        return null;
    }

    private static ShareCollectionItemRequestTag createShareCollectionItemTag(String pContentToken, ShareResourceDescriptionItem sampleItem, String pTag) {
        ShareCollectionItemRequestTag result = null;

        // A sample without links gives a null tag, and callers then send the request without the
        // collection extra.
        List<Link> sampleItemLinks = sampleItem.getLinks();

        if (sampleItemLinks != null && !sampleItemLinks.isEmpty()) {
            String dvextHref = null;
            String thumbnailHref = null;

            // If several links share a rel, the last one read wins; either href stays null when
            // its rel is absent.
            for (Link link : sampleItemLinks) {
                if ("dvext".equals(link.getRel())) {
                    dvextHref = link.getHref();
                } else if ("thumbnail".equals(link.getRel())) {
                    thumbnailHref = link.getHref();
                }
            }
            result = new ShareCollectionItemRequestTag(pContentToken, dvextHref, sampleItem.getLocation(), thumbnailHref,
                    QueryDto.isShareByMeRelatedQuery(pTag));
        }

        return result;
    }

    /**
     * Binds one share row in four stages. First comes the visibility icon for share-by-me rows.
     * Then the creation date and the sharer's name and avatar. Next, the content area is chosen by
     * the number of resource summary groups: more than one shows the slides list, exactly one
     * shows a single large image, and none shows the overlay view. Last, the header background is
     * set by viewed state.
     */
    @Override
    public final void visitShareItem(final ShareDescriptionItem item, ShareViewHolder holder) {
        // Only rows tagged SHARE_BY_ME get the visibility icon, with one drawable for public
        // shares and another for all others.
        if ("SHARE_BY_ME".equals(holder.tag)) {
            if ("public".equals(item.getVisibility())) {
                holder.iconView.setImageResource(R.drawable.dA);
            } else {
                holder.iconView.setImageResource(R.drawable.dz);
            }
        }

        int resourceSummaryGroupCount = item.getResourceSummaryGroupCount();

        holder.subtitleView.setText(item.getDisplayedCreationDate(converter));
        if (item.getSharer() != null) {
            // A name resolved during an earlier bind is used first. Otherwise the sharer's own
            // displayed name is shown, with two string resources passed as fallbacks.
            String displayedName = displayedNames.get(item.getSharer().getPhoneNumber());
            if (displayedName != null) {
                holder.titleView.setText(displayedName);
            } else {
                holder.titleView.setText(item.getSharer().getDisplayedName(context.getString(R.string.cA), context
                                .getString(R.string.cz)));
            }
            final User sharer = item.getSharer();
            if (thumbnailCacheManagerProvider != null) {
                // Requests come from a pool. This method recycles one only when it has no key or
                // when it resolved during loadDrawable; an unresolved request is left with the
                // load.
                ContactLoadRequest contactRequest = ContactLoadRequest.obtain();
                contactRequest.bindUser(sharer, onLoadResponseAdapter);
                if (contactRequest.getKey() != null) {
                    // Both views are tagged with the request key. deliver later compares the text
                    // view's tag with the key, so a name arriving after the row was rebound to
                    // another sharer is dropped.
                    holder.iconView.setTag(contactRequest.getKey());
                    // Weak references keep the pending request from holding the row's views alive.
                    contactRequest.setTag(new WeakReference(holder.iconView));
                    holder.titleView.setTag(contactRequest.getKey());
                    contactRequest.putExtra("cNameKey", new WeakReference<TextView>(holder.titleView));
                    contactRequest.putExtra("cUserKey", sharer);

                    Drawable icon = thumbnailCacheManagerProvider.get().loadDrawable(contactRequest);
                    // A request resolved inside loadDrawable is applied at once and returned to
                    // the pool; otherwise the name arrives later through the response adapter.
                    if (contactRequest.isResolved()) {
                        if (icon != null) {
                            holder.iconView.setImageDrawable(icon);
                        }
                        if (contactRequest.getDisplayName() != null) {
                            holder.titleView.setText(contactRequest.getDisplayName());
                        }
                        contactRequest.recycle();
                    }
                } else {
                    contactRequest.recycle();
                }
            } else {
                log.verboseFormat(TAG, "Sharer info empty!");
            }
        }

        if (0 < resourceSummaryGroupCount) {
            if (1 < resourceSummaryGroupCount) {
                // With several groups, the slides list replaces the menu and overlay. A new
                // adapter is built on every bind from the share's groups and content token, with
                // this visitor passed along.
                holder.menuView.setVisibility(View.GONE);
                holder.recyclerView.setVisibility(View.VISIBLE);
                holder.overlayView.setVisibility(View.GONE);

                final ShareSlidesViewAdapter adapter;
                adapter = slidesViewAdapterFactory.createAdapter(pagingActivity, item
                                .getResourceSummaryGroups().toArray(new ResourceSummaryGroup[0]), this, item.getContentToken());
                holder.recyclerView.setAdapter(adapter);
                RecyclerViewClickHelper overlayClickSupport = new RecyclerViewClickHelper();
                overlayClickSupport.setRecyclerView(holder.recyclerView);
                overlayClickSupport.setOnItemClickListener(new RecyclerViewClickHelper.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                        // Reports the whole share item and the tapped position, not the group
                        // itself.
                        resourceClickListener.onResourceClick(item, position);
                    }
                });
            } else {
                holder.menuView.setVisibility(View.VISIBLE);
                holder.recyclerView.setVisibility(View.GONE);
                holder.overlayView.setVisibility(View.GONE);

                if (1 == resourceSummaryGroupCount) {

                    // show footer
                    ResourceSummaryGroup itemGroup = item.getResourceSummaryGroups().get(0);

                    // A group holding several resources shows its description in the footer. A
                    // single resource shows its name only when the name is non-empty and its type
                    // is one of those listed; otherwise the footer is hidden.
                    if (1 < itemGroup.getCount()) {
                        holder.footerView.setVisibility(View.VISIBLE);
                        if (holder.timeView != null) {
                            holder.timeView.setText("");
                        }
                        if (holder.countView != null) {
                            holder.countView.setText(shareStringsHelper.getGroupDescription((ResourceGroup) item
                                .getResourceSummaryGroups().get(0)));
                        }
                    } else {
                        ShareResourceDescriptionItem sampleOfItem = itemGroup.getSample();
                        if (!TextUtils.isEmpty(sampleOfItem.getName())
                                        && (csDtoBuilder.isPictureAlbum(sampleOfItem)
                                                        || csDtoBuilder.isVideoCollection(sampleOfItem)
                                                        || csDtoBuilder.isSongPlaylist(sampleOfItem)
                                                        || csDtoBuilder.isFolder(sampleOfItem)
                                                        || csDtoBuilder.isSong(sampleOfItem)
                                                        || csDtoBuilder.isDocument(sampleOfItem)
                                                        || csDtoBuilder.isContacts(sampleOfItem) || csDtoBuilder
                                .isMessage(sampleOfItem))) {
                            holder.footerView.setVisibility(View.VISIBLE);
                            if (holder.timeView != null) {
                                holder.timeView.setText("");
                            }
                            if (holder.countView != null) {
                                holder.countView.setText(sampleOfItem.getName());
                            }
                        } else {
                            holder.footerView.setVisibility(View.GONE);
                        }
                    }

                } else {
                    holder.footerView.setVisibility(View.GONE);
                }

                // The first group's sample decides the status view, the request key and which load
                // path is used.
                ShareResourceDescriptionItem sampleItem = item
                                .getResourceSummaryGroups().get(0).getSample();
                // statusView is shown only for movies and video collections.
                boolean canSync = csDtoBuilder.isMovie(sampleItem) || csDtoBuilder.isVideoCollection(sampleItem);
                holder.statusView.setVisibility(canSync ? View.VISIBLE : View.GONE);

                Drawable drawable = null;
                String key;
                String thumbnailContentToken;

                thumbnailContentToken = sampleItem.getContentToken();
                // Albums and video collections are requested with no link builder, carrying the
                // collection tag instead; every other type needs a valid thumbnail link builder.
                if ((csDtoBuilder.isPictureAlbum(sampleItem)) || (csDtoBuilder.isVideoCollection(sampleItem))) {
                    // The share_large_ prefix gives this large image a request key distinct from
                    // the small list thumbnail, whose key is the bare uid.
                    key = "share_large_" + sampleItem.getItemUid();

                    ShareCollectionItemRequestTag requestTag = createShareCollectionItemTag(item.getContentToken(), sampleItem, holder.tag);

                    BitmapDrawable iconDrawable = getIconDrawable((ResourceGroup) item
                            .getResourceSummaryGroups().get(0), true);
                    if (TextUtils.isEmpty(key)) {
                        log.verboseFormat(TAG, "contentToken is empty!");
                        drawable = thumbnailShadowsUtils.createShadowDrawable(iconDrawable, true);
                    } else {
                        if (thumbnailCacheManagerProvider != null) {
                            CloudLoadRequest cloudLoadRequest = CloudLoadRequest.obtain();
                            cloudLoadRequest.initialize(key, null, null, screenWidth, screenHeight, onLoadResponseAdapter,
                                    "media_downloader");

                            // The large image is requested and targeted at screenWidth by the
                            // derived screenHeight.
                            cloudLoadRequest.setTargetSize(screenWidth, screenHeight);
                            holder.badgeView.setTag(cloudLoadRequest.getKey());
                            // Unlike the list loads, an existing request is not cancelled here
                            // whatever the selection state, and force reload is set.
                            cloudLoadRequest.setCancelExisting(false);
                            cloudLoadRequest.setTag(new WeakReference(holder.badgeView));
                            // These extras make transformDrawable wrap the loaded image with
                            // noStretch set to true.
                            cloudLoadRequest.putExtra("create_shadow", true);
                            cloudLoadRequest.putExtra("no_stretch", true);
                            cloudLoadRequest.setForceReload(true);
                            if (requestTag != null) {
                                cloudLoadRequest.putExtra("share_collection_item_key", requestTag);
                            }
                            cloudLoadRequest.setCircleCrop(true);
                            cloudLoadRequest.setFadeIn(pagingActivity.isFadeInEnabled());
                            cloudLoadRequest.setScale(holder.scale);

                            cloudLoadRequest.setUseDiskCache(false);
                            drawable = thumbnailCacheManagerProvider.get().getDrawable(cloudLoadRequest);
                        }
                        // When no drawable comes back, or there is no cache manager, the large
                        // type icon wrapped in a shadow is shown instead.
                        if (drawable == null) {
                            drawable = thumbnailShadowsUtils.createShadowDrawable(iconDrawable, true);
                        }
                    }
                } else {
                    key = "share_large_" + sampleItem.getItemUid();

                    // The first group's thumbnail link is sized to the screen, not to
                    // thumbnailSize.
                    String thumbnailHref = getThumbnailHref(item.getResourceSummaryGroups().get(0));
                    ThumbnailLinkBuilder builder = createThumbnailLinkBuilder(thumbnailHref, thumbnailContentToken, screenWidth, screenHeight);

                    BitmapDrawable iconDrawable = getIconDrawable((ResourceGroup) item
                            .getResourceSummaryGroups().get(0), true);
                    // A request is made only with a key and a valid builder; otherwise the
                    // shadowed large icon is shown right away.
                    if (!TextUtils.isEmpty(key) && builder != null && builder.isValid()) {
                        if (thumbnailCacheManagerProvider != null) {
                            CloudLoadRequest cloudLoadRequest = CloudLoadRequest.obtain();
                            cloudLoadRequest.initialize(key, null, builder, screenWidth, screenHeight, onLoadResponseAdapter,
                                    "media_downloader");

                            cloudLoadRequest.setTargetSize(screenWidth, screenHeight);
                            holder.badgeView.setTag(cloudLoadRequest.getKey());
                            cloudLoadRequest.setCancelExisting(false);
                            cloudLoadRequest.setTag(new WeakReference(holder.badgeView));
                            cloudLoadRequest.putExtra("create_shadow", true);
                            cloudLoadRequest.putExtra("no_stretch", true);
                            cloudLoadRequest.setCircleCrop(true);
                            cloudLoadRequest.setForceReload(true);
                            cloudLoadRequest.setFadeIn(pagingActivity.isFadeInEnabled());
                            cloudLoadRequest.setScale(holder.scale);

                            cloudLoadRequest.setUseDiskCache(false);
                            drawable = thumbnailCacheManagerProvider.get().getDrawable(cloudLoadRequest);
                        }
                        if (drawable == null) {
                            drawable = thumbnailShadowsUtils.createShadowDrawable(iconDrawable, true);
                        }
                    } else {
                        log.verboseFormat(TAG, "not valid params");
                        drawable =  thumbnailShadowsUtils.createShadowDrawable(iconDrawable, true);
                    }
                }

                if (holder.badgeView != null) {
                    // badgeView is also tagged earlier without a null check, so this guard matters
                    // only for the path that makes no request.
                    holder.badgeView.setImageDrawable(drawable);
                }
            }
        } else {
            holder.overlayView.setVisibility(View.VISIBLE);
            holder.menuView.setVisibility(View.GONE);
        }

        if (holder.headerView != null) {
            // Resource id 0 removes the background, so only shares changed since they were last
            // viewed keep the highlight drawable.
            if (item.isViewedSinceShareLastModified()) {
                holder.headerView.setBackgroundResource(0);
            } else {
                holder.headerView.setBackgroundResource(R.drawable.dC);
            }
        }
    }

    /**
     * Binds one shared resource. All type flags are computed first, then tested in a fixed order:
     * picture or video, collection, folder or playlist, document, song, message, contact. An item
     * matching several types therefore takes the first branch. Picture, video and collection rows
     * load remote thumbnails, while the other types use text and fixed icons.
     */
    @Override
    public final void visitShareResourceItem(ShareResourceDescriptionItem item, ResourceViewHolder holder) {
        Drawable drawable = null;

        final boolean isPicture = csDtoBuilder.isPicture(item);
        final boolean isVideo = csDtoBuilder.isMovie(item);
        final boolean isFolder = csDtoBuilder.isFolder(item);
        final boolean isDocument = csDtoBuilder.isDocument(item);
        final boolean isSong = csDtoBuilder.isSong(item);
        final boolean isPictureCollection = csDtoBuilder.isPictureAlbum(item);
        final boolean isVideoCollection = csDtoBuilder.isVideoCollection(item);
        final boolean isPlaylist = csDtoBuilder.isSongPlaylist(item);
        final boolean isContact = csDtoBuilder.isContacts(item);
        final boolean isMessage = csDtoBuilder.isMessage(item);

        if (isPicture || isVideo) {
            // Without links the href is null, and loadThumbnail then decides from the builder's
            // validity whether to request anything.
            String thumbnailHref = item != null && item.getLinks() != null ? getThumbnailLinkHref(item.getLinks()) : null;

            // loadIcon is false here, so the loaded image gets no shadow, and a missing image
            // leaves the plain icon.
            drawable = loadThumbnail(item.getItemUid(),
                    createThumbnailLinkBuilder(thumbnailHref, item.getContentToken(), thumbnailSize, thumbnailSize),
                    holder, thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize, getIconDrawable(
                            item, false), false);
            setImageDrawable(holder, drawable);
            holder.setCheckVisible(isVideo);
        } else if (isPictureCollection || isVideoCollection) {
            setBackgroundColor(holder, Color.BLACK);

            setNameText(holder, item.getName());

            // The collection tag uses the contentToken field set through setContentToken.
            drawable = loadCollectionThumbnail(item.getItemUid(),
                    createShareCollectionItemTag(contentToken, item, holder.text), holder,
                    thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize, getIconDrawable(
                            item, false), false);
            setImageDrawable(holder, drawable);
            holder.setCheckVisible(false);
        }
        else if (isFolder || isPlaylist) {
            setNameText(holder, item.getName());
            setDateText(holder, "");
            if (holder.detail != null) {
                holder.detail.setText("");
            }
            if (isPlaylist) {
                // The item count, as text, fills the placeholder of a format string resource.
                setCountText(holder, String.format(context.getString(R.string.jG), String.valueOf(item.getCount())));
            } else {
                setCountText(holder, "");
            }
            setLabelText(holder, "");
            if (holder.thumbnail != null) {
                holder.thumbnail.setImageDrawable(null);
            }

            // Resizes the thumbnail slot through BaseActivityUtils.setLayoutSize with a dimension
            // resource, then sets a left margin. The cast requires a parent layout whose params
            // are MarginLayoutParams.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils.setLayoutSize(holder.thumbnail.getLayoutParams(), 0, resourcesHelper.getDimensionPixels(R.dimen.p), 16);
            layoutParams.setMargins(resourcesHelper.getDimensionPixels(R.dimen.q), 0, 0, 0);
            holder.thumbnail.setLayoutParams(layoutParams);
        } else if (isDocument) {
            setNameText(holder, item.getName());
            setCountText(holder, "");
            setDateText(holder, item.getFormattedLastModifiedDate(converter));
            setSizeText(holder, item.getSize(), item.getFormattedSize(converter));
            setLabelText(holder, "");
            // Passed as the default to SyncDrive.getIconResId, which chooses an icon by file
            // extension.
            int iconId = R.drawable.N;

            if ((holder.thumbnail != null) && (item != null)) {
                setImageResourceId(holder, SyncDrive.getIconResId(item.getExtension(), iconId));
            }
        } else if (isSong) {
            setNameText(holder, item.getName());
            setCountText(holder, "");
            setDateText(holder, item.getFormattedLastModifiedDate(converter));
            setSizeText(holder, item.getSize(), item.getFormattedSize(converter));
            setLabelText(holder, "");
            setImageResourceId(holder, R.drawable.R);
        } else if (isMessage) {
            setNameText(holder, item.getName());
            setLabelText(holder, "");
            // Messages show only their name; the thumbnail, detail and subtitle views are hidden.
            holder.thumbnail.setVisibility(View.GONE);
            holder.detail.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
        } else if (isContact) {
            setNameText(holder, item.getName());
            holder.detail.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
            setImageResourceId(holder, R.drawable.u);
        } else {
            log.verboseFormat(TAG, "not supported item: %s, %s", item.getType(), item.getSubType());
        }

        // Applied after every branch, including the one that only logs an unsupported type.
        holder.setSelectionState(item.isSelected());
    }

    /**
     * Binds a share into a plain ViewHolder using only its first group and that group's sample.
     * Shares with more than one resource in total show a description overlay, and a single
     * resource shows the check mark when it is a movie. The image comes from a collection load, a
     * thumbnail load or the shadowed type icon, depending on the sample's type. A share with no
     * groups gets the shadowed default icon.
     */
    @Override
    public final void visitShareItemWithHolder(ShareDescriptionItem item, ViewHolder holder) {
        int resourceSummaryGroupCount = item.getResourceSummaryGroupCount();

        if (0 < resourceSummaryGroupCount) {
            ResourceSummaryGroup group = item.getResourceSummaryGroups().get(0);
            ShareResourceDescriptionItem sampleItem = group.getSample();

            String description = "";
            boolean showOverlay = false;
            boolean checkOverlay = false;

            // The group's own description is used when all resources sit in one group, and the
            // share-wide description when they span several groups.
            if (1 < item.getTotalResourceCount()) {
                if (1 == resourceSummaryGroupCount) {
                    description = shareStringsHelper.getGroupDescription(group);
                } else {
                    description = shareStringsHelper.getShareDescription(item);
                }
                checkOverlay = false;
                // TextUtils.isEmpty(null) is true, so the overlay is shown exactly when
                // description is non-empty.
                if (TextUtils.isEmpty(description) && TextUtils.isEmpty(null)) {
                    showOverlay = false;
                } else {
                    showOverlay = true;
                    holder.setActionText(description);
                    // The primary text is cleared so that only the action text shows over the
                    // image.
                    holder.setPrimaryText((String) null);
                }
            } else if (1 == item.getTotalResourceCount()) {
                checkOverlay = csDtoBuilder.isMovie(sampleItem);
            }
            holder.setCheckVisible(checkOverlay);
            holder.getOverlayView().setVisibility(showOverlay ? View.VISIBLE : View.GONE);
            Drawable drawable = null;

            if (sampleItem != null) {
                String thumbnailHref;
                String thumbnailContentToken = sampleItem.getContentToken();

                if ((csDtoBuilder.isPictureAlbum(sampleItem)) || (csDtoBuilder.isVideoCollection(sampleItem))) {
                    drawable = loadCollectionThumbnail(sampleItem.getItemUid(),
                        createShareCollectionItemTag(item.getContentToken(), sampleItem, holder.text),
                        holder, thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize,
                        getIconDrawable(group, false), true);
                } else if ((csDtoBuilder.isPicture(sampleItem)) || (csDtoBuilder.isMovie(sampleItem)) || (csDtoBuilder.isFolder(sampleItem)))
                {
                    // Pictures, movies and folders use the first group's thumbnail link, while
                    // other non-collection types skip the request entirely.
                    thumbnailHref = getThumbnailHref(group);

                    drawable = loadThumbnail(sampleItem.getItemUid(),
                            createThumbnailLinkBuilder(thumbnailHref, thumbnailContentToken, thumbnailSize, thumbnailSize),
                            holder, thumbnailSize, thumbnailSize, thumbnailSize, thumbnailSize,
                            getIconDrawable(group, false), true);

                }
                else {
                    // No request is made; the small type icon is wrapped in a shadow.
                    drawable = thumbnailShadowsUtils.createShadowDrawable(getIconDrawable(group, false), false);
                }
                setImageDrawable(holder, drawable);
                holder.setSelectionState(item.isSelected());
            }
        } else {
            // No groups: the shadowed default icon, the same image visitViewHolder shows.
            setImageDrawable(holder,
                    thumbnailShadowsUtils.createShadowDrawable(loadBitmapDrawable(R.drawable.az), false));
            holder.setSelectionState(item.isSelected());
        }
    }

    /**
     * Starts from the given icon and replaces it with the cache manager's drawable when a request
     * can be made, which needs a non-empty uid and a valid link builder. When no drawable comes
     * back, loadIcon picks the fallback: true gives the icon wrapped in a shadow, false the bare
     * icon. scaleWidth and scaleHeight become the target size, while width and height are the
     * request size.
     */
    private Drawable loadThumbnail(String uid, ThumbnailLinkBuilder builder, ViewHolder holder,
                    int scaleWidth, int scaleHeight, int width, int height, BitmapDrawable icon, boolean loadIcon) {
        Drawable drawable = icon;
        if (!TextUtils.isEmpty(uid) && builder != null && builder.isValid()) {
            if (thumbnailCacheManagerProvider != null) {
                CloudLoadRequest cloudLoadRequest = CloudLoadRequest.obtain();
                cloudLoadRequest.initialize(uid, null, builder, width, height, onLoadResponseAdapter,
                        "media_downloader");

                cloudLoadRequest.setTargetSize(scaleWidth, scaleHeight);
                // Tagging the thumbnail view with the request key records which request the view
                // currently belongs to.
                holder.thumbnail.setTag(cloudLoadRequest.getKey());
                // holder.selected decides setCancelExisting here, while the large loads in
                // visitShareItem always pass false.
                cloudLoadRequest.setCancelExisting(holder.selected);
                cloudLoadRequest.setTag(new WeakReference(holder.thumbnail));

                // With loadIcon false, transformDrawable passes the loaded image through without a
                // shadow.
                cloudLoadRequest.putExtra("create_shadow", loadIcon);
                cloudLoadRequest.setCircleCrop(true);
                cloudLoadRequest.setFadeIn(pagingActivity.isFadeInEnabled());
                cloudLoadRequest.setScale(holder.scale);

                holder.thumbnail.setAdjustViewBounds(false);
                cloudLoadRequest.setUseDiskCache(false);
                Drawable loadDrawable = thumbnailCacheManagerProvider.get().getDrawable(cloudLoadRequest);
                if (loadDrawable != null) {
                    drawable = loadDrawable;
                } else if (loadIcon) {
                    drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
                }
            } else if (loadIcon) {
                drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
            }
        } else {
            log.verboseFormat(TAG, "not valid params");
            if (loadIcon) {
                drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
            }
        }
        return drawable;
    }

    /**
     * Same flow as loadThumbnail, but only a non-empty uid is required. No link builder goes into
     * the request, and the collection tag, when present, travels as an extra.
     */
    private Drawable loadCollectionThumbnail(String uid, ShareCollectionItemRequestTag requestTag, ViewHolder holder,
                    int scaleWidth, int scaleHeight, int width, int height, BitmapDrawable icon, boolean loadIcon) {
        Drawable drawable = icon;
        if (TextUtils.isEmpty(uid)) {
            log.verboseFormat(TAG, "not valid params");
            if (loadIcon) {
                drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
            }
        } else {
            if (thumbnailCacheManagerProvider != null) {
                CloudLoadRequest cloudLoadRequest = CloudLoadRequest.obtain();
                cloudLoadRequest.initialize(uid, null, null, width, height, onLoadResponseAdapter,
                        "media_downloader");

                cloudLoadRequest.setTargetSize(scaleWidth, scaleHeight);
                holder.thumbnail.setTag(cloudLoadRequest.getKey());
                cloudLoadRequest.setCancelExisting(holder.selected);
                cloudLoadRequest.setTag(new WeakReference(holder.thumbnail));

                cloudLoadRequest.putExtra("create_shadow", loadIcon);
                if (requestTag != null) {
                    cloudLoadRequest.putExtra("share_collection_item_key", requestTag);
                }
                cloudLoadRequest.setCircleCrop(true);
                cloudLoadRequest.setFadeIn(pagingActivity.isFadeInEnabled());
                cloudLoadRequest.setScale(holder.scale);

                holder.thumbnail.setAdjustViewBounds(false);
                cloudLoadRequest.setUseDiskCache(false);
                Drawable loadDrawable = thumbnailCacheManagerProvider.get().getDrawable(cloudLoadRequest);
                if (loadDrawable != null) {
                    drawable = loadDrawable;
                } else if (loadIcon) {
                    drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
                }
            } else if (loadIcon) {
                drawable = thumbnailShadowsUtils.createShadowDrawable(icon, false);
            }
        }
        return drawable;
    }

    /**
     * A non-static inner class, so it reaches the visitor's shadows utility, context and
     * displayedNames.
     */
    private class ShareOnLoadResponseAdapter extends SimpleOnLoadResponseAdapter {

        public ShareOnLoadResponseAdapter(Log log) {
            super(log);
        }

        @Override
        public Drawable transformDrawable(Drawable pDrawable, ThumbnailCacheManager.LoadRequest loadRequest) {
            // Example: with create_shadow true and no no_stretch extra, the result is
            // createShadowDrawable(d, false). If create_shadow is absent or false, d is returned
            // unchanged.
            Drawable result = pDrawable;
            if (loadRequest.getExtra("create_shadow") != null
                    && (Boolean) loadRequest.getExtra("create_shadow")) {
                boolean noStretch = false;
                if (loadRequest.getExtra("no_stretch") != null) {
                    noStretch = (Boolean) loadRequest.getExtra("no_stretch");
                }
                result = thumbnailShadowsUtils.createShadowDrawable(pDrawable, noStretch);
            }
            return result;
        }

        @Override
        public void onLoadError(ThumbnailCacheManager.LoadRequest loadRequest, Throwable e) {
            if (e != null) {
                log.error(TAG, "can't load thumbnail for this: %s, e: %s", loadRequest.getKey(), e.getMessage());
            } else {
                log.error(TAG, "can't load thumbnail for this: %s", loadRequest.getKey());
            }
        }

        /**
         * Replaces the base delivery without calling super and handles only contact requests. When
         * the text view is still alive and still tagged with this request's key, a usable display
         * name is shown and cached. Otherwise a name built from the User extra is shown and
         * cached. Requests of other types are not handled in this override.
         */
        @Override
        protected void deliver(ThumbnailCacheManager.LoadRequest request) {
            if (request instanceof ContactLoadRequest) {
                ContactLoadRequest contactRequest = (ContactLoadRequest) request;
                Object nameObj = contactRequest.getExtra("cNameKey");
                if (((nameObj instanceof WeakReference<?>)) && (((WeakReference<?>) nameObj).get() instanceof TextView)) {

                    TextView textView = (TextView) ((WeakReference<?>) nameObj).get();
                    // A view rebound to another sharer carries a different key, so the stale name
                    // is not written into it.
                    if (textView != null && equalsNullSafe(request.getKey(), (String) textView.getTag())) {
                        if (!TextUtils.isEmpty(contactRequest.getDisplayName())
                                        && !"Unknown".equals(contactRequest.getDisplayName())) {
                            displayedNames.put(contactRequest.getContactKey(), contactRequest.getDisplayName());
                            textView.setText(contactRequest.getDisplayName());
                        } else if (contactRequest.getExtra("cUserKey") instanceof User) {
                            String displayStr = ((User) contactRequest.getExtra("cUserKey"))
                                            .getDisplayedName(context.getString(R.string.cA),
                                                            context.getString(R.string.cz));
                            displayedNames.put(contactRequest.getContactKey(), displayStr);
                            textView.setText(displayStr);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows only the shadowed default icon; texts and selection state stay as the holder already
     * has them.
     */
    @Override
    public final void visitViewHolder(ViewHolder item) {
        setImageDrawable(item, thumbnailShadowsUtils.createShadowDrawable(loadBitmapDrawable(R.drawable.az), false));
    }
}
