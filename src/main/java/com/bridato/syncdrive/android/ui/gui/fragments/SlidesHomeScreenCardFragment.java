/*
 * Builds and drives a scrolling home screen of cards: a backup status row, a recent-stories
 * carousel, a promo container, three snapshot cards with horizontal previews of gallery, music and
 * document items, and a connections card with contact, message and call-log counts. onCreate
 * prepares seven list queries and observers, and onCreateView builds every card view and registers
 * it with a HomeScreenAdapter. Server-backed loading either starts at once or waits until
 * initServerRequests when initialization is pending. The "last backup" date shown in the status
 * row is the newest of several stored timestamps, and saveScheduleSyncTime only ever moves the
 * stored value forward. Preference-change, content-observer, broadcast and loader callbacks re-run
 * the same update methods, usually after hopping to the UI thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MessageCountTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.carousel.CarouselItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.homescreen.CardDescriptor;
import com.bridato.syncdrive.android.model.homescreen.CompareByEnable;
import com.bridato.syncdrive.android.model.homescreen.HomeScreenConstants;
import com.bridato.syncdrive.android.model.nab.deviceEligibility.EligibilityUtils;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesContract;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.HomeScreenAdapter;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.RecentStoriesTask;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.CloudContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsCardView;
import com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.ConnectionsDataClassView;
import com.bridato.syncdrive.android.ui.gui.widget.ConnectionsCard.OnDataClassRefresh;
import com.bridato.syncdrive.android.ui.gui.widget.RecentStoriesCard.CarouselCardView;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;
import com.bridato.syncdrive.android.ui.gui.widget.StatusItemView;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardCallbackImpl;
import com.bridato.syncdrive.android.ui.gui.widget.promocard.PromoCardContainer;
import com.bridato.syncdrive.android.ui.nab.model.ContactStats;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.tos.TermsOfServicesManager;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.os.BundleFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * A {@link AbstractBaseFragment} that contains snapshots views of All in N different categories.
 */
