/*
 * Lets the Dagger 1 linker construct ShareListPagingMechanismFactoryImpl and keep one instance of
 * it. attach runs first to look up the thirteen bindings, getDependencies then lists them for
 * validation and linking, and get unwraps each into a constructor argument. Nine dependencies are
 * requested as plain instances and the four data endpoints as Providers, mirroring the
 * constructor. As a result the factory holds ready collaborators but only a means of obtaining
 * endpoints.
 */
package com.bridato.syncdrive.android.ui.adapters;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ShareListPagingMechanismFactoryImpl$$InjectAdapter extends Binding<ShareListPagingMechanismFactoryImpl> implements Provider<ShareListPagingMechanismFactoryImpl> {
  /**
   * A binding typed on the dependency itself yields the instance from get(). The four endpoint
   * bindings are typed on Provider<...>, so their get() yields a Provider that the factory keeps
   * unresolved.
   */
  private Binding<com.minonia.android.util.Log> log;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl>> shareDataEndPointProvider;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl>> shareResourceDataEndPointProvider;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl>> storyDataEndPointProvider;
  private Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl>> storyHeroItemsEndPointProvider;
  private Binding<com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager> offlineModeManager;
  private Binding<com.bridato.syncdrive.android.model.PageCountHelper> pageCountHelper;
  private Binding<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory> dialogFactory;
  private Binding<com.minonia.mockable.android.widget.ToastFactory> toastFactory;
  private Binding<com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory> warningFactory;
  private Binding<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils> baseActivityUtils;
  private Binding<com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState> activityRuntimeState;
  private Binding<com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper> queryLogicHelper;

  public ShareListPagingMechanismFactoryImpl$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching @Singleton on the class. The
    // linker therefore reuses the first instance get() returns instead of building another.
    super("com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl", "members/com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl", true, com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class);
  }

  /**
   * Must run before getDependencies and get; until then every binding field is null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Plain keys are the bare class name, while provider keys wrap it in
    // javax.inject.Provider<...>. Each string must match its registered key exactly, or the linker
    // cannot resolve it.
    log = (Binding<com.minonia.android.util.Log>) linker.requestBinding("com.minonia.android.util.Log", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    // This and the next three requests ask for Provider keys, so an endpoint is not built when the
    // factory is built.
    shareDataEndPointProvider = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl>", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    shareResourceDataEndPointProvider = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl>", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    storyDataEndPointProvider = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl>", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    storyHeroItemsEndPointProvider = (Binding<javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl>", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    offlineModeManager = (Binding<com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    pageCountHelper = (Binding<com.bridato.syncdrive.android.model.PageCountHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.PageCountHelper", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    dialogFactory = (Binding<com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    toastFactory = (Binding<com.minonia.mockable.android.widget.ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    warningFactory = (Binding<com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    baseActivityUtils = (Binding<com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    activityRuntimeState = (Binding<com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    queryLogicHelper = (Binding<com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", com.bridato.syncdrive.android.ui.adapters.ShareListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All thirteen bindings are reported as get-bindings and none as members bindings, because the
    // class receives everything through its constructor.
    getBindings.add(log);
    getBindings.add(shareDataEndPointProvider);
    getBindings.add(shareResourceDataEndPointProvider);
    getBindings.add(storyDataEndPointProvider);
    getBindings.add(storyHeroItemsEndPointProvider);
    getBindings.add(offlineModeManager);
    getBindings.add(pageCountHelper);
    getBindings.add(dialogFactory);
    getBindings.add(toastFactory);
    getBindings.add(warningFactory);
    getBindings.add(baseActivityUtils);
    getBindings.add(activityRuntimeState);
    getBindings.add(queryLogicHelper);
  }

  @Override
  public ShareListPagingMechanismFactoryImpl get() {
    // Arguments follow constructor order, not field order. The order is log, the four endpoint
    // Providers, then offlineModeManager, pageCountHelper, dialogFactory, toastFactory,
    // warningFactory, baseActivityUtils, activityRuntimeState and queryLogicHelper. Every argument
    // has a distinct type, so a swap fails to compile.
    return new ShareListPagingMechanismFactoryImpl(log.get(), shareDataEndPointProvider.get(), shareResourceDataEndPointProvider.get(), storyDataEndPointProvider.get(), storyHeroItemsEndPointProvider.get(), offlineModeManager.get(), pageCountHelper.get(), dialogFactory.get(), toastFactory.get(), warningFactory.get(), baseActivityUtils.get(), activityRuntimeState.get(), queryLogicHelper.get());
  }

}
