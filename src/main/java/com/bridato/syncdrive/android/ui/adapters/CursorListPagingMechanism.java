/*
 * Pages a cursor-based list by choosing one endpoint from the query's item type, building a query
 * DTO for each page with cursors or since-tokens taken from containers already loaded, and handing
 * results back to a paging adapter through one GUI callback. The constructor picks the endpoint
 * through cancelPendingQueries and builds the callback. executeQuery sends the DTO made by
 * createQuery to that endpoint, and the callback's onResult passes the returned container to
 * updateSelectedFlags before telling the adapter on the UI thread. Shared state is the inherited
 * container list, key stack, page size and the selectable flag, which is sent as the
 * moving-towards-top direction, plus firstLoad and nextLinks here. refreshPageFor drops cached
 * containers from the requested item onward, and onContainerUpdated evicts one container once the
 * key stack grows past maxContainers.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.api.LoadingType;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.stories.StoryDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.ShareResourceDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.StoryDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.StoryHeroItemsEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.StoryQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.Serializable;
import java.util.Date;

import javax.inject.Provider;

/**
 * Generic over the item type so that the containers, adapter and endpoints all share one item
 * type; the endpoint casts below rely on that match.
 */
public class CursorListPagingMechanism<T extends AbstractCursorDescriptionItem> extends AbstractListPagingMechanism<T> {

    /**
     * Set by updateSelectedFlags: true after an empty container, or after a page with a non-null
     * result list shorter than mPageSize. isEndReached returns it.
     */
    protected boolean endOfList;

    /**
     * onContainerUpdated starts evicting once the key stack holds more than this many entries.
     */
    protected int maxContainers = 10;

    /**
     * Stays true until isPageCached handles the first query for item 1, and invalidateAndRefresh
     * sets it again. While it is true, resolveSinceToken ignores loaded containers and starts from
     * a fresh since value.
     */
    private volatile boolean firstLoad = true;

    /**
     * Next link of each loaded page, keyed by startItem / mPageSize (page size 20 and start 41
     * give key 2). updateSelectedFlags writes it, refreshPageFor removes from it and getPageLinks
     * reads it.
     */
    private SparseArray<Serializable> nextLinks = new SparseArray<Serializable>();

    /**
     * Gives the page size for the query in the constructor.
     */
    private final PageCountHelper pageCountHelper;

	private final QueryLogicHelper queryLogicHelper;

    /**
     * Each provider is only asked for an instance in cancelPendingQueries, and only the one that
     * matches the query type.
     */
    private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;

    private final Provider<ShareResourceDataEndPointImpl> shareResourceEndPointProvider;

    private final Provider<SavedStoryEndPoint> savedStoryEndPointProvider;

    private final Provider<StoryHeroItemsEndPointImpl> storyHeroEndPointProvider;

    private final Provider<StoryDataEndPointImpl> storyDataEndPointProvider;

    /**
     * One callback serves every query from this object; onPause and onResume cancel it.
     */
    private final AbstractListGuiCallback<DescriptionContainer<T>> guiCallback;

    /**
     * When true, the loading dialog is also dismissed on errors and on non-null or offline
     * results.
     */
    final boolean retainCache;

