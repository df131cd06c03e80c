/*
 * Creates AddCollectionToPlayNowTask instances, supplying the injected collaborators while the
 * caller passes the paging screen, the collection and the mode. Log, paging factory, toast factory
 * and state are taken from their providers on each createTask call. The PlayNowHandler provider is
 * handed over as it is, so the task fetches a handler per loaded page. The state is a singleton,
 * so all tasks created here share one id counter, and starting a new task cancels the previous
 * one.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class AddCollectionToPlayNowTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<PlayNowHandler> playNowHandlerProvider;
    private final Provider<DynamicListsPagingMechanismFactory> pagingMechanismFactoryProvider;
    private final Provider<ToastFactory> toastFactoryProvider;
    private final Provider<AddCollectionToPlayNowState> stateProvider;

    @Inject
    public AddCollectionToPlayNowTaskFactory(final Provider<Log> logProvider,
            final Provider<PlayNowHandler> playNowHandlerProvider,
            final Provider<DynamicListsPagingMechanismFactory> pagingMechanismFactoryProvider,
            final Provider<ToastFactory> toastFactoryProvider,
            final Provider<AddCollectionToPlayNowState> stateProvider) {
        this.logProvider = logProvider;
        this.playNowHandlerProvider = playNowHandlerProvider;
        this.pagingMechanismFactoryProvider = pagingMechanismFactoryProvider;
        this.toastFactoryProvider = toastFactoryProvider;
        this.stateProvider = stateProvider;
    }

    /**
     * Builds the query from a song-group item; sorting, start item and type are set by the task
     * constructor this calls.
     */
    public final AddCollectionToPlayNowTask createTask(final PagingActivity paActivity, final SongGroupsDescriptionItem item,
            final boolean queueMode) {
        return new AddCollectionToPlayNowTask(logProvider.get(), playNowHandlerProvider, pagingMechanismFactoryProvider.get(),
                toastFactoryProvider.get(), stateProvider.get(), paActivity, item, queueMode);
    }

    /**
     * The task constructor behind this overload treats needsSort as true, so a non-SONG query gets
     * name-ascending sorting, and the passed DTO itself is changed.
     */
    public final AddCollectionToPlayNowTask createTask(final PagingActivity paActivity, final ListQueryDto listQuery,
            final boolean queueMode) {
        // This overload creates a task in queue mode when queueMode is given.
        return new AddCollectionToPlayNowTask(logProvider.get(), playNowHandlerProvider, pagingMechanismFactoryProvider.get(),
                toastFactoryProvider.get(), stateProvider.get(), paActivity, listQuery, queueMode);
    }

    /**
     * With needsSort false the query keeps its own sorting; the genre-name copy for genre queries
     * still happens.
     */
    public final AddCollectionToPlayNowTask createTask(final PagingActivity paActivity, final ListQueryDto listQuery,
            final boolean queueMode, final boolean needsSort) {
        // This overload creates a task with queue mode and name sorting as queueMode and needsSort
        // are given.
        return new AddCollectionToPlayNowTask(logProvider.get(), playNowHandlerProvider, pagingMechanismFactoryProvider.get(),
                toastFactoryProvider.get(), stateProvider.get(), paActivity, listQuery, queueMode, needsSort);
    }
}
