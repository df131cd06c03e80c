/*
 * Lists cursor-backed items in a RecyclerView and acts on them: share lists and their resources,
 * and story galleries with their scenes. onCreate turns the fragment arguments into a query DTO
 * holding the item type, page size, filter and share uid. onCreateView picks a layout manager from
 * the view mode, and setEmptyView builds the adapter that matches the query type, registering this
 * fragment as its loading, resource-click and share-click listener. Clicks, long clicks and
 * action-mode items then lead to opening, downloading, sharing, favoriting, printing or deleting.
 * Contact and group downloads go through a NAB sync service handler, sometimes after a share token
 * is fetched in the background. Scroll paging uses scrollLoading and lastScrollLoadTime, which
 * onRefresh and onContentChanged clear.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.content.FileProviderContract;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.StoryDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.share.ShareRequestParams;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.share.ShareUnsyncHandler;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.utils.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultSyncManager;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.CursorDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.adapters.ShareDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.StoryDescriptionItemAdapterFactory;
import com.bridato.syncdrive.android.ui.cast.interfaces.SlideCastingDataLoadListener;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.description.visitor.util.StoryVistorUtil;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RecycledViewPoolProvider;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.SelectionDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.FavoriteFileActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveDetailsActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.RetrieveSharedPlaylistInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.ItemPaddingDecoration;
import com.bridato.syncdrive.android.ui.gui.widget.SquareGridLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.PatternResource;
import com.bridato.syncdrive.android.ui.nab.ContactDetailActivity;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayerFactory;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.util.FragmentAlbumHelper;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;
import com.bridato.syncdrive.android.ui.util.ShareOptionsHelper;
import com.bridato.syncdrive.android.ui.util.ShareStringsHelper;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.WarningDialogCallback;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.altarel.realtimes.Story;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;
import com.minonia.mockable.android.text.TextUtils;
import com.minonia.mockable.android.widget.ToastFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

/**
 * T is the cursor item type the adapter holds. Many callbacks cast it down to a share,
 * share-resource, story or story-item type, depending on the query type. The listener interfaces
 * let the adapters built in setEmptyView report loading, resource clicks, share clicks and story
 * clicks back to this fragment.
 */
