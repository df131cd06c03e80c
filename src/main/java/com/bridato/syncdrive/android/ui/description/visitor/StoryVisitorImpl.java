/*
 * Fills story rows and story item rows with titles, date subtitles, badges and thumbnails. The
 * constructor scales a placeholder bitmap to the configured thumbnail size and keeps it for item
 * rows whose thumbnail is not found. Story rows go through setupStoryViews for text and badge,
 * then hand a hero item, or for a flashback the stored media item, to the hero image loader. Item
 * rows build a cache load request keyed by the item id and use the drawable the thumbnail cache
 * returns at once. One response adapter, shared by every request, copies returned drawables and
 * logs load errors, and the attach methods pass it an activity.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.flashbacks.util.FlashBackUtil;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.SimpleOnLoadResponseAdapter;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Binds stories and their items to their views
 */
public class StoryVisitorImpl implements Constants, StoryVisitor {

    /**
     * Log tag shared with the nested adapter, taken from the interface's simple name.
     */
    private static final String logTag = StoryVisitor.class.getSimpleName();

    private final StoryVistorUtil storyVistorUtil;
    protected final ApiConfigManager apiConfigManager;
    private final Context context;
    protected final Log log;
    private final TextUtils textUtils;
    private final FlashBacksStore flashBacksStore;
    /**
     * One instance serves every load request from this visitor, so the activity attached to it
     * applies to all of them.
     */
    private final CachableOnLoadResponseAdapter cachableOnLoadResponseAdapter;
    /**
     * Held as a provider and read with get at each use; several methods first check it for null.
     */
    private final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    private final StoryDateUtil storyDateUtil;
    /**
     * Null when there is no cache manager, in which case item rows can end with no drawable to
     * set.
     */
    protected BitmapDrawable placeholderDrawable;
    /**
     * Used as both width and height, so thumbnails and the placeholder are square.
     */
    protected int thumbnailSize;
    private FlashBackUtil flashBackUtil;
    private final HeroImageLoader heroImageLoader;
    private final HeroImageDownloaderUtil heroImageDownloaderUtil;

