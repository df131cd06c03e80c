/*
 * Loads a song collection page by page through a paging mechanism, hands each page to the play-now
 * handler, starts music playback at most once and shows a queued toast at most once. startPlayback
 * registers the task with the shared AddCollectionToPlayNowState. That state cancels any earlier
 * task and stamps this one with a new id, and onPageLoaded drops any page whose task id no longer
 * matches. Each accepted page requests the next one, so loading goes on until the total count is
 * reached or the task is cancelled. The first handled page switches queueMode to true, so later
 * pages are only appended.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Provider;

@AutoFactory
public class AddCollectionToPlayNowTask implements PagingAdapter {

    private static final String TAG = "AddCollectionToPlayNowTask";
    private static final String SONG = "SONG";
    private static final String SONG_WITH_SPECIFIC_ALBUM = "SONG_WITH_SPECIFIC_ALBUM";
    private static final String SONG_WITH_SPECIFIC_ARTIST = "SONG_WITH_SPECIFIC_ARTIST";
    private static final String SONG_WITH_SPECIFIC_GENRE = "SONG_WITH_SPECIFIC_GENRE";
    private static final String SONG_WITH_SPECIFIC_PLAYLIST = "SONG_WITH_SPECIFIC_PLAYLIST";
    private static final String SORT_TYPE_ASC = "asc";
    /**
     * Intent actions sent to MusicService; onPageLoaded picks one by whether playIndex is -1.
     */
    private static final String ACTION_PLAY_QUEUE_FROM_START =
            "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_QUEUE_FROM_START";
    private static final String ACTION_PLAY_SONG_BY_HASHCODE =
            "com.bridato.syncdrive.android.ui.musicplayer.action.PLAY_SONG_BY_HASHCODE";

    private final Log log;

    private final AddCollectionToPlayNowState playNowState;

    protected DynamicListsPagingMechanism pagingMechanism;

    protected ListQueryDto listQuery;

    protected PagingActivity pagingActivity;

    /**
     * Starts as the caller's choice; onPageLoaded sets it to true after the first handled page, so
     * closeDatabase and the play-from-start intent can only happen on that first page.
     */
    protected boolean queueMode;

    /**
     * -1 means no specific song; any other value is an absolute item index that onPageLoaded
     * converts per page.
     */
    protected int playIndex = -1;

    /**
     * This flag and toastShown each make their action happen at most once per task.
     */
    protected boolean playStarted;

    protected boolean toastShown;

    /**
     * The provider is kept rather than one handler, so a handler is fetched for each handled page.
     */
    private final Provider<PlayNowHandler> playNowHandlerProvider;

    private final ToastFactory toastFactory;

    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    /**
     * -1 until AddCollectionToPlayNowState assigns an id; volatile so the id written in
     * assignTaskId is seen by the thread that later reads it in isActive.
     */
    private volatile int taskId = -1;

    public AddCollectionToPlayNowTask(@Provided final Log logger, @Provided final Provider<PlayNowHandler> playNowHandlerProvider,
            @Provided final DynamicListsPagingMechanismFactory pagingMechanismFactory,
            @Provided final ToastFactory toastFactory, @Provided final AddCollectionToPlayNowState playNowState,
            final PagingActivity paActivity, final ListQueryDto playNowCollectionQuery, final boolean queueMode,
            final boolean needsSort) {
        log = logger;
        this.playNowHandlerProvider = playNowHandlerProvider;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.toastFactory = toastFactory;
        pagingActivity = paActivity;
        listQuery = playNowCollectionQuery;
        this.queueMode = queueMode;
        this.playNowState = playNowState;
        // Example: needsSort true with type SONG_WITH_SPECIFIC_ALBUM gets sorting by name
        // ascending, while type SONG keeps whatever sorting the query carried. The DTO is the
        // caller's own object, so the caller sees these changes.
        if (needsSort && !SONG.equals(listQuery.getTypeOfItem())) {
            SortInfoDto sort = new SortInfoDto();
            sort.setField("name");
            sort.setSortType(SORT_TYPE_ASC);
            listQuery.setSorting(sort);
        }
        // genre queries also carry the collection name as genre name
        if (SONG_WITH_SPECIFIC_GENRE.equals(listQuery.getTypeOfItem())) {
            if (!TextUtils.isEmpty(listQuery.getCollectionName())) {
                listQuery.setGenreName(listQuery.getCollectionName());
            }
        }
    }

    /**
     * Same as the main constructor with needsSort set to true.
     */
    public AddCollectionToPlayNowTask(@Provided final Log logger, @Provided final Provider<PlayNowHandler> playNowHandlerProvider,
            @Provided final DynamicListsPagingMechanismFactory pagingMechanismFactory,
            @Provided final ToastFactory toastFactory,@Provided final AddCollectionToPlayNowState playNowState,
            final PagingActivity paActivity, final ListQueryDto playNowCollectionQuery, final boolean queueMode) {

        this(logger, playNowHandlerProvider, pagingMechanismFactory, toastFactory, playNowState, paActivity, playNowCollectionQuery, queueMode, true);
    }

    public AddCollectionToPlayNowTask(@Provided final Log logger, @Provided final Provider<PlayNowHandler> playNowHandlerProvider,
                               @Provided final DynamicListsPagingMechanismFactory pagingMechanismFactory,
                               @Provided final ToastFactory toastFactory, @Provided final AddCollectionToPlayNowState playNowState,
                               final PagingActivity paActivity, final SongGroupsDescriptionItem songGroupItem, final boolean queueMode) {

        // Delegation runs the sorting and genre steps on a fresh query before its type is set
        // here, so the sort below is set again and the genre name is copied explicitly for GENRES.
        this(logger, playNowHandlerProvider, pagingMechanismFactory, toastFactory, playNowState, paActivity, new ListQueryDto(), queueMode);

        SortInfoDto sort = new SortInfoDto();
        sort.setField("name");
        sort.setSortType(SORT_TYPE_ASC);
        listQuery.setSorting(sort);
        listQuery.setStartItem(1);
        listQuery.setCollectionName(songGroupItem.getCollectionName());

        // For SONG the type is left as the new ListQueryDto had it and the sort becomes title then
        // name, both ascending; a type other than the five listed also leaves the type unchanged.
        if (SONG.equals(songGroupItem.getTypeOfItem())) {
            sort.setField("title,name");
            sort.setSortType("asc,asc");
        } else if ("ALBUMS".equals(songGroupItem.getTypeOfItem())) {
            listQuery.setTypeOfItem(SONG_WITH_SPECIFIC_ALBUM);
        } else if ("ARTISTS".equals(songGroupItem.getTypeOfItem())) {
            listQuery.setTypeOfItem(SONG_WITH_SPECIFIC_ARTIST);
        } else if ("GENRES".equals(songGroupItem.getTypeOfItem())) {
            listQuery.setTypeOfItem(SONG_WITH_SPECIFIC_GENRE);
            listQuery.setGenreName(songGroupItem.getCollectionName());
        } else if ("PLAYLISTS".equals(songGroupItem.getTypeOfItem())) {
            listQuery.setTypeOfItem(SONG_WITH_SPECIFIC_PLAYLIST);
            listQuery.setCollectionName(songGroupItem.getGroupUID());
            listQuery.setAlbumName(songGroupItem.getCollectionName());  // For playlists use albumName to display name in toast
        }
    }

    /**
     * -1 means no specific song, so a play-mode task starts from the queue head.
     */
    public final void start() {
        startPlayback(-1);
    }

    public final void startPlayback(final int index) {
        // Must come before any page is requested: it cancels the previously assigned task and
        // gives this one the id that isActive checks, so pages still arriving for the old task are
        // ignored.
        playNowState.assignTaskId(this);
        playIndex = index;
        // The task itself is passed as the PagingAdapter, so loaded pages arrive in onPageLoaded
        // and failures in onLoadError.
        pagingMechanism = pagingMechanismFactory.createPagingMechanism(pagingActivity, this, listQuery, true, true);
        // A start item of 0 is treated as 1; a query with startItem 40 begins loading at 40.
        int startFrom = listQuery.getStartItem() != 0 ? listQuery.getStartItem() : 1;
        pagingMechanism.refreshFrom(startFrom);
    }

    /**
     * Called by AddCollectionToPlayNowState when a newer task is assigned. Dropping the mechanism
     * reference stops onPageLoaded from requesting further pages, since it checks for null before
     * refreshFrom.
     */
    public final void cancel() {
        if (null != pagingMechanism) {
            pagingMechanism.onPause();
            pagingMechanism.onResume();
            pagingMechanism = null;
        }
    }

    /**
     * The task keeps no list of its own, so no item is ever found.
     */
    @Override
    public final int indexOfItem(final AbstractDescriptionItem description) {
        return -1;
    }

    @Override
    public final void onPageLoaded(final boolean add, final int page,
            final DescriptionContainer description, final boolean success) {
        log.verboseFormat(TAG, "dataSetChanged(%b, %d, %s, %b)", add, page, String.valueOf(description), success);
        // Pages for a task that is no longer the latest assigned are dropped; this is how a
        // cancelled task stops touching the play-now queue.
        if (!playNowState.isActive(this)) {
            log.verboseFormat(TAG, "Outdated task; Ignoring dataSetChanged");
            return;
        }
        // Only final pages that were not served from the RAM cache are queued; other pages are
        // skipped without releasing the list.
        if ((null != description) && (null != description.getResultList()) && description.isFinalContainer() && !description.isFromRamCache()) {
            Context ctx = pagingActivity.getActivity();
            // With no attached Activity the page is dropped and no next page is requested, so
            // loading stops.
            if (null != ctx) {
                PlayNowHandler playNowHandler = playNowHandlerProvider.get();
                // queueMode still holds the caller's value only on the first handled page, so a
                // play task calls closeDatabase once, before its first songs are added.
                if (!queueMode) {
                    playNowHandler.closeDatabase();
                }

                // Turns the absolute play index into one relative to this page: playIndex 5 on a
                // page starting at item 1 gives 5, on a page starting at 101 gives -95; playIndex
                // -1 with start 1 gives -1.
                int indexInAddedSongs = playIndex - description.getStartItem() + 1;
                PlayNowDescriptionItem newItem = playNowHandler.addSongsAt(description.getResultList(), indexInAddedSongs);
                // Requests the next chunk from this page's end item: start 1, end 100, total 250
                // calls refreshFrom(100). The start != end check keeps a page that did not advance
                // from asking for the same start again, and a null mechanism means the task was
                // cancelled.
                if ((description.getEndItem() < description.getTotalCount()) &&
                        (description.getStartItem() != description.getEndItem()) && (null != pagingMechanism)) {
                    pagingMechanism.refreshFrom(description.getEndItem());
                }

                // With playIndex -1 playback starts only in play mode, and since queueMode turns
                // true after the first page, only that first page can start it. With a given
                // index, any later page whose newItem is non-null can.
                if (null != newItem && !playStarted) {
                    if (-1 == playIndex) {
                        if (!queueMode) {
                            ctx.startService((new Intent(ACTION_PLAY_QUEUE_FROM_START)).setClass(ctx, MusicService.class));
                            playStarted = true;
                        }
                    } else {
                        Intent intent = (new Intent(ACTION_PLAY_SONG_BY_HASHCODE)).setClass(ctx, MusicService.class);
                        // The song is identified to the service by the decimal string of the
                        // item's hashCode.
                        intent.putExtra("playNowHashCode", Integer.toString(newItem.hashCode()));
                        ctx.startService(intent);
                        playStarted = true;
                    }
                }
                // Every handled page releases the list, not just the last one.
                releaseList();
                // Decided on the first handled page only: the toast shows just for tasks created
                // in queue mode, while play tasks only set the flag.
                if (!toastShown) {
                    if (queueMode) {
                        String collectionTitle = listQuery.getCollectionName();
                        if (SONG_WITH_SPECIFIC_GENRE.equals(listQuery.getTypeOfItem())) {
                            // genre queries keep the display name in genreName
                            collectionTitle = listQuery.getGenreName();
                        } else if (SONG_WITH_SPECIFIC_PLAYLIST.equals(listQuery.getTypeOfItem())) {
                            // Playlist queries hold their id in collectionName, so the display
                            // name that the constructor stored in albumName is used.
                            collectionTitle = listQuery.getAlbumName();
                        }
                        toastFactory.makeText(ctx.getString(R.string.an, collectionTitle), Toast.LENGTH_SHORT).show();
                    }
                    toastShown = true;
                }
                // From here on each page is appended like a queue addition.
                if (!queueMode) {
                    queueMode = true;
                }
            }
        }
    }

    /**
     * Always return null, as there is no such useful tokens for this class
     */
    @Override
    public final String[] getPageTokens(int page) {
        return null;
    }

    @Override
    public final void onDataChanged() {
        // no need to take any action at this stage
    }

    @Override
    public final void onLoadError(final Exception e, final boolean add) {
        // A failed page ends the chain, since only onPageLoaded requests the next one; songs
        // already added stay queued.
        log.verboseFormat(TAG, "dataSetNotProvided(%s)", e);
        releaseList();
    }

    /** The queueing is done: the list that asked for it (its result pending) takes taps and selections again. */
    private void releaseList() {
        // Only an AbstractDataFragment has a pending result to clear; other PagingActivity types
        // are left as they are.
        if (pagingActivity instanceof AbstractDataFragment) {
            ((AbstractDataFragment) pagingActivity).clearResultPending();
        }
    }

    /**
     * Read by AddCollectionToPlayNowState.isActive and compared with its latest id.
     */
    public final int getTaskId() {
        return taskId;
    }

    public final void setTaskId(final int taskId) {
        this.taskId = taskId;
    }

}