public class SlidesHomeScreenCardFragment extends AbstractBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks, Constants, LocalMediaScanner.OnLocalMediaListener, FileActionListener,
        HomeScreenConstants, SyncConfigurationPrefHelper.SyncConfigurationListener, LocalCacheValidator.LocalCacheValidatorListener,
        SlidesViewAdapter.SlidesViewAdapterListener, PagingActivity, OnDataClassRefresh,
        SnapshotView.OnSlidesItemClickListener, SnapshotView.OnSnapshotViewClickListener,
        SnapshotView.OnSnapshotViewTypeIconClickListener {

    /**
     * Holds one drawable id, which addSnapshotCard passes to every snapshot card through
     * setIconResIds.
     */
    private static final int[] backgroundDrawableIds = {R.drawable.cQ};

    /**
     * Date(0) is the sentinel for "no backup time known yet"; updateInitialSyncTime compares
     * lastBackupTime against it with equals before writing the status text.
     */
    private static final Date EPOCH_DATE = new Date(0L);
    @Inject
    ActivityLauncher mActivityLauncher;
    @Inject
    AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    Analytics mClientAnalytics;
    @Inject
    Converter mConverter;
    @Inject
    DataStorage mDataStorage;
    @Inject
    DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;
    @Inject
    protected EligibilityUtils mEligibilityUtils;
    @Inject
    FilesFactory mFilesFactory;
    /**
     * Non-null only while initialization is deferred: onCreateView stores the inflater when
     * isInitFinished is false, and initServerRequests treats a non-null value as its signal to run
     * the pending work, then clears it.
     */
    protected LayoutInflater layoutInflater;
    /**
     * Created in onCreate from this fragment; openDescriptionItem routes every item open through
     * it.
     */
    protected Files files;
    @Inject
    FontUtil mFontUtil;
    @Inject
    IntentFactory mIntentFactory;
    @Inject
    IntentBuilder mIntentBuilder;
    @Inject
    LocalCacheValidatorFactory mLocalCacheValidatorFactory;
    @Inject
    LocalDescriptionChecker mLocalDescriptionChecker;
    @Inject
    LocalDescriptionTaskFactory mLocalDescriptionTaskFactory;
    @Inject
    LocalDocumentsTaskFactory mLocalDocumentsTaskFactory;
    @Inject
    LocalMediaScanner mLocalMediaScanner;
    @Inject
    LooperUtils mLooperUtils;
    @Inject
    MMCountHandler mMMCountHandler;
    @Inject
    MessageLooperThread mMessageLooperThread;
    @Inject
    MessageManager mMessageManager;
    @Inject
    MessageCountTaskFactory mMessagesCountTaskFactory;
    @Inject
    NabUtil mNabUtil;
    @Inject
    OfflineModeManager mOfflineModeManager;
    /**
     * Read only by updateInitialSyncTime for "initial_sync_key"; every other preference access in
     * this class goes through mPreferencesEndPoint.
     */
    @Inject
    PreferencesEndPoint mPep;
    @Inject
    PermissionManager mPermissionManager;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    RestoreNotificationTaskFactory mRestoreNotificationTaskFactory;
    @Inject
    SlidesViewAdapterFactory mSlidesViewAdapterFactory;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    Provider<BundleHelper> mBundleHelperProvider;
    @Inject
    UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;
    @Inject
    WarningFactory mWarningFactory;
    @Inject
    BundleFactory mBundleFactory;
    @Inject
    BitMapUtils bitMapUtils;
    @Inject
    TermsOfServicesManager termsOfServicesManager;
    @Inject
    WifiStatusProvider wifiStatusProvider;
    @Inject
    protected StoryStore mStoryStore;
    @Inject
    protected FlashBacksStore mFlashBacksStore;
    @Inject
    StoriesContract.StoryUri mStoryUri;
    @Inject
    Appenrich mAppenrich;
    /**
     * Holds the validator while a cache check is running; onValidated and onInvalid set it back to
     * null when the result arrives.
     */
    protected LocalCacheValidator localCacheValidator;

    /**
     * The merge alert text, icon and layout are found inside statusItemView in onCreateView and
     * are updated only in onResume.
     */
    TextView mergeAlertText;
    ImageView mergeAlertIcon;
    RelativeLayout mergeAlertLayout;
    /**
     * Built in onCreateView in a fixed starting order, then re-sorted in place by updateCardStates
     * each time before being handed to homeScreenAdapter.setCards.
     */
    List<CardDescriptor> cardDescriptors;
    HomeScreenAdapter homeScreenAdapter;
    ConnectionsCardView connectionsCardView;
    CarouselCardView carouselCardView;
    StatusItemView statusItemView;
    PromoCardContainer promoCardContainer;
    NewSharesFragment newSharesFragment;
    /**
     * The three arrays below are indexed alike and each holds seven slots: 0 CONTACTS, 1 GALLERY,
     * 2 SONG, 3 DOCUMENT, 4 MESSAGES, 5 CALL_LOGS, and 6 with no type set; loadSlidesData fills
     * adapters and visitors only for slots 1 to 3.
     */
    SlidesViewAdapter<DescriptionItem>[] slidesAdapters;
    ListQueryDto[] queryDtos;
    DescriptionFilesVisitor[] filesVisitors;
    private RecyclerView recyclerView;
    /**
     * The root content view, kept invisible while initialization is deferred; initServerRequests
     * makes it visible and drops the reference.
     */
    View pendingView;
    /**
     * Time of the last accepted refreshHomeSlides run; it throttles further refreshes and is
     * compared against the stored upload timestamp in onSharedPreferenceChanged.
     */
    private long lastRefreshTime;
    boolean isInitFinished;
    /**
     * Overwritten in onCreate from a boolean resource; when true, setupSlideAdapter adds a footer
     * view to each newly created adapter.
     */
    boolean isCompactLayout = true;
    /**
     * Set by onRefresh; a value of 0 makes updateCardStates swap the cards at positions 2 and 3
     * after sorting.
     */
    int sortMode;
    /**
     * Cached the first time a non-zero "initial_sync_key" is read, so later calls skip the
     * preference lookup.
     */
    Date initialSyncDate;
    /**
     * Newest known backup time; updateLastBackupTime reloads it from the stored schedule time and
     * then only raises it as newer call-log, message, contact or initial-sync times are found.
     */
    Date lastBackupTime = EPOCH_DATE;
    /**
     * Created on first use in checkPermissionForItem and reused afterwards.
     */
    PermissionController permissionController;
    /**
     * At most one playback task is kept; cancelAddToPlayNow cancels and drops it before a new one
     * starts and again in onDestroy.
     */
    AddCollectionToPlayNowTask addToPlayNowTask;
    /**
     * Registered with LocalBroadcastManager in onCreate only while the terms of service are not
     * accepted; when the matching action arrives it finishes the host activity, if one is still
     * attached.
     */
    private BroadcastReceiver sendFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The registered filter holds only this action, so the check passes for every intent
            // delivered here.
            if (intent.getAction().equals("com.brinotix.mediamanager.SendFinishAction")) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };
    /**
     * Set true in onCreate; onResume shows the merge alert only while it is true.
     */
    boolean isMergeAlertContext;
    /**
     * Replaced on each registerContactsObserver call and removed in onPause and onDestroy, so it
     * is live only between resume-time registration and the next pause.
     */
    ContactsContentObserver contactsObserver;
    /**
     * Registered in onCreate only with contacts permission and contact sync enabled; it just
     * records that contacts changed, and onResume consumes that flag.
     */
    ContactCountContentObserver contactCountObserver;
    /**
     * Set when the loader is created and cleared in onDestroy, so onStart calls initLoader at most
     * once per fragment instance.
     */
    boolean loaderInitialized;
    private StoryCompletionReceiver storyCompletionReceiver;
    /**
     * Kept so startMessageCountTask does not start a second count while one is still running.
     */
    private MessageCountTask messageCountTask;
    /**
     * The two timestamps and two counts below are filled by updateLastBackupTime and
     * MMCountDataAbstractGuiCallback and are passed as extras when a message or call-log snapshot
     * is opened.
     */
    private long messageLastSyncTime;
    private long callLogsLastSyncTime;
    private int messagesBackedUpCount;
    private int callLogsBackedUpCount;

    /**
     * The first call for an index creates the adapter, its optional footer and a matching visitor;
     * later calls, such as after the view is recreated, only re-attach the existing adapter to the
     * new RecyclerView. Both paths then cap the list at 20 items and bind it to the card.
     */
    private void setupSlideAdapter(SnapshotView snapshotView, int slidesIndex) {
        RecyclerView recycler = (RecyclerView) snapshotView.findViewById(R.id.iD);
        if (slidesAdapters[slidesIndex] == null) {
            slidesAdapters[slidesIndex] = mSlidesViewAdapterFactory.create(this, this,
                    recycler, queryDtos[slidesIndex], false);
            // Footers are added only in the compact layout and only when the adapter is first
            // created, so an adapter keeps the footer it got at creation.
            if (isCompactLayout) {
                SlidesViewAdapter<DescriptionItem> adapter = slidesAdapters[slidesIndex];
                LayoutInflater inflater = getActivity().getLayoutInflater();
                ListQueryDto queryDto = queryDtos[slidesIndex];
                View footerView = inflater.inflate(R.layout.bZ, snapshotView, false);
                TextView footerText = (TextView) footerView.findViewById(R.id.jI);
                // Only GALLERY and SONG get footer text here; a DOCUMENT footer keeps whatever
                // text the layout defines.
                if ("GALLERY".equals(queryDto.getTypeOfItem())) {
                    footerText.setText(R.string.gs);
                } else if ("SONG".equals(queryDto.getTypeOfItem())) {
                    footerText.setText(R.string.gt);
                }
                // The background is a square bitmap whose side is the R.dimen.y size in pixels,
                // filled with R.color.y; it is applied only when the adapter's visitor is a
                // CachableDescriptionVisitor.
                if (adapter.getDescriptionVisitor() instanceof CachableDescriptionVisitor) {
                    // plain colored square as the footer background
                    Resources resources = getActivity().getResources();
                    int size = resources.getDimensionPixelSize(R.dimen.y);
                    Bitmap bitmap = BitMapUtils.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(resources.getColor(R.color.y));
                    footerView.findViewById(R.id.G).setBackgroundDrawable(new BitmapDrawable(resources, bitmap));
                }
                adapter.setFooterView(footerView);
            }
            // The visitor is stored under the same index as its adapter, so click and update
            // handlers can pair slidesAdapters[i] with filesVisitors[i].
            filesVisitors[slidesIndex] = mDescriptionFilesVisitorFactory.createVisitor(this, -1,
                    slidesAdapters[slidesIndex], mIntentBuilder);
        } else {
            slidesAdapters[slidesIndex].attach(this, recycler);
        }
        snapshotView.setSlidesItemClickListener(this);
        // A limit of 20 is applied on both the create and the re-attach path, so the preview never
        // grows past 20 items.
        slidesAdapters[slidesIndex].setMaxItems(20);
        snapshotView.setAdapter(slidesAdapters[slidesIndex], slidesAdapters[slidesIndex].getListType());
    }

    /**
     * Ignores the loaded item, its type and position; it only decides whether the whole home list
     * should be redrawn. A redraw is posted only when "backup_status" holds a value other than -1
     * and "initial_sync_key" exists, for example status 2 with the key present, but not status -1.
     */
    @Override
    public final void onItemLoaded(Object loadedItem, String adapterType, int position) {
        DescriptionItem item = (DescriptionItem) loadedItem;
        SharedPreferences preferences = mPreferencesEndPoint.getPreferences();
        int backupStatus = preferences.getInt("backup_status", -1);
        boolean containsInitSyncKey = preferences.contains("initial_sync_key");
        mLog.d("SlidesHomeScreenFragment", "backupStatus: %d, containsInitSyncKey: %b", backupStatus,
                containsInitSyncKey);
        // Computed before posting so the runnable needs only this final flag and does not read
        // preferences on the UI thread.
        final boolean backupDone = -1 != backupStatus && containsInitSyncKey;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is checked again inside the runnable because the fragment may
                    // have been detached between posting and running.
                    if (getActivity() != null && backupDone && homeScreenAdapter != null) {
                        homeScreenAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            mLog.d("SlidesHomeScreenFragment", "activity is null", new Object[0]);
        }
    }

    public final Activity getHostActivity() {
        return super.getActivity();
    }

    /**
     * Returns the fragment's arguments, which is null when the fragment was created without them.
     */
    @Override
    public Bundle getExtras() {
        return getArguments();
    }

    /**
     * Prepares per-type list queries, local scanning, contact observers, an optional contact
     * backup request, the terms-of-service receiver and a storage space check, all before any view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.d("SlidesHomeScreenFragment", "creating SlidesHomeScreenFragment", new Object[0]);

        // One SortInfoDto instance is shared by all seven queries, so each sorts newest first by
        // "versionCreated".
        SortInfoDto sortingInfo = new SortInfoDto();
        sortingInfo.setField("versionCreated");
        sortingInfo.setSortType("desc");
        ListQueryDto query;
        // Every query allows up to 7 concurrent queries, matching the seven slots.
        queryDtos = new ListQueryDto[7];
        for (int i = 0; i < queryDtos.length; i++) {
            query = new ListQueryDto();
            query.setSorting(sortingInfo);
            query.setMaxAllowedConcurrentQueries(7);
            queryDtos[i] = query;
        }
        // The fixed index-to-type mapping set here is relied on by getQueryDto, onSlidesItemClick,
        // loadSlidesData and LocalDescriptionAbstractListGuiCallback; slot 6 gets no type.
        queryDtos[1].setTypeOfItem("GALLERY");
        queryDtos[2].setTypeOfItem("SONG");
        queryDtos[3].setTypeOfItem("DOCUMENT");
        queryDtos[0].setTypeOfItem("CONTACTS");
        queryDtos[4].setTypeOfItem("MESSAGES");
        queryDtos[5].setTypeOfItem("CALL_LOGS");
        // Only the document query gets an end item of 2.
        queryDtos[3].setEndItem(2);
        slidesAdapters = new SlidesViewAdapter[7];
        filesVisitors = new DescriptionFilesVisitor[7];
        files = mFilesFactory.create(this);
        mLocalMediaScanner.setListener(this);
        // isInitFinished becomes true only when arguments exist, "waiting_for_auth" is false and
        // the app is not in offline mode; without arguments it keeps its default of false and
        // loading is deferred.
        if (getArguments() != null) {
            isInitFinished = !getArguments().getBoolean("waiting_for_auth") && !mOfflineModeManager
                    .isAppInOfflineMode();
            mLog.d("SlidesHomeScreenFragment", "mIsInitFinished: %b", isInitFinished);
        }
        // Reads the compact flag before any adapter is created, since setupSlideAdapter uses it
        // only at creation time.
        isCompactLayout = getResources().getBoolean(R.bool.g);
        //Register Contact observer to recognize changes.
        if (mPermissionManager.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) &&
                mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
            // Passing false for notifyForDescendants limits notifications to changes reported on
            // the raw contacts URI itself.
            contactCountObserver = new ContactCountContentObserver();
            getActivity().getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contactCountObserver);
        }

        isMergeAlertContext = true;

        // Requests a contact backup at launch only when contact sync is on, the upgrade-trigger
        // check in mNabUtil is false and the terms are accepted; the in-progress flag is cleared
        // first so the new request is not blocked by a stale one.
        if (mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync") &&
                !mNabUtil.isSyncTriggerAfterUpgrade() && termsOfServicesManager.isTOSAccepted()) {
            mLog.d("SlidesHomeScreenFragment", "onCreate, trigger contact sync on launch", new Object[0]);
            mSyncUtils.clearBackupInProgress();
            mSyncUtils.requestBackupWithFlags(getActivity().getApplicationContext(), 1);
        }
        // The finish receiver is needed only while the terms are pending; onDestroy unregisters it
        // whether or not it was registered here.
        if (!termsOfServicesManager.isTOSAccepted()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sendFinishReceiver,
                    new IntentFilter("com.brinotix.mediamanager.SendFinishAction"));
        }

        // check if we have enough free space for internal ops
        long minimumSpaceFound = 52428800L;
        // 52428800 bytes is 50 × 1024 × 1024, that is 50 MiB; if no storage has that much free
        // space for read-write access, a warning activity is started with "DO_EXIT" set, and the
        // rest of setup has already run.
        if(!mDataStorage.chooseStorageWithAvailableSpace(HandsetStorageHandler.DetectionReason.READ_WRITE_ACCESS,minimumSpaceFound)){
            mLog.d("SlidesHomeScreenFragment", "checkMinimumLocalStorageSpace - Not enough storage", new Object[0]);

            final Intent warningIntent = mWarningFactory.getWarningIntent(getActivity(), "err_no_space_on_device");
            final Bundle extras = BundleFactory.createBundle();
            extras.putBoolean("DO_EXIT", true);
            warningIntent.putExtras(extras);
            getActivity().startActivity(warningIntent);
        }
    }

    /**
     * promoCardContainer is created in onCreateView, which runs before onStart, so the ad is set
     * up and loaded only if due each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        promoCardContainer.setupAd(false, "Android_Rectangle", true);
        promoCardContainer.setCallback(new PromoCardCallbackImpl(promoCardContainer, null));
        promoCardContainer.loadAdIfDue();
        if (mPermissionManager.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) &&
                mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync") &&
                !loaderInitialized) {
            // Loader id 1 is the only id handled by onCreateLoader; the loaderInitialized guard
            // keeps a restart from re-initializing it.
            getLoaderManager().initLoader(1, null, this);
        }
    }

    /**
     * Builds a CursorLoader that counts the raw contacts of the phone account that are not
     * deleted, using the "_count" projection so the cursor has a single count column. Any id other
     * than 1 yields null, yet the flag is still set.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        Uri baseUri = null;
        String sortOrder = null;
        Loader<Cursor> loader = null;
        loaderInitialized = true;
        switch (loaderId) {
            case 1:
                Context context = getActivity().getApplicationContext();
                baseUri = ContactsContract.RawContacts.CONTENT_URI;
                projection = new String[]{"_count"};
                selection = "account_name=? AND account_type=? AND deleted=?";
                selectionArgs = new String[]{getString(R.string.phone_account_name),
                        getString(R.string.phone_account_type), "0"};
                // The application context is used so the loader does not hold on to the activity.
                loader = new CursorLoader(context, baseUri, projection, selection, selectionArgs, sortOrder);
                break;
        }
        return loader;
    }

    /**
     * Reads the count from column 0 of the first row and writes it into the Contacts entry of the
     * connections card. A null or empty cursor leaves the card unchanged. With sync on and a count
     * of 0 the entry is also disabled, for example when the phone account has no contacts left.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursorData) {
        int totalCount = 0;
        Cursor cursor = (Cursor) cursorData;
        if ((cursor != null) && cursor.moveToFirst()) {
            totalCount = cursor.getInt(0);
            boolean isContactSyncEnanbled = mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
            connectionsCardView.getDataClass("Contacts").setCount(totalCount);
            if (isContactSyncEnanbled && totalCount <= 0) {
                connectionsCardView.getDataClass("Contacts").setEnabled(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Runs the status, stories and card-state updates on every resume, then the feature-flagged
     * merge alert, then the initial-sync and contact-change checks, and finally redraws the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Scrolling is stopped before recent stories are reloaded, so the carousel does not
        // animate over stale items.
        carouselCardView.stopScrolling();
        updateBackupStatus();
        final SimpleGuiCallback<List<CarouselItem>> callback = createRecentStoriesCallback();
        loadRecentStories(callback);
        updateCardStates();
        if (mApiConfigManager.isFeatureFlagOn("vobs")) {
            final SharedPreferences chPrefs = getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
            final AccountProperties accountProperties = mNabUtil.getAccountProperties();
            int serverClientStatusCode = -1;
            if (accountProperties != null && accountProperties.getAlert() != null) {
                serverClientStatusCode = accountProperties.getAlert().getStatusCode();
            }
            // The saved client code defaults to 0, and the server code stays -1 when there are no
            // account properties or no alert.
            int savedClientStatusCode = chPrefs.getInt("client_status_code", 0);
            mLog.d("SlidesHomeScreenFragment", " showMergeAlertNotification " +
                    "clientStatusCode..." + savedClientStatusCode + "  isMergeAlertContext " +
                    isMergeAlertContext + "  serverStatusCode " + serverClientStatusCode, new Object[0]);
            String message = null;
            // The alert appears only while the saved code is not 103 and isMergeAlertContext is
            // true. Server code 102 shows the merge string and 103 shows the tears string. With
            // saved 0 and server 102 the layout becomes visible. With server -1 the message stays
            // null, so the text is cleared and visibility is left as it was.
            if ((103 != savedClientStatusCode) && isMergeAlertContext) {
                if (102 == serverClientStatusCode) {
                    mergeAlertLayout.setVisibility(View.VISIBLE);
                    message = getResources().getString(R.string.merge_string);
                } else if (103 == serverClientStatusCode) {
                    message = getResources().getString(R.string.tears_string);
                    mergeAlertLayout.setVisibility(View.VISIBLE);
                }
            }
            mergeAlertText.setText(message);
            // A final copy of the code is needed because the click listener below captures it.
            final int finalServerClientStatusCode = serverClientStatusCode;
            mergeAlertIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the icon always hides the alert; only for server code 102 does it
                    // also open the merge-accounts login, provided an activity is still attached.
                    mergeAlertLayout.setVisibility(View.GONE);
                    if ((102 == finalServerClientStatusCode) && (getActivity() != null)) {
                        mActivityLauncher.launchMergeAccountsLoginActivity(getActivity());
                    }
                }
            });
        }
        if (isInitFinished) {
            updateInitialSyncTime();
            if (contactCountObserver != null) {
                boolean contactsChanged;
                // Locks the same observer monitor that its synchronized onChange uses, so reading
                // and resetting the flag cannot interleave with a new change notification.
                synchronized (contactCountObserver) {
                    contactsChanged = contactCountObserver.changed;
                    contactCountObserver.changed = false;
                }
                // The contacts observer removed in onPause is registered again here only when
                // contacts changed while the fragment was away.
                if (contactsChanged) {
                    registerContactsObserver();
                }
            }
        } else {
            mLog.d("SlidesHomeScreenFragment", "onResume, config is not loaded", new Object[0]);
        }
        if(homeScreenAdapter != null){
            homeScreenAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The contacts observer lives only while the fragment is resumed; the count observer stays
     * registered until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterContactsObserver();
    }

    /**
     * All setup happens only when a container is supplied; otherwise no view is built and null is
     * returned. It registers the story receiver, creates the card descriptors and views, wires the
     * adapter, then either starts loading or defers it until initServerRequests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = null;
        if (container != null) {
            storyCompletionReceiver = new StoryCompletionReceiver();
            // Registered on the activity here and unregistered in onDestroyView; onDestroy tries
            // once more and tolerates "Receiver not registered".
            getActivity().registerReceiver(storyCompletionReceiver, new IntentFilter("INTENT_ACTION_STORY_COMPLETION"));
            mLog.d("SlidesHomeScreenFragment", "StoryCompletionReceiver registered", new Object[0]);

            // Seven descriptors in a fixed initial order; updateCardStates reorders them, and each
            // name is also the key used to register and look up that card's view.
            cardDescriptors = new ArrayList<>();
            cardDescriptors.add(new CardDescriptor(0, 0, "back_status"));
            cardDescriptors.add(new CardDescriptor(1, 0, "recent_stories"));
            cardDescriptors.add(new CardDescriptor(2, 0, "promo_card_container"));
            cardDescriptors.add(new CardDescriptor(3, 0, "photos&videos"));
            cardDescriptors.add(new CardDescriptor(3, 1, "music"));
            cardDescriptors.add(new CardDescriptor(3, 2, "documents"));
            cardDescriptors.add(new CardDescriptor(3, 3, "connection_card"));
            // At this point homeScreenAdapter and connectionsCardView are still null, so this call
            // only sets states and sorts the descriptors; it neither swaps positions nor pushes
            // cards to an adapter.
            updateCardStates();
            mLog.d("SlidesHomeScreenFragment", "onCreateView, mIsInitFinished: %b, this: 0x%h", isInitFinished, this);
            final LayoutInflater layInflater = inflater;
            contentView = inflater.inflate(R.layout.cc, null);
            statusItemView = (StatusItemView) layInflater.inflate(R.layout.aw, null);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.dU);
            promoCardContainer = (PromoCardContainer) layInflater.inflate(R.layout.bc, null);
            connectionsCardView = new ConnectionsCardView(getActivity());
            // The new-shares child fragment is added only when the feature is enabled and the
            // status view has the R.id.fx placeholder.
            if (mApiConfigManager.isNewSharesEnabled()) {
                if (statusItemView.findViewById(R.id.fx) != null) {
                    newSharesFragment = new NewSharesFragment();
                    getChildFragmentManager().beginTransaction().replace(R.id.fx, newSharesFragment).commit();
                }
            }

            final Typeface typeFace = mFontUtil.loadTypeface("RobotoRegular.ttf");
            mergeAlertLayout = (RelativeLayout) statusItemView.findViewById(R.id.eU);
            mergeAlertText = (TextView) statusItemView.findViewById(R.id.jt);
            mergeAlertIcon = (ImageView) statusItemView.findViewById(R.id.ec);
            mergeAlertText.setTypeface(typeFace);
            // The listener is removed again in onDestroyView, matching this per-view registration.
            mSyncConfigurationPrefHelper.addListener(this);
            updateBackupStatus();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            // The status view is passed to the adapter constructor as well as registered under
            // "back_status" in setupCards.
            homeScreenAdapter = new HomeScreenAdapter(statusItemView, getActivity());
            recyclerView.setAdapter(homeScreenAdapter);
            mLog.d("SlidesHomeScreenFragment", "setUpMainScreenView", new Object[0]);

            // setupCards needs homeScreenAdapter and connectionsCardView to exist already, and its
            // result is registered before the connection card is added.
            setupCards(cardDescriptors);
            homeScreenAdapter.registerView("connection_card", connectionsCardView);
            // When initialization is done, slide data, backup time and contact observer start now;
            // otherwise the inflater and view are parked and the view stays invisible until
            // initServerRequests runs.
            if (isInitFinished) {
                loadSlidesData();
                updateLastBackupTime(false);
                registerContactsObserver();
            } else {
                layoutInflater = inflater;
                pendingView = contentView;
                contentView.setVisibility(View.INVISIBLE);
            }
            // Both preference stores feed the same onSharedPreferenceChanged; both are
            // unregistered in onDestroyView.
            mPreferencesEndPoint.getPreferences().registerOnSharedPreferenceChangeListener(this);
            mPreferenceManager.getChPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        return contentView;
    }

    /**
     * Inflates a snapshot card, registers it under adapterType, then configures it by looking it
     * up again from the adapter. An iconResId of -1 skips setting the icon.
     */
    private void addSnapshotCard(LayoutInflater inflater, String adapterType, int id, int iconResId, int titleResId, boolean isBackupAsset) {
        homeScreenAdapter.registerView(adapterType, inflater.inflate(R.layout.ch, null));
        ((SnapshotView) homeScreenAdapter.getView(adapterType)).setIconResIds(backgroundDrawableIds);
        homeScreenAdapter.getView(adapterType).setId(id);
        if (-1 != iconResId) {
            ((SnapshotView) homeScreenAdapter.getView(adapterType)).setIconResource(iconResId);
        }
        ((SnapshotView) homeScreenAdapter.getView(adapterType)).setTitle(getResources()
                .getString(titleResId));
        ((SnapshotView) homeScreenAdapter.getView(adapterType)).setHeaderClickable(true);
        ((SnapshotView) homeScreenAdapter.getView(adapterType)).setSnapshotClickListener(this);
    }

    /**
     * Runs the work deferred by onCreateView exactly once: a non-null layoutInflater marks it as
     * pending, and clearing it together with pendingView and setting isInitFinished prevents a
     * second run. Calls made while the fragment is detached, or when nothing is pending, only log.
     */
    public final void initServerRequests() {
        if (getActivity() != null) {
            mLog.d("SlidesHomeScreenFragment", "initServerRequests.called", new Object[0]);
            if (layoutInflater != null) {
                pendingView.setVisibility(View.VISIBLE);
                loadSlidesData();
                updateLastBackupTime(false);
                registerContactsObserver();
                layoutInflater = null;
                pendingView = null;
                isInitFinished = true;
            } else {
                mLog.d("SlidesHomeScreenFragment", "mLayoutInflater is null", new Object[0]);
            }
        }
    }

    public final boolean isInitFinished() {
        return isInitFinished;
    }

    /**
     * Binds adapters for slots 1 to 3 to their snapshot cards, then runs the new-shares reminder
     * and, when the resource flag is on, the restore-notification check.
     */
    private void loadSlidesData() {
        if (queryDtos != null) {
            setupSlideAdapter((SnapshotView) homeScreenAdapter.getView("photos&videos"), 1);
            setupSlideAdapter((SnapshotView) homeScreenAdapter.getView("music"), 2);
            setupSlideAdapter((SnapshotView) homeScreenAdapter.getView("documents"), 3);
        }

        if (newSharesFragment != null) {
            newSharesFragment.showLocationReminderIfNeeded();
        }
        if (mApiConfigManager.isResourceFlagF()) {
            // Once a check has returned TRUE, the stored flag skips all later checks. Any other
            // result, and every already-attempted case, calls onContentCheckFinished instead.
            if (!mPreferencesEndPoint.getBoolean("restore_notif_chk_attempted")) {
                mLog.d("SlidesHomeScreenFragment", "Starting restore notification check");
                RestoreNotificationTask task = mRestoreNotificationTaskFactory.create(new AbstractGuiCallback() {
                    @Override
                    public void onResult(Object o) {
                        if(Boolean.TRUE.equals(o)){
                            mPreferencesEndPoint.setBoolean("restore_notif_chk_attempted",true);
                        } else {
                            mSyncUtils.onContentCheckFinished();
                        }
                    }
                });
                // The factory may return null, in which case no check runs and
                // onContentCheckFinished is not called from here.
                if (task != null) {
                    task.execute();
                }
            } else {
                mLog.d("SlidesHomeScreenFragment", "Restore notification check already attempted, not starting a new one");
                mSyncUtils.onContentCheckFinished();
            }
        }
    }

    /**
     * Starts a message and call-log count only when at least one of the two syncs is enabled and
     * no count task is running. The callback receives the two flags fixed at this moment, so a
     * setting toggled during the count is not reflected.
     */
    private void startMessageCountTask() {
        if (getActivity() != null) {
            boolean showMessagesCard = false;
            boolean showCallLogsCard = false;

            for (String featureKey : new String[]{"messages.sync",
                    "calllogs.sync"}) {
                if (mSyncConfigurationPrefHelper.isSettingEnabled(featureKey)) {
                    switch (featureKey) {
                        case "messages.sync":
                            showMessagesCard = true;
                            break;
                        case "calllogs.sync":
                            showCallLogsCard = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (showMessagesCard || showCallLogsCard) {
                if (messageCountTask == null || !messageCountTask.isRunning()) {
                    messageCountTask = mMessagesCountTaskFactory.create(new MMCountDataAbstractGuiCallback(
                            SlidesHomeScreenCardFragment.this, showMessagesCard, showCallLogsCard));
                    messageCountTask.execute();
                }
            }
        }
    }

    /**
     * Starts an ONLY_CONTAINS local check for the given item types and lets
     * LocalDescriptionAbstractListGuiCallback update the card. Note the argument mapping: the
     * setting keys become the callback's sync keys, adapterType its content key, titleId and
     * subTitleId its title and subtitle, noTitleId its no-content title and dimmedIconId its
     * default icon, while header clickability is passed as true.
     */
    private void startLocalDescriptionCheck(String[] types, String[] settingsType,
                                            final String adapterType, final int noTitleId,
                                            final int titleId, final int subTitleId,
                                            final int dimmedIconId, final boolean isClickable) {
        if (getActivity() != null) {
            LocalDescriptionTask localDescriptionTask = mLocalDescriptionTaskFactory.create(LocalDescriptionTask.LocalCheckingType.ONLY_CONTAINS, types,
                    new LocalDescriptionAbstractListGuiCallback(
                            SlidesHomeScreenCardFragment.this, settingsType,
                            dimmedIconId, titleId, adapterType, true, subTitleId, noTitleId));
            if (localDescriptionTask != null) {
                localDescriptionTask.execute();
            }
        }
    }

    /**
     * Raises lastBackupTime to the contact sync's last success time when that is newer, and
     * persists it. The time string comes from String.valueOf of a long in fetchContactStats, so it
     * parses; values of 0 or less are ignored.
     */
    @SuppressLint("StringFormatMatches")
    final void updateContactsSyncTime() {
        ContactStats contactStats = fetchContactStats();
        if (contactStats != null) {
            String lastSyncTime = contactStats.getLastSyncSuccessTime();
            if (lastSyncTime != null) {
                long successfulSyncTime = Long.parseLong(lastSyncTime);
                if (0 < successfulSyncTime) {
                    final Date lastSyncDate = new Date(successfulSyncTime);
                    if (lastBackupTime.before(lastSyncDate)) {
                        lastBackupTime = lastSyncDate;
                        saveScheduleSyncTime(lastBackupTime.getTime());
                    }
                }
            }
        }
    }

    /**
     * Writes only when the new time is larger, so the stored value never goes backwards: with 1000
     * stored, 900 changes nothing while 1200 is saved.
     */
    void saveScheduleSyncTime(long lastScheduleSyncTime) {
        long scheduleSyncTime = mPreferencesEndPoint.getLong("last_schedule_sync_sucess_time", 0L);
        if (scheduleSyncTime < lastScheduleSyncTime) {
            mPreferencesEndPoint.setLong("last_schedule_sync_sucess_time", lastScheduleSyncTime);
        }
    }

    /**
     * Reaches the content resolver through the observer's weak fragment reference; if the fragment
     * or its activity is gone, unregistering is skipped but the field is still cleared.
     */
    private void unregisterContactsObserver() {
        if (contactsObserver != null) {
            ContactsContentObserver observer = contactsObserver;
            if (observer.fragmentRef.get() != null && observer.fragmentRef.get().getActivity() != null) {
                observer.fragmentRef.get().getActivity().getContentResolver().unregisterContentObserver(observer);
            }
            contactsObserver = null;
        }
    }

    /**
     * Does nothing unless contact sync is enabled and the contact account permissions are granted.
     * With external contacts sync it refreshes right away instead of observing. Otherwise it
     * observes only while "contacts_backup_status" (default 0) is not 1, replacing any previous
     * observer before scheduling a statistics refresh.
     */
    private void registerContactsObserver() {
        if (!mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")
                || !mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy)) {
            return;
        }
        if (mApiConfigManager.isExternalContactsSync()) {
            updateInitialSyncTime();
            refreshHomeSlides(true);
        } else {
            if (1 != mPreferenceManager
                    .getInt("contacts_backup_status", 0)) {
                unregisterContactsObserver();
                contactsObserver = new ContactsContentObserver(new Handler(), this);
                Dataclasses.DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(), contactsObserver);
            }
        }
    }

    /**
     * Stores the new sort mode before updateCardStates, since that method reads it to decide
     * whether to swap positions 2 and 3.
     */
    @Override
    public final void onRefresh(int sortMode) {
        this.sortMode = sortMode;
        updateCardStates();
        if(homeScreenAdapter != null){
            homeScreenAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null unless the R.bool.a resource is true and contact account permissions are
     * granted. When the activity is gone or no statistics exist for the provisioned number, it
     * returns a ContactStats whose fields were never filled in.
     */
    private ContactStats fetchContactStats() {
        ContactStats contactStats = null;
        if (getResources().getBoolean(R.bool.a) &&
                (mPermissionManager.hasPermissions(getActivity(), PermissionConstant.contactsAccountPermissionsCopy))) {
            contactStats = new ContactStats();
            if (getActivity() != null) {
                final String provisionedmdn = mNabUtil.getProvisionedMdnFromPreferences();

                Dataclasses.DataclassStatistics dataClassStats = Dataclasses.DataclassStatistics.getByDataclassName(getActivity()
                        .getContentResolver(), "contacts", provisionedmdn);
                if (dataClassStats != null) {
                    contactStats.setLastSyncSuccessTime(String.valueOf(dataClassStats
                            .getLastSuccessSyncTime()));
                    contactStats.setLastSyncStatus(String.valueOf(dataClassStats.getLastSyncStatus()));
                    contactStats.setPendingCount(dataClassStats.getPendingItemsCount());
                    contactStats.setTotalCount(dataClassStats.getTotalItemCount());
                }
            }

        }
        return contactStats;
    }

    public final void onEmptyStateShown() {
        // not used
    }

    public final String getSectionTitle() {
        // not used
        return null;
    }

    public final String getSubtitle() {
        // not used
        return null;
    }

    /**
     * Refreshes the slides, at most once every 1.5 seconds.
     */
    public final void refreshHomeSlides(boolean allowedSync) {
        // Refreshes only after initialization and at most once per 1.5 seconds. With the last
        // refresh at 10000 ms, a call at 11000 ms is ignored (diff 1000) while one at 11600 ms
        // runs. Math.abs also throttles a clock that moved back by less than 1.5 seconds.
        if (getActivity() != null) {
            if (!isInitFinished) {
                mLog.d("SlidesHomeScreenFragment", "mIsInitFinished is false, ignore");
                return;
            }
            if (1500 > Math.abs(System.currentTimeMillis() - lastRefreshTime)) {
                mLog.d("SlidesHomeScreenFragment", "try to refresh so frequently, ignore");
                return;
            }
            mLog.d("SlidesHomeScreenFragment", "refreshHomeSlides, to refresh, allowedSync: %b", allowedSync);
            lastRefreshTime = System.currentTimeMillis();
            // The sync flag is set on all seven queries, including those without an adapter, so it
            // also applies to adapters created later.
            for (ListQueryDto dto : queryDtos) {
                if (dto != null) {
                    dto.setSyncAllowed(allowedSync);
                }
            }

            // The loop bound of length minus 1 covers slots 0 to 5; slots without an adapter are
            // skipped.
            for (int i = 0; i < slidesAdapters.length - 1; i++) {
                if (slidesAdapters[i] != null) {
                    slidesAdapters[i].refresh();
                }
            }
            updateCardStates();
            if (newSharesFragment != null) {
                // The new-shares count is refreshed with -1 rather than the current sort mode.
                newSharesFragment.refreshCount(-1);
            }
            updateBackupStatus();
            updateLastBackupTime(true);
        }
    }

    /**
     * Each call builds and runs a new RecentStoriesTask; results arrive through the given
     * callback.
     */
    final void loadRecentStories(final SimpleGuiCallback<List<CarouselItem>> callback) {
        final RecentStoriesTask task = new RecentStoriesTask(mLog, mLooperUtils, mStoryStore, mFlashBacksStore,
                mStoryUri, getContext(), mApiConfigManager, callback);
        task.execute();
    }

    /**
     * The carousel is looked up through the adapter when the result arrives, so a result that
     * comes after the view is gone finds no adapter or view and is dropped.
     */
    public final SimpleGuiCallback<List<CarouselItem>> createRecentStoriesCallback() {
        return new SimpleGuiCallback<List<CarouselItem>>() {
            @Override
            public void onResult(List<CarouselItem> items) {
                if (homeScreenAdapter != null){
                    final CarouselCardView carouselCardView = (CarouselCardView) homeScreenAdapter.
                            getView("recent_stories");
                    if (carouselCardView != null) {
                        carouselCardView.setStories(items);
                    }
                }
            }
        };
    }

    /**
     * Maps only GALLERY, SONG and DOCUMENT to slots 1, 2 and 3; any other or null type returns
     * null. The returned object is the same instance the adapters use, so a caller's changes
     * affect their queries.
     */
    @Override
    public final QueryDto getQueryDto(String typeOfItem) {
        QueryDto queryDto = null;
        mLog.d("SlidesHomeScreenFragment", "getQueryDto, type: %s", typeOfItem);
        if (typeOfItem != null) {
            switch (typeOfItem) {
                case "GALLERY":
                    queryDto = queryDtos[1];
                    break;
                case "SONG":
                    queryDto = queryDtos[2];
                    break;
                case "DOCUMENT":
                    queryDto = queryDtos[3];
                    break;
                default:
                    mLog.d("SlidesHomeScreenFragment", "getQueryDto, unsupported type: %s", typeOfItem);
                    break;
            }
        }
        return queryDto;
    }

    public final void onStateChanged(boolean isEmpty) {

    }

    /**
     * Undoes the per-view registrations made in onCreateView; nulling the receiver lets onDestroy
     * tell whether it is still registered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSyncConfigurationPrefHelper.removeListener(this);
        mPreferencesEndPoint.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        mPreferenceManager.getChPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (storyCompletionReceiver != null) {
            getActivity().unregisterReceiver(storyCompletionReceiver);
            storyCompletionReceiver = null;
        }
    }

    /**
     * Releases what onCreate and later calls set up: the finish receiver, every slide adapter, any
     * playback task, both contact observers and the story receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loaderInitialized = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sendFinishReceiver);
        if (slidesAdapters != null) {
            for (SlidesViewAdapter adapter : slidesAdapters) {
                if (adapter != null) {
                    adapter.destroy();
                }
            }
        }
        cancelAddToPlayNow();
        if (contactCountObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactCountObserver);
        }
        unregisterContactsObserver();
        // A receiver already removed in onDestroyView makes unregisterReceiver throw
        // IllegalArgumentException; only that "Receiver not registered" case is swallowed, and any
        // other such exception is rethrown.
        try {
            getActivity().unregisterReceiver(storyCompletionReceiver);
            mLog.d("SlidesHomeScreenFragment", "StoryCompletionReceiver unregistered", new Object[0]);
        } catch (final IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                mLog.d("SlidesHomeScreenFragment", "Tried to unregister the reciver when it's not registered", new Object[0]);
            } else {
                throw e;
            }
        }
        promoCardContainer = null;
    }

    /**
     * Returns true only when the item is permitted and needs no transcoding, so the caller may
     * open it now. For NOT_TRANSCODED it starts an UpdateItemInfoAction that carries slidesIndex
     * as payload and returns false; the open then happens later through onActionConfirmed.
     * NOT_PERMITTED returns false.
     */
    private boolean checkPermissionForItem(DescriptionItem item, int slidesIndex) {
        final int actionId = R.id.bC;

        if (permissionController == null) {
            permissionController = new PermissionController(getActivity().getApplicationContext(), mLog);
        }

        PermissionController.PermissionType permissionType = permissionController
                .getItemPermissions(PermissionHelper.actionForId(actionId), item);
        if (PermissionController.PermissionType.NOT_PERMITTED != permissionType) {
            if (PermissionController.PermissionType.NOT_TRANSCODED == permissionType) {
                UpdateItemInfoAction uiiAction = mUpdateItemInfoActionFactory.create(getActivity(), item, actionId);
                uiiAction.setPayload(slidesIndex);
                mBundleHelperProvider.get();
                boolean isFolder = (item instanceof FolderDescriptionItem);
                String fileType = item.getFileType();
                uiiAction.execute(BundleHelper.createPathBundle(item, isFolder,
                        fileType), this);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A click on the R.id.en view opens the full gallery or music viewer; any other click opens
     * the item only after checkPermissionForItem allows it. For SONG, any earlier play-now task is
     * cancelled before playback starts at the clicked position.
     */
    @Override
    public final void onSlidesItemClick(String adapterType, View v, int position, long id) {
        switch (adapterType) {
            case "GALLERY":
                if (id == R.id.en) {
                    openGalleryViewer();
                } else if (checkPermissionForItem(slidesAdapters[1].getItem(position), 1)) {
                    openDescriptionItem(slidesAdapters[1].getItem(position), filesVisitors[1]);
                }
                break;
            case "SONG":
                if (id == R.id.en) {
                    openMusicViewer();
                } else if (checkPermissionForItem(slidesAdapters[2].getItem(position), 2)) {
                    cancelAddToPlayNow();
                    addToPlayNowTask = mAddCollectionToPlayNowTaskFactory.createTask(this, queryDtos[2], false);
                    if (null != addToPlayNowTask) {
                        addToPlayNowTask.startPlayback(position);
                    }
                }
                break;
            case "DOCUMENT":
                if (checkPermissionForItem(slidesAdapters[3].getItem(position), 3)) {
                    Map<String, String> params = new ArrayMap<>();
                    params.put("Media Type", "Documents");
                    params.put("Page", "Home Screen");
                    mClientAnalytics.trackEventWithParams("Media Open", params);
                    openDescriptionItem(slidesAdapters[3].getItem(position), filesVisitors[3]);
                }
                break;
            default:
                mLog.d("SlidesHomeScreenFragment", "onItemClick, not supported type: %s", adapterType);
                break;
        }
    }

    private void cancelAddToPlayNow() {
        if (addToPlayNowTask != null) {
            addToPlayNowTask.cancel();
            addToPlayNowTask = null;
        }
    }

    /**
     * Marks the item as opened from "homeScreen" before handing it to files with the slot's
     * visitor.
     */
    private void openDescriptionItem(DescriptionItem item, DescriptionFilesVisitor filesVisitor) {
        item.setParentView("homeScreen");
        files.openItemWithVisitor(item, filesVisitor);
    }

    /**
     * When a server list fails, the card falls back to a local check: GALLERY checks pictures and
     * movies against the photo and video settings, SONG checks songs against music sync, DOCUMENT
     * checks documents against document sync; other types only log.
     */
    @Override
    public final void onListError(String adapterType) {

        switch (adapterType) {
            case "GALLERY":
                startLocalDescriptionCheck(new String[]{"PICTURE",
                                "MOVIE"},
                        new String[]{"photos.sync",
                                "videos.sync"}, "photos&videos",
                        R.string.hy, R.string.hl, R.string.sl,
                        R.drawable.dN, true);
                break;
            case "SONG":
                startLocalDescriptionCheck(new String[]{adapterType},
                        new String[]{"music.sync"},
                        "music", R.string.hz, R.string.hm,
                        R.string.ss, R.drawable.dN, true);
                break;
            case "DOCUMENT":
                startLocalDescriptionCheck(new String[]{adapterType},
                        new String[]{"document.sync"},
                        "documents", R.string.hx, R.string.hk,
                        R.string.sg, R.drawable.dN, true);
                break;
            default:
                mLog.d("SlidesHomeScreenFragment", "not supported type yet: ", adapterType);
                break;
        }
    }

    /**
     * GALLERY counts as enabled when either photo or video sync is on; any type not listed, such
     * as MOVIE or null, returns false.
     */
    private boolean isSyncEnabledForType(String type) {
        boolean shouldEnableBackup = false;
        if ("GALLERY".equals(type)) {
            shouldEnableBackup = mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")
                    || mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync");
        } else if ("MESSAGES".equals(type)) {
            shouldEnableBackup = mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync");
        } else if ("SONG".equals(type)) {
            shouldEnableBackup = mSyncConfigurationPrefHelper.isSettingEnabled("music.sync");
        } else if ("CALL_LOGS".equals(type)) {
            shouldEnableBackup = mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
        } else if ("CONTACTS".equals(type)) {
            shouldEnableBackup = mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
        } else if ("DOCUMENT".equals(type)) {
            if (mSyncConfigurationPrefHelper.isSettingEnabled("document.sync")) {
                shouldEnableBackup = true;
            }
        }
        return shouldEnableBackup;

    }

    /**
     * Picks the screen to open for a card's header click. A null type is treated as SONG. CONTACTS
     * has its own rules. Other types open the backup-action screen when the card has no backup
     * content and its sync is off, else the matching viewer.
     */
    @Override
    public final void onSnapshotClick(SnapshotView snapshotView, String type) {
        if (getActivity() != null) {

            if (null == type) {
                type = "SONG";
            }
            if (type.equals("CONTACTS")) {
                // With external contacts sync and the R.bool.a resource false, contact header
                // clicks do nothing.
                if (mApiConfigManager.isExternalContactsSync() && !getResources().getBoolean(R.bool.a)) {
                    return;
                }
                if (!isSyncEnabledForType(type)) {
                    Bundle bundle = BundleFactory.createBundle();
                    bundle.putString("adapter_type", type);
                    Intent intent;
                    final ContactStats contactStats = fetchContactStats();
                    // With contact sync off, the cloud contacts screen is opened only when the
                    // stored statistics show more than zero contacts; otherwise the backup-action
                    // screen opens. Both intents carry the "adapter_type" extra.
                    if (contactStats != null && contactStats.getTotalCount() > 0) {
                        intent = IntentFactory.createIntentForClass(getActivity(),
                                CloudContactsViewPager.class);
                    } else {
                        intent = IntentFactory.createIntentForClass(getActivity(), BackupActionActivity.class);
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    startActivity(IntentFactory.createIntentForClass(getActivity(),
                            CloudContactsViewPager.class));
                }
            } else {
                if (!snapshotView.hasBackupContent() && !isSyncEnabledForType(type)) {
                    Bundle bundle = BundleFactory.createBundle();
                    bundle.putString("adapter_type", type);
                    Intent intent = IntentFactory.createIntentForClass(getActivity(), BackupActionActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (type.equals("SONG")) {
                    openMusicViewer();
                } else {
                    final Bundle bundle = BundleFactory.createBundle();
                    bundle.putString("adapter_type", type);
                    switch (type) {
                        case "GALLERY":
                        // MOVIE is accepted here, but isSyncEnabledForType returns false for it,
                        // so a MOVIE card without backup content goes to the backup-action screen
                        // instead.
                        case "MOVIE":
                            openGalleryViewer();
                            break;
                        case "DOCUMENT":
                            // The document viewer gets the same newest-first "versionCreated"
                            // sorting that the home queries use.
                            bundle.putString("field", "versionCreated");
                            bundle.putString("direction", "desc");
                            bundle.putString("name", getResources().getString(R.string.di));
                            bundle.putInt("options_menu_res_id", R.menu.k);
                            final Intent viewerIntent = IntentFactory.createIntentForClass(getActivity(), GridListViewPager.class);
                            viewerIntent.putExtras(bundle);
                            startActivity(viewerIntent);
                            break;
                        case "MESSAGES":
                        case "CALL_LOGS":
                            Intent intent = IntentFactory.createIntentForClass(getActivity(), ItemsBackupScreenActivity.class);
                            // Messages and call logs share one screen; the count and timestamp
                            // extras come from the fields filled by the count task and
                            // updateLastBackupTime.
                            int backedupCount = "MESSAGES".equals(type) ?
                                    messagesBackedUpCount : callLogsBackedUpCount;
                            long backupTimestamp = "MESSAGES".equals(type) ?
                                    messageLastSyncTime : callLogsLastSyncTime;
                            bundle.putInt("mms_items_backedup_count", backedupCount);
                            bundle.putLong("mms_items_timestamp", backupTimestamp);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            break;
                        default:
                            mLog.d("SlidesHomeScreenFragment", "onClick, not supported type: ", type);
                            break;
                    }
                }
            }
        }
    }

    public final void onSnapshotReset() {
    }

    /**
     * Rebuilds lastBackupTime from the stored schedule time, raises it with the call-log and
     * message times (0 means none), adds the contact time only when updateAll is true, and
     * finishes in updateInitialSyncTime, which also updates the status text. Example: stored 1000,
     * call logs 3000, messages 2000 gives 3000, which is saved.
     */
    final void updateLastBackupTime(boolean updateAll) {
        if (getActivity() != null) {
            mLog.d("SlidesHomeScreenFragment", "updateLastBackupTime.called");
            lastBackupTime = new Date(mPreferencesEndPoint.getLong(
                    "last_schedule_sync_sucess_time", 0L));
            mLog.d("BackupStatus", "The last backup time is--SlidesHomeScreen--> is--" + lastBackupTime);
            callLogsLastSyncTime = mPreferencesEndPoint.getLong("call_logs_last_sync_key", 0L);
            if (0 != callLogsLastSyncTime) {
                Date callLogDate = new Date(callLogsLastSyncTime);
                if (lastBackupTime.before(callLogDate)) {
                    lastBackupTime = callLogDate;
                    saveScheduleSyncTime(lastBackupTime.getTime());
                }
            }
            // The count task runs asynchronously; its results land in the count fields later and
            // do not affect the time computed here.
            startMessageCountTask();
            messageLastSyncTime = mPreferencesEndPoint.getLong("message_last_sync_key", 0L);
            if (0 != messageLastSyncTime) {
                Date messageDate = new Date(messageLastSyncTime);
                if (lastBackupTime.before(messageDate)) {
                    lastBackupTime = messageDate;
                    saveScheduleSyncTime(lastBackupTime.getTime());
                }
            }
            if (updateAll) {
                updateContactsSyncTime();
            }
            updateInitialSyncTime();
        }
    }

    /**
     * Needs both an attached activity and the status view. After merging the initial sync time
     * into lastBackupTime, the date text is written only if some time other than the epoch
     * sentinel is known.
     */
    final void updateInitialSyncTime() {
        if (getActivity() != null && statusItemView != null) {
            if (initialSyncDate == null) {
                long time = mPep.getLong("initial_sync_key", 0L);
                if (0 != time) {
                    initialSyncDate = new Date(time);
                }
            }
            if (initialSyncDate != null) {
                if (lastBackupTime.before(initialSyncDate)) {
                    lastBackupTime = initialSyncDate;
                    saveScheduleSyncTime(lastBackupTime.getTime());
                }
            }
            // The status row shows the last backup once one is known.
            if (!EPOCH_DATE.equals(lastBackupTime)) {
                ((TextView) statusItemView.findViewById(R.id.N)).setText(mConverter.formatDateForList(lastBackupTime, true));
            }
        }
    }

    /**
     * Reads the media, message and contact backup statuses, each defaulting to -1, with contacts
     * forced to -1 when contact sync is disabled, and only logs them.
     */
    final void updateBackupStatus() {
        int mediaBackupStatus = mPreferencesEndPoint.getPreferences().getInt("backup_status", -1);
        int mmBackupStatus = mPreferencesEndPoint.getPreferences().getInt("mm_backup_status", -1);
        int contactsBackupStatus = mSyncUtils.isContactsSyncEnabled() ?
                mPreferenceManager.getInt("contacts_backup_status", -1) : -1;
        mLog.d("SlidesHomeScreenFragment", "updateBackStatus, mediaBackupStatus: %d, mmBackupStatus: %d, " +
                "contactsBackupStatus: %d", mediaBackupStatus, mmBackupStatus, contactsBackupStatus);
    }

    /**
     * Reacts only while an activity is attached and mActivityStateListener exists and is not
     * stopped. The key switch then runs on the UI thread, where the activity is checked again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        if (getActivity() != null) {
            if (mActivityStateListener != null && !mActivityStateListener.isStopped()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            switch (key) {
                                case "backup_status":
                                case "mm_backup_status":
                                case "contacts_backup_status":
                                case "update_check_status":
                                    // Every backup-status key updates the status and, until
                                    // "first_wifi_sync" is set, retries the eligibility check.
                                    // Contact status also merges the contact sync time. Only
                                    // "mm_backup_status" falls through to the last-backup update.
                                    updateBackupStatus();
                                    boolean firstWifiSync = !mPreferencesEndPoint
                                            .getBoolean("first_wifi_sync");
                                    if (firstWifiSync) {
                                        mLog.d("SlidesHomeScreenFragment", "PromoOffer ->Eligibility call to be made");
                                        checkEligibility();
                                    }
                                    if (!"mm_backup_status".equals(key)) {
                                        if ("contacts_backup_status".equals(key)) {
                                            updateContactsSyncTime();
                                        }
                                        break;
                                    }
                                    // multimedia backup status falls through to update the last backup time
                                case "initial_sync_key":
                                    updateLastBackupTime(false);
                                    break;
                                case "data_change_type_upload_timestamp":
                                    // Refreshes the slides only for uploads newer than the last
                                    // accepted refresh, which avoids repeating a refresh that
                                    // already covered them.
                                    if (lastRefreshTime < mPreferencesEndPoint.getPreferences()
                                            .getLong("data_change_type_upload_timestamp", 0)) {
                                        refreshHomeSlides(true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * condition for checking eligibility from system is based on the initial sync completion that is after launching the app and on Wifi
     */
    final void checkEligibility() {
        // Each status stays -1 when its data classes are disabled, so a disabled class can never
        // satisfy the check below.
        int mediaBackupStatus = -1;
        int mmBackupStatus = -1;
        int contactsBackupStatus = -1;
        if (mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")
                || mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync")
                || mSyncConfigurationPrefHelper.isSettingEnabled("music.sync")
                || mSyncConfigurationPrefHelper.isSettingEnabled("document.sync")) {
            mediaBackupStatus = mPreferencesEndPoint.getPreferences().getInt("backup_status", -1);
        }
        if (mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync")
                || mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync")) {
            mmBackupStatus = mPreferencesEndPoint.getPreferences().getInt("mm_backup_status", -1);
        }
        if (mApiConfigManager.isContactsEnabled() &&
                mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
            contactsBackupStatus = mPreferenceManager.getInt("contacts_backup_status", -1);
        }
        // Passes when any enabled class reports the status value 2; for example media status 2
        // with messages and contacts disabled is enough.
        boolean checkForAtleastOneSuccessFullDataSync = (2 == mediaBackupStatus )
                || (2 == mmBackupStatus )
                || (2 == contactsBackupStatus);

        mLog.d("SlidesHomeScreenFragment", "PromoOffer -- >checkForAtleastOneSuccessFullDataSync " +
                "mediaBackupStatus=" + mediaBackupStatus + " mmBackupStatus=" + mmBackupStatus + " " +
                "contactsBackupStatus=" + contactsBackupStatus);
        if (checkForAtleastOneSuccessFullDataSync && !mApiConfigManager.isExternalContactsSync()) {
            mLog.d("SlidesHomeScreenFragment", "should check eligibility old flow ? " + mEligibilityUtils
                    .shouldCheckEligibilityOldFlow() + " isWifiConnected--promooffer" + wifiStatusProvider
                    .isWifiConnected());
            // The flag is stored before the check runs, so onSharedPreferenceChanged stops calling
            // checkEligibility after this point.
            if (mEligibilityUtils.shouldCheckEligibilityOldFlow() && wifiStatusProvider.isWifiConnected()) {
                mPreferencesEndPoint.setBoolean("first_wifi_sync", true);
                mEligibilityUtils.checkEligibility(getContext(), false, -1);
            }
        }
    }

    /**
     * Accepts slot ids from 0 to 6 and only the R.id.bC action, which opens the item with that
     * slot's visitor; anything else is logged as an error.
     */
    private void handleItemUpdate(int contextItemId, DescriptionItem item, int slidesId) {
        if (slidesId >= 0 && slidesId < filesVisitors.length) {
            if (contextItemId == R.id.bC) {
                openDescriptionItem(item, filesVisitors[slidesId]);
            } else {
                mLog.e("SlidesHomeScreenFragment", "unsupported update action, contextItemId: %d", contextItemId);
            }
        } else {
            mLog.e("SlidesHomeScreenFragment", "slidesId: %d", slidesId);
        }
    }

    /**
     * Handles only actions of type 7, and reports them handled whenever an activity is attached,
     * even if the action is not an UpdateAction. The slot index comes back from the payload set in
     * checkPermissionForItem, defaulting to -1. An item with a link found opens at once; otherwise
     * a local cache validator runs and reports to onValidated or onInvalid.
     */
    @Override
    public final boolean onActionConfirmed(FileAction action) {
        boolean handled = false;
        if (7 == action.getType()) {
            Activity activity = getActivity();
            if (activity == null) {
                handled = false;
            } else {
                DescriptionItem dItem;
                UpdateItemInfoAction.UpdateAction ua;
                if (action instanceof UpdateItemInfoAction.UpdateAction) {
                    ua = (UpdateItemInfoAction.UpdateAction) action;
                    dItem = ua.getItem();
                    int contextItemId = ua.getActionId();
                    int slidesId = -1;
                    Object pl = ua.getPayload();
                    if (pl instanceof Integer) {
                        slidesId = (Integer) pl;
                    }
                    if (dItem != null) {
                        if (dItem.getLinkFound()) {
                            handleItemUpdate(contextItemId, dItem, slidesId);
                        } else {
                            localCacheValidator = mLocalCacheValidatorFactory.create(this, contextItemId);
                            localCacheValidator.setExtra(slidesId);
                            localCacheValidator.validate(dItem);
                        }
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    public final boolean isFileActionEnabled() {
        return true;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onActionCancelled(FileAction action) {
        return false;
    }

    /**
     * Opens the item only when the payload is the Integer slot index; the validator reference is
     * dropped in every case.
     */
    @Override
    public final void onValidated(int contextItemId, DescriptionItem descriptionItem, Object payload) {
        if (payload instanceof Integer) {
            handleItemUpdate(contextItemId, descriptionItem, (Integer) payload);
        }
        localCacheValidator = null;
    }

    /**
     * Compares the size in whole kilobytes, using integer division by 1024, against the configured
     * maximum: 2,097,152 bytes is 2048 KB. A large item is still opened for the R.id.bC action and
     * otherwise gets the large-file dialog; a smaller item gets the not-cached dialog.
     */
    @Override
    public final void onInvalid(int contextItemId, DescriptionItem item, Object payload) {
        Activity activity = getActivity();
        if (activity != null) {
            if ((item.getSize() / 1024L)
                    >= mApiConfigManager.getMaxFileSizeKb()) {
                if (contextItemId == R.id.bC) {
                    handleItemUpdate(contextItemId, item, (Integer) payload);
                } else {
                    mBaseActivityUtils.showLargeFileDialog(item);
                }
            } else {
                mBaseActivityUtils.showItemNotCachedDialog(item);
            }
        }
        localCacheValidator = null;
    }

    /**
     * Counts below zero are logged as errors. For valid counts, GALLERY and AUDIO changes reset
     * the matching card's title on the UI thread when the related sync is enabled. The counts
     * themselves are only logged.
     */
    @Override
    public final void onMediaCountChanged(final LatestMediaLoader.MediaType mediaType, int pendingCount,
                                          int totalCount) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (pendingCount >= 0 && totalCount >= 0) {
                if (LatestMediaLoader.MediaType.GALLERY == mediaType) {
                    boolean mMediaSyncForPhotos = mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync");
                    boolean mMediaSyncForVideos = mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync");
                    if (mMediaSyncForPhotos || mMediaSyncForVideos) {
                        final String subtitle = getResources().getString(R.string.hl);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    if (homeScreenAdapter != null && homeScreenAdapter.getView("photos&videos") != null) {
                                        mLog.d("SlidesHomeScreenFragment", "set message, onMediaChanged, " +
                                                "mediaType: %s, message: %s", mediaType, subtitle);
                                        ((SnapshotView) homeScreenAdapter.getView("photos&videos")).setTitle(subtitle);
                                    }
                                }
                            }
                        });
                    }
                } else if (LatestMediaLoader.MediaType.AUDIO == mediaType) {
                    boolean mMediaSyncForMusic = mSyncConfigurationPrefHelper.isSettingEnabled("music.sync");
                    if (mMediaSyncForMusic) {
                        final String subtitle = getResources().getString(R.string.hm);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    if (homeScreenAdapter != null && homeScreenAdapter.getView("music") != null) {
                                        mLog.d("SlidesHomeScreenFragment", "set message, onMediaChanged, " +
                                                "mediaType: %s, message: %s", mediaType, subtitle);
                                        ((SnapshotView) homeScreenAdapter.getView("music")).setTitle(subtitle);
                                    }
                                }
                            }
                        });
                    }
                }
                mLog.d("SlidesHomeScreenFragment", "mediaType: %s, pendingCount: %d, totalCount: %d", mediaType, pendingCount, totalCount);
            } else {
                mLog.e("SlidesHomeScreenFragment", "count not correct, pendingCount: %d, totalCount: %d", pendingCount, totalCount);
            }
        }
    }

    /**
     * Opens the grid viewer with "adapter_type" set to GALLERY, the same extra onSnapshotClick
     * passes for GALLERY and MOVIE.
     */
    private void openGalleryViewer() {
        Bundle bundle = BundleFactory.createBundle();
        bundle.putString("adapter_type", "GALLERY");
        Intent startIntent = IntentFactory.createIntentForClass(getActivity(), GridListViewPager.class);
        startIntent.putExtras(bundle);
        startActivity(startIntent);
    }

    private void openMusicViewer() {
        startActivity(IntentFactory.createIntentForClass(getActivity(), MusicViewPager.class));
    }

    @Override
    public final boolean onSyncSettingsChanged(List<String> dataClasses) {
        return false;
    }

    /**
     * The delegates below do nothing when the new-shares child fragment was never created.
     */
    public final void setNewSharesSortMode(int sortMode) {
        if (newSharesFragment != null) {
            newSharesFragment.refreshCount(sortMode);
        }
    }

    public final void refreshNewShares() {
        if (newSharesFragment != null) {
            newSharesFragment.removeLocationReminder();
        }
    }

    public final void handleNewSharesIntent(Intent intent) {
        if (newSharesFragment != null) {
            newSharesFragment.selectItemFromIntent(intent);
        }
    }

    @Override
    public final void onListEmpty(String s) {
        // not used
    }

    private ConnectionsDataClassView createConnectionsDataClassView() {
        return new ConnectionsDataClassView(getActivity());
    }

    /**
     * Registers a view for each descriptor in the current order. Snapshot titles use R.string.ho
     * when getEnabled() is 3, the value updateCardStates sets when the card's sync is on, and a
     * type-specific string otherwise. It then adds Contacts, Calls and Messages entries to the
     * connections card under the names that the loader and count callbacks use to find them.
     */
    private void setupCards(List<CardDescriptor> cardDescriptors) {
        if (null != homeScreenAdapter) {
            for (int index = 0; index < cardDescriptors.size(); index++) {
                switch (cardDescriptors.get(index).getCardName()) {
                    case "photos&videos":
                        addSnapshotCard(getActivity().getLayoutInflater(), cardDescriptors.get(index).getCardName(),
                                R.id.eC, R.drawable.cQ,
                                (3 == cardDescriptors.get(index).getEnabled() ? R.string.ho : R.string.hy), true);
                        break;
                    case "music":
                        addSnapshotCard(getActivity().getLayoutInflater(), cardDescriptors.get(index).getCardName(),
                                R.id.eA, R.drawable.cQ,
                                (3 == cardDescriptors.get(index).getEnabled() ? R.string.ho : R.string.hz), true);
                        break;
                    case "documents":
                        addSnapshotCard(getActivity().getLayoutInflater(), cardDescriptors.get(index).getCardName(),
                                R.id.ez, R.drawable.cQ,
                                (3 == cardDescriptors.get(index).getEnabled() ? R.string.ho : R.string.hx), true);
                        break;
                    case "connection_card":
                        //Assets connectionsCardView already created
                        break;
                    case "back_status":
                        homeScreenAdapter.registerView("back_status", statusItemView);
                        break;
                    case "recent_stories":
                        // The carousel is created here, so onResume's stopScrolling depends on
                        // setupCards having run in onCreateView.
                        carouselCardView = new CarouselCardView(getActivity(), this);
                        homeScreenAdapter.registerView("recent_stories", carouselCardView);
                        break;
                    case "promo_card_container":
                        homeScreenAdapter.registerView("promo_card_container", promoCardContainer);
                        break;
                    default:
                        break;
                }
            }
            final ConnectionsDataClassView contactsDataClass = createConnectionsDataClassView();
            contactsDataClass.setDataClassName("Contacts");
            contactsDataClass.setNavigationFrom("CONTACTS");

            final ConnectionsDataClassView messagesDataClass = createConnectionsDataClassView();
            messagesDataClass.setDataClassName("Messages");
            messagesDataClass.setNavigationFrom("MESSAGES");

            final ConnectionsDataClassView callLogsDataClass = createConnectionsDataClassView();
            callLogsDataClass.setDataClassName("Calls");
            callLogsDataClass.setNavigationFrom("CALL_LOGS");

            connectionsCardView.addDataClass(contactsDataClass, "Contacts");
            connectionsCardView.addDataClass(callLogsDataClass, "Calls");
            connectionsCardView.addDataClass(messagesDataClass, "Messages");
        }
    }

    /**
     * Sets each card's enabled value (3 when its sync is on, 4 when off, 2 for the promo card) and
     * its active flag from API configuration. It then sorts with CompareByEnable and pushes the
     * list to the adapter.
     */
    private void updateCardStates() {
        if (null != cardDescriptors) {
            // Starts at index 1, so whichever descriptor currently sits first is not updated in
            // this pass.
            for (int i = 1; i < cardDescriptors.size(); i++) {
                CardDescriptor cardDescriptor = cardDescriptors.get(i);
                switch (cardDescriptor.getCardName()) {
                    case "photos&videos":
                        boolean enabled = mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")
                                || mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync");
                        int newPrio = enabled ? 3 : 4;
                        cardDescriptor.setEnabled(newPrio);
                        cardDescriptor.active = mApiConfigManager.isPhotosEnabled() || mApiConfigManager.isVideosEnabled();
                        break;
                    case "music":
                        cardDescriptor.setEnabled(mSyncConfigurationPrefHelper.isSettingEnabled("music.sync") ? 3 : 4);
                        cardDescriptor.active = mApiConfigManager.isMusicEnabled();
                        break;
                    case "documents":
                        cardDescriptor.setEnabled(mSyncConfigurationPrefHelper.isSettingEnabled("document.sync") ? 3 : 4);
                        cardDescriptor.active = mApiConfigManager.isDocumentsEnabled();
                        break;
                    case "connection_card":
                        boolean connectionsEnabled = mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")
                                || mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync") ||
                                mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
                        cardDescriptor.setEnabled(connectionsEnabled ? 3 : 4);
                        cardDescriptor.active = true;
                        break;
                    case "recent_stories":
                        cardDescriptor.active = true;
                        break;
                    case "promo_card_container":
                        cardDescriptor.setEnabled(2);
                        cardDescriptor.active = true;
                        break;
                    default:
                        break;
                }
            }
            CompareByEnable compareByMandatory = new CompareByEnable();
            Collections.sort(cardDescriptors, compareByMandatory);
            if (null != homeScreenAdapter) {
                if (sortMode == 0) {
                    // The swap is applied after a fresh sort on every call, so positions 2 and 3
                    // are exchanged relative to the sorted order and do not flip back and forth
                    // between calls.
                    Collections.swap(cardDescriptors, 2, 3);
                }
            }
            if (null != homeScreenAdapter) {
                homeScreenAdapter.setCards(cardDescriptors);
            }
            // Also runs on calls made after onCreateView, so the connections card picks up
            // sync-setting changes along with the card order.
            if (null != connectionsCardView) {
                connectionsCardView.refreshSyncStates();
            }
        }
    }

    @Override
    public void onStop() {
        // The ad is hidden before super.onStop, as the counterpart of the ad setup in onStart.
        promoCardContainer.hideAd();
        super.onStop();
    }

    /**
     * Ignores its result object; when an activity is attached it marks the documents card as
     * having backup content, with the R.string.hk title and the given icon.
     */
    static class FirstFinalDataArrivesAbstractListGuiCallback extends AbstractListGuiCallback {
        private final int defaultIconResId;
        private SlidesHomeScreenCardFragment fragment;

        FirstFinalDataArrivesAbstractListGuiCallback(SlidesHomeScreenCardFragment fragment, int defaultIconResId) {
            super(fragment.mLog);
            this.defaultIconResId = defaultIconResId;
            this.fragment = fragment;

        }

        @Override
        public final void onResult(Object o) {
            if (fragment.getActivity() != null) {
                final String title = fragment.getResources().getString(R.string.hk);
                ((SnapshotView) fragment.homeScreenAdapter.getView("documents"))
                        .updateWithLastBackupContent(title, defaultIconResId, true, true);
            }
        }
    }

    /**
     * Chooses a snapshot card's state from a Boolean "has local items" result. If none of the sync
     * keys is on, the card prompts to start a backup. If local items exist, the state depends on
     * local counts or adapter contents, with documents handled asynchronously. Otherwise the card
     * shows no backup content.
     */
    static class LocalDescriptionAbstractListGuiCallback extends
            AbstractListGuiCallback<Object> {
        private String[] syncKeys;
        private int defaultIconResId;
        private int titleResId;
        private String contentKey;
        private boolean headerClickable;
        private int subtitleResId;
        private int noContentTitleResId;
        private SlidesHomeScreenCardFragment fragment;

        LocalDescriptionAbstractListGuiCallback(SlidesHomeScreenCardFragment fragment, String[] syncKeys,
                                                int defaultIconResId, int titleResId, String contentKey,
                                                boolean headerClickable, int subtitleResId, int noContentTitleResId) {
            super(fragment.mLog);
            this.syncKeys = syncKeys;
            this.defaultIconResId = defaultIconResId;
            this.titleResId = titleResId;
            this.contentKey = contentKey;
            this.headerClickable = headerClickable;
            this.subtitleResId = subtitleResId;
            this.noContentTitleResId = noContentTitleResId;
            this.fragment = fragment;
        }

        @Override
        public final void onResult(Object o) {
            final Activity activity = fragment.getActivity();
            // Results that are not Boolean, and results arriving after the fragment is detached,
            // are ignored.
            if ((activity != null) && (o instanceof Boolean)) {
                boolean hasLocalItems = (boolean) o;
                boolean anyEnabled = false;
                for (String settingKey : syncKeys) {
                    if (fragment.mSyncConfigurationPrefHelper.isSettingEnabled(settingKey)) {
                        anyEnabled = true;
                        break;
                    }
                }
                if (anyEnabled) {
                    if (hasLocalItems) {
                        int statusIconRes = defaultIconResId;
                        // backup_status 1 selects R.drawable.cN and 3 selects R.drawable.H; any
                        // other value, including the default 0, keeps the default icon.
                        switch (fragment.mPreferencesEndPoint.getPreferences().getInt("backup_status",
                                0)) {
                            case 1:
                                statusIconRes = R.drawable.cN;
                                break;
                            case 3:
                                statusIconRes = R.drawable.H;
                                break;
                            default:
                                break;
                        }
                        int[] counts = new int[]{-1, -1};
                        int adapterIndex = -1;
                        // The title resource identifies the card: R.string.hl uses gallery counts
                        // and slot 1, R.string.hm audio counts and slot 2, and R.string.hk starts
                        // a separate local documents check.
                        if (titleResId == R.string.hl) {
                            counts = fragment.mLocalMediaScanner.getMediaCounts(LatestMediaLoader.MediaType.GALLERY);
                            adapterIndex = 1;
                        } else if (titleResId == R.string.hm) {
                            counts = fragment.mLocalMediaScanner.getMediaCounts(LatestMediaLoader.MediaType.AUDIO);
                            adapterIndex = 2;
                        } else if (titleResId == R.string.hk) {
                            // check documents
                            final int iconResId = statusIconRes;
                            // Documents are decided in this nested callback once the local
                            // documents task reports, so the method returns right after starting
                            // it.
                            fragment.mLocalDocumentsTaskFactory.create(new AbstractListGuiCallback(fragment.mLog) {
                                @Override
                                public void onResult(Object o) {
                                    Boolean hasDocuments = (Boolean) o;
                                    if (fragment.getActivity() != null) {
                                        final String dummyTitle = fragment.getResources()
                                                .getString(R.string.hk);
                                        // The card shows "no backup content" only when there are
                                        // no local documents and the slot 3 adapter is missing or
                                        // empty; otherwise it shows last-backup content with the
                                        // status icon chosen above.
                                        if (!hasDocuments &&
                                                (fragment.slidesAdapters[3] == null || fragment.slidesAdapters[3].getItemCount() <= 0)) {
                                            // no local documents and no documents in the card
                                            ((SnapshotView) fragment.homeScreenAdapter.getView(contentKey))
                                                    .updateWithNoBackupContent(fragment.getResources()
                                                                    .getString(titleResId),
                                                            fragment.getResources().getString(subtitleResId), defaultIconResId);
                                        } else {
                                            ((SnapshotView) fragment.homeScreenAdapter.getView("documents"))
                                                    .updateWithLastBackupContent(dummyTitle, iconResId, true, true);
                                        }
                                    }                                }
                            }).execute();

                            return;
                        }
                        String dummyTitle = fragment.getResources().getString(titleResId);
                        // A positive first media count or a non-empty slot adapter shows the
                        // start-backup state; otherwise the card shows no backup content.
                        if (counts[0] > 0 || (fragment.slidesAdapters[adapterIndex] != null && fragment.slidesAdapters[adapterIndex].getItemCount() > 0)) {
                            ((SnapshotView) fragment.homeScreenAdapter.getView(contentKey))
                                    .updateWithStartBackup(dummyTitle, statusIconRes, headerClickable);
                        } else {
                            ((SnapshotView) fragment.homeScreenAdapter.getView(contentKey))
                                    .updateWithNoBackupContent(fragment.getResources().getString(titleResId),
                                            fragment.getResources().getString(subtitleResId), defaultIconResId);
                        }
                    } else {
                        ((SnapshotView) fragment.homeScreenAdapter.getView(contentKey))
                                .updateWithNoBackupContent(fragment.getResources().getString(titleResId),
                                        fragment.getResources().getString(subtitleResId), defaultIconResId);
                    }
                } else {
                    ((SnapshotView) fragment.homeScreenAdapter.getView(contentKey))
                            .updateWithStartBackup(fragment.getResources().getString(noContentTitleResId),
                                    R.drawable.cQ, true);
                }
            }
        }
    }

    /**
     * Stores message and call-log counts on the fragment and in preferences every time, and
     * updates the connections card only for the data classes flagged at creation.
     */
    static class MMCountDataAbstractGuiCallback extends AbstractGuiCallback {
        private final boolean updateMessages;
        private final boolean updateCallLogs;
        final SlidesHomeScreenCardFragment fragment;

        @Override
        public final void onResult(Object o) {
            final MessagesCounts response = (MessagesCounts) o;
            fragment.mLog.d("SlidesHomeScreenFragment", "countTask response: %s", response);
            // Returning here also skips storing the counts, so nothing is updated for a detached
            // fragment.
            if (fragment.getActivity() == null) {
                fragment.mLog.d("SlidesHomeScreenFragment", "activity is null,return");
                return;
            }
            // Messages are MMS plus SMS, so 3 MMS and 10 SMS give 13.
            final int messageCount = response.getMms() + response.getSms();
            fragment.callLogsBackedUpCount = response.getCall();
            fragment.messagesBackedUpCount = messageCount;
            fragment.mPreferencesEndPoint.setInt("call_logs_sync_count", response.getCall());
            fragment.mPreferencesEndPoint.setInt("messages_sync_count", messageCount);
            if (updateMessages) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.connectionsCardView.getDataClass("Messages").setCount(messageCount);
                    }
                });
            }
            if (updateCallLogs) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.connectionsCardView.getDataClass("Calls").setCount(response.getCall());
                    }
                });
            }
        }

        MMCountDataAbstractGuiCallback(SlidesHomeScreenCardFragment fragment, boolean updateMessages, boolean updateCallLogs) {
            this.updateMessages = updateMessages;
            this.updateCallLogs = updateCallLogs;
            this.fragment = fragment;
        }
    }

    /**
     * Holds the fragment through a WeakReference, so the registered observer does not keep it
     * alive; each change updates the initial sync time and requests a throttled refresh.
     */
    static class ContactsContentObserver extends ContentObserver {
        WeakReference<SlidesHomeScreenCardFragment> fragmentRef;

        ContactsContentObserver(Handler handler, SlidesHomeScreenCardFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            SlidesHomeScreenCardFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.updateInitialSyncTime();
                fragment.refreshHomeSlides(true);
            }
        }
    }

    /**
     * Constructed with a null handler and only raises a flag; the synchronized onChange pairs with
     * the synchronized block in onResume that reads and clears it.
     */
    static  class ContactCountContentObserver extends ContentObserver {
        boolean changed;

        ContactCountContentObserver() {
            super(null);
        }

        @Override
        public synchronized void onChange(boolean selfChange) {
            changed = true;
        }
    }

    /**
     * Each story-completion broadcast reloads the recent-stories carousel through a fresh callback
     * and task.
     */
    private class StoryCompletionReceiver extends BroadcastReceiver {

        private StoryCompletionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final SimpleGuiCallback<List<CarouselItem>> callback = SlidesHomeScreenCardFragment.this.createRecentStoriesCallback();
            loadRecentStories(callback);
        }
    }
}
