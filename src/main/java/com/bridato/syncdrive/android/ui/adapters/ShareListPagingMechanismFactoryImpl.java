/*
 * Builds the cursor-backed paging mechanism used for share description items. One @Singleton
 * instance holds shared UI and model helpers directly and the four data endpoints as Providers.
 * Each createPagingMechanism call combines these with the caller's activity, adapter, query and
 * multi-select flag into a new CursorListPagingMechanism. All mechanisms built by the instance
 * share the same helper objects, while the endpoint Providers are handed over unresolved.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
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
 * As a singleton, its fields must hold nothing tied to one list or activity. Per-list objects such
 * as the activity, adapter and query arrive as createPagingMechanism arguments instead.
 */
@Singleton
public class ShareListPagingMechanismFactoryImpl
    implements ShareListPagingMechanismFactory {

    private final Log log;

    private final OfflineModeManager offlineModeManager;

    private final BaseActivityUtils baseActivityUtils;

    private final DialogFactory dialogFactory;

    private final ToastFactory toastFactory;

    private final WarningFactory warningFactory;

    private final ActivityRuntimeState activityRuntimeState;

    private final PageCountHelper pageCountHelper;

    /**
     * Endpoints are kept as Providers, so creating this singleton does not build them. The same
     * four providers are forwarded untouched to every mechanism.
     */
    private final Provider<ShareDataEndPointImpl> shareDataEndPointProvider;

    private final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider;

    private final Provider<StoryDataEndPointImpl> storyDataEndPointProvider;

    private final Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider;

    private final QueryLogicHelper queryLogicHelper;

    /**
     * Assignments below follow a different order from the parameters; only the names tie each
     * parameter to its field.
     */
    @Inject
    public ShareListPagingMechanismFactoryImpl(final Log log,
            final Provider<ShareDataEndPointImpl> shareDataEndPointProvider,
            final Provider<ShareResourceDataEndPointImpl> shareResourceDataEndPointProvider,
            final Provider<StoryDataEndPointImpl> storyDataEndPointProvider,
            final Provider<StoryHeroItemsEndPointImpl> storyHeroItemsEndPointProvider,
            final OfflineModeManager offlineModeManager,
            final PageCountHelper pageCountHelper,
            final DialogFactory dialogFactory,
            final ToastFactory toastFactory,
            final WarningFactory warningFactory,
            final BaseActivityUtils baseActivityUtils,
            final ActivityRuntimeState activityRuntimeState,
            final QueryLogicHelper queryLogicHelper) {
        this.log = log;
        this.offlineModeManager = offlineModeManager;
        this.pageCountHelper = pageCountHelper;
        this.dialogFactory = dialogFactory;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.baseActivityUtils = baseActivityUtils;
        this.activityRuntimeState = activityRuntimeState;

        this.shareDataEndPointProvider = shareDataEndPointProvider;
        this.shareResourceDataEndPointProvider = shareResourceDataEndPointProvider;
        this.storyDataEndPointProvider = storyDataEndPointProvider;
        this.storyHeroItemsEndPointProvider = storyHeroItemsEndPointProvider;
        this.queryLogicHelper = queryLogicHelper;
    }

    /**
     * Each call returns a new mechanism and nothing is cached, so two calls for the same adapter
     * yield two independent mechanisms.
     */
    @Override
    public final CursorListPagingMechanism<ShareDescriptionItem> createPagingMechanism(
            final PagingActivity activity,
            final PagingAdapter<ShareDescriptionItem> adapter,
            final ListQueryDto queryDto,
            final boolean isMultiSelectable,
            final boolean ignoredFlag) {
        // For every mechanism built here, the sixth argument is null and the last is false.
        // isMultiSelectable is forwarded as given. The endpoint Providers come before the null
        // argument, and the caller's activity, adapter and query follow the shared helpers.
        return new CursorListPagingMechanism<ShareDescriptionItem>(log,
                shareDataEndPointProvider,
                shareResourceDataEndPointProvider,
                storyDataEndPointProvider,
                storyHeroItemsEndPointProvider,
                null,
                toastFactory,
                warningFactory,
                baseActivityUtils,
                activityRuntimeState,
                offlineModeManager,
                dialogFactory,
                activity,
                adapter,
                queryDto,
                isMultiSelectable,
                pageCountHelper,
                queryLogicHelper,
                false);
    }
}
