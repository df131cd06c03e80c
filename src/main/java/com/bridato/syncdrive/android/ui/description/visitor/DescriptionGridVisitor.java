/*
 * Fills grid cells for every kind of description item: each visit method takes one item type and
 * writes the ViewHolder's texts, thumbnail, shadow, selection state, check mark and, for some
 * types, an accessibility description. The constructor fixes a square thumbnail size from the
 * caching config and preloads picture, video and song placeholders at that size. Visit methods
 * then pass thumbnailSize and one of these placeholders, or null, as the fallback to the
 * superclass's loadThumbnail. Album and collection items have no image of their own, so
 * createUriString builds a synthetic key that is wrapped in a description item and loaded like a
 * file. Every visit method sets the image shadow and the check visibility explicitly.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.widget.DecoratedRecyclingImageView;
import com.bridato.syncdrive.android.ui.util.AutomationConstants;
import com.bridato.syncdrive.android.ui.util.HeroImageLoader;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class DescriptionGridVisitor extends CachableDescriptionVisitor implements Constants,
        AutomationConstants {

    /**
     * Kept after construction because setElementSize recomputes thumbnailSize through it.
     */
    private final ThumbnailCachingConfig thumbnailConfig;

    /**
     * Loads the large album hero image into the badge view of the first grid position, for videos
     * only when no thumbnail was loaded and for pictures regardless.
     */
    private final HeroImageLoader heroImageLoader;

    /**
     * Formats document creation dates and timeline collection names.
     */
    private final Converter converter;

    /**
     * Only used to format timeline collection names.
     */
    private final Resources resources;

    /**
     * Format read once from song_group_count_format and applied in visitSongGroupsItem with the
     * group's element count as its only argument.
     */
    private final String countFormat;

    private final TextUtils textUtils;

    /**
     * Chooses the song cell layout: when true, title and author with blanks in place of null; when
     * false, the raw title and getAuthor() in the action view only.
     */
    private boolean showAuthor;

    @Inject
    public DescriptionGridVisitor(Context context, Log log,
            ApiConfigManager apiConfigManager,
            Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
            ThumbnailCachingConfig thumbnailConfig,
            ResourcesHelper resourcesHelper, BaseActivityUtils baseActivityUtils,
            Converter converter,
            Resources resources,
            TextUtils textUtils,
            ThumbnailShadowsUtils thumbnailShadowsUtils, HeroImageLoader heroImageLoader) {

        super(context, log, apiConfigManager, thumbnailCacheManagerProvider, resourcesHelper, thumbnailShadowsUtils, baseActivityUtils);
        this.thumbnailConfig = thumbnailConfig;
        this.converter = converter;
        this.resources = resources;
        this.textUtils = textUtils;
        this.heroImageLoader = heroImageLoader;
        // Read once here. A later change in baseActivityUtils.isShowingAuthor() is not seen by this instance.
        showAuthor = baseActivityUtils.isShowingAuthor();
        // thumbnailSize must be set before the placeholders below, since each is loaded as a
        // thumbnailSize by thumbnailSize square; these inherited fields are then shared by all
        // visit methods.
        this.thumbnailSize = this.thumbnailConfig.getThumbnailSize(getContext(),
                R.dimen.grid_element_size);
        pictureDrawable = loadBitmap(R.drawable.picture_placeholder,
                thumbnailSize, thumbnailSize);
        movieDrawable = loadBitmap(R.drawable.video_placeholder, thumbnailSize, thumbnailSize);
        songDrawable = loadBitmap(R.drawable.song_placeholder, thumbnailSize, thumbnailSize);

        countFormat = getContext().getString(R.string.song_group_count_format);
    }

    /**
     * Recomputes thumbnailSize through the same config call the constructor makes, with itemSize
     * in place of the grid_element_size resource. Only later loadThumbnail calls see the new size;
     * the placeholders loaded in the constructor keep the old one.
     */
    public final void setElementSize(int itemSize) {
        this.thumbnailSize = thumbnailConfig.getThumbnailSize(context,
                itemSize);
        log.verboseFormat("DescriptionGridVisitor", "mElementSize: %d",
                this.thumbnailSize);
    }

    @Override
    public final void visitDescriptionItem(DescriptionItem item,
            ViewHolder viewHolder) {
        // Generic case: resets shadow, activation, background and check mark but sets no text or
        // image, so the text and image already in the holder are left as they are.
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        clearBackground(viewHolder, Color.BLACK);
        viewHolder.setCheckVisible(false);
    }

    @Override
    public final void visitSongItem(SongDescriptionItem item,
            ViewHolder viewHolder, boolean sorted) {
        viewHolder.setPrimaryActivated(false);
        // In this branch a null title or author becomes a single space. The author goes to the
        // secondary view if the holder has one, otherwise to the action view, and is dropped when
        // neither exists.
        if (showAuthor) {
            String title = item.getDisplayedTitle();
            if (title == null) {
                title = " ";
            }
            viewHolder.setPrimaryText(title);
            String author = item.getAuthor();
            if (viewHolder.getSecondaryView() != null) {
                if (author == null) {
                    author = " ";
                }
                viewHolder.setSecondaryText(author);
            } else if (viewHolder.actionView != null) {
                if (author == null) {
                    author = " ";
                }
                viewHolder.setActionText(author);
            }
        } else {
            // No null substitution here: the title goes through as returned, and getAuthor() is
            // shown only through the action view.
            viewHolder.setPrimaryText(item.getDisplayedTitle());
            String count = item.getAuthor();
            if (viewHolder.actionView != null) {
                viewHolder.setActionText(count);
            }
        }
        setImageShadow(viewHolder, false);
        // songDrawable is the fallback, so a song without a cached thumbnail shows the song
        // placeholder; unlike most other visit methods, no background is cleared here.
        Drawable thumb = loadThumbnail(item, viewHolder, thumbnailSize,
                thumbnailSize, songDrawable);
        setThumbnailDrawable(viewHolder, thumb);
        viewHolder.setSelectionState(item.isSelected());
        bindFavorite(item, viewHolder);
        viewHolder.setCheckVisible(false);
        setContentDescription(viewHolder, "Music");

    }

    @Override
    public final void visitMovieItem(MovieDescriptionItem item,
            ViewHolder viewHolder) {
        clearBackground(viewHolder, Color.BLACK);
        viewHolder.setPrimaryActivated(false);
        // A non-empty story identifier marks a story: its title is shown, the primary view is
        // activated and the status indicator shown, while a plain video hides the status instead.
        if (!TextUtils.isEmpty(item.getStoryIdentifier())) {
            // item represents a story
            viewHolder.setPrimaryActivated(true);
            viewHolder.setPrimaryText(item.getTitle());
            viewHolder.setStatusVisible(true);
            viewHolder.setCheckVisible(false);
            setContentDescription(viewHolder, "Story : " + item.getFileName());
        } else {
            viewHolder.setStatusVisible(false);
            // The only path in this class that leaves the check mark visible: a video that is
            // neither a story nor a favourite item.
            viewHolder.setCheckVisible(true);
            setContentDescription(viewHolder, "Video : " + item.getFileName());
        }

        // Favourite items override both branches: shadow on, check hidden, title and count replace
        // the texts, and the content description becomes, for title Trip and 12 elements, "Trip :
        // Count 12".
        if (item.isfavItemType()) {
            String displayedTiTle = item.getDisplayedTitle();
            String numberOfElementsInString = String.valueOf(item.getNumberOfElements());
            setImageShadow(viewHolder, true);
            viewHolder.setCheckVisible(false);
            if (null != viewHolder.getPrimaryView()) {
                viewHolder.setPrimaryText(displayedTiTle);
            }
            if (null != viewHolder.getSecondaryView()) {
                viewHolder.setSecondaryText(numberOfElementsInString);
            }
            setContentDescription(viewHolder, displayedTiTle + " : Count " + numberOfElementsInString);
        } else {
            setImageShadow(viewHolder, false);
        }

        setBackgroundResource(viewHolder, R.drawable.thumbnail_background);

        // Fallback is null, so thumb is null when nothing is cached and setThumbnailDrawable then
        // receives null.
        Drawable thumb = loadThumbnail(item, viewHolder, thumbnailSize,
                thumbnailSize, null);
        // Hero handling runs only for the cell at position 0 with a badge view and an album hero
        // video: a loaded thumbnail is reused directly, otherwise heroImageLoader fetches the
        // image into the badge and is given the progress bar.
        if (viewHolder.getBadge() != null) {
            if (item.isAlbumHeroVideo()) {
                if (viewHolder.getPosition() == 0) {
                    if (thumb != null) {
                        viewHolder.getBadge().setImageDrawable(thumb);
                    } else {
                        heroImageLoader.loadHeroImage(item, viewHolder.getBadge(),
                                viewHolder.getProgressBar());
                    }
                }
            }
        }
        setThumbnailDrawable(viewHolder, thumb);
        viewHolder.setSelectionState(item.isSelected());
    }

    @Override
    public final void visitDocumentItem(DocumentDescriptionItem item,
            ViewHolder viewHolder) {
        clearBackground(viewHolder, Color.BLACK);
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        viewHolder.setStatusVisible(false);

        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }

        if (viewHolder.getSecondaryView() != null) {
            // The creation date is formatted through the injected converter; the thumbnail goes
            // through bindThumbnail with the document placeholder resource id rather than a
            // preloaded drawable.
            viewHolder.setSecondaryText(item
                    .getFormattedCreationDate(converter));
        }
        bindThumbnail(viewHolder, item, R.drawable.document_placeholder);
        viewHolder.setSelectionState(item.isSelected());
        bindFavorite(item, viewHolder);
        viewHolder.setCheckVisible(false);
        setContentDescription(viewHolder, "Document");
    }

    @Override
    public final void visitPictureItem(PictureDescriptionItem item,
            ViewHolder viewHolder) {
        clearBackground(viewHolder, Color.BLACK);
        viewHolder.setPrimaryActivated(false);
        // Set before the favourite check so the favourite branch can replace it with the title and
        // count.
        setContentDescription(viewHolder, "Photo : " + item.getFileName());

        if (item.isfavItemType()) {
            String displayedTiTle = item.getDisplayedTitle();
            String numberOfElementsInString = String.valueOf(item.getNumberOfElements());
            setImageShadow(viewHolder, true);
            if (null != viewHolder.getPrimaryView()) {
                viewHolder.setPrimaryText(displayedTiTle);
            }
            if (null != viewHolder.getSecondaryView()) {
                viewHolder.setSecondaryText(numberOfElementsInString);
            }
            setContentDescription(viewHolder, displayedTiTle + " : Count " + numberOfElementsInString);
        } else {
            setImageShadow(viewHolder, false);
        }

        setBackgroundResource(viewHolder, R.drawable.thumbnail_background);
        Drawable thumb = loadThumbnail(item, viewHolder, thumbnailSize,
                thumbnailSize, null);
        // Unlike visitMovieItem, the hero loader runs whenever these three conditions hold, even
        // when thumb was already loaded.
        if (viewHolder.getBadge() != null
                && item.isAlbumHeroImage()
                && viewHolder.getPosition() == 0) {
            heroImageLoader.loadHeroImage(item, viewHolder.getBadge(),
                    viewHolder.getProgressBar());
        }

        setThumbnailDrawable(viewHolder, thumb);
        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
        viewHolder.setStatusVisible(false);
    }

    @Override
    public final void visitSongGroupsItem(SongGroupsDescriptionItem item,
            ViewHolder viewHolder, boolean sorted) {
        clearBackground(viewHolder, Color.BLACK);
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(String.format(countFormat,
                    item.getNumberOfElements()));
        }
        // Without a thumbnail view no image work is done, but texts, selection and shadow are
        // still set.
        if (viewHolder.thumbnail != null) {
            boolean thumbnailExists = false;
            boolean isUrl;
            Bitmap bitmap = null;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            String res = item.getAlbumArtPath(apiConfigManager, false);
            if (!TextUtils.isEmpty(res)) {
                // Only lower-case http: or https: prefixes count as URLs; any other non-empty
                // path, including one starting with HTTP:, is decoded as a local file.
                isUrl = res.startsWith("http:") || res.startsWith("https:");
                if (isUrl) {
                    // The URL is wrapped in a description item, passed as both arguments, so
                    // loadThumbnail can treat it like a normal item with songDrawable as fallback.
                    DescriptionItem mediaItem = createDescriptionItem(res, res);
                    Drawable thumb = loadThumbnail(mediaItem, viewHolder,
                            thumbnailSize, thumbnailSize, songDrawable);
                    setThumbnailDrawable(viewHolder, thumb);
                    thumbnailExists = thumb != null;
                } else {
                    // Decoded synchronously with default options; decodeFile returns null for a
                    // file it cannot read or decode, which leads to songDrawable below.
                    bitmap = BitmapFactory.decodeFile(item.getAlbumArtPath(apiConfigManager,
                            false), bitmapOptions);
                }
            }
            // Result order: a non-null URL thumbnail, else the decoded bitmap, else the song
            // placeholder; an empty path goes straight to the placeholder.
            if (!thumbnailExists) {
                if (bitmap != null) {
                    setImageBitmap(viewHolder, bitmap);
                } else {
                    setThumbnailDrawable(viewHolder, songDrawable);
                }
            }
        }
        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
        // Runs last so a favourite group ends with the shadow on after the reset at the top.
        if (item.isFavItemType) {
            setImageShadow(viewHolder, true);
        }
    }

    @Override
    public final void visitFolderItem(FolderDescriptionItem item,
            ViewHolder viewHolder) {
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        viewHolder.setStatusVisible(false);

        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }
        if (viewHolder.getSecondaryView() != null) {
            // A single space fills the secondary view; folders take a fixed icon and no thumbnail
            // lookup.
            viewHolder.setSecondaryText(" ");
        }
        setImageResource(viewHolder, R.drawable.folder_icon);
        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
    }

    @Override
    public final void visitPictureAlbumsItem(PictureAlbumsDescriptionItem item,
            ViewHolder viewHolder) {
        clearBackground(viewHolder, Color.BLACK);
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        viewHolder.setStatusVisible(false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(String.valueOf(item
                    .getNumberOfElements()));
        }

        Drawable defaultDrawable = pictureDrawable;

        // Albums with no elements skip the cache and show pictureDrawable directly; otherwise the
        // key combines the repo path hash, 0 when the path is null, and the group UID.
        if (item.getNumberOfElements() > 0) {
            int reposPathHashCode = item.getReposPath() == null ? 0 : item
                    .getReposPath().hashCode();
            String uri = createUriString("playlist://picture/",
                    item.getGroupUID(), reposPathHashCode);
            DescriptionItem drawableItem = createDescriptionItem(uri, uri);
            Drawable thumb = loadThumbnail(drawableItem, viewHolder,
                    thumbnailSize, thumbnailSize, defaultDrawable);
            setThumbnailDrawable(viewHolder, thumb);
        } else {
            setThumbnailDrawable(viewHolder, defaultDrawable);
        }

        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
    }

    @Override
    public final void visitGalleryAlbumsItem(GalleryAlbumsDescriptionItem item,
            ViewHolder viewHolder) {
        String displayedTiTle = item.getDisplayedTitle();
        String numberOfElementsInString = String.valueOf(item.getNumberOfElements());
        clearBackground(viewHolder, Color.BLACK);
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        viewHolder.setStatusVisible(false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(displayedTiTle);
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(numberOfElementsInString);
        }
        setBackgroundResource(viewHolder, R.drawable.thumbnail_background);

        if (item.getNumberOfElements() > 0) {
            int reposPathHashCode = item.getReposPath() == null ? 0 : item
                    .getReposPath().hashCode();
            String uri = createUriString("gallery://picture/",
                    item.getGroupUID(), reposPathHashCode);
            DescriptionItem drawableItem = createDescriptionItem(uri, uri);
            Drawable thumb = loadThumbnail(drawableItem, viewHolder,
                    thumbnailSize, thumbnailSize, null);
            setThumbnailDrawable(viewHolder, thumb);
        } else {
            setThumbnailDrawable(viewHolder, null);
        }

        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
        setContentDescription(viewHolder, "Album " + displayedTiTle + " : Count " + numberOfElementsInString);
    }

    @Override
    public final void visitVideoCollectionsItem(VideoCollectionsDescriptionItem item,
            ViewHolder viewHolder) {
        clearBackground(viewHolder, Color.BLACK);
        setImageShadow(viewHolder, false);
        viewHolder.setPrimaryActivated(false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(String.valueOf(item
                    .getNumberOfElements()));
        }

        Drawable defaultDrawable = movieDrawable;
        if (item.getNumberOfElements() > 0) {
            int reposPathHashCode = item.getReposPath() == null ? 0 : item
                    .getReposPath().hashCode();
            String uri = createUriString("playlist://video/",
                    item.getGroupUID(), reposPathHashCode);
            DescriptionItem drawableItem = createDescriptionItem(uri, uri);

            Drawable thumb = loadThumbnail(drawableItem, viewHolder,
                    thumbnailSize, thumbnailSize, defaultDrawable);
            setThumbnailDrawable(viewHolder, thumb);
        } else {
            setThumbnailDrawable(viewHolder, defaultDrawable);
        }

        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
    }

    private String createUriString(String prefix, String groupUID,
            int reposPathHashCode) {
        String uriString = String.format("%s%d/%s", prefix, reposPathHashCode,
                groupUID);
        log.verboseFormat("DescriptionGridVisitor",
                "createUriString returning: %s", uriString);
        return uriString;
    }

    @Override
    public final void visitTimeLineItem(TimeLineDescriptionItem item,
            ViewHolder viewHolder) {
        // displayedTiTle holds the element count, shown in the secondary view and in the content
        // description.
        String displayedTiTle = String.valueOf(item.getNumberOfElements());
        String collectionName = item.getFormattedCollectionName(log, converter,
                apiConfigManager, resources);
        // Keeps only the text before the first comma, so "Spring, Paris" becomes "Spring"; text
        // without a comma stays whole. collectionName must not be null, or split throws.
        collectionName = collectionName.split("\\,")[0];
        setImageShadow(viewHolder, false);
        clearBackground(viewHolder, Color.BLACK);
        viewHolder.setStatusVisible(false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(collectionName);
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(displayedTiTle);
        }
        setBackgroundResource(viewHolder, R.drawable.thumbnail_background);
        Drawable thumb = loadThumbnail(item, viewHolder, thumbnailSize,
                thumbnailSize, null);
        setThumbnailDrawable(viewHolder, thumb);
        viewHolder.setSelectionState(item.isSelected());
        viewHolder.setCheckVisible(false);
        setContentDescription(viewHolder, "Month " + collectionName + " : Count " + displayedTiTle);
    }

    /**
     * Does nothing here: grid cells show selection only through setSelectionState in each visit
     * method, and each visit sets the check mark itself.
     */
    @Override
    public final void setSelectionMode(boolean selectionMode) {
    }

    @Override
    public final void visitNotSupportedItem(NotSupportedDescriptionItem item,
            ViewHolder viewHolder) {
        setImageShadow(viewHolder, false);
        if (viewHolder.getPrimaryView() != null) {
            viewHolder.setPrimaryText(item.getDisplayedTitle());
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(" ");
        }
        // Unsupported items reuse the document placeholder resource; this method sets no selection
        // state or status.
        bindThumbnail(viewHolder, item, R.drawable.document_placeholder);
        bindFavorite(item, viewHolder);
        viewHolder.setCheckVisible(false);
    }

    @Override
    public final void visitRepositoryItem(RepositoryDescriptionItem item,
            ViewHolder viewHolder) {
        setImageShadow(viewHolder, false);
        viewHolder.setStatusVisible(false);
        if (viewHolder.getPrimaryView() != null) {
            // The repository name is passed through the superclass's localize before display, and
            // the cell takes the same folder icon as folders.
            viewHolder.setPrimaryText(localize(item.getRepoName()));
        }
        if (viewHolder.getSecondaryView() != null) {
            viewHolder.setSecondaryText(" ");
        }
        setImageResource(viewHolder, R.drawable.folder_icon);
        bindFavorite(item, viewHolder);
        viewHolder.setCheckVisible(false);
    }

    /**
     * The shadow is applied only when the primary view is a DecoratedRecyclingImageView, where it
     * maps to setExpanded; for any other view, or none, the call does nothing.
     */
    private static void setImageShadow(ViewHolder viewHolder, boolean shadow) {
        if (viewHolder.getPrimaryView() != null) {
            if (viewHolder.getPrimaryView() instanceof DecoratedRecyclingImageView) {
                ((DecoratedRecyclingImageView) viewHolder.getPrimaryView()).setExpanded(shadow);
            }
        }
    }

}
