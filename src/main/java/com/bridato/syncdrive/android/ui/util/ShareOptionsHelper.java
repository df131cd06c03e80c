/*
 * Coordinates sharing of selected library items. Items go into a SelectionHandler; song-group and
 * timeline collections are first expanded by a paging task. Media or gallery selections may show a
 * location warning before the share. The public share link is requested in the background, then
 * either copied to the clipboard or offered through a chooser of send targets. As a @Singleton, it
 * keeps the state of the current flow in fields (activity, progressDialog, listQuery, pending and
 * mode flags), and later callbacks such as onFinished and the warning buttons read them back. It
 * also wraps selection add, remove and metadata calls in background tasks, runs share-removal
 * requests that report to a fragment or a finishing activity, and sends share counts to analytics.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.customViews.FontButtonView;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionState;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToSelectionTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractLauncherActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PhotoPrintShopActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.views.ShareErrorDisplayer;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ShareOptionsHelper implements Constants,
		AddCollectionToSelectionTask.OnFinishedListener {
	private final LooperUtils looperUtils;
	private final Log log;

	private final ShareManager shareManager;
	final SelectionHandler selectionHandler;
	final DialogFactory dialogFactory;
	private final ToastFactory toastFactory;
	private final AddCollectionToSelectionState addCollectionState;
	private final DynamicListsPagingMechanismFactory pagingMechanismFactory;
	private final QueryLogicHelper queryLogicHelper;
	final Analytics analytics;
	private final PreferencesEndPoint preferencesEndPoint;
	private final RemoteFileManager remoteFileManager;
	private final ClipboardManager clipboardManager;
	private ApiConfigManager apiConfigManager;

	@Inject
	protected AlertDialogBuilderFactory alertDialogBuilderFactory;
	/**
	 * Written and read only through setSharedType and getSharedType; nothing else in this class
	 * uses it.
	 */
	private String sharedType;

	private List<Object> selectedObjects;
	/**
	 * Created lazily by getPendingItems or replaced by setPendingItems. clearItems empties it in
	 * place, so a list handed out earlier is emptied as well.
	 */
	private List<Object> pendingItems;

	/**
	 * Tracks one share request at a time; fetchSelectionAndShare and shareAndRemove cancel the
	 * stored one before starting another.
	 */
	private ShareRequestTask shareRequestTask;
	/**
	 * Holds the newest selection operation; cancelSelectionTask cancels it before a new one is
	 * stored.
	 */
	private SelectionHandlerTask<?> selectionTask;

	/**
	 * Collection-expansion task of the current shareItems call; a new expansion stops the previous
	 * one's paging before replacing it.
	 */
	private AddCollectionToSelectionTask addCollectionTask;
	/**
	 * Query of the current flow, read back by onFinished, showWarningDialog and getListQuery. It
	 * is written by the collection path of shareItems, by shareOrWarn when the warning is shown,
	 * and by addPhotoPrintIntent.
	 */
	private ListQueryDto listQuery;
	/**
	 * Holds the warning last built by showLocationWarning, so dismissWarningDialog,
	 * showWarningDialog and isWarningShowing act on that one.
	 */
	protected AlertDialog locationWarningDialog;
	/**
	 * Set by shareOrWarn when the location warning appears. The warning's Cancel handler and the
	 * dismissal notifications read this field, not the warning's own parameter.
	 */
	Activity activity;
	/**
	 * Single progress dialog shared by all flows. showProgressDialog dismisses the old one before
	 * storing a new one, and the result handlers dismiss whatever this field holds at that moment.
	 */
	Dialog progressDialog;
	/**
	 * Together with pendingCopyLink and listQuery, these are the arguments of the share waiting
	 * behind the warning; showWarningDialog replays them.
	 */
	private boolean pendingStories;
	private boolean pendingCopyLink;

	/**
	 * Mode flags recorded by shareItems. onFinished reads them to choose between the direct share
	 * request and ShareActivity.
	 */
	private boolean galleryStoriesMode;

	/**
	 * True when the last shareItems selection held a picture, picture album, movie, video
	 * collection or timeline item. shareOrWarn then considers the location warning even when the
	 * query is not a gallery query.
	 */
	private boolean containsMedia;

	private boolean galleryMode;

	/**
	 * Called by the generated adapter; alertDialogBuilderFactory is set by field injection after
	 * this returns.
	 */
	@Inject
	public ShareOptionsHelper(Log log, LooperUtils looperUtils,
			SelectionHandler selectionHandler, ShareManager shareManager,
			DialogFactory dialogFactory, ToastFactory toastFactory,
			DynamicListsPagingMechanismFactory pagingMechanismFactory,
			AddCollectionToSelectionState addCollectionState,
			QueryLogicHelper queryLogicHelper,
			PreferencesEndPoint preferencesEndPoint,
			Analytics analytics,
			@Named("sync") RemoteFileManager remoteFileManager,
			ClipboardManager clipboardManager,
			ApiConfigManager apiConfigManager) {
		this.log = log;
		this.looperUtils = looperUtils;
		this.selectionHandler = selectionHandler;
		this.shareManager = shareManager;
		this.dialogFactory = dialogFactory;
		this.toastFactory = toastFactory;
		this.pagingMechanismFactory = pagingMechanismFactory;
		this.addCollectionState = addCollectionState;
		this.queryLogicHelper = queryLogicHelper;
		this.preferencesEndPoint = preferencesEndPoint;
		this.analytics = analytics;
		this.remoteFileManager = remoteFileManager;
		this.clipboardManager = clipboardManager;
		this.apiConfigManager = apiConfigManager;
	}

	/**
	 * Shares one item with both gallery flags off. Whether the item is added directly or expanded
	 * first, the flow ends by opening ShareActivity.
	 */
	public final void shareItem(Activity activity, DescriptionItem item, ListQueryDto listQueryDto) {
		shareItemWithFlags(activity, item, listQueryDto, false, false);
	}

	/**
	 * Wraps the single item in a one-element list and passes both flags through unchanged.
	 */
	public final void shareItemWithFlags(Activity activity, DescriptionItem item, ListQueryDto listQueryDto, boolean galleryStoresMode, boolean galleryMode) {
	    clearItems();
        List<DescriptionItem> selection = new ArrayList<>();
        selection.add(item);
        shareItems(activity, selection, listQueryDto, galleryStoresMode, galleryMode);
	}

	/**
	 * Main entry. It resets the selection and pending items, records the mode flags, then fills
	 * selectionHandler. Song-group and timeline selections are expanded asynchronously and the
	 * flow continues in onFinished or onError. Other selections are added directly and the share
	 * continues at once. listQueryDto must be non-null whenever the flow reaches getTypeOfItem.
	 */
	public final void shareItems(Activity activity, List<DescriptionItem> selection,
			final ListQueryDto listQueryDto, boolean galleryStoresMode, boolean galleryMode) {
	    // Calls selectionHandler.closeDatabase before any item is added, the same first step
	    // startShareActivityWithItem and clearSelection take.
	    selectionHandler.closeDatabase();
        clearItems();
        this.galleryStoriesMode = galleryStoresMode;
        this.galleryMode = galleryMode;
        // The scan stops at the first media item. For example, [Song, Picture, Document] sets the
        // flag on the second element. A null or empty selection leaves it false.
        boolean containsMediaTmp = false;
        if( selection != null && !selection.isEmpty() ) {
            for(DescriptionItem item:selection){
                if( item instanceof PictureDescriptionItem ||  item instanceof PictureAlbumsDescriptionItem ||
                        item instanceof  MovieDescriptionItem || item instanceof VideoCollectionsDescriptionItem || item instanceof TimeLineDescriptionItem){
                    containsMediaTmp = true;
                    break;
                }
            }
        }
        this.containsMedia = containsMediaTmp;
		// A null selection skips both expansion and addItems, yet the share below still runs on
		// whatever selectionHandler already holds.
		if (selection != null) {
			boolean isSongGroupsSelection = AddCollectionToSelectionTask
					.isSongGroupsSelection(selection);
			boolean isTimeLineSelection = AddCollectionToSelectionTask
					.isTimeLineSelection(selection);

			// Collections must be expanded into their member items before sharing.
			// AddCollectionToSelectionTask pages through them and calls back through onFinished or
			// onError.
			if (isSongGroupsSelection || isTimeLineSelection) {
				// The title is built now because the paging host returns it from getPagingTitle,
				// and onFinished forwards it to ShareActivity.
				final String title = buildShareTitle(activity, selection,
						listQueryDto.getTypeOfItem());

				final Activity finalActivity = activity;
				// Minimal host for the paging task. It exposes the activity, the title and, for a
				// RootActivity, its extras; its search and query hooks do nothing (no search, no
				// text, null query).
				final PagingActivity pagingActivity = new PagingActivity() {

					@Override
					public String getPagingTitle() {
						return title;
					}

					public void finishActivity() {
						finalActivity.finish();
					}

					@Override
					public Activity getActivity() {
						return finalActivity;
					}

					@Override
					public void refresh() {

					}

					public void setSearchActive(boolean searchIsActive) {

					}

					public boolean isSearchActive() {
						return false;
					}

					@Override
					public QueryDto getQueryDto(String typeOfItem) {
						return null;
					}

					public String getSearchText() {
						return null;
					}

					@Override
					public Bundle getExtras() {
						// Only a RootActivity provides extras here; any other activity yields
						// null.
						return finalActivity instanceof RootActivity ? ((RootActivity)finalActivity).getExtras() : null;
					}

				};

				// Stops the earlier expansion before the field is replaced, so only the newest
				// task is referenced.
				if (addCollectionTask != null) {
					addCollectionTask.stopPaging();
					addCollectionTask = null;
				}

				// This dialog stays up until onFinished or onError. In gallery mode it stays
				// until the share result, the empty-selection toast or the warning's Cancel.
				showProgressDialog(activity);

				addCollectionTask = new AddCollectionToSelectionTask(log,
						looperUtils, selectionHandler, pagingMechanismFactory,
						queryLogicHelper, pagingActivity, selection,
						addCollectionState, this, isSongGroupsSelection,
						isTimeLineSelection, listQueryDto);
				// Saved for onFinished, which hands it to shareSelection in the gallery modes.
				listQuery = listQueryDto;
				// Returns at once; the share resumes in onFinished or onError when paging ends.
				addCollectionTask.startPaging();
				return;
			} else {
				// Plain items are added on the calling thread, so the share below sees them
				// immediately.
				selectionHandler.addItems(selection);
			}
		}
		// Gallery flows go through the request path, possibly behind the location warning.
		// galleryStoresMode is passed as copyLink, so a stories share copies the link to the
		// clipboard instead of opening a chooser.
		if (galleryMode || galleryStoresMode) {
			String queryType = listQueryDto.getTypeOfItem();
			// For example, typeOfItem "GALLERY_STORIES" makes isStory true, which changes which
			// analytics counts startShareRequest sends; "GALLERY" gives false.
			boolean isStory = "GALLERY_STORIES".equals(queryType) || "TYPE_STORY_WITH_SPECIFIC_SCENES".equals(queryType);
			shareOrWarn(activity, galleryStoresMode, isStory, listQueryDto);
		} else {
            // buildShareTitle may return null, and then the "name" extra carries null.
            startShareActivity(activity, buildShareTitle(activity, selection, listQueryDto.getTypeOfItem()));
        }
	}

	/**
	 * Picks a type label and formats it into the shared title template. "ALL" as query type takes
	 * precedence; otherwise only selection.get(0) decides, so a mixed [Song, Picture] selection
	 * gets the song label. Returns null for a null or empty selection, an item class not listed,
	 * or a timeline of another type.
	 */
	private static String buildShareTitle(Context context,
			List<DescriptionItem> selection, String queryType) {
		if (selection != null && !selection.isEmpty()) {
			String type = null;
			String shareItemTitle = context.getString(R.string.cR);
			if ("ALL".equals(queryType)) {
				type = context.getString(R.string.cU);
				return String.format(shareItemTitle, type);
			}
			DescriptionItem item = selection.get(0);
            if (item instanceof PictureDescriptionItem) {
                type = context.getString(R.string.cY);
                return String.format(shareItemTitle, type);
            } else if (item instanceof PictureAlbumsDescriptionItem) {
                type = context.getString(R.string.cY);
                return  String.format(shareItemTitle, type);
            } else if (item instanceof MovieDescriptionItem) {
                type = context.getString(R.string.cZ);
                return  String.format(shareItemTitle, type);
            } else if (item instanceof VideoCollectionsDescriptionItem) {
                type = context.getString(R.string.cZ);
                return  String.format(shareItemTitle, type);
			} else if (item instanceof SongDescriptionItem) {
				type = context.getString(R.string.cX);
				return String.format(shareItemTitle, type);
			} else if (item instanceof SongGroupsDescriptionItem) {
				SongGroupsDescriptionItem songGroup = (SongGroupsDescriptionItem) item;
				if ("PLAYLISTS".equals(songGroup.getTypeOfItem())) {
					type = context.getString(R.string.cX);
				} else {
					type = context.getString(R.string.cX);
				}
				return String.format(shareItemTitle, type);
			} else if (item instanceof DocumentDescriptionItem) {
				type = context.getString(R.string.cT);
				return String.format(shareItemTitle, type);
			} else if (item instanceof FolderDescriptionItem) {
				type = context.getString(R.string.cV);
				return String.format(shareItemTitle, type);
			} else if (item instanceof ContactsDescriptionItem) {
				type = context.getString(R.string.cS);
				return String.format(shareItemTitle, type);
			} else if (item instanceof GroupsDescriptionItem) {
				type = context.getString(R.string.cW);
				return String.format(shareItemTitle, type);
			} else if (item instanceof TimeLineDescriptionItem) {
                String subType = null;
                TimeLineDescriptionItem timelineItem = (TimeLineDescriptionItem) item;
                // PHOTOS and GALLERY timelines get the same label as PictureDescriptionItem,
                // VIDEOS the same as MovieDescriptionItem; any other timeline type falls through
                // to null.
                if (TimeLineDescriptionItem.TimelineType.PHOTOS == timelineItem.getType() || TimeLineDescriptionItem.TimelineType.GALLERY == timelineItem.getType() ) {
                    subType = context.getString(R.string.cY);
                    return String.format(shareItemTitle, subType);
                } else if (TimeLineDescriptionItem.TimelineType.VIDEOS == timelineItem.getType()){
                    subType = context.getString(R.string.cZ);
                    return String.format(shareItemTitle, subType);
                }
            }
			return null;
		}
		return null;
	}

	/**
	 * Classifies one album entry with a remote query per path; startShareRequest calls it only
	 * from its background report thread. For example, "repo:/a/b.jpg" splits at index 4 into
	 * repository "repo" and relative path "/a/b.jpg" (substring from splitter + 1 keeps the
	 * leading slash).
	 */
	final boolean isPhotoFromRepoPath(String itemRepoPath) {
		int splitter = itemRepoPath.indexOf(":/");
		// A path with no ":/", or with it at index 0 (empty repository), returns false and is
		// counted as a video.
		if (splitter > 0) {
			String repository = itemRepoPath.substring(0, splitter);
			String relativePath = itemRepoPath.substring(splitter + 1);
			ItemRepositoryQuery irq = new ItemRepositoryQuery();
			irq.setRepository(repository);
			FileDetailQueryParameters qp = new FileDetailQueryParameters();
			List<Path> branches = qp.getListOfBranches();
			branches.add(new Path(relativePath));
			try {
				FileNode fd = remoteFileManager.queryFileNode(irq, qp);
				if (fd != null) {
					// The value from getOwner is tested as a MIME type. Empty counts as a photo,
					// as does any "image/" prefix; "video/mp4" returns false.
					String fileType = fd.getOwner();
					return TextUtils.isEmpty(fileType) || fileType.startsWith("image/");
				}
			} catch (ModelException e) {
				log.verboseWithThrowable("ShareOptionsHelper", "isPhotoFromRepoPath(): unable to get file details", e);
			}
		}
		return false;
	}

	/**
	 * Sends one "Share Send Content" event, skipping a zero count unless force is set. For
	 * example, ("Songs", 0, false) sends nothing, while ("Album:Videos", 0, true) sends "0". The
	 * map keys end with a space, and analytics receives them exactly so.
	 */
	private void reportSharedContent(String type, int count, boolean force) {
	    if (count != 0 || force) {
            HashMap<String, String> contentTypeMap = new HashMap<>();
            contentTypeMap.put("Content Type ", type);
            contentTypeMap.put("Items Shared ", Integer.toString(count));
            analytics.trackEventWithParams("Share Send Content", contentTypeMap);
        }
    }

    /**
     * Shares the current selection as a non-story; copyLink chooses clipboard over chooser. The
     * media check inside uses containsMedia left by the last shareItems call.
     */
    public final void shareSelection(final Activity activity,
			final boolean copyLink, final ListQueryDto listQueryDto) {
        shareOrWarn(activity, copyLink, false, listQueryDto);
	}

    /**
     * Three outcomes. With neither a gallery query nor media, the share starts at once. With the
     * suppression preference set, it also starts at once. Otherwise the warning is shown, and its
     * arguments are stored so showWarningDialog can rebuild it.
     */
    private void shareOrWarn(Activity activity, boolean copyLink, boolean isStory, ListQueryDto listQueryDto) {
        // Read before branching, though only the second and third branches depend on it.
        boolean suppressDialog = preferencesEndPoint.getBoolean("dont_warn_share_location");
        if (!isGalleryQuery(listQueryDto) && !containsMedia) {
            fetchSelectionAndShare(activity, copyLink, isStory, listQueryDto);
        } else if (suppressDialog) {
            fetchSelectionAndShare(activity, copyLink, isStory, listQueryDto);
        } else {
            showLocationWarning(activity, copyLink, isStory, listQueryDto);
            this.activity = activity;
            this.pendingCopyLink = copyLink;
            this.pendingStories = isStory;
            this.listQuery = listQueryDto;
        }
    }

    /**
     * Cancels any stored share request, then checks in the background whether the selection is
     * empty; only a non-empty selection reaches startShareRequest.
     */
    public final void fetchSelectionAndShare(Activity activity, boolean copyLink, boolean isStory, ListQueryDto listQueryDto){
        if (shareRequestTask != null) {
            shareRequestTask.cancel(true);
            shareRequestTask = null;
        }

        GetSelectionItemsTask getItemsTask = new GetSelectionItemsTask(activity, copyLink, isStory, listQueryDto, log, looperUtils);
        getItemsTask.execute();
    }

	/**
	 * doInBackground returns a Boolean that is true when the selection is null or empty.
	 * onPostExecute casts it back and then either closes the progress dialog and shows a long
	 * toast, or starts the share request with the stored arguments.
	 */
	protected class GetSelectionItemsTask extends AsyncTask {

		boolean copyLink;
		boolean stories;
		ListQueryDto query;
		Activity activity;

		protected Object doInBackground(Object[] params) {
			List<DescriptionItem> selectedItems = selectionHandler.getItems();
			return selectedItems == null || selectedItems.isEmpty();
		}

		protected void onPostExecute(Object result) {
			if ((Boolean) result) {
				// Closes the dialog left up by the collection path when there is nothing to share.
				dialogFactory.dismissDialog(activity, progressDialog);
				toastFactory.makeTextFromResource(R.string.fa, Toast.LENGTH_LONG).show();
			} else {
			    startShareRequest(activity, copyLink, stories, query);
			}
		}

		GetSelectionItemsTask(Activity activity, boolean copyLnk, boolean str, ListQueryDto qry,
							  Log internalLogger,
							  LooperUtils looperUtils) {
			super(internalLogger, looperUtils);
			this.activity = activity;
			this.copyLink = copyLnk;
			this.stories = str;
			this.query = qry;
		}

	}

	/**
	 * Starts two independent jobs. A plain thread counts the selection by class and sends
	 * analytics, while a ShareRequestTask, given selectionHandler, creates the public share from
	 * params built with a null list.
	 */
	public final void startShareRequest(final Activity activity, final boolean copyLink, final boolean isStory, final ListQueryDto listQueryDto) {
        // The callbacks capture this call's activity, copyLink and query, but progressDialog is
        // read from the shared field when they run.
        final ShareResultHandler resultHandler = new ShareResultHandler() {
            @Override
            public void onShareRequestStarted() {
                showProgressDialog(activity);
            }

            @Override
            public void onShareRequestSuccess(ShareRequestResult result) {
                handleShareResult(activity, copyLink, listQueryDto, result);
            }

            @Override
            public void onShareRequestError(ModelException error) {
                handleShareError(activity, error);
            }
        };
        Runnable runnable = new Runnable() {
            public void run() {
                // Each item is counted once, under the first class it matches in this order; any
                // other class counts as a file. For example, [Picture, Picture, Song] gives photos
                // 2 and songs 1, and the zero categories send nothing.
                int nbPictures = 0;
                int nbVideos = 0;
                int nbAudios = 0;
                int nbDocs = 0;
                int nbFiles = 0;
                int nbAlbums = 0;
                List<DescriptionItem> listItems = selectionHandler.getItems();
                for (DescriptionItem item : listItems) {
                    if (item instanceof PictureDescriptionItem) {
                        nbPictures++;
                    } else if (item instanceof MovieDescriptionItem) {
                        nbVideos++;
                    } else if (item instanceof SongDescriptionItem) {
                        nbAudios++;
                    } else if (item instanceof DocumentDescriptionItem) {
                        nbDocs++;
                    } else if (item instanceof GalleryAlbumsDescriptionItem) {
                        nbAlbums++;
                    } else {
                        nbFiles++;
                    }
                }
                // Story shares skip the plain photo and video events; the same counts are sent
                // below under the "Stories:" labels, forced even when zero.
                if (!isStory) {
                    reportSharedContent("Photos", nbPictures, false);
                    reportSharedContent("Videos", nbVideos, false);
                }
                reportSharedContent("Songs", nbAudios, false);
                reportSharedContent("Documents", nbDocs, false);
                reportSharedContent("Files", nbFiles, false);
                reportSharedContent("Albums", nbAlbums, false);
                // Each album costs one isPhotoFromRepoPath lookup per repository path, all on this
                // report thread. Per-album events are forced, so an album with 3 photos and no
                // videos sends "3" and "0".
                if (nbAlbums != 0) {
                    for (DescriptionItem item : listItems) {
                        if (item instanceof GalleryAlbumsDescriptionItem) {
                            GalleryAlbumsDescriptionItem albumItem = (GalleryAlbumsDescriptionItem) item;
                            List<String> itemRepoPaths = albumItem.getReposPath();
                            int nbAlbumPhotos = 0;
                            int nbAlbumVideos = 0;
                            for (String itemRepoPath : itemRepoPaths) {
                                if (isPhotoFromRepoPath(itemRepoPath)) {
                                    nbAlbumPhotos++;
                                } else {
                                    nbAlbumVideos++;
                                }
                            }
                            reportSharedContent("Album:Photos", nbAlbumPhotos, true);
                            reportSharedContent("Album:Videos", nbAlbumVideos, true);
                        }
                    }
                }
                if (isStory) {
                    // One extra "Stories" event with count "1" per share, whatever the number of
                    // items.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("Content Type ", "Stories");
                    map.put("Items Shared ", "1");
                    analytics.trackEventWithParams("Share Send Content", map);
                    reportSharedContent("Stories:Photos", nbPictures, true);
                    reportSharedContent("Stories:Videos", nbVideos, true);
                }
                analytics.trackTiming("Share Created", 1L);
            }
        };
        // The thread is independent of the request: cancelling shareRequestTask does not stop it,
        // and it sends its events whatever the share outcome.
        final Thread reportThread = new Thread(runnable);
        reportThread.start();

        // Replaces the field without cancelling; when reached through fetchSelectionAndShare, the
        // earlier request has already been cancelled.
        shareRequestTask = new ShareRequestTask(log, looperUtils, selectionHandler, shareManager, resultHandler);
        shareRequestTask.execute(ShareRequestParams.createPublicShare((List) null, true ));
    }

    /**
     * Acts only on a CREATE_PUBLIC_SHARE result with a non-null activity.
     */
    protected final void handleShareResult(final Activity activity, final boolean copyLink, final ListQueryDto listQueryDto, final ShareRequestResult result) {
		if (ShareRequestParams.RequestType.CREATE_PUBLIC_SHARE == result.getRequestType() && activity != null) {

			ArrayMap<String, String> eventAttributes = new ArrayMap<>();
			eventAttributes.put("Status", "Successful");
			analytics.trackEventWithParams("Share Send", eventAttributes);

			// Expects the share to carry at least one link; the first link's href becomes the
			// public URL.
			String publicUrl = result.share.getLinks().get(0).getHref();

			if (copyLink) {
				// The URL gets a trailing space, and the same string serves as both clip label and
				// clip text.
				String publicUrlWithEndingSpace = publicUrl + " ";
				ClipData clip = ClipData.newPlainText(publicUrlWithEndingSpace,
						publicUrlWithEndingSpace);
				clipboardManager.setPrimaryClip(clip);
				toastFactory.makeTextFromResource(R.string.og, Toast.LENGTH_LONG).show();
			} else {
				// The first intent in targets becomes the chooser's main intent, and the rest
				// become EXTRA_INITIAL_INTENTS. remove(0) needs at least one outside app to handle
				// a text/plain ACTION_SEND.
				List<Intent> targets = new ArrayList<Intent>();
				final String p = activity.getPackageName();
				addShareTargets(publicUrl, activity, targets, p);
                addPhotoPrintIntent(activity, listQueryDto, targets, p);
				// For example, targets [mail, print, chat] gives a chooser for mail with print and
				// chat as extra entries, because the print intent was inserted at index 1.
				Intent startIntent = targets.remove(0);
				Intent intent = Intent.createChooser(startIntent,
						activity.getString(R.string.oP));
				intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targets.toArray(new Parcelable[targets.size()]));
				activity.startActivity(intent);
			}
			// The dialog is closed after the chooser or toast, in both branches.
			dialogFactory.dismissDialog(activity, progressDialog);
		}
	}

	/**
	 * Records the "Failed" event before the activity check, so it is tracked even when no activity
	 * can show the error.
	 */
	protected final void handleShareError(final Activity activity,
			final ModelException error) {

		dialogFactory.dismissDialog(activity, progressDialog);

		ArrayMap<String, String> eventAttributes = new ArrayMap<>();
		eventAttributes.put("Status", "Failed");
		analytics.trackEventWithParams("Share Send", eventAttributes);

		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				public void run() {
					dialogFactory.dismissDialog(activity, progressDialog);
					showShareError(activity, error);

				}
			});
		}
	}

	/**
	 * Adds one explicit ACTION_SEND text/plain intent per resolved activity outside this app's
	 * package. Each copy carries the URL in EXTRA_TEXT and names its package and component, so the
	 * chooser lists every target separately.
	 */
	private static void addShareTargets(String publicUrl, Activity activity,
			List<Intent> targets, final String p) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, publicUrl);
		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);
		for (ResolveInfo ri : list) {
			// Comparing against the package name in p keeps this app's own share handlers out of
			// the list.
			if (!ri.activityInfo.packageName.equals(p)) {
				final Intent target = new Intent(sendIntent);
				target.setPackage(ri.activityInfo.packageName);
				target.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				targets.add(target);
			}
		}
	}

    private void addPhotoPrintIntent(Activity activity, ListQueryDto listQueryDto, List<Intent> targets,final String p) {
        if (apiConfigManager.isFujiPrintServiceEnabled()) {
            Intent printShopIntent = new Intent(Intent.ACTION_SEND);
            printShopIntent.setData(Uri.parse("http://internal.share.example"));
            final PackageManager pm = activity.getPackageManager();
            final List<ResolveInfo> list = pm.queryIntentActivities(printShopIntent, 0);
            for (ResolveInfo ri : list) {
                if (ri.activityInfo.name.equals(PhotoPrintShopActivity.class.getName()) && isGalleryQuery(listQueryDto)) {
                    // Overwrites listQuery with this share's query.
                    this.listQuery = listQueryDto;
                    final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    intent.setPackage(ri.activityInfo.packageName);
                    intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    LabeledIntent labeledIntent = new LabeledIntent(intent, p, R.string.kY, R.drawable.cC);
                    // Position 1 puts the entry first among the chooser's extra intents; targets
                    // must already hold an intent, or add(1, ...) throws
                    // IndexOutOfBoundsException.
                    targets.add(1, labeledIntent);
                }
            }
        }
    }

    /**
     * A null query counts as non-gallery. getTypeOfItem must not return null, because switching on
     * a null String throws NullPointerException. For example, "PICTURE" and "GALLERY_FLASHBACKS"
     * are gallery types, while "ALL" is not.
     */
    private static boolean isGalleryQuery(ListQueryDto listQueryDto){
        boolean isGallery = false;
        if (listQueryDto != null) {
            switch (listQueryDto.getTypeOfItem()) {
                case "MONTH_TIMELINE_GALLERY":
                case "GALLERY":
                case "PICTURE":
                case "MOVIE":
                case "GALLERY_ALBUMS":
                case "GALLERY_STORIES":
                case "GALLERY_WITH_SPECIFIC_TIMELINE":
                case "GALLERY_FAVORITES":
                case "GALLERY_WITH_SPECIFIC_ALBUM":
                case "TYPE_STORY_WITH_SPECIFIC_SCENES":
                case "GALLERY_FLASHBACKS":
                    isGallery = true;
                    break;
            }
        }
        return isGallery;
    }

	/**
	 * Maps query types to analytics labels, and returns any unlisted type unchanged. For example,
	 * "MOVIE" counts as a gallery type in isGalleryQuery but has no case here, so it comes back as
	 * "MOVIE". A null argument throws NullPointerException.
	 */
	public static String toAnalyticsType(String contentType){
		switch(contentType){
			case "GALLERY":
			case "PICTURE":
				contentType = "Photo Video All";
				break;
            case "MONTH_TIMELINE_GALLERY":
            case "MONTH_TIMELINE_IMAGES":
            case "MONTH_TIMELINE_VIDEOS":
				contentType = "Photo Video TimeLine";
				break;
			case "GALLERY_ALBUMS":
				contentType = "Photo Video Album";
				break;
			case "GALLERY_WITH_SPECIFIC_ALBUM":
				contentType = "Photo Video Album Detail";
				break;
			case "GALLERY_STORIES":
				contentType = "Photo Video Stories";
				break;
			case "GALLERY_FAVORITES":
				contentType = "Photo Video Favorite";
				break;
            case "TYPE_STORY_WITH_SPECIFIC_SCENES":
                contentType = "Smart Albums Scenes";
                break;
            case "GALLERY_WITH_SPECIFIC_TIMELINE":
                contentType = "Photo Video Timeline Month";
                break;
            case "GALLERY_FLASHBACKS":
                contentType = "Flashbacks";
                break;
		}
		return contentType;
	}

	/**
	 * Builds the intent against the activity's base context; the title travels as the "name"
	 * extra.
	 */
	private static void startShareActivity(Activity activity, String name) {
		Intent intent = new Intent(activity.getBaseContext(),
				ShareActivity.class);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}

	/**
	 * Opens ShareActivity for an existing share, with its uid and the item bean as extras, after
	 * the same closeDatabase and clearItems steps as shareItems. FLAG_ACTIVITY_NEW_TASK lets a
	 * context that is not an activity start it.
	 */
	public final <T extends AbstractCursorDescriptionItem> void startShareActivityWithItem(Context context, String shareUid, T bean) {
		selectionHandler.closeDatabase();
        clearItems();
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("share_uid", shareUid);
		intent.putExtra("share_item_dto", bean);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Only closes the selection database; pendingItems and the mode flags stay as they are.
	 */
	public final void clearSelection() {
		selectionHandler.closeDatabase();
	}

	private void cancelSelectionTask() {
		if (selectionTask != null) {
			selectionTask.cancel(true);
			selectionTask = null;
		}
	}

	/**
	 * Reads the selection on the caller's thread, unlike the task-based methods below.
	 */
	@Deprecated
	public final List<DescriptionItem> getSelectedItems() {
		return selectionHandler.getItems();
	}

	/**
	 * With Boolean.TRUE as the witness, a successful add reports TRUE to callback.onResult.
	 */
	public final void addToSelection(Activity activity,
			List<DescriptionItem> selectedItems,
			AbstractListGuiCallback<Boolean> callback, boolean showProgress) {
		cancelSelectionTask();
		selectionTask = new SelectionHandlerTask<Boolean>(activity, log,
				looperUtils, selectionHandler, callback, Boolean.TRUE,
				SelectionRequestType.ADD_LIST, selectedItems, showProgress);
		selectionTask.execute();
	}

	/**
	 * Integer.MAX_VALUE serves only as an Integer type witness; the callback receives the count
	 * that removeItems returned.
	 */
	public final void removeFromSelection(Activity activity,
			List<DescriptionItem> selectedItems,
			AbstractListGuiCallback<Integer> callback, boolean showProgress) {
		cancelSelectionTask();
		selectionTask = new SelectionHandlerTask<Integer>(activity, log,
				looperUtils, selectionHandler, callback, Integer.MAX_VALUE,
				SelectionRequestType.REMOVE_LIST, selectedItems, showProgress);
		selectionTask.execute();
	}

	/**
	 * Removes items on the caller's thread and returns the count from selectionHandler.
	 */
	@Deprecated
	public final int removeItems(List<DescriptionItem> items) {
		return selectionHandler.removeItems(items);
	}

	/**
	 * The new SelectionMetaData is only a type witness; the callback receives the object that
	 * selectionHandler returns.
	 */
	public final void getSelectionMetaData(Activity activity,
			AbstractListGuiCallback<SelectionHandler.SelectionMetaData> callback,
			boolean showProgress) {
		cancelSelectionTask();
		SelectionHandler.SelectionMetaData metaData = new SelectionHandler.SelectionMetaData();
		selectionTask = new SelectionHandlerTask<SelectionHandler.SelectionMetaData>(
				activity, log, looperUtils, selectionHandler, callback,
				metaData, SelectionRequestType.GET_META_DATA, null, showProgress);
		selectionTask.execute();
	}

	public final List<Object> getSelectedObjects() {
		return selectedObjects;
	}

	/**
	 * A null activity does nothing and leaves the previous dialog stored. Otherwise the old dialog
	 * is dismissed first, so only one is held. The new one cannot be closed by back or an outside
	 * touch, so a result path has to dismiss it.
	 */
	private void showProgressDialog(Activity activity) {
		if (activity != null) {
			dialogFactory.dismissDialog(activity, progressDialog);
			progressDialog = dialogFactory.createProgressDialog(activity,
					false, null, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			dialogFactory.showDialog(activity, progressDialog);
		}
	}

	/**
	 * Hands the error to a new ShareErrorDisplayer on each call.
	 */
	public final void showShareError(Activity activity, ModelException error) {
		new ShareErrorDisplayer(analytics, dialogFactory, activity)
				.showError(error);
	}

	/**
	 * Selects which selectionHandler call performRequest makes.
	 */
	private enum SelectionRequestType {
		ADD_LIST, REMOVE_LIST, GET_LIST, GET_META_DATA
	}

	/**
	 * Runs one selectionHandler operation in the background and reports it to callback. A result
	 * is kept only if expectedValue is an instance of the result's class. For example,
	 * removeItems returning 3 yields Integer 3, because MAX_VALUE is an Integer. A rejected or
	 * missing result reaches onError7 with error, which is null when nothing was thrown.
	 */
	private class SelectionHandlerTask<T> extends AsyncTask<Void, Void, T> {
		/**
		 * Shadows the outer field; every caller here passes that same outer handler.
		 */
		private final SelectionHandler selectionHandler;

		/**
		 * Weak, so a running task does not keep the activity reachable; it stays null when no
		 * activity was given.
		 */
		private WeakReference<Activity> activityRef;
		private T expectedValue;
		private SelectionRequestType requestType;
		private List<DescriptionItem> selectedItems;
		AbstractListGuiCallback<T> callback;
		private boolean showProgress;
		/**
		 * Written in performRequest and read in onPostExecute, which may run on different threads.
		 */
		private volatile Exception error;

		@Override
		protected T doInBackground(Void... params) {
			return performRequest();
		}

		@Override
		public void onPostExecute(T result) {
			if (showProgress) {
				dialogFactory.dismissDialog(activityRef.get(), progressDialog);
			}
			if (callback != null) {
				if (result != null) {
					callback.onResult(result);
				} else {
					callback.onError(error);
				}
			}
		}

		/**
		 * Constructor
		 */
		public SelectionHandlerTask(Activity activity, Log log,
				LooperUtils looperUtils, SelectionHandler selectionHandler,
				AbstractListGuiCallback<T> callback, T expectedValue,
				SelectionRequestType requestType,
				List<DescriptionItem> selectedItems, boolean showProgress) {
			super(log, looperUtils);
			if (activity != null) {
				activityRef = new WeakReference<Activity>(activity);
			}
			this.selectionHandler = selectionHandler;
			this.callback = callback;
			this.expectedValue = expectedValue;
			this.requestType = requestType;
			this.selectedItems = selectedItems;
			this.showProgress = showProgress;

			// The progress dialog appears on the thread that constructs the task, before execute
			// is called.
			if (showProgress) {
				showProgressDialog(activity);
			}
		}

		@SuppressWarnings({ "unchecked" })
		private T performRequest() {
			T result = null;
			try {
				// ADD_LIST reports TRUE once addItems returns, without inspecting what was added.
				if (SelectionRequestType.ADD_LIST == requestType) {
					selectionHandler.addItems(selectedItems);
					result = (T) Boolean.TRUE;
				} else if (SelectionRequestType.REMOVE_LIST == requestType) {
					result = (T) (Integer) selectionHandler
							.removeItems(selectedItems);
				} else if (SelectionRequestType.GET_LIST == requestType) {
					result = (T) selectionHandler.getItems();
				} else if (SelectionRequestType.GET_META_DATA == requestType) {
					result = (T) selectionHandler.getSelectionMetaData();
				}

				if (result == null
						|| expectedValue == null
						|| !result.getClass().isInstance(
								expectedValue)) {
					result = null;
				}
			} catch (Exception e) {
				error = e;
			}

			return result;
		}
	}

	/**
	 * Removes items from the existing share identified by shareUid, after cancelling any stored
	 * share request. On success it stores a timestamp in preferences, then updates the fragment
	 * and/or finishes the activity with a result. On error it refreshes the fragment and shows the
	 * error on the UI thread.
	 */
	public final <T extends AbstractDescriptionItem> void shareAndRemove(
			Activity activity,
			final AbstractDataFragment<T> fragment,
			String shareUid,
			List<T> items,
			final int position
			) {

		if (shareRequestTask != null) {
			shareRequestTask.cancel(true);
			shareRequestTask = null;
		}

		// The dialog host is the activity if given, else the fragment's activity, else null, in
		// which case showProgressDialog does nothing.
		final Activity dialogActivity;
		if (activity != null) {
			dialogActivity = activity;
		} else if (fragment != null) {
			dialogActivity = fragment.getActivity();
		} else {
			dialogActivity = null;
		}

		ShareResultHandler resultHandler = new ShareResultHandler() {
			@Override
			public void onShareRequestStarted() {
				showProgressDialog(dialogActivity);
			}

			@Override
			public void onShareRequestSuccess(ShareRequestResult result) {

				// Stored on every success, before the fragment and activity branches.
				preferencesEndPoint.setLong("data_change_type_share_timestamp", System.currentTimeMillis());

				if (fragment != null) {
					// -1 is passed when the result is not REMOVE_RESOURCES; only that request type
					// gets a message resource.
					int messageId = -1;
					if (ShareRequestParams.RequestType.REMOVE_RESOURCES == result
							.getRequestType()) {
						messageId = R.string.os;
					}
					dialogFactory.setDelayedDismiss(dialogActivity,
							progressDialog, null,
							messageId);
					fragment.selectPosition(position);
				}

				// Both branches run when both an activity and a fragment are given. The result
				// intent carries the handled position and close_self_if_empty set to true.
				if (activity != null) {
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.putExtra("close_self_if_empty", true);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();

					if (ShareRequestParams.RequestType.REMOVE_RESOURCES == result
							.getRequestType()) {
						toastFactory.makeTextFromResource(
								R.string.os,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}

			@Override
			public void onShareRequestError(ModelException error) {

				if (fragment != null) {
					// The fragment is refreshed with REFRESH_EXISTING before the error dialog is
					// posted.
					fragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.REFRESH_EXISTING);
				}

				if (dialogActivity != null) {
					dialogActivity.runOnUiThread(new Runnable() {
						public void run() {
							dialogFactory.dismissDialog(dialogActivity,
									progressDialog);
							showShareError(dialogActivity, error);
						}
					});
				}
			}
		};

		shareRequestTask = new ShareRequestTask(log, looperUtils, selectionHandler,
				shareManager, resultHandler);
		shareRequestTask.execute(ShareRequestParams.removeResources(
				shareUid, items));
	}

    /**
     * Empties pendingItems in place; a null list stays null.
     */
    private void clearItems() {
        if (pendingItems != null) {
            pendingItems.clear();
        }
    }

    /**
     * Creates the list on first use, so callers never receive null.
     */
    public final List<Object> getPendingItems() {
		if(pendingItems == null){
			pendingItems = new ArrayList<>();
		}
		return pendingItems;
	}

	public final String getSharedType() {
		return sharedType;
	}

	public final void setSharedType(String sharedType) {
		this.sharedType = sharedType;
	}

	/**
	 * Stores the caller's list itself, so later clearItems calls empty that list.
	 */
	public final void setPendingItems(List<Object> pendingItems) {
		this.pendingItems = pendingItems;
	}

	/**
	 * Called by AddCollectionToSelectionTask when paging succeeds. Gallery modes continue through
	 * shareSelection with galleryStoriesMode as copyLink and the progress dialog still up;
	 * shareSelection passes isStory false, so stories counts are not sent on this path. Other
	 * modes close the dialog and open ShareActivity with the title built in shareItems.
	 */
	@Override
	public final void onFinished(PagingActivity pagingActivity) {
		Activity pagingActivityActivity = pagingActivity.getActivity();
		if (pagingActivityActivity != null) {
            if (galleryMode || galleryStoriesMode) {
                shareSelection(pagingActivityActivity, galleryStoriesMode, listQuery);
            } else {
                dialogFactory.dismissDialog(pagingActivityActivity, progressDialog);
                startShareActivity(pagingActivityActivity, pagingActivity.getPagingTitle());
            }
        }
	}

	/**
	 * Only closes the progress dialog; no error is shown and the selection is left as it is.
	 */
	@Override
	public final void onError(PagingActivity pagingActivity) {
		Activity pagingActivityActivity = pagingActivity.getActivity();
		if (pagingActivityActivity != null) {
			dialogFactory.dismissDialog(pagingActivityActivity, progressDialog);
		}
	}

	public final ListQueryDto getListQuery() {
		return listQuery;
	}

    /**
     * Writes true to the preference that shareOrWarn reads as its suppression flag.
     */
    final void suppressLocationWarning(boolean suppress) {
        preferencesEndPoint.setBoolean("dont_warn_share_location", true);
    }

    public final void dismissWarningDialog() {
        if (locationWarningDialog != null && locationWarningDialog.isShowing()) {
            locationWarningDialog.dismiss();
        }
    }

	/**
	 * Rebuilds the warning from the stored pending arguments when one was built earlier but is not
	 * showing; a new dialog is created rather than the old one reshown.
	 */
	public final void showWarningDialog() {
        if (locationWarningDialog != null && !locationWarningDialog.isShowing()) {
            showLocationWarning(activity, pendingCopyLink, pendingStories, listQuery);
        }
    }

    public final boolean isWarningShowing() {
        return locationWarningDialog != null ? locationWarningDialog.isShowing() : false;
    }

    /**
     * Builds a non-cancelable warning from a custom layout. Cancel closes the progress dialog and
     * the warning. Allow starts the share. The third button stores the suppression preference and
     * then starts the share. Each button then notifies the stored activity, when it is an
     * AbstractLauncherActivity, with the id of the button pressed.
     */
    private void showLocationWarning(final Activity activity, final boolean copyLink, final boolean isStory, final ListQueryDto listQueryDto) {
        final AlertDialog.Builder dialogBuilder = AlertDialogBuilderFactory.createDialogBuilder(activity, R.style.j);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View layout = inflater.inflate(R.layout.bO, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(layout);
        final FontButtonView btnCancel = (FontButtonView) layout.findViewById(R.id.fD);
        final FontButtonView btnAllow = (FontButtonView) layout.findViewById(R.id.kW);
        final FontButtonView btnDontAsk = (FontButtonView) layout.findViewById(R.id.kV);
        // Replaced on each call, so dismissWarningDialog and isWarningShowing see only the newest
        // warning.
        locationWarningDialog = dialogBuilder.create();
        locationWarningDialog.show();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity field captured by shareOrWarn, not the parameter; when
                // showWarningDialog rebuilds the warning, the two are the same.
                dialogFactory.dismissDialog(ShareOptionsHelper.this.activity, progressDialog);
                dismissWarningDialog();
                if (ShareOptionsHelper.this.activity instanceof AbstractLauncherActivity) {
                    ((AbstractLauncherActivity) ShareOptionsHelper.this.activity).onShareLocationDialogDismissed(R.id.fD);
                }
            }
        });
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the share through fetchSelectionAndShare with the arguments captured for
                // this warning, then closes the warning.
                ShareOptionsHelper.this.fetchSelectionAndShare(activity, copyLink, isStory, listQueryDto);
                dismissWarningDialog();
                if (ShareOptionsHelper.this.activity instanceof AbstractLauncherActivity) {
                    ((AbstractLauncherActivity) ShareOptionsHelper.this.activity).onShareLocationDialogDismissed(R.id.kW);
                }
            }
        });
        btnDontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is stored before the share starts, so later calls to shareOrWarn
                // share without the warning.
                suppressLocationWarning(true);
                ShareOptionsHelper.this.fetchSelectionAndShare(activity, copyLink, isStory, listQueryDto);
                dismissWarningDialog();
                if (ShareOptionsHelper.this.activity instanceof AbstractLauncherActivity) {
                    ((AbstractLauncherActivity) ShareOptionsHelper.this.activity).onShareLocationDialogDismissed(R.id.kV);
                }
            }
        });
    }
}
