/*
 * Builds a PlayNowAdapter from two call-time arguments plus seven dependencies held as providers.
 * Nothing is resolved when the factory itself is constructed. Each create asks every provider for
 * its instance at that moment, then hands the seven resolved values to the adapter's constructor,
 * followed by the paging host and the progress notification.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;
import com.minonia.android.util.Log;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Makes a PlayNowAdapter (the factory that its @AutoFactory names; no annotation processing runs here):
 * the @Provided arguments come from the graph at each create.
 */
public class PlayNowAdapterFactory {

    /**
     * There is one provider per dependency of the adapter, in the order the adapter's constructor
     * takes them, and get is called on each only inside create.
     */
    private final Provider<Log> logProvider;
    private final Provider<ApiConfigManager> guiProvider;
    private final Provider<Converter> converterProvider;
    private final Provider<DynamicListsPagingMechanismFactory> pagingMechanismFactoryProvider;
    private final Provider<PlayNowTaskFactory> taskFactoryProvider;
    private final Provider<DescriptionItemHelper> itemHelperProvider;
    private final Provider<DescriptionVisitor> visitorProvider;

    @Inject
    public PlayNowAdapterFactory(Provider<Log> logProvider,
            Provider<ApiConfigManager> guiProvider,
            Provider<Converter> converterProvider,
            Provider<DynamicListsPagingMechanismFactory> pagingMechanismFactoryProvider,
            Provider<PlayNowTaskFactory> taskFactoryProvider,
            Provider<DescriptionItemHelper> itemHelperProvider,
            Provider<DescriptionVisitor> visitorProvider) {
        this.logProvider = logProvider;
        this.guiProvider = guiProvider;
        this.converterProvider = converterProvider;
        this.pagingMechanismFactoryProvider = pagingMechanismFactoryProvider;
        this.taskFactoryProvider = taskFactoryProvider;
        this.itemHelperProvider = itemHelperProvider;
        this.visitorProvider = visitorProvider;
    }

    /**
     * Each call yields a new adapter. Because get is called anew for every create, whether two
     * adapters share a dependency depends only on how that binding is scoped in the graph.
     */
    public PlayNowAdapter create(PagingActivity pagingActivity, ProgressNotification progressNotification) {
        return new PlayNowAdapter(logProvider.get(),
                guiProvider.get(),
                converterProvider.get(),
                pagingMechanismFactoryProvider.get(),
                taskFactoryProvider.get(),
                itemHelperProvider.get(),
                visitorProvider.get(),
                pagingActivity,
                progressNotification);
    }
}
