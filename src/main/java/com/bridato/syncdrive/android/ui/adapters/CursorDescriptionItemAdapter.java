/*
 * Shows cursor-paged description items for share and story lists in a RecyclerView. Each row's
 * layout is chosen from the query DTO's type-of-item string rather than from the view type. Rows
 * are bound by handing the loaded item, or a placeholder when its page is not loaded yet, to a
 * share or story visitor. The constructor wires the visitors to the paging activity and decides on
 * thumbnail swapping from the layout manager's type. It then creates the paging mechanism,
 * requests a refresh and, if needed, builds the swapping handler. Paging callbacks are forwarded
 * to an optional loading listener, and recycled rows are cleared of images and tags.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.NullCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.description.visitor.ShareVisitorImpl;
import com.bridato.syncdrive.android.ui.description.visitor.StoryVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.bridato.syncdrive.android.ui.gui.widget.SquareGridLayoutManager;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import java.util.List;

import javax.inject.Provider;

/**
 * Adapter for cursor-backed items; the header rows counted by headerCount come before the data
 * rows, so data positions are offset by that count.
 */
public class CursorDescriptionItemAdapter<T extends AbstractCursorDescriptionItem>
		extends AbstractDescriptionItemAdapter<T, RecyclerView.ViewHolder> implements Constants {
	/**
	 * Receives the bound item when the frame of a story row is clicked; placeholder rows never
	 * reach it.
	 */
	public interface OnStoryClickListener<T extends AbstractDescriptionItem> {
		void onStoryClick(T item);
	}
	/**
	 * Shared pool handed to the nested horizontal list of every share-selection row; may be null,
	 * in which case each nested list keeps its own pool.
	 */
	private final RecyclerView.RecycledViewPool recycledViewPool;

	public interface OnShareClickListener<T extends AbstractDescriptionItem> {
		void onShareClick(T item);
	}

	/**
	 * Null when the constructor got no provider; the impl-specific calls below check for null
	 * before casting.
	 */
	private ShareVisitor shareVisitor;
	private StoryVisitor storyVisitor;
    /**
     * Static sentinel shared by every adapter instance; binding compares against it by identity to
     * tell an unloaded position from a real item.
     */
    private static NullCursorDescriptionItem nullItem = new NullCursorDescriptionItem();
	/**
	 * Optional; notified after every page load and after every load error.
	 */
	private OnLoadingListener loadingListener;
	private OnShareClickListener<T> shareClickListener;
	private OnStoryClickListener<T> storyClickListener;

	private QueryLogicHelper queryLogicHelper;

	/**
	 * Order matters here: the visitors are configured first, then thumbnailSwapping is decided,
	 * and the swapping handler is built only after the paging mechanism exists because it takes
	 * that mechanism as an argument.
	 */
	public CursorDescriptionItemAdapter(Context context, Log log, BaseActivityUtils activityUtils,
			ApiConfigManager apiConfigManager, DeviceProperties deviceProperties,
			CursorListPagingMechanismFactory<T> pagingMechanismFactory,
			Provider<ThumbnailCacheManager> thumbnailCacheManager, Provider<ShareVisitor> shareVisitorProvider,
			Provider<StoryVisitor> storyVisitorProvider, ResourcesHelper resourcesHelper,
			PagingActivity dataViewFragment, RecyclerView recyclerView, ListQueryDto dto,
			QueryLogicHelper queryLogicHelper, boolean strongLink, int headerCount, RecyclerView.RecycledViewPool recycledViewPool) {
		super(context, log, apiConfigManager, activityUtils, resourcesHelper, dataViewFragment,
				thumbnailCacheManager, dto, recyclerView, headerCount);
		// Each visitor comes from its provider once; a null provider leaves the visitor null for
		// the adapter's lifetime.
		shareVisitor = shareVisitorProvider != null ? shareVisitorProvider.get() : null;
		storyVisitor = storyVisitorProvider != null ? storyVisitorProvider.get() : null;
		// The provider must supply a ShareVisitorImpl, otherwise this cast throws
		// ClassCastException; the same holds for StoryVisitorImpl below.
		if (shareVisitor != null) {
			((ShareVisitorImpl) shareVisitor).setPagingActivity(dataViewFragment);
		}
		if (storyVisitor != null) {
			((StoryVisitorImpl) storyVisitor).attachPagingActivity(dataViewFragment);
		}
		// Only share-resources queries carry a share uid, which becomes the share visitor's
		// content token.
		if (dto instanceof ShareResourcesQueryDto && shareVisitor != null) {
			((ShareVisitorImpl) shareVisitor).setContentToken(((ShareResourcesQueryDto) dto).getShareUid());
		}
		// Cached for onCreateViewHolder, where it picks the document layout and the thumbnail
		// size.
		isTablet = this.activityUtils.isTablet();
		this.queryLogicHelper = queryLogicHelper;
		this.recycledViewPool = recycledViewPool;
		// GridLayoutManager extends LinearLayoutManager, so the else-if excludes grids explicitly
		// to match only a plain list; any other grid matches neither branch and keeps the
		// inherited thumbnailSwapping value.
		if (this.recyclerView.getLayoutManager() instanceof SquareGridLayoutManager) {
			thumbnailSwapping = deviceProperties.isThumbnailSwapEnabled();
		} else if (!(this.recyclerView.getLayoutManager() instanceof GridLayoutManager)
				&& this.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			// plain list layout: no thumbnail swapping, fixed item count for the visitors
			thumbnailSwapping = false;
			if (shareVisitor != null) {
				((ShareVisitorImpl) shareVisitor).cancelThumbnail(12);
			}
			if (storyVisitor != null) {
				((StoryVisitorImpl)storyVisitor).trimMemory(12);
			}
		}
		// strongLink is forwarded as given and the last flag is passed as false.
		pagingMechanism = pagingMechanismFactory.createPagingMechanism(dataViewFragment, this, dto, strongLink, false);
		pagingMechanism.invalidateAndRefresh();
		if (thumbnailSwapping) {
			thumbnailSwappingHandler = new RamThumbnailSwappingHandler<>(this.log, thumbnailCacheManager, pagingMechanism,
					false);
			// Initial column setup for the handler; reloadData replaces it with the measured
			// visible count and span count once layout has run.
			thumbnailSwappingHandler.setColumns(12, 1);
		}
	}

	/**
	 * Builds a typed but empty share item, used by onBindViewHolder as a placeholder for rows
	 * whose page is not loaded. For example, "VIDEO_PLAYLIST_SHARE_BY_ME" yields type "file" and
	 * subtype "video". An unmatched string yields an item with neither set. A null argument throws
	 * NullPointerException, as with any switch on a String.
	 */
	public static ShareResourceDescriptionItem createShareDescriptionItem(String typeOfItem) {
		ShareResourceDescriptionItem shareDescriptionItem = new ShareResourceDescriptionItem();
		switch (typeOfItem) {
            case "PICTURE_ALBUMS_SHRE_WITH_ME":
            case "PICTURE_ALBUMS_SHARE_BY_ME":
                shareDescriptionItem.setType("file");
                shareDescriptionItem.setSubType("image");
                break;
            case "VIDEO_SHRE_WITH_ME":
            case "VIDEO_SHARE_BY_ME":
            case "VIDEO_PLAYLIST_SHRE_WITH_ME":
            case "VIDEO_PLAYLIST_SHARE_BY_ME":
                shareDescriptionItem.setType("file");
                shareDescriptionItem.setSubType("video");
                break;
            case "PICTURE_SHRE_WITH_ME":
            case "PICTURE_SHARE_BY_ME":
                shareDescriptionItem.setType("file");
                shareDescriptionItem.setSubType("image");
                break;
            case "DOCUMENT_SHRE_WITH_ME":
            case "DOCUMENT_SHARE_BY_ME":
                shareDescriptionItem.setType("file");
                shareDescriptionItem.setSubType(CsDtoBuilder.DOCUMENT_SUB_TYPE);
                break;
            case "FOLDERS_SHRE_WITH_ME":
            case "FOLDERS_SHARE_BY_ME":
                // Folders get a type but no subtype.
                shareDescriptionItem.setType("folder");
                break;
            case "NOT_SUPPORTED_SHRE_WITH_ME":
            case "NOT_SUPPORTED_SHARE_BY_ME":
                // Unsupported items are plain files with no subtype.
                shareDescriptionItem.setType("file");
                break;
            default:
                break;
        }
		return shareDescriptionItem;
	}

	@Override
	public long getItemId(int position) {
		// Only two ids are ever returned, one for header positions and one shared by every data
		// row. With headerCount 1, position 0 gives R.id.ep and positions 1 and up give R.id.et;
		// when hasHeader is false every position gives R.id.et.
		return hasHeader && position < headerCount ? R.id.ep : R.id.et;
	}

	@Override
	public final void reset() {
		// The base reset runs first, then every cached thumbnail is dropped through the provider.
		super.reset();
		if (thumbnailCacheManagerProvider != null) {
			thumbnailCacheManagerProvider.get().clearAll();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    RecyclerView.ViewHolder rowViewHolder = null;
		if (getItemViewType(viewType) == 0 && viewType < headerCount) {
			rowViewHolder = new ViewHolder(headerView);
		} else {
			String typeOfItem = listQueryDto.getTypeOfItem();
			if (QueryLogicHelper.isShareSelectionType(typeOfItem)) {
				View shareSelectionView = layoutInflater.inflate(R.layout.bU, null);
				ShareViewHolder viewHolder = new ShareViewHolder(shareSelectionView);
				viewHolder.headerView = shareSelectionView.findViewById(R.id.if_);
				viewHolder.iconView = (ImageView) shareSelectionView.findViewById(R.id.ik);
				viewHolder.contentView = shareSelectionView.findViewById(R.id.ij);
				viewHolder.titleView = (TextView) shareSelectionView.findViewById(R.id.il);
				viewHolder.subtitleView = (TextView) shareSelectionView.findViewById(R.id.hQ);
				viewHolder.recyclerView = (RecyclerView) shareSelectionView.findViewById(R.id.ig);
				// Each share-selection row owns a horizontal nested list that starts scrolled to
				// its first item.
				LinearLayoutManager layoutManager = new LinearLayoutManager(context,
						LinearLayoutManager.HORIZONTAL, false);
				layoutManager.scrollToPosition(0);
				viewHolder.recyclerView.setLayoutManager(layoutManager);
                if(recycledViewPool != null) {
                    log.verboseFormat("CursorDescriptionItemAdapter","mRecycledViewPool: %s", recycledViewPool);
                    viewHolder.recyclerView.setRecycledViewPool(recycledViewPool);
                }
				viewHolder.menuView = shareSelectionView.findViewById(R.id.ih);
				viewHolder.badgeView = (ImageView) shareSelectionView.findViewById(R.id.ii);
				viewHolder.statusView = (ImageView) shareSelectionView.findViewById(R.id.ax);
				viewHolder.footerView = shareSelectionView.findViewById(R.id.hY);
				viewHolder.overlayView = shareSelectionView.findViewById(R.id.hS);
				viewHolder.timeView = (TextView) shareSelectionView.findViewById(R.id.hW);
				viewHolder.countView = (TextView) shareSelectionView.findViewById(R.id.hV);

				// The badge is resized to zero width and height, centred horizontally, via
				// setLayoutSize.
				ViewGroup.LayoutParams params = viewHolder.badgeView.getLayoutParams();
				params = BaseActivityUtils.setLayoutSize(params, 0, 0, Gravity.CENTER_HORIZONTAL);
				viewHolder.badgeView.setLayoutParams(params);
				rowViewHolder = viewHolder;

				// For the exact type "SHARE_BY_ME", the title is hidden and headerView is dropped
				// from the holder so it is not used for this row.
				if ("SHARE_BY_ME".equals(listQueryDto.getTypeOfItem())) {
					if (viewHolder.titleView != null) {
						viewHolder.titleView.setVisibility(View.GONE);
					}
					viewHolder.headerView = null;
				}
			} else if (QueryLogicHelper.isPictureVideoShareType(typeOfItem)) {
				// Playlist and album shares use R.layout.Y, other picture and video shares use
				// R.layout.X; both are looked up for the same R.id.dY image.
				boolean isPlaylistAlbumShare = QueryLogicHelper.isPlaylistAlbumShareType(typeOfItem);
                ResourceViewHolder viewHolder;
				if (isPlaylistAlbumShare) {
					View playlistView = layoutInflater.inflate(R.layout.Y, parent, false);
					viewHolder = new ResourceViewHolder(playlistView);
				} else {
					View photoView = layoutInflater.inflate(R.layout.X, parent, false);
					viewHolder = new ResourceViewHolder(photoView);
				}
				// One ImageView serves as thumbnail, check, status, menu and selection view, and
				// caption is cleared so no text is bound on these tiles.
				ImageView iv = (ImageView) viewHolder.itemView.findViewById(R.id.dY);
				viewHolder.thumbnail = iv;
				viewHolder.setCheckIcon(iv);
				viewHolder.setStatusIcon(iv);
				viewHolder.setMenuView(iv);
				viewHolder.caption = null;
				viewHolder.setSelectionView(iv);
				// Only playlist and album rows get primary and secondary views, again the same
				// image; plain tiles set them to null.
				if (isPlaylistAlbumShare) {
					viewHolder.setSecondaryView(iv);
					viewHolder.setPrimaryView(iv);
				} else {
					viewHolder.setSecondaryView(null);
					viewHolder.setPrimaryView(null);
				}
				rowViewHolder = viewHolder;
			} else if (QueryLogicHelper.isSongDocumentFolderShareType(typeOfItem)) {
				ResourceViewHolder viewHolder;
                // documents on phones, folders, groups and contacts use the single-line layout
                boolean is1Line = (("DOCUMENT_SHARE_BY_ME".equals(typeOfItem) ||
                    "DOCUMENT_SHRE_WITH_ME".equals(typeOfItem)) && !isTablet) ||
                    "FOLDERS_SHARE_BY_ME".equals(typeOfItem) ||
                    "FOLDERS_SHRE_WITH_ME".equals(typeOfItem) ||
                    "GROUPS_SHRE_WITH_ME".equals(typeOfItem)  ||
                    "CONTACTS_SHRE_WITH_ME".equals(typeOfItem);
				if (is1Line) {

					View itemView = layoutInflater.inflate(R.layout.ak, null);
					viewHolder = new ResourceViewHolder(itemView);
				} else {
					View itemView = layoutInflater.inflate(R.layout.aR, null);
					viewHolder = new ResourceViewHolder(itemView);
				}
				viewHolder.setPrimaryView(viewHolder.itemView.findViewById(R.id.jI));
				viewHolder.subtitle = (TextView) viewHolder.itemView.findViewById(R.id.cd);
				// Only "DOCUMENT_SHARE_BY_ME" forces the subtitle visible; other types keep the
				// visibility set by their layout.
				if (viewHolder.subtitle != null && "DOCUMENT_SHARE_BY_ME".equals(typeOfItem)) {
					viewHolder.subtitle.setVisibility(View.VISIBLE);
				}
				viewHolder.detail = (TextView) viewHolder.itemView.findViewById(R.id.iq);
				viewHolder.caption = (TextView) viewHolder.itemView.findViewById(R.id.cj);
				viewHolder.setSecondaryView(viewHolder.itemView.findViewById(R.id.eH));
				viewHolder.thumbnail = (ImageView) viewHolder.itemView.findViewById(R.id.dY);
				viewHolder.setMenuView(viewHolder.itemView.findViewById(R.id.dr));
                ViewGroup.MarginLayoutParams thumbnailParams;
				// Tablets use R.dimen.s for both size arguments, phones use R.dimen.t and
				// R.dimen.p; the cast requires setLayoutSize to return MarginLayoutParams.
				if (isTablet) {
					thumbnailParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils
							.setLayoutSize(viewHolder.thumbnail.getLayoutParams(), resourcesHelper.getDimensionPixels(R.dimen.s),
									resourcesHelper.getDimensionPixels(R.dimen.s), Gravity.CENTER_VERTICAL);
				} else {
					thumbnailParams = (ViewGroup.MarginLayoutParams) BaseActivityUtils
							.setLayoutSize(viewHolder.thumbnail.getLayoutParams(), resourcesHelper.getDimensionPixels(R.dimen.t),
									resourcesHelper.getDimensionPixels(R.dimen.p), Gravity.CENTER_VERTICAL);
				}
				// Horizontal margins come from R.dimen.r and R.dimen.q, with no vertical margin.
				thumbnailParams.setMargins(resourcesHelper.getDimensionPixels(R.dimen.r), 0,
						resourcesHelper.getDimensionPixels(R.dimen.q), 0);
				viewHolder.thumbnail.setLayoutParams(thumbnailParams);
				viewHolder.setSelectionView(viewHolder.itemView.findViewById(R.id.hI));

				rowViewHolder = viewHolder;
			} else if ("GALLERY_STORIES".equals(typeOfItem)) {
				View storiesView = layoutInflater.inflate(R.layout.cq, null);
				ImageView iv = (ImageView) storiesView.findViewById(R.id.iY);
				StoryViewHolder viewHolder = new StoryViewHolder(storiesView);
				viewHolder.setIconView(iv);
				rowViewHolder = viewHolder;
			} else if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(typeOfItem)) {
				// Scene rows reuse tile layout X but with a plain ViewHolder, which is why
				// onBindViewHolder skips the CursorViewHolder cast for this type.
				ViewHolder scenesViewHolder = new ViewHolder(layoutInflater.inflate(R.layout.X, parent, false));
				ImageView iv = (ImageView) scenesViewHolder.itemView.findViewById(R.id.dY);
				scenesViewHolder.thumbnail = iv;
				scenesViewHolder.setCheckIcon(iv);
				scenesViewHolder.setStatusIcon(iv);
				scenesViewHolder.setMenuView(iv);
				scenesViewHolder.caption = null;
				scenesViewHolder.setSelectionView(iv);
				// Badge and progress bar are views owned by the host activity, so pagingActivity
				// must be a CursorDataViewFragment attached to a GridActivity or these casts
				// throw.
				scenesViewHolder.setBadge(((GridActivity)((CursorDataViewFragment)pagingActivity).getActivity()).getHeroImageView());
				scenesViewHolder.setProgressBar( ((GridActivity)((CursorDataViewFragment)pagingActivity).getActivity()).getProgressBar());
				rowViewHolder = scenesViewHolder;
			} else {
                throw new IllegalStateException("unsupported item type");
			}
		}
	    return rowViewHolder;
	}

	@Override
	public final boolean isSelectable() {
		return false;
	}

	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        CursorViewHolder holder = null;
		String typeOfItem = listQueryDto.getTypeOfItem();
		// Scene holders are not cast to CursorViewHolder, so holder stays null for them and the
		// scale, tag and selection step is skipped.
		if(!typeOfItem.equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
			holder = (CursorViewHolder) viewHolder;
		}
		if (holder != null) {
			holder.setScale(scrollOffset);
			holder.setTag(typeOfItem);
			holder.setSelected(isAtScrollBoundary(pos, getPageSize()));
		}
		// Adapter positions include the headers; with headerCount 1, position 5 reads paging index
		// 4.
		final AbstractCursorDescriptionItem item = pagingMechanism.getItem(pos - headerCount);
		AbstractCursorDescriptionItem clickedItem;
		// A null item means its page is not loaded yet, so the sentinel is bound and sessionAllSet
		// is cleared.
		if (item == null) {
            clickedItem = nullItem;
			sessionAllSet = false;
		} else {
            clickedItem = item;
		}
		boolean isShareSelection = QueryLogicHelper.isShareSelectionType(typeOfItem);
		boolean isShareByMe = QueryLogicHelper.isShareByMeType(typeOfItem);
		boolean isShareWithMe = QueryLogicHelper.isShareWithMeType(typeOfItem);
		// Placeholders for share rows: selection lists bind a bare ShareDescriptionItem, while
		// by-me and with-me lists bind a typed item from createShareDescriptionItem so the visitor
		// can still pick the right look.
		if (isShareSelection || isShareByMe || isShareWithMe) {
			if (clickedItem == nullItem) {
				// item not loaded yet: bind a placeholder of the matching share type
				if (isShareSelection) {
					new ShareDescriptionItem().acceptVisitor(shareVisitor, holder);
				} else {
					createShareDescriptionItem(typeOfItem).acceptVisitor(shareVisitor, holder);
				}
			} else {
				clickedItem.acceptVisitor(shareVisitor, holder);
			}
		} else if (typeOfItem.equals("GALLERY_STORIES")) {
			clickedItem.acceptVisitor(storyVisitor, holder);
		} else if (typeOfItem.equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
			clickedItem.acceptVisitor(storyVisitor, (ViewHolder)viewHolder);
		}
		// A new listener is set on each bind, replacing the one from the holder's previous item;
		// it ignores taps while the row shows the sentinel.
		if (holder instanceof ShareViewHolder) {
			View.OnClickListener shareClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shareClickListener != null && clickedItem != nullItem) {
						shareClickListener.onShareClick((T) clickedItem);
					}
				}
			};
			((ShareViewHolder) holder).contentView.setOnClickListener(shareClick);
			((ShareViewHolder) holder).menuView.setOnClickListener(shareClick);
		}
		if (holder instanceof StoryViewHolder) {
			if("GALLERY_STORIES".equals(typeOfItem)) {
				// Gallery story rows get a fixed height from R.dimen.E whenever the root layout is
				// present.
				if (((StoryViewHolder) viewHolder).rootLayout != null && recyclerView != null) {
					ViewGroup.LayoutParams params = ((StoryViewHolder) viewHolder).rootLayout.getLayoutParams();
					params.height = (int) context.getResources().getDimension(R.dimen.E);
					((StoryViewHolder) viewHolder).rootLayout.setLayoutParams(params);
				}
			}
			((StoryViewHolder) holder).frameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (storyClickListener != null && clickedItem != nullItem) {
						storyClickListener.onStoryClick((T) clickedItem);
					}
				}
			});
		}
	}

	@Override
	public final void onPageLoaded(boolean isRefresh, int pageStartIndex, final DescriptionContainer<T> items,
								   boolean lastPage) {
		// The base class handles the page first; the listener is told only afterwards.
		super.onPageLoaded(isRefresh, pageStartIndex, items, lastPage);
		if (loadingListener != null) {
			loadingListener.onRefresh();
		}
	}

	@Override
	public final void onLoadError(final Exception e, boolean isRefresh) {
		// The listener is notified on errors too, so it is called once per load whether it
		// succeeded or failed.
		if (loadingListener != null) {
			loadingListener.onRefresh();
		}
		// Only a ModelException with code "err_need_clear_thumbnails" redraws the list, and the
		// notify call is posted through the host activity's runOnUiThread so it runs on the main
		// thread.
		if (e instanceof ModelException && "err_need_clear_thumbnails".equals(((ModelException) e).getCode())) {
            if (dataViewFragment != null) {
				dataViewFragment.getHostActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						log.verboseFormat("CursorDescriptionItemAdapter","dataSetNotProvided, notify");
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	public final void setLoadingListener(OnLoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	/**
	 * Without a share visitor the listener is silently dropped.
	 */
	public final void setResourceClickListener(ShareVisitor.OnResourceClickListener listener) {
		if (shareVisitor != null) {
			shareVisitor.setOnResourceClickListener(listener);
		}
	}

	public final void setShareClickListener(OnShareClickListener<T> listener) {
		shareClickListener = listener;
	}

	@Override
	public final void reloadData() {
		// Page size becomes the number of cells that fit on screen; for example, 4 visible rows
		// times 3 spans gives 12.
		SquareGridLayoutManager layoutManager = (SquareGridLayoutManager) recyclerView.getLayoutManager();
        final int visibleItemsOnScreen = layoutManager.getVisibleRowCount() * layoutManager.getSpanCount();
		// Before layout the visible row count can be zero, in which case page size and columns are
		// left unchanged.
		if (visibleItemsOnScreen > 0) {
			log.verboseFormat("CursorDescriptionItemAdapter","visibleItemsOnScreen: %d", visibleItemsOnScreen);
			pageSize = visibleItemsOnScreen;
			// Thumbnail columns and cancellation are adjusted only when swapping is active.
			if (thumbnailSwappingHandler != null) {
				thumbnailSwappingHandler.setColumns(visibleItemsOnScreen, layoutManager.getSpanCount());
				if (shareVisitor != null) {
					((ShareVisitorImpl) shareVisitor).cancelThumbnail(visibleItemsOnScreen);
				}
			}
		} else {
			log.verboseFormat("CursorDescriptionItemAdapter","visibleItemsOnScreen is zero, ignore");
		}
	}

	@Override
	public final List<String> getItemIds() {
		return null;
	}

	@Override
	public final String[] getPageTokens(int pageStartIdx) {
		// Page tokens come straight from the paging mechanism for the page starting at that index.
		return pagingMechanism.getPageLinks(pageStartIdx);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		if (holder instanceof ShareViewHolder) {
			if (((ShareViewHolder) holder).badgeView != null) {
				((ShareViewHolder) holder).badgeView.setTag(null);
				((ShareViewHolder) holder).badgeView.setImageDrawable(null);
			}
			if (((ShareViewHolder) holder).iconView != null) {
				((ShareViewHolder) holder).iconView.setTag(null);
				((ShareViewHolder) holder).iconView.setImageResource(R.drawable.o);
			}
			((ShareViewHolder) holder).scale = 0;
		} else if (holder instanceof ViewHolder) {
			((ViewHolder) holder).setPrimaryText(null);
			((ViewHolder) holder).setSecondaryText(null);
			if (((ViewHolder) holder).thumbnail != null) {
				((ViewHolder) holder).thumbnail.setTag(null);
				((ViewHolder) holder).thumbnail.setImageDrawable(null);
			}
			((ViewHolder) holder).scale = 0;
			((ViewHolder) holder).selected = false;
		}
	}

    /**
     * Called after every page load and every load error, with no arguments.
     */
    public interface OnLoadingListener {
        void onRefresh();
    }
}