public class CursorDataViewFragment<T extends AbstractCursorDescriptionItem> extends AbstractDataFragment<T>
        implements View.OnTouchListener, ShareVisitor.OnResourceClickListener, CursorDescriptionItemAdapter.OnLoadingListener,
        CursorDescriptionItemAdapter.OnShareClickListener, CursorDescriptionItemAdapter.OnStoryClickListener, ContentPicker {

    static final String TAG = CursorDataViewFragment.class.getSimpleName();
    /**
     * Only the contact display name is projected, because isSharerInContacts only counts the rows
     * a phone lookup returns and never reads a column.
     */
    private static final String[] contactNameProjection = {"display_name"};

    @Inject
    BundleFactory mBundleFactory;

    @Inject
    ShareManager mShareManager;

    @Inject
    CsDtoBuilder mCsDtoBuilder;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    IntentFactory mIntentFactory;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    ShareOptionsHelper mShareOptionsHelper;

    @Inject
    ShareStringsHelper mShareStringsHelper;

    @Inject
    ShareStateManager mShareStateManager;

    @Inject
    DownloadHelper mDownloadHelper;

    @Inject
    RemoteDescriptionFactory mRemoteDescriptionFactory;

    @Inject
    FragmentAlbumHelper mFragmentAlbumHelper;

    @Inject
    RetrieveDetailsActionFactory mRetrieveDetailsActionFactory;

    @Inject
    RetrieveSharedPlaylistInfoActionFactory mRetrieveSharedPlaylistInfoActionFactory;

    @Inject
    VaultSyncManager mVaultSyncManager;

    @Inject
    DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;

    @Inject
    FilesFactory mFilesFactory;

    @Inject
    FavoriteFileActionFactory mFavoriteFileActionFactory;

    @Inject
    IntentBuilder mIntentBuilder;

    @Inject
    TextUtils mTextUtils;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    ShareDescriptionItemAdapterFactory mShareDescriptionItemAdapterFactory;

    @Inject
    StoryDescriptionItemAdapterFactory mStoryDescriptionItemAdapterFactory;

    @Inject
    InputMethodManager mInputMethodManager;

    @Inject
    LooperUtils mLooperUtils;

    @Inject
    ErrorDisplayerFactory mErrorDisplayerFactory;

    @SuppressWarnings("unused")
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;

    /**
     * Receives onStorageFull before each NAB download call and onAccountChanged once a download
     * call succeeds.
     */
    @Inject
    SyncListener mSynclistener;

    @Inject
    FileProviderContract mFileProviderContract;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    /**
     * Holds the month index used to filter stories and resolves a story item's media id to the
     * DescriptionItem that is opened.
     */
    @Inject
    StoryToDescriptionItemConverter mStoryToDescriptionItemConverter;

    /**
     * Its handler gets message 240, carrying groupKey, when a delete action finishes.
     */
    @Inject
    MessageLooperThread mMessageLooperThread;

    @Inject
    StoryVistorUtil storyVistorUtil;

    /**
     * Keyed store of story items: openStory puts a story under its id, and the scene screen reads
     * it back through storyKey.
     */
    @Inject
    StoryDescriptionItemManager storyManager;

    @Inject
    DescriptionItemHelper mDescriptionItemHelper;

    @Inject
    NabUtil mNabUtils;

    /**
     * Created in onCreate. Opens items through a visitor, requests thumbnails in get-content
     * picker mode, and dismisses its own dialog when a pick ends.
     */
    protected Files files;

    /**
     * Points to the same visitor object as filesVisitor once setEmptyView has built an adapter;
     * openShareResource opens share resources through it.
     */
    protected DescriptionFilesVisitor descriptionFilesVisitor;
    /**
     * The parent share whose resources this list shows. It is read from the "share_item_dto"
     * argument only for share-by-me and share-with-me resource queries, and the download, details
     * and open paths for a resource use it.
     */
    protected ShareDescriptionItem shareItem;
    /**
     * Footer spinner shown while a scroll-triggered page is loading and hidden by onRefresh,
     * onContentChanged or an upward scroll.
     */
    ProgressBar progressBar;
    /**
     * Time in milliseconds of the last page request or finished load; onListScroll waits more than
     * 1000 ms after it before asking for another page.
     */
    private long lastScrollLoadTime;
    /**
     * True from the moment a scroll page request is made until its load finishes, so that one
     * scroll cannot queue several page requests.
     */
    private boolean scrollLoading;
    /**
     * Progress dialog created lazily by createLoadingDialogIfNeeded and reused by the share
     * request handler, the NAB result handler and GetSharedToken.
     */
    private Dialog loadingDialog;
    NabSyncServiceHandler nabSyncServiceHandler;
    /**
     * Pending contact and group selections for NAB downloads. nabDownloadCall reads them and
     * ViewNabResultHandler empties them; a null list or map counts as empty.
     */
    private Map<String, String> groupsDirectDownload;
    private Map<String, String> groupsGetAndDownload;
    private List<String> contactsDirectDownload;
    private List<String> contactsGetAndDownload;
    /**
     * Pool lent by an activity that implements RecycledViewPoolProvider, so several lists can
     * reuse view holders. It is taken in onAttach, dropped in onDetach and passed to the adapter
     * factories.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * The three picker flags come from the arguments in onCreate. openStory forwards them to the
     * next screen, and pickerForGetContent also switches openItem from opening an item to
     * returning it.
     */
    private boolean picker;
    private boolean pickerForSharing;
    protected boolean pickerForGetContent;
    /**
     * Set only when the view mode is 3. onConfigurationChanged uses it to re-read the span count.
     */
    GridLayoutManager gridLayoutManager;
    /**
     * Set only for the TYPE_STORY_WITH_SPECIFIC_SCENES type. It becomes the adapter's filter uid,
     * the visitor's group key and the key for storyManager lookups.
     */
    private String storyKey;
    /**
     * Registered once, with the first view that is created, and unregistered in onDestroy.
     */
    private StoryCompletionReceiver storyCompletionReceiver;

    protected List<DescriptionItem> favoriteItems = new ArrayList<>();

    /**
     * Starts as true, but onCreate overwrites it from the arguments with a default of false. A
     * fragment that has arguments without this key therefore builds no adapter in onCreateView.
     */
    private boolean mAutoInitDataOnCreate = true;
    private MenuItem searchMenuItem;
    /**
     * Only set for the GALLERY_STORIES type when the menu holds the search item, so every use
     * passes through the null-safe clearSearchFocus.
     */
    SearchView searchView;
    private ImageView searchIcon;

    /**
     * Builds the count label for a share list. The query type is turned into a sample resource,
     * and the first type check that matches picks the string resource, formatted with the
     * adapter's item count. For example, a contacts sample with 12 items gives R.string.oz
     * formatted with 12. A type matching none of the checks falls back to R.string.oB. The result
     * is null when there is no query, no adapter yet, or no sample could be created.
     */
    String getShareCountText() {
        String countText = null;
        if (query != null) {
            ShareResourceDescriptionItem sample = CursorDescriptionItemAdapter.createShareDescriptionItem(query.getTypeOfItem());
            if (descriptionItemAdapter != null && sample != null) {
                int itemCount = descriptionItemAdapter.getItemCount();
                countText = CsDtoBuilder.isContacts(sample) ? getString(R.string.oz, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isGroups(sample) ? getString(R.string.oD, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isPicture(sample) ? getString(R.string.oH, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isMovie(sample) ? getString(R.string.oJ, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isSong(sample) ? getString(R.string.oE, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isDocument(sample) ? getString(R.string.oA, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isFolder(sample) ? getString(R.string.oC, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isPictureAlbum(sample) ? getString(R.string.oG, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isVideoCollection(sample) ? getString(R.string.oI, Integer.valueOf(itemCount))
                        : CsDtoBuilder.isSongPlaylist(sample) ? getString(R.string.oF, Integer.valueOf(itemCount))
                        : getString(R.string.oB, Integer.valueOf(itemCount));
            }
        }
        return countText;
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        // Every read of the arguments below, except the picker flags at the end, is guarded by
        // this null check.
        super.onCreate(aSavedInstanceState);
        if (getArguments() != null) {
            String cArgType = getArguments().getString("adapter_type");
            // A missing view mode reads as 0, which onCreateView turns into a vertical linear
            // list.
            galleryType = getArguments().getByte("fragment_item_type", (byte) 0);
            viewMode = getArguments().getByte("adapter_view_mode");

            // Resource lists of a single share need a ShareResourcesQueryDto that carries the
            // share uid; every other type uses a plain ListQueryDto.
            if (QueryLogicHelper.isShareByMeResourceQuery(cArgType) || QueryLogicHelper.isShareWithMeResourceQuery(cArgType)) {
                String cShareUid = getArguments().getString("share_uid");
                shareItem = (ShareDescriptionItem) getArguments().getSerializable("share_item_dto");
                query = new ShareResourcesQueryDto();
                ((ShareResourcesQueryDto) query).setShareUid(cShareUid);
            } else {
                query = new ListQueryDto();
            }

            // -1 means that no options menu resource was given.
            optionsMenuResId = getArguments().getInt("options_menu_res_id", -1);
            query.setTypeOfItem(cArgType);

            // Page size is 40 by default and drops to 10 for contacts or groups shared with me,
            // for gallery stories and for current-share lists. For example, "GALLERY_STORIES"
            // pages 10 items at a time and "DOCUMENT_SHRE_WITH_ME" pages 40.
            int cacheSize = 40;
            if ("CONTACTS_SHRE_WITH_ME".equals(cArgType) || "GROUPS_SHRE_WITH_ME".equals(cArgType)) {
                cacheSize = 10;
            } else if ("GALLERY_STORIES".equals(cArgType)) { // assign pageCount for gallery stories
                cacheSize = 10;
            } else {
                if (QueryLogicHelper.isCurrentSharesQuery(cArgType)) { // current
                    cacheSize = 10;
                }
            }
            query.setPageSize(cacheSize);

            // propagate the filter argument
            if (getArguments().containsKey("filter_uid")) {
                // A filter uid given by the caller is stored on the query, but setEmptyView later
                // overwrites it for the two story types.
                query.setFilterUid(getArguments().getString("filter_uid"));
            }

            // The scene screen keeps the story key that openStory passed, so it can filter its
            // adapter and read the story back from storyManager.
            if (cArgType.equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
                storyKey = getArguments().getString("group_description_item_key");
                mClientAnalytics.trackScreen("Story Detail");
            }
            mAutoInitDataOnCreate = getArguments().getBoolean("auto_init_data_on_create", false);
            selectionEnabled = getArguments().getBoolean("is_action_mode_activated");
        }

        // The share timestamp is the only data-change type key set for this fragment.
        changeTypeKeys = new String[] {"data_change_type_share_timestamp"};
        // Keeps the action-mode title, which shows the selection, in step with every adapter data
        // change, but only while an action mode is open.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                if (actionMode != null) {
                    updateActionModeTitle(actionMode);
                }
            }
        };
        // The files helper and the NAB handler are built here, before any view exists, so click
        // and download paths can use them as soon as the list appears.
        files = mFilesFactory.create(this);
        nabSyncServiceHandler = mNabSyncServiceHandlerFactory.create(new ViewNabResultHandler());

        picker = getArguments().getBoolean("is_picker");
        pickerForSharing = getArguments().getBoolean("is_picker_for_sharing");
        pickerForGetContent = getArguments().getBoolean("is_picker_for_get_content");
    }

    /**
     * Maps the share-by-me dialog index to an action on the share's first resource group: 0
     * downloads it, 1 opens the delete-share confirmation, 2 opens the resource with 2 as its
     * content position, and 3 shows its details. Any other index does nothing. The share must have
     * at least one resource summary group.
     */
    private void onShareByMeOptionSelected(AbstractCursorDescriptionItem item, int aWhich, Activity activity) {
        ShareDescriptionItem cShareItem = (ShareDescriptionItem) item;
        ShareResourceDescriptionItem sample = cShareItem.getResourceSummaryGroups().get(0)
                .getSample();
        if (0 == aWhich) {
            downloadResourceFile(cShareItem, sample);
        } else if (1 == aWhich) {
            showShareDialog(activity, (T) item);
        } else if (2 == aWhich) {
            openShareResource(cShareItem, sample, 2);
        } else if (3 == aWhich) {
            openShareItemDetails(cShareItem, sample);
        }
    }

    /**
     * Checks the share's groups on a background task; only if some group holds contacts or groups
     * does a NAB download start, from onPostExecute.
     */
    private void pickNabResourcesAndDownload(ShareDescriptionItem item) {
        mLog.d(TAG, "pickNabResourcesAndDownload : %s", item.getContentToken());
        List<ResourceSummaryGroup> resourceSummaryGroups = item.getResourceSummaryGroups();
        new GetShareResourcesTask(mLog, mLooperUtils, item.getContentToken(), resourceSummaryGroups).execute();
    }

    /**
     * Opens the contact detail screen for a shared contact. This is reached from the NAB call 21
     * result once its resource guid is known.
     */
    private void openSharedContact(String resourceGuid) {
        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        intent.putExtra("shared_contact_guid", resourceGuid);
        startActivity(intent);
    }

    /**
     * The dialog is built once and then reused for every share request. Its cancel listener does
     * nothing, and a touch outside the dialog does not close it.
     */
    private void createLoadingDialogIfNeeded() {
        if (null == loadingDialog) {
            loadingDialog = mDialogFactory.createProgressDialog(getActivity(), false, null,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shows a selection dialog of share actions that depends on the list type. Nothing happens
     * when the fragment is detached or the type is neither by-me nor with-me.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void onShareClick(AbstractDescriptionItem item) {
        final AbstractCursorDescriptionItem cSelectedItem = (AbstractCursorDescriptionItem) item;
        final FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }

        if ("SHARE_BY_ME".equals(query.getTypeOfItem())) {
            SelectionDialog.OnItemSelectionListener cItemSelectionListener = new SelectionDialog.OnItemSelectionListener() {

                @Override
                public void onItemSelected(int aWhich, SelectionDialog aDialog) {
                    onShareByMeOptionSelected(cSelectedItem, aWhich, parentActivity);
                }

                @Override
                public void onDismissed() {
                }
            };
            ShareDescriptionItem shareDescriptionItem = (ShareDescriptionItem) cSelectedItem;
            SelectionDialog cItemSelectionDialog = new SelectionDialog(parentActivity);
            cItemSelectionDialog.setTitle(R.string.nC);
            // A public share gets a different option array than a private one; both arrays are
            // handled by index in onShareByMeOptionSelected.
            if ("public".equals(shareDescriptionItem.getVisibility())) {
                cItemSelectionDialog.setItemsFromResource(R.array.r, -1);
            } else {
                cItemSelectionDialog.setItemsFromResource(R.array.q, -1);
            }
            cItemSelectionDialog.setOwnerActivity(parentActivity);
            cItemSelectionDialog.setSelectionListener(cItemSelectionListener);
            cItemSelectionDialog.show();
        } else if ("SHRE_WITH_ME".equals(query.getTypeOfItem()) || "SHARE_UNVIEWED".equals(query.getTypeOfItem())) {
            // Only index 0 (download the share's contacts and groups) and index 1 (leave-share
            // confirmation) have handlers; a third option in an array has no effect here.
            SelectionDialog.OnItemSelectionListener cItemSelectionListener = new SelectionDialog.OnItemSelectionListener() {

                @Override
                public void onItemSelected(int aWhich, SelectionDialog aDialog) {
                    ShareDescriptionItem cShareItem = (ShareDescriptionItem) cSelectedItem;
                    if (0 == aWhich) {
                        pickNabResourcesAndDownload(cShareItem);
                    } else if (1 == aWhich) {
                        showShareDialog(parentActivity, (T) cSelectedItem);
                    }
                }

                @Override
                public void onDismissed() {
                }
            };

            SelectionDialog cItemSelectionDialog = new SelectionDialog(parentActivity);
            cItemSelectionDialog.setTitle(R.string.nC);

            // The single-document check comes first, so the contacts lookup, which queries the
            // content resolver, only runs for other shares.
            if (isSingleDocumentShare((T) cSelectedItem)) {
                cItemSelectionDialog.setItemsFromResource(R.array.u, -1);
            } else if (!isSharerInContacts((T) cSelectedItem)) {
                cItemSelectionDialog.setItemsFromResource(R.array.s, -1);
            } else {
                cItemSelectionDialog.setItemsFromResource(R.array.t, -1);
            }
            cItemSelectionDialog.setOwnerActivity(parentActivity);
            cItemSelectionDialog.setSelectionListener(cItemSelectionListener);
            cItemSelectionDialog.show();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onStoryClick(AbstractDescriptionItem item) {
        // The cast through AbstractCursorDescriptionItem lets a generic adapter item reach
        // openStory, which expects a StoryDescriptionItem.
        openStory((T) (AbstractCursorDescriptionItem) item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The click helper is re-pointed at the current RecyclerView, which may have been rebuilt
        // since the last resume.
        clickHelper.setRecyclerView(recyclerView);
        if (mApiConfigManager.isFeatureFlagOn("smartAlbums")) {
            showLocationReminderIfNeeded();
        }
        // Paging left active from before the pause is switched off both on the adapter and in the
        // status listener; without a status listener it stays on.
        if (descriptionItemAdapter != null && descriptionItemAdapter.isPagingActive()) {
            if (statusListener != null) {
                descriptionItemAdapter.setPagingEnabled(false);
                statusListener.setPagingActive(false);
            }
        }
    }

    /**
     * Only the GALLERY_STORIES list shows the reminder. It appears when location service status is
     * on, the 15-day limit has been crossed and the reminder was never tapped; otherwise any
     * reminder already shown is removed. Both paths use the same fragment tag, and
     * commitAllowingStateLoss lets this run even after the activity state was saved.
     */
    private void showLocationReminderIfNeeded() {
        if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
            boolean didTapReminder = mNabUtils.locationReminderNotificationTapCount();
            boolean didCrossNoPhotoLimit = mNabUtils.checkIf15DaysLimitCrossed();
            // hide if location service is off or not cross 15 days limit
            if (mNabUtils.getLocationServiceStatus() && didCrossNoPhotoLimit && !didTapReminder) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.iW,
                        StoriesLocationReminderFragment.newInstance(), "StoriesLocationReminderFragment")
                        .commitAllowingStateLoss();
            } else {
                removeLocationReminder();
            }
        }
    }

    private void removeLocationReminder() {
        Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag("StoriesLocationReminderFragment");
        if (frag != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The single-story notification flag is handled once and then removed from the arguments,
        // so a view recreated later does not open the smart album again.
        if (getArguments() != null && getArguments().getBoolean("IS_SINGLE_STORY_NOTIFICATION", false)) {
            if (getFragmentActivity() instanceof GridActivity) {
                try {
                    // The smart album opens only when checkMDNChange(true) returns false; an
                    // IOException is printed and the view carries on.
                    if (!mNabUtils.checkMDNChange(true)) {
                        ((GridActivity) getFragmentActivity()).openSmartAlbum(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            getArguments().remove("IS_SINGLE_STORY_NOTIFICATION");
        }
    }

    /**
     * Unregisters the story receiver. An IllegalArgumentException saying the receiver was not
     * registered counts as the desired outcome; any other IllegalArgumentException is thrown
     * again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (storyCompletionReceiver != null) {
                getActivity().unregisterReceiver(storyCompletionReceiver);
                storyCompletionReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                //Ignore this exception. This is exactly what is desired
                mLog.d(TAG, "Tried to unregister the reciver when it's not registered");
            } else {
                //unexpected, re-throw
                throw e;
            }
        }
    }

    @Override
    protected final boolean onCustomAction() {
        // Returning true marks the custom action as handled.
        return true;
    }

    @Override
    public void onDestroyView() {
        // The empty-state text view is dropped with its view hierarchy; onCreateView inflates a
        // new one.
        emptyStateTextView = null;
        super.onDestroyView();
    }

    /**
     * Resources may change on rotation, so the layout is rebuilt. The grid re-reads its span count
     * from R.integer.d, the scene list reapplies its mosaic pattern, and the gallery list
     * reapplies it only when empty.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (descriptionItemAdapter != null) {
            if (mApiConfigManager.isGridViewEnabled() && gridLayoutManager != null) {
                descriptionItemAdapter.notifyDataSetChanged();
                gridLayoutManager.setSpanCount(getActivity().getResources().getInteger(R.integer.d));
            } else if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(getItemType())) {
                descriptionItemAdapter.notifyDataSetChanged();
                applyMosaicLayout(R.xml.b);
            } else if ("GALLERY_STORIES".equals(getItemType())) {
                // the stories list may still be empty while rotating, so reapply its layout
                if (getAdapterCount() == 0) {
                    applyMosaicLayout(R.xml.b);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        View view = null;
        // With no container there is nothing to attach to, and the method returns null.
        if (aContainer != null) {
            view = aInflater.inflate(R.layout.bN, null);
            recyclerView = RecyclerView.class.cast(view.findViewById(R.id.gW));
            // View modes: 1 gives a square grid, 2 a mosaic, 3 a grid whose span count comes from
            // resources, and anything else, including the default 0, a vertical linear list.
            if (1 == viewMode) {
                // The column count is stored as a dimension resource and cut to an int here.
                int gridColCount = (int) getResources().getDimension(R.dimen.i);
                int margin = (int) getResources().getDimension(R.dimen.k);
                SquareGridLayoutManager squareGridLayoutManager = new SquareGridLayoutManager(getActivity(), gridColCount, margin);
                recyclerView.setLayoutManager(squareGridLayoutManager);
            } else if (2 == viewMode) {
                applyMosaicLayout(R.xml.b);
            } else if (3 == viewMode) {
                //Use grid span count from the resources instead of hard coding with colCount variable
                gridLayoutManager = new GridLayoutManager(getActivity(), getActivity().getResources().getInteger(R.integer.d));
                ItemPaddingDecoration itemDecorator = new ItemPaddingDecoration(3, 0, 3, 0);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.addItemDecoration(itemDecorator);
            } else {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
            progressBar = (ProgressBar) view.findViewById(R.id.hO);
            // setEmptyView builds the adapter only while none exists. Without auto init and with
            // no adapter yet, the list stays without an adapter after this method.
            if (mAutoInitDataOnCreate) {
                setEmptyView(view);
            } else if (descriptionItemAdapter != null) {
                setEmptyView(view);
            }
            // The empty-state text view is inflated fresh for each created view and given the
            // regular font before it is used.
            emptyStateTextView = (TextView) mLayoutInflater.inflate(R.layout.ag, null);
            emptyStateTextView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));

            // A receiver is registered once, with the first created view. Story completion broadcasts
            // then reload the list.
            if (storyCompletionReceiver == null) {
                storyCompletionReceiver = new StoryCompletionReceiver();
                getFragmentActivity().registerReceiver(storyCompletionReceiver, new IntentFilter("INTENT_ACTION_STORY_COMPLETION"));
            }
            // An action mode asked for by the "is_action_mode_activated" argument starts as soon
            // as the view exists.
            startSelectionIfNeeded();
        }
        return view;
    }

    /**
     * Replaces the RecyclerView's layout manager with a mosaic whose tile pattern is read from the
     * given XML resource and whose spacing is R.dimen.F in pixels. recyclerView must already be
     * set, which is why callers only run it after onCreateView.
     */
    private void applyMosaicLayout(int patternId) {
        final PatternResource patternResource = new PatternResource(
                getFragmentActivity().getResources(),
                patternId);

        MosaicLayoutManager mosaicLayoutManager = new MosaicLayoutManager(
                getFragmentActivity(),
                mLog,
                patternResource,
                getResources().getDimensionPixelSize(R.dimen.F));
        recyclerView.setLayoutManager(mosaicLayoutManager);
    }

    @Override
    protected final void startSelectionIfNeeded() {
        if (selectionEnabled) {
            startActionMode();
        }
    }

    /**
     * Builds the adapter the first time only; later calls change nothing. Current-share,
     * sync-report and other share lists use the share adapter factory, and the two story types use
     * the story factory. Any other type is logged and leaves the adapter null.
     */
    @Override
    protected final void setEmptyView(View view) {

        if (query != null && descriptionItemAdapter == null) {
            CursorDescriptionItemAdapter descAdapter = null;
            if (QueryLogicHelper.isCurrentSharesQuery(query.getTypeOfItem()) || QueryLogicHelper.isSyncReportQuery(query.getTypeOfItem())) {
                descAdapter = mShareDescriptionItemAdapterFactory.createAdapter(this,
                        recyclerView,
                        query,
                        true,
                        viewMode,
                        recycledViewPool);
            } else if (QueryLogicHelper.isSharesQuery(query.getTypeOfItem())) {
                descAdapter = mShareDescriptionItemAdapterFactory.createAdapter(this,
                        recyclerView,
                        query,
                        true,
                        viewMode,
                        recycledViewPool);
            } else if (query.getTypeOfItem().equals("GALLERY_STORIES")
                    || query.getTypeOfItem().equals("TYPE_STORY_WITH_SPECIFIC_SCENES")) {
                // For GALLERY_STORIES the story key is still null, so this clears any filter uid
                // that onCreate copied from the arguments; only the scene list filters by a story.
                query.setFilterUid(storyKey);
                descAdapter = mStoryDescriptionItemAdapterFactory.createAdapter(this,
                        recyclerView,
                        query,
                        true,
                        viewMode,
                        recycledViewPool);

            } else {
                mLog.warn(TAG, "not supported adapter type: %s", query.getTypeOfItem());
            }
            if (descAdapter != null) {
                // The visitor is created with the new adapter and stored in both filesVisitor and
                // descriptionFilesVisitor, so openItem and openShareResource share one instance.
                filesVisitor = descriptionFilesVisitor = mDescriptionFilesVisitorFactory.createVisitor(
                        this,
                        -1,
                        descAdapter,
                        mIntentBuilder);
                filesVisitor.setPlayThisSongOnly(true);
            }
            registerForContextMenu(recyclerView);

            if (descAdapter != null) {
                // register story loading listener
                if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
                    descAdapter.setLoadingListener((CursorDescriptionItemAdapter.OnLoadingListener) this);
                } else {
                    // assign listeners for share items
                    descAdapter.setLoadingListener((CursorDescriptionItemAdapter.OnLoadingListener) this);
                    descAdapter.setResourceClickListener((ShareVisitor.OnResourceClickListener) this);
                    descAdapter.setShareClickListener((CursorDescriptionItemAdapter.OnShareClickListener) this);
                }

                descriptionItemAdapter = descAdapter;
                // The observer is attached before the adapter is set on the RecyclerView, so the
                // first data change already updates the action-mode title.
                descriptionItemAdapter.registerAdapterDataObserver(adapterDataObserver);
                recyclerView.setAdapter(descriptionItemAdapter);
            }
            // firstRefresh starts true only when the app is offline at the moment the adapter is
            // built.
            firstRefresh = mOfflineModeManager.isAppInOfflineMode();
        }
    }

    /**
     * Asks for the next page once the list is scrolled down to its end. A negative visibility
     * means an upward scroll, which cancels any pending spinner. The layout manager must be a
     * LinearLayoutManager, and a GridLayoutManager is one.
     */
    @Override
    protected final void onListScroll(float aVisibility) {
        super.onListScroll(aVisibility);
        boolean cUp = 0 > aVisibility;
        if (cUp && scrollLoading) {
            progressBar.setVisibility(View.GONE);
            scrollLoading = false;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.getChildCount() > 0) {
            int fistItemPosition = layoutManager.findFirstVisibleItemPosition();
            int childItemCount = layoutManager.findLastVisibleItemPosition() - fistItemPosition;
            int totalAdapterCount = recyclerView.getAdapter().getItemCount();
            // All four must hold: more than 1000 ms since the last request, a downward scroll, a
            // non-empty adapter, and a last visible item at the end. For example, with 30 items, a
            // first visible position of 20 and a last of 29, 20 + (29 − 20) = 29 = 30 − 1.
            if (1000L < System.currentTimeMillis() - lastScrollLoadTime &&
                    !cUp &&
                    totalAdapterCount > 0 &&
                    (fistItemPosition + childItemCount) == totalAdapterCount - 1) {
                RecyclerView.LayoutManager recyclerLayoutManager = recyclerView.getLayoutManager();
                boolean shouldLoadData = false;
                if (recyclerLayoutManager != null) {
                    View lastChild = recyclerLayoutManager.getChildAt(recyclerLayoutManager.getChildCount() - 1);
                    // The last child must also lie fully inside the RecyclerView; a half-visible
                    // last row does not load more.
                    shouldLoadData = lastChild.getBottom() <= recyclerLayoutManager.getHeight();
                }
                if (shouldLoadData && !scrollLoading) {
                    mLog.d(TAG, "onScroll, setvisible   " + storyStore.getStoriesCount());
                    // When the smart album flag is on, a page is requested only if the story store
                    // holds more stories than are loaded. Story search results never page.
                    if (!mApiConfigManager.isFeatureFlagOn("smartAlbums") || storyStore.getStoriesCount() > totalAdapterCount) {
                        if (!query.isStoriesSearch()) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Paging starts from the last loaded index. scrollLoading blocks a
                            // second request until onRefresh (the loading listener) or onDataContentChanged
                            // clears it.
                            descriptionItemAdapter.setCurrentPage(totalAdapterCount - 1);
                            scrollLoading = true;
                            lastScrollLoadTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * For the gallery list, the location reminder is checked again before the empty-state overlay
     * is removed.
     */
    @Override
    final void removeOverlay() {
        if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
            showLocationReminderIfNeeded();
        }
        super.removeOverlay();
    }

    /**
     * A share dialog still waiting for a delayed dismiss is cleared before the overlay shows.
     * overlayShown is set before super runs.
     */
    @Override
    public final void showOverlay(String aMessage) {
        if (delayedDismissDialog) {
            mDialogFactory.clearDelayedDialog(true);
            delayedDismissDialog = false;
        }
        overlayShown = true;
        super.showOverlay(aMessage);

        // The gallery overlay hides the location reminder and uses one image for an empty story
        // search and another for an empty story list.
        if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
            removeLocationReminder();
            ImageView overlayIV = (ImageView) emptyStateView.findViewById(R.id.cX);
            if (query.isStoriesSearch()) {
                overlayIV.setImageResource(R.drawable.cj);
            } else {
                overlayIV.setImageResource(R.drawable.cl);
            }
        }
    }

    public final void refreshHeader() {
    }

    public String getTitle() {
        return null;
    }

    public String getSubtitleText() {
        return null;
    }

    /**
     * The intent name is ignored; every caller gets the one query built in onCreate.
     */
    @Override
    public QueryDto getQueryDto(String aIntentName) {
        return query;
    }

    @Override
    public boolean isActive() {
        // Without a status listener the fragment counts as active; with one, only the fragment at
        // fragmentPosition is active.
        return statusListener == null || statusListener.isCurrentFragment(fragmentPosition);
    }

    /**
     * Sets up the story search view.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the gallery list gets a search view.
        if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
            searchMenuItem = menu.findItem(R.id.ht);
            if (searchMenuItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                // The collapsed SearchView's magnifying glass (appcompat's search_button).
                searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
                // To Change white magnifying glass icon with big size of search icon.
                searchIcon.setImageResource(R.drawable.bS);
                if (searchView != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The expanded search view may be as wide as the screen, in pixels.
                    int width = metrics.widthPixels;
                    searchView.setMaxWidth(width);

                    searchView.setQueryHint(getActivity().getString(R.string.nf));
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        // A submitted query applies the month filter, hides the select item and
                        // clears focus so the keyboard closes. Returning true marks the submit as
                        // handled.
                        @Override
                        public boolean onQueryTextSubmit(String text) {
                            applyMonthFilter(text);
                            setMenuItemVisible(menu, false);
                            clearSearchFocus(searchView);
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String text) {
                            // Clearing the text brings back the select item. Returning false
                            // leaves the default text-change handling in place.
                            if (text == null || text.isEmpty()) {
                                setMenuItemVisible(menu, true);
                            }
                            return false;
                        }
                    });
                }
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    // Collapsing the search passes an empty string, which is shorter than 3
                    // characters and so unsets the month filter.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        applyMonthFilter("");
                        return true;
                    }
                });
            }

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A get-content picker on the gallery list hides every menu item, because only picking is
        // allowed there.
        if (query.getTypeOfItem().equals("GALLERY_STORIES")) {
            //Hide all the menu for such scenarios where a picker is requested
            if (pickerForGetContent) {
                FragmentMenuHelper.hideAllMenuItems(menu);
            }
        }

        // With an empty list, the launch-explorer, search and select items are hidden, since none
        // of them has anything to act on.
        if (getAdapterCount() == 0) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bx);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.hE);
        }
        hidePrintMenuItems(menu);
        bindCountBadge(menu, false);
    }

    /**
     * Both print menu items are hidden whenever the print service is disabled, in both the options
     * menu and the action-mode menu.
     */
    private void hidePrintMenuItems(Menu menu) {
        if (!mApiConfigManager.isFujiPrintServiceEnabled()) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gt);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aEvent) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return false;
        }
        int cId = aEvent.getItemId();
        // The three select items start the action mode, refresh its menu and clear search focus;
        // only this branch returns without passing the item to super.
        if (cId == R.id.hE || cId == R.id.hD || cId == R.id.hB) {
            startActionMode();
            invalidateActionMode();
            clearSearchFocus(searchView);
            return true;
        } else if (cId == R.id.gt) {
            // Print call print service
            PrintServiceInfo.Builder printServiceInfoBuilder = new PrintServiceInfo.Builder();
            printServiceInfoBuilder.setActivity(getFragmentActivity());
            printServiceInfoBuilder.setFragment(this);
            printServiceInfoBuilder.setQuery(query);
            // The print service is given no item list here, only the query; the other print paths
            // pass the selected items.
            printServiceInfoBuilder.setItems((List) null);
            printServiceInfoBuilder.setScreenName(getPrintScreenName(query.getTypeOfItem()));
            PrintServiceInfo callPrintServiceInfo = printServiceInfoBuilder.build();
            mPrintServiceUtil.launchPrintShop(callPrintServiceInfo);
        } else if (cId == R.id.bM) {
            shareErrorDialogHelper.showCopyrightWarning(fragmentActivity,
                    new WarningDialogCallback() {
                        @Override
                        public final void onConfirmed() {
                            shareDescriptionItems(getStoryDescriptionItems());
                        }
                    }
            );

        } else if (cId == R.id.bw) {
            shareErrorDialogHelper
                    .showCopyrightWarning(fragmentActivity,
                            new WarningDialogCallback() {
                                @Override
                                public final void onConfirmed() {
                                    showShareOptionsDialog(getStoryDescriptionItems());
                                }
                            }
                    );
        }
        return super.onOptionsItemSelected(aEvent);
    }

    /**
     * Needs a non-null storyKey that storyManager holds, so it only works on the scene screen that
     * openStory started.
     */
    protected final List<DescriptionItem> getStoryDescriptionItems() {
        List<StoryItemDescription> selectedItem = storyManager.getItem(storyKey).getStoryItems();
        return mDescriptionItemHelper.toDescriptionItems(selectedItem);
    }

    /**
     * Toggles only the select item, R.id.hE, which must be in the menu.
     */
    static void setMenuItemVisible(Menu menu, boolean visible) {
        menu.findItem(R.id.hE).setVisible(visible);
    }

    /*
     * Applies the month filter for a given month name
     */
    final void applyMonthFilter(String monthName) {
        // Only the first three characters are checked. "September" becomes "Sep", lowercases to
        // "sep", matches, and sets index 8, since Calendar months count from 0. "Marble" matches
        // "mar" and sets 2. A 3+ character text that matches no month, such as "xyz", leaves the
        // previous index unchanged, while anything shorter than 3 characters unsets the filter.
        if (3 <= monthName.length()) {
            String monthSegment = monthName.substring(0, 3);
            final String MONTH_REGEX = "((jan(uary)?)|(feb(ruary)?)|(mar(ch)?)|(apr(il)?)|(may)|(jun(e)?)|(jul(y)?)|(aug(ust)?)|(sep(t(ember)?)?)|(oct(ober)?)|(nov(ember)?)|(dec(ember)?))";
            String lowerCaseMonthSegment = monthSegment.toLowerCase();
            if (lowerCaseMonthSegment.matches(MONTH_REGEX)) {
                int index = monthIndex(monthSegment);
                mStoryToDescriptionItemConverter.setIndex(index);
            }
        } else {
            mStoryToDescriptionItemConverter.setIndex(StoryToDescriptionItemConverter.unsetValue);
        }
    }

    /**
     * When the change arrives through the delayed path, the scroll load is over, so the spinner
     * hides and paging may start again. Any pending delayed share dialog is cleared.
     */
    @Override
    public void onContentChanged(boolean aCallDelayed) {
        if (aCallDelayed && (null != progressBar)) {
            mLog.d(TAG, "onDataContentChanged, setinvisible");
            scrollLoading = false;
            progressBar.setVisibility(View.GONE);
        }
        if (delayedDismissDialog) {
            mDialogFactory.clearDelayedDialog(true);
            delayedDismissDialog = false;
        }
        // A saved scroll position is restored 100 ms later and then reset to -1, so it is only
        // applied once.
        if (-1 != savedVisiblePosition) {
            handler.postDelayed(new AbstractDataFragment.ScrollToRunnable(savedVisiblePosition, true), 100L);
            savedVisiblePosition = -1;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean onCreateActionModeMenu(ActionMode aActionMode, Menu aMenu, MenuInflater aInflater) {
        // Opening the action mode clears search focus. Returning false cancels the action mode
        // when the adapter is already selecting, or when nothing is selected and the type is not
        // multi-select.
        prepareActionMode();
        if (isAdapterSelecting()) {
            return false;
        }
        T cItemDesc = selectedPosition < 0 ? null : descriptionItemAdapter.getItem(selectedPosition);
        if (null == cItemDesc) {
            if (!mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                return false;
            }
        }

        int cMenuId = mFragmentMenuHelper
                .getMenuResourceForQuery(query.getTypeOfItem(), false, shareMode);

        // -1 means this query type has no action-mode menu, and nothing is inflated.
        if (-1 != cMenuId) {
            aInflater.inflate(cMenuId, aMenu);
        }
        if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
            showSelection(true);
            updateActionModeTitle(aActionMode);
        }

        hidePrintMenuItems(aMenu);

        bindCountBadge(aMenu, true);

        return true;
    }

    /**
     * Prints a copy of the currently selected items.
     */
    @Override
    protected final void onAlternateAction() {
        List<DescriptionItem> selectedItems = new ArrayList<DescriptionItem>(
                getSelectedDescriptionItems());
        PrintServiceInfo.Builder printServiceInfoBuilder = new PrintServiceInfo.Builder();
        printServiceInfoBuilder.setActivity(getFragmentActivity());
        printServiceInfoBuilder.setFragment(this);
        printServiceInfoBuilder.setQuery(query);
        printServiceInfoBuilder.setItems(selectedItems);
        printServiceInfoBuilder.setScreenName(getPrintScreenName(query.getTypeOfItem()));
        PrintServiceInfo callPrintServiceInfo = printServiceInfoBuilder.build();
        mPrintServiceUtil.launchPrintShop(callPrintServiceInfo);
    }

    /**
     * Handles an action-mode item. Branches that return true keep or clear the selection
     * themselves. Every other item reaches the end, where the selection is cleared unless the pick
     * branch says otherwise, and false is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final boolean onActionItemClick(MenuItem aEvent, int aPosition) {
        int cId = aEvent.getItemId();
        FragmentActivity parentActivity = getFragmentActivity();
        boolean isClearable = true;
        if (cId == R.id.bO) {
            //sharing
            List<T> itemsToShare = getSelectedItems();
            // The query must be a ShareResourcesQueryDto, since its share uid is read.
            // delayedDismissDialog lets the next content change or overlay clear the helper's
            // dialog.
            mShareOptionsHelper.shareAndRemove(null, this, ((ShareResourcesQueryDto) query).getShareUid(), itemsToShare, getMinContentNumber(itemsToShare));
            delayedDismissDialog = true;
            markBackKeyPending();
            clearSelection();
            return true;
        } else if (cId == R.id.bN) {
            // download
            if (QueryLogicHelper.isShareWithMeResourceQuery(query.getTypeOfItem())) {
                mLog.d(TAG, " Share Download>");
                int selectionCount = getSelectedItemCount();
                List<T> selectedAdapterItems = getSelectedItems();
                if (1 < selectionCount) {
                    List<DescriptionItem> itemsToDownload = new ArrayList<DescriptionItem>();
                    try {
                        boolean isContacts = false;
                        boolean isGroup = false;
                        // Contacts and groups only set flags and go through the NAB path; every
                        // other resource is turned into a DescriptionItem for the batch download,
                        // which runs even when that list is empty.
                        for (T adapterItem : selectedAdapterItems) {
                            ShareResourceDescriptionItem resource = (ShareResourceDescriptionItem) adapterItem;
                            if (CsDtoBuilder.isContacts(resource)) {
                                isContacts = true;
                            } else if (CsDtoBuilder.isGroups(resource)) {
                                isGroup = true;
                            } else {
                                itemsToDownload.add(mRemoteDescriptionFactory.createShareDescriptionItem(
                                        shareItem, resource, mCsDtoBuilder));
                            }
                        }
                        if (isContacts || isGroup) {
                            downloadContactsAndGroups(isContacts, isGroup, shareItem.getContentToken());
                        }

                        //download when we have other items in the list
                        mDownloadHelper.downloadItems(itemsToDownload, false, false);
                    } catch (ModelException ex) {
                        mToastFactory.makeTextFromResource(R.string.nE, Toast.LENGTH_LONG)
                                .show();
                    }
                } else if (0 < selectionCount) {
                    downloadResourceFile(shareItem, (ShareResourceDescriptionItem) selectedAdapterItems.get(0));
                } else {
                    mLog.d(TAG, "download, no selected items");
                }
            }
            clearSelection();
            return true;
        } else if (cId == R.id.cM) {
            mLog.d(TAG, "downloading contact > : %s", query.getTypeOfItem());
            if (QueryLogicHelper.isShareWithMeResourceQuery(query.getTypeOfItem()) && 0 < getSelectedItemCount()) {
                boolean isContacts = false;
                boolean isGroup = false;
                if (query.getTypeOfItem().equals("CONTACTS_SHRE_WITH_ME")) {
                    isContacts = true;
                } else if (query.getTypeOfItem().equals("GROUPS_SHRE_WITH_ME")) {
                    isGroup = true;
                }
                downloadContactsAndGroups(isContacts, isGroup, shareItem.getContentToken());
            }
        } else if (cId == R.id.bB) {
            // details
            int selectionCount = getSelectedItemCount();
            List<T> selectedAdapterItems = getSelectedItems();
            // Details need exactly one selected resource; with more than one, only the selection
            // is cleared.
            if (1 == selectionCount) {
                openShareItemDetails(shareItem, (ShareResourceDescriptionItem) selectedAdapterItems.get(0));
            }
            clearSelection();
        } else if (cId == R.id.bv) {
            // explore story
            StoryDescriptionItem item = (StoryDescriptionItem) descriptionItemAdapter.getItem(aPosition);
            String title = item.getRenamedTitle();
            if (title == null) {
                title = item.getStoryTitle();
            }
            Story story = buildStory(
                    item.getStoryID(),
                    item.getStoryType(),
                    title);
            try {
                launchStoryPlayer(story, false, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (cId == R.id.bH) {
            // play
            playStoryItems(getSelectedDescriptionItems(), 0);
        } else if (cId == R.id.bu) {
            // pick
            isClearable = FragmentAlbumHelper.openPickerGrid(aEvent.getTitle().toString(), this);
        } else if (cId == R.id.bK) {
            //Rename Story
            List<T> selectedAdapterItems = getSelectedItems();
            // Only the first selected story is renamed, and the selection is left as it is.
            StoryDescriptionItem storyDescriptionItem = (StoryDescriptionItem) selectedAdapterItems.get(0);
            renameStory(storyDescriptionItem, getFragmentActivity());
            return true;
        } else if (cId == R.id.bL) {
            List<T> items = getSelectedItems();
            if (!items.isEmpty()) {
                createAlbumFromStory((StoryDescriptionItem) items.get(0));
            }
            return true;
        } else if (cId == R.id.bC) {
            List<T> items = null;
            if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                items = getSelectedItems();
            }
            // A story opens only when the type is multi-select and exactly one item is selected.
            if ((null != items) && (1 == items.size())) {
                openStory(items.get(0));
            }
            clearSelection();
            return true;
        } else if (cId == R.id.bM) {
            shareErrorDialogHelper.showCopyrightWarning(parentActivity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    // Passing null makes shareDescriptionItems use the current selection.
                    shareDescriptionItems(null);
                }
            });
            return true;
        } else if (cId == R.id.bx) {
            // launch explorer
            notifySlideCastingLoaded();
            return true;
        } else if (cId == R.id.bw) {
            shareErrorDialogHelper.showCopyrightWarning(parentActivity, new WarningDialogCallback() {
                @Override
                public final void onConfirmed() {
                    showShareOptionsDialog(null);
                }
            });
            return true;
        } else if (aEvent.getItemId() == R.id.gt || aEvent.getItemId() == R.id.gu) {
            // Print call print service
            ArrayList<DescriptionItem> selectedItemlist = new ArrayList<DescriptionItem>(getSelectedDescriptionItems());
            PrintServiceInfo.Builder printServiceInfoBuilder = new PrintServiceInfo.Builder();
            printServiceInfoBuilder.setActivity(parentActivity);
            printServiceInfoBuilder.setFragment(this);
            printServiceInfoBuilder.setQuery(query);
            printServiceInfoBuilder.setItems(selectedItemlist);
            printServiceInfoBuilder.setScreenName(getPrintScreenName(query.getTypeOfItem()));
            PrintServiceInfo callPrintServiceInfo = printServiceInfoBuilder.build();
            mPrintServiceUtil.launchPrintShop(callPrintServiceInfo);
        } else if (cId == R.id.bz) {
            if (descriptionItemAdapter == null) {
                mLog.d(TAG, "performDownload, mDescriptionItemAdapter is null!");
                return true;
            }
            List<DescriptionItem> selectedItems = null;
            if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                selectedItems = getSelectedDescriptionItems();
            }

            if (selectedItems != null) {

                // More than one selected item downloads as a batch and one downloads alone; both
                // are tracked first. An empty selection only clears the adapter's selection.
                if (selectedItems.size() > 1) {
                    trackMediaDownload(selectedItems, new ArrayMap<String, String>());
                    mDownloadHelper.downloadItems(selectedItems, false, false);
                } else if (selectedItems.size() == 1) {
                    trackMediaDownload(selectedItems, new ArrayMap<String, String>());
                    mDownloadHelper.downloadItem(selectedItems.get(0), false, false);
                } else {
                    descriptionItemAdapter.clearSelection();
                }
            }
            clearSelection();
            return true;

        } else if (cId == R.id.bA) {
            performFavorite(true);
            return true;
        } else if (cId == R.id.by && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
            if (descriptionItemAdapter == null) {
                mLog.d(TAG, "performDelete, mDescriptionItemAdapter is null!");
                return true;
            }
            ArrayList<DescriptionItem> selectedItems = (ArrayList<DescriptionItem>) getSelectedDescriptionItems();
            if (1 < selectedItems.size()) {
                deleteItems(selectedItems, cId == R.id.bI, descriptionItemAdapter.getItemCount());
            } else if (1 == selectedItems.size()) {
                if (cId == R.id.bI) {
                    deleteItem(selectedItems.get(0), descriptionItemAdapter.getSelectedCount());
                } else {
                    deleteItem(selectedItems.get(0), descriptionItemAdapter.getSelectedCount());
                }
            } else {
                descriptionItemAdapter.clearSelection();
            }
            return true;
        }

        // isClearable is false only when the pick branch asked to keep the selection for the
        // picker result.
        if (isClearable) {
            clearSelection();
        }
        return false;
    }

    /**
     * Hands the selected items to the activity only when it listens for slide-casting data;
     * otherwise nothing happens.
     */
    private void notifySlideCastingLoaded() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof SlideCastingDataLoadListener) {
            List<DescriptionItem> selectedItems = getSelectedDescriptionItems();
            SlideCastingDataLoadListener castingDataLoadListener = (SlideCastingDataLoadListener) parentActivity;
            castingDataLoadListener.slideCastingDataItemsLoaded(selectedItems, parentActivity);
        }
    }

    /**
     * Gives the analytics screen name for print. Only the two story types have names; every other
     * type reports "Unknown".
     */
    private static String getPrintScreenName(final String aQueryName) {
        switch (aQueryName) {
            case "TYPE_STORY_WITH_SPECIFIC_SCENES":
                return "Smart Albums Scenes";
            case "GALLERY_STORIES":
                return "Photo Video Stories";
            default:
                return "Unknown";
        }
    }

    /**
     * Result of the picker grid opened by the pick item. On RESULT_OK with a non-empty selection
     * and a group in the intent, the selected items are added to that group. The selection is
     * cleared in every case.
     */
    @Override
    public final void onResultReceived(int aResultCode, Intent aData) {
        if (Activity.RESULT_OK == aResultCode) {
            List<DescriptionItem> selectedItems = null;
            if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
                selectedItems = getSelectedDescriptionItems();
            }
            if ((null != selectedItems) && !selectedItems.isEmpty()) {
                GroupDescriptionItem groupDescItem = QueryLogicHelper.groupItemFromIntent(aData);
                if (null != groupDescItem) {
                    mFragmentAlbumHelper.dispatchCursorQuery(query, new ArrayList<DescriptionItem>(selectedItems), groupDescItem, this);
                }
            }
        }
        clearSelection();
    }

    /**
     * Turns the selection into DescriptionItems. On the gallery list each selected story expands
     * to all of its items, so two stories of 3 and 5 items give 8. On the scene list each item
     * converts one to one, and every other type gives an empty list.
     */
    private List<DescriptionItem> getSelectedDescriptionItems() {
        List<T> selectedItems = getSelectedItems();
        ArrayList<DescriptionItem> selectedDescriptionItems = new ArrayList<>();
        if ("GALLERY_STORIES".equals(query.getTypeOfItem())) {
            addStoryGroupItems(selectedItems, selectedDescriptionItems);
        } else if ("TYPE_STORY_WITH_SPECIFIC_SCENES".equals(query.getTypeOfItem())) {
            addStoryItems(selectedItems, selectedDescriptionItems);
        }
        return selectedDescriptionItems;
    }

    private void addStoryItems(List<T> selectedItems, List<DescriptionItem> selectedDescriptionItems) {
        for (T item : selectedItems) {
            selectedDescriptionItems.add(mDescriptionItemHelper.toDescriptionItem((StoryItemDescription) item));
        }
    }

    private void addStoryGroupItems(List<T> selectedItems, List<DescriptionItem> selectedDescriptionItems) {
        for (T item : selectedItems) {
            List<StoryItemDescription> storyItems = ((StoryDescriptionItem) item).getStoryItems();
            List<DescriptionItem> itemLst = mDescriptionItemHelper.toDescriptionItems(storyItems);
            selectedDescriptionItems.addAll(itemLst);
        }
    }

    /**
     * Opens the details of one share resource. Group resources (albums, collections and playlists)
     * use the shared-playlist info action with the share location and the DTO; single items use
     * the details action with this fragment as callback. Any exception shows the generic error
     * toast.
     */
    protected final void openShareItemDetails(ShareDescriptionItem shareItem, ShareResourceDescriptionItem shareResource) {
        try {

            DescriptionItem item = mRemoteDescriptionFactory.createShareDescriptionItem(shareItem, shareResource, mCsDtoBuilder);

            if (item instanceof GroupDescriptionItem) {
                Bundle cDetailsBundle = BundleFactory.createBundle();
                cDetailsBundle.putString("path", item.getIdPathFile());
                if (item instanceof PictureAlbumsDescriptionItem) {
                    cDetailsBundle.putString("item_type", "PICTURE_ALBUMS");
                } else if (item instanceof VideoCollectionsDescriptionItem) {
                    cDetailsBundle.putString("item_type", "COLLECTIONS");
                } else if (item instanceof SongGroupsDescriptionItem) {
                    cDetailsBundle.putString("item_type", "PLAYLISTS");
                }

                cDetailsBundle.putString("share_uid", item.getShareUid());
                cDetailsBundle.putString("server", item.getServer());
                cDetailsBundle.putString("share_location",
                        ((GroupDescriptionItem) item).getShareLocation());
                cDetailsBundle.putString("share_media_server", item.getShareMediaServer());
                cDetailsBundle.putSerializable("share_item_dto", item);
                mRetrieveSharedPlaylistInfoActionFactory.create(getActivity()).execute(cDetailsBundle, null);
            } else {
                Bundle cDetailsBundle = BundleFactory.createBundle();
                cDetailsBundle.putString("path", item.getIdPathFile());

                if (item instanceof PictureDescriptionItem) {
                    cDetailsBundle.putString("item_type", "PICTURE");
                } else if (item instanceof MovieDescriptionItem) {
                    cDetailsBundle.putString("item_type", "MOVIE");
                } else if (item instanceof DocumentDescriptionItem) {
                    cDetailsBundle.putString("item_type", "DOCUMENT");
                } else if (item instanceof FolderDescriptionItem) {
                    cDetailsBundle.putString("item_type", "BROWSE FOLDER");
                    mBundleHelperProvider.get();
                    // For a folder the whole bundle is replaced by a path bundle, so the path and
                    // item type set above are dropped; the share uid and server below are still
                    // added.
                    cDetailsBundle = BundleHelper.createPathBundle(item, true, item.getFileType());
                } else if (item instanceof SongDescriptionItem) {
                    cDetailsBundle.putString("item_type", "SONG");
                }

                cDetailsBundle.putString("share_uid", item.getShareUid());
                cDetailsBundle.putString("server", item.getServer());
                mRetrieveDetailsActionFactory.create(getActivity()).execute(cDetailsBundle, this);
            }
        } catch (Exception exc) {
            mLog.d(TAG, "Can't get info for item: %s, %s", exc, shareItem, shareResource);
            mToastFactory.makeTextFromResource(R.string.nE, Toast.LENGTH_LONG).show();
        }
    }

    protected final void downloadContactsAndGroups(final boolean isContacts, final boolean isGroup, final String shareUid) {
        mLog.d(TAG, "downloadContactsAndGroups :: isContact : %b ::isGroup : %b :: ShareUid :: %s",
                isContacts, isGroup, shareUid);
        // && binds tighter than ||, so this means the group list is non-empty or the contact list
        // is non-empty. A share token is then fetched first; a null token only omits the share
        // fields from the call arguments.
        if (groupsGetAndDownload != null && !groupsGetAndDownload.isEmpty() || contactsGetAndDownload != null && !contactsGetAndDownload.isEmpty()) {
            // the shared token is needed before the contacts and groups can be fetched
            new GetSharedToken(mLog, mLooperUtils, shareUid, null, "contact_group_download") {
                @Override
                protected void onSharedTokenReady(String shareToken) {
                    nabDownloadCall(isContacts, isGroup, shareToken, shareUid);
                }
            }.execute();
        } else {
            nabDownloadCall(isContacts, isGroup, null, null);
        }
    }

    /**
     * Builds the arguments for NAB call 20. Only non-empty lists of the requested kinds are added,
     * and the share uid and token only when both are non-null. For example, contacts only, with
     * contactsDirectDownload holding two ids and no token, gives one entry:
     * CONTACTS_DIRECT_DOWNLOAD with those two ids.
     */
    private void nabDownloadCall(boolean isContacts, boolean isGroup,
            String aSharedAccessToken, String itemUid) {
        mLog.d(TAG, "nabDownloadCall :: isContact : %b ::isGroup :%b :: shareToken : %s :: shareUid : %s",
                isContacts, isGroup, aSharedAccessToken, itemUid);
        Map<String, Object> argsMap = new HashMap<>();
        if (isContacts) {
            if (contactsGetAndDownload != null && !contactsGetAndDownload.isEmpty()) {
                argsMap.put("CONTACTS_GET_AND_DOWNLOAD", contactsGetAndDownload);
            }
            if (contactsDirectDownload != null && !contactsDirectDownload.isEmpty()) {
                argsMap.put("CONTACTS_DIRECT_DOWNLOAD", contactsDirectDownload);
            }
        }
        if (isGroup) {
            if (groupsGetAndDownload != null && !groupsGetAndDownload.isEmpty()) {
                argsMap.put("GROUPS_GET_AND_DOWNLOAD", groupsGetAndDownload);
            }
            if (groupsDirectDownload != null && !groupsDirectDownload.isEmpty()) {
                argsMap.put("GROUPS_DIRECT_DOWNLOAD", groupsDirectDownload);
            }
        }
        if (aSharedAccessToken != null && itemUid != null) {
            argsMap.put("shareUid", itemUid);
            argsMap.put("shareToken", aSharedAccessToken);
        }
        mSynclistener.onStorageFull();
        nabSyncServiceHandler.makeServiceCall(20, argsMap);
    }


    /**
     * Leaves share mode, hides a running selection and updates the grid activity; it always allows
     * selection.
     */
    @Override
    public final boolean canSelectItems() {
        shareMode = false;
        if (isAdapterSelecting()) {
            showSelection(false);
        }
        updateGridActivity(true);
        return true;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Hook called by ViewShareResultHandler when a share on the unviewed list has been marked
     * viewed and is still in the adapter; it does nothing here.
     */
    protected void onShareViewed() {
    }

    @Override
    protected final void openItem(DescriptionItem item) {
        if (item == null) {
            mLog.e(TAG, "item is null!!");
        } else {
            // The group key is reset first, so a key from an earlier item does not stay when this
            // list has no story key.
            filesVisitor.setGroupKey((String) null);
            if (storyKey != null) {
                filesVisitor.setGroupKey(storyKey);
            }
            item.setAdapterType(getItemType());
            // Items without an author take the query's artist name.
            if (TextUtils.isEmpty(item.getAuthor())) {
                item.setAuthor(query.getArtistName());
            }
            filesVisitor.setTotalCount(getAdapterCount());
            // In get-content picker mode, the item is picked and returned to the caller instead of
            // being opened. The result arrives in onPathSelected.
            if (pickerForGetContent) {
                try {
                    files.requestThumbnail(item);
                } catch (ModelException e) {
                    e.printStackTrace();
                    // Passing false means the pick failed for a reason other than the user
                    // cancelling, so setSelectionEnabled shows the failure toast.
                    setSelectionEnabled(false);
                }
            } else {
                files.openItemWithVisitor(item, filesVisitor);
            }
            clearSelection();
        }
    }

    /**
     * Request and result codes are ignored; any activity result reloads the list.
     */
    @Override
    protected final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        reloadAfterRefresh();
    }

    @Override
    protected final void reloadAfterRefresh() {
        super.reloadAfterRefresh();
        // The action mode is finished after the reload, since its selection no longer matches the
        // reloaded data.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * After a delete, a vault sync is requested, the favorite timestamp is updated, and message
     * 240 with groupKey is delivered. Handler.dispatchMessage handles it on the calling thread,
     * not on the looper. The list then reloads, and true marks the action as handled.
     */
    @Override
    protected final boolean onDeleteAction(FileAction action) {
        mVaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
        mPep.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
        Message message = Message.obtain();
        message.what = 240;
        message.obj = groupKey;
        mMessageLooperThread.getHandler().dispatchMessage(message);
        reloadAfterRefresh();
        return true;
    }

    @Override
    protected final boolean onRefreshAction(FileAction action) {
        // Same as a delete, but no group message is sent.
        mVaultSyncManager.requestSync(VaultSyncManager.RequestSyncType.DATA_CHANGED);
        mPep.setLong("data_change_type_favorite_timestamp", System.currentTimeMillis());
        reloadAfterRefresh();
        return true;
    }

    @Override
    protected final boolean onAddToAlbumAction(FileAction action) {
        // Records the album change time; returning false leaves the action unhandled here.
        mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
        return false;
    }

    @Override
    protected final boolean onCreateAlbum() {
        mPep.setLong("data_change_type_album_timestamp", System.currentTimeMillis());
        return false;
    }

    @Override
    protected final boolean onActionFailed() {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent aEvent) {
        // Touches are never consumed, so the RecyclerView still gets them.
        return false;
    }

    @Override
    protected final void prepareActionMode(ActionMode aActionMode, Menu aMenu) {
        super.prepareActionMode(aActionMode, aMenu);
        // The menu helper shows or hides items to suit the current query type and selection.
        mFragmentMenuHelper.prepareMenu(mLog, aMenu, query.getTypeOfItem(), getSelectedItems(), null, null);
        bindCountBadge(aMenu, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        Activity parentActivity = getFragmentActivity();
        if (null == parentActivity || descriptionItemAdapter == null) {
            return;
        }

        // While an action mode is open, a tap toggles selection through the long-click path,
        // except while the adapter is loading more items.
        if (actionMode != null && !descriptionItemAdapter.isLoadingMore()) {
            onItemLongClick(parent, view, position, id);
        } else {
            AbstractCursorDescriptionItem item = descriptionItemAdapter.getItem(position);

            if (item == null) {
                return;
            }
            // A click that changed the selection only refreshes the selection state and the
            // action-mode title; it does not open anything.
            if (toggleItemSelection(view, (T) item, position)) {
                updateSelectedPosition(position, (T) item);
                parent.invalidate();
                invalidateActionMode();
                updateActionModeTitle(actionMode);
            } else {
                AbstractCursorDescriptionItem data = descriptionItemAdapter.getItem(position);
                if (data != null) {
                    if (data instanceof StoryDescriptionItem) {
                        openStory((T) data);
                    } else if (data instanceof StoryItemDescription) {
                        // Story items are opened through the DescriptionItem the converter finds
                        // for their media id; an unknown id opens nothing.
                        DescriptionItem currentItem = mStoryToDescriptionItemConverter.getDescriptionItemByMediaId(((StoryItemDescription) data).getMediaId());
                        if (currentItem != null) {
                            currentItem.setContentNumber(position);
                            openItem(currentItem);
                        }
                    } else if (data instanceof ShareDescriptionItem) {
                        ShareDescriptionItem cShareItem = (ShareDescriptionItem) data;
                        // A share with one resource opens it directly. A share with several opens
                        // a share screen for the first resource group, and an empty share is
                        // ignored.
                        if (1 == cShareItem.getTotalResourceCount()) {
                            openShareResource(cShareItem,
                                    cShareItem.getResourceSummaryGroups().get(0).getSample(),
                                    position);
                        } else if (1 < cShareItem.getTotalResourceCount()) {
                            Bundle args = new Bundle();
                            args.putSerializable("share_item_dto", data);
                            if (putShareGroupArguments(args, (ResourceGroup) ((ShareDescriptionItem) data).getResourceSummaryGroups().get(0))) {
                                startShareActivity(parentActivity.getBaseContext(), (ShareDescriptionItem) data, args);
                            } else {
                                mLog.d(TAG, "not supported item: %s", data);
                            }
                        } else {
                            mLog.d(TAG, "empty share, ignored");
                        }
                    } else if (QueryLogicHelper.isShareByMeResourceQuery(query.getTypeOfItem())
                            || QueryLogicHelper.isShareWithMeResourceQuery(query.getTypeOfItem())) {
                        ShareResourceDescriptionItem resource = (ShareResourceDescriptionItem) data;
                        openShareResource(shareItem, resource, position);
                    }
                }
            }
        }
    }

    /**
     * Fills the share screen arguments for a resource group: adapter type, view mode and menu.
     * Albums, collections, folders and playlists with more than one member list the groups; with
     * one member (or zero) they list that group's contents. For example, three shared-with-me
     * picture albums give "PICTURE_ALBUMS_SHRE_WITH_ME", menu n, view mode 1. Unknown types return
     * false with no name set.
     */
    private boolean putShareGroupArguments(Bundle aArgs, ResourceGroup aGroup) {
        boolean cRet = false;
        // The same group maps to "…_SHRE_WITH_ME" or "…_SHARE_BY_ME" types, depending on which
        // side of the share this list is on.
        boolean isShareWithMe = QueryDto.isShareWithMeRelatedQuery(query.getTypeOfItem());
        aArgs.putBoolean("share_on_click", true);
        if (CsDtoBuilder.isPicture(aGroup)) { // Images
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "PICTURE_SHRE_WITH_ME" : "PICTURE_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 1);
            aArgs.putInt("options_menu_res_id", R.menu.s);
            cRet = true;
        } else if (CsDtoBuilder.isMovie(aGroup)) { // Videos
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "VIDEO_SHRE_WITH_ME" : "VIDEO_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 1);
            aArgs.putInt("options_menu_res_id", R.menu.v);
            cRet = true;
        } else if (CsDtoBuilder.isPictureAlbum(aGroup)) { // Albums
            if (1 < aGroup.getCount()) {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "PICTURE_ALBUMS_SHRE_WITH_ME" : "PICTURE_ALBUMS_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.n);
            } else {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME" : "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.s);
            }
            aArgs.putByte("adapter_view_mode", (byte) 1);
            cRet = true;
        } else if (CsDtoBuilder.isVideoCollection(aGroup)) { // Collections
            if (1 < aGroup.getCount()) {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "VIDEO_PLAYLIST_SHRE_WITH_ME" : "VIDEO_PLAYLIST_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.t);
            } else {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME" : "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.v);
            }
            aArgs.putByte("adapter_view_mode", (byte) 1);
            cRet = true;
        } else if (CsDtoBuilder.isDocument(aGroup)) { // Documents
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "DOCUMENT_SHRE_WITH_ME" : "DOCUMENT_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 0);
            aArgs.putInt("options_menu_res_id", R.menu.p);
            cRet = true;
        } else if (CsDtoBuilder.isSong(aGroup)) { // Music
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "SONG_SHRE_WITH_ME" : "SONG_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 0);
            aArgs.putInt("options_menu_res_id", R.menu.u);
            cRet = true;
        } else if (CsDtoBuilder.isFolder(aGroup)) { // Folders
            if (1 < aGroup.getCount()) {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "FOLDERS_SHRE_WITH_ME" : "FOLDERS_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.r);
            } else {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME" : "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.q);
            }
            aArgs.putByte("adapter_view_mode", (byte) 0);
            cRet = true;
        } else if (CsDtoBuilder.isSongPlaylist(aGroup)) { // Playlists
            if (1 < aGroup.getCount()) {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "SONG_PLAYLIST_SHRE_WITH_ME" : "SONG_PLAYLIST_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.t);
            } else {
                aArgs.putString("adapter_type",
                        isShareWithMe ?
                                "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME" : "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME");
                aArgs.putInt("options_menu_res_id", R.menu.u);
            }
            aArgs.putByte("adapter_view_mode", (byte) 0);
            cRet = true;
        } else if (CsDtoBuilder.isContacts(aGroup)) {
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "CONTACTS_SHRE_WITH_ME" : "CONTACTS_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 0);
            aArgs.putBoolean("share_contact_edit", true);
            aArgs.putInt("options_menu_res_id", R.menu.am);
            cRet = true;
        } else if (CsDtoBuilder.isGroups(aGroup)) {
            aArgs.putString("adapter_type",
                    isShareWithMe ?
                            "GROUPS_SHRE_WITH_ME" : "GROUPS_SHARE_BY_ME");
            aArgs.putByte("adapter_view_mode", (byte) 0);
            aArgs.putBoolean("share_groups_edit", true);
            aArgs.putInt("options_menu_res_id", R.menu.al);
            cRet = true;
        }
        // A single-member group is named after its sample when there is one, and a larger group
        // gets a generated description; a count of 0 gets no name.
        if (cRet) {
            if (1 == aGroup.getCount()) {
                if (aGroup.getSample() != null) {
                    aArgs.putString("name", aGroup.getSample().getName());
                }
            } else if (1 < aGroup.getCount()) {
                aArgs.putString("name", mShareStringsHelper.getGroupDescription(aGroup));
            }
        }
        return cRet;
    }

    private void startShareActivity(Context aContext, ShareDescriptionItem aShareItem, Bundle aArgs) {
        Intent cIntent = IntentFactory.createIntentForClass(aContext, ShareActivity.class);
        cIntent.putExtra("share_uid", aShareItem.getContentToken());
        // The extras in aArgs are added after the content token, so a "share_uid" inside aArgs
        // replaces it. FLAG_ACTIVITY_NEW_TASK is set because callers may pass a base context
        // instead of the activity.
        cIntent.putExtras(aArgs);
        cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aContext.startActivity(cIntent);
        markShareViewed(aShareItem, true);
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position, long id) {
        clearSearchFocus(searchView);

        if (null == descriptionItemAdapter) {
            return;
        }
        // Current-share lists and get-content pickers never start a selection.
        if (QueryLogicHelper.isCurrentSharesQuery(query.getTypeOfItem())
                || pickerForGetContent) {
            return;
        }

        // Any earlier selection and action mode end before a new selection starts.
        this.clearSelectedItem();
        finishActionMode();
        AbstractCursorDescriptionItem item = null;
        if (this.recyclerView != null && this.recyclerView.getAdapter() instanceof AbstractDescriptionItemAdapter) {
            AbstractDescriptionItemAdapter adapter = (AbstractDescriptionItemAdapter) this.recyclerView.getAdapter();
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            // The GridLayoutManager check must come first, since it extends LinearLayoutManager.
            // Only linear lists subtract the header count, so position 5 under one header reads
            // cached item 4.
            if (layoutManager instanceof GridLayoutManager) {
                item = descriptionItemAdapter.getCachedItem(position);
            } else if (layoutManager instanceof LinearLayoutManager) {
                int posititonWithHeader = position - adapter.getHeaderCount();
                item = descriptionItemAdapter.getCachedItem(posititonWithHeader);
            } else if (layoutManager instanceof MosaicLayoutManager) {
                item = descriptionItemAdapter.getCachedItem(position);
            }
        }
        if (item != null) {
            AbstractDescriptionItemAdapter abstractDescriptionItemAdapter = (AbstractDescriptionItemAdapter) descriptionItemAdapter;
            abstractDescriptionItemAdapter.setItemSelected((AbstractDescriptionItem) item, true);
            // selectedPosition is kept so that onCreateActionModeMenu can find the long-pressed
            // item once super opens the action mode.
            item.setContentNumber(position);
            this.selectedPosition = position;
            descriptionItemAdapter.notifyDataSetChanged();
            super.onItemLongClick(parent, view, position, id);
        }
    }

    @Override
    public final void openFlashBacks() {
        notifySlideCastingLoaded();
    }

    /**
     * A resource button on a share row was tapped. A group with exactly one member opens that
     * member, and documents first get a download, open or details choice. Larger groups open the
     * share screen with group arguments.
     */
    @Override
    public final void onResourceClick(final ShareDescriptionItem shareItem, final int position) {

        final Activity activity = getActivity();
        if (null != activity && null != shareItem) {
            List<ResourceSummaryGroup> roles = shareItem.getResourceSummaryGroups();
            if (roles != null && position <= (roles.size() - 1) &&
                    1 == roles.get(position).getCount()) { // item
                final ShareResourceDescriptionItem sample = roles.get(position)
                        .getSample();
                if (CsDtoBuilder.isDocument(sample)) { // document
                    SelectionDialog.OnItemSelectionListener cItemSelectionListener = new SelectionDialog.OnItemSelectionListener() {

                        @Override
                        public final void onItemSelected(int aWhich, SelectionDialog aDialog) {
                            // Indices match the document array R.array.u, the same array used for
                            // single-document shares in onShareClick.
                            if (0 == aWhich) { // download file
                                downloadResourceFile(shareItem, sample);
                            } else if (1 == aWhich) { // open file
                                openShareResource(shareItem, sample, position);
                            } else if (2 == aWhich) { // file details
                                openShareItemDetails(shareItem, sample);
                            }
                        }

                        @Override
                        public final void onDismissed() {
                        }
                    };
                    SelectionDialog cItemSelectionDialog = new SelectionDialog(activity);
                    cItemSelectionDialog.setTitle(R.string.nC);
                    cItemSelectionDialog.setItemsFromResource(R.array.u, -1);
                    cItemSelectionDialog.setOwnerActivity(activity);
                    cItemSelectionDialog.setSelectionListener(cItemSelectionListener);
                    cItemSelectionDialog.show();
                } else {
                    openShareResource(shareItem, sample, position);
                }
            } else {// Group
                Bundle args = new Bundle();
                args.putSerializable("share_item_dto", shareItem);
                if (putShareGroupArguments(args, (ResourceGroup) shareItem.getResourceSummaryGroups().get(position))) {
                    startShareActivity(activity.getBaseContext(), shareItem, args);
                } else {
                    mLog.d(TAG, "onResourceClick, not supported item: %s", shareItem);
                }
            }
        }
    }

    /** An action mode takes the search view's focus (and so its keyboard) away. */
    private void prepareActionMode() {
        clearSearchFocus(searchView);
    }

    /**
     * searchView only exists for the gallery list's options menu, hence the null check.
     */
    private static void clearSearchFocus(SearchView searchView) {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Asks to confirm deleting a share made by me or leaving a share made with me. Other list
     * types return without showing anything. The request runs as a ShareRequestTask that reports
     * to the handler below.
     */
    final void showShareDialog(final Activity hostActivity, final T item) {
        final ShareResultHandler handler = new ShareResultHandler() {
            @Override
            public final void onShareRequestError(final ModelException ex) {
                // The error callback may come from a background thread, so the toast is posted to
                // the UI thread.
                mDialogFactory.dismissDialog(hostActivity, loadingDialog);

                Runnable resultRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mToastFactory.makeTextFromResource(R.string.or, Toast.LENGTH_LONG).show();
                    }
                };
                hostActivity.runOnUiThread(resultRunnable);
            }

            @Override
            public final void onShareRequestStarted() {
                createLoadingDialogIfNeeded();
                mDialogFactory.showDialog(hostActivity, loadingDialog);
            }

            @Override
            public final void onShareRequestSuccess(ShareRequestResult result) {
                mDialogFactory.setDelayedDismiss(getActivity(),
                        loadingDialog,
                        null,
                        R.string.oq);
                // If the item is still listed, the loading dialog stays until the next content
                // change or overlay clears it, once the list has dropped the share; otherwise it
                // is cleared at once.
                if (-1 != descriptionItemAdapter.indexOfItem(item)) {
                    delayedDismissDialog = true;
                } else {
                    mDialogFactory.clearDelayedDialog(true);
                    delayedDismissDialog = false;
                }
            }
        };

        String shareDesc;
        DialogInterface.OnClickListener onAccept;
        if ("SHARE_BY_ME".equals(query.getTypeOfItem())) {
            shareDesc = getString(R.string.lA);
            onAccept = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ShareRequestTask(mLog, mLooperUtils, null, mShareManager, handler).execute(
                            ShareRequestParams.deleteShare(item.getContentToken()));
                }
            };
        } else if ("SHRE_WITH_ME".equals(query.getTypeOfItem())) {
            shareDesc = getString(R.string.hZ);
            onAccept = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ShareRequestTask(mLog, mLooperUtils, null, mShareManager, handler).execute(
                            ShareRequestParams.leaveShare(item.getContentToken()));
                }
            };
        } else {
            return;
        }

        String dialogBody = getString(R.string.lB);
        String acceptLabel = getString(R.string.lz);
        String closeLabel = getString(R.string.ck);

        DialogDetails details = new DialogDetails(hostActivity, DialogDetails.MessageType.WARNING, dialogBody, shareDesc, acceptLabel, onAccept, closeLabel, null);

        CustomAlertDialog alertDialog = DialogFactory.createAlertDialog(details);
        alertDialog.setOwnerActivity(hostActivity);
        mDialogFactory.showDialog(hostActivity, alertDialog);
    }

    /**
     * True only for a share with exactly one resource whose first group's sample is a document.
     */
    final boolean isSingleDocumentShare(T item) {
        if (item instanceof ShareDescriptionItem) {
            if (1 == ((ShareDescriptionItem) item).getTotalResourceCount()) {
                if (CsDtoBuilder.isDocument(((ShareDescriptionItem) item)
                        .getResourceSummaryGroups().get(0).getSample())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the sharer's phone number up in the device contacts. Any returned row means the sharer
     * is present. A missing sharer or number, or any exception, gives false, and the cursor is
     * closed in every case.
     */
    private boolean isSharerInContacts(T item) {
        boolean isContactPresent = false;
        String phoneNumber;

        try {
            if (item instanceof ShareDescriptionItem) {

                User cSharer = ((ShareDescriptionItem) item).getSharer();
                phoneNumber = null != cSharer ? cSharer.getPhoneNumber() : null;

                if (null == phoneNumber) {
                    return false;
                }
            } else {
                return false;
            }

            Cursor cursor = null;
            try {
                // The number is URL-encoded, with UTF-8, before being appended to the phone lookup
                // filter URI.
                Uri usersUri = Uri.withAppendedPath(ContactsContract
                        .PhoneLookup.CONTENT_FILTER_URI, URLEncoder.encode(phoneNumber, "UTF-8"));
                cursor = getActivity().getContentResolver().query(usersUri,
                        contactNameProjection, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    isContactPresent = true;
                    mLog.info(TAG, "isContactPresent(%s): true", phoneNumber);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            isContactPresent = false;
        }
        return isContactPresent;
    }


    /**
     * Load-finished callback from the adapter. It may run off the UI thread, so view changes are
     * posted to it. A scroll load ends here, and the 1000 ms wait before the next page restarts
     * from now.
     */
    @Override
    public final void onRefresh() {
        mLog.d(TAG, "onLoadingFinished.called");
        final Activity activity = getActivity();
        if (scrollLoading && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    lastScrollLoadTime = System.currentTimeMillis();
                    scrollLoading = false;
                }
            });
        }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result reapplies the mosaic pattern (the one onCreateView sets), and a non-empty one
                    // removes the empty-state overlay.
                    if (descriptionItemAdapter != null && getAdapterCount() == 0) {
                        if (2 == viewMode) {
                            applyMosaicLayout(R.xml.b);
                        }
                    } else {
                        removeOverlay();
                    }
                }
            });
        }
    }

    /**
     * Contacts and groups go through the NAB download of the share; any other resource is turned
     * into a DescriptionItem and queued alone. A ModelException shows the generic error toast.
     */
    private void downloadResourceFile(ShareDescriptionItem shareItem, ShareResourceDescriptionItem shareResource) {
        mLog.d(TAG, "downloadResourceFile: %s", shareResource.getType());
        try {
            if (CsDtoBuilder.isContacts(shareResource)) {
                downloadContactsAndGroups(true, false, shareItem.getContentToken());
            } else if (CsDtoBuilder.isGroups(shareResource)) {
                downloadContactsAndGroups(false, true, shareItem.getContentToken());
            } else {
                final DescriptionItem item = mRemoteDescriptionFactory.createShareDescriptionItem(shareItem, shareResource, mCsDtoBuilder);
                mDownloadHelper.downloadItem(item, false, false);
            }
            mLog.d(TAG, "adding to download: %s", shareResource);
        } catch (ModelException ex) {
            ex.printStackTrace();
            mToastFactory.makeTextFromResource(R.string.nE, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens one share resource. Contacts and groups are only marked viewed. Playlists and folders
     * open a share screen built from the resource, without a header. Anything else opens through
     * the visitor, with the position as its content number. Every non-contact path marks the share
     * viewed, even when no screen could be built.
     */
    void openShareResource(final ShareDescriptionItem shareItem, final ShareResourceDescriptionItem shareResource, final int position) {
        mLog.d(TAG, "openResource: %s, share: %s", shareResource, shareItem);
        try {

            if (CsDtoBuilder.isContacts(shareResource)) {
                markShareViewed(shareItem, true);
            } else if (CsDtoBuilder.isGroups(shareResource)) {
                markShareViewed(shareItem, true);
            } else {
                if ("playlist".equalsIgnoreCase(shareResource.getType()) || CsDtoBuilder.isFolder(shareResource)) {
                    Bundle cArgs = new Bundle();
                    DescriptionItem item;
                    if (CsDtoBuilder.isFolder(shareResource)) {
                        item = mRemoteDescriptionFactory.createShareFolderItem(shareItem.getContentToken(), shareResource);
                    } else {
                        item = mRemoteDescriptionFactory.createShareGroupItem(
                                shareItem.getContentToken(),
                                shareResource,
                                mCsDtoBuilder);
                    }
                    if (putShareGroupArguments(cArgs, shareResource)) {
                        cArgs.putString("server", item.getServer());
                        cArgs.putString("share_uid", item.getShareUid());
                        cArgs.putString("share_media_server",
                                item.getShareMediaServer());
                        cArgs.putString("share_dv_server", item.getDvServer());
                        if (item instanceof GroupDescriptionItem) {
                            cArgs.putString("share_location", ((GroupDescriptionItem) item).getShareLocation());
                        } else {
                            cArgs.putString("share_location", ((FolderDescriptionItem) item).getShareLocation());
                        }

                        cArgs.putBoolean("show_header_view", false);
                        startShareActivity(getActivity(), shareItem, cArgs);
                    }
                } else {
                    DescriptionItem item = mRemoteDescriptionFactory.createShareDescriptionItem(shareItem, shareResource, mCsDtoBuilder);
                    item.setContentNumber(position);
                    files.openItemWithVisitor(item, descriptionFilesVisitor);
                }

                markShareViewed(shareItem, true);
            }

        } catch (ModelException ex) {
            ex.printStackTrace();
            mToastFactory.makeTextFromResource(R.string.nE, Toast.LENGTH_LONG).show();
        }
    }

    final void markShareViewed(ShareDescriptionItem shareItem, boolean isViewed) {
        // Only with-me and unviewed lists send the view request, and only for shares not yet
        // viewed since their last change. The request always marks the share viewed.
        if (("SHRE_WITH_ME".equals(query.getTypeOfItem()) || "SHARE_UNVIEWED".equals(query.getTypeOfItem())) && !shareItem.isViewedSinceShareLastModified()) {
            ViewShareResultHandler handler = new ViewShareResultHandler(mShareStateManager, shareItem, getPagingAdapter(), this, true, "SHARE_UNVIEWED".equals(query.getTypeOfItem()));
            new ShareRequestTask(mLog, mLooperUtils, null, mShareManager, handler)
                    .execute(ShareRequestParams.viewShare(shareItem.getContentToken(), true));
        }
    }

    /**
     * The generic part of this cast is unchecked; an adapter that is not a PagingAdapter at all
     * throws, which is caught and gives null.
     */
    @SuppressWarnings("unchecked")
    protected PagingAdapter<ShareDescriptionItem> getPagingAdapter() {
        PagingAdapter<ShareDescriptionItem> pagingAdapter = null;
        try {
            pagingAdapter = (PagingAdapter<ShareDescriptionItem>) descriptionItemAdapter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pagingAdapter;
    }

    public final void resetSelection() {
        clearSelectedItem();
        finishActionMode();
    }

    /**
     * Opens a story's scene screen. The story goes into storyManager under its id, and the id
     * travels as "group_description_item_key" so the new screen can read it back. A get-content
     * picker starts it for result code 49379 so the pick can come back; otherwise it starts as a
     * new task.
     */
    private void openStory(T aItem) {
        Map<String, String> map = new ArrayMap<>();
        map.put("Media Type", "Story");
        map.put("Page", "Photos And Videos Stories");
        mClientAnalytics.trackEventWithParams("Media Open", map);

        StoryDescriptionItem item = (StoryDescriptionItem) aItem;
        Activity parentActivity = getFragmentActivity();
        Bundle args = BundleFactory.createBundle();
        if (picker) {
            args.putBoolean("is_picker", true);
        }
        if (pickerForGetContent) {
            args.putBoolean("is_picker_for_get_content",
                    true);
        }
        if (pickerForSharing) {
            args.putBoolean("is_picker_for_sharing", true);
        }
        args.putString("adapter_type",
                "TYPE_GALLERY_WITH_SPECIFIC_STORY");
        args.putString("name", storyVistorUtil.getDisplayTitle(item));
        args.putInt("options_menu_res_id", R.menu.R);

        storyManager.putItem(item.getStoryID(), item);
        args.putString("group_description_item_key", item.getStoryID());

        Intent gridActivityIntent = IntentFactory.createIntentForClass(parentActivity, GridActivity.class);
        gridActivityIntent.putExtras(args);
        if (pickerForGetContent) {
            parentActivity.startActivityForResult(gridActivityIntent, 49379);
        } else {
            gridActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentActivity.startActivity(gridActivityIntent);
        }
    }

    /**
     * The picked file comes back to the caller as a file intent with RESULT_OK, and the picker
     * activity finishes. This runs on the UI thread because the callback may not.
     */
    @Override
    public final void onPathSelected(final String aPath) {
        mLog.d(TAG, "onPickedItemAvailable(%s)", aPath);
        files.dismissDialog();
        final Activity activity = getFragmentActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = mFileProviderContract.createFileIntent(aPath);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }

            });
        }
    }

    @Override
    public final void onDescriptionItemSelected(final DescriptionItem aItem) {
        mLog.d(TAG, "onPickedItemStartedDownloading(%s)", aItem);
    }

    /**
     * Called when a pick fails. The flag says whether the user cancelled; only failures not caused
     * by the user show a toast.
     */
    @Override
    public final void setSelectionEnabled(boolean aIsDialogCanceledByUser) {
        mLog.d(TAG, "onPickedItemRetrievalFailed(isDialogCanceledByUser==%b)",
                aIsDialogCanceledByUser);
        files.dismissDialog();
        if (!aIsDialogCanceledByUser) {
            Activity activity = getFragmentActivity();
            if (null == activity) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToastFactory.makeTextFromResource(R.string.ti, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public final String getShareUid() {
        return shareUid;
    }

    @Override
    public final ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel getLevel() {
        // Current-share lists listen at ROOT level for share unsync events; every other list
        // listens at OFFSPRING level.
        return QueryLogicHelper.isCurrentSharesQuery(getItemType())
                ? ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel.ROOT
                : ShareUnsyncHandler.ShareUnsyncListener.ListenerLevel.OFFSPRING;
    }

    @Override
    public final String getQueryName() {
        return getItemType();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RecycledViewPoolProvider) {
            recycledViewPool = ((RecycledViewPoolProvider) activity).getRecycledViewPool();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        recycledViewPool = null;
    }

    /**
     * Shares the given items, or the selection when null and the type is multi-select. On the
     * "ALL" list, any movie sends the whole list through shareItems; otherwise the options helper
     * is used, with link sharing when legacy share is off and share links are on. Other types
     * share with the current query. A null or empty list shares nothing, and true is returned in
     * every case.
     */
    final boolean shareDescriptionItems(List<DescriptionItem> aSelectedItems) {
        List<DescriptionItem> items = aSelectedItems;
        if (null == items && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
            items = getSelectedDescriptionItems();
        }
        if (null != items && (!items.isEmpty())) {
            if ("ALL".equals(query.getTypeOfItem())) {
                if (items.size() == 1) {
                    DescriptionItem item = items.get(0);
                    if (item instanceof MovieDescriptionItem) {
                        shareItems(items, new ListQueryDto("ALL"), false);
                    } else if (!mApiConfigManager.isLegacyShareEnabled() && mApiConfigManager
                            .isShareLinkEnabled()) {
                        mShareOptionsHelper.shareItems(getActivity(), items, new ListQueryDto
                                ("ALL"),
                                false, true);
                    } else {
                        mShareOptionsHelper.shareItems(getActivity(), items, new ListQueryDto
                                ("ALL"),
                                false, false);
                    }

                } else {
                    boolean hasMovie = false;
                    for (DescriptionItem item : items) {
                        if (item instanceof MovieDescriptionItem) {
                            hasMovie = true;
                        }
                    }
                    if (hasMovie) {
                        shareItems(items, new ListQueryDto("ALL"), false);
                    } else if (!mApiConfigManager.isLegacyShareEnabled() && mApiConfigManager
                            .isShareLinkEnabled()) {
                        mShareOptionsHelper.shareItems(getActivity(), items, new ListQueryDto
                                ("ALL"),
                                false, true);
                    } else {
                        mShareOptionsHelper.shareItems(getActivity(), items, new ListQueryDto
                                ("ALL"),
                                false, false);
                    }
                }

            } else {
                shareItems(items, query, true);
            }
        }
        return true;
    }

    protected final void showShareOptionsDialog(List<DescriptionItem> aSelectedItems) {
        List<DescriptionItem> cItems = aSelectedItems;
        if (null == cItems && mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
            cItems = getSelectedDescriptionItems();
        }

        // One item that may not be shared blocks the whole list. A null or empty list skips the
        // check and still goes to the helper.
        boolean isShareAllowed = true;
        if ((null != cItems) && !cItems.isEmpty()) {
            for (DescriptionItem item : cItems) {
                if (!FragmentMenuHelper.isShareAllowed(item)) {
                    isShareAllowed = false;
                    break;
                }
            }
        }
        if (isShareAllowed) {
            mShareOptionsHelper.shareItems(getActivity(), cItems, query, true, false);
        }
    }

    /**
     * Marks the selected items as favorites. Items already favorite are skipped, and if all of
     * them are, a toast shows instead. The file action is stored in the download helper before it
     * runs, with this fragment as its callback. Both selections are cleared in every case.
     */
    private void performFavorite(boolean isFavorite) {

        if (descriptionItemAdapter == null) {
            mLog.d(TAG, "performFavorite, mDescriptionItemAdapter is null!");
            return;
        }
        List<DescriptionItem> selectedItems = null;
        if (mFragmentQueryLogicHelper.isMultiSelectType(query.getTypeOfItem())) {
            selectedItems = getSelectedDescriptionItems();
        }
        // For types that are not multi-select, this sets favoriteItems to null, and nothing is
        // marked.
        favoriteItems = selectedItems;

        if (favoriteItems != null) {
            List<DescriptionItem> favoriteList = new ArrayList<>();
            for (DescriptionItem item : favoriteItems) {
                if (!item.isFavorite()) {
                    favoriteList.add(item);
                }
            }
            if (!favoriteList.isEmpty()) {
                mDownloadHelper.setFileAction(mFavoriteFileActionFactory.create(getActivity(),
                        favoriteList, isFavorite));
                FileAction action = mDownloadHelper.getFileAction();
                mBundleHelperProvider.get();
                action.execute(BundleHelper.createDismissBundle(true), this);
            } else {
                mToastFactory.makeTextFromResource(R.string.fQ, Toast.LENGTH_LONG).show();
            }
        }

        descriptionItemAdapter.clearSelection();
        clearSelection();
    }

    /*
     * Provides the month index
     */
    private static int monthIndex(String monthStr) {
        Date parsedDate = null;
        try {
            // month names are matched against English abbreviations
            parsedDate = new SimpleDateFormat("MMM", Locale.ENGLISH).parse(monthStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Reloads the list when a story-completion broadcast arrives, unless there is no adapter yet
     * or paging is active, so a running page load is not interrupted.
     */
    private class StoryCompletionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            if (descriptionItemAdapter == null || descriptionItemAdapter.isPagingActive()) {
                return;
            }
            reloadAfterRefresh();
        }
    }

    /**
     * Receives NAB call results. Success closes the loading dialog and action mode. Call 21 opens
     * the shared contact when the result type is "contacts" and has a resource guid. Call 20 shows
     * the download toast, reports an account change and clears pending selections. Failure clears
     * pending selections and shows the error on the UI thread.
     */
    private class ViewNabResultHandler implements NabResultHandler {

        ErrorDisplayer errorDisplayer;

        @Override
        public void onNabCallSuccess(int id, Map<String, Object> argsMap) {
            mDialogFactory.dismissDialog(getActivity(), CursorDataViewFragment.this.loadingDialog);
            if (actionMode != null) {
                actionMode.finish();
            }
            if (21 == id) {
                String type = null;
                if (argsMap.containsKey("type") && argsMap.get("type") != null) {
                    type = (String) argsMap.get("type");
                }
                if (type != null && type.equals("contacts")
                        && argsMap.containsKey("resource_guid") && argsMap.get("resource_guid") != null) {
                    openSharedContact((String) argsMap.get("resource_guid"));
                }
            } else if (20 == id) {
                mToastFactory.makeTextFromResource(R.string.am, Toast.LENGTH_LONG).show();
                mSynclistener.onAccountChanged();
                clearPendingSelections();
            }

        }

        @Override
        public void onNabCallFail(final NabException exception) {
            clearPendingSelections();
            errorDisplayer = mErrorDisplayerFactory.create(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorDisplayer.showErrorDialog(exception);
                }
            });
        }

        /**
         * Empties, in place, each pending list that exists, so a later download does not resend
         * the same selection.
         */
        private void clearPendingSelections() {
            if (contactsGetAndDownload != null) {
                contactsGetAndDownload.clear();
            }
            if (contactsDirectDownload != null) {
                contactsDirectDownload.clear();
            }
            if (groupsGetAndDownload != null) {
                groupsGetAndDownload.clear();
            }
            if (groupsDirectDownload != null) {
                groupsDirectDownload.clear();
            }
        }
    }

    /**
     * Fetches each resource group of a share on a background thread and records whether any
     * contacts or groups came back. onPostExecute then starts the NAB download only for the kinds
     * found.
     */
    private class GetShareResourcesTask extends AsyncTask {
        boolean contactsDownloaded;
        boolean groupsDownloaded;
        String shareUid;
        List<ResourceSummaryGroup> resourceSummaryGroups;

        @Override
        protected Object doInBackground(Object[] args) {
            for (ResourceSummaryGroup group : resourceSummaryGroups) {
                List<ShareResourceDescriptionItem> contactsGroup = mDownloadHelper.getGroupResources(shareUid, group);
                if (contactsGroup != null && !contactsGroup.isEmpty()) {
                    if (CsDtoBuilder.isContacts(group)) {
                        contactsDownloaded = true;
                    } else if (CsDtoBuilder.isGroups(group)) {
                        groupsDownloaded = true;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object aResult) {
            super.onPostExecute((Void) aResult);
            mLog.d(TAG, "<pickNabResourcesAndDownload >onPostExecute isContact : %b  :: isGroup : %b :: shareUid : %s ",
                    contactsDownloaded, groupsDownloaded, shareUid);
            if (contactsDownloaded || groupsDownloaded) {
                downloadContactsAndGroups(contactsDownloaded, groupsDownloaded, shareUid);
            }
        }

        GetShareResourcesTask(Log aLog, LooperUtils aLooper, String aShareUid, List<ResourceSummaryGroup>
                aResourceSummaryGroups) {
            super(aLog, aLooper);
            this.shareUid = aShareUid;
            this.resourceSummaryGroups = aResourceSummaryGroups;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Gets a share's auth token on a background thread while the loading dialog shows. By default
     * it then makes NAB call 21 for the sample resource. downloadContactsAndGroups overrides
     * onSharedTokenReady to make call 20 instead.
     */
    private class GetSharedToken extends AsyncTask {
        String shareUid;
        ShareResourceDescriptionItem sampleResource;
        String downloadType;

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchSharedToken();
        }

        @Override
        protected void onPostExecute(Object aSharedToken) {
            onSharedTokenReady((String) aSharedToken);
        }

        public GetSharedToken(Log aLog, LooperUtils aLooper, String shareUid, ShareResourceDescriptionItem aSample, String aDownloadType) {
            super(aLog, aLooper);
            this.shareUid = shareUid;
            this.sampleResource = aSample;
            this.downloadType = aDownloadType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialogFactory.showDialog(getActivity(), loadingDialog);
        }

        /**
         * The first request may use a stored token. A 401 retries once with a refreshed one, and
         * any other failure or a failed retry gives null.
         */
        private String fetchSharedToken() {
            String sharedToken = null;
            try {
                sharedToken = mShareStateManager.getAuthToken(shareUid, false);
            } catch (ModelException firsEx) {
                // retry with a refreshed token when unauthorized
                if ("401".equals(firsEx.getCode())) {
                    try {
                        sharedToken = mShareStateManager.getAuthToken(
                                shareUid, true);
                    } catch (ModelException netEx) {
                    }
                }
            }
            return sharedToken;
        }

        protected void onSharedTokenReady(String shareToken) {
            super.onPostExecute(shareToken);

            // Call 21 needs a token and a sample resource; without a token only a log line is
            // written.
            if (shareToken != null && !downloadType.equals("contact_group_download")) {
                Map<String, Object> argsMap = new HashMap<>();
                argsMap.put("type", downloadType);
                argsMap.put("shareUid", shareUid);
                argsMap.put("shareToken", shareToken);
                argsMap.put("itemUid", sampleResource.getUid());
                argsMap.put("resource_guid", sampleResource.getResourceId());
                argsMap.put("resource_name", sampleResource.getName());
                nabSyncServiceHandler.makeServiceCall(21, argsMap);
            } else {
                mLog.d(TAG, "Shared Token is null");
            }
        }
    }

    /**
     * Finishes a view-share request. It is static and holds the item, adapter and fragment through
     * weak references, so a pending request does not keep them alive. On success the share is
     * marked viewed, or the fragment is told when the unviewed list still holds it, and the
     * adapter is refreshed. Errors are ignored.
     */
    private static class ViewShareResultHandler implements ShareResultHandler {
        private final ShareStateManager shareStateManager;
        private final WeakReference<ShareDescriptionItem> shareItemRef;
        private final WeakReference<PagingAdapter<ShareDescriptionItem>> adapterRef;
        private final WeakReference<CursorDataViewFragment<?>> fragmentRef;
        private final boolean viewedValue;
        private final boolean unviewedOnly;

        ViewShareResultHandler(final ShareStateManager aManager, final ShareDescriptionItem aShareItem, final
        PagingAdapter<ShareDescriptionItem> aAdapter, final CursorDataViewFragment<?> aFragment, final boolean
                aViewedValue, final boolean aUnviewedOnly) {
            shareStateManager = aManager;
            shareItemRef = new WeakReference<>(aShareItem);
            adapterRef = new WeakReference<>(aAdapter);
            fragmentRef = new WeakReference<>(aFragment);
            viewedValue = aViewedValue;
            unviewedOnly = aUnviewedOnly;
        }

        @Override
        public final void onShareRequestStarted() {
        }

        @Override
        public final void onShareRequestSuccess(final ShareRequestResult aResult) {
            ShareDescriptionItem cShareItem = shareItemRef.get();
            PagingAdapter<ShareDescriptionItem> cAdapter = adapterRef.get();
            CursorDataViewFragment<?> cFragment = fragmentRef.get();
            if ((null != cShareItem) && (null != cAdapter) && (null != cFragment)) {
                if (unviewedOnly) {
                    if (-1 != cAdapter.indexOfItem(cShareItem)) {
                        cFragment.onShareViewed();
                    }
                } else {
                    cShareItem.setViewedSinceShareLastModified(viewedValue);
                }
                cAdapter.onDataChanged();
            }
            // The share state update starts even when the weak references have been cleared.
            shareStateManager.startShareStateUpdate();
        }

        @Override
        public final void onShareRequestError(final ModelException ex) {
        }
    }
}