	/**
	 * The order of assignments matters: mQuery must be set before pageCountFor and
	 * cancelPendingQueries read it, and an unsupported item type makes cancelPendingQueries throw,
	 * so construction fails.
	 */
	@SuppressWarnings("unchecked")
	protected CursorListPagingMechanism(

            Log log,
            Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
            Provider<ShareResourceDataEndPointImpl> shareResourceEndPointProvider,
            Provider<StoryDataEndPointImpl> storyDataEndPointProvider,
            Provider<StoryHeroItemsEndPointImpl> storyHeroEndPointProvider,
            Provider<SavedStoryEndPoint> savedStoryEndPointProvider,
			ToastFactory toastFactory,
			WarningFactory warningFactory,
			BaseActivityUtils activityUtils,
			ActivityRuntimeState runtimeState,
			OfflineModeManager offlineModeManager,
			DialogFactory dialogFactory,
			PagingActivity pagingActivity,
			PagingAdapter<T> Adapter,
			ListQueryDto query,
            boolean retainCache,
            PageCountHelper pageCountHelper,
			QueryLogicHelper queryLogicHelper, boolean shouldShowEmptyMessage) {
		super(log, offlineModeManager, toastFactory, warningFactory, activityUtils, runtimeState, dialogFactory, retainCache, shouldShowEmptyMessage);
		this.mAdapter = Adapter;
        this.pageCountHelper = pageCountHelper;
        this.mQuery = query;
        this.shareDataEndPointProvider = shareDataEndPointProvider;
		this.queryLogicHelper = queryLogicHelper;
        this.shareResourceEndPointProvider = shareResourceEndPointProvider;
        this.storyDataEndPointProvider = storyDataEndPointProvider;
        this.storyHeroEndPointProvider = storyHeroEndPointProvider;
        this.savedStoryEndPointProvider = savedStoryEndPointProvider;
        setPagingActivity(pagingActivity);
        // The page size comes from the query, so it must follow the mQuery assignment; every key
        // and index computed later divides by it.
        mPageSize = this.pageCountHelper.pageCountFor(this.mQuery);
        // Fills primaryEndPoint from the item type; executeQuery later casts it with the same
        // chain of type checks.
        cancelPendingQueries();
        this.retainCache = retainCache;
        // Results and failures of every endpoint call come back through this anonymous callback,
        // which can reach this object's adapter, dialog and paging activity.
        guiCallback = new AbstractListGuiCallback<DescriptionContainer<T>>(log) {

            protected Runnable refreshRunnable = new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						mAdapter.onDataChanged();
                    }
                }
			};

            @Override
            public final void onResult(DescriptionContainer<T> v) {
				DescriptionContainer<T> dc = v;
				// The monitor stops before the activity check, so timing ends even when the result
				// is then dropped.
				listMonitor.stop();
				log.verboseFormat("CursorListPagingMechanism", "onSuccess consumeOnSuccessCallback");
                Activity activity = getActivity();
                // With no activity the result is dropped and the adapter is not told.
                if (activity == null) {
                    return;
                }
                // The adapter and paging activity are only touched on the UI thread.
                activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onResume can null these fields before the posted runnable runs; in that
						// case the result is ignored.
						if ((mAdapter == null) || (getPagingActivity() == null)) {
							return;
						}
						ensureActivity();
						getPagingActivity().refresh();
						// With retainCache, the dialog closes for any non-null result, or for a
						// null one while offline.
						if (retainCache && (dc != null || offlineModeManager.isAppInOfflineMode())) {
							dialogFactory.dismissDialog(
									getActivity(),
									mDialog);
						}
						// A null container is reported to the adapter as a load error, and the
						// cache is not touched.
						if (dc == null) {
							dialogFactory.dismissDialog(
									getActivity(),
									mDialog);
							mAdapter.onLoadError(null, true);
							log.verboseFormat("CursorListPagingMechanism", "response is null, return");
						} else if (dc.getTotalCount() <= 0
								&& activityUtils.shouldShowEmptyMessage()) {
							// An empty result, when the empty message is wanted, shows a toast and
							// never reaches updateSelectedFlags, so cached containers stay as they
							// were.
							mAdapter.onLoadError(null, false);
							showToast(getString(R.string.fb));
						} else {
							// Caches the container and updates totals before the adapter is told,
							// so the adapter sees the new page count.
							updateSelectedFlags(dc);

							if (dc.getTotalCount() > 0) {
								mAdapter.onPageLoaded(false, 0, dc, false);

							} else {
								// Empty search results get the same toast as the empty-message
								// case.
								if (query instanceof SearchQueryDto) {
									mAdapter.onLoadError(null, false);
									showToast(getString(R.string.fb));
                                } else if (1 >= dc.getStartItem()) {
                                    // An empty result whose start item is 1 or lower is passed on
                                    // as a ModelException with code err_need_clear_thumbnails.
                                    mAdapter.onLoadError(new ModelException("err_need_clear_thumbnails"), dc.isFinalContainer());
                                } else {
                                    mAdapter.onLoadError(null, dc.isFinalContainer());
                                }
							}
						}
					}
				});

            }

            @Override
            public final void onError(Exception ex) {
				log.verboseFormat("CursorListPagingMechanism", "onError(%s)", new Object[] { ex });
                // The quiet flag and cancellation state are read first, before the adapter, paging
                // activity and superclass are notified.
                boolean quietQuery = query.isQuietQuery();
                boolean cancelled = isCancelled();
				listMonitor.stop();
				if (mAdapter != null) {
					mAdapter.onLoadError(ex, false);
				}
				// Unlike onResult, this runs on the calling thread and does not post to the UI
				// thread.
				if (CursorListPagingMechanism.this.mPagingActivity != null) {
					CursorListPagingMechanism.this.mPagingActivity.refresh();
				}
				if (retainCache) {
					dialogFactory.dismissDialog(
							getActivity(),
							mDialog);
				}
				if (ex != null) {
					String msg = ex.getMessage();
					if (!TextUtils.isEmpty(msg)) {
						log.verboseFormat("CursorListPagingMechanism", "onError(), msg: %s", msg);
					}
				}
				// The superclass handler runs after local cleanup and before the decision about
				// showing an error.
				super.onError(ex);

				// No error is shown for the err_cannot_login code, for a share-not-found error or
				// for a cancelled query. Quiet queries only log it.
				boolean errorCannotLogin = false;
				if (ex instanceof ModelException) {
					ModelException e = (ModelException) ex;
					errorCannotLogin = "err_cannot_login".equals(e
							.getCode());
                }
                // isShareNotFound is only checked when the error is not a cannot-login error.
                boolean shareNotFound = errorCannotLogin ? false : isShareNotFound(ex);
				if (!errorCannotLogin && !shareNotFound && !cancelled) {
                    if (!quietQuery) {
						showError(ex);
					} else {
						log.verboseFormat("CursorListPagingMechanism", "onError, entered offline mode, silent it");
					}
				}
			}

		};
        // The callback gets the application context only if an activity is present at construction
        // time.
        if (getActivity() != null) {
            guiCallback.setContext(getActivity().getApplicationContext());
        }

	}

    /**
     * Setting firstLoad again makes the next query for item 1 use MARK_ALL_DIRTY and start its
     * since-token fresh. refreshPageFor(1) then removes the container holding item 1 and every
     * container after it.
     */
    @Override
	public final void invalidateAndRefresh() {
        firstLoad = true;
        mCurrentContainer = null;
        refreshPageFor(1);
    }

    /**
     * Type checks run in a fixed order: share-selection types come before share-by-me and
     * share-with-me types, then three exact story type strings. Anything else throws
     * RuntimeException.
     */
    @Override
	@SuppressWarnings("unchecked")
	protected final void cancelPendingQueries() {
		if (QueryLogicHelper.isShareSelectionType(mQuery.getTypeOfItem())) {
			primaryEndPoint = (EndPoint<T>) (EndPoint<?>) shareDataEndPointProvider.get();
        } else if (isShareResourceType()) {
            primaryEndPoint = (EndPoint<T>) (EndPoint<?>) shareResourceEndPointProvider.get();
		} else if (mQuery.getTypeOfItem().equals("GALLERY_STORIES")) {
            primaryEndPoint = (EndPoint<T>) (EndPoint<?>) storyDataEndPointProvider.get();
        } else if (mQuery.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
            primaryEndPoint = (EndPoint<T>) (EndPoint<?>) storyHeroEndPointProvider.get();
        } else if (mQuery.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")) {
            primaryEndPoint = savedStoryEndPointProvider.get();
		} else {
			throw new RuntimeException("type not supported: " + mQuery.getTypeOfItem());
		}
	}

	/**
	 * Follows the same order of type checks as cancelPendingQueries, so each cast matches the
	 * endpoint chosen there. It tests mQuery's type, not the type of the DTO passed in, and sends
	 * nothing if no branch matches.
	 */
	@Override
	protected final void executeQuery(ListQueryDto listQueryDto) {
        log.verboseFormat("CursorListPagingMechanism",
                "callDataFillMethod query.getTypeOfItem(): %s", listQueryDto.getTypeOfItem());
		if (QueryLogicHelper.isShareSelectionType(mQuery.getTypeOfItem())) {
			((ShareDataEndPoint) primaryEndPoint).getDescriptions(listQueryDto, guiCallback);
        } else if (isShareResourceType()) {
            ((ShareResourceDataEndPoint) primaryEndPoint).getDescriptions(listQueryDto, guiCallback);
		} else if (mQuery.getTypeOfItem().equals("GALLERY_STORIES")) {
			((StoryDataEndPoint) primaryEndPoint).getDescriptions(listQueryDto, guiCallback);
        } else if (mQuery.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
            ((StoryHeroItemsEndPoint) primaryEndPoint).getDescriptions(listQueryDto, guiCallback);
        } else if (mQuery.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")) {
            ((SavedStoryEndPoint) primaryEndPoint).getDescriptions(listQueryDto, guiCallback);
		}
	}

    /**
     * True for share-by-me or share-with-me types. Both go to the share-resource endpoint and to
     * the cursor branch of createQuery.
     */
    private boolean isShareResourceType() {
        return QueryLogicHelper.isShareByMeType(mQuery.getTypeOfItem()) || QueryLogicHelper.isShareWithMeType(mQuery.getTypeOfItem());
    }

    /**
     * Cancels the callback, clears selection, key stack and current container, and dismisses the
     * dialog, then nulls the paging activity, adapter and dialog. After this, any result already
     * posted returns early at the adapter null check.
     */
    @Override
    public final void onResume() {
		clearSelection();
		guiCallback.cancel();
		mKeyStack.clear();
		if (mCurrentContainer != null) {
			mCurrentContainer = null;
		}
		mDialogFactory.dismissDialog(getActivity(), mDialog);
		mPagingActivity = null;
		mAdapter = null;
		mDialog = null;
	}

	@Override
    public final void onPause() {
        // The callback is cancelled, but the adapter and paging activity are kept.
        guiCallback.cancel();
		mDialogFactory.dismissDialog(getActivity(), mDialog);
	}

    /**
     * Called only for containers that reach the last branch of onResult. Non-empty containers are
     * cached and their next link is recorded. Empty ones mark the end, and clear the whole cache
     * only when they start at item 1 or lower.
     */
    protected final boolean updateSelectedFlags(DescriptionContainer<T> dc) {
        boolean isOffline = false;

        if (dc.getTotalCount() > 0) {
            addContainer(dc);

			// Integer division: page size 20 and start item 21 give key 1.
			int key = dc.getStartItem() / mPageSize;
			nextLinks.put(key, dc.getNextLink());
			// Read after addContainer, from the last container in the list.
			int oldTotal = -1;
            if (!mDescriptionContainers.isEmpty()) {
                oldTotal = mDescriptionContainers.get(mDescriptionContainers.size() - 1).getTotalCount();
            }
            if (oldTotal > 0) {
				// Shrink detection: with old total 100, new total 80, page size 20 and dc starting
				// at 41 with 15 items, every container starting after 41 is removed and the total
				// becomes 80.
				if (dc.getTotalCount() < oldTotal && dc.getResultList() != null
						&& dc.getResultList().size() < mPageSize) {
					log.verboseFormat("CursorListPagingMechanism", "items modified, invalidate older ones");
					// The index steps back after each removal so that the element shifted into
					// slot i is checked too.
					for (int i = 0; i < mDescriptionContainers.size(); i++) {
						if (mDescriptionContainers.get(i).getStartItem() > dc.getStartItem()) {
							mDescriptionContainers.remove(i);
							i--;
						}
					}
					setTotalItems(dc.getTotalCount());
				} else {
                    // Otherwise the total is taken from the last container in the list.
                    setTotalItems(mDescriptionContainers.get(mDescriptionContainers.size() - 1).getTotalCount());
				}
			}
            // A null result list leaves endOfList false even when the container is non-empty.
            endOfList = dc.getResultList() != null && dc.getResultList().size() < mPageSize;
			log.verboseFormat("CursorListPagingMechanism", "containers: %s", new ObjectArray(mDescriptionContainers));
        } else {
            endOfList = true;
            // Empty at start 1 or lower means the whole list is empty, so the total is zeroed and
            // all containers dropped. A later start only marks the end and keeps the cache.
            if (1 >= dc.getStartItem()) {
                log.verboseFormat("CursorListPagingMechanism", "empty share content.");
				setTotalItems(0);

				mDescriptionContainers.clear();
			} else {
                log.verboseFormat("CursorListPagingMechanism", "reach the end, start: %d, containers: %s", dc
                        .getStartItem(), new ObjectArray(mDescriptionContainers));
            }
        }
        return isOffline;
    }

    /**
     * Returns null when a cursor or since-token resolves to BAD_TOKEN, or when the type has no
     * branch (this includes TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES). Share and story branches
     * build a fresh DTO copied from mQuery. The scenes branch returns mQuery itself.
     */
    @Override
    protected final ListQueryDto createQuery(int firstVisibleItem, int visibleItemCount, String footerCursor, String headerCursor) {
        ListQueryDto lq = null;
		log.verboseFormat("CursorListPagingMechanism",
                "prepareQuery(firstVisibleItem = %d, visibleItemCount = %d)", firstVisibleItem,
                visibleItemCount);
		if (QueryLogicHelper.isShareSelectionType(mQuery.getTypeOfItem())) {
			ShareQueryDto shareQueryDto = new ShareQueryDto(mQuery);
			shareQueryDto.setStartItem(firstVisibleItem);
            // The end item is start plus count: start 21 with 20 visible items gives 41. It is
            // matched against container starts and ends in the cursor lookups.
            int endItem = firstVisibleItem + visibleItemCount;
            ShareDefinitionParameters sDp = new ShareDefinitionParameters();
            // Direction is only set for these three exact type strings; any other share-selection
            // type leaves it unset.
            if ("SHRE_WITH_ME".equals(mQuery.getTypeOfItem())) {
                sDp.setDirection("inbound");
            } else if ("SHARE_BY_ME".equals(mQuery.getTypeOfItem())) {
                sDp.setDirection("outbound");
            } else if ("SHARE_UNVIEWED".equals(mQuery.getTypeOfItem())) {
                sDp.setDirection("unviewed");
            }
            sDp.setMovingTowardsTop(selectable);
            sDp.setCount(visibleItemCount);
            // resolveSinceToken changes this Date in place, so it must be created before that call
            // and used after it.
            Date since = new Date();
            String prevUid = resolveSinceToken(since, firstVisibleItem, endItem);
            // A mismatched container gives BAD_TOKEN, and no query is built.
            if ("BAD_TOKEN".equals(prevUid)) {
                return lq;
            } else {
                sDp.setPrevUid(prevUid);
            }
            sDp.setSince(since);
            // Moving toward the top uses the current time as the upper bound; otherwise it uses
            // epoch 0.
            Date until = selectable ? new Date(System.currentTimeMillis()) : new Date(0);
            sDp.setUntil(until);
            sDp.setFilterUid(mQuery.getFilterUid());
            // isPageCached can clear firstLoad. It runs after resolveSinceToken, so the first
            // query for item 1 still sees firstLoad as true when its token is resolved.
            sDp.setLoadingType(isPageCached(firstVisibleItem));
            shareQueryDto.setShareDefinitionParameters(sDp);
            shareQueryDto.setEndItem(endItem);
            lq = shareQueryDto;
        } else {
            boolean isShareWithMe = QueryLogicHelper.isShareWithMeType(mQuery.getTypeOfItem());
            if (isShareWithMe || QueryLogicHelper.isShareByMeType(mQuery.getTypeOfItem())) {
                // The cast requires mQuery to be a ShareResourcesQueryDto for share-by-me and
                // share-with-me types.
                ShareResourcesQueryDto shareResourcesQueryDto = new ShareResourcesQueryDto((ShareResourcesQueryDto) mQuery);
                shareResourcesQueryDto.setStartItem(firstVisibleItem);
                // Owner is true for share-by-me and false for share-with-me.
                shareResourcesQueryDto.setOwner(!isShareWithMe);
                shareResourcesQueryDto.setEndItem(firstVisibleItem + visibleItemCount);
                String cursor = null;
                int endItem = shareResourcesQueryDto.getEndItem();
                // Moving up: a header cursor is used first. Otherwise the current container's
                // previous link is used when the request ends exactly at its start, for example
                // start 21 and count 20 against a container starting at 41.
                if (selectable) {
                    if (!TextUtils.isEmpty(headerCursor)) {
                        cursor = headerCursor;
                    } else if (!this.mDescriptionContainers.isEmpty()) {
                        DescriptionContainer<T> dc = getCurrentContainer();
                        if (endItem == dc.getStartItem()) {
                            log.verboseFormat("CursorListPagingMechanism", "getNextCursor, mMovingTowardsTop: %b, dc: %s, ", selectable, dc);
                            cursor = (String) dc.getPrevLink();
                        } else {
                            log.e("CursorListPagingMechanism", "noise, getNextCursor, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s", firstVisibleItem, endItem, selectable, dc);
                            cursor = "BAD_TOKEN";
                        }
                    }
                } else {
                    // Moving down: a footer cursor is used first. Otherwise the last container's
                    // next link is used when that container ends exactly where this request
                    // begins.
                    if (!TextUtils.isEmpty(footerCursor)) {
                        cursor = footerCursor;
                    } else if (!this.mDescriptionContainers.isEmpty()) {
                        DescriptionContainer<T> dc = this.mDescriptionContainers.get(this.mDescriptionContainers.size() - 1);
                        if (dc.getEndItem() == firstVisibleItem) {
                            log.verboseFormat("CursorListPagingMechanism", "getNextCursor, mMovingTowardsTop: %b, dc: %s, ", selectable, dc);
                            cursor = (String) dc.getNextLink();
                        } else {
                            log.e("CursorListPagingMechanism", "noise, getNextCursor, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s", firstVisibleItem, endItem, selectable, dc);
                            cursor = "BAD_TOKEN";
                        }
                    }
                }

                // With no given cursor and no containers, the cursor stays null and the query goes
                // out without one.
                if ("BAD_TOKEN".equals(cursor)) {
                    return lq;
                } else {
                    shareResourcesQueryDto.setCursor(cursor);
                }
                lq = shareResourcesQueryDto;
            } else if (mQuery.getTypeOfItem().equals("GALLERY_STORIES")) {
                StoryQueryDto storyQueryDto = new StoryQueryDto(mQuery);
                storyQueryDto.setStartItem(firstVisibleItem);
                int endItem = firstVisibleItem + visibleItemCount;
                StoryDefinitionParameters sDp = new StoryDefinitionParameters();
                sDp.setMovingTowardsTop(selectable);
                sDp.setCount(visibleItemCount);

                String prevUid = resolveSinceToken(new Date(), firstVisibleItem, endItem);
                if ("BAD_TOKEN".equals(prevUid)) {
                    return lq;
                } else {
                    sDp.setPrevUid(prevUid);
                }

                sDp.setFilterUid(mQuery.getFilterUid());
                sDp.setLoadingType(isPageCached(firstVisibleItem));
                storyQueryDto.setStoryDefinitionParameters(sDp);
                storyQueryDto.setEndItem(endItem);
                lq = storyQueryDto;
            } else if (mQuery.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
                // Changes the shared mQuery's start to 1 without copying it, so every page request
                // for this type asks for the same start.
                mQuery.setStartItem(1);
                lq = mQuery;
            } else {
                log.verboseFormat("CursorListPagingMechanism", "unsupported type: %s", mQuery.getTypeOfItem());
            }
        }
        return lq;
    }

    /**
     * Returns MARK_ALL_DIRTY only for the first query at item 1 after construction or
     * invalidateAndRefresh, and clears firstLoad as it does. Later calls give CACHE_ONLY when
     * moving up and RELOAD_CURRENT_PAGE_IF_REQUIRED otherwise.
     */
    private LoadingType isPageCached(int start) {
        LoadingType loadingType;
        if (1 == start && firstLoad) {
            firstLoad = false;
            loadingType = LoadingType.MARK_ALL_DIRTY;
        } else {
            loadingType = selectable ? LoadingType.CACHE_ONLY : LoadingType.RELOAD_CURRENT_PAGE_IF_REQUIRED;
        }
        return loadingType;
    }

    /**
     * Sets since in place and returns the previous content token, null for a fresh start, or
     * BAD_TOKEN when the request does not touch the expected container. A fresh start sets since
     * to epoch 0 when moving up and to the current time when moving down.
     */
    private String resolveSinceToken(Date since, int firstVisibleItem, int endItem) {
        String prevUid = null;
        if (selectable) {
            if (!this.mDescriptionContainers.isEmpty() && !firstLoad) {
                DescriptionContainer<T> dc = getCurrentContainer();
                if (endItem == dc.getStartItem()) {
                    log.verboseFormat("CursorListPagingMechanism", "getSince, mMovingTowardsTop: %b, dc: %s, ", selectable, dc);
                    // The first item of the current container is the anchor when moving up; get(0)
                    // requires that its result list holds at least one item.
                    if (dc.getResultList().get(0).getLastModifiedDate() != null) {
                        since.setTime(dc.getResultList().get(0).getLastModifiedDate().getTime());
                    } else {
                        log.warn("CursorListPagingMechanism", "last modified date is null!");
                    }
                    prevUid = dc.getResultList().get(0).getContentToken();
                } else {
                    log.e("CursorListPagingMechanism", "noise, getSince, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s", firstVisibleItem, endItem, selectable, dc);
                    prevUid = "BAD_TOKEN";
                }

            } else {
                since.setTime(0);
                prevUid = null;
            }
        } else {
            if (!this.mDescriptionContainers.isEmpty() && !firstLoad) {
                DescriptionContainer<T> dc = this.mDescriptionContainers.get(this.mDescriptionContainers.size() - 1);
                if (dc.getEndItem() == firstVisibleItem) {
                    log.verboseFormat("CursorListPagingMechanism", "getSince, mMovingTowardsTop: %b, dc: %s, ", selectable, dc);
                    // Moving down anchors on the last real item of the last container. If it has
                    // no real items, the token stays null and since keeps the caller's value.
                    if (dc.getRealItemsCount() > 0) {
                        AbstractCursorDescriptionItem lastItem = dc.getResultList().get(dc.getRealItemsCount() - 1);
                        if(lastItem.getLastModifiedDate() != null) {
                            since.setTime(lastItem.getLastModifiedDate().getTime());
                        } else {
                            log.warn("CursorListPagingMechanism", "last modified date is null!");
                        }
                        log.verboseFormat("CursorListPagingMechanism", "uid: %s", lastItem.getContentToken());
                        prevUid = lastItem.getContentToken();
                    } else {
                        log.verboseFormat("CursorListPagingMechanism", "container is empty!");
                    }
                } else {
                    log.e("CursorListPagingMechanism", "noise, getSince, firstVisibleItem: %d, endItem: %d, mMovingTowardsTop: %b, dc: %s", firstVisibleItem, endItem, selectable, dc);
                    prevUid = "BAD_TOKEN";
                }
            } else {
                since.setTime(System.currentTimeMillis());
                prevUid = null;
            }
        }
        return prevUid;
    }

    /**
     * Cancelling the dialog has no extra effect here.
     */
    @Override
    protected final void onDialogCancelled() {
    }

    @Override
    public final AbstractListGuiCallback<DescriptionContainer<T>> getGuiCallback() {
        return guiCallback;
    }

    // The second container when a gap follows the first page, otherwise the first one.
    private DescriptionContainer<T> getCurrentContainer() {
        // Page size 20 with containers starting at 1 and 41 gives the second container, because 41
        // is not 21. Starts of 1 and 21 give the first. A one-container list always gives the
        // first.
        return 1 < mDescriptionContainers.size() && mDescriptionContainers.get(1).getStartItem() != (mPageSize + 1) ? mDescriptionContainers.get(1) : mDescriptionContainers.get(0);
    }

    /**
     * Keeps the container at index 0 and evicts one other. It drops the last container when the
     * new container starts at or below the midpoint between the second and last starts, and the
     * second container otherwise. Needs at least two containers, for get(1).
     */
    @Override
    protected final void onContainerUpdated(DescriptionContainer<T> container) {
        if (mKeyStack.size() > maxContainers) {
            int lastIndex = this.mDescriptionContainers.size() - 1;
            if (1 != this.mDescriptionContainers.get(0).getStartItem()) {
                log.e("CursorListPagingMechanism", "error, the first page is gone");
            }
            // gap is detected
            if (this.mDescriptionContainers.get(1).getStartItem() != (mPageSize + 1)) {
                log.verboseFormat("CursorListPagingMechanism", "gap detected");
            }
            int startIndex = this.mDescriptionContainers.get(1).getStartItem();
            int endIndex = this.mDescriptionContainers.get(lastIndex).getStartItem();
            // Starts 21 and 221 give a midpoint of 121, so a new container starting at 201 evicts
            // the one starting at 21.
            int ave = (startIndex + endIndex) / 2;
            DescriptionContainer<T> containerToRemove = null;
            if (container.getStartItem() <= ave) {
                containerToRemove = this.mDescriptionContainers.get(lastIndex);
            } else {
                containerToRemove = this.mDescriptionContainers.get(1);
            }

			log.verboseFormat("CursorListPagingMechanism", "containerToRemove: %s", containerToRemove);
            if (containerToRemove != null) {
                removeContainer(containerToRemove);
            }
        }
    }

    /**
     * Always false here; how far loading goes is tracked through endOfList and isEndReached.
     */
    @Override
	public final boolean hasMorePages() {
		return false;
	}

	/**
	 * Returns {nextLink, prevLink}, or null when both are empty. The next link is looked up by
	 * pageStart / mPageSize - 1, for example 40 / 20 - 1 = 1, and the previous link comes from the
	 * container holding start.
	 */
	@Override
    public final String[] getPageLinks(int start) {
        String[] links = null;
        int pageStart = getPageStart(start);
		int pageIndex = pageStart / mPageSize - 1;
		String nextLink = (String) nextLinks.get(pageIndex);
		DescriptionContainer<T> dc = findContainer(start);
        String prevLink = null;
        if (dc != null) {
            prevLink = (String) dc.getPrevLink();
        }
        if (!TextUtils.isEmpty(nextLink) || !TextUtils.isEmpty(prevLink)) {
            links = new String[]{nextLink, prevLink};
        }
        return links;
    }

    /**
     * Does nothing here; requests are sent through executeQuery.
     */
    @Override
    protected final void executeQueryAt(ListQueryDto dto, int start) {
    }

    /**
     * Always true when not moving up. When moving up, true only for starts within the known total.
     */
    @Override
    protected final boolean needsRefresh(int start) {
        return start <= mTotalItems || !selectable;
    }

    /**
     * Under the object's lock, scans containers in order. From the first one whose range holds
     * start, it removes that container and every one after it, with their next links. The index
     * steps back after each removal so no container is skipped.
     */
    @Override
    public final int refreshPageFor(int start) {
        synchronized (this) {
            boolean containerRemoved = false;
            for (int i = 0; i < mDescriptionContainers.size(); i++) {
                if (!containerRemoved) {
                    containerRemoved = isInContainerRange(start, mDescriptionContainers.get(i));
                }
                if (containerRemoved) {
                    DescriptionContainer<T> dc = mDescriptionContainers.get(i);
                    removeContainer(dc);
                    i--;
                    int key = dc.getStartItem() / mPageSize;
                    nextLinks.remove(key);
                }
            }
        }
        // Clears the upward direction before the superclass refresh, so the next query is built
        // moving down.
        selectable = false;
        return super.refreshPageFor(start);
    }

    /**
     * Reports the flag kept by updateSelectedFlags.
     */
    @Override
    public final boolean isEndReached() {
        return endOfList;
    }
}
