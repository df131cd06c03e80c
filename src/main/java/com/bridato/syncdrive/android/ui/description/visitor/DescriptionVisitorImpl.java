/*
 * Fills a list-row ViewHolder from a DescriptionItem, with one visit method per item kind choosing
 * what goes into the title, subtitle, detail, caption, secondary view, thumbnail, selection state
 * and favourite menu. The private helpers check each target view for null, and some also check for
 * GONE, before writing, so layouts that lack a view are skipped silently. The constructor reads
 * the compact-layout flag, the item count format, the album art size and the icon size once. The
 * compact flag then switches several visit methods between two text arrangements. Thumbnails,
 * favourites and image setting go through helpers inherited from CachableDescriptionVisitor.
 */
package com.bridato.syncdrive.android.ui.description.visitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.device.DeviceDetails;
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
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.bridato.syncdrive.android.ui.util.ThumbnailShadowsUtils;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;

public class DescriptionVisitorImpl extends CachableDescriptionVisitor {
    /**
     * Pixel edge used for default icons and for thumbnails loaded for movies and pictures; it is
     * fixed at construction.
     */
    private final int iconSize;
    /**
     * Format string filled with an element count to build the caption of song group rows.
     */
    private final String itemCountFormat;
    /**
     * When true, song titles with a non-null track get a "track. " prefix; it affects only rows
     * bound after the setter is called.
     */
    private boolean showTrackNumbers;

    private final Converter converter;
    /**
     * Snapshot of the layout mode taken at construction; later changes in BaseActivityUtils do not
     * reach an existing visitor.
     */
    private boolean compactLayout;

    /**
     * Static, so all instances share one value and each construction overwrites it; it sets the
     * load size for album art fetched from a URL.
     */
    private static int albumArtSize;

    @Inject
    public DescriptionVisitorImpl(final Context context, final Log log, final ApiConfigManager apiConfigManager,
            final Provider<ThumbnailCacheManager> thumbnailCacheProvider, final Converter converter,
            final DeviceDetails deviceDetails, final ResourcesHelper resourcesHelper,
            final BaseActivityUtils baseActivityUtils, final ThumbnailShadowsUtils thumbnailShadowsUtils,
            final WindowManager windowMgr) {
        super(context, log, apiConfigManager, thumbnailCacheProvider, resourcesHelper, thumbnailShadowsUtils,
                baseActivityUtils);
        this.converter = converter;
        compactLayout = baseActivityUtils.isCompactLayout();
        deviceDetails.getId();
        itemCountFormat = getContext().getString(R.string.jG);
        albumArtSize = this.apiConfigManager.getPendingIntA();

        Display display = windowMgr.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // The dimension resource is multiplied by scaledDensity and truncated, for example 48.0 at
        // scaledDensity 2.0 gives 96.
        iconSize = (int) (displayMetrics.scaledDensity * getContext().getResources().getDimension(R.dimen.i));
    }

    public final void setShowTrackNumbers(final boolean showTrackNumbers) {
        this.showTrackNumbers = showTrackNumbers;
    }

    @Override
    public final void setSelectionMode(final boolean selectionMode) {
    }

    /**
     * Returns null when the holder has no thumbnail view or the item is null; otherwise it picks
     * an icon by file extension, falling back to defaultImgId, and decodes it as an iconSize
     * square to serve as the thumbnail placeholder.
     */
    private BitmapDrawable loadDefaultIcon(final ViewHolder viewHolder, final DescriptionItem item,
            final int defaultImgId) {
        if (null == viewHolder.thumbnail || null == item) {
            return null;
        }
        int itemIconResId = SyncDrive.getIconResId(item.getExtension(), defaultImgId);
        return loadBitmap(itemIconResId, iconSize, iconSize);
    }

