/*
 * Base for description visitors that put list items and their thumbnails into ViewHolders, using a
 * ThumbnailCacheManager for bitmaps. The constructor loads the shadow resources and creates an
 * inner response adapter. setPagingActivity gives that adapter the current activity. loadThumbnail
 * builds a cloud load request for each item and asks the cache manager for a drawable, falling
 * back to a shadowed placeholder for the media type or to the caller's default. Static helpers
 * write to a holder's views only when the target view exists. reset clears the cache and drops the
 * provider and paging activity, after which the cache-backed methods do nothing or return their
 * fallback values.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.SimpleOnLoadResponseAdapter;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

public abstract class CachableDescriptionVisitor implements DescriptionVisitor {
    protected final Context context;
    protected final ThumbnailShadowsUtils thumbnailShadowsUtils;
    protected final ResourcesHelper resourcesHelper;
    protected final Log log;
    protected final BaseActivityUtils baseActivityUtils;
    protected final ApiConfigManager apiConfigManager;
    /**
     * Used as both width and height by createDescriptionItem; it stays 0 unless a subclass assigns
     * it.
     */
    protected int thumbnailSize;
    /**
     * Placeholder images that loadThumbnail uses only while shadows are enabled; subclasses must
     * assign them, and a null placeholder or one without a bitmap makes the thumbnail null.
     */
    protected BitmapDrawable movieDrawable;
    protected BitmapDrawable pictureDrawable;
    protected BitmapDrawable songDrawable;
    /**
     * Read by loadThumbnail and by the adapter's transformDrawable; it starts false, and
     * disableShadows only ever sets it to false.
     */
    protected boolean shadowsEnabled;
    protected boolean favoritesHidden;
    protected boolean selectionMode;
    protected boolean sharedView;
    private PagingActivity pagingActivity;
    private String mediaType;
    /**
     * Nulled by reset, and every cache use below checks for null first, so after reset no cache is
     * touched.
     */
    private Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    /**
     * Created once in the constructor and passed to every load request that loadThumbnail builds,
     * so load callbacks for this visitor reach this adapter.
     */
    private final CachableOnLoadResponseAdapter loadResponseAdapter;

    public CachableDescriptionVisitor(Context context, Log log, ApiConfigManager apiConfigManager, Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider, ResourcesHelper resourcesHelper, ThumbnailShadowsUtils thumbnailShadowsUtils, BaseActivityUtils baseActivityUtils) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.resourcesHelper = resourcesHelper;
        this.thumbnailShadowsUtils = thumbnailShadowsUtils;
        // Shadow resources are loaded here, before any shadow drawable can be made.
        this.thumbnailShadowsUtils.loadShadowResources();
        this.baseActivityUtils = baseActivityUtils;
        loadResponseAdapter = new CachableOnLoadResponseAdapter(this.log);
    }

    @Override
    public final void reset() {
        // The cache is cleared once and the provider dropped, so a second reset skips this block.
        if (thumbnailCacheManagerProvider != null) {
            thumbnailCacheManagerProvider.get().clearAll();
            thumbnailCacheManagerProvider = null;
        }
        pagingActivity = null;
    }

    // shadows are always turned off, whatever the argument
    public final void disableShadows(boolean enabled) {
        shadowsEnabled = false;
    }

    public final void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * level is passed straight to trimMemory; after reset this does nothing.
     */
    public final void evictBitmap(int level) {
        if (thumbnailCacheManagerProvider != null) {
            thumbnailCacheManagerProvider.get().trimMemory(level);
        }
    }

    public final void setPagingActivity(PagingActivity pagingActivity) {
        this.pagingActivity = pagingActivity;
        // A null activity leaves the adapter's previous activity in place.
        if (this.pagingActivity != null) {
            loadResponseAdapter.setActivity(this.pagingActivity.getActivity());
        }
    }

    public final Context getContext() {
        return this.context;
    }

    public final BitmapDrawable loadBitmap(int resId, int width, int height) {
        BitmapDrawable drawable = null;
        // Bitmaps are cached by resource id: the first call decodes, scales and stores the bitmap,
        // and later calls return the cached one. For example, two calls with the same resId and 96
        // by 96 decode only once, and later size arguments are ignored. With no provider the
        // method returns null.
        if (this.thumbnailCacheManagerProvider != null && this.thumbnailCacheManagerProvider.get() != null) {
            Bitmap bitsMap = this.thumbnailCacheManagerProvider.get().getBitmap(resId);
                if (bitsMap == null) {
                    // Any exception from decoding or scaling is logged and not rethrown, and the
                    // drawable below is still built from whatever bitsMap holds at that point.
                    try {
                        bitsMap = BitmapFactory.decodeResource(context.getResources(), resId);
                        bitsMap = Bitmap.createScaledBitmap(bitsMap, width, height, true);
                        thumbnailCacheManagerProvider.get().putBitmap(resId, bitsMap);
                    } catch (Exception ex) {
                        log.warn("CachableDescriptionVisitor", "ERROR loading bitmap from resources: %d", resId);
                    }
                }
                drawable = new BitmapDrawable(this.context.getResources(), bitsMap);
        }
        return drawable;
    }

    public static void clearBackground(ViewHolder holder, int color) {
        if (holder.container != null) {
            holder.container.setBackgroundColor(Color.BLACK);
        }
    }

    public static void setBackgroundResource(ViewHolder holder, int resId) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setBackgroundResource(resId);
        }
    }

    /**
     * Like the other static helpers, this does nothing when the holder has no thumbnail view.
     */
    public static void setContentDescription(ViewHolder holder, String description) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setContentDescription(description);
        }
    }

    public static void setImageDrawable(ViewHolder holder, Drawable drawable) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageDrawable(drawable);
        }
    }

    public static void setImageBitmap(ViewHolder holder, Bitmap bitmap) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageBitmap(bitmap);
        }
    }

    public static void setImageResource(ViewHolder holder, int resId) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageResource(resId);
        }
    }

    public static void setThumbnailDrawable(ViewHolder holder, Drawable drawable) {
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageDrawable(drawable);
        }
    }

    /**
     * thumbnailSize is passed for both dimensions, so the requested thumbnail is square.
     */
    protected final DescriptionItem createDescriptionItem(String contentToken, String thumbnailUrl) {
        DescriptionItem descriptionItem = new DescriptionItem();
        descriptionItem.setContentToken(contentToken);
        descriptionItem.setThumbnailUrl(thumbnailUrl, thumbnailSize, thumbnailSize);
        return descriptionItem;
    }

    /**
     * Precedence is: a drawable from the cache manager, then, while shadows are on, the media-type
     * placeholder, then defaultDrawable; an empty item uid returns defaultDrawable without
     * touching the cache.
     */
    public final Drawable loadThumbnail(DescriptionItem item, ViewHolder holder, int loadingResId, int errorResId, Drawable defaultDrawable) {
        Drawable thumbnail = defaultDrawable;
        if(TextUtils.isEmpty(item.getItemUid())) {
            log.verboseFormat("CachableDescriptionVisitor", "contentToken is empty!");
        } else {
            Drawable result = null;
            if (thumbnailCacheManagerProvider != null) {
                // A fresh request comes from the static obtain factory for every call, and it is
                // fully initialized before being passed to getDrawable.
                ThumbnailCacheManagerImpl.CloudLoadRequest obtainCloudLoadRequest = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
                String itemUid = item.getItemUid();

                String str = "";
                // When the item has no thumbnail URL, an empty string is passed instead of null.
                String thumbnailUrl = item.isThumbnailUrlSet() ? item.getThumbnailUrl(null) : str;

                obtainCloudLoadRequest.initialize(itemUid, thumbnailUrl, item.getThumbnailLinkBuilder(), loadingResId, errorResId, loadResponseAdapter, "media_downloader");
                obtainCloudLoadRequest.setTargetSize( item.getThumbnailWidth(apiConfigManager), item.getThumbnailHeight(apiConfigManager));
                // The view's tag records the key of the request it last asked for.
                holder.thumbnail.setTag(obtainCloudLoadRequest.getKey());
                obtainCloudLoadRequest.setTag(holder.selected);

                // The thumbnail view is wrapped in a WeakReference so that holding the request
                // does not keep the view reachable.
                WeakReference weakReference = new WeakReference(holder.thumbnail);
                obtainCloudLoadRequest.setTag(weakReference);
                // The share tag is added only for items with a share uid; byMe, slideshow and
                // forPeer are always null here, and the shared flag comes from testing
                // holder.text.
                if (!TextUtils.isEmpty(item.getShareUid())) {
                    String collectionUid = item.getShareUid();
                    String byMe = null;
                    String slideshow = null;
                    String forPeer = null;
                    boolean shared = QueryDto.isShareByMeRelatedQuery(holder.text);
                    ThumbnailCacheManager.ShareCollectionItemRequestTag shareCollectionItem = new ThumbnailCacheManager.ShareCollectionItemRequestTag(collectionUid, byMe, slideshow, forPeer, shared);
                    obtainCloudLoadRequest.putExtra("share_collection_item_key", shareCollectionItem);
                }

                obtainCloudLoadRequest.setShareable(true);
                // setPagingActivity must have been called with a non-null activity before this
                // point, since pagingActivity is dereferenced here without a check.
                if (pagingActivity.getFileName() != null) {
                    obtainCloudLoadRequest.setFileName(pagingActivity.getFileName());
                }
                obtainCloudLoadRequest.setTag(holder.scale);
                obtainCloudLoadRequest.setSource(item.getItemUid());
                obtainCloudLoadRequest.setValueType(ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(item));

                holder.thumbnail.setAdjustViewBounds(false);
                obtainCloudLoadRequest.forceDownload = false;
                // When this returns null, the fallback chosen below stays in place.
                result = this.thumbnailCacheManagerProvider.get().getDrawable(obtainCloudLoadRequest);
            }
            // mediaType must have been set through setMediaType before this runs, because a switch
            // on a null String throws NullPointerException.
            if (this.shadowsEnabled) {
                if (this.shadowsEnabled) {
                    // placeholder with shadow chosen by media type
                    switch (mediaType) {
                        case "PICTURE":
                        case "GALLERY":
                            thumbnail = pictureDrawable != null && pictureDrawable.getBitmap() != null ? thumbnailShadowsUtils.createShadowDrawable(pictureDrawable, false) : null
                            ;break;
                        case "MOVIE":
                            thumbnail = movieDrawable != null && movieDrawable.getBitmap() != null ? thumbnailShadowsUtils.createShadowDrawable(movieDrawable, false) : null
                            ;break;
                        case "SONG":
                            thumbnail = songDrawable != null && songDrawable.getBitmap() != null ? thumbnailShadowsUtils.createShadowDrawable(songDrawable, false) : null
                            ;break;
                        default:
                            thumbnail = null
                            ;break;
                    }
                } else {
                    thumbnail = null;
                }
            }
            // For example, with shadows off and default D: a null result returns D, and a cached
            // drawable R returns R.
            if (result != null) {
                thumbnail = result;
            }
        }
        return thumbnail;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public final void setDisplayFlags(boolean sharedView, boolean hideFavorites) {
        // favoritesHidden overrides each item's own favorite state in bindFavorite.
        favoritesHidden = hideFavorites;
        this.sharedView = sharedView;
    }

    protected final void bindFavorite(DescriptionItem item, ViewHolder holder) {
        // With favorites hidden the menu is always hidden; otherwise its visibility follows the
        // item's favorite flag.
        if (this.favoritesHidden) {
            holder.setMenuVisible(false);
        } else {
            holder.setMenuVisible(item.isFavorite());
        }
    }

    public final void bindThumbnail(ViewHolder holder, DescriptionItem item, int color) {
        if ((holder.thumbnail != null) && (item != null)) {
            // The icon is chosen from the item's extension and the given color; nothing happens
            // when the view or the item is null.
            setImageResource(holder, SyncDrive.getIconResId(item.getExtension(), color));
        }
    }

    public final String localize(String text) {
        // Names are translated only when the context is the SyncDrive application; for any other
        // context the text comes back unchanged.
        if ((this.context instanceof SyncDrive)) {
            text = ((SyncDrive)this.context).getLocalizedName(text);
        }
        return text;
    }

    private class CachableOnLoadResponseAdapter extends SimpleOnLoadResponseAdapter {
        public CachableOnLoadResponseAdapter(Log log) {
            super(log);
        }

        @Override
        protected final void deliver(ThumbnailCacheManager.LoadRequest loadRequest) {
        }

        @Override
        public final Drawable transformDrawable(Drawable drawable, ThumbnailCacheManager.LoadRequest loadRequest) {
            // With shadows on, a loaded drawable gets the same shadow treatment as the
            // placeholders; otherwise, or when it has no bitmap, it is returned unchanged.
            return CachableDescriptionVisitor.this.shadowsEnabled && drawable != null && ((BitmapDrawable) drawable).getBitmap() != null ? CachableDescriptionVisitor.this.thumbnailShadowsUtils.createShadowDrawable(drawable, false) : drawable;
        }

        @Override
        public final void onLoadError(ThumbnailCacheManager.LoadRequest loadRequest, Throwable throwable) {
            // The request key is always logged, and the exception message is added when a
            // throwable is given.
            if (throwable != null) {
                CachableDescriptionVisitor.this.log.error("CachableDescriptionVisitor", "can't load thumbnail for this: %s, e: %s", loadRequest.getKey(), throwable.getMessage());
            } else {
                CachableDescriptionVisitor.this.log.error("CachableDescriptionVisitor", "can't load thumbnail for this: %s", loadRequest.getKey());
            }
        }
    }
}
