/*
 * Builds DynamicListsPagingMechanism instances, each combining injected services with the paging
 * callback, adapter and query supplied by the caller. Dagger fills the twelve stored Providers
 * through the constructor. Each createPagingMechanism call resolves nine of them into objects. It
 * passes the remote, local and saved-story endpoint Providers through unresolved, so the mechanism
 * obtains an endpoint only when it asks for one.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;
import javax.inject.Provider;

public class DynamicListsPagingMechanismFactory {

    /**
     * Providers are kept instead of instances, so each paging mechanism is built from values
     * resolved at its own creation time.
     */
    private final Provider<Log> log;
    private final Provider<RemoteDataEndPoint> remoteDataEndPoint;
    private final Provider<LocalDataEndPoint> localDataEndPoint;
    private final Provider<SavedStoryEndPoint> savedStoryEndPoint;
    private final Provider<OfflineModeManager> offlineModeManager;
    private final Provider<PageCountHelper> pageCountHelper;
    private final Provider<DialogFactory> dialogFactory;
    private final Provider<ToastFactory> toastFactory;
    private final Provider<WarningFactory> warningFactory;
    private final Provider<BaseActivityUtils> baseActivityUtils;
    private final Provider<ActivityRuntimeState> activityRuntimeState;
    private final Provider<RamDescriptionContainerHandler> ramDescriptionContainerHandler;

    /**
     * The generated inject adapter calls this with arguments in exactly this order. Each Provider
     * is stored unchanged.
     */
    @Inject
    public DynamicListsPagingMechanismFactory(Provider<Log> log,
                                              Provider<RemoteDataEndPoint> remoteDataEndPoint,
                                              Provider<LocalDataEndPoint> localDataEndPoint,
                                              Provider<SavedStoryEndPoint> savedStoryEndPoint,
                                              Provider<OfflineModeManager> offlineModeManager,
                                              Provider<PageCountHelper> pageCountHelper,
                                              Provider<DialogFactory> dialogFactory,
                                              Provider<ToastFactory> toastFactory,
                                              Provider<WarningFactory> warningFactory,
                                              Provider<BaseActivityUtils> baseActivityUtils,
                                              Provider<ActivityRuntimeState> activityRuntimeState,
                                              Provider<RamDescriptionContainerHandler> ramDescriptionContainerHandler)
    {
        this.log = log;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.localDataEndPoint = localDataEndPoint;
        this.savedStoryEndPoint = savedStoryEndPoint;
        this.offlineModeManager = offlineModeManager;
        this.pageCountHelper = pageCountHelper;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.activityRuntimeState = activityRuntimeState;
        this.ramDescriptionContainerHandler = ramDescriptionContainerHandler;
    }

    /**
     * Each call resolves the stored Providers again, so how shared the resulting objects are
     * depends on how each type is bound in the graph. The five caller arguments pass through
     * unchanged after the injected values, including the two flags named for saved-story detail
     * lists and for checking the item count before a fetch.
     */
    public final DynamicListsPagingMechanism createPagingMechanism(PagingActivity callback,
                                                             PagingAdapter<DescriptionItem> adapter,
                                                             ListQueryDto queryDto,
                                                             boolean isSavedStoryDetailListPagingMechanism,
                                                             boolean checkItemsCountBeforeFetch)
    {
        // Unlike the other injected values, the three endpoints are handed over as Providers. Only
        // the mechanism itself decides when, or whether, to obtain each one.
        return new DynamicListsPagingMechanism(log.get(),
                remoteDataEndPoint,
                localDataEndPoint,
                savedStoryEndPoint,
                offlineModeManager.get(),
                pageCountHelper.get(),
                dialogFactory.get(),
                toastFactory.get(),
                warningFactory.get(),
                baseActivityUtils.get(),
                activityRuntimeState.get(),
                ramDescriptionContainerHandler.get(),
                callback,
                adapter,
                queryDto,
                isSavedStoryDetailListPagingMechanism,
                checkItemsCountBeforeFetch);
    }
}