    /**
     * Clears the thumbnail image, then resizes it and sets a left margin; the cast requires the
     * thumbnail's layout params to be MarginLayoutParams or it throws ClassCastException, and the
     * params must be set back for the change to apply.
     */
    private void applyIconMargins(final ViewHolder viewHolder) {
        setThumbnailDrawable(viewHolder, null);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) BaseActivityUtils.setLayoutSize(
                viewHolder.thumbnail.getLayoutParams(), 0, resourcesHelper.getDimensionPixels(R.dimen.p), 16);
        params.setMargins(resourcesHelper.getDimensionPixels(R.dimen.q), 0, 0, 0);
        viewHolder.thumbnail.setLayoutParams(params);
    }

    /**
     * In compact mode a bold typeface is kept and anything else, including a null typeface,
     * becomes DEFAULT; outside compact mode the typeface is always reset to DEFAULT.
     */
    private void setTitle(final ViewHolder viewHolder, final String title, final boolean withIcon) {
        if (null != viewHolder.getPrimaryView()) {
            viewHolder.setPrimaryText(title);
            if (compactLayout) {
                // Keep font type
                if (viewHolder.getPrimaryView() instanceof TextView) {
                    if (((TextView) viewHolder.getPrimaryView()).getTypeface() == null
                            || Typeface.BOLD != ((TextView) viewHolder.getPrimaryView()).getTypeface().getStyle()) {
                        ((TextView) viewHolder.getPrimaryView()).setTypeface(Typeface.DEFAULT);
                    }
                }
            } else {
                viewHolder.setPrimaryTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * A size of -1 means unknown, and both -1 and a null item clear the detail text; a missing or
     * GONE detail view is left untouched.
     */
    private void setFormattedSize(final ViewHolder viewHolder, final long size, final DescriptionItem item) {
        if (null != viewHolder.detail && View.GONE != viewHolder.detail.getVisibility()) {
            if ((-1L != size) && (null != item)) {
                viewHolder.detail.setText(item.getFormattedSize(converter));
            } else {
                viewHolder.detail.setText("");
            }
        }
    }

    /**
     * Unlike setFormattedSize, this writes even when the detail view is GONE.
     */
    private static void setText(final ViewHolder viewHolder, final String text) {
        if (viewHolder.detail != null) {
            viewHolder.detail.setText(text);
        }
    }

    /**
     * Shows the item's formatted creation date, or an empty string when the item or the date is
     * null; a missing or GONE subtitle is skipped.
     */
    private void setSubText(final ViewHolder viewHolder, final DescriptionItem item) {
        if (null != viewHolder.subtitle && View.GONE != viewHolder.subtitle.getVisibility()) {
            boolean createDateSet = false;
            if (null != item) {
                String creationDate = item.getFormattedCreationDate(converter);
                if (null != creationDate) {
                    viewHolder.subtitle.setText(creationDate);
                    createDateSet = true;
                }
            }
            if (!createDateSet) {
                viewHolder.subtitle.setText("");
            }
        }
    }

    private static void setCaption(final ViewHolder viewHolder, final String text) {
        if (null != viewHolder.caption) {
            viewHolder.caption.setText(text);
        }
    }

    private static void setContentView(final ViewHolder viewHolder, final String text) {
        if (null != viewHolder.getSecondaryView()) {
            viewHolder.setSecondaryText(text);
        }
    }

    @Override
    public final void visitDescriptionItem(final DescriptionItem item, final ViewHolder viewHolder) {
        // Rows are recycled, so every text slot is written, even if only with "", to clear values
        // left by a previous item.
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        bindThumbnail(viewHolder, item, R.drawable.N);

        viewHolder.setSelectionState(item.isSelected());
    }

    @Override
    public final void visitSongItem(final SongDescriptionItem item, final ViewHolder viewHolder,
            final boolean listMode) {
        final String title = item.getDisplayedTitle();
        // With track numbers on, a track of "3" and a title of "Intro" give "3. Intro"; a null
        // track leaves the plain title.
        setTitle(viewHolder, this.showTrackNumbers && (item.getTrack() != null) ? item.getTrack()
                + ". " + item.getDisplayedTitle() : title, false);
        // The author is written here even if the subtitle is GONE, unlike in setSubText.
        if (null != viewHolder.subtitle) {
            if (null != item.getAuthor()) {
                viewHolder.subtitle.setText(item.getAuthor());
            } else {
                viewHolder.subtitle.setText("");
            }
        }
        // For a known size, the detail shows "size, duration" unless the length is empty or the
        // layout is compact, in which case it shows the size alone.
        if (-1L != item.getSize()) {
            if (!TextUtils.isEmpty(item.getLenghtTime()) && !compactLayout) {
                setText(viewHolder, String.format("%s, %s", item.getFormattedSize(converter),
                        converter.formatDurationString(item.getLenghtTime())));
            } else {
                setText(viewHolder, item.getFormattedSize(converter));
            }
        } else {
            if (!TextUtils.isEmpty(item.getLenghtTime()) && !compactLayout) {
                if (viewHolder.detail != null) {
                    viewHolder.detail.setText(converter.formatDurationString(item.getLenghtTime()));
                }
            } else {
                // Passing a null item makes setFormattedSize clear the detail view, whatever the
                // size argument is.
                setFormattedSize(viewHolder, 0L, null);
            }
        }

        // The secondary view always gets the formatted duration, and a null or empty result is
        // replaced by a single space rather than left empty.
        String format = converter.formatDurationString(item.getLenghtTime());
        if (format == null || format.isEmpty()) {
            format = " ";
        }
        setContentView(viewHolder, format);

        // In compact layout with a subtitle, the caption is cleared because the author is already
        // shown in the subtitle; otherwise it shows "Collection - Author", or whichever of the two
        // is set, where a null author with an empty collection passes null.
        if (compactLayout && null != viewHolder.subtitle) {
            setCaption(viewHolder, "");
        } else {
            if (TextUtils.isEmpty(item.getCollectionName())) {
                setCaption(viewHolder, item.getAuthor());
            } else if (null == item.getAuthor()) {
                setCaption(viewHolder, item.getCollectionName());
            } else {
                setCaption(viewHolder, String.format("%s - %s", item.getCollectionName(), item.getAuthor()));
            }
        }

        if (null != viewHolder.thumbnail) {
            // In list mode the thumbnail is bound with a default drawable; in the other mode the
            // image is cleared and the margins are applied instead.
            if (listMode) {
                bindThumbnail(viewHolder, item, R.drawable.ak);
            } else {
                applyIconMargins(viewHolder);
            }
        }

        viewHolder.setSelectionState(item.isSelected());

        bindFavorite(item, viewHolder);

    }

    @Override
    public final void visitMovieItem(final MovieDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, item.getAuthor());
        setContentView(viewHolder, "");
        // The extension-based default icon is handed to loadThumbnail as its fallback, and
        // whatever it returns is set on the holder.
        BitmapDrawable drawable = loadDefaultIcon(viewHolder, item, R.drawable.dQ);
        setImageDrawable(viewHolder, loadThumbnail(item, viewHolder, iconSize, iconSize, drawable));

        viewHolder.setSelectionState(item.isSelected());

        bindFavorite(item, viewHolder);

    }

    @Override
    public final void visitDocumentItem(final DocumentDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setCaption(viewHolder, "");
        // Compact layout moves the size into the subtitle, clears the detail, and puts the
        // creation date in the secondary view; the normal layout uses date, size and an empty
        // secondary view.
        if (compactLayout) {
            if (-1L != item.getSize()) {
                if (null != viewHolder.subtitle) {
                    viewHolder.subtitle.setText(item.getFormattedSize(converter));
                }
            } else {
                setSubText(viewHolder, null);
            }
            setText(viewHolder, "");
            setContentView(viewHolder, item.getFormattedCreationDate(converter));
        } else {
            setSubText(viewHolder, item);
            setFormattedSize(viewHolder, item.getSize(), item);
            setContentView(viewHolder, "");
        }

        bindThumbnail(viewHolder, item, R.drawable.N);
        viewHolder.setSelectionState(item.isSelected());

        bindFavorite(item, viewHolder);

        // Non-favourite rows end with the header visible, showing the section title, and the
        // avatar hidden; favourite rows hide the header and show the avatar.
        if (!item.isfavItemType()) {
            if (null != viewHolder.getHeaderView()) {
                viewHolder.getHeaderView().setVisibility(View.GONE);
            }
            if (null != viewHolder.getHeaderView()) {
                viewHolder.setHeaderText(item.getSectionTile());
                viewHolder.getHeaderView().setVisibility(View.VISIBLE);
            }
            if (null != viewHolder.getAvatar()) {
                viewHolder.getAvatar().setVisibility(View.GONE);
            }
        } else {
            if (null != viewHolder.getHeaderView()) {
                viewHolder.getHeaderView().setVisibility(View.GONE);
            }
            if (null != viewHolder.getAvatar()) {
                viewHolder.getAvatar().setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public final void visitPictureItem(final PictureDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        // The detail shows "size, WxH", for example "size, 1920x1080", or just "1920x1080" when
        // the size is -1; setText writes this even to a GONE detail view.
        if (-1L != item.getSize()) {

            setText(viewHolder, String.format("%s, %dx%d", item.getFormattedSize(converter), item.getWidth(),
                    item.getHeight()));
        } else {
            setText(viewHolder, String.format("%dx%d", item.getWidth(), item.getHeight()));
        }
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        BitmapDrawable drawable = loadDefaultIcon(viewHolder, item, R.drawable.dy);
        setImageDrawable(viewHolder, loadThumbnail(item, viewHolder, iconSize, iconSize, drawable));

        viewHolder.setSelectionState(item.isSelected());

        bindFavorite(item, viewHolder);

    }

    @Override
    public final void visitSongGroupsItem(final SongGroupsDescriptionItem item, final ViewHolder viewHolder,
            final boolean listMode) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        // Group rows clear the date and size slots and show only the element count in the caption.
        setSubText(viewHolder, null);
        setFormattedSize(viewHolder, -1L, null);
        setCaption(viewHolder, String.format(itemCountFormat, item.getNumberOfElements()));
        setContentView(viewHolder, "");
        if (listMode) {
            if (null != viewHolder.thumbnail) {
                Bitmap bitmap = null;
                boolean isSet = false;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A path starting with http: or https: is loaded through the thumbnail pipeline as
                // a synthetic item at albumArtSize; any other non-empty path is decoded as a local
                // file, which yields null if decoding fails.
                String inputPath = item.getAlbumArtPath(apiConfigManager, false);

                if (!TextUtils.isEmpty(inputPath)) {
                    isSet = inputPath.startsWith("http:") || inputPath.startsWith("https:");
                    if (!isSet) {
                        bitmap = BitmapFactory.decodeFile(item.getAlbumArtPath(apiConfigManager, false), options);
                    } else {
                        DescriptionItem descriptionItem = createDescriptionItem(inputPath, inputPath);
                        Drawable drawable = loadThumbnail(descriptionItem, viewHolder, albumArtSize,
                                albumArtSize, null);

                        setImageDrawable(viewHolder, drawable);
                        // isSet is recomputed from the result so that a failed URL load falls
                        // through to the default resource below.
                        isSet = null != drawable;
                    }
                }
                if (!isSet) { // Not using URI or url-load failed or path is
                              // not defined
                    if (null != bitmap) {
                        setImageBitmap(viewHolder, bitmap);
                    } else {
                        setImageResource(viewHolder, R.drawable.cf);
                    }
                }
            }
        } else if (null != viewHolder.thumbnail) {
            // Like the list branch, this branch skips a holder without a thumbnail view.
            applyIconMargins(viewHolder);
        }
        viewHolder.setSelectionState(item.isSelected());

        // The menu is shown only for favourite-type groups, and it is reset on every bind so that
        // recycled rows do not keep it.
        if (item.isFavItemType) {
            viewHolder.setMenuVisible(true);
        } else {
            viewHolder.setMenuVisible(false);
        }
    }

    @Override
    public final void visitVideoCollectionsItem(final VideoCollectionsDescriptionItem item,
            final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        // Collection rows use a fixed resource icon rather than a thumbnail and bind no favourite
        // state.
        setImageResource(viewHolder, R.drawable.R);

        viewHolder.setSelectionState(item.isSelected());

    }

    @Override
    public final void visitPictureAlbumsItem(final PictureAlbumsDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        setImageResource(viewHolder, R.drawable.R);

        viewHolder.setSelectionState(item.isSelected());

    }

    @Override
    public final void visitGalleryAlbumsItem(final GalleryAlbumsDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        setImageResource(viewHolder, R.drawable.R);

        viewHolder.setSelectionState(item.isSelected());

    }

    @Override
    public final void visitFolderItem(final FolderDescriptionItem item, final ViewHolder viewHolder) {
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");

        // Mode 1 writes the title directly with a DEFAULT typeface, skipping setTitle's rule that
        // keeps bold in compact layout; other modes use a different icon and go through setTitle.
        if (1 == item.getMode()) {
            setImageResource(viewHolder, R.drawable.R);
            String title = item.getDisplayedTitle();
            if (null != viewHolder.getPrimaryView()) {
                viewHolder.setPrimaryText(title);
                viewHolder.setPrimaryTypeface(Typeface.DEFAULT);
            }
        } else {
            setImageResource(viewHolder, R.drawable.dL);
            setTitle(viewHolder, item.getDisplayedTitle(), false);
        }

        viewHolder.setSelectionState(item.isSelected());

        bindFavorite(item, viewHolder);
    }

    @Override
    public final void visitNotSupportedItem(final NotSupportedDescriptionItem item, final ViewHolder viewHolder) {
        setTitle(viewHolder, item.getDisplayedTitle(), false);
        setSubText(viewHolder, item);
        setFormattedSize(viewHolder, item.getSize(), item);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");

        // Unsupported items are shown the same way as generic items, with the same default
        // drawable.
        bindThumbnail(viewHolder, item, R.drawable.N);

        viewHolder.setSelectionState(item.isSelected());

    }

    @Override
    public final void visitTimeLineItem(final TimeLineDescriptionItem item, final ViewHolder viewHolder) {
    }

    @Override
    public final void visitRepositoryItem(RepositoryDescriptionItem item, ViewHolder viewHolder) {
        // Every secondary text slot is cleared, and the title is the repository name passed
        // through the inherited localize.
        setSubText(viewHolder, null);
        setCaption(viewHolder, "");
        setContentView(viewHolder, "");
        setText(viewHolder, "");
        int image = R.drawable.R;
        setImageResource(viewHolder, image);
        String title = localize(item.getRepoName());
        setTitle(viewHolder, title, false);
    }
}