    @Inject
    public StoryVisitorImpl(Context context, Log log, ApiConfigManager apiConfigManager,
            ThumbnailCachingConfig thumbnailCachingConfig,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            ResourcesHelper resourcesHelper,
            ThumbnailShadowsUtils thumbnailShadowsUtils, StoryVistorUtil storyVistorUtil,
            TextUtils textUtils, StoryDateUtil storyDateUtil,
            FlashBacksStore flashBacksStore,FlashBackUtil flashBackUtil,
            HeroImageLoader heroImageLoader, HeroImageDownloaderUtil heroImageDownloaderUtil) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.storyVistorUtil = storyVistorUtil;
        this.textUtils = textUtils;
        this.heroImageDownloaderUtil=heroImageDownloaderUtil;
        this.cachableOnLoadResponseAdapter = new CachableOnLoadResponseAdapter(this.log);
        // Needs context already assigned, and must come before the placeholder load below, which
        // scales to this size.
        this.thumbnailSize =
            thumbnailCachingConfig.getThumbnailSize(this.context, R.dimen.story_thumbnail_size);
        this.storyDateUtil = storyDateUtil;
        this.flashBackUtil = flashBackUtil;;
        // Shadow resources are loaded once here; the helper itself is not kept.
        thumbnailShadowsUtils.loadShadowResources();
        this.flashBacksStore = flashBacksStore;
        this.heroImageLoader = heroImageLoader;
        // Depends on context, the provider and thumbnailSize being assigned above; for a size of
        // 120 the placeholder is a 120 by 120 bitmap.
        this.placeholderDrawable =
                loadScaledDrawable(R.drawable.story_placeholder, this.thumbnailSize, this.thumbnailSize);
    }

    /**
     * A null activity is ignored; otherwise the paging activity's underlying Activity goes to the
     * shared adapter.
     */
    public void attachPagingActivity(PagingActivity activity){
        if (activity != null) {
            this.cachableOnLoadResponseAdapter.setActivity(activity.getActivity());
        }
    }

    public void attachActivity(Activity activity){
        if (activity != null) {
            this.cachableOnLoadResponseAdapter.setActivity(activity);
        }
    }

    /**
     * Forwards the memory trim level to the cache manager.
     */
    public void trimMemory(int level) {
        if (this.thumbnailCacheManagerProvider != null) {
            this.thumbnailCacheManagerProvider.get().trimMemory(level);
        }
    }

    @Override
    public void visitStoryItem(StoryDescriptionItem story, StoryViewHolder holder) {
        this.setupStoryViews(story, holder);
        DescriptionItem heroItem = heroImageDownloaderUtil.findHeroItem(story);
        if (heroItem != null) {
            ImageView storyImageView =
                    holder.getIconView();
            heroImageLoader.loadHeroImage(heroItem, storyImageView, null);
            if (holder.getFooterView() != null) {
                // The footer shows only for a selected story.
                holder.getFooterView().setVisibility(
                        story.isSelected() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void visitStoryItemDescription(StoryItemDescription storyItemDescription,
            ViewHolder holder) {
        // The selection state is applied even when the conversion gives null and the rest is
        // skipped.
        final DescriptionItem descriptionItem =
                storyVistorUtil.toDescriptionItem(storyItemDescription);
        holder.setSelectionState(storyItemDescription.isSelected());
        if (descriptionItem != null) {
            final int defaultThumbnailWidth = this.thumbnailSize;
            final int defaultThumbnailHeight = this.thumbnailSize;
            Drawable drawable = this.placeholderDrawable;
            final ImageView imageView = holder.thumbnail;
            // Without an item id no cache lookup is made and the placeholder stays in place.
            if (TextUtils.isEmpty(descriptionItem.getItemUid())) {
                log.verboseFormat(logTag, "contentToken is empty!");
            } else {
                // check if we can find this thumbnail in our caches using the content token
                if (this.thumbnailCacheManagerProvider != null) {
                    ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest =
                            ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
                    // The request is first sized at the square default, with an empty URL when the
                    // item has none.
                    loadRequest.initialize(descriptionItem.getItemUid(),
                            descriptionItem.isThumbnailUrlSet() ?
                                    descriptionItem.getThumbnailUrl(null) : "",
                            descriptionItem.getThumbnailLinkBuilder(), defaultThumbnailWidth,
                            defaultThumbnailHeight, this.cachableOnLoadResponseAdapter,
                            "media_downloader");
                    loadRequest.forceDownload = false;
                    // Target size then comes from the item's own thumbnail dimensions as read
                    // through the api config.
                    loadRequest.setTargetSize(descriptionItem.getThumbnailWidth(this.apiConfigManager),
                            descriptionItem.getThumbnailHeight(this.apiConfigManager));
                    // The key on the view and the weak reference in the request tie the two
                    // together without the request keeping the view alive.
                    imageView.setTag(loadRequest.getKey());
                    loadRequest.setTag(new WeakReference<ImageView>(imageView));
                    loadRequest.setCircleCrop(true);
                    loadRequest.setSource(descriptionItem.getItemUid());
                    loadRequest.setValueType(
                            ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(descriptionItem));
                    imageView.setAdjustViewBounds(false);
                    // Disk caching is switched off for this request.
                    loadRequest.setUseDiskCache(false);
                    // The lookup is synchronous; a null result is handled just below.
                    drawable = this.thumbnailCacheManagerProvider.get().getDrawable(loadRequest);
                } else {
                    drawable = null;
                }
                if (drawable == null) {
                    drawable = this.placeholderDrawable;
                }
            }
            // A cache miss falls back to the placeholder; a null drawable, from a missing provider,
            // leaves the view's current image untouched.
            if (drawable != null) {
                holder.thumbnail.setImageDrawable(drawable);
            }
            // Movie items show the status view when they belong to a story and the check mark
            // otherwise; other items hide the check mark and leave status as it was.
            if (descriptionItem instanceof MovieDescriptionItem) {
                if (!TextUtils.isEmpty(descriptionItem.getStoryIdentifier())) {
                    holder.setStatusVisible(true);
                    holder.setCheckVisible(false);
                } else {
                    holder.setStatusVisible(false);
                    holder.setCheckVisible(true);
                }
            } else {
                holder.setCheckVisible(false);
            }
        }
    }

    @Override
    public void visitStoryItemBound(StoryDescriptionItem storyDescription, StoryViewHolder storyViewHolder){
        // Flashbacks look up their stored media item by story id, other stories their hero item;
        // with neither, no image is loaded.
        setupStoryViews(storyDescription, storyViewHolder);
        DescriptionItem storyDescriptionItem = null;
        if (storyDescription.isFlashBack()) {
            storyDescriptionItem =
                    flashBacksStore.getMediaItem(storyDescription.getStoryID());
        } else {
            storyDescriptionItem = heroImageDownloaderUtil.findHeroItem(storyDescription);
        }
        if (storyDescriptionItem != null) {
            heroImageLoader.loadStoryImage(storyDescriptionItem, storyViewHolder,
                    storyDescription);
        }
    }

    private void setupStoryViews(StoryDescriptionItem storyDescription,
            StoryViewHolder storyViewHolder) {
        // formatDate is given an empty default, so a date that fails to parse leaves a blank
        // subtitle.
        String storyTitleTxt = storyDescription.getRenamedTitle();
        String date = formatDate(storyDescription, "");
        storyViewHolder.getSubtitleView().setText(date);
        if (storyDescription.isFlashBack()) {
            // A flashback replaces both the title and the date subtitle with a range built from
            // the current time in a US-locale calendar.
            storyTitleTxt = context.getResources().getString(R.string.flashbacks_title);
            storyViewHolder.getSubtitleView()
                    .setText(flashBackUtil.formatRange(Calendar.getInstance(Locale.US), true));
        }
        // Only an auto-dated story with no title hides the title, as INVISIBLE so its space is
        // kept; a null title otherwise leaves the old text visible.
        if (storyDescription.isAutoDateBased() && storyTitleTxt == null) {
            storyViewHolder.getTitleView().setVisibility(View.INVISIBLE);
        } else {
            storyViewHolder.getTitleView().setVisibility(View.VISIBLE);
            if (storyTitleTxt != null) {
                storyViewHolder.getTitleView().setText(storyTitleTxt);
            }
        }
        // The badge view is optional; flashbacks get their own badge image.
        if (storyViewHolder.getBadgeView() != null) {
            int badgeDrawable = R.drawable.story_badge;
            if (storyDescription.isFlashBack()) {
                badgeDrawable = R.drawable.flashback_badge;
            }
            storyViewHolder.getBadgeView().setImageResource(badgeDrawable);
        }
    }

    /** 
      * Formats the story's dates, falling back to the given default if they can't be parsed
      */
    private String formatDate(StoryDescriptionItem story, String date) {
        try {
            // On a ParseException the stack trace is printed and the caller's default is returned.
            date = storyDateUtil.formatStoryDates(story);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Loads a Drawable and cache it if needed
     */
    private BitmapDrawable loadScaledDrawable(int resId, int w, int h) {
        // Returns null when there is no cache manager. The cache is keyed by resource id, so the
        // first call decodes, scales to w by h and stores the bitmap, and later calls reuse it.
        BitmapDrawable drawable = null;
        if ((this.thumbnailCacheManagerProvider != null)
                && (this.thumbnailCacheManagerProvider.get() != null)) {
            Bitmap value = this.thumbnailCacheManagerProvider.get().getBitmap(resId);
            if (value == null) {
                try {
                    value = BitmapFactory.decodeResource(context.getResources(), resId);
                    value = Bitmap.createScaledBitmap(value, w, h, true);
                    this.thumbnailCacheManagerProvider.get().putBitmap(resId, value);
                } catch (Exception e) {
                    // After a failure the method still wraps whatever value holds in a drawable.
                    log.warn(logTag, "ERROR loading bitmap from resources: %d", resId);
                }
            }
            drawable = new BitmapDrawable(context.getResources(), value);
        }
        return drawable;
    }

    /*
     * the drawable returned by the cache is copied through its constant state where it has one
     */
    protected static class CachableOnLoadResponseAdapter extends SimpleOnLoadResponseAdapter {

        /**
         * Kept for the error messages below, in addition to being passed to the parent.
         */
        Log log;

        public CachableOnLoadResponseAdapter(Log log) {
            super(log);
            this.log = log;
        }

        @Override
        protected void deliver(ThumbnailCacheManager.LoadRequest request) {
        }

        @Override
        public Drawable transformDrawable(Drawable drawable, ThumbnailCacheManager.LoadRequest request) {
            Drawable result = null;
            if (drawable != null) {
                result = (drawable.getConstantState() != null) ?
                        drawable.getConstantState().newDrawable() : drawable;
            }
            return result;
        }

        @Override
        public void onLoadError(ThumbnailCacheManager.LoadRequest request, Throwable e) {
            // The request key is always logged, with the exception's message added when there is
            // one.
            if (e != null) {
                log.error(logTag, "can't load thumbnail for this: %s, e: %s", request.getKey(),
                        e.getMessage());
            } else {
                log.error(logTag, "can't load thumbnail for this: %s", request.getKey());
            }
        }
    }
}
