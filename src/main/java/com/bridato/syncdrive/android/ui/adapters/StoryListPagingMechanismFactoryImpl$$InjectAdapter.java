/*
 * Builds the singleton StoryListPagingMechanismFactoryImpl for a Dagger 1 object graph without
 * reflection. The constructor registers the binding's keys and singleton flag. The linker then
 * calls attach, which looks up one binding per constructor parameter by its string key and stores
 * it in a field. getDependencies reports those same bindings so the graph can be checked. get
 * reads every stored binding and passes the values to the constructor. attach must have run before
 * get, because every field stays null until then.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StoryListPagingMechanismFactoryImpl>} implementation which satisfies
 * dependencies of instances of that class.
 *
 */
public final class StoryListPagingMechanismFactoryImpl$$InjectAdapter extends Binding<StoryListPagingMechanismFactoryImpl>
        implements Provider<StoryListPagingMechanismFactoryImpl> {
    /**
     * Each field is a linked binding for one constructor parameter and is null until attach fills
     * it; the set of fields must match the constructor parameters exactly.
     */
    private Binding<Log> log;
    /**
     * The key wraps the endpoint type in javax.inject.Provider, so get on this binding yields a
     * Provider, not an endpoint, and the factory decides when to ask it for an endpoint.
     */
    private Binding<Provider<ShareDataEndPointImpl>> shareDataEndPointProvider;
    private Binding<Provider<ShareResourceDataEndPointImpl>> shareResourceDataEndPointProvider;
    private Binding<Provider<StoryDataEndPointImpl>> storyDataEndPointProvider;
    private Binding<Provider<StoryHeroItemsEndPointImpl>> storyHeroItemsEndPointProvider;
    private Binding<Provider<SavedStoryEndPoint>> savedStoryEndPointProvider;
    private Binding<OfflineModeManager> offlineModeManager;
    private Binding<PageCountHelper> pageCountHelper;
    private Binding<DialogFactory> dialogFactory;
    private Binding<ToastFactory> toastFactory;
    private Binding<WarningFactory> warningFactory;
    private Binding<BaseActivityUtils> activityUtils;
    private Binding<ActivityRuntimeState> runtimeState;
    private Binding<QueryLogicHelper> queryLogicHelper;

    /**
     * Creates a new singleton binding to {@link StoryListPagingMechanismFactoryImpl}.
     */
    public StoryListPagingMechanismFactoryImpl$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag and the
        // object named as requiring the binding; true matches the @Singleton annotation on the
        // class, so the graph shares one instance.
        super("com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl",
                "members/com.bridato.syncdrive.android.ui.adapters.StoryListPagingMechanismFactoryImpl",
                true,
                StoryListPagingMechanismFactoryImpl.class);
    }

    /**
     * Requests a binding for each constructor dependency from the linker.
     * @param linker the linker that resolves the bindings
     */
    @Override
    public final void attach(Linker linker) {
        // Key strings must equal, character for character, the keys the graph's modules provide,
        // or linking fails for that dependency; the class argument names who requires it in linker
        // errors, and the class loader is used to load the binding for the key. The casts are
        // unchecked and rely on each key matching the field's type.
        log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        // For a Provider key the linker supplies a binding whose value is a Provider backed by the
        // endpoint's own binding.
        shareDataEndPointProvider = (Binding<Provider<ShareDataEndPointImpl>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl>",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        shareResourceDataEndPointProvider = (Binding<Provider<ShareResourceDataEndPointImpl>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl>",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        storyDataEndPointProvider = (Binding<Provider<StoryDataEndPointImpl>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl>",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        storyHeroItemsEndPointProvider = (Binding<Provider<StoryHeroItemsEndPointImpl>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl>",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        savedStoryEndPointProvider = (Binding<Provider<SavedStoryEndPoint>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint>",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        offlineModeManager = (Binding<OfflineModeManager>) linker.requestBinding(
                "com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        pageCountHelper = (Binding<PageCountHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.PageCountHelper",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
        dialogFactory = (Binding<DialogFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        warningFactory = (Binding<WarningFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        activityUtils = (Binding<BaseActivityUtils>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        runtimeState = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState",
                StoryListPagingMechanismFactoryImpl.class,
                getClass().getClassLoader());
        queryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper",
                StoryListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    }

    /**
     * Appends this binding's direct dependencies to the first given set.
     * @param injectMembersBindings the set that receives the dependencies
     * @param injectedBindings not used
     */
    @Override
    public final void getDependencies(Set injectMembersBindings, Set injectedBindings) {
        // All fourteen bindings requested in attach are added here, so graph checks see every
        // dependency; a binding added to attach but not here would escape those checks. The second
        // set stays empty because the class has no injected fields.
        injectMembersBindings.add(log);
        injectMembersBindings.add(shareDataEndPointProvider);
        injectMembersBindings.add(shareResourceDataEndPointProvider);
        injectMembersBindings.add(storyDataEndPointProvider);
        injectMembersBindings.add(storyHeroItemsEndPointProvider);
        injectMembersBindings.add(savedStoryEndPointProvider);
        injectMembersBindings.add(offlineModeManager);
        injectMembersBindings.add(pageCountHelper);
        injectMembersBindings.add(dialogFactory);
        injectMembersBindings.add(toastFactory);
        injectMembersBindings.add(warningFactory);
        injectMembersBindings.add(activityUtils);
        injectMembersBindings.add(runtimeState);
        injectMembersBindings.add(queryLogicHelper);
    }

    /**
     * Creates a new instance from the linked dependencies.
     */
    @Override
    public final StoryListPagingMechanismFactoryImpl get() {
        // Each get resolves one dependency at call time, and the argument order must match the
        // constructor's parameter order; the singleton flag set in the constructor means the graph
        // normally calls this once.
        return new StoryListPagingMechanismFactoryImpl(log.get(),
                        shareDataEndPointProvider.get(),
                        shareResourceDataEndPointProvider.get(),
                        storyDataEndPointProvider.get(),
                        storyHeroItemsEndPointProvider.get(),
                        savedStoryEndPointProvider.get(),
                        offlineModeManager.get(),
                        pageCountHelper.get(),
                        dialogFactory.get(),
                        toastFactory.get(),
                        warningFactory.get(),
                        activityUtils.get(),
                        runtimeState.get(),
                        queryLogicHelper.get());
    }

}
