/*
 * Hands out CursorListPagingMechanism objects for story lists, one per call. The shared services
 * come in once through constructor injection and are kept as final fields. Each
 * createPagingMechanism call combines them with the caller's activity, adapter, query and
 * foreign-albums flag. The endpoint dependencies are held and passed on as Providers, so the
 * mechanism, not the factory, decides when to obtain endpoint objects. The factory keeps no
 * per-call state, so one instance can serve any number of screens.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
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
import javax.inject.Singleton;

/**
 * One instance is shared across the object graph, so every field must hold something that can be
 * shared by all callers; per-screen values are only passed through, never stored.
 */
@Singleton
public class StoryListPagingMechanismFactoryImpl implements StoryListPagingMechanismFactory {
    /**
     * All fields are final and assigned only in the constructor, so the factory's state never
     * changes after injection.
     */
    private final Log log;
    /**
     * Providers are stored instead of endpoint objects so no endpoint is obtained while the
     * factory is built.
     */
    private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;
    private final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider;
    private final Provider<StoryDataEndPointImpl> storyDataEndPointProvider;
    private final Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider;
    private final Provider<SavedStoryEndPoint> savedStoryEndPointProvider;
    private final OfflineModeManager offlineModeManager;
    private final PageCountHelper pageCountHelper;
    private final DialogFactory dialogFactory;
    private final ToastFactory toastFactory;
    private final WarningFactory warningFactory;
    private final BaseActivityUtils activityUtils;
    private final ActivityRuntimeState runtimeState;
    private final QueryLogicHelper queryLogicHelper;

    /**
     * Dagger calls this constructor through the inject adapter, which passes arguments in exactly
     * this parameter order.
     */
    @Inject
    public StoryListPagingMechanismFactoryImpl(Log log,
                                               Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
                                               Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider,
                                               Provider<StoryDataEndPointImpl> storyDataEndPointProvider,
                                               Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider,
                                               Provider<SavedStoryEndPoint> savedStoryEndPointProvider,
                                               OfflineModeManager offlineModeManager,
                                               PageCountHelper pageCountHelper,
                                               DialogFactory dialogFactory,
                                               ToastFactory toastFactory,
                                               WarningFactory warningFactory,
                                               BaseActivityUtils activityUtils,
                                               ActivityRuntimeState runtimeState,
                                               QueryLogicHelper queryLogicHelper) {
        // The assignment order differs from the parameter order; it has no effect because each
        // assignment is independent.
        this.log = log;
        this.offlineModeManager = offlineModeManager;
        this.pageCountHelper = pageCountHelper;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.activityUtils = activityUtils;
        this.runtimeState = runtimeState;
        this.shareDataEndPointProvider = shareDataEndPointProvider;
        this.shareResourceDataEndPointProvider = shareResourceDataEndPointProvider;
        this.storyDataEndPointProvider = storyDataEndPointProvider;
        this.storyHeroItemsEndPointProvider = storyHeroItemsEndPointProvider;
        this.savedStoryEndPointProvider = savedStoryEndPointProvider;
        this.queryLogicHelper = queryLogicHelper;
    }

    /**
     * Each call returns a new mechanism; the activity, adapter and query are tied only to that
     * mechanism, so repeated calls for different screens do not share paging state through this
     * factory.
     */
    @Override
    public final CursorListPagingMechanism<StoryDescriptionItem> createPagingMechanism(
            PagingActivity storiesActivity,
            PagingAdapter<StoryDescriptionItem> descriptionItemPagingAdapter,
            ListQueryDto listQueryDto,
            boolean useForeignAlbums,
            boolean isOffline) {
        // Arguments are positional and follow the CursorListPagingMechanism constructor, which
        // orders them differently from this class's fields; a reorder there needs the same reorder
        // here. The Providers are passed unresolved.
        return new CursorListPagingMechanism<>(
                log,
                shareDataEndPointProvider,
                shareResourceDataEndPointProvider,
                storyDataEndPointProvider,
                storyHeroItemsEndPointProvider,
                savedStoryEndPointProvider,
                toastFactory,
                warningFactory,
                activityUtils,
                runtimeState,
                offlineModeManager,
                dialogFactory,
                storiesActivity,
                descriptionItemPagingAdapter,
                listQueryDto,
                useForeignAlbums,
                pageCountHelper,
                queryLogicHelper,
                false);
    }
}
