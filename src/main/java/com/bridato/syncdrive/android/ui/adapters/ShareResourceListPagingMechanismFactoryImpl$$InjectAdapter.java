/*
 * Supplies the dependency injector with ShareResourceListPagingMechanismFactoryImpl instances
 * built through constructor injection. The linker first calls attach, which resolves one binding
 * per constructor argument from its string key. getDependencies then reports those thirteen
 * bindings so the graph can link and check them. Only after that may get be called; it pulls a
 * value from each binding and passes them to the constructor in its parameter order. The four
 * endpoint keys are Provider types, so the factory receives providers rather than endpoint
 * instances.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.PageCountHelper;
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
 * Each field holds the binding for one constructor argument and stays null until attach runs, so
 * calling get before attach would throw a NullPointerException.
 */
public final class ShareResourceListPagingMechanismFactoryImpl$$InjectAdapter extends Binding<ShareResourceListPagingMechanismFactoryImpl> implements Provider<ShareResourceListPagingMechanismFactoryImpl> {
  private Binding<Log> log;
  private Binding<Provider<ShareDataEndPointImpl>> shareDataEndPointProvider;
  private Binding<Provider<ShareResourceDataEndPointImpl>> shareResourceDataEndPointProvider;
  private Binding<Provider<StoryDataEndPointImpl>> storyDataEndPointProvider;
  private Binding<Provider<StoryHeroItemsEndPointImpl>> storyHeroItemsEndPointProvider;
  private Binding<OfflineModeManager> offlineModeManager;
  private Binding<PageCountHelper> pageCountHelper;
  private Binding<DialogFactory> dialogFactory;
  private Binding<ToastFactory> toastFactory;
  private Binding<WarningFactory> warningFactory;
  private Binding<BaseActivityUtils> activityUtils;
  private Binding<ActivityRuntimeState> runtimeState;
  private Binding<QueryLogicHelper> queryLogicHelper;

  /**
   * The first key names the type for lookups by type, and the members/ key names it for member
   * injection. Passing true marks the binding as a singleton, and the class argument records which
   * type requires this binding.
   */
  public ShareResourceListPagingMechanismFactoryImpl$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl", "members/com.bridato.syncdrive.android.ui.adapters.ShareResourceListPagingMechanismFactoryImpl", true, ShareResourceListPagingMechanismFactoryImpl.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name written as a string, so moving or renaming one of
    // these classes means changing the matching string here too. Every request is made on behalf
    // of ShareResourceListPagingMechanismFactoryImpl and uses this adapter's class loader.
    log = (Binding<Log>) linker.requestBinding("com.minonia.android.util.Log", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    // Generic keys spell out the type argument in full. Asking for Provider<...> lets the factory
    // obtain endpoints later, and possibly more than once, instead of receiving one instance fixed
    // at construction.
    shareDataEndPointProvider = (Binding<Provider<ShareDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareDataEndPointImpl>", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    shareResourceDataEndPointProvider = (Binding<Provider<ShareResourceDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.ShareResourceDataEndPointImpl>", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    storyDataEndPointProvider = (Binding<Provider<StoryDataEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryDataEndPointImpl>", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    storyHeroItemsEndPointProvider = (Binding<Provider<StoryHeroItemsEndPointImpl>>) linker.requestBinding("javax.inject.Provider<com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.StoryHeroItemsEndPointImpl>", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    offlineModeManager = (Binding<OfflineModeManager>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    pageCountHelper = (Binding<PageCountHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.PageCountHelper", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    dialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.minonia.mockable.android.widget.ToastFactory", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    warningFactory = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    activityUtils = (Binding<BaseActivityUtils>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    runtimeState = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
    queryLogicHelper = (Binding<QueryLogicHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper", ShareResourceListPagingMechanismFactoryImpl.class, getClass().getClassLoader());
  }

  /**
   * All thirteen bindings go into getBindings because each one is needed to construct the object.
   * injectMembersBindings stays empty because the class has no injected fields or methods.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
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
    getBindings.add(activityUtils);
    getBindings.add(runtimeState);
    getBindings.add(queryLogicHelper);
  }

  /**
   * Each call constructs a new factory, and keeping a single instance is left to the injector
   * through the singleton flag passed to super. Values are read in the constructor's parameter
   * order, log first and queryLogicHelper last.
   */
  @Override
  public ShareResourceListPagingMechanismFactoryImpl get() {
    return new ShareResourceListPagingMechanismFactoryImpl(log.get(), shareDataEndPointProvider.get(), shareResourceDataEndPointProvider.get(), storyDataEndPointProvider.get(), storyHeroItemsEndPointProvider.get(), offlineModeManager.get(), pageCountHelper.get(), dialogFactory.get(), toastFactory.get(), warningFactory.get(), activityUtils.get(), runtimeState.get(), queryLogicHelper.get());
  }

}
